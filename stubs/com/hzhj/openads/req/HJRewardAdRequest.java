/* Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: just the members the app calls. */
package com.hzhj.openads.req;

import java.util.Map;

public class HJRewardAdRequest {
    final String placementId;

    public HJRewardAdRequest(String placementId, String userId, Map<String, Object> options) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }
}
