package cn.evnerex.com.midan.interfaces;

import cn.evnerex.com.midan.bean.UserData;

import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Response;

/**
 * 把返回内容解析为 {@link UserData} 的回调; 使用者实现 onError(Call, Exception) 与 onResponse(UserData)
 */
public abstract class UserDataCallback extends Callback<UserData> {

    @Override
    public UserData parseNetworkResponse(Response response) throws Exception {
        return new UserData(response.body().string());
    }
}
