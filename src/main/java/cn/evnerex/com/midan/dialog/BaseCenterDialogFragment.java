/*
 * Centers the dialog window and sizes it to its content each time the fragment starts.
 */
package cn.evnerex.com.midan.dialog;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

/**
 * 屏幕居中的对话框基类: 子类在 initViews() 中用 inflater 填充 v, v 即对话框的内容
 */
public abstract class BaseCenterDialogFragment extends BaseDialogFragment {

    @Override
    public void onStart() {
        // Runs first because DialogFragment.onStart shows the dialog; the window is adjusted after
        // that.
        super.onStart();
        Window window = getDialog().getWindow();
        // getWindow can return null; in that case the default placement and size stay.
        if (window != null) {
            window.setGravity(Gravity.CENTER);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
