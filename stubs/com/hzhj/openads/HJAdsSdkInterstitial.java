/* Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: just the members the app calls. */
package com.hzhj.openads;

import android.app.Activity;

import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkInterstitialListener;
import com.hzhj.openads.req.HJInterstitialAdRequest;

import java.util.Map;

public class HJAdsSdkInterstitial extends HJAd {
    private final HJOnAdsSdkInterstitialListener listener;

    public HJAdsSdkInterstitial(Activity activity, HJInterstitialAdRequest request, HJOnAdsSdkInterstitialListener listener) {
        super(activity, request.getPlacementId());
        this.listener = listener;
    }

    public void show(Map<String, String> options) {
        showOn(activity);
    }

    @Override void loaded() { listener.onInterstitialAdLoadSuccess(placementId); }

    @Override void loadFailed(HJAdError error) { listener.onInterstitialAdLoadError(error, placementId); }

    @Override void started() { listener.onInterstitialAdPlayStart(); }

    @Override void clicked() { listener.onInterstitialAdClicked(); }

    @Override void closed() {
        listener.onInterstitialAdPlayEnd();
        listener.onInterstitialAdClosed();
    }
}
