/*
 * Banner view that requests an ad for its space id, shows the returned HTML in an AdWebView and
 * reports progress to an AdListener. loadAd builds the request URL from the space id and device
 * info, fetching the device info first if it is not ready. The AdRequest result arrives in
 * responseHandler, which loads the HTML, and the web view's onLoad marks the ad ready. Clicks open
 * the tracking link, and close links hide the view. AdStatus property changes reach the listener
 * only while ready is true.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

public class BannerAdView extends RelativeLayout implements Ad {

  /**
   * Ad type expected for banners; AdRequest rejects responses whose ad_type differs.
   */
  private static int REQUEST_CODE = 6;
  private static final String tag = "[TorviTo]BannerAdView";
  private static String testUrl = "https://www.testhost.example/adserver/?act=get_ad&sid=%s&os=android";
  private static String baseUrl = "https://www.adnetwork.example/get_ad/?sid=%s&os=android";
  private boolean testing = false;
  private int height = 50;
  private int width = 320;

  private boolean ready = false;
  private boolean show = false;

  private AdWebView webview;
  private AdListener adListener = null;
  private AdStatus adStatus;
  private AdRequest adRequest;
  private AdResult adResult;
  private final Context context;
  private final String space_id;

  private Ad getAd() {
    return this;
  }

  private void hide() {
    show = false;
    setVisibility(View.INVISIBLE);
    adStatus.setClosed(true);
  }

  private int convertDPtoPixel(float dp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
  }

  private void init() {
    Log.d(tag, "init with space id:" + space_id);

    // Converts the dp defaults to pixels in place, so init must run only once.
    width = convertDPtoPixel(width);
    height = convertDPtoPixel(height);

    webview = new AdWebView(context);
    webview.setListener(new AdsHandleInterface() {

      public boolean onClose() {
        hide();
        return true;
      }

      public boolean onClick() {
        showAds();
        return true;
      }

      public void onLoad() {
        ready = true;
        // showed becomes true only when show() has been called and the page has loaded, whichever
        // happens second.
        adStatus.setShowed(show && ready);
        if (adListener != null)
          adListener.onReceiveAd(getAd());
      }
    });

    webview.setLayoutParams(new LayoutParams(width, height));
    webview.init();
    addView(webview);
    adStatus = new AdStatus();
    adStatus.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent event) {
        try {
          String propertyName = event.getPropertyName();
          if (ready) {
            if (adListener != null) {
              if (propertyName.equals("clicked")) {
                adListener.onLeaveApplication(getAd());
              } else if (propertyName.equals("closed")) {
                adListener.onDismissScreen(getAd());
              } else if (propertyName.equals("showed")) {
                adListener.onPresentScreen(getAd());
              }
            }
          }
        } catch (Exception e) {
        }
      }
    });
    // responseHandler is already set here, because field initializers run before the constructor
    // body calls init.
    adRequest = new AdRequest(context, responseHandler, REQUEST_CODE);
  }

  public BannerAdView(Context context, String space_id) {
    super(context);
    this.context = context;
    this.space_id = space_id;
    init();
  }

  public void showAds() {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adResult.getTrackerLink()));
    context.startActivity(intent);
    adStatus.setClicked(true);
  }

  @Override
  public boolean isReady() {
    return ready;
  }

  @Override
  public void loadAd() {
    webview.show();
    ready = false;
    adStatus.reset();
    
    DeviceInfo info = AdUtils.getDeviceInfo();
    if(AdUtils.isDeviceInfoReady()) {
    
      String url;

      if(testing) {
        url = String.format(testUrl, space_id);
      }
      else {
        url = String.format(baseUrl, space_id);
      }
      
      String[] params = info.toArray("ad");
      for(int i=0; i<params.length; i++) {
        url += "&"+params[i];
      }
  
      // A fresh AdRequest is needed on every load, because an AsyncTask can execute only once.
      adRequest = new AdRequest(context, responseHandler, REQUEST_CODE);
      adRequest.execute(url);
      
    }
    else {
      // Device info is not available yet; once it arrives, onload re-enters loadAd, which then
      // takes the branch above.
      AdUtils utils = new AdUtils() {
        @Override
        public void onload() {
          BannerAdView.this.loadAd(); 
        }   
      };
      utils.request(context);
    }
    
  }

  @Override
  public void setAdListener(AdListener adListener) {
    this.adListener = adListener;
  }

  private ResponseInterface responseHandler = new ResponseInterface() {
    @Override
    public void onResponse(AdResult result) {
      try {
        switch (result.status) {
        case HttpURLConnection.HTTP_OK:
          adResult = result;
          // ready stays false here; it becomes true only when the web view finishes loading this
          // HTML.
          webview.setHtml(adResult.getAds());
          break;

        default:
          ready = false;
          AdErrorCode adErrorCode = new AdErrorCode(result.status, result.message);
          if (adListener != null) {
            adListener.onFailedToReceiveAd(getAd(), adErrorCode);
          }
          break;
        }
      } catch (Exception e) {
      }

    }
  };

  @Override
  public void stopLoading() {
    // Cancelling before the request completes skips its onPostExecute, so neither image caching
    // nor responseHandler runs for it.
    adRequest.abort();
    webview.stopLoading();
  }

  @Override
  public void show() {
    show = true;
    setVisibility(View.VISIBLE);
    adStatus.setShowed(show && ready);
  }

  @Override
  public void setTesting(boolean test) {
    testing = test;
  }

}
