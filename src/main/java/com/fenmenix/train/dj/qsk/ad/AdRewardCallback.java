/*
 * Two callbacks a caller implements: a reward was earned, and the ad closed.
 */
package com.fenmenix.train.dj.qsk.ad;

public interface AdRewardCallback {
    void onRewardEarned();
    void onAdClosed();
}
