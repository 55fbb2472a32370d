/*
 * Network helpers for sticker packages: download streams a URL into a file and reports fractional
 * progress through DownloadListener, and loadImage hands an image URL and target view to the
 * Universal Image Loader singleton.
 */
package com.norromex.show.default_;

import android.util.Log;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class NetUtils {

    interface DownloadListener {
        /** progress 0..1 */
        void onProgress(float progress, String packageId);
    }

    /**
     * 把 url 下载到 filePath（在调用线程上，阻塞），边下边报进度；HTTP 200 且读完才返回 true。
     */
    static boolean download(String url, String filePath, String packageId, DownloadListener listener) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and each read time out after 15 seconds; a timeout surfaces as an
            // IOException and the method returns false.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // getContentLength gives -1 when the server sends no length; progress is then never
            // reported and completeness is not checked.
            long total = conn.getContentLength();
            File file = new File(filePath);
            File dir = file.getParentFile();
            // Missing parent directories are created; if that fails, opening the FileOutputStream
            // throws and the method returns false.
            if (dir != null && !dir.exists()) dir.mkdirs();
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long done = 0;
            // Starts at -1 so the first chunk always reports.
            int lastPercent = -1;
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
                done += len;
                if (total > 0 && listener != null) {
                    int percent = (int) (done * 100 / total);
                    // At most one report per whole percent: with total 1,000,000 and 8192-byte
                    // reads, done 8192 is percent 0 and reports 0.008192, and the next report
                    // comes at done 16384, percent 1.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        listener.onProgress(done / (float) total, packageId);
                    }
                }
            }
            // With a known length a short stream fails, e.g. 900 of 1000 bytes; with an unknown
            // length any stream read to its end counts as success.
            return total <= 0 || done == total;
        } catch (IOException e) {
            Log.e("NetUtils", "download " + url + ": " + e);
            return false;
        } finally {
            // Streams are closed quietly and the connection released on every path, including the
            // early non-200 return.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) conn.disconnect();
        }
    }

    static void loadImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
