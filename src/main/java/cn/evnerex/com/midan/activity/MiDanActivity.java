/*
 * The base for this app's screens: baseHandler receives errors routed by
 * PublicUtils.handleResponse, closes the progress dialog and shows a toast.
 */
package cn.evnerex.com.midan.activity;

import android.os.Handler;
import android.os.Message;

import cn.evnerex.com.midan.R;

import com.velvodex.androidutils.activity.BaseActivity;
import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.string.StringUtils;

/**
 * 应用页面基类：baseHandler 处理 PublicUtils.handleResponse 转来的错误
 */
public abstract class MiDanActivity extends BaseActivity {

	protected Handler baseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			dismissProgressDialog();

			// arg1 -1: 网络或服务器错误；arg1 -2: ret 99 会话问题
			if (msg.arg1 == -1 || msg.arg1 == -2) {
				// Any other arg1 only closes the dialog; a missing or empty message falls back to
				// net_err.
				String message = (String) msg.obj;
				if (StringUtils.isNotEmpty(message)) {
					MessageUtils.showToast(context, message, false);
				} else {
					MessageUtils.showToast(context, R.string.net_err, false);
				}
			}
		}
	};
}
