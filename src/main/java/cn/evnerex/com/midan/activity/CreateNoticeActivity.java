/*
 * Adds a notice to the team whose id arrives in the "tid" intent extra. publish posts the uid, the
 * tid and the re-encoded text on a worker thread, and the reply comes back to mHandler with arg1
 * 0. There the server message is shown, and confirming it sets result code 1 and closes the
 * screen, so the caller can tell a notice was added.
 */
package cn.evnerex.com.midan.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class CreateNoticeActivity extends MiDanActivity {
    /**
     * Holds -1 when the extra is missing; publish then does nothing.
     */
    int tid;
    EditText input_et;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        tid = getIntent().getIntExtra("tid", -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_create_notice);
        input_et = (EditText) findViewById(R.id.input_et);
    }

    @Override
    protected void handleWidget() {
    }

    @Override
    protected void fetchData() {
    }

    public void back(View v) {
        finish();
    }

    public void publish(View v) {
        // A missing tid or empty text gives no feedback at all.
        if (tid != -1) {
            String content = input_et.getText().toString();
            if (StringUtils.isNotEmpty(content)) {
                doPublish(content);
            }
        }
    }

    private void doPublish(final String content) {
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://service.example/cgi-bin/team_notice_add";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

                params.add(new NameValuePair("tid", "" + tid));
                DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);

                try {
                    // The UTF-8 bytes are turned into one char per byte. If this throws, the
                    // "content" field is omitted but the request still goes out.
                    String contentNew = new String(content.getBytes("utf-8"), "iso-8859-1");
                    params.add(new NameValuePair("content", contentNew));
                    DebugUtils.printMessage("MiDan", "Http Request param content: " + contentNew);
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }

                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                // Tag 0 is the only value mHandler acts on.
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }
        };
        new Thread(r).start();
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.arg1 == 0) {
                dismissProgressDialog();
                String message = (String) msg.obj;
                // With an empty message the dialog is dismissed, but no alert appears and no
                // result is set.
                if (StringUtils.isNotEmpty(message)) {
                    MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The only place a result code is set, and only after the user
                            // confirms the alert.
                            setResult(1);
                            finish();
                        }
                    });
                }
            }
        }
    };
}
