/*
 * Turns an image Uri into a local file path. File Uris and Uris without a scheme use their path
 * directly. Content Uris are resolved through a ContentResolver query for the media DATA column.
 * Any other scheme gives null.
 */
package cn.evnerex.com.midan.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 图片工具
 */
public class BitmapUtils {

    /**
     * 由图片Uri(file:// 或 content://)得到本地文件路径
     *
     * @return 文件路径, 无法得到时为null
     */
    public static String getRealFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        String path = null;
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // Queries only the DATA column; a null cursor, an empty result or a missing column
            // leaves path null, and any returned cursor is closed.
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        path = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }
}
