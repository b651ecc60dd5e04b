/*
 * Handles the Play Store install-referrer broadcast. It takes the referrer extra, prefers the path
 * of the intent's data URI when there is one, URL-decodes the value and saves it under the
 * referrer key. The key lives in the shared preferences file that TorvitoAdTrackingService also
 * uses. Broadcasts without a referrer extra are ignored.
 */
package com.torvito;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 *  Receives referrer info from the Google Play Store install referrer
 *  broadcast and stores it in shared preferences.
 */

public class TorvitoAdBroadcastReceiver extends BroadcastReceiver {

  private final static String tag = "[TorviTo]TorvitoAdBroadcastReceiver";
  public static final String RECEIVER_FILE = "TorvitoAdFile";
  public static final String RECEIVER_KEY = "referrer";
  
  @Override
  public void onReceive(Context context, Intent intent) {
    
    // Attempt to retrieve referrer from intent extras
    String referrer = intent.getStringExtra(RECEIVER_KEY);
    Log.d(tag, "referrer from getStringExtra: " + referrer);
    if (referrer == null) return;
    if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) return;
    
    SharedPreferences sharedPref = context.getSharedPreferences(RECEIVER_FILE, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPref.edit();

    Uri uri = intent.getData();
    
    // Extract referrer from intent uri path
    if (uri != null) {
      String path = uri.getPath();
      if (path != null) {
        // A non-null data path replaces the extra entirely.
        referrer = path;
        Log.d(tag, "referrer from intent.data.path:" + referrer);
      }
    }
    referrer = fixReferrer(referrer);
    intent.putExtra(RECEIVER_FILE, referrer);  
    
    // Write referrer campaign data to device
    editor.putString(RECEIVER_KEY, referrer);
    // commit writes synchronously, so the value is stored before onReceive returns.
    editor.commit();    
    
  }
  // URL-decodes the referrer while keeping literal '+' characters
  private String fixReferrer(String referrer) {
    try {
      // Example: "a+b%3Dc" becomes "a%2Bb%3Dc" and decodes to "a+b=c". Plain decoding would have
      // turned the plus into a space.
      referrer = URLDecoder.decode(referrer.replace("+", "%2B"), "UTF-8").replace("%2B", "+");
    } 
    catch (UnsupportedEncodingException ex) {
      ex.printStackTrace();
    }
    return referrer;
  }
  
}
