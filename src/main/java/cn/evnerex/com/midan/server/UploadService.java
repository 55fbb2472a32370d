/*
 * Bound service that submits two kinds of application form. Images are uploaded one by one on a
 * worker thread through a synchronous multipart request, then the form with the returned image
 * addresses is posted through OkHttpUtils. Progress goes out as broadcasts whose action names the
 * listening screen, with the result codes given in the class comment. Failures go through fail(),
 * which posts to the main thread and also sends result 2. Clients reach uploadPic through
 * getServer(), and the live-broadcast submit through the binder's result().
 */
package cn.evnerex.com.midan.server;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.LiveGroup;
import cn.evnerex.com.midan.bean.PictureChoise;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.T;

import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 提交申请的后台服务（绑定使用）：先逐张上传图片，再提交表单，进度用广播通知页面。
 * 申请主播（SQzhuBActivity）：uploadPic(map)，广播 "SQzhuBActivity"，result 1提交中 2失败 3完成。
 * 申请直播/发布预告（SQzhiBActivity）：UploadPic.result(map)，广播 "SQzhiBActivity"，result 1提交中 2失败
 * 3已提交审核 4发布成功（附 vid）。
 */
public class UploadService extends Service {

	private static final String ACTION_ZHUBO = "SQzhuBActivity";
	private static final String ACTION_ZHIBO = "SQzhiBActivity";

	private UploadPic binder = new UploadPic();
	/**
	 * Main-looper handler that fail uses to run its display and broadcast on the UI thread, even
	 * when called from the worker thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public class UploadPic extends Binder {

		public UploadService getServer() {
			return UploadService.this;
		}

		/**
		 * 申请直播（发布预告）
		 */
		public void result(HashMap<String, Object> map) {
			uploadZhiBo(map);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same binder instance.
		return binder;
	}

