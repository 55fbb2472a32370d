/*
 * Abstract base activity whose onCreate sets context and then calls the subclass hooks
 * findViewById and initView in that order; no layout is set here, so a subclass sets its own
 * before looking views up. It also offers a progress dialog, toasts, plain navigation and a back
 * handler.
 */
package cn.evnerex.com.midan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import cn.evnerex.com.midan.utils.KeyBoardUtils;
import cn.evnerex.com.midan.utils.T;

import dmax.dialog.SpotsDialog;

public abstract class BaseActivity extends FragmentActivity{
	protected SpotsDialog dialog;
	protected Context context;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		findViewById();
		initView();
	}
	public abstract void findViewById();
	public abstract void initView();
	public abstract void Click(View v);
	/**
	 * 
	 * 进度对话框的显示
	 * 
	 */
	public void dialogShow(String msg) {
		// An empty message falls back to the default loading text; this runs directly, so it must
		// be called on the UI thread.
		if (!msg.equals("")) {
			dialog = new SpotsDialog(this, msg);
		} else {
			dialog = new SpotsDialog(this, "加载中……");
		}
		dialog.show();
	}
	
	/**
	 * 
	 * 进度对话框的隐藏
	 * 
	 */
	public void dialogCancle() {
		// Posted to the UI thread so worker threads can close the dialog; only the most recently
		// shown dialog is cancelled.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dialog != null) {
					dialog.cancel();
				}
			}
		});
	}

	/**
	 * 
	 * activity之间的跳转
	 * 
	 */
	public void startToClass(Class c) {
		Intent intent = new Intent(context, c);
		startActivity(intent);
	}

	/**
	 * 
	 * 显示一个Toast
	 * 
	 */
	public void showTonThread(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				T.showShort(context, msg);
			}
		});
		
	}
	public void back(View v) {
		// The keyboard is hidden before finishing so it does not stay open over the previous
		// screen.
		KeyBoardUtils.hideKeybord(this);
		finish();
	}
	
}
