// An example app of the SDK, run under Robolectric (the Android host here) against the stand-in ad
// server: it does an app's part and prints each listener callback and result it gets. Where
// Android would act (create a started service, render a page), it plays that part.
// Run: mvn -B test -Dtest=ExampleApp
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.List;

import com.torvito.Ad;
import com.torvito.AdErrorCode;
import com.torvito.AdListener;
import com.torvito.AdServerTestBase;
import com.torvito.BannerAdView;
import com.torvito.InterstitialAd;
import com.torvito.InterstitialAdActivity;
import com.torvito.PopUpAdService;
import com.torvito.TorvitoAdBroadcastReceiver;
import com.torvito.TorvitoAdTrackingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Extends AdServerTestBase to get the local ad server on ports 80 and 443, and await().
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp extends AdServerTestBase {

  private static void print(String line) {
    System.out.println("[ExampleApp] " + line);
  }

  /**
   * Each ad gets its own listener, which tags every printed callback with that ad's name.
   */
  private static AdListener listener(final String name) {
    return new AdListener() {
      public void onReceiveAd(Ad ad) { print(name + ": onReceiveAd, ready " + ad.isReady()); }
      public void onFailedToReceiveAd(Ad ad, AdErrorCode error) { print(name + ": onFailedToReceiveAd " + error.status + " " + error.message); }
      public void onPresentScreen(Ad ad) { print(name + ": onPresentScreen"); }
      public void onLeaveApplication(Ad ad) { print(name + ": onLeaveApplication"); }
      public void onDismissScreen(Ad ad) { print(name + ": onDismissScreen"); }
    };
  }

  // the WebView's part: the page has loaded
  private static void pageFinished(WebView web) {
    print("page loaded: " + shadowOf(web).getLastLoadDataWithBaseURL().data);
    // Robolectric's WebView never calls its client, so onPageFinished is called by hand.
    shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
  }

  @Test
  public void run() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    BannerAdView banner = new BannerAdView(activity, "601");
    activity.setContentView(banner);
    banner.setAdListener(listener("banner"));
    banner.loadAd();
    // The banner's WebView is its first child; the await waits until loadAd has put HTML into it.
    WebView bannerPage = (WebView) banner.getChildAt(0);
    await(() -> shadowOf(bannerPage).getLastLoadDataWithBaseURL() != null);
    pageFinished(bannerPage);
    // show() comes after the page is reported finished, in the same order as the banner test.
    banner.show();

    InterstitialAd interstitial = new InterstitialAd(activity, "101");
    interstitial.setAdListener(listener("interstitial"));
    interstitial.loadAd();
    await(interstitial::isReady);
    interstitial.show();
    // Robolectric only records the started intent, so the app builds InterstitialAdActivity from
    // it itself.
    Intent shown = shadowOf(activity).getNextStartedActivity();
    print("started " + shown.getComponent().getShortClassName() + ", tracking link " + shown.getStringExtra("tracking_link"));
    InterstitialAdActivity adActivity = Robolectric.buildActivity(InterstitialAdActivity.class, shown).setup().get();
    ViewGroup content = adActivity.findViewById(android.R.id.content);
    // The first child of the content wraps the WebView, as in InterstitialAdTest.
    pageFinished((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));

    // The static space id is set before the service is built.
    PopUpAdService.space_id = "201";
    Intent popUp = new Intent(activity, PopUpAdService.class);
    activity.startService(popUp);
    // startService only records the request; buildService creates the service and delivers start
    // id 1.
    PopUpAdService service = Robolectric.buildService(PopUpAdService.class, popUp).create().startCommand(0, 1).get();
    List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    // The last window added is the pop-up.
    ViewGroup window = (ViewGroup) windows.get(windows.size() - 1);
    await(() -> window.getVisibility() == View.VISIBLE);
    // The icon is the second child of the pop-up's first child's first child.
    ImageView icon = (ImageView) ((ViewGroup) ((ViewGroup) window.getChildAt(0)).getChildAt(0)).getChildAt(1);
    print("pop-up window shown, app icon " + icon.getDrawable().getIntrinsicWidth() + "x" + icon.getDrawable().getIntrinsicHeight());

    // By the receiver test's rule this is stored as "utm_source=example&utm_term=red+kite".
    activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dexample%26utm_term%3Dred+kite"));
    // Idling delivers the broadcast to the receiver.
    shadowOf(Looper.getMainLooper()).idle();
    print("stored referrer: " + activity.getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE)
        .getString(TorvitoAdBroadcastReceiver.RECEIVER_KEY, null));

    Intent tracking = new Intent(activity, TorvitoAdTrackingService.class);
    activity.startService(tracking);
    // create() alone starts the report; the await polls until TORVITO_INSTALLED is set.
    Robolectric.buildService(TorvitoAdTrackingService.class, tracking).create();
    await(() -> activity.getSharedPreferences(TorvitoAdBroadcastReceiver.RECEIVER_FILE, Context.MODE_PRIVATE).getBoolean("TORVITO_INSTALLED", false));
    // The last logged request is the install report; its referrer entry is encoded again, so '='
    // becomes %3D, '&' becomes %26 and '+' becomes %2B.
    print("install reported: " + server.requests.get(server.requests.size() - 1));
  }
}
