/*
 * Sends a report whose reason is the text of the checked radio button. The target comes from
 * intent extras in order: a topicID reports a topic, otherwise a tid reports a team, otherwise the
 * vid, 0 if absent, goes to the general report endpoint. The server's reply is shown as a short
 * toast.
 */
package cn.evnerex.com.midan.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.pop.MenuPop;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.zhy.http.okhttp.builder.PostFormBuilder;

import okhttp3.Call;

public class JuBaoActivity extends BaseActivity {

    private RadioGroup rg;
    private int vid;
    private String tid;
    private String topicID;

    @Override
    public void findViewById() {
        setContentView(R.layout.activity_jubao);
        rg = (RadioGroup) findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });
        // The string extras may be null, which the TextUtils.isEmpty checks in Click treat as
        // absent.
        vid = getIntent().getIntExtra("vid", 0);
        tid = getIntent().getStringExtra("tid");
        topicID = getIntent().getStringExtra("topicID");
    }

    @Override
    public void initView() {


    }

    @Override
    public void Click(View v) {
        switch (v.getId()) {
            case R.id.menu:
                // Opens MenuPop anchored to the menu view.
                MenuPop.getInstans(context, v.findViewById(R.id.menu));
                break;
            case R.id.commit_btn://发送
                // The reason sent is the visible label of the selected option, not its id.
                PostFormBuilder builder = new PostFormBuilder()
                        .addParams("tic", MD5Utils.getTic())
                        .addParams("uid", MiDanApp.uid)
                        .addParams("reason", ((RadioButton) findViewById(rg.getCheckedRadioButtonId())).getText().toString());
                if (!TextUtils.isEmpty(topicID)) {
                    builder.url("https://sns.example/cgi-bin/topic_report")
                            .addParams("tid", topicID);
                } else if (!TextUtils.isEmpty(tid)) {
                    builder.url("https://sns.example/cgi-bin/team_report")
                            .addParams("tid", tid);
                } else {
                    builder.url("https://sns.example/cgi-bin/report")
                            .addParams("vid", vid + "");
                }
                builder.build().execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // A network failure shows the network error text followed by the exception
                        // message.
                        T.showShort(context, getString(R.string.net_err) + e.getMessage());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        // Success shows a fixed "sent successfully" text; otherwise the server's
                        // msg is shown.
                        T.showShort(context, response.isSuccess() ? "发送成功" : response.getMsg());

                    }
                });
                break;
        }
    }
}
