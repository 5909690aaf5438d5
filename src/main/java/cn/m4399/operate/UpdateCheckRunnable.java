/*
 * Starts the version fetch on the UI thread and keeps the activity and listener, so
 * VersionResultCallback and its dialog buttons can reach them.
 */
package cn.m4399.operate;

import android.app.Activity;

class UpdateCheckRunnable implements Runnable {
    final Activity activity;
    final OpeResultListener listener;

    UpdateCheckRunnable(Activity activity, OpeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void run() {
        GameBoxUpgrader.fetchVersionInfo(new VersionResultCallback(this));
    }
}
