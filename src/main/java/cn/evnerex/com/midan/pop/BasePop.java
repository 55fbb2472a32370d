/*
 * Provides the base for the app's popups: a subclass inflates its view into v and sets its size,
 * and the constructor then installs that view and makes the popup focusable and touchable outside.
 */
package cn.evnerex.com.midan.pop;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.PopupWindow;

public abstract class BasePop extends PopupWindow{

    protected Context context;
    protected View v;
    protected BasePop(Context context){
        this.context=context;
        // initView must run first because initPop installs v. It runs inside the super
        // constructor, so subclass field initializers are applied only after it returns.
        initView();
        initPop();
    }

    protected abstract void initView();
    protected abstract void setWidth();
    protected void initPop(){
        setContentView(v);
        setWidth();
        setFocusable(true);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
    }

}
