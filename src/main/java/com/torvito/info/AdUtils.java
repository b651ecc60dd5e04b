/*
 * One DeviceInfo serves the whole process through a static field, so the last request() from any
 * subclass instance replaces it.
 */
package com.torvito.info;

import android.content.Context;

/**
 *  Holds the DeviceInfo that all ads share. request() gathers it anew, then calls onload(),
 *  which the caller overrides.
 */
public abstract class AdUtils {

  private static DeviceInfo deviceInfo;

  public static DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  /**
   * False until the first request() has run; until then getDeviceInfo() returns null.
   */
  public static boolean isDeviceInfoReady() {
    return deviceInfo != null;
  }

  public void request(Context context) {
    deviceInfo = new DeviceInfo(context);
    onload();
  }

  public abstract void onload();
}
