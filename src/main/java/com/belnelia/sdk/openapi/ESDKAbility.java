package com.belnelia.sdk.openapi;

/**
 * SDK 能力；abid 是授权应答里分组的 gid（见 AppAuthorize.isSDKAuth）。
 */
public enum ESDKAbility {
    /** 视频上传 */
    UPLOAD("upload");

    public final String abid;

    ESDKAbility(String abid) {
        this.abid = abid;
    }
}
