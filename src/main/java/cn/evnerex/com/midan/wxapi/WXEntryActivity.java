/*
 * Handles WeChat SDK callbacks for both login authorization and sharing. For a login result it
 * swaps the authorization code for an access token and openid on a worker thread, uses them to
 * fetch the user's nickname, avatar URL and unionid, and passes those to LoginActivity in a
 * Bundle. Any empty value sends control to fail(), which shows a toast and reopens LoginActivity.
 * A share result shows a toast and, for tagged transactions, posts ShareSuccess and records the
 * share; each response path ends with finish().
 */
package cn.evnerex.com.midan.wxapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.activity.LoginActivity;
import cn.evnerex.com.midan.bean.ShareSuccess;
import cn.evnerex.com.midan.utils.ToolKit;

import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * Created in onCreate and reused by onNewIntent, so onNewIntent depends on onCreate having run
     * first.
     */
    private IWXAPI api;
    /**
     * Shown on the UI thread when a login code arrives; fetchUserInfo dismisses it through
     * runOnUiThread once the profile request returns.
     */
    private ProgressDialog progres_dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 通过WXAPIFactory工厂，获取IWXAPI的示例
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // handleIntent reads the SDK data from the launching intent and calls back onReq or onResp
        // on this activity.
        api.handleIntent(this.getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new launch, not the one from
        // onCreate.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(final BaseResp resp) {
        // Only login responses are SendAuth.Resp; every other response type takes the share
        // branch.
        if (resp instanceof SendAuth.Resp) {
            DebugUtils.printMessage("onLoginFinish, errCode = ", resp.errCode + "");
            // An errCode of 0 means the user authorized; any other code goes straight to fail()
            // without network calls.
            if (resp.errCode == 0) {
                final String code = ((SendAuth.Resp) resp).code;
                progres_dialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        fetchAccessToken(code);
                    }
                };
                // Both HTTP requests run on this thread, because Android does not allow network
                // access on the main thread.
                new Thread(r).start();
            } else {
                fail();
            }
        } else {// 分享回调
            if (resp.errCode == 0) {
                MessageUtils.showToast(this, R.string.space_share_success, true);

                // The share id is the text after the last '='. For "share:=42", split gives
                // ["share:", "42"] and addShare receives "42".
                if(!TextUtils.isEmpty(resp.transaction) && resp.transaction.startsWith("share:=")){
                    EventBus.getDefault().post(new ShareSuccess());
                    ToolKit.addShare(resp.transaction.split("=")[resp.transaction.split("=").length-1]);
                }
            } else {
                MessageUtils.showToast(this, R.string.space_share_fail, true);
            }
            finish();
        }
    }

    private void fetchAccessToken(String code) {
        // First OAuth step: exchanges the one-time code for an access token and the user's openid.
        String urlStr = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID"
                + "&secret=YOUR_WECHAT_APP_SECRET&code=" + code + "&grant_type=authorization_code";
        RetInfo retInfo = NetworkUtils.httpRequest(this, urlStr, "GET");

        String access_token = "";
        String openid = "";
        if (retInfo != null && retInfo.data != null && StringUtils.isNotEmpty(retInfo.data)) {
            try {
                JSONObject obj = new JSONObject(retInfo.data);
                // A body containing errcode is an error reply, so both tokens stay empty and the
                // method falls through to fail().
                if (obj != null && !obj.has("errcode")) {
                    if (obj.has("access_token")) {
                        access_token = obj.getString("access_token");
                    }
                    if (obj.has("openid")) {
                        openid = obj.getString("openid");
                    }
                }
            } catch (JSONException e) {
                DebugUtils.printException(e);
            }
        }
        // Both values are needed to build the userinfo URL; a missing one, a failed request or bad
        // JSON all end here in fail().
        if (!StringUtils.isEmpty(access_token) && !StringUtils.isEmpty(openid)) {
            fetchUserInfo(access_token, openid);
        } else {
            fail();
        }
    }

    private void fail() {
        // Toasts must be shown on the UI thread, and fail() can be called from the worker thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MessageUtils.showToast(WXEntryActivity.this, R.string.login_failed, false);
            }
        });
        // Runs on whichever thread called fail(), which is the worker thread when called from
        // fetchAccessToken or fetchUserInfo.
        ActivityUtils.startActivity(WXEntryActivity.this, LoginActivity.class);
        finish();
    }

    private void fetchUserInfo(String access_token, String openid) {
        String urlStr = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token
                + "&openid=" + openid + "&lang=zh_CN";
        RetInfo retInfo = NetworkUtils.httpRequest(this, urlStr, "GET");

        String nickname = "";
        String headimgurl = "";
        String unionid = "";
        if (retInfo != null && retInfo.data != null && StringUtils.isNotEmpty(retInfo.data)) {
            // The raw profile reply is logged before parsing so it can be inspected when parsing
            // fails.
            DebugUtils.printMessage("fetchUserInfo, retInfo.data = ", retInfo.data + "");
            try {
                JSONObject obj = new JSONObject(retInfo.data);
                if (obj != null && !obj.has("errcode")) {
                    if (obj.has("nickname")) {
                        nickname = obj.getString("nickname");
                    }
                    if (obj.has("headimgurl")) {
                        headimgurl = obj.getString("headimgurl");
                    }
                    if (obj.has("unionid")) {
                        unionid = obj.getString("unionid");
                    }
                }
            } catch (JSONException e) {
                DebugUtils.printException(e);
            }
        }

        // The dialog belongs to the UI thread, so it is dismissed there; this happens whether or
        // not parsing succeeded.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (progres_dialog != null && progres_dialog.isShowing()) {
                    progres_dialog.dismiss();
                }
            }
        });

        // All three fields must be present; if any is empty, for example because unionid is
        // missing from the reply, login is treated as failed.
        if (!StringUtils.isEmpty(nickname) && !StringUtils.isEmpty(headimgurl) && !StringUtils.isEmpty(unionid)) {
            Bundle bundle = new Bundle();
            bundle.putString("unionid", unionid);
            bundle.putString("nickname", nickname);
            bundle.putString("headimgurl", headimgurl);
            ActivityUtils.startActivity(WXEntryActivity.this, LoginActivity.class, bundle);
            finish();
        } else {
            fail();
        }
    }
}
