/*
 * Gives activities a fixed startup order, widget creation, then widget wiring, then data fetching,
 * plus back navigation without animation and a single tracked progress dialog. Each start method
 * first dismisses whatever dialog the progres_dialog field holds and then shows a new one, so only
 * the latest is tracked. Failures while showing or dismissing are logged, not thrown. The dialog
 * methods read the context field, so subclasses need to assign it before calling a start method.
 */
package com.velvodex.androidutils.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import com.velvodex.androidutils.debug.DebugUtils;

public abstract class BaseActivity extends FragmentActivity {

	protected abstract void initWidget();

	protected abstract void handleWidget();

	protected abstract void fetchData();

	protected Context context;

	public static final int REQUEST_EMPTY = -1;
	public static final int REQUEST_ERROR = -2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, and fetchData runs last, so data loading can use widgets that
		// are already found and wired.
		initWidget();
		handleWidget();
		fetchData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Zero resource ids turn off the enter and exit animations.
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back finishes the activity without animation and reports the key handled. Any other key
		// returns false without calling the superclass implementation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			result = true;
		}
		return result;
	}

	/**
	 * 进度框
	 */
	private ProgressDialog progres_dialog = null;

	/**
	 * 启动进度框 enableCancel
	 * 
	 * @param resId
	 *            内容
	 */
	protected void startProgressDialog(int resId) {
		try {
			dismissProgressDialog();
			// Empty title, indeterminate spinner, and the back key may cancel it.
			progres_dialog = ProgressDialog.show(context, "",
					getString(resId), true, true);
		} catch (Exception e) {
			DebugUtils.printException(e);
			dismissProgressDialog();
		}
	}

	protected void startProgressDialog(String info) {
		try {
			dismissProgressDialog();
			progres_dialog = ProgressDialog.show(context, "", info, true, true);
		} catch (Exception e) {
			DebugUtils.printException(e);
			dismissProgressDialog();
		}
	}

	/**
	 * 启动进度框
	 * 
	 * @param resId
	 *            内容
	 * @param enableCancel
	 *            是否允许返回键取消
	 */
	protected void startProgressDialog(int resId, boolean enableCancel) {
		try {
			dismissProgressDialog();
			progres_dialog = ProgressDialog.show(context, "",
					getString(resId), true, enableCancel);

		} catch (Exception e) {
			DebugUtils.printException(e);
			dismissProgressDialog();
		}
	}

	/**
	 * Same as the (int, boolean) overload with its arguments in the other order.
	 */
	protected void startProgressDialog(boolean enableCancel, int resId) {
		try {
			dismissProgressDialog();
			progres_dialog = ProgressDialog.show(context, "",getString(resId), true, enableCancel);
		} catch (Exception e) {
			DebugUtils.printException(e);
			dismissProgressDialog();
		}
	}

	/**
	 * 关闭进度对话
	 */
	protected void dismissProgressDialog() {
		try {
			// The field keeps the dismissed dialog, so later checks see a non-null dialog that is
			// not showing.
			if (progres_dialog != null && progres_dialog.isShowing()) {
				progres_dialog.dismiss();
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
	}

	protected void dismissProgressDialog(boolean isNullDialog) {
		try {
			if (progres_dialog != null && progres_dialog.isShowing()) {
				progres_dialog.dismiss();
				// The field is cleared only when a showing dialog was just dismissed. A dialog
				// that was not showing stays referenced.
				if (isNullDialog) {
					progres_dialog = null;
				}
			}

		} catch (Exception e) {
			DebugUtils.printException(e);
		}
	}

}
