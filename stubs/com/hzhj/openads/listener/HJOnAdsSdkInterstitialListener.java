/* Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: just the members the app calls. */
package com.hzhj.openads.listener;

import com.hzhj.openads.domain.HJAdError;

public interface HJOnAdsSdkInterstitialListener {
    void onInterstitialAdLoadSuccess(String placementId);
    void onInterstitialAdLoadError(HJAdError error, String placementId);
    void onInterstitialAdPlayStart();
    void onInterstitialAdPlayEnd();
    void onInterstitialAdPlayError(HJAdError error, String placementId);
    void onInterstitialAdClicked();
    void onInterstitialAdClosed();
}
