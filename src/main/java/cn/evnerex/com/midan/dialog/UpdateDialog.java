/*
 * Asks a server for the latest app version and, only when it is newer, shows a dialog whose button
 * opens the download link. getInstens creates a fresh instance and starts the request before it
 * sets the context and fragment manager. The callback that reads those fields runs after the
 * request completes. The server version is compared with the installed versionCode; if it is
 * greater, the Android link is stored and the dialog is shown.
 */
package cn.evnerex.com.midan.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.logger.Logger;

import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

import org.json.JSONException;

public class UpdateDialog extends BaseCenterDialogFragment implements View.OnClickListener {
    private static UpdateDialog dialog;

    private TextView titleTv;
    private FragmentManager fragmentManager;
    private String url = "";

    @Override
    protected void initViews() {
        v = inflater.inflate(R.layout.dialog_update, null);
        titleTv = (TextView) v.findViewById(R.id.title);
        v.findViewById(R.id.commit).setOnClickListener(this);
    }

    public static void getInstens(FragmentManager fragmentManager, Context context) {
        dialog = new UpdateDialog();
        dialog.isUpdate();
        dialog.context = context;
        dialog.fragmentManager = fragmentManager;
    }

    /**
     * Network errors and unsuccessful responses are ignored, so no dialog appears in those cases.
     */
    private void isUpdate() {
        OkHttpUtils.post().url("https://sns.example/cgi-bin/system_info").addParams("tic", MD5Utils.getTic()).build()
                .execute(new UserDataCallback() {
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(UserData response) {
                        if (response.isSuccess()) {
                            try {
                                // For example, a server version of 12 against an installed
                                // versionCode of 11 shows the dialog, while an equal or lower
                                // version does nothing. A missing version key throws and is only
                                // printed.
                                if (response.getJSONObject().getInt("version") > getAppInfo()){
                                    dialog.url = response.getJSONObject().optString("andriodUrl");
                                    dialog.show(fragmentManager, "");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * Returns the installed versionCode, or 0 if the lookup fails, which makes any positive server
     * version count as newer.
     */
    private int getAppInfo() {
        int i = 0;
        try {
            //获取包名
            String pkName = context.getPackageName();
            //0 表示不带额外标志获取包信息
            String versionName = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
            i = context.getPackageManager().getPackageInfo(pkName, 0).versionCode;

        } catch (Exception e) {

            Logger.e(e.getMessage());
        }
        return i;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                // The link starts empty and is replaced by optString, which gives an empty string
                // rather than null when the key is missing.
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                break;
        }
        // Every click closes the dialog, including after the link has been opened.
        dialog.dismiss();
    }
}
