/* Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: just the members the app calls. */
package com.hzhj.openads.listener;

import com.hzhj.openads.HJRewardVerify;
import com.hzhj.openads.domain.HJAdError;

public interface HJOnAdsSdkRewardListener {
    void onVideoAdLoadSuccess(String placementId);
    void onVideoAdLoadError(HJAdError error, String placementId);
    void onVideoAdPlayStart();
    void onVideoAdPlayEnd();
    void onVideoAdPlayError(HJAdError error, String placementId);
    void onVideoAdClicked();
    void onVideoRewarded(String placementId, HJRewardVerify rewardVerify);
    void onVideoAdClosed();
}
