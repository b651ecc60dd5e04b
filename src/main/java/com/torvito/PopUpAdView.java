/*
 * Runs a floating ad that sits as a small icon tile and, when tapped, opens a web panel holding
 * the ad's HTML. loadAd builds the request URL, fetching device info first if it is not ready, and
 * AdRequest hands the result to responseHandler. That handler fills the icon and the web view,
 * makes the view visible and calls show. The web view's onLoad then sets ready, and from that
 * point the AdStatus listener forwards clicked, closed and showed changes to the AdListener. Taps
 * toggle between extendAds and shrinkAds, and closing from the web panel stops PopUpAdService.
 */
package com.torvito;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvito.info.AdUtils;
import com.torvito.info.DeviceInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

class PopUpAdView extends FrameLayout implements Ad {

	private AdWebView webview;
	private AdStatus adStatus;
	private AdRequest adRequest;

	private ImageView iconView;
	private TextView info;

	private FrameLayout wrapperView;
	private FrameLayout shadowView;
	private FrameLayout shrinkView;
	private FrameLayout extendView;
	private FrameLayout adsWrapperView;

	private final Context context;
	private final String space_id;

	private AdListener adListener = null;

	/**
	 * Templates whose %s is filled with space_id in loadAd; device parameters are then appended,
	 * each after an "&".
	 */
	private static String testUrl = "https://test.adnetwork.example/?act=get_ad&sid=%s&os=android";
	private static String baseUrl = "https://ads.adnetwork.example/get_ad/?sid=%s&os=android";
	private boolean testing = false;
	private boolean ready = false;
	private boolean show = false;

	/**
	 * These three sizes start in dp and are turned into pixels once in init, so init must run only
	 * once or they would be scaled twice.
	 */
	private int icon_width_height = 48;
	private int margin = 10;
	private int shadowMargin = 3;
	private int backgroundColor;
	private AdResult adResult;
	private static final String tag = "[AdSdk]PopUpAdView";
	private static int REQUEST_CODE = 2;

	private boolean isExpanded = false;

	/**
	 * Set in init: width is the icon plus a margin on each side, and height adds 14dp for the
	 * label. At density 2 that gives icon 96, margin 20, width 136 and height 136 + 28 = 164
	 * pixels.
	 */
	private int shrinkHeight = 0;
	private int shrinkWidth = 0;

	private Ad getAd() {
		return this;
	}

	/**
	 * Receives the AdRequest result. Only HTTP 200 fills the views and shows the tile; any other
	 * status clears ready and reports the status and message as an AdErrorCode.
	 */
	private ResponseInterface responseHandler = new ResponseInterface() {
		public void onResponse(AdResult result) {
			try {
				switch (result.status) {
				case HttpURLConnection.HTTP_OK:
					adResult = result;
					iconView.setImageBitmap(adResult.getAppIcon());
					webview.setHtml(adResult.getAds());
					setVisibility(View.VISIBLE);
					show();
					break;
				default:
					ready = false;
					AdErrorCode errorCode = new AdErrorCode(result.status, result.message);
					if(adListener != null){
						adListener.onFailedToReceiveAd(getAd(), errorCode);
					}
					break;
				}
			} catch (Exception saftyCatch) {
				return;
			}
		}
	};

	/**
	 * Setting closed fires the "closed" property event, which reaches onDismissScreen only while
	 * ready is true.
	 */
	private void hide(){
		show = false;
		adStatus.setClosed(true);
	}

	/**
	 * Hook for subclasses. Returning false leaves the touch unconsumed, so the view's own click
	 * handling still runs.
	 */
	protected boolean onDrag(View view, MotionEvent motionEvent) {
		return false;
	}

	protected void onExpand() {

	}

	protected boolean onChange() {
		return false;
	}

	/**
	 * Shared by taps on the tile and on the expanded view, so one tap expands and the next
	 * collapses without closing.
	 */
	protected boolean onClick() {
		if (!this.isExpanded) {
			extendAds();
		} else {
			shrinkAds(false);
		}
		return true;
	}

