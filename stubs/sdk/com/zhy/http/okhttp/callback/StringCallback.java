// Stand-in for okhttp-utils' StringCallback (com.zhy.http.okhttp.callback): hands over the response
// body as text.
package com.zhy.http.okhttp.callback;

import okhttp3.Response;

public abstract class StringCallback extends Callback<String> {

    @Override
    public String parseNetworkResponse(Response response) throws Exception {
        return response.body().string();
    }
}
