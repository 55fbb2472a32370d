/*
 * Computes a file's MD5 by reading it in 64 KB chunks, stopping early once the given Uploader
 * reports it is no longer uploading; a null uploader never stops it.
 */
package com.belnelia.sdk.opentools.clouduploader;

import com.belnelia.sdk.platformtools.Log;
import com.belnelia.sdk.utils.MD5Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

    /**
     * 文件内容的 MD5（32位小写）；上传被取消（uploader 不再 isUploading）时中途停止并返回 null，读文件失败也返回 null。
     */
    public static String getFileMD5(String path, Uploader uploader) {
        InputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buffer = new byte[64 * 1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                // Checked after each read and before hashing, so a cancel discards the partial
                // digest; an I/O error also returns null, so callers cannot tell the two cases
                // apart.
                if (uploader != null && !uploader.isUploading()) {
                    return null;
                }
                md.update(buffer, 0, len);
            }
            return MD5Utils.toHex(md.digest());
        } catch (IOException e) {
            Log.e("Util", "getFileMD5 " + e);
            return null;
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on Java platforms, so this path is not expected; it is
            // rethrown unchecked instead of being returned as null.
            throw new IllegalStateException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
