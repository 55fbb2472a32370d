/*
 * Describes a slice-upload request. The address comes from upload_server_uri through
 * BaseUploadReq, and getUrl2 gives the slice endpoint; the response type adds no fields of its
 * own.
 */
package com.belnelia.sdk.openapi.clouduploader;

import com.belnelia.sdk.openapi.BaseHttpResp;

import java.util.HashMap;
import java.util.Map;

public class SendUpload {

    public static class SendReq extends BaseUploadReq {
        /** 视频文件fid */
        public String id;
        /** 签名 */
        public String sign;
        /** 文件md5 */
        public String fmd5;

        @Override
        public String getUrl2() {
            return Constant.UPLOAD_SLICE_URL;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        public Map toMap() {
            Map m = new HashMap();
            return m;
        }

        @Override
        public int getTimeOut() {
            return 10000;
        }
    }

    public static class SendResp extends BaseHttpResp {

    }

}
