/*
 * Describes the create-upload call. SendReq turns its non-null fields into a string parameter map
 * and chooses its endpoint by whether the request is signed. SendResp reads the file id, video id,
 * token, upload URL and uploaded flag from the JSON reply. No field is required, because checkArgs
 * accepts any state and absent fields are left out of the map.
 */
package com.belnelia.sdk.openapi.clouduploader;

import com.belnelia.sdk.openapi.BaseHttpReq;
import com.belnelia.sdk.openapi.BaseHttpResp;
import com.belnelia.sdk.utils.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendCreate {
    public static class SendReq extends BaseHttpReq {
        public String title;
        public Long category_id;
        public String customer_id;

        public String tags;
        public String desc;
        public String user_id;
        public String ip;
        public String attr_values;
        /** 文件MD5 */
        public String md5;
        /** 文件大小 */
        public Long file_size;
        /** 文件格式 */
        public String file_formate;

        public SendReq() {
            this.action = "cloudvideo.cloudvideo.upload_video";
            this.action = "youku.api.vod.upload.video";
        }

        @Override
        public String getUrl() {
            // isSign below returns true, so this resolves to OPENAPI_V3; CREATE_URL is reached
            // only by a subclass that turns signing off.
            return isSign() ? Constant.OPENAPI_V3 : Constant.CREATE_URL;
        }

        @Override
        public Map toMap() {
            // Only non-null fields are added, so the server never gets keys with no value; Long
            // fields become strings, e.g. file_size 1048576 is sent as "1048576" and category_id
            // 12 as "12".
            Map m = new HashMap();
            if (title != null)
                m.put("title", title);
            if (tags != null)
                m.put("tags", tags);
            if (desc != null)
                m.put("desc", desc);
            if (category_id != null)
                m.put("category_id", "" + category_id);
            if (user_id != null)
                m.put("user_id", user_id);
            if (ip != null)
                m.put("ip", ip);
            if (customer_id != null)
                m.put("customer_id", customer_id);
            if (attr_values != null)
                m.put("attr_values", attr_values);
            if (md5 != null)
                m.put("md5", md5);
            if (file_size != null)
                m.put("file_size", "" + file_size);
            if (file_formate != null)
                m.put("file_formate", file_formate);

            // Without an ip from the caller, this fixed value is sent.
            if (ip == null)
                m.put("ip", "121.12.12.12");
            return m;
        }

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        public boolean isPost() {
            // Unlike the upload requests in this package, this request is not sent as POST.
            return false;
        }

        @Override
        public int getTimeOut() {
            return 10000;
        }

        @Override
        public boolean isSign() {
            return true;
        }
    }

    public static class SendResp extends BaseHttpResp {

        /** 文件fid */
        public String fid;
        /** 视频id */
        public String vid;
        /** 文件token */
        public String token;
        /** 关联文件上传的uri */
        public String upload_url;
        /** 文件是否已上传 */
        public boolean file_uploaded;

        @Override
        public SendResp parseJSON(JSONObject json) {
            if (json != null) {
                this.fid = JSONUtils.getString(json, "fid", "");
                this.vid = JSONUtils.getString(json, "vid", "");
                this.token = JSONUtils.getString(json, "token", "");
                this.upload_url = JSONUtils.getString(json, "upload_url", "");
                this.file_uploaded = JSONUtils.getBoolean(json, "file_uploaded", false);
            }
            return this;
        }
    }
}
