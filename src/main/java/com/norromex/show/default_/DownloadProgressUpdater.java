/*
 * Runnable that stores a package's progress in StickerConfig and then posts
 * kDownloadProgressUpdated carrying the id and progress, so observers reading StickerConfig during
 * the notification already see the new value.
 */
package com.norromex.show.default_;

import com.norromex.show.sdk.StickerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 在主线程上记录下载进度并通知 kDownloadProgressUpdated（表情包行随之刷新）。
 */
class DownloadProgressUpdater implements Runnable {
    private final DownloadProgressListener listener;
    private final String packageId;
    private final float progress;

    DownloadProgressUpdater(DownloadProgressListener listener, String packageId, float progress) {
        this.listener = listener;
        this.packageId = packageId;
        this.progress = progress;
    }

    @Override
    public void run() {
        // Stored before posting; reversing the order would let observers redraw from the old
        // progress.
        StickerConfig.setDownloadProgress(packageId, progress);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("id", packageId);
        data.put("progress", progress);
        NotificationCenter.getInstance().post("kDownloadProgressUpdated", data);
    }
}
