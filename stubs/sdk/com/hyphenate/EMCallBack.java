// Stand-in for the Hyphenate (Easemob) IM SDK's EMCallBack (com.hyphenate): result of an
// asynchronous call such as EMClient.login. The stand-in calls it on the main thread.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
