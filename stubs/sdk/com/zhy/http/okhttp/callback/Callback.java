// Stand-in for okhttp-utils' Callback (com.zhy.http.okhttp.callback): parses a response on the
// worker thread, then hears the result or the error on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Response;

public abstract class Callback<T> {

    /** 在工作线程中解析响应 */
    public abstract T parseNetworkResponse(Response response) throws Exception;

    /** 主线程 */
    public abstract void onError(Call call, Exception e);

    /** 主线程 */
    public abstract void onResponse(T response);
}
