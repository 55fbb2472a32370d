/*
 * Singleton front end that owns one Uploader, runs each upload on a new thread, and passes events
 * to listeners. Uploader posts Messages to handler; handleMessage unpacks the extras and forwards
 * them to each non-null listener in insertion order. upload refuses to start while an earlier
 * thread is recorded and the Uploader still reports running. cancle stops the Uploader and
 * interrupts and drops the thread.
 */
package com.belnelia.sdk.opentools.clouduploader;

import android.os.Handler;
import android.os.Message;

import com.belnelia.sdk.platformtools.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class YKUploader {
    static YKUploader instance = null;

    static String TAG = "YKUploader";

    EventListener listener;
    Thread uploadThread;
    Uploader uploader;

    /**
     * new Handler() binds to the Looper of the thread that constructs the instance, so getInstance
     * must first be called on a thread that has one, such as the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Absent keys read back as 0 or null, so stat events arrive with ext2 = 0 and str =
            // null.
            String str = msg.getData().getString(Constant.MSG_EXT_STR);
            int ext1 = msg.getData().getInt(Constant.MSG_EXT_INT);
            long ext2 = msg.getData().getLong(Constant.MSG_EXT_LONG);
            Log.d(TAG, "handleMessage " + msg.what + " " + ext1 + " " + ext2 + " " + str);
            notifyEvent(msg.what, ext1, ext2, str);
        }
    };

    /**
     * Keyed by the caller's key; adding the same key again replaces the earlier listener.
     */
    Map<String, EventListener> listenerMap;

    private YKUploader() {
        listenerMap = new LinkedHashMap<String, EventListener>();
    }

    /**
     * Double-checked creation locked on TAG; the first caller also pays for starting the
     * Uploader's worker thread.
     */
    public static YKUploader getInstance() {
        if (instance == null) {
            synchronized (TAG) {
                if (instance == null) {
                    instance = new YKUploader();
                    instance.uploader = new Uploader();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false and sends an ERROR stat event, with the entity's error fields set, when busy.
     * Otherwise it returns true once the thread is launched, which says nothing about the upload's
     * outcome. An exception from start is turned into ERR_COMMON.
     */
    public boolean upload(final UploadEntity entity) {
        boolean result = true;

        if (this.uploadThread != null && uploader.isUploading()) {
            Log.e(TAG, "uploadtask is exist ! ");
            entity.errCode = ErrorCode.ERR_TASK_EXIST.code;
            entity.errDesc = ErrorCode.ERR_TASK_EXIST.desc;
            notifyEvent(EventListener.EVENT_STAT, EStat.STAT_ERROR.ordinal(), null, null);

            result = false;

        } else {
            Log.d(TAG, "uploadtask reset null");
            this.uploadThread = null;
            uploadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploader.start(entity, handler);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (entity != null) {
                            uploader.setError(ErrorCode.ERR_COMMON.code, ErrorCode.ERR_COMMON.desc + e);
                        }
                    }
                }
            });
            Log.d(TAG, "uploadtask run");
            uploadThread.start();
        }

        return result;
    }

    /**
     * Returns true only when a running upload was cancelled; the thread reference is dropped in
     * both branches.
     */
    public boolean cancle() {
        boolean result = false;
        if (this.uploadThread != null && this.uploader != null) {
            if (!uploader.isUploading()) {
                this.uploadThread = null;

            } else {
                uploader.cancle();
                if (!uploadThread.isInterrupted()) {
                    uploadThread.interrupt();
                }
                this.uploadThread = null;
                result = true;
            }
        }
        return result;
    }


    /**
     * Sets the Uploader's flag, which check reads at every network step.
     */
    public void setOnlyWifiCanUpload(boolean isOnlyWifiCanUpload) {
        uploader.isNolyWifiCanUpload = isOnlyWifiCanUpload;
    }

    public boolean isNolyWifiCanUpload() {
        return uploader.isNolyWifiCanUpload;
    }

    public void addListener(String key , EventListener listener) {
        listenerMap.put(key, listener);
    }

    private void notifyEvent(int eventId, Integer progress, Long total, String str) {

        for (EventListener l : listenerMap.values()) {
            if (l == null) {
                continue;
            }
            l.onEvent(eventId, progress, total, str);
        }
    }
}
