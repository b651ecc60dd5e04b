package com.torvito;

// The status events of a banner or pop-up ad: each instance takes a fresh event id.
class AdStatus extends InterstitialAdStatus {
}
