/*
 * Checks how the receiver stores the install referrer in shared preferences. A broadcast sent
 * through the context reaches it, and direct onReceive calls cover a missing referrer and a data
 * URI.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TorvitoAdBroadcastReceiverTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private String stored() {
    return context.getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE)
        .getString(TorvitoAdBroadcastReceiver.RECEIVER_KEY, null);
  }

  @Test
  public void installReferrerBroadcastIsStoredDecodedKeepingPlus() {
    context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
        .putExtra("referrer", "utm_source%3Dadnet%26utm_term%3Dred+shoes%2520sale"));
    shadowOf(Looper.getMainLooper()).idle();
    // %3D becomes =, %26 becomes & and %2520 becomes %20: one level of decoding, with '+' kept
    // rather than turned into a space.
    assertEquals("utm_source=adnet&utm_term=red+shoes%20sale", stored());
  }

  @Test
  public void referrerIsNeededAndComesFromTheDataPathWhenThereIsOne() {
    TorvitoAdBroadcastReceiver receiver = new TorvitoAdBroadcastReceiver();
    receiver.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER"));
    // An intent with neither a referrer extra nor data stores nothing.
    assertNull(stored());

    receiver.onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER", Uri.parse("market://details/utm_source%253Dmail+web"))
        .putExtra("referrer", "utm_source%3Dextra"));
    // The data URI wins over the extra: its path "/utm_source%253Dmail+web" is decoded twice
    // (%253D, then %3D, then =), keeping the leading slash and the '+'.
    assertEquals("/utm_source=mail+web", stored());
  }
}
