/*
 * Collects text and posts it, with a tic token, the app's uid and the vid, to the add_kanban
 * endpoint. A static instance is reused, and getInstance sets the numeric vid and a Handler before
 * showing. On a successful reply the Handler gets message 1, and the server's message is shown
 * either way. The second button cancels.
 */
package cn.evnerex.com.midan.dialog;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

/**
 * 发看板
 */
public class FKBDialog extends BaseCenterDialogFragment implements View.OnClickListener {

    private EditText content;

    private static FKBDialog dialog;

    /**
     * Held as an int and turned into text with vid + "" when sent.
     */
    private int vid;

    private Handler handler;

    @Override
    protected void initViews() {
        v = LayoutInflater.from(context).inflate(R.layout.dialog_fkb, null);
        v.findViewById(R.id.btn1).setOnClickListener(this);
        v.findViewById(R.id.btn2).setOnClickListener(this);
        content = (EditText) v.findViewById(R.id.content);
    }

    /**
     * Overwrites vid and handler on the shared instance, so each show posts for the latest caller.
     */
    public static void getInstance(FragmentManager fragmentManager, int vid, Handler handler){
        if (dialog == null){
            dialog = new FKBDialog();
        }
        dialog.vid = vid;
        dialog.handler = handler;
        dialog.show(fragmentManager,"");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn1:
                String kb_content = content.getText().toString().trim();
                // Empty or whitespace-only input shows a prompt and keeps the dialog open.
                if (!TextUtils.isEmpty(kb_content)){
                    OkHttpUtils.post()
                            .url("https://sns.app.example/cgi-bin/add_kanban")
                            .addParams("tic", MD5Utils.getTic())
                            .addParams("uid", MiDanApp.uid)
                            .addParams("vid", vid + "")
                            .addParams("content", kb_content)
                            .build()
                            .execute(new UserDataCallback() {
                                @Override
                                public void onError(Call call, Exception e) {
                                    // Failure reports net_err plus the exception message.
                                    T.showShort(context, context.getString(R.string.net_err)+e.getMessage());
                                }

                                @Override
                                public void onResponse(UserData response) {
                                    T.showShort(context, response.getMsg());
                                    if (response.isSuccess()){
                                        // Message 1 is sent only when the server reports success.
                                        handler.sendEmptyMessage(1);
                                    }
                                }
                            });
                    // Closes as soon as the request is queued; the outcome arrives later by toast
                    // and Handler.
                    dismiss();
                }else {
                    T.showShort(context, "请输入内容");
                }
                break;
            // Only btn2 cancels; other ids leave the dialog open.
            case R.id.btn2:
                dismiss();
                break;
        }
    }
}
