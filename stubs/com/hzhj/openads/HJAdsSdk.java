/* Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: just the members the app calls. */
package com.hzhj.openads;

import android.app.Application;
import android.content.Context;

import com.hzhj.openads.listener.OnAdsSdkListener;
import com.mobads.vivatb.WMNetworkConfig;

public class HJAdsSdk {
    private static final HJAdsSdk INSTANCE = new HJAdsSdk();
    /** The application the SDK was started for; ads of any other load with an error. */
    private Application startedApp;

    public static HJAdsSdk sharedAds() {
        return INSTANCE;
    }

    // Options that only tune the real SDK: the stand-in takes them and changes nothing.
    public void setSupportMultiProcess(boolean support) {
    }

    public void setAdult(boolean adult) {
    }

    public void setDebugEnable(boolean enable) {
    }

    public void setPersonalizedAdvertisingOn(boolean on) {
    }

    public void setInitNetworkConfig(WMNetworkConfig config, OnAdsSdkListener listener) {
    }

    public void startWithAppId(Application app, String appId) {
        startedApp = app;
    }

    boolean isStarted(Context context) {
        return startedApp != null && startedApp == context.getApplicationContext();
    }
}
