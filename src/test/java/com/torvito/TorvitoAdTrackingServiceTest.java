/*
 * Checks that TorvitoAdTrackingService sends exactly one install report carrying the stored
 * referrer, sets TORVITO_INSTALLED, stops itself, and sends nothing when it is created again.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorvitoAdTrackingServiceTest extends AdServerTestBase {

  @Test
  public void installIsReportedOnceWithTheReferrerThenTheServiceStops() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dadnet"));
    // Idling delivers the broadcast, so the referrer is stored before the service reads it.
    shadowOf(Looper.getMainLooper()).idle();

    Robolectric.buildService(TorvitoAdTrackingService.class).create();
    Intent[] stopped = new Intent[1];
    // The array lets the lambda keep the stopped-service intent, since a lambda can capture only
    // effectively final locals.
    await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
    assertEquals(TorvitoAdTrackingService.class.getName(), stopped[0].getComponent().getClassName());
    assertEquals(1, server.requests.size());
    String report = server.requests.get(0);
    assertTrue(report, report.startsWith("https://www.adnetwork.example/track_install/?os=android&package=com.torvito&"));
    // The stored "utm_source=adnet" is URL-encoded again as DeviceInfo's last "track" entry, so
    // its '=' becomes %3D.
    assertTrue(report, report.endsWith("&referrer=utm_source%3Dadnet"));
    assertTrue(app.getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE).getBoolean("TORVITO_INSTALLED", false));

    Robolectric.buildService(TorvitoAdTrackingService.class).create();
    // With TORVITO_INSTALLED set, a second create() sends no request.
    assertEquals(1, server.requests.size());
  }
}
