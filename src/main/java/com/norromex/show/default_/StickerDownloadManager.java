/*
 * Coordinates sticker package downloads: start() creates one PackageDownloadTask per package id,
 * records it in tasks and runs it, and download() unpacks a finished zip into the package
 * directory. Progress moves through StickerConfig and NotificationCenter rather than direct calls;
 * the constructor listens for kDownloadStatusUpdated so that when any status arrives the stored
 * progress is cleared and rows are told to redraw.
 */
package com.norromex.show.default_;

import android.app.Activity;
import android.util.Log;

import com.norromex.show.sdk.StickerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 表情包下载：start() 开一个 PackageDownloadTask（每个包同时只有一个，记在 tasks 里），
 * 下载完成后 download() 把压缩包解到 StickerConfig.packageDir。
 */
class StickerDownloadManager {

    private static StickerDownloadManager instance;

    /** 正在下载的任务，key 为包 id；任务结束时由 PackageDownloadTask 移除 */
    final Map<String, PackageDownloadTask> tasks = new HashMap<String, PackageDownloadTask>();

    /**
     * Lazily created under the class lock, so the constructor's subscription is registered once
     * per process.
     */
    static synchronized StickerDownloadManager getInstance() {
        if (instance == null) {
            instance = new StickerDownloadManager();
        }
        return instance;
    }

    private StickerDownloadManager() {
        // 下载结束（成功或失败）时清掉进度，并让表情包行刷新
        NotificationCenter.getInstance().addObserver("kDownloadStatusUpdated", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // Payloads that are not maps are ignored; setDownloadProgress with null is how the
                // progress entry is cleared.
                if (!(o instanceof Map)) return;
                String packageId = (String) ((Map) o).get("id");
                StickerConfig.setDownloadProgress(packageId, null);
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("id", packageId);
                NotificationCenter.getInstance().post("kDownloadProgressUpdated", data);
            }
        });
    }

    void start(Activity activity, StickerPackage pack) {
        // A repeat tap on a package already in tasks does nothing, so at most one task per id runs
        // at a time.
        if (tasks.containsKey(pack.id)) {
            return;
        }
        // The zip goes to the activity's cache directory named by package id, e.g. id 12 gives
        // sticker_12.zip; a later download of the same id writes to the same path.
        String filePath = new File(activity.getCacheDir(), "sticker_" + pack.id + ".zip").getAbsolutePath();
        PackageDownloadTask task = new PackageDownloadTask(this, pack, filePath, activity);
        tasks.put(pack.id, task);
        // Run directly on the calling thread so the row shows 0 progress before the task starts.
        new DownloadProgressUpdater(null, pack.id, 0f).run();
        task.execute();
    }

    /** 解压下载好的包；失败时删掉解了一半的目录 */
    boolean download(Activity activity, StickerPackage pack, String filePath) {
        File dir = StickerConfig.packageDir(activity, pack.id);
        ZipInputStream zin = null;
        int count = 0;
        try {
            // The trailing separator stops a sibling directory whose name merely begins with the
            // same text from passing the prefix check below.
            String root = dir.getCanonicalPath() + File.separator;
            zin = new ZipInputStream(new FileInputStream(filePath));
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // An entry such as ../x that resolves outside the package directory aborts the
                // whole unpack with an IOException.
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    // Directory entries are only created, not counted, so an archive holding
                    // nothing but directories is treated as a failure.
                    out.mkdirs();
                    continue;
                }
                // Parents are created because an archive need not list a file's directories before
                // the file itself.
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int len;
                    // zin.read returns -1 at the end of the current entry, so each pass copies
                    // exactly one entry.
                    while ((len = zin.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                }
                count++;
            }
        } catch (IOException e) {
            Log.e("StickerDownloadManager", "unpack " + pack.id + ": " + e);
            // Any IOException resets the count so the partly unpacked directory is removed below.
            count = 0;
        } finally {
            if (zin != null) {
                try {
                    zin.close();
                } catch (IOException e) {
                }
            }
        }
        // Zero unpacked files, whether from an empty archive or an error, removes dir and reports
        // false.
        if (count == 0) {
            delete(dir);
            return false;
        }
        return true;
    }

    private static void delete(File file) {
        // Depth-first: children go before their parent because File.delete cannot remove a
        // non-empty directory; listFiles returns null for plain files, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
