package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends AdServerTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void interstitialLoadsOverHttpsAndShowsInItsActivity() throws Exception {
    InterstitialAd ad = new InterstitialAd(app, "101");
    Recorder listener = new Recorder();
    ad.setAdListener(listener);
    ad.show();
    // An ad that isn't ready must start no activity when shown.
    assertNull(shadowOf(app).getNextStartedActivity());

    ad.loadAd();
    await(ad::isReady);
    assertTrue(server.requests.get(0).startsWith("https://www.adserver.example/get_ad/?sid=101&os=android&package="));
    ad.show();
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("http://www.adnetwork.example/click/101", intent.getStringExtra("tracking_link"));

    ActivityController<InterstitialAdActivity> controller = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
    InterstitialAdActivity activity = controller.get();
    // The first child of the activity's content is a wrapper, and that wrapper's first child is
    // the WebView.
    ViewGroup wrapper = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    WebView web = (WebView) wrapper.getChildAt(0);
    // The WebView is hidden before onPageFinished and visible after it, as the next assertions
    // check.
    assertEquals(View.INVISIBLE, web.getVisibility());
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("href=\"close://now\""));
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onPageFinished(web, "about:blank");
    assertEquals(View.VISIBLE, web.getVisibility());
    assertTrue(client.shouldOverrideUrlLoading(web, "http://www.adnetwork.example/click/101"));
    assertEquals("http://www.adnetwork.example/click/101", shadowOf(activity).getNextStartedActivity().getDataString());
    assertTrue(client.shouldOverrideUrlLoading(web, "close://now"));
    assertTrue(activity.isFinishing());
    // The callback list is checked only after destroy(), the last lifecycle step.
    controller.destroy();
    assertEquals(Arrays.asList("onReceiveAd", "onPresentScreen", "onLeaveApplication", "onDismissScreen"), listener.calls);
  }

  @Test
  public void anInterstitialThatTheAppDropsIsFreedWithItsListener() throws Exception {
    // Only a weak reference is kept, so the ad can be collected unless something long-lived, such
    // as a reference reached through its listener, still holds it.
    WeakReference<InterstitialAd> ad = new WeakReference<InterstitialAd>(new InterstitialAd(app, "101"));
    ad.get().setAdListener(new Recorder());
    // System.gc() is only a request, so it is retried up to 50 times, about half a second, before
    // the assertion.
    for (int i = 0; i < 50 && ad.get() != null; i++) {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(ad.get());
  }
}
