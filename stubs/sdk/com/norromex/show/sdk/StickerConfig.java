/*
 * Stand-in for the third-party sticker SDK (com.norromex.show.sdk), StickerConfig: the state of
 * sticker packages on this device. A package counts as downloaded when its folder
 * (packageDir) holds files; a download in progress reports its progress (0..1) through
 * setDownloadProgress until it ends (null).
 */
package com.norromex.show.sdk;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StickerConfig {

    private static final Map<String, Float> progress = new ConcurrentHashMap<String, Float>();

    /** Folder of an unpacked sticker package: <files>/stickers/<packId>. */
    public static File packageDir(Context context, String packId) {
        return new File(new File(context.getFilesDir(), "stickers"), packId);
    }

    public static boolean isDownloaded(Activity activity, String packId) {
        String[] files = packageDir(activity, packId).list();
        return files != null && files.length > 0;
    }

    /** Progress 0..1 of the package's download, or null when none is running. */
    public static Float downloadProgress(Activity activity, String packId) {
        return packId == null ? null : progress.get(packId);
    }

    /** Records a download's progress (0..1); null marks the download as ended. */
    public static void setDownloadProgress(String packId, Float value) {
        if (packId == null) {
            return;
        }
        if (value == null) {
            progress.remove(packId);
        } else {
            progress.put(packId, value);
        }
    }
}
