/*
 * Lets the user set an account name and password. save checks the three fields on the main thread,
 * then posts tic, uid, account and password through OkHttpUtils. The callback closes the progress
 * dialog and finishes the screen only when the reply reports success.
 */
package cn.evnerex.com.midan.activity;

import android.os.Bundle;
import android.text.TextUtils;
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

public class PWActivity extends MiDanActivity {

    /**
     * Account, password and repeated-password inputs; all three must be non-empty and the two
     * passwords equal before anything is sent.
     */
    EditText account_et, pw_et, repw_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_pw);
        account_et = (EditText) findViewById(R.id.account_et);
        pw_et = (EditText) findViewById(R.id.pw_et);
        repw_et = (EditText) findViewById(R.id.repw_et);
    }

    @Override
    protected void handleWidget() {

    }

    @Override
    protected void fetchData() {

    }

    public void back(View v) {
        this.finish();
    }

    public void save(View v) {
        // Checks run in order and stop at the first failure with a toast: a missing account, then
        // a missing password in either box, then a mismatch.
        if (TextUtils.isEmpty(account_et.getText().toString())) {
            T.showShort(this, "请填写账号");
            return;
        }
        if (TextUtils.isEmpty(pw_et.getText().toString()) || TextUtils.isEmpty(repw_et.getText().toString())) {
            T.showShort(this, "请填写密码");
            return;
        }
        if (!pw_et.getText().toString().equals(repw_et.getText().toString())) {
            T.showShort(this, "两次密码不一致");
            return;
        }
        startProgressDialog(R.string.loading);
        // Either password field could be sent, since the mismatch check above guarantees they are
        // equal; the dialog opened above is closed in both callbacks.
        OkHttpUtils.post()
                .url("https://sns.app-server.example/cgi-bin/anchor_pwd")
                .addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid)
                .addParams("acc", account_et.getText().toString())
                .addParams("pwd", repw_et.getText().toString())
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        dismissProgressDialog();
                        // The toast joins the network-error text with the exception's message.
                        T.showShort(context, getString(R.string.net_err)+ e.getMessage());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        dismissProgressDialog();
                        // On a reply without success the dialog closes but the screen stays open
                        // with no message, so the user can edit the fields and retry.
                        if(response.isSuccess()){
                            T.showShort(PWActivity.this, "保存成功");
                            finish();
                        }
                    }
                });
    }
}
