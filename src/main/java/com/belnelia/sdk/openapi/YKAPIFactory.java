/*
 * Holds the application context and client credentials set once by init, which YKAPI's request
 * signing reads, and creates independent IYKAPI instances.
 */
package com.belnelia.sdk.openapi;

import android.content.Context;

/**
 * 使用上传 SDK 前先调用 init(Context, clientId, clientSecret)（例如在 Application.onCreate 里），
 * 然后再用 YKUploader.getInstance()。
 */
public class YKAPIFactory {

    private static Context context;
    private static String clientId;
    private static String clientSecret;

    public static void init(Context ctx, String id, String secret) {
        // Only the application context is kept, so an Activity passed in is not held by this
        // static field.
        context = ctx.getApplicationContext();
        clientId = id;
        clientSecret = secret;
    }

    /** 每次新建一个实例，各自有自己的回调 Handler */
    public static IYKAPI createYkAPI() {
        return new YKAPI();
    }

    public static Context getContext() {
        return context;
    }

    public static String getClientId() {
        return clientId;
    }

    static String getClientSecret() {
        return clientSecret;
    }
}
