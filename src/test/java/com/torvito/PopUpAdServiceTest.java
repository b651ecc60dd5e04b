/*
 * Drives PopUpAdService under Robolectric. Before each test it sets the static space id, starts
 * the service (which adds a PopUpAdView window), waits for the pop-up to become visible and
 * reports its page as loaded; after each test it destroys the service. The tests cover the app
 * icon, expanding and collapsing, the close link, dragging with a snap to the nearer edge, and the
 * ORIENTATION_CHANGE extra hiding and showing the pop-up.
 */
package com.torvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PopUpAdServiceTest extends AdServerTestBase {

  private final Application app = RuntimeEnvironment.getApplication();
  private ServiceController<PopUpAdService> controller;
  private PopUpAdView popup;
  private WebView web;

  @Before
  public void startPopUp() throws Exception {
    // The field is static, so it is set before the service is built and stays set for later tests
    // in the same JVM.
    PopUpAdService.space_id = "201";
    // startCommand(0, 1) passes no flags and start id 1, with the TEST extra false.
    controller = Robolectric.buildService(PopUpAdService.class, new Intent().putExtra(PopUpAdService.TEST, false)).create().startCommand(0, 1);
    // The first window the service adds is the pop-up itself.
    popup = (PopUpAdView) windows().get(0);
    await(() -> popup.getVisibility() == View.VISIBLE);
    // The expanded view's second child wraps the WebView.
    web = (WebView) ((ViewGroup) popup.getExtendedView().getChildAt(1)).getChildAt(0);
    shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
  }

  @After
  public void destroy() {
    controller.destroy();
  }

  private List<View> windows() {
    // Robolectric's window manager shadow keeps the views that were added, so the list's size
    // counts the open windows.
    return ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
  }

  // lets the springs come to rest, as a person waits for an animation
  private static void settle() {
    // idleFor moves the main looper's clock ahead 10 s and runs every frame that falls due in that
    // time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
  }

  private void touch(int action, int x, int y) {
    // downTime, eventTime and metaState are all 0; x and y are the touch point.
    popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  private void tap() {
    // Down and up at the same point with no move between them counts as a tap, not a drag.
    touch(MotionEvent.ACTION_DOWN, 100, 100);
    touch(MotionEvent.ACTION_UP, 100, 100);
    settle();
  }

  @Test
  public void popUpShowsTheAppIconExpandsCollapsesAndClosesOnTheCloseLink() {
    assertTrue(server.requests.toString(), server.requests.get(0).startsWith("https://ads.adnetwork.example/get_ad/?sid=201&os=android&package="));
    ImageView icon = (ImageView) ((ViewGroup) ((ViewGroup) popup.getChildAt(0)).getChildAt(0)).getChildAt(1);
    assertNotNull(icon.getDrawable());
    assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("href=\"close://now\""));
    assertTrue(popup.isReady());

    tap();
    assertTrue(popup.isExpand());
    // Expanding adds a second window, and clicking the expanded view removes it again.
    assertEquals(2, windows().size());
    popup.getExtendedView().performClick();
    assertEquals(1, windows().size());

    tap();
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "close://now");
    // The close link stops the service, which shows up as the next stopped service; destroy() then
    // removes every window.
    assertEquals(PopUpAdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    controller.destroy();
    assertEquals(0, windows().size());
  }

  @Test
  public void dragMovesThePopUpAndReleaseSnapsItToTheNearerEdge() {
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
    Point start = new Point(params.x, params.y);
    touch(MotionEvent.ACTION_DOWN, 300, 400);
    touch(MotionEvent.ACTION_MOVE, 100, 300);
    // The finger moved by (-200, -100), yet x and y grew by 200 and 100, so the params move
    // opposite to the touch delta.
    assertEquals(new Point(start.x + 200, start.y + 100), new Point(params.x, params.y));
    // getEdgePoint is asked before the release; after settling, the params must equal that point.
    Point edge = popup.getEdgePoint(params.x, params.y);
    touch(MotionEvent.ACTION_UP, 100, 300);
    settle();
    assertEquals(edge, new Point(params.x, params.y));
  }

  @Test
  public void showExtraHidesAndShowsThePopUpAndBackWhileExpandedClosesIt() {
    // Start ids 2 and 3 follow the setup's id 1; false hides the pop-up at once, and true shows it
    // again once the animation settles.
    controller.withIntent(new Intent().putExtra(PopUpAdService.ORIENTATION_CHANGE, false)).startCommand(0, 2);
    assertEquals(View.INVISIBLE, popup.getVisibility());
    controller.withIntent(new Intent().putExtra(PopUpAdService.ORIENTATION_CHANGE, true)).startCommand(0, 3);
    settle();
    assertEquals(View.VISIBLE, popup.getVisibility());

    tap();
    // Back while the pop-up is expanded is consumed (true) and stops the service.
    assertTrue(popup.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(PopUpAdService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
