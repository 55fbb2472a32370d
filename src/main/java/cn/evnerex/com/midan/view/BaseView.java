/*
 * Base for view holders: the constructor calls initView, which must assign view for getRootView to
 * return it, and a null context skips initView. Subclass field initializers have not yet run
 * during initView.
 */
package cn.evnerex.com.midan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public abstract class BaseView {
	public Context context;
	protected View view;
	public BaseView(Context context) {
		if (context != null) {
			this.context = context;
			LayoutInflater inflater = LayoutInflater.from(context);
			this.initView(inflater);
		}
	}

	/**
	 * 界面初始化
	 * 
	 * @param inflater
	 *            LayoutInflater用法
	 */
	public abstract void initView(LayoutInflater inflater);

	/**
	 * 返回根视图
	 * 
	 * @return
	 */
	public View getRootView() {
		return view;
	}
}
