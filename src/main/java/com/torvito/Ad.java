/*
 * Operations every ad type offers an app: load, listen, show, stop.
 */
package com.torvito;

public interface Ad {
  boolean isReady();
  void loadAd();
  void setAdListener(AdListener adListener);
  void stopLoading();
  void show();
  void setTesting(boolean test);
}