	/**
	 * 申请主播：上传证件照正反面和个人照片，再提交申请
	 */
	public void uploadPic(final HashMap<String, Object> map) {
		// Result 1 is broadcast on the caller's thread before any upload starts.
		sendResult(ACTION_ZHUBO, 1, null);
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// All three uploads run even if an earlier one failed; any null result aborts
				// before the form is sent. A missing path counts as a failure, while a null or
				// empty image list gives an empty string and passes.
				String cardPic = uploadFile((String) map.get("cardPic"));
				String cardPic2 = uploadFile((String) map.get("cardPic2"));
				String image = uploadImages((ArrayList<PictureChoise>) map.get("image"));
				if (cardPic == null || cardPic2 == null || image == null) {
					fail(ACTION_ZHUBO, getString(R.string.upload_pic_fail));
					return;
				}
				// The form is posted from the worker thread; success sends result 3, and every
				// other outcome goes through fail.
				OkHttpUtils.post().url("https://sns.live.example/cgi-bin/anchor_apply")
						.addParams("tic", MD5Utils.getTic())
						.addParams("uid", MiDanApp.uid)
						.addParams("name", value(map.get("name")))
						.addParams("sex", value(map.get("sex")))
						.addParams("address", value(map.get("address")))
						.addParams("idCard", value(map.get("idCard")))
						.addParams("intro", value(map.get("intro")))
						.addParams("cardPic", cardPic)
						.addParams("cardPic2", cardPic2)
						.addParams("image", image)
						.build().execute(new UserDataCallback() {
					@Override
					public void onError(Call call, Exception e) {
						fail(ACTION_ZHUBO, getString(R.string.net_err) + e.getMessage());
					}

					@Override
					public void onResponse(UserData response) {
						if (response.isSuccess()) {
							sendResult(ACTION_ZHUBO, 3, null);
						} else {
							fail(ACTION_ZHUBO, response.getMsg());
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 申请直播：上传封面和图片，再提交直播预告
	 */
	private void uploadZhiBo(final HashMap<String, Object> map) {
		sendResult(ACTION_ZHIBO, 1, null);
		new Thread(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// The cover is required; images may be absent.
				String cover = uploadFile((String) map.get("cover"));
				String image = uploadImages((ArrayList<PictureChoise>) map.get("image"));
				if (cover == null || image == null) {
					fail(ACTION_ZHIBO, getString(R.string.upload_pic_fail));
					return;
				}
				// 群管理员的用户id
				String admins = "";
				// Builds a comma-separated id list: ids 12 and 34 give "12,34", and a null or
				// empty list sends an empty string.
				ArrayList<LiveGroup.MemberInfo> adminList = (ArrayList<LiveGroup.MemberInfo>) map.get("admins");
				if (adminList != null) {
					for (LiveGroup.MemberInfo info : adminList) {
						if (admins.equals("")) {
							admins += info.getUserid();
						} else {
							admins = admins + "," + info.getUserid();
						}
					}
				}
				OkHttpUtils.post().url("https://sns.live.example/cgi-bin/broad_cast_pub")
						.addParams("tic", MD5Utils.getTic())
						.addParams("uid", MiDanApp.uid)
						.addParams("title", value(map.get("title")))
						.addParams("intro", value(map.get("intro")))
						.addParams("pub", value(map.get("pub")))
						.addParams("pwd", value(map.get("pwd")))
						.addParams("cover", cover)
						.addParams("label", value(map.get("label")))
						.addParams("num", value(map.get("num")))
						.addParams("categoryId", value(map.get("categoryId")))
						.addParams("beginTime", value(map.get("beginTime")))
						.addParams("image", image)
						.addParams("admins", admins)
						.build().execute(new UserDataCallback() {
					@Override
					public void onError(Call call, Exception e) {
						fail(ACTION_ZHIBO, getString(R.string.net_err) + e.getMessage());
					}

					@Override
					public void onResponse(UserData response) {
						if (response.isSuccess()) {
							// Which success code is sent depends only on whether the response data
							// carries a non-empty vid.
							String vid = response.getJSONObject().optString("vid");
							if (StringUtils.isNotEmpty(vid)) {
								sendResult(ACTION_ZHIBO, 4, vid);
							} else {
								sendResult(ACTION_ZHIBO, 3, null);
							}
						} else {
							fail(ACTION_ZHIBO, response.getMsg());
						}
					}
				});
			}
		}).start();
	}

	/**
	 * 依次上传图片，返回逗号分隔的图片地址；有一张失败返回null
	 */
	private String uploadImages(List<PictureChoise> images) {
		// Entries that are null or flagged by isAdd() are skipped. Uploads that return u1 and u2
		// give "u1,u2"; the first failed upload returns null at once, and later images are not
		// tried.
		String urls = "";
		if (images != null) {
			for (PictureChoise pc : images) {
				if (pc == null || pc.isAdd()) {
					continue;
				}
				String url = uploadFile(pc.getPath());
				if (url == null) {
					return null;
				}
				if (urls.equals("")) {
					urls += url;
				} else {
					urls = urls + "," + url;
				}
			}
		}
		return urls;
	}

	/**
	 * 上传一张本地图片（upload_pic），返回图片地址，失败返回null
	 */
	private String uploadFile(String path) {
		// An empty or null path returns null, which both callers treat as an upload failure.
		if (StringUtils.isEmpty(path)) {
			return null;
		}
		String url = "https://sns.service.example/cgi-bin/upload_pic";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// A fresh tic from PublicUtils is made for each upload, while the form posts use
		// MD5Utils.getTic().
		String tic = PublicUtils.createTic();
		params.add(new NameValuePair("tic", tic));
		DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

		// Synchronous multipart POST with the file in field "file" as image/jpeg; both callers run
		// it off the main thread.
		RetInfo retInfo = NetworkUtils.httpRequest(this, url, "POST", params, "file", path, "image/jpeg");
		if (retInfo != null && retInfo.code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(retInfo.data);
				// Only HTTP 200 with ret 1 and a non-empty data.url counts as success; unparsable
				// JSON is logged and treated as a failure.
				if (obj.optInt("ret") == 1) {
					JSONObject data = obj.optJSONObject("data");
					if (data != null && StringUtils.isNotEmpty(data.optString("url"))) {
						return data.optString("url");
					}
				}
			} catch (Exception e) {
				DebugUtils.printException(e);
			}
		}
		return null;
	}

	private String value(Object obj) {
		// Missing fields are sent as empty strings, and other values in their string form, so
		// Integer 3 becomes "3".
		return obj == null ? "" : String.valueOf(obj);
	}

	private void fail(final String action, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// An empty message skips T.showShort, but result 2 is still broadcast.
				if (StringUtils.isNotEmpty(msg)) {
					T.showShort(getApplicationContext(), msg);
				}
				sendResult(action, 2, null);
			}
		});
	}

	private void sendResult(String action, int result, String vid) {
		Intent intent = new Intent(action);
		intent.putExtra("result", result);
		// Only the published case passes a vid; every other result carries just the code.
		if (vid != null) {
			intent.putExtra("vid", vid);
		}
		sendBroadcast(intent);
	}
}
