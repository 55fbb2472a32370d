/*
 * Asks for a team password, checks it against team_valid, and calls the listener when the server
 * accepts it. getInstens reuses one static dialog, sets tid and the listener through the setters,
 * and shows it. The commit button reads the trimmed password into pwd and calls valid(), which
 * posts tic, pwd and tid. Success needs both isSuccess() and a true "result" in the JSON, and then
 * the listener gets an empty string.
 */
package cn.evnerex.com.midan.dialog.team;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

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

public class PwdDialog extends BaseCenterDialogFragment implements View.OnClickListener {
    private static PwdDialog dialog;
    private String tid;
    private ResponseListener<String> responseListener;
    private String pwd;

    @Override
    protected void initViews() {
        v = inflater.inflate(R.layout.dialog_pwd, null);
        v.findViewById(R.id.commit).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The EditText is reached through this.v because the click parameter v shadows the layout
        // field.
        pwd = ((EditText) this.v.findViewById(R.id.edit)).getText().toString().trim();
        // An empty trimmed password shows a toast and returns with the dialog still open, so no
        // request is sent.
        if (pwd.equals("")) {
            T.showShort(context, "\u8bf7\u6b63\u786e\u8f93\u5165\u5bc6\u7801");
            return;
        }
        valid();
    }

    public static void getInstens(FragmentManager fragmentManager, String tid, ResponseListener<String> responseListener) {
        if (dialog == null) {
            dialog = new PwdDialog();
        }
        dialog.setTid(tid);
        dialog.setResponseListener(responseListener);
        dialog.show(fragmentManager, "");
    }

    void valid() {
        OkHttpUtils.post()
                .url("https://api.service.example/cgi-bin/team_valid")
                .addParams("tic", MD5Utils.getTic())
                .addParams("pwd", pwd)
                .addParams("tid", tid)
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // On a network error the dialog stays open and the keyboard is not closed,
                        // so the user can try again.
                        T.showShort(context, getString(R.string.net_err) + e.getMessage());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        if (response.isSuccess()) {
                            // optBoolean yields false when "result" is missing or not a boolean,
                            // so such a reply is handled as a wrong password.
                            boolean result = response.getJSONObject().optBoolean("result");
                            if (result) {
                                // The empty string carries no data; the call itself is the signal
                                // that the password was accepted.
                                responseListener.response("");
                            } else {
                                T.showShort(context, "\u5bc6\u7801\u9519\u8bef");
                            }
                        } else {
                            T.showShort(context, response.getMsg());
                        }
                        // Every response path, accepted, rejected or server failure, ends by
                        // closing the keyboard and dismissing the dialog.
                        KeyBoardUtils.closeKeybord((EditText) v.findViewById(R.id.edit), context);
                        dismiss();
                    }
                });
    }

    void setTid(String tid) {
        this.tid = tid;
    }

    void setResponseListener(ResponseListener<String> responseListener) {
        this.responseListener = responseListener;
    }
}
