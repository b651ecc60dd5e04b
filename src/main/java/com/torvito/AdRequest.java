/*
 * Fetches an ad description, checks that its ad type matches the type this request was built for,
 * then caches every image it references before handing the result to the ResponseInterface.
 * doInBackground downloads and parses the JSON. onPostExecute either reports at once or starts one
 * AdCache task per image plus one for the app icon. Each cache callback rewrites the HTML or icon
 * to the local path, and the response goes out only after the last callback.
 */
package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AdRequest extends AsyncTask<String, Void, AdResult> {

  private static final String tag = "[TorviTo]AdRequest";
  private Context context;
  private ResponseInterface response;
  private AdResult adResult = null;
  private int totalImageCount = 0;
  private int currentImageCount = 0;
  /**
   * Expected ad type, compared with the ad_type field of each response.
   */
  private int request_type = -1;

  public AdRequest(Context context, ResponseInterface response, int request_type) {
    this.context = context;
    this.response = response;
    this.request_type = request_type;
  }
  
  public void abort() {
    Log.d(tag, "abort Ad");
    this.cancel(true);
  }

  @Override
  protected AdResult doInBackground(String... params) {
    Log.d(tag, "load Ad");
    HttpURLConnection http = null;
    AdResult adResponse = new AdResult();
    adResponse.location = params[0];
    try {
      URL url = new URL(adResponse.location);
      http = (HttpURLConnection) url.openConnection();
      http.connect();
      adResponse.status = http.getResponseCode();
      adResponse.message = http.getResponseMessage();
      InputStreamReader in = new InputStreamReader((InputStream) http.getContent());
      BufferedReader buff = new BufferedReader(in);
      String line = "";
      // Lines are joined without separators, so content is the body with its line breaks removed.
      do {
        adResponse.content += line;
        line = buff.readLine();
      } while (line != null);
      adResponse.init();
    } catch (Exception ex) {
      Log.e(tag, ex.toString());
    } finally {
      if (http != null) {
        http.disconnect();
      }
    }
    return adResponse;
  }

  @Override
  protected void onPostExecute(AdResult result) {

    // A missing or different ad_type (getAdsType gives -1 on any parse problem) turns even a 200
    // response into a failure. A status of -1 means no response was read, and that result is
    // passed on unchanged.
    if (result.getAdsType() != request_type && result.status != -1) {
      result.status = -1;
      result.message = "Fail to load ads. Check if space id is valid.";
      result.content = "";
      Log.d(tag, "ads loaded is not valid, check space id");
    }
    else if (result.status == HttpURLConnection.HTTP_OK) {
      Log.d(tag, "Ad Received and loading content now...");
      cacheImage(result);
      // No response yet; onImageCached delivers it once every image task has finished.
      return;
    }
    response.onResponse(result);
  }
 
  private void cacheImage(AdResult result) {
    ArrayList<String> imageLinks = pullLinks(result.getAds());
    adResult = result;
    // The total is fixed before any callback can run: this code runs on the main thread, and the
    // AdCache onPostExecute callbacks are queued behind it.
    totalImageCount = imageLinks.size();
    if(result.getAppIconURL() != null) {
      totalImageCount += 1;    
      AdCache adcache = new AdCache(context) {
        @Override
        protected void onPostExecute(String newPath) {
          onImageCached("appicon", this.getLocation(), newPath);
        }
      };
      Log.d(tag, "Ad Icon is loading, url:" + result.getAppIconURL());
      adcache.execute(result.getAppIconURL());
    }
    
    for(int i=0, len=imageLinks.size(); i<len; i++) {
      AdCache adcache = new AdCache(context) {
        @Override
        protected void onPostExecute(String newPath) {
          onImageCached("ads", this.getLocation(), newPath);
        }  
      };
      adcache.execute(imageLinks.get(i));
    }  

    // Nothing to cache: deliver the ad right away
    if(totalImageCount == 0) {
      response.onResponse(adResult);
    }
  }
 
  private void onImageCached(String target, String from, String to) {
    // Example: two ad images plus an icon give a total of 3, and the third callback, whichever it
    // is, delivers the result.
    currentImageCount +=1;
    if(target.equals("appicon")) {
      adResult.setAppIconUrl(to);
    }
    else if(target.equals("ads")) {
      adResult.replace(from, to);
    }
    
    if(currentImageCount == totalImageCount) {
      response.onResponse(adResult);
    }
    else {
      Log.d(tag, (totalImageCount - currentImageCount) + " image pending...");
    }
  }
  
  private ArrayList<String> pullLinks(String text)
  {
      ArrayList<String> links = new ArrayList<String>();
      String regex = "\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|](.(?:gif|jpg|jpeg|png|GIF|JPG|JPEG|PNG))";
      Pattern p = Pattern.compile(regex);
      Matcher m = p.matcher(text);
      while(m.find())
      {
          String urlStr = m.group();
          if (urlStr.startsWith("(") && urlStr.endsWith(")"))
          {
              urlStr = urlStr.substring(1, urlStr.length() - 1);
          }
          links.add(urlStr);
      }
      return links;
  }  
  
}
