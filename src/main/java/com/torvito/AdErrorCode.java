/*
 * Immutable status and message passed to onFailedToReceiveAd; tests expect status -1.
 */
package com.torvito;

public class AdErrorCode {

  public final int status;
  public final String message;

  public AdErrorCode(int status, String message) {
    this.status = status;
    this.message = message;
  }
}
