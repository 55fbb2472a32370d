/*
 * Lets the user type a reason and send a request to join a team's group, and reports success back
 * through a ResponseListener. getInstance reuses one static dialog: it stores the team id and
 * listener on it, then shows it. initViews wires commit and cancel, and commit runs apply(), which
 * posts tic, uid, tid and the trimmed reason to team_group_apply. Only a successful response
 * reaches the listener, with the value 1; every response and every error shows a toast.
 */
package cn.evnerex.com.midan.dialog.team;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.dialog.BaseCenterDialogFragment;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.KeyBoardUtils;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

public class ApplyChatRoomDialog extends BaseCenterDialogFragment {
    private Button commitBtn,cancleBtn;
    private EditText contentEdt;
    private String tid;
    /**
     * One shared instance, created on the first getInstance call and reused after that, so each
     * call overwrites tid and responseListener before showing it again.
     */
    private static ApplyChatRoomDialog dialog;
    private ResponseListener<Integer> responseListener;

    @Override
    protected void initViews() {
        v = LayoutInflater.from(context).inflate(R.layout.dialog_sqjq, null);
        contentEdt= (EditText) v.findViewById(R.id.content_edt);
        commitBtn= (Button) v.findViewById(R.id.commit_btn);
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed whether or not apply() sent anything, so an empty reason
                // shows the toast and still closes the dialog; the request is asynchronous and its
                // callback can arrive after dismissal.
                apply();
                KeyBoardUtils.closeKeybord(contentEdt,context);
                dismiss();
            }
        });
        cancleBtn= (Button) v.findViewById(R.id.cancle_btn);
        cancleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static void getInstance(FragmentManager fragmentManager, String tid, ResponseListener<Integer> responseListener) {
        if (dialog==null){
            dialog=new ApplyChatRoomDialog();
        }
        // Both fields are set before show(), and the click handler reads them later, so the values
        // from the most recent call are the ones sent.
        dialog.tid=tid;
        dialog.responseListener=responseListener;
        dialog.show(fragmentManager,"");
    }

    private void apply() {
        // Trimming makes a reason of only spaces count as empty, which shows a toast and sends no
        // request.
        String content = contentEdt.getText().toString().trim();
        if (TextUtils.isEmpty(content)){
            T.showShort(context,"\u8bf7\u8f93\u5165\u7533\u8bf7\u539f\u56e0");

        }else{
            OkHttpUtils.post()
                    .url("https://api.service.example/cgi-bin/team_group_apply")
                    .addParams("tic",MD5Utils.getTic())
                    .addParams("uid",MiDanApp.uid)
                    .addParams("tid",tid)
                    .addParams("reason",content)
                    .build()
                    .execute(new UserDataCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            T.showShort(context,context.getString(R.string.net_err)+e.getMessage());
                        }

                        @Override
                        public void onResponse(UserData response) {
                            T.showShort(context,response.getMsg());
                            // A failed response only shows the server message, and the listener is
                            // never told; responseListener is called without a null check, so
                            // callers must pass one.
                            if (response.isSuccess()){
                                responseListener.response(1);
                            }
                        }
                    });
        }
    }
}
