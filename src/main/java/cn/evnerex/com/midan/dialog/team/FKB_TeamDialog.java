/*
 * Lets the user post text for a team identified by tid to team_add_kanban and signals the caller
 * through a Handler. getInstance builds a new dialog on every call, stores it in the static field,
 * shows it and returns it. btn1 validates the trimmed text, sends it with tic, uid and tid, and
 * dismisses at once; btn2 only dismisses. On a successful response the handler receives an empty
 * message with what = 1.
 */
package cn.evnerex.com.midan.dialog.team;

import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.dialog.BaseCenterDialogFragment;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

public class FKB_TeamDialog extends BaseCenterDialogFragment implements View.OnClickListener {
    private EditText content;
    private static FKB_TeamDialog dialog;
    private Handler handler;
    private String tid;
    @Override
    protected void initViews() {
        v = LayoutInflater.from(context).inflate(R.layout.dialog_fkb, null);
        v.findViewById(R.id.btn1).setOnClickListener(this);
        v.findViewById(R.id.btn2).setOnClickListener(this);
        content = (EditText) v.findViewById(R.id.content);
    }

    public static FKB_TeamDialog getInstance(FragmentManager fragmentManager,String tid,Handler handler){
        // A fresh instance is made each time, so the static field always points to the latest
        // dialog and earlier ones are left as they were.
        dialog=new FKB_TeamDialog();
        dialog.tid=tid;
        dialog.handler=handler;
        dialog.show(fragmentManager,"");
        return dialog;
    }

    @Override
    public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn1:
                    String kb_content = content.getText().toString().trim();
                    // Blank or space-only text shows a toast and leaves the dialog open; only
                    // non-empty text is sent.
                    if (!TextUtils.isEmpty(kb_content)){
                        OkHttpUtils.post()
                                .url("https://api.service.example/cgi-bin/team_add_kanban")
                                .addParams("tic",MD5Utils.getTic())
                                .addParams("uid",MiDanApp.uid)
                                .addParams("tid",tid)
                                .addParams("content",kb_content)
                                .build()
                                .execute(new UserDataCallback() {
                                    @Override
                                    public void onError(Call call, Exception e) {
                                        T.showShort(context,context.getString(R.string.net_err)+e.getMessage());
                                    }

                                    @Override
                                    public void onResponse(UserData response) {
                                        T.showShort(context,response.getMsg());
                                        if (response.isSuccess()){
                                            // The handler is used without a null check, so
                                            // getInstance must be given one whenever a post can
                                            // succeed.
                                            handler.sendEmptyMessage(1);
                                        }
                                    }
                                });
                        // Dismissal happens right after the request is queued, before any reply,
                        // so the toast from the callback appears after the dialog is gone.
                        dismiss();
                    }else{
                        T.showShort(context,"\u8bf7\u8f93\u5165\u5185\u5bb9");
                    }
                    break;
                case R.id.btn2:
                    dismiss();
                    break;
            }
    }

}
