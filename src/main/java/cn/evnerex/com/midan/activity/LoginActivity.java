/*
 * Establishes the session, either from a WeChat authorization result or from the last saved login.
 * fetchData takes unionid, nickname and headimgurl from the intent extras if unionid is present,
 * and otherwise from preferences; a non-empty unionid starts login(). login() posts them on a
 * worker thread. mHandler fills the MiDanApp session fields, saves the three values, starts the
 * chat SDK login and opens the square screen. onNewIntent reruns fetchData, so an authorization
 * result that reaches an existing instance still logs in.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.data.SharedPrefsUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 登录：微信授权，或不登录先看广场
 */
public class LoginActivity extends MiDanActivity {
	String unionid, nickname, headimgurl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent in fetchData return the new extras rather than the launch
		// intent.
		setIntent(intent);

		fetchData();
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_login);
	}

	@Override
	protected void handleWidget() {

	}

	@Override
	protected void fetchData() {
		// 微信授权回来（WXEntryActivity）带着用户信息，否则用上次保存的登录信息
		Intent intent = getIntent();
		if (StringUtils.isNotEmpty(intent.getStringExtra("unionid"))) {
			unionid = intent.getStringExtra("unionid");
			nickname = intent.getStringExtra("nickname");
			headimgurl = intent.getStringExtra("headimgurl");
		} else {
			// The unionid is kept under the preference key "code".
			unionid = SharedPrefsUtils.getSharePrefsStringValue(this, "midan_sp", "code");
			nickname = SharedPrefsUtils.getSharePrefsStringValue(this, "midan_sp", "nickname");
			headimgurl = SharedPrefsUtils.getSharePrefsStringValue(this, "midan_sp", "headimgurl");
		}

		// With nothing saved, the screen stays open and waits for the login or guest buttons.
		if (StringUtils.isNotEmpty(unionid)) {
			login();
		}
	}

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.arg1 == 0) {
				dismissProgressDialog();

				try {
					JSONObject obj = new JSONObject((String) msg.obj);
					// getString throws when uid is missing, which leads to the catch block; the
					// opt calls default to "" for hxid, 0 for isLevelOne and -1 for userType.
					MiDanApp.uid = obj.getString("uid");
					MiDanApp.hxid = obj.optString("hxid");
					MiDanApp.isLevelOne = obj.optInt("isLevelOne", 0);
					MiDanApp.userType = obj.optInt("userType", -1);
				} catch (Exception e) {
					DebugUtils.printException(e);
					// A parse failure is forwarded as arg1 -1 with no text, so baseHandler shows
					// its default network error toast and nothing is saved.
					Message error = new Message();
					error.arg1 = -1;
					baseHandler.sendMessage(error);
					return;
				}

				// The values are saved only after a successful parse, so the next start logs in
				// automatically.
				SharedPrefsUtils.setSharePrefsValue(context, "midan_sp", "code", unionid);
				SharedPrefsUtils.setSharePrefsValue(context, "midan_sp", "nickname", nickname);
				SharedPrefsUtils.setSharePrefsValue(context, "midan_sp", "headimgurl", headimgurl);

				// The chat login runs asynchronously with uid as its password; the result is only
				// logged, and the square screen opens without waiting for it.
				EMClient.getInstance().login(MiDanApp.hxid, MiDanApp.uid, new EMCallBack() {
					@Override
					public void onSuccess() {
						DebugUtils.printMessage("MiDan", "EMChat login success");
					}

					@Override
					public void onError(int code, String error) {
						DebugUtils.printMessage("MiDan", "EMChat login error: " + error);
					}

					@Override
					public void onProgress(int progress, String status) {
					}
				});

				ActivityUtils.startActivity(context, SquareActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				finish();
			}
		}
	};

	private void login() {
		startProgressDialog(R.string.loading);

		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/member_login";

				List<NameValuePair> params = new ArrayList<NameValuePair>();

				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				params.add(new NameValuePair("unionid", unionid));
				try {
					// Each UTF-8 byte of the nickname becomes one ISO-8859-1 character; a null
					// nickname throws, and the exception is caught so the parameter is left out.
					params.add(new NameValuePair("nickname", new String(nickname.getBytes("utf-8"), "iso-8859-1")));
				} catch (Exception e) {
					DebugUtils.printException(e);
				}
				params.add(new NameValuePair("headimgurl", headimgurl));
				DebugUtils.printMessage("MiDan", "Http Request param unionid: " + unionid);

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};
		new Thread(r).start();
	}

	public void wechatLogin(View v) {
		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		// The state value comes back with the authorization response.
		req.state = "midan_login";
		api.sendReq(req);
	}

	public void guest(View v) {
		// A guest keeps the logged-out session values, uid "" and userType -1.
		ActivityUtils.startActivity(context, SquareActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		finish();
	}
}
