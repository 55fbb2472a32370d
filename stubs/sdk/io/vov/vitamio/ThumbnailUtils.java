/*
 * Stand-in for the third-party video player library (io.vov.vitamio), ThumbnailUtils:
 * createVideoThumbnail gives a small plain (dark) bitmap for a video file that exists, null
 * otherwise; this stand-in decodes no video frames.
 */
package io.vov.vitamio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;

public class ThumbnailUtils {

    private static final int THUMB_WIDTH = 160;
    private static final int THUMB_HEIGHT = 120;

    public static Bitmap createVideoThumbnail(Context ctx, String filePath, int kind) {
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(THUMB_WIDTH, THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }
}
