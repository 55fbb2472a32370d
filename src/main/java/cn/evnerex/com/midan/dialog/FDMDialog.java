/*
 * Collects a short text and posts it, with a tic token and the vid, to the barrage publish
 * endpoint. A single static instance is reused, and getInstance stores the vid and Handler on it
 * before showing. The first button validates and sends, and on a successful reply the Handler
 * receives message 0. The dialog closes as soon as the request is queued, without waiting for the
 * reply, and the keyboard is hidden.
 */
package cn.evnerex.com.midan.dialog;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.KeyBoardUtils;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

/**
 * 发弹幕
 */
public class FDMDialog extends BaseCenterDialogFragment implements View.OnClickListener {

    private EditText content;

    /**
     * Shared across calls; each getInstance overwrites vid and handler, so only the latest
     * caller's Handler is notified.
     */
    private static FDMDialog dialog;

    private String vid;

    private Handler handler;

    @Override
    protected void initViews() {
        v = LayoutInflater.from(context).inflate(R.layout.dialog_fdm, null);
        content = (EditText) v.findViewById(R.id.content);
        v.findViewById(R.id.btn1).setOnClickListener(this);
        v.findViewById(R.id.btn2).setOnClickListener(this);
    }

    public static void getInstance(FragmentManager fragmentManager, String vid, Handler handler){
        if (dialog == null){
            dialog = new FDMDialog();
        }
        dialog.vid = vid;
        dialog.handler = handler;
        dialog.show(fragmentManager,"");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn1:
                String dm_content = content.getText().toString().trim();
                // Empty or whitespace-only text only shows a prompt; the break then still reaches
                // the closing steps below.
                if (!TextUtils.isEmpty(dm_content)){
                    OkHttpUtils.post()
                            .url("https://sns.app.example/cgi-bin/barrage_pub")
                            .addParams("tic", MD5Utils.getTic())
                            .addParams("vid", vid + "")
                            .addParams("content", dm_content)
                            .build()
                            .execute(new UserDataCallback() {
                                @Override
                                public void onError(Call call, Exception e) {
                                    // Network failure shows the net_err text followed by the
                                    // exception message.
                                    T.showShort(context, context.getString(R.string.net_err)+e.getMessage());
                                }

                                @Override
                                public void onResponse(UserData response) {
                                    T.showShort(context, response.getMsg());
                                    // The server's message is always shown; what=0 goes to the
                                    // Handler only on success.
                                    if (response.isSuccess()){
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                            });
                    // Dismissed before the reply arrives; the callback still uses context and
                    // handler afterward.
                    dismiss();
                }else {
                    T.showShort(context, "请输入内容");
                }
                break;
            // The second button does nothing itself and reaches the closing steps below.
            case R.id.btn2:
                break;
            // Any other id closes without hiding the keyboard.
            default:
                dismiss();
                return;
        }
        dialog.dismiss();
        // getActivity can be null once the fragment is detached, hence the check before hiding the
        // keyboard.
        if (getActivity()!=null)
        KeyBoardUtils.hideKeybord(getActivity());
        dismiss();
    }
}
