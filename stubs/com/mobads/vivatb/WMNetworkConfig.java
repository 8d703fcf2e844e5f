/* Stand-in for the ad SDK's network config (com.mobads.vivatb), which no registry serves: just the members the app calls. */
package com.mobads.vivatb;

import java.util.ArrayList;
import java.util.List;

public class WMNetworkConfig {
    public interface WMAdnInit {
        int getAdnId();
        String getAppId();
        String getAppKey();
    }

    final List<WMAdnInit> inits;

    WMNetworkConfig(List<WMAdnInit> inits) {
        this.inits = inits;
    }

    public static class Builder {
        private final List<WMAdnInit> inits = new ArrayList<>();

        public Builder addInitConfig(WMAdnInit init) {
            inits.add(init);
            return this;
        }

        public WMNetworkConfig build() {
            return new WMNetworkConfig(inits);
        }
    }
}
