/*
 * Walks one banner through loading, showing, a click and closing. Along the way it checks the HTML
 * the WebView received, the ad request URL, the link that was opened and the order of the
 * listener's callbacks.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BannerAdViewTest extends AdServerTestBase {

  @Test
  public void bannerLoadsShowsOpensTheTrackingLinkAndCloses() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BannerAdView banner = new BannerAdView(activity, "601");
    activity.setContentView(banner);
    Recorder listener = new Recorder();
    banner.setAdListener(listener);
    banner.loadAd();

    WebView web = (WebView) banner.getChildAt(0);
    ShadowWebView shadowWeb = shadowOf(web);
    await(() -> shadowWeb.getLastLoadDataWithBaseURL() != null);
    // Image sources must point into the app's cache dir, so the HTML references local copies and
    // not remote images.
    String cached = "file://" + activity.getCacheDir().getAbsolutePath() + "/";
    String html = shadowWeb.getLastLoadDataWithBaseURL().data;
    assertTrue(html, html.contains("<img src=\"" + cached));
    assertTrue(html, html.contains("href=\"close://now\""));
    // Request 0 is the ad request; its query is sid, then os, then the DeviceInfo entries, with
    // package first.
    assertTrue(server.requests.toString(), server.requests.get(0).startsWith("https://www.adnetwork.example/get_ad/?sid=601&os=android&package=com.torvito&"));

    WebViewClient client = shadowWeb.getWebViewClient();
    // isReady is checked only after the page has been reported finished.
    client.onPageFinished(web, "about:blank");
    assertTrue(banner.isReady());
    banner.show();
    // True means the WebView does not load the URL itself; instead the link opens in an
    // ACTION_VIEW activity.
    assertTrue(client.shouldOverrideUrlLoading(web, "http://www.adnetwork.example/click/601"));
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("http://www.adnetwork.example/click/601", opened.getDataString());
    assertTrue(client.shouldOverrideUrlLoading(web, "close://now"));
    assertEquals(View.INVISIBLE, banner.getVisibility());
    assertEquals(Arrays.asList("onReceiveAd", "onPresentScreen", "onLeaveApplication", "onDismissScreen"), listener.calls);
  }
}
