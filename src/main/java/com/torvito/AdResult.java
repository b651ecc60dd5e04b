/*
 * Holds one ad server response: the HTTP status, message and raw body filled in by AdRequest, plus
 * the JSON object that init parses from that body. Getters return null or -1 whenever json is null
 * or a field is missing or malformed, so callers test for those values instead of catching
 * exceptions. The ads HTML and app_icon_view entries are rewritten in place as images are cached,
 * so later reads see local file paths.
 */
package com.torvito;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class AdResult {

  private static final String tag = "[TorviTo]AdResult";
  private JSONObject json = null;

  public String location = "";
  public String message = "";
  public String content = "";
  public String icon = "";

  /**
   * -1 marks a request that produced no HTTP response.
   */
  public int status = -1;

  public void init() {
    try {
      json = new JSONObject(content);
    } catch (Exception e) {
      message = e.toString();
      json = null;
    }
  }

  public JSONObject getJSON() {
    return json;
  }

  public void setAppIconUrl(String url) {
    if (json != null) {
      try {
        json.put("app_icon_view", url);
      } catch (Exception ex) {
        Log.d(tag, ex.toString());
      }
    }
  }
  
  public Bitmap getAppIcon() {
    if (json != null) {
      try {
        String path = json.getString("app_icon_view").replaceAll("file://", "");
        File f = new File(path); 
        if(!f.isFile()) {
          return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        f.delete();
        return bitmap;
      } catch (Exception ex) {
        Log.d(tag, ex.toString());
        return null;
      }
    }
    return null;
  }

  public String getAppIconURL() {
    if (json != null) {
      try {
        return json.getString("app_icon_view").replaceAll("\\\\", "");
      } catch (Exception ex) {
        Log.d(tag, ex.toString());
        return null;
      }
    }
    return null;
  }
  
  public String getAppname() {
    if (json != null) {
      try {
        return json.getString("app_name").replaceAll("\\\\", "");
      } catch (Exception ex) {
        Log.d(tag, ex.toString());
        return null;
      }
    }
    return null;
  }

  public String getAds() {
    if (json != null) {
      try {
        return json.getString("ads").replaceAll("\\\\", "").replaceAll("javascript:void\\(0\\)", "close://now");
      } catch (Exception ex) {
        Log.d(tag, ex.toString());
        return null;
      }
    }
    return null;
  }
  
  private void setAds(String html) {
    try {
     json.put("ads", html);  
    }
    catch (JSONException ex) {
      Log.d(tag, ex.toString());
    }
  }
  
  protected void replace(String from, String to) {
    String html = this.getAds();
    html = html.replace(from, to);
    this.setAds(html);
  }

  public String getCss() {
    if (json != null) {
      try {
        return json.getString("ads_css");
      } catch (Exception ex) {
        Log.d(tag, ex.toString());
      }
    }
    return null;
  }
  
  public String getTrackerLink() {
    if (json != null) {
      try {
        return json.getString("tracking_link");
      } catch (Exception ex) {
        Log.d(tag, ex.toString());
      }
    }
    return null;
  }  

  public int getAdsType() {
    if (json != null) {
      try {
        // ad_type is read as a string and then parsed, so both "6" and the number 6 give 6.
        return Integer.parseInt(json.getString("ad_type"));
      } catch (Exception ex) {
        Log.d(tag, ex.toString());
      }
    }
    return -1;
  }

  public int getAdsID() {
    if (json != null) {
      try {
        return json.getInt("sid");
      } catch (Exception ex) {
        Log.d(tag, ex.toString());
      }
    }
    return -1;
  }

}
