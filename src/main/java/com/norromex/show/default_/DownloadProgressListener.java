/*
 * Receives download progress from NetUtils and hands each update to the Activity's UI thread as a
 * DownloadProgressUpdater, passing along this listener, the package id and the progress value.
 */
package com.norromex.show.default_;

import android.app.Activity;

class DownloadProgressListener implements NetUtils.DownloadListener {
    final private PackageDownloadTask task;
    private final Activity activity;

    DownloadProgressListener(PackageDownloadTask task, Activity activity) {
        this.task = task;
        this.activity = activity;
    }


    @Override
    public void onProgress(final float progress, final String packageId) {
        activity.runOnUiThread(new DownloadProgressUpdater(this, packageId, progress));
    }
}
