/*
 * The constructor collects the URL-encoded key=value entries once, in the order package,
 * device_id, model, os_version. toArray builds a fresh array on every call and appends the
 * referrer only for "track".
 */
package com.torvito.info;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.torvito.TorvitoAdBroadcastReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 *  Facts about the device and the app, sent with each ad request ("ad") and with the install
 *  report ("track", which adds the stored install referrer).
 */
public class DeviceInfo {

  private final ArrayList<String> entries = new ArrayList<String>();
  private final String referrer;

  public DeviceInfo(Context context) {
    add(entries, "package", context.getPackageName());
    add(entries, "device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    add(entries, "model", Build.MODEL);
    add(entries, "os_version", Build.VERSION.RELEASE);
    // The referrer is read only here, so one stored later is seen only by a new DeviceInfo; it is
    // the empty string when none is stored.
    referrer = context.getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE)
        .getString(TorvitoAdBroadcastReceiver.RECEIVER_KEY, "");
  }

  // Each entry is "key=value" with the value URL-encoded, ready to follow an "&".
  public String[] toArray(String type) {
    // This is a copy, so appending the referrer never changes the shared list, and repeated
    // "track" calls don't pile it up.
    ArrayList<String> list = new ArrayList<String>(entries);
    if (type.equals("track")) {
      add(list, "referrer", referrer);
    }
    return list.toArray(new String[list.size()]);
  }

  private static void add(ArrayList<String> list, String key, String value) {
    try {
      // A null value becomes empty ("model="); URLEncoder turns "a=b c" into "a%3Db+c".
      list.add(key + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      // Every Java platform must support UTF-8, so this only satisfies the checked exception.
      throw new IllegalStateException(ex);
    }
  }
}
