/*
 * Holds one upload's inputs, the identifiers the server issues, and its live state. Uploader
 * validates it with checkArgs and checkUploadFile. During the create step it fills fid, vid, token
 * and server uri, and as the run goes on it updates progress, step, stat and the error fields.
 * toResumeJSON and parseResumeJSON carry the fields a later session needs to continue. When
 * is_continue is set, checkArgs asks for the token and server uri instead of the title and path.
 */
package com.belnelia.sdk.opentools.clouduploader;

import android.text.TextUtils;

import com.belnelia.sdk.platformtools.Log;
import com.belnelia.sdk.utils.JSONUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class UploadEntity {
    public String customer_id ;
    public String title ;
    public String file_path;
    /**
     * Percent of file_size sent so far; Uploader's progress callback sets it and parseResumeJSON
     * restores it.
     */
    int progress = 0;
    public String tags ;
    public String vid ;
    public String fid ;
    public String upload_token;
    public String upload_server_uri;
    public String upload_server_uri_inner;
    public String errDesc ;
    public boolean is_continue;
    public EStep step = EStep.STEP_NONE;
    public EStat stat = EStat.STAT_NONE;
    public int errCode ;

    String file_md5;
    long file_size;
    String ext;

    public int getProgress() {
        return progress;
    }

    /**
     * Last percent sent as an event; a new progress event fires only when progress rises above it
     * or reaches 100.
     */
    public int reportedProgress;

    /**
     * Clears progress, the continue flag, step and stat, but keeps identifiers, token, uri and
     * error fields.
     */
    public void reset() {
        progress = 0;
        is_continue = false;
        step = EStep.STEP_NONE;
        stat = EStat.STAT_NONE;
    }



    /**
     * Returns false for an empty path or a missing file; otherwise it caches size and extension,
     * e.g. "/a/clip.mp4" gives ext "mp4", while "/a/clip" has no dot, so index 0 gives the whole
     * path.
     */
    Boolean checkUploadFile() {
        if (!TextUtils.isEmpty(file_path)) {
            Log.d("upload file_path", file_path);
            File file = new File(file_path);
            if (!file.exists()) {
                return false;
            } else {
                this.file_size = file.length();
                int loc = file_path.lastIndexOf(".");
                ext = file_path.substring(loc + 1);
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the name of the first missing field, or null when all are present; title and path
     * names come padded with spaces for the error text.
     */
    String checkArgs() {

        if (is_continue) {
            if (isEmpty(upload_token)) {
                return "upload_token";
            }
            if (isEmpty(upload_server_uri)) {
                return "upload_server_uri";
            }
        } else {
            if (isEmpty(title)) {
                return " title ";
            }

            if (isEmpty(file_path)) {
                return " file_path ";
            }

        }
        return null;
    }

    boolean isEmpty(String val) {
        return val == null || val.length() == 0;
    }


    /**
     * Reads the same six keys toResumeJSON writes, with defaults null, 0 and false; a null obj
     * leaves fields unchanged, and it returns this for chaining.
     */
    public UploadEntity parseResumeJSON(JSONObject obj) {
        if (obj != null) {
            file_md5 = JSONUtils.getString(obj, "file_md5", null);
            upload_token = JSONUtils.getString(obj, "upload_token", null);
            upload_server_uri = JSONUtils.getString(obj, "upload_server_uri",
                    null);
            upload_server_uri_inner = JSONUtils.getString(obj,
                    "upload_server_uri_inner", null);
            progress = JSONUtils.getInt(obj, "progress", 0);
            is_continue = JSONUtils.getBoolean(obj, "is_continue", false);
        }
        return this;
    }

    /**
     * With org.json, putting a null value removes the key, so unset fields are left out; on
     * JSONException the partly filled object is still returned.
     */
    public JSONObject toResumeJSON() {
        JSONObject result = new JSONObject();
        try {
            result.put("upload_token", upload_token);
            result.put("is_continue", is_continue);
            result.put("upload_server_uri", upload_server_uri);
            result.put("upload_server_uri_inner", upload_server_uri_inner);
            result.put("progress", progress);
            result.put("file_md5", file_md5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean canResumeUpload() {
        return !TextUtils.isEmpty(upload_token)
                && !TextUtils.isEmpty(upload_server_uri);
    }

    /**
     * Same test as canResumeUpload; doStart uses it to skip the create request once a token and
     * uri exist.
     */
    public boolean isCreated() {
        return !TextUtils.isEmpty(upload_token)
                && !TextUtils.isEmpty(upload_server_uri);
    }

}
