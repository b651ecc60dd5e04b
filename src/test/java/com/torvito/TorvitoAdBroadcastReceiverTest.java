package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorvitoAdBroadcastReceiverTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private String broadcast(Intent intent) {
    context.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
    SharedPreferences prefs = context.getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE);
    return prefs.getString(TorvitoAdBroadcastReceiver.RECEIVER_KEY, null);
  }

  @Test
  public void installReferrerBroadcastIsStoredDecodedKeepingPlus() {
    Intent intent = new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source%3Dadnet%26utm_term%3Dred+shoes%2520sale");
    assertEquals("utm_source=adnet&utm_term=red+shoes%20sale", broadcast(intent));
  }
}
