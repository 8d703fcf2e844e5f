/* Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: just the members the app calls. */
package com.hzhj.openads;

import android.app.Activity;

import com.hzhj.openads.domain.HJAdError;
import com.hzhj.openads.listener.HJOnAdsSdkRewardListener;
import com.hzhj.openads.req.HJRewardAdRequest;

import java.util.Map;

public class HJAdsSdkReward extends HJAd {
    private final HJOnAdsSdkRewardListener listener;

    public HJAdsSdkReward(Activity activity, HJRewardAdRequest request, HJOnAdsSdkRewardListener listener) {
        super(activity, request.getPlacementId());
        this.listener = listener;
    }

    public void show(Activity activity, Map<String, String> options) {
        showOn(activity);
    }

    @Override void loaded() { listener.onVideoAdLoadSuccess(placementId); }

    @Override void loadFailed(HJAdError error) { listener.onVideoAdLoadError(error, placementId); }

    @Override void started() { listener.onVideoAdPlayStart(); }

    @Override void clicked() { listener.onVideoAdClicked(); }

    @Override void closed() {
        listener.onVideoAdPlayEnd();
        listener.onVideoRewarded(placementId, new HJRewardVerify(true));
        listener.onVideoAdClosed();
    }
}
