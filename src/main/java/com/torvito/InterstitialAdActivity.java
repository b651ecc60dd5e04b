/*
 * Shows one interstitial ad full screen in a web view and reports its shown, clicked and closed
 * events. It reads the HTML, tracking link and event id that InterstitialAd.show() put in the
 * intent. It fires the events on an InterstitialAdStatus built with that id, so they reach the
 * listener that the ad registered.
 */
package com.torvito;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class InterstitialAdActivity extends Activity {
	private AdWebView webview;
	private String tracking_link;
	private String html;
	private int event_id;
	private InterstitialAdStatus adStatus;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both window settings come before super.onCreate and setContentView, since a window
		// feature must be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		html = extras.getString("html");
		tracking_link =  extras.getString("tracking_link");
		event_id = extras.getInt("ad_status_id");
		init();
	}
	
	private void init() {
		adStatus = new InterstitialAdStatus(event_id);
		webview = new AdWebView(this);
		webview.setListener(new AdsHandleInterface() {
			public boolean onClose() {
				finish();
				return true;
			}

			public boolean onClick() {
				showAds();
				return true;
			}

			public void onLoad() {
				adStatus.setShowed(true);
				webview.show();
			}
		});		
		webview.init();
		// The view stays hidden until its onLoad callback fires, which marks the ad as shown and
		// reveals it.
		webview.hide();
		webview.setHtml(html);
		
		RelativeLayout wrapper = new RelativeLayout(this);
		wrapper.setGravity(Gravity.CENTER);
		
		ViewGroup.LayoutParams wrapperParams =
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);		
		
		wrapper.addView(webview, wrapperParams);
		setContentView(wrapper);
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

	private void showAds() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The tracking link opens in whatever app handles ACTION_VIEW, then clicked is fired,
		// which the ad passes on as onLeaveApplication.
		i.setData(Uri.parse(tracking_link));
		startActivity(i);
		adStatus.setClicked(true);
	}

	public void onDestroy() {
		// Every destruction, including finish() from the close button, fires closed, which the ad
		// reports as onDismissScreen.
		adStatus.setClosed(true);
		super.onDestroy();	
	}	
}
