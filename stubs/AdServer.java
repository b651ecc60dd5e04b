// A plain stand-in for the ad network's servers, which can't be had here; it is not the ad network.
// It listens on 127.0.0.1, HTTP on port 80 and HTTPS on 443, where stubs/hosts points the ad hosts.
// - a request with a sid answers that space id's ad from stubs/ads.json (the system property
//   "stubs.ads" names another file), 404 for an unknown one;
// - /track_install/ answers 202 Accepted and logs the entries it got;
// - any other path serves the file of that name under stubs/ (cut off halfway, as by a dropped
//   connection, while `cutFiles` is set).
// Every request is logged and kept in `requests` as scheme, host, path and query.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

public class AdServer {

  public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  public volatile boolean cutFiles;
  private final File dir = new File("stubs");
  private final JSONObject ads;
  private final HttpServer http;
  private final HttpsServer https;

  /** Starts the server; the TLS key is the trust store that the build made for the tests. */
  public static AdServer start() throws Exception {
    return new AdServer(new File(System.getProperty("stubs.ads", "stubs/ads.json")),
        System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
  }

  public AdServer(File data, String keyStore, String password) throws Exception {
    ads = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keyStore)) {
      keys.load(in, password.toCharArray());
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password.toCharArray());
    // Robolectric makes Conscrypt the client's TLS provider; the server takes the same one.
    SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
    tls.init(kmf.getKeyManagers(), null, null);

    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    http.createContext("/", this::handle);
    https.createContext("/", this::handle);
    http.start();
    https.start();
  }

  public void stop() {
    http.stop(0);
    https.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    String request = (exchange instanceof HttpsExchange ? "https://" : "http://")
        + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
    requests.add(request);
    System.out.println("[AdServer] " + request);

    String sid = null;
    for (String entry : query == null ? new String[0] : query.split("&")) {
      if (entry.startsWith("sid=")) {
        sid = entry.substring(4);
      }
    }
    if (path.startsWith("/track_install/")) {
      System.out.println("[AdServer] install reported: " + query);
      send(exchange, 202, "text/plain", new byte[0]);
    } else if (sid != null) {
      JSONObject ad = ads.optJSONObject(sid);
      send(exchange, ad == null ? 404 : 200, "application/json", (ad == null ? "no such space id" : ad.toString()).getBytes(StandardCharsets.UTF_8));
    } else {
      File file = new File(dir, path);
      if (cutFiles && file.isFile()) {
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, 0);
        exchange.getResponseBody().write(body, 0, body.length / 2);
        exchange.getResponseBody().flush();
        throw new IOException("connection dropped");
      }
      send(exchange, file.isFile() ? 200 : 404, "image/png", file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
    }
  }

  private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
