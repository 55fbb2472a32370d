/*
 * Holds the endpoint strings for the uploader requests: SendCreate chooses between the first two
 * by signing, and SendUpload returns the third from getUrl2.
 */
package com.belnelia.sdk.openapi.clouduploader;

public class Constant {
    /** 创建请求 */
    protected static final String CREATE_URL = "http://10.100.88.47/cloudvideo/upload_video.json";

    /** 创建请求3.0 */
    protected static final String OPENAPI_V3 = "https://openapi.youku.com/router/rest.json";

    /** 分片上传请求 */
    protected static final String UPLOAD_SLICE_URL = "http://upload_server_uri/vcloud_uploader/post.json";
}
