// Part of the stand-in for the WeChat SDK (com.tencent.mm.sdk): an IWXAPI that plays the WeChat app.
// A request is answered at once by starting the app's <package>.wxapi.WXEntryActivity with the
// answer in the intent extras, as WeChat does when it returns to the app:
// - SendAuth.Req: errCode from system property midan.wechat.errCode (default 0); when 0 the code is
//   "CODE_" + system property midan.wechat.account (default "wx_openid_1"), which the stand-in
//   server's /sns/oauth2/access_token accepts;
// - SendMessageToWX.Req: errCode 0.
// Both carry back the request's transaction, and the app id the request was sent with: WeChat answers the
// app registered under that id, so only an IWXAPI made with the same id handles the answer.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

class StandInWXAPI implements IWXAPI {
    private static final String EXTRA_TYPE = "wx_standin_resp_type";
    private static final String EXTRA_ERR_CODE = "wx_standin_err_code";
    private static final String EXTRA_TRANSACTION = "wx_standin_transaction";
    private static final String EXTRA_CODE = "wx_standin_auth_code";
    private static final String EXTRA_APP_ID = "wx_standin_app_id";
    private static final String TYPE_AUTH = "auth";
    private static final String TYPE_SEND_MESSAGE = "send_message";

    private final Context context;
    private final String appId;

    StandInWXAPI(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return true;
    }

    @Override
    public boolean isWXAppSupportAPI() {
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(),
                context.getPackageName() + ".wxapi.WXEntryActivity"));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_TRANSACTION, req.transaction);
        intent.putExtra(EXTRA_APP_ID, appId);
        if (req instanceof SendAuth.Req) {
            int errCode = Integer.parseInt(System.getProperty("midan.wechat.errCode", "0"));
            intent.putExtra(EXTRA_TYPE, TYPE_AUTH);
            intent.putExtra(EXTRA_ERR_CODE, errCode);
            if (errCode == 0) {
                intent.putExtra(EXTRA_CODE, "CODE_" + System.getProperty("midan.wechat.account", "wx_openid_1"));
            }
        } else if (req instanceof SendMessageToWX.Req) {
            intent.putExtra(EXTRA_TYPE, TYPE_SEND_MESSAGE);
            intent.putExtra(EXTRA_ERR_CODE, 0);
        } else {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || intent.getStringExtra(EXTRA_TYPE) == null
                || !String.valueOf(appId).equals(intent.getStringExtra(EXTRA_APP_ID))) {
            return false;
        }
        BaseResp resp;
        if (TYPE_AUTH.equals(intent.getStringExtra(EXTRA_TYPE))) {
            SendAuth.Resp authResp = new SendAuth.Resp();
            authResp.code = intent.getStringExtra(EXTRA_CODE);
            resp = authResp;
        } else {
            resp = new SendMessageToWX.Resp();
        }
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
        resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
        handler.onResp(resp);
        return true;
    }
}
