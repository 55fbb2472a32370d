/*
 * Provides one text-entry screen reused for several edits, configured by extras: titleId and
 * hintId pick the title and hint, "content" pre-fills the field, and isNoteChange or isSignChange
 * pick a mode. publish reads the text and either posts it as a member note, posts it as the
 * signed-in user's signature, or returns it straight away. In the two posting modes the request
 * runs on a worker thread, and mHandler returns the text with RESULT_OK only after the server's
 * message alert is acknowledged.
 */
package cn.evnerex.com.midan.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入(统一处理“创建小组、描述、用户签名”)
 */
public class InputActivity extends MiDanActivity {
	TextView title_tv;
	EditText input_et;

	/**
	 * publish checks isNoteChange first, so if both flags are true the note mode wins.
	 */
	boolean isNoteChange;
	boolean isSignChange;
	/**
	 * -1 (the default) means no hint is set.
	 */
	int hintId;
	String initContent;
	/**
	 * uid and tid are used only in note mode; sign mode posts MiDanApp.uid instead.
	 */
	int uid;
	int tid;
	// 标题
	int titleId;
	// 内容
	String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context is assigned before super.onCreate, so it is already set when the base class's
		// setup runs.
		context = this;
		isNoteChange = getIntent().getBooleanExtra("isNoteChange", false);
		uid = getIntent().getIntExtra("uid", -1);
		tid = getIntent().getIntExtra("tid", -1);
		isSignChange = getIntent().getBooleanExtra("isSignChange", false);
		titleId = getIntent().getIntExtra("titleId", -1);
		hintId = getIntent().getIntExtra("hintId", -1);
		initContent = getIntent().getStringExtra("content");

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_edit);

		title_tv = (TextView) findViewById(R.id.title_tv);
		input_et = (EditText) findViewById(R.id.input_et);

		if (titleId != -1) {
			title_tv.setText(titleId);
		}
		// A 200-character limit applies only when the title is the group-description string.
		if (titleId == R.string.group_create_desc) {
			input_et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(200) });
		}

		// Initial text takes precedence; the hint is applied only when there is no initial
		// content.
		if (StringUtils.isNotEmpty(initContent)) {
			input_et.setText(initContent);
		} else if (hintId != -1) {
			input_et.setHint(hintId);
		}
	}

	@Override
	protected void handleWidget() {
	}

	@Override
	protected void fetchData() {
	}

	/**
	 * arg1 0 is the note result and 1 the signature result. Both return the entered text after OK
	 * is tapped, and an empty message shows no alert and leaves the screen open.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.arg1 == 0) {
				// 修改备注
				dismissProgressDialog();

				String message = (String) msg.obj;
				if (StringUtils.isNotEmpty(message)) {
					MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 返回
							Intent data = new Intent();
							data.putExtra("content", content);

							setResult(RESULT_OK, data);
							finish();
						}
					});
				}
			} else if (msg.arg1 == 1) {
				// 修改签名
				dismissProgressDialog();

				String message = (String) msg.obj;
				if (StringUtils.isNotEmpty(message)) {
					MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// 返回
							Intent data = new Intent();
							data.putExtra("content", content);

							setResult(RESULT_OK, data);
							finish();
						}
					});
				}
			}
		}
	};

	public void back(View v) {
		finish();
	}

	/**
	 * Hides the keyboard first. Empty input does nothing, so an empty value is never returned or
	 * posted.
	 */
	public void publish(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(input_et.getWindowToken(), 0);

		// Kept in a field because the worker thread and mHandler's alert callback read it later.
		content = input_et.getText().toString();

		if (StringUtils.isNotEmpty(content)) {
			if (isNoteChange) {
				// 修改备注
				changeNote();
			} else if (isSignChange) {
				// 修改签名
				changeSign();
			} else {
				// 返回
				Intent data = new Intent();
				data.putExtra("content", content);

				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	// 修改备注
	private void changeNote() {
		startProgressDialog(R.string.loading);

		Runnable r = new Runnable() {
			public void run() {
				String url = "https://sns.example/cgi-bin/member_memo_modify";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", uid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + uid);
				params.add(new NameValuePair("tid", tid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
				try {
					// Each UTF-8 byte becomes one ISO-8859-1 character, so "é" (two bytes) turns
					// into two characters. If encoding throws, the memo parameter is left out but
					// the request is still sent.
					String memoNew = new String(content.getBytes("utf-8"), "iso-8859-1");
					params.add(new NameValuePair("memo", memoNew));
					DebugUtils.printMessage("MiDan", "Http Request param memo: " + memoNew);
				} catch (Exception e) {
					DebugUtils.printException(e);
				}

				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};

		new Thread(r).start();
	}

	// 修改签名
	private void changeSign() {
		// Text of up to 80 characters is posted; 81 or more only shows an alert and sends nothing.
		if (content.length() > 80) {
			MessageUtils.showAlert(context, R.string.account_change_sign_alert, R.string.alert_ok);
		} else {
			startProgressDialog(R.string.loading);

			Runnable r = new Runnable() {
				public void run() {
					String url = "https://sns.example/cgi-bin/member_update_sign";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					String tic = PublicUtils.createTic();
					params.add(new NameValuePair("tic", tic));
					DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
					params.add(new NameValuePair("uid", "" + MiDanApp.uid));
					DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
					try {
						// Re-encoded byte for byte like the memo; on failure the sign parameter is
						// omitted.
						String signNew = new String(content.getBytes("utf-8"), "iso-8859-1");
						params.add(new NameValuePair("sign", signNew));
						DebugUtils.printMessage("MiDan", "Http Request param sign: " + signNew);
					} catch (Exception e) {
						DebugUtils.printException(e);
					}

					RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
					PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
				}
			};

			new Thread(r).start();
		}
	}
}
