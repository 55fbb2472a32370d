/*
 * Asks for a reason and posts it, with a tic token, the app's uid and the vid, to the
 * livegroup_apply endpoint. getInstance reuses a static instance and sets the vid before show.
 * Commit calls apply, then closes the keyboard and dismisses whether or not apply sent anything;
 * cancel just dismisses. The server's message or a network error is shown as a toast when the
 * reply arrives.
 */
package cn.evnerex.com.midan.dialog;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.KeyBoardUtils;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

/**
 * 申请加群
 */
public class SQJQDialog extends BaseCenterDialogFragment {
    private EditText contentEdt;

    private Button commitBtn;

    private Button cancleBtn;

    private static SQJQDialog dialog;

    private String vid;

    @Override
    protected void initViews() {
        v = LayoutInflater.from(context).inflate(R.layout.dialog_sqjq, null);
        contentEdt = (EditText) v.findViewById(R.id.content_edt);
        commitBtn = (Button) v.findViewById(R.id.commit_btn);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty reason only shows a prompt inside apply; closing still follows.
                apply();
                //关闭软键盘
                KeyBoardUtils.closeKeybord(contentEdt,context);
                dismiss();
            }
        });
        cancleBtn = (Button) v.findViewById(R.id.cancle_btn);
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static void getInstance(FragmentManager fragmentManager, String vid){
        if (dialog == null){
            dialog = new SQJQDialog();
        }
        // Overwrites vid on the shared instance before it is shown.
        dialog.vid = vid;
        dialog.show(fragmentManager,"");
    }

    /**
     * Reads and trims the input; blank text shows a prompt and sends nothing.
     */
    private void  apply() {
        String content = contentEdt.getText().toString().trim();
        if (TextUtils.isEmpty(content)){
            T.showShort(context, "请输入申请原因");
            return;
        }
        OkHttpUtils.post()
                .url("https://sns.app.example/cgi-bin/livegroup_apply")
                .addParams("tic", MD5Utils.getTic())
                .addParams("userId", MiDanApp.uid)
                .addParams("vid", vid)
                .addParams("reason", content)
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        T.showShort(context,context.getString(R.string.net_err)+e.getMessage());
                    }
                    @Override
                    public void onResponse(UserData response) {
                        // The server's message is shown for success and failure alike; nothing is
                        // reported back to the caller.
                        T.showShort(context,response.getMsg());
                    }
                });
    }
}
