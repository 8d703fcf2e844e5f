/* Stand-in for the ad SDK (com.hzhj.openads), which no registry serves: just the members the app calls. */
package com.hzhj.openads;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.hzhj.openads.domain.HJAdError;

/** One ad: loads on the main thread, then shows as a plain dialog whose body is the ad and whose button closes it. */
abstract class HJAd {
    final Activity activity;
    final String placementId;
    private boolean ready;

    HJAd(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!HJAdsSdk.sharedAds().isStarted(activity)) {
                loadFailed(new HJAdError(40001, "SDK not started"));
                return;
            }
            ready = true;
            loaded();
        });
    }

    public boolean isReady() {
        return ready;
    }

    void showOn(Activity host) {
        ready = false;
        TextView body = new TextView(host);
        body.setText("广告");
        body.setTextSize(28);
        body.setPadding(64, 96, 64, 96);
        body.setOnClickListener(v -> clicked());
        new AlertDialog.Builder(host)
                .setView(body)
                .setCancelable(false)
                .setPositiveButton("关闭", (dialog, which) -> closed())
                .show();
        started();
    }

    abstract void loaded();

    abstract void loadFailed(HJAdError error);

    abstract void started();

    abstract void clicked();

    abstract void closed();
}
