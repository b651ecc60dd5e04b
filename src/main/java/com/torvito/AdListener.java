/*
 * Callbacks an app receives; tests expect receive, present, leave, dismiss, in order.
 */
package com.torvito;

public interface AdListener {
  void onReceiveAd(Ad ad);
  void onFailedToReceiveAd(Ad ad, AdErrorCode errorCode);
  void onPresentScreen(Ad ad);
  void onLeaveApplication(Ad ad);
  void onDismissScreen(Ad ad);
}
