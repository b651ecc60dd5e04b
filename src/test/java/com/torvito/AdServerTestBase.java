/*
 * Each test class shares one AdServer, on ports 80 and 443, for its whole run. The request log is
 * cleared before every test, so index 0 is always that test's first request. Tests poll with
 * await(), which keeps running the main looper so that callbacks queued there can make their
 * condition true.
 */
package com.torvito;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import stubs.AdServer;

/** Starts the stand-in ad server for a test class; waits for results on the main looper. */
public abstract class AdServerTestBase {

  protected static AdServer server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = AdServer.start();
  }

  @Before
  public void forgetRequests() {
    server.requests.clear();
  }

  @AfterClass
  public static void stopServer() {
    server.stop();
  }

  /** Idles the main looper until the condition holds, 10 seconds at most. */
  protected static void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10000;
    // The condition is checked before any sleep, so one that already holds returns at once without
    // idling.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        fail("timed out");
      }
      Thread.sleep(10);
      // This runs whatever is queued on the main looper, so callbacks posted there can set the
      // condition.
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** An app's listener: keeps the name of each callback, and the last error. */
  static class Recorder implements AdListener {
    final List<String> calls = new ArrayList<String>();
    AdErrorCode error;

    public void onReceiveAd(Ad ad) { calls.add("onReceiveAd"); }
    /**
     * Only the last error is kept, but calls records every callback in order.
     */
    public void onFailedToReceiveAd(Ad ad, AdErrorCode errorCode) { calls.add("onFailedToReceiveAd"); error = errorCode; }
    public void onPresentScreen(Ad ad) { calls.add("onPresentScreen"); }
    public void onLeaveApplication(Ad ad) { calls.add("onLeaveApplication"); }
    public void onDismissScreen(Ad ad) { calls.add("onDismissScreen"); }
  }
}
