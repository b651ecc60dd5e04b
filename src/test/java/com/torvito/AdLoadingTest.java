/*
 * Checks the failure and reload paths. An InterstitialAd asked for space 601, which the banner
 * tests use, and a load made while the server is down must each end in onFailedToReceiveAd with
 * status -1 and leave the ad not ready. A banner loaded three times must get onReceiveAd every
 * time, even when the first load's image downloads are cut off, and its third load goes to the
 * test host.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest extends AdServerTestBase {

  @Test
  public void wrongAdTypeAndUnreachableServerReachOnFailedToReceiveAd() throws Exception {
    InterstitialAd ad = new InterstitialAd(RuntimeEnvironment.getApplication(), "601");
    Recorder listener = new Recorder();
    ad.setAdListener(listener);
    ad.loadAd();
    await(() -> listener.error != null);
    assertEquals(-1, listener.error.status);
    assertEquals("Fail to load ads. Check if space id is valid.", listener.error.message);
    assertFalse(ad.isReady());

    // The error is cleared so that the await below waits for the second failure and not the first.
    listener.error = null;
    server.stop();
    try {
      ad.loadAd();
      await(() -> listener.error != null);
      assertEquals(-1, listener.error.status);
    } finally {
      // The server is restarted in finally so that later tests in the class still have one even if
      // an assertion fails; @AfterClass then stops this new one.
      server = AdServer.start();
    }
    assertEquals(Arrays.asList("onFailedToReceiveAd", "onFailedToReceiveAd"), listener.calls);
  }

  @Test
  public void bannerLoadsAgainAfterACutDownloadThenFromTheTestHostWithItsImagesFromTheCache() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BannerAdView banner = new BannerAdView(activity, "601");
    Recorder listener = new Recorder();
    banner.setAdListener(listener);
    WebView web = (WebView) banner.getChildAt(0);
    for (int load = 0; load < 3; load++) {
      // The page object is compared by identity, so any later load counts, even with the same
      // HTML.
      Object html = shadowOf(web).getLastLoadDataWithBaseURL();
      // On load 0 the image files arrive half sent and the connection drops; loads 1 and 2 get
      // whole files.
      server.cutFiles = load == 0;
      // Only load 2 runs in testing mode.
      banner.setTesting(load == 2);
      banner.loadAd();
      await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != html);
      // Robolectric's WebView never calls its client, so the test reports the page as loaded
      // itself.
      shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
    }
    assertEquals(Arrays.asList("onReceiveAd", "onReceiveAd", "onReceiveAd"), listener.calls);
    // the images cut off on the first load are fetched again on the second, then come from the cache
    assertEquals(server.requests.toString(), 7, server.requests.size());
    assertTrue(server.requests.get(6), server.requests.get(6).startsWith("https://www.testhost.example/adserver/?act=get_ad&sid=601&os=android&package="));
  }
}
