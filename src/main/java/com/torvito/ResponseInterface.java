/*
 * One-method callback that takes an AdResult, so a lambda can implement it.
 */
package com.torvito;

interface ResponseInterface {
  void onResponse(AdResult result);
}
