/*
 * Drives one upload through a create request and then a multipart upload request. The constructor
 * starts a looper thread whose Handler is handed to the API for callbacks. start validates and
 * hashes on the caller's thread, then posts doStart to that looper. doStart goes straight to
 * doUpload when the entity already holds a token and uri; otherwise doCreate runs first and
 * doCreateResult stores the server ids and chains into doUpload. Every stat change and progress
 * step goes as a Message to the caller's handler. isLoop is the shared run flag: cancle, setError
 * and completion clear it, and each step checks it before continuing.
 */
package com.belnelia.sdk.opentools.clouduploader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.volley.ext.JSONObjectRequest;
import com.volley.ext.JSONRequest;
import com.belnelia.sdk.net.JsonResponse;
import com.belnelia.sdk.openapi.BaseHttpListener;
import com.belnelia.sdk.openapi.IYKAPI;
import com.belnelia.sdk.openapi.YKAPIFactory;
import com.belnelia.sdk.openapi.clouduploader.SendCreate;
import com.belnelia.sdk.openapi.clouduploader.SendUpload;
import com.belnelia.sdk.platformtools.Log;
import com.belnelia.sdk.utils.NetWorkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Uploader {

    static final String TAG = "Uploader";
    IYKAPI iykapi;
    /**
     * Written on the worker thread and spun on by the constructor; volatile makes that write
     * visible to the waiting loop.
     */
    volatile Handler workerHandler;
    /**
     * When true, which is the default, check fails with ERR_NO_WIFI on any network other than
     * Wi-Fi.
     */
    public boolean isNolyWifiCanUpload = true;

    /**
     * Entity and event handler of the current run; each start replaces both.
     */
    UploadEntity entity;
    Handler handler;
    /**
     * Latest request sent, kept so that cancle can cancel it.
     */
    JSONObjectRequest request;
    boolean isLoop = true; // 状态线程轮询

    private BaseHttpListener httpListener = new BaseHttpListener() {

        // Retries used so far; it lives in this listener instance and resets only after a good
        // response.
        int tryTime = 0;

        @Override
        public void onSuccess(int statusCode, Map<String, String> headers, JSONObject response) {

            Log.d(TAG, "onSuccess " + statusCode + " " + response);
            if (statusCode != 200) {
                if (!doAgain(isUploadStep() ? 0 : 2)) {
                    setError(
                            ErrorCode.ERR_COMMON.code, ErrorCode.ERR_COMMON.desc
                                    + response);
                }
                return;
            }

            JsonResponse resp = new JsonResponse(response);
            if (!resp.isSuccess()) {
                if (!doAgain(isUploadStep() ? 0 : 2)) {
                    setError(ErrorCode.ERR_COMMON.code,
                            ErrorCode.ERR_COMMON.desc + resp.code + ":"
                                    + resp.desc);
                }
                return;
            }

            // Resets after a good response, so a later failure gets the full retry budget again.
            tryTime = 0;

            // Skips result handling if cancle or setError ran while the request was in flight.
            if (isLoop) {
                // 业务流程
                switch (entity.step) {
                    case STEP_CREATE:
                        doCreateResult(statusCode, headers, response);
                        break;
                    case STEP_UPLOAD:
                        doUploadResult(statusCode, headers, response);
                        break;
                }
            }
        }

        // Blocks the calling thread for one second, then resends the current step's request;
        // returns true only if it resent. Example for create with limit 2: first failure 0<2
        // retries, second 1<2 retries, third 2<2 returns false, so the caller calls setError. If
        // isLoop was cleared during the sleep, the count still rises but nothing is sent and it
        // returns false.
        public boolean doAgain(int maxTryTime) {
            boolean result = false;
            if (tryTime < maxTryTime) {
                try {
                    // 重试机制
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tryTime ++;

                if (isLoop) {
                    Log.d(TAG, "try++ " + tryTime);
                    switch (entity.step) {
                        case STEP_CREATE:
                            doCreate();
                            break;
                        case STEP_UPLOAD:
                            doUpload();
                            break;
                    }
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onFailure(int statusCode, Map<String, String> headers,
                              String responseData, Throwable error) {
            Log.d(TAG, "onFailure " + statusCode + " " + responseData + " "
                    + error);
            if (!doAgain(isUploadStep() ? 0 : 2)) {
                setError(ErrorCode.ERR_HTTP_ERROR.code,
                        ErrorCode.ERR_HTTP_ERROR.desc + statusCode + " "
                                + responseData + " " + error);
            }
        }
    };

    JSONRequest.UploadListener uploadListener = new JSONRequest.UploadListener() {

        // Ignores callbacks once the run has stopped. Converts bytes to a whole percent of
        // file_size, e.g. 512000 of 2048000 bytes gives 25, and emits EVENT_PROGRESS only on a
        // rise or at 100, carrying total as the long extra.
        @Override
        public void onUploadProgress(long cur, long total) {
            if (!isUploading()) {
                return;
            }

            entity.progress = (int) ((cur * 100) / entity.file_size);
            if (entity.progress > entity.reportedProgress
                    || entity.progress >= 100) {
                notifyEvent(EventListener.EVENT_PROGRESS, entity.progress,
                        total, null);
                entity.reportedProgress = entity.progress;
            }
        }
    };

    /**
     * workerHandler is assigned on the new thread; the constructor returns only once it is set, so
     * start() can always post to it.
     */
    public Uploader()  {

        // Created before the thread starts because run() registers the worker handler as this
        // API's callback handler.
        iykapi = YKAPIFactory.createYkAPI();
        // 启动线程
        Thread workerThred = new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare must come before new Handler() on this thread, or the Handler
                // constructor throws.
                Looper.prepare();
                workerHandler = new Handler();
                iykapi.setCallBackHander(workerHandler);
                Looper.loop();
            }
        });


        workerThred.setDaemon(false);
        workerThred.start();
        while (workerHandler == null) {
            Thread.yield();
        }


    }

    /**
     * Runs on the caller's thread. Resets isLoop so an earlier cancel or error does not stop this
     * run. A missing argument or a missing file ends the run through setError before any network
     * work.
     */
    public void start(UploadEntity entity, Handler handler) {
        Log.d(TAG, " upload ");
        this.entity = entity;
        this.handler = handler;
        isLoop = true;

        String missParam = null;
        if (this.entity == null) {
            missParam = " entity ";
        } else if (this.handler == null) {
            missParam = " handler ";
        } else {
            missParam = this.entity.checkArgs();
        }
        if (missParam != null) {
            setError(ErrorCode.ERR_MISS_PARAM.code ,
                    ErrorCode.ERR_MISS_PARAM.desc + missParam);
            return;
        }

        if (!this.entity.checkUploadFile()) {
            setError(ErrorCode.ERR_NO_FILE.code, ErrorCode.ERR_NO_FILE.desc);
            return;
        }

        // RUNNING and PRE are sent before hashing, since hashing a large file can take a while.
        setStat(EStat.STAT_RUNNING);
        setStep(EStep.STEP_PRE);
        notifyStatEvent();

        // A resumed upload reuses the file_md5 restored by parseResumeJSON, so hashing is skipped.
        if (!entity.is_continue) {
            entity.file_md5 = Util.getFileMD5(entity.file_path, this);
        }

        // If cancle cleared isLoop during hashing, the run stops here and nothing is posted.
        if (!isUploading()) {
            Log.d(TAG, "is stop");
            return;
        }

        // Network steps and their callbacks then run on the worker looper thread.
        workerHandler.post(new Runnable() {

            @Override
            public void run() {
                doStart();
            }
        });
    }

    /**
     * Clears the flag first so that pending callbacks and retries stop, then cancels the in-flight
     * request and reports STAT_CANCLE if an entity was set.
     */
    public void cancle() {
        isLoop = false;
        if (request != null) {
            request.cancel();
        }
        if (this.entity != null) {
            setStat(EStat.STAT_CANCLE);
            notifyStatEvent();
        }
    }

    public boolean isUploading() {
        return isLoop;
    }

    private void doStart() {
        Log.i(TAG, "dostart");

        if (!check()) {
            return;
        }

        if (entity.isCreated()) {
            doUpload();
        } else {
            doCreate();
        }
    }

    /**
     * check runs on every call, retries included; the step event is sent only on first entry, so
     * retries do not resend it.
     */
    private void doCreate() {
        if (!check()) {
            return;
        }

        if (entity.step != EStep.STEP_CREATE) {
            setStep(EStep.STEP_CREATE);
            notifyStatEvent();
        }

        SendCreate.SendReq req = new SendCreate.SendReq();
        req.title = entity.title;
        req.file_size = entity.file_size;
        req.file_formate = entity.ext;
        req.md5 = entity.file_md5;
        req.customer_id = entity.customer_id;
        request = iykapi.sendHttpReq(req, httpListener);
    }

    /**
     * Copies fid, vid, upload url and token from the response data; this also makes isCreated
     * true, so a saved resume state skips create.
     */
    private void doCreateResult(int statusCode, Map<String, String> headers, JSONObject result) {
        JsonResponse resp = new JsonResponse(result);
        SendCreate.SendResp vo=new SendCreate.SendResp().parseJSON(resp.data);
        this.entity.fid = vo.fid;
        this.entity.vid = vo.vid;
        this.entity.upload_server_uri = vo.upload_url;
        this.entity.upload_token = vo.token;

        doUpload();
    }

    private void doUpload() {
        if (!check()) {
            return;
        }

        if (entity.step != EStep.STEP_UPLOAD) {
            setStep(EStep.STEP_UPLOAD);
            notifyStatEvent();
        }

        // id, fmd5 and sign in the form come from the create response and the hash computed in
        // start.
        SendUpload.SendReq req = new SendUpload.SendReq();
        req.id = entity.fid;
        req.fmd5 = entity.file_md5;
        req.sign = entity.upload_token;
        req.upload_server_uri = entity.upload_server_uri;

        List<String[]> postList=new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("sign", req.sign);
        params.put("id", req.id);
        params.put("fmd5", entity.file_md5);
        postList.add(new String[]{"sign", "YOUR_SIGN"});
        postList.add(new String[]{"id", "YOUR_ID"});
        postList.add(new String[]{"fmd5", entity.file_md5});
        List<String[]> fileList=new ArrayList<>();

        // File part given by position: form field name "file", the entity title, a content type
        // from the extension such as "video/mp4", then the local path.
        String[] finfo={
                "file"
                ,entity.title
                ,("video/" + entity.ext)
                , entity.file_path
        };
        request = iykapi.sendHttpFileForm(req, params , finfo , httpListener, uploadListener);
    }

    /**
     * Any successful upload response ends the run: the loop flag is cleared and COMPLETE is sent.
     */
    private void doUploadResult(int statusCode, Map<String, String> headers, JSONObject result) {
        isLoop = false;
        setStat(EStat.STAT_COMPLETE);
        notifyStatEvent();
    }

    /**
     * Chooses the retry budget: 0 during upload, 2 otherwise.
     */
    private boolean isUploadStep() {
        return (this.entity != null && this.entity.step == EStep.STEP_UPLOAD);
    }

    private void setStep(EStep step) {
        Log.d(TAG, " step[" + this.entity.step.name() + "] => [" + step.name() + "]");
        this.entity.step = step;
    }

    private void setStat(EStat stat) {
        Log.d(TAG, " stat[" + this.entity.stat.name() + "] => [" + stat.name() + "]");
        this.entity.stat = stat;
    }

    /**
     * Package-private so YKUploader can report exceptions thrown by start; it stops the loop,
     * records code and text, and sends ERROR.
     */
    void setError(int code, String errDesc) {
        Log.d(TAG, " code[" + code + "] => [" + errDesc + "]");
        this.isLoop = false;
        this.entity.errCode = code;
        this.entity.errDesc = errDesc;
        setStat(EStat.STAT_ERROR);
        notifyStatEvent();
    }

    private void notifyStatEvent() {
        notifyEvent(EventListener.EVENT_STAT, entity.stat.ordinal(), null, null);
    }

    /**
     * Message what is the event id; extras are added only for non-null arguments, so the receiver
     * reads absent keys as 0 or null.
     */
    private void notifyEvent(int eventId, Integer progress, Long total, String str) {
        Message msg = Message.obtain(handler, eventId);
        Bundle bd = new Bundle();
        if (total != null) {
            bd.putLong(Constant.MSG_EXT_LONG, total);
        }
        if (progress != null) {
            bd.putInt(Constant.MSG_EXT_INT, progress);
        }
        if (str != null) {
            bd.putString(Constant.MSG_EXT_STR, str);
        }
        msg.setData(bd);
        msg.sendToTarget();

    }

    /**
     * Tests for any internet first, then for Wi-Fi only when restricted; a failure is already
     * reported through setError, so callers just return.
     */
    private boolean check() {
        boolean result = false;

        if (!NetWorkUtils.hasInternet()) {
            setError(ErrorCode.ERR_NO_INTERNET.code, ErrorCode.ERR_NO_INTERNET.desc);

        } else if (!NetWorkUtils.isWifi() && isNolyWifiCanUpload) {
            setError(ErrorCode.ERR_NO_WIFI.code, ErrorCode.ERR_NO_WIFI.desc);

        } else {
            result = true;
        }
        return result;
    }
}
