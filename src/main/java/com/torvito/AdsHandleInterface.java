/*
 * Hooks that an ad's view calls for close, click and load events.
 */
package com.torvito;

interface AdsHandleInterface {
  boolean onClose();
  boolean onClick();
  void onLoad();
}
