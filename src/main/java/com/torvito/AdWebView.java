package com.torvito;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebView extends WebView{
  private static final String tag = "[TorviTo]AdWebView";
  /**
   * Keeps onLoad to one call per setHtml.
   */
  private boolean onload = false;
  private AdsHandleInterface adsHandle;
  
  public AdWebView(Context context) {this(context, null);}
  public AdWebView(Context context, AttributeSet attrs) {this(context, attrs, 0);}
  public AdWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public void setListener(AdsHandleInterface adsHandle) {
    this.adsHandle = adsHandle;
  }
  
  @SuppressLint({ "SetJavaScriptEnabled", "ClickableViewAccessibility" })
  public void enableTouch() {
    setOnTouchListener(null);
    getSettings().setJavaScriptEnabled(true);
  }

  public void init() {
    
    setDrawingCacheEnabled(true);
    getSettings().setLoadWithOverviewMode(true);
    getSettings().setUseWideViewPort(false);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
      getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    }
    getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.contains("close://now")) {
          // Returning the handler's value lets it stop the WebView from navigating; BannerAdView's
          // handler always returns true.
          return adsHandle.onClose();
        }
        if (url.contains("http")) {
          return adsHandle.onClick();
        }
        return super.shouldOverrideUrlLoading(view, url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        if(!onload) {
          onload = true;
          adsHandle.onLoad();
        }
      }

    });
  }
  
  public void show() {
    setVisibility(View.VISIBLE);
  }
  
  public void hide() {
    setVisibility(View.INVISIBLE);
  }
  
  public void setHtml(String html) {
    // Cleared first, so the page that finishes after this load reports onLoad again.
    onload = false;
    loadUrl("about:blank");
    loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    setBackgroundColor(Color.TRANSPARENT);   
  }
  
}
