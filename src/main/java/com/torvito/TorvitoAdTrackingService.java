/*
 * Reports an app install to the ad server once per installation. onCreate fetches device info
 * through AdUtils, and when it arrives the tracking URL is built from it. onInstall then checks a
 * flag in the shared preferences file used by TorvitoAdBroadcastReceiver. If the flag is unset,
 * the URL is requested in the background. The service stops itself after that request, or at once
 * when the install was already reported.
 */
package com.torvito;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.net.HttpURLConnection;
import java.net.URL;

public class TorvitoAdTrackingService extends Service {
  
  /**
   * Name of the boolean flag that marks the install as reported.
   */
  private static String TRACK_KEY = "TORVITO_INSTALLED";
  private static String trackUrl = "https://www.adnetwork.example/track_install/?os=android";
  
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    AdUtils utils = new AdUtils() {

      @Override
      public void onload() {
        String url = getUrl();
        onInstall(url);
      }
      
    };
    utils.request(this);
    
  }
  
  private String getUrl() {
    String url = trackUrl;
    DeviceInfo info = AdUtils.getDeviceInfo();
    String[] params = info.toArray("track");
    for(int i=0; i<params.length; i++) {
      url += "&" + params[i];
    }
    return url;
  }
  
  private void onInstall(final String location) {
    SharedPreferences sharedPref = getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE);
    boolean alreadyTrack = sharedPref.getBoolean(TRACK_KEY, false);
    if(alreadyTrack) {
      close();
      return;
    }
    AsyncTask<String, String, String> async = new AsyncTask<String, String, String>() {
      
      @Override
      protected String doInBackground(String... params) {
        HttpURLConnection http = null;
        try {

          URL url = new URL(location);
          http = (HttpURLConnection) url.openConnection();
          http.connect();
          // The flag is set only on a 202 Accepted response. Any other status or a network error
          // leaves it false, so the install is reported again the next time the service starts.
          if(HttpURLConnection.HTTP_ACCEPTED == http.getResponseCode()) {
            SharedPreferences sharedPref = getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(TRACK_KEY, true);
            editor.commit();  
          }
        } catch (Exception ex) {
        } finally {
          if (http != null) {
            http.disconnect();
          }
        }
        return null;
      }
      
      @Override
      public void onPostExecute(String s) {
        // Runs on the main thread after the request, whatever its outcome, so the service always
        // stops.
        close();
      }
    };
    async.execute();
  }
  
  public void close() {
    stopService(new Intent(this, TorvitoAdTrackingService.class));
  }
}