	/**
	 * The dp fields are converted before initShrink and initExtend because both lay out views in
	 * pixels. The AdRequest created here gives stopLoading something to abort before loadAd has
	 * run.
	 */
	private void init() {
		Log.d(tag, "init with space id:" + this.space_id);
		this.shadowMargin = this.convertDPtoPixel(shadowMargin);
		this.icon_width_height = this.convertDPtoPixel(icon_width_height);
		this.margin = this.convertDPtoPixel(margin);
		this.shrinkWidth = this.icon_width_height + margin * 2;
		this.shrinkHeight = this.shrinkWidth + this.convertDPtoPixel(14);
		this.backgroundColor = Color.parseColor("#232323");
		initShrink();
		initExtend();

		adStatus = new AdStatus();
		// Events are forwarded only when ready, so status changes made before the web view has
		// loaded never reach the listener.
		adStatus.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				try {
					String propertyName = event.getPropertyName();
					if (ready) {
						if(adListener != null){
							if (propertyName.equals("clicked")) {
								adListener.onLeaveApplication(getAd());
							} else if (propertyName.equals("closed")) {
								adListener.onDismissScreen(getAd());
							} else if (propertyName.equals("showed")) {
								adListener.onPresentScreen(getAd());
							}
						}
					}
				} catch (Exception ex) {
				}
			}
		});

		adRequest = new AdRequest(this.context, this.responseHandler, REQUEST_CODE);
	}

	private void initShrink() {
		// The wrapper is larger than the tile by shadowMargin. The tile sits at its bottom-right,
		// while the translucent shadow is offset by the same amount at the top-left, and that
		// offset forms the drop shadow.
		FrameLayout.LayoutParams wrapperViewLParam = new FrameLayout.LayoutParams(
				shrinkWidth + this.shadowMargin,
				shrinkHeight + this.shadowMargin);
		wrapperViewLParam.gravity = Gravity.BOTTOM;
		wrapperView = new FrameLayout(context);
		wrapperView.setLayoutParams(wrapperViewLParam);
		this.addView(wrapperView);

		FrameLayout.LayoutParams shrinkShadowViewLParam = new FrameLayout.LayoutParams(
				shrinkWidth,
				shrinkHeight);
		shrinkShadowViewLParam.leftMargin += shadowMargin;
		shrinkShadowViewLParam.topMargin += shadowMargin;
		shadowView = new FrameLayout(context);
		shadowView.setBackgroundColor(this.backgroundColor);
		shadowView.setAlpha(0.3f);
		shadowView.setLayoutParams(shrinkShadowViewLParam);
		this.addView(shadowView);

		FrameLayout.LayoutParams shrinkViewLParam = new FrameLayout.LayoutParams(
				shrinkWidth,
				shrinkHeight);
		shrinkViewLParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		shrinkViewLParam.bottomMargin += shadowMargin;
		shrinkViewLParam.rightMargin += shadowMargin;
		shrinkView = new FrameLayout(context);
		shrinkView.setBackgroundColor(this.backgroundColor);
		shrinkView.setLayoutParams(shrinkViewLParam);
		wrapperView.addView(shrinkView);

		FrameLayout.LayoutParams infoParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		infoParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		infoParams.bottomMargin += margin/2;
		info = new TextView(context);
		info.setText(" try this!");
		info.setTextColor(Color.WHITE);
		info.setTypeface(null, Typeface.BOLD);
		info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		info.setEnabled(false);
		info.setLayoutParams(infoParams);
		shrinkView.addView(info);

		FrameLayout.LayoutParams iconViewLParam = new FrameLayout.LayoutParams(
				this.icon_width_height,
				this.icon_width_height);
		iconViewLParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		iconViewLParam.topMargin += margin;
		iconViewLParam.leftMargin += margin;
		iconViewLParam.rightMargin += margin;
		this.iconView = new ImageView(this.context);
		this.iconView.setEnabled(false);
		this.iconView.setLayoutParams(iconViewLParam);
		this.shrinkView.addView(this.iconView);

		// A tap anywhere on this view toggles expansion through onClick.
		this.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopUpAdView.this.onClick();
			}
		});
		enableListener(true);
		
		// hidden until an ad has been received
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Builds the expanded panel. extendView is never added to this view; callers reach it through
	 * getExtendedView and attach it themselves.
	 */
	private void initExtend() {
		this.extendView = new FrameLayout(this.context);

		FrameLayout.LayoutParams shadowViewLParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// The shadow is shifted shadowMargin down and right of the ads panel, which uses a plain
		// margin on every side.
		shadowViewLParam.bottomMargin += margin - shadowMargin;
		shadowViewLParam.topMargin += margin + shadowMargin;
		shadowViewLParam.leftMargin += margin + shadowMargin;
		shadowViewLParam.rightMargin += margin - shadowMargin;
		FrameLayout shadowView = new FrameLayout(this.context);
		shadowView.setBackgroundColor(this.backgroundColor);
		shadowView.setAlpha(0.3f);
		shadowView.setLayoutParams(shadowViewLParam);

		FrameLayout.LayoutParams adsWrapperViewLParam = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		adsWrapperViewLParam.bottomMargin += margin;
		adsWrapperViewLParam.topMargin += margin;
		adsWrapperViewLParam.leftMargin += margin;
		adsWrapperViewLParam.rightMargin += margin;
		this.adsWrapperView = new FrameLayout(this.context);
		this.adsWrapperView.setLayoutParams(adsWrapperViewLParam);
		this.adsWrapperView.setBackgroundColor(this.backgroundColor);

		this.webview = new AdWebView(this.context);
		this.webview.setListener(new AdsHandleInterface() {
			
			public boolean onClose() {
				shrinkAds(true);
				return true;
			}

			// Collapses and closes the ad, then opens the tracker link. FLAG_ACTIVITY_NEW_TASK is
			// needed because the context may be a Service rather than an Activity.
			public boolean onClick() {
				shrinkAds(true);
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setData(Uri.parse(adResult.getTrackerLink()));
				context.startActivity(intent);
				adStatus.setClicked(true);
				
				return true;
			}

			// responseHandler calls show() before the HTML has loaded, so setShowed(false) happens
			// first. When the load finishes, this call passes true and fires "showed" while ready
			// is set, which reaches onPresentScreen.
			public void onLoad() {
				ready = true;
				adStatus.setShowed(show && ready);
				if(adListener != null){
					adListener.onReceiveAd(getAd());	
				}
			}
		});

		FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);

		webViewLayoutParams.gravity = Gravity.CENTER;

		this.webview.setLayoutParams(webViewLayoutParams);
		this.webview.init();
		this.webview.enableTouch();
		this.adsWrapperView.addView(webview);
		this.extendView.addView(adsWrapperView);
		this.extendView.addView(shadowView);
		// shadowView was added after adsWrapperView, so the ads panel is brought back above its
		// shadow.
		this.adsWrapperView.bringToFront();
		this.extendView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PopUpAdView.this.onClick();
			}
		});
	}

	protected FrameLayout getExtendedView() {
		return this.extendView;
	}

	public PopUpAdView(Context context, String space_id) {
		super(context);

		this.context = context;
		this.space_id = space_id;

		init();
	}

	/**
	 * With willClosed the ad is hidden and its service is stopped. Otherwise the tile returns to
	 * the front with dragging re-enabled and subclasses are told through onChange.
	 */
	public void shrinkAds(boolean willClosed) {
		isExpanded = false;

		if (willClosed) {
			hide();
			context.stopService(new Intent(context, PopUpAdService.class).putExtra(PopUpAdService.EVENT_NAME, PopUpAdService.EVENT_DESTROY));
		} else {
			this.bringToFront();			
			enableListener(true);
			onChange();
		}
	}

	/**
	 * Dragging is turned off while expanded. Setting clicked fires "clicked", which reaches
	 * onLeaveApplication if ready.
	 */
	public void extendAds() {
		isExpanded = true;
		enableListener(false);
		onExpand();
		adStatus.setClicked(true);
		onChange();
	}

	/**
	 * Returns a point one full screen height above the origin, for example (0, -1920) on a screen
	 * 1920 pixels tall.
	 */
	protected Point getExpandLowestPoint() {

		final int screenHeight = this.getScreenSize().y;

		return new Point(
				0,
				-screenHeight);
	}

	// Snaps the shrunk view to the nearer side edge and keeps it within the vertical bounds.
	protected Point getEdgePoint(int x, int y) {
		// Example at density 2: width 1080, shrinkWidth 136, margin 20, shadowMargin 6. Then x=300
		// is below (1080-136)/2=472 and becomes 20, while x=600 becomes 1080-136-20-6=918. y is
		// clamped between margin and the reduced height minus margin, tile height and shadow.
		final int screenHeight = this.getScreenSize().y - this.convertDPtoPixel(25);
		final int screenWidth = this.getScreenSize().x;
		Log.d(tag, "screensize:" + screenWidth + "X" + screenHeight);

		final int smallMargin = margin;

		if (x < (screenWidth - shrinkWidth) / 2) {
			x = smallMargin;
		} else {
			x = screenWidth - shrinkWidth - smallMargin - shadowMargin;
		}

		if (y < smallMargin) {
			y = smallMargin;
		} else if (y > screenHeight - smallMargin - shrinkHeight) {
			y = screenHeight - smallMargin - shrinkHeight - shadowMargin;
		}
		return new Point(x, y);

	}

	public boolean isExpand(){
		return this.isExpanded;
	}
	
	/**
	 * The cast truncates, so fractional pixel results round down.
	 */
	private int convertDPtoPixel(float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
	}

	/**
	 * Returns (0, 0) when the context is neither an Activity nor a Service, and layout math that
	 * uses it then works from a zero size.
	 */
	private Point getScreenSize() {
		Display display = null;
		if (this.context instanceof Activity) {
			WindowManager wm = ((Activity) this.context).getWindowManager();
			display = wm.getDefaultDisplay();

		} else if (this.context instanceof Service) {
			WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
			display = wm.getDefaultDisplay();
		}

		Point size = new Point();

		if (display != null) {
			display.getSize(size);
		}

		return size;
	}

	/**
	 * Drag handling is attached only while the tile is collapsed.
	 */
	private void enableListener(boolean enable) {
		if (enable) {
			this.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return onDrag(view, motionEvent);
				}
			});
		} else {
			this.setOnTouchListener(null);
		}
	}

	public boolean isReady(){
		return ready;
	}

	/**
	 * Clears ready and the status flags so the new load reports fresh events. When device info is
	 * not yet available it is requested, and onload re-enters this method.
	 */
	public void loadAd(){
		ready = false;
		adStatus.reset();
		DeviceInfo deviceInfo = AdUtils.getDeviceInfo();
		if (AdUtils.isDeviceInfoReady()) {
			String url;
			if (this.testing) {
				url = String.format(testUrl, this.space_id);
			} else {
				url = String.format(baseUrl, this.space_id);
			}
			String[] params = deviceInfo.toArray("ad");
			for (int i = 0; i < params.length; i++) {
				url += "&" + params[i];
			}
			// A new AdRequest is built on every load rather than reusing the one from init.
			adRequest = new AdRequest(context, responseHandler, REQUEST_CODE);
			adRequest.execute(url);
		} else {
			AdUtils utils = new AdUtils(){
				public void onload() {
					PopUpAdView.this.loadAd();
				}};
			utils.request(context);
		}
	}

	public void setAdListener(AdListener adListener){
		this.adListener = adListener;
	}

	/**
	 * Aborts the network request and any web view load in progress.
	 */
	public void stopLoading() {
		this.adRequest.abort();
		this.webview.stopLoading();
	}
	
	/**
	 * Records the wish to show; "showed" becomes true only once the web view has also loaded.
	 */
	public void show(){
		show = true;
		adStatus.setShowed(show && ready);
	}
	
	public void setTesting(boolean test){
		this.testing = test;
	}
}
