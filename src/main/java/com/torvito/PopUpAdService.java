/*
 * Floats an ad popup over other apps as a TYPE_PHONE window that the user can drag, which snaps to
 * a screen edge with a Rebound spring and can expand into an extra full-screen view. The first
 * start builds the popup, adds it to the window manager and loads an ad. Later starts only snap it
 * back and show it, or hide it, depending on the SHOW extra. The static windowManager marks
 * whether the popup exists, and onDestroy removes the views and clears it, so the next start
 * builds the popup again.
 */
package com.torvito;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

public class PopUpAdService extends Service {

	private static final String tag = "[TorviTo]PopUpAdService";
	/**
	 * Set only while the popup is on screen, so onStartCommand uses it to tell a first start from
	 * a repeat one.
	 */
	private static WindowManager windowManager;
	private PopUpAdView popup;
	private FrameLayout extendedPopup;	
	private WindowManager.LayoutParams params, extendedParams;
	private long lastPressTime;
	private int initialX, initialY, tempX, tempY;
	private float initialTouchX, initialTouchY;
	/**
	 * Largest move in pixels on either axis, between press and release, that still counts as a
	 * tap.
	 */
	private int threshold = 10;
	
	public static final String EVENT_NAME = "State";
	public static final int EVENT_DESTROY = 0;
	public static final int EVENT_START = 1;
	public static final int EVENT_PAUSE = 2;
	public static final int EVENT_RESUME = 3;	
	public static final String TEST = "TEST";
	public static final String ORIENTATION_CHANGE = "SHOW";
	public static String space_id = "1";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(tag, "Received start id " + startId + ": " + intent);
		// A sticky restart can pass a null intent. Then test is false and the popup is shown,
		// since SHOW defaults to true.
		Bundle extra = intent != null ? intent.getExtras() : null;
		boolean test = extra != null ? extra.getBoolean(TEST) : false;
		boolean orientationUpdate = extra != null ? extra.getBoolean(ORIENTATION_CHANGE, true) : true;
		
