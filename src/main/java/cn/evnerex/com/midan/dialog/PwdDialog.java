/*
 * Asks for a password and checks it for a vid through the video_valid endpoint. getInstens reuses
 * a static instance and sets the vid and listener. The commit button rejects empty input;
 * otherwise valid() posts the password with a tic token. A successful reply whose JSON holds
 * result true calls the listener with an empty string, and a false result or failure message
 * becomes a toast. Any server reply closes the keyboard and the dialog, while a network error
 * leaves it open.
 */
package cn.evnerex.com.midan.dialog;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.KeyBoardUtils;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

/**
 * 密码
 */
public class PwdDialog extends BaseCenterDialogFragment implements View.OnClickListener{

    private static PwdDialog dialog;

    private String pwd;

    private String vid;

    private ResponseListener<String> responseListener;

    @Override
    protected void initViews() {
        v = inflater.inflate(R.layout.dialog_pwd, null);
        v.findViewById(R.id.commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // this.v is the inflated layout; the parameter v is the clicked button.
        pwd = ((EditText) this.v.findViewById(R.id.edit)).getText().toString().trim();
        // Blank input after trimming stops here, with no request sent.
        if (pwd.equals("")){
            T.showShort(context, "请正确输入密码");
            return;
        }
        //密码验证
        valid();
    }

    public static void getInstens(FragmentManager fragmentManager, String vid, ResponseListener<String> responseListener){
        if (dialog == null){
            dialog = new PwdDialog();
        }
        dialog.setVid(vid);
        dialog.setResponseListener(responseListener);
        dialog.show(fragmentManager,"");
    }

    /**
     * 验证密码
     */
    void valid(){
        OkHttpUtils.post()
                .url("https://sns.app.example/cgi-bin/video_valid")
                .addParams("tic", MD5Utils.getTic())
                .addParams("pwd", pwd)
                .addParams("vid", vid)
                .build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        // The dialog stays open here, so the user can retry.
                        T.showShort(context, getString(R.string.net_err)+e.getMessage());
                    }

                    @Override
                    public void onResponse(UserData response) {
                        // Two levels: isSuccess covers the request, and result covers the password
                        // match.
                        if (response.isSuccess()){
                            if (response.getJSONObject().optBoolean("result")){
                                // The argument is always empty; the call itself signals a match.
                                responseListener.response("");
                            }else {
                                T.showShort(context, "密码错误");
                            }
                        }else {
                            T.showShort(context, response.getMsg());
                        }
                        // Runs for every reply, including a wrong password, so retrying needs the
                        // dialog to be shown again.
                        KeyBoardUtils.closeKeybord((EditText) v.findViewById(R.id.edit), context);
                        dismiss();
                    }
                });
    }

    void setVid(String vid) {
        this.vid = vid;
    }

    void setResponseListener(ResponseListener<String> responseListener) {
        this.responseListener = responseListener;
    }
}
