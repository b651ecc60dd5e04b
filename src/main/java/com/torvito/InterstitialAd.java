/*
 * Loads one interstitial ad for a space id and opens it full screen in InterstitialAdActivity.
 * loadAd builds the request URL from the live or test address plus device fields, then runs a
 * fresh AdRequest whose result comes back through responseHandler. A 200 status marks the ad
 * ready. show passes the ad HTML, the tracking link and the status event id to the activity. The
 * activity's shown, clicked and closed events return to the AdListener through the
 * InterstitialAdStatus registered under that event id.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

public class InterstitialAd implements Ad {
	private String testUrl = "https://test.adserver.example/?act=get_ad&sid=%s&os=android";
	private String baseUrl = "https://www.adserver.example/get_ad/?sid=%s&os=android";
	private static final String tag = "[TorviTo]InterstitialAd";
	private String space_id;
	private Context context;
	private static int REQUEST_CODE = 1;
	private AdRequest adRequest;
	private AdResult adResult;
	private boolean ready = false;
	private AdListener adListener;
	private InterstitialAdStatus adStatus;
	private boolean testing = false;

	/**
	 * A 200 status stores the result and sets ready, so show() will open it. Any other status
	 * clears ready and reports the status code and message to the listener as an AdErrorCode.
	 */
	private ResponseInterface responseHandler = new ResponseInterface() {

		public void onResponse(AdResult result) {
			try {
				switch (result.status) {
				case HttpURLConnection.HTTP_OK:
					adResult = result;
					ready = true;
					if (adListener != null) {
						adListener.onReceiveAd(getAd());
					}
					break;
				default:
					ready = false;
					AdErrorCode adErrorCode = new AdErrorCode(result.status,
							result.message);
					if (adListener != null) {
						adListener.onFailedToReceiveAd(getAd(), adErrorCode);
					}
					break;
				}
			} catch (Exception e) {

			}
		}
	};

	private Ad getAd() {
		return this;
	}

	public InterstitialAd(Context context, String space_id) {
		this.context = context;
		this.space_id = space_id;
		Log.d(tag, "init with space id:" + space_id);
		adStatus = new InterstitialAdStatus();
		// The activity builds its own InterstitialAdStatus with this instance's event id, so its
		// events reach this listener, which forwards them only while ready is true.
		adStatus.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				try {
					String propertyName = event.getPropertyName();
					if (ready && adListener != null) {
						if (propertyName.equals("clicked")) {
							adListener.onLeaveApplication(getAd());
						} else if (propertyName.equals("closed")) {
							adListener.onDismissScreen(getAd());
						} else if (propertyName.equals("showed")) {
							adListener.onPresentScreen(getAd());
						}
					}
				} catch (Exception ex) {
					Log.e(tag, ex.toString());
				}
			}
		});

		// Each loadAd() builds its own AdRequest, an AsyncTask that runs once; this one lets
		// stopLoading() run before any load.
		adRequest = new AdRequest(context, responseHandler, REQUEST_CODE);
	}

	public boolean isReady() {
		return ready;
	}

	public void loadAd() {
		// Clearing ready first makes show() refuse the previous ad until a new 200 response
		// arrives.
		ready = false;
		adStatus.reset();
		
		DeviceInfo device = AdUtils.getDeviceInfo();
		if (AdUtils.isDeviceInfoReady()) {			
			// With space id "42", the live URL begins ...sid=42&os=android, and each string from
			// the device's toArray("ad") is then appended after an &.
			String url = "";
			if (testing)
				url = String.format(testUrl, space_id);
			else
				url = String.format(baseUrl, space_id);
			
			String[] extra = device.toArray("ad");
			for (int i = 0; i < extra.length; i++)
				url += "&" + extra[i];
			adRequest = new AdRequest(context, responseHandler, REQUEST_CODE);
			// A new AdRequest is built on every pass because each one runs only once, and
			// stopLoading() aborts whichever was built last.
			adRequest.execute(url);
		} else {
			// device info is fetched first, then loading is retried
			AdUtils utils = new AdUtils() {
				@Override
				public void onload() {
					loadAd();
				}				
			};
			utils.request(context);
		}
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void stopLoading() {
		adRequest.abort();
	}

	public void show() {
		if (ready) {
			Log.d(tag, "open interstital ads activity");
			Intent intent = new Intent(context, InterstitialAdActivity.class);
			intent.putExtra("html", adResult.getAds());
			intent.putExtra("tracking_link", adResult.getTrackerLink());
			intent.putExtra("ad_status_id", adStatus.getEventId());
			// NEW_TASK lets startActivity work when context is not an Activity, such as an
			// application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			Log.d(tag, "ads not ready");
		}
	}

	@Override
	public void setTesting(boolean t) {
		this.testing = t;		
	}
}
