package com.belnelia.sdk.openapi;

import android.os.Handler;

import com.belnelia.sdk.openapi.clouduploader.BaseUploadReq;
import com.volley.ext.JSONObjectRequest;
import com.volley.ext.JSONRequest;

import java.util.Map;

public interface IYKAPI {

    /** 回调所在的 Handler；未设置时在主线程回调 */
    void setCallBackHander(Handler handler);

    /** GET/POST（按 req.isPost()），需要时签名；返回的请求可 cancel() */
    JSONObjectRequest sendHttpReq(BaseHttpReq req, BaseHttpListener listener);

    /**
     * multipart/form-data POST 到 req.getUrl()：params 为文本字段，fileInfo = {字段名, 文件名, MIME, 本地路径}；
     * uploadListener 收到已发送/总字节数。
     */
    JSONObjectRequest sendHttpFileForm(BaseUploadReq req, Map<String, String> params, String[] fileInfo,
                                       BaseHttpListener listener, JSONRequest.UploadListener uploadListener);
}
