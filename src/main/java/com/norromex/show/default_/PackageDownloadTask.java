/*
 * Downloads one sticker package on an AsyncTask worker thread, then finishes on the UI thread.
 * doInBackground fetches pack.downloadUrl into filePath while reporting progress, then has the
 * manager process that file. onPostExecute deletes the file, removes this package from
 * manager.tasks, and posts a status notification.
 */
package com.norromex.show.default_;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class PackageDownloadTask extends AsyncTask<Void, Integer, Boolean> {
    final StickerDownloadManager manager;
    private final StickerPackage pack;
    private final String filePath;
    private final Activity activity;

    PackageDownloadTask(StickerDownloadManager manager, StickerPackage pack, String filePath, Activity activity) {
        this.manager = manager;
        this.pack = pack;
        this.filePath = filePath;
        this.activity = activity;
    }

    protected Boolean downloadPackage(Void... params) {
        // Short-circuits, so the manager step runs only after the file download succeeds.
        if (!NetUtils.download(pack.downloadUrl, filePath, pack.id, new DownloadProgressListener(this, activity))) {
            return false;
        }

        if (!manager.download(activity, pack, filePath)) {
            return false;
        }

        return true;
    }


    protected void onDownloadFinished(Boolean success) {
        // The file is deleted after both success and failure; filePath is only a temporary holding
        // place.
        new File(filePath).delete();
        this.manager.tasks.remove(this.pack.id);

        if (success) {
            Map<String, String> args = new HashMap<String, String>();
            args.put("package_id", this.pack.id);
            Analytics.getInstance(this.activity).track("download_package", args);

            Map<String, String> packageStatus = new HashMap<String, String>();
            packageStatus.put("id", this.pack.id);
            packageStatus.put("status", "done");
            NotificationCenter.getInstance().post("kDownloadStatusUpdated", packageStatus);
            // Only success announces a change to the local package set; this notification carries
            // no payload.
            NotificationCenter.getInstance().post("kLocalPackagesUpdated", null);
        } else {
            Map<String, String> packageStatus = new HashMap<String, String>();
            packageStatus.put("id", this.pack.id);
            packageStatus.put("status", "fail");
            NotificationCenter.getInstance().post("kDownloadStatusUpdated", packageStatus);
        }
    }


    @Override
    protected Boolean doInBackground(Void... params) {
        return downloadPackage(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onDownloadFinished(result);
    }

}
