/*
 * Base for upload requests: each is sent as POST to whatever address the caller stores in
 * upload_server_uri, and subclasses supply getUrl2.
 */
package com.belnelia.sdk.openapi.clouduploader;

import com.belnelia.sdk.openapi.BaseHttpReq;

public abstract class BaseUploadReq extends BaseHttpReq {

    /** 上传服务器地址 */
    public String upload_server_uri;

    @Override
    public String getUrl() {
        return this.upload_server_uri;
    }

    @Override
    public boolean isPost() {
        return true;
    }

    public abstract String getUrl2();
}