		// On a repeat start the existing popup is snapped to its edge and made visible, or only
		// hidden when SHOW is false. Nothing is rebuilt or reloaded.
		if (windowManager != null) {
			//do on "SHOW"
			if (orientationUpdate){				
				Point edgePoint = popup.getEdgePoint(params.x, params.y);
				bounceOnEnd(edgePoint);				
				popup.setVisibility(View.VISIBLE);
			} else {//do on "HIDE"				
				popup.setVisibility(View.INVISIBLE);
			}			
			Log.i(tag, "PopUpAdService already show");
			return START_STICKY;
		}
		Log.d(tag, "startService:PopUpAdService");
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		popup = new PopUpAdView(this, space_id) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				try {
					// Back while expanded only shrinks the ad and is consumed, while any other key
					// goes on as usual. Keys arrive only while onChange has made the window
					// focusable.
					if (popup.isExpand() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
						popup.shrinkAds(true);
						return true;
					}
				} catch (Exception ex) {

				}
				return super.dispatchKeyEvent(event);
			}
			
			@Override
			protected void onExpand() {
				//add more view at lastest point when floating will expand on popup
				extendedPopup = popup.getExtendedView();
				
				//local variable for the bouncing will not get from the main value cause by it will be change when user drag
				final Point bouncePoint  = popup.getExpandLowestPoint();
				
				// The extra view enters bottom-centred at the popup's lowest expand point, and the
				// spring slides it down with y = bouncePoint.y * (1 - val). From a point of 400 it
				// moves to 300 at val 0.25 and to 0 at rest. Clamping keeps val from passing 1, so
				// y never goes below 0.
				extendedParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				extendedParams.x = 0;
				extendedParams.y = bouncePoint.y;
				windowManager.addView(extendedPopup, extendedParams);				
				
				SpringSystem springSystem = SpringSystem.create();
				Spring spring = springSystem.createSpring();
				spring.addListener(new SpringListener() {
					
					public void onSpringUpdate(Spring spring) {
						float val = (float) spring.getCurrentValue();
						extendedParams.y = (int)(bouncePoint.y * (1 - val)) ;
						Log.d(tag, "bounce,y:" + params.y );
						windowManager.updateViewLayout(extendedPopup, extendedParams);						
					}
					
					public void onSpringEndStateChange(Spring spring) {}
					
					public void onSpringAtRest(Spring spring) {}
					
					public void onSpringActivate(Spring spring) {}
				});			
				
				spring.setOvershootClampingEnabled(true);
				spring.setVelocity(5);
				spring.setSpringConfig(new SpringConfig(10, 2));
				spring.setEndValue(1);				
			}
			
			@Override
			protected boolean onDrag(View v, MotionEvent event) {
				return PopUpAdService.this.onDragEvent(v, event);
			}
			
			@Override
			protected boolean onChange() {
				if (popup != null && windowManager != null) {
					if (popup.isExpand()) {
						// Expanded, the popup drops FLAG_NOT_FOCUSABLE so it can take the back
						// key, and watches outside touches. Collapsed, it becomes unfocusable
						// again and the extra view is removed.
						params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL 
								   | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								   | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
						windowManager.updateViewLayout(popup, params);				
					} else {	
					    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
					    		| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;					    
					    windowManager.updateViewLayout(popup, params);	
					    windowManager.removeView(extendedPopup); 
					    extendedPopup = null;
					}										
					return true;
				}
				// False when the service has already been torn down and no window is left to
				// update.
				return false;
			}
		};
		popup.setTesting(test);
		params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		
		extendedParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.FILL_PARENT, 
				WindowManager.LayoutParams.FILL_PARENT, 
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE 
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);	
		
		// With bottom-right gravity, x and y are distances from the right and bottom screen edges,
		// so a larger x moves the popup left.
		params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		Point edgePoint = popup.getEdgePoint(0, 0);		
		params.x = edgePoint.x;
		params.y = edgePoint.y;
		params.windowAnimations = android.R.anim.overshoot_interpolator;
		windowManager.addView(popup, params);
		popup.loadAd();
		return START_STICKY;
	}
	
	/**
	 * Rebound springs start at value 0, so setEndValue(1) carries the popup from its start to
	 * edgePoint. A start x of 300 and an edge x of 0 give a diff of 300, so x is 150 at val 0.5
	 * and 0 at rest. Clamping stops it from overshooting the edge.
	 */
	private void bounceOnEnd(Point edgePoint) {
		final int startBounceX = params.x, startBounceY = params.y;		
		final int diffX = startBounceX - edgePoint.x;
		final int diffY = startBounceY - edgePoint.y;
		
		SpringSystem springSystem = SpringSystem.create();
		Spring spring = springSystem.createSpring();
		spring.addListener(new SpringListener() {
			public void onSpringUpdate(Spring spring) {
				float val = (float) spring.getCurrentValue();
				params.x = (int) (startBounceX - diffX * val);
				params.y = (int) (startBounceY - diffY * val);
				windowManager.updateViewLayout(popup, params);
			}
			
			public void onSpringEndStateChange(Spring spring) {}
			
			public void onSpringAtRest(Spring spring) {}
			
			public void onSpringActivate(Spring spring) {}
		});
		
		// heavier damping when the popup sits at tempX/tempY
		int tension = 10;
		int friction = 1;
		if (params.x == tempX && params.y == tempY){
			friction = 10;
		}
		
		spring.setOvershootClampingEnabled(true);
		spring.setVelocity(10);
		spring.setSpringConfig(new SpringConfig(tension, friction));
		spring.setEndValue(1);
	}

	private boolean onDragEvent(View v, MotionEvent event) {
		long pressTime = System.currentTimeMillis();
		Point edgePoint;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:			
			lastPressTime = pressTime;
			initialX = params.x;
			initialY = params.y;
			initialTouchX = event.getRawX();
			initialTouchY = event.getRawY();			
			break;
		case MotionEvent.ACTION_UP:		
			// A release within 500 ms and under threshold pixels on both axes counts as a tap,
			// which triggers the popup's click and skips the snap. A release at 200 ms after
			// moving 4 px is a tap, but moving 15 px is a drag.
			if (pressTime - lastPressTime < 500 && Math.abs(initialTouchX - event.getRawX()) < threshold && Math.abs(initialTouchY - event.getRawY()) < threshold) {
				Log.d(tag, "onClick");
				popup.performClick();
				break;
			}
			//move floating to right position
			edgePoint = popup.getEdgePoint(params.x, params.y);
			bounceOnEnd(edgePoint);
			break;
		case MotionEvent.ACTION_MOVE:			
			// The finger's offset is subtracted because x and y count from the right and bottom.
			// Starting at x 100 and moving right 30 px gives x 70, which is 70 px from the right
			// edge.
			params.x = initialX - (int) (event.getRawX() - initialTouchX);
			params.y = initialY - (int) (event.getRawY() - initialTouchY);			
			windowManager.updateViewLayout(popup, params);			
			break;
		}
		// Returning true on every action, ACTION_DOWN included, keeps the gesture's later MOVE and
		// UP events arriving here.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "stopService:PopUpAdService");
		if (popup != null) {
			// The pending load is aborted before the views are removed.
			popup.stopLoading();
			windowManager.removeView(popup);
			if (extendedPopup != null)
				windowManager.removeView(extendedPopup);
			windowManager = null;
			popup = null;
		}
	}
}
