package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class AdCache extends AsyncTask<String, Void, String> {

  private static final String tag = "[TorviTo]AdCache";
  private Context context;
  private String location;
  
  public AdCache(Context context) {
    this.context = context;
  }
  
  public String getLocation() {
    return location;
  }
  
  private String generateTempFileName(String url) {
    String tempFileName = url.replaceAll("\\(?\\b(http[s]://)[-A-Za-z0-9+&@#%?=~_()|!:,.;]*", "");
    tempFileName = tempFileName.substring(1).replaceAll("/", ".");
    return tempFileName;
  }
  
  private String generateNativePath(String path) {
    return "file://" + path;
  }
  
  @Override
  protected String doInBackground(String... params) {

    HttpURLConnection http = null;
    location = params[0];
    InputStream input = null;
    OutputStream output = null;
    // Starts as the source URL, so a non-200 response or an exception returns the remote address
    // unchanged.
    String filePath = location;
    File file = null;
    
    try {     
      
      String fileName = generateTempFileName(location);
      
      file = new File(context.getCacheDir(), fileName);
      
      if(file.length() > 0) {
        return generateNativePath(file.getAbsolutePath());
      }
      
      URL url = new URL(location);
      http = (HttpURLConnection) url.openConnection();
      http.setConnectTimeout(10000);
      http.connect();
      if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {

        input = http.getInputStream();
        output = new FileOutputStream(file.getAbsolutePath());
        byte[] data = new byte[4096];
        int count;
        while ((count = input.read(data)) != -1) {
          output.write(data, 0, count);
        }
        filePath = generateNativePath(file.getAbsolutePath());
      }
      else {
        Log.d(tag, "fail to cache");
      }
    } catch (Exception ex) {
      Log.d(tag, ex.toString());
      // Removes a partly written file; otherwise its nonzero length would be served as a cache hit
      // on the next request.
      if (file != null) {
        file.delete();
      }
    } finally {
      try {
        if (output != null) {
          output.close();
        }
        if (input != null) {
          input.close();
        }
      } catch (Exception ex) {
      }
      if (http != null) {
        http.disconnect();
      }
    }
    return filePath;
  }

}
