/*
 * Bottom-anchored dialog base. onCreate removes the title bar. onCreateView stores the inflater
 * and host activity, calls the subclass's initViews(), then returns v as the content. onStart pins
 * the window to the screen bottom at full width and content height.
 */
package cn.evnerex.com.midan.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 底部弹出的对话框基类: 子类在 initViews() 中用 inflater 填充 v, v 即对话框的内容
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /** 对话框内容(由 initViews() 创建) **/
    protected View v;

    protected LayoutInflater inflater;

    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.context = getActivity();
        // initViews() runs after inflater and context are set, so subclasses can use both; if it
        // leaves v null, onCreateView returns null.
        initViews();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 创建对话框内容, 赋值给 v
     */
    protected abstract void initViews();
}
