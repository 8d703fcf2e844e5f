/* Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: just the members the app calls. */
package com.hzhj.openads.listener;

public interface OnAdsSdkListener {
    void onNetworkInitBefore22();
    void onNetworkInitBefore30();
    void onNetworkInitBefore19();
}
