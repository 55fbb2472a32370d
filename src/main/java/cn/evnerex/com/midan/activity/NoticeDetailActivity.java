/*
 * Shows one notice, its unsigned-member list and a sign-in button, driven by chained network calls
 * whose replies all arrive at mHandler. fetchData opens a progress dialog and calls updateDetail.
 * Its reply (arg1 0) fills the notice fields, then calls loadUnsignList, whose reply (arg1 1)
 * closes the dialog and fills the list and the unsigned/total counter. sign posts a sign-in, and
 * its reply (arg1 2) restarts the same detail-then-list chain, so the button and counter reflect
 * the new state. Requests run on plain threads, and views are only touched inside mHandler.
 */
package cn.evnerex.com.midan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.NoticeSignListAdapter;
import cn.evnerex.com.midan.data.Notice;
import cn.evnerex.com.midan.data.NoticeDetail;
import cn.evnerex.com.midan.data.NoticeSign;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;
import com.velvodex.androidutils.widget.XCRoundImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoticeDetailActivity extends MiDanActivity {

    /**
     * Notice id from the intent; -1 means absent, in which case updateDetail sends nothing.
     */
    int id;
    /**
     * Optional list item passed by the caller; when present, its unSignNum is overwritten with the
     * fresh detail value and used for the counter.
     */
    Notice noticeItem;

    XCRoundImageView avatar_iv;
    LinearLayout unsign_ll, level_ll, sign_ll;
    Button sign_btn;
    TextView name_tv, date_tv, content_tv, date_sign_tv, publisher_tv, unsign_number_tv;
    ListView sign_lv;

    /**
     * Last parsed detail reply; null until the first answer arrives, or when Gson finds nothing to
     * parse.
     */
    NoticeDetail notice;

    /**
     * Built on the main thread so its branches run there; arg1 tells which request answered,
     * matching the last argument each request passes to handleResponse.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 0) {
                String data = (String) msg.obj;
                // Gson maps the whole reply onto NoticeDetail; unlike the list replies, the detail
                // reply is not wrapped in a dataList field.
                notice = new Gson().fromJson(data, NoticeDetail.class);
                if(noticeItem!=null && notice!=null){
                    noticeItem.unSignNum=notice.unSignNum;
                }
                if (notice != null) {
                    // Only another member's notice toggles the button; for the viewer's own
                    // notice, the button keeps the layout's visibility.
                    if (!notice.cuid.equals(MiDanApp.uid)) {//不能签到自己发的公告
                        if (notice.isSigned == 1) {//已签到
                            sign_btn.setVisibility(View.GONE);
                        } else {//未签到
                            sign_btn.setVisibility(View.VISIBLE);
                        }
                    }
                    // Empty or missing fields leave the text view as it was instead of blanking
                    // it.
                    if (StringUtils.isNotEmpty(notice.content)) {
                        content_tv.setText(notice.content);
                    }
                    if (StringUtils.isNotEmpty(notice.pubDate)) {
                        date_sign_tv.setText(notice.pubDate);
                    }
                    if (StringUtils.isNotEmpty(notice.uname)) {
                        publisher_tv.setText(notice.uname);
                    }
                    publisher_tv.setText(notice.uname);
                }
                // Called even when notice is null, so the unsigned list still loads and the dialog
                // opened in fetchData or sign still closes in the next branch.
                loadUnsignList();

            } else if (msg.arg1 == 1) {
                // This branch ends every chain, so it is where the progress dialog closes.
                dismissProgressDialog();
                String data = (String) msg.obj;
                List<NoticeSign> noticeSignList = parseNoticeSignData(data);
                if (noticeSignList != null) {
                    NoticeSignListAdapter noticeSignListAdapter = new NoticeSignListAdapter(context, noticeSignList);
                    sign_lv.setAdapter(noticeSignListAdapter);
                }
                // The counter needs notice for the total and one of two sources for the unsigned
                // count. noticeItem's unSignNum, already refreshed from the detail reply, is
                // preferred; otherwise the list length is used. For example, unSignNum 3 and
                // memberNum 10 show 3/10, and without noticeItem, four listed members show 4/10.
                if (notice != null && (noticeItem != null || noticeSignList != null)) {
                    unsign_number_tv.setText((noticeItem!=null?noticeItem.unSignNum:noticeSignList.size()) + "/" + notice.memberNum);
                }
            } else if (msg.arg1 == 2) {
                // A finished sign-in reloads the detail, which in turn reloads the unsigned list,
                // so the button hides once isSigned comes back as 1.
                updateDetail();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // Extras are read before super.onCreate so id and noticeItem are set if the base class's
        // setup leads into fetchData.
        id = getIntent().getIntExtra("id", -1);
        noticeItem =(Notice) getIntent().getSerializableExtra("notice");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_notice_detail);
        avatar_iv = (XCRoundImageView) findViewById(R.id.avatar_iv);
        unsign_ll = (LinearLayout) findViewById(R.id.unsign_ll);
        name_tv = (TextView) findViewById(R.id.name_tv);
        level_ll = (LinearLayout) findViewById(R.id.level_ll);
        date_tv = (TextView) findViewById(R.id.date_tv);
        content_tv = (TextView) findViewById(R.id.content_tv);
        sign_ll = (LinearLayout) findViewById(R.id.sign_ll);
        date_sign_tv = (TextView) findViewById(R.id.date_sign_tv);
        publisher_tv = (TextView) findViewById(R.id.publisher_tv);
        unsign_number_tv = (TextView) findViewById(R.id.unsign_number_tv);
        sign_lv = (ListView) findViewById(R.id.sign_lv);
        sign_btn = (Button) findViewById(R.id.sign_btn);
    }

    @Override
    protected void handleWidget() {

    }

    @Override
    protected void fetchData() {
        // The dialog stays up across both requests and is closed in mHandler's arg1 == 1 branch.
        startProgressDialog(R.string.loading);
        updateDetail();
    }

    private void updateDetail() {
        // With no id nothing is requested, so neither reply branch runs.
        if (id != -1) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    String url = "https://sns.app-server.example/cgi-bin/team_notice_info";
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    String tic = PublicUtils.createTic();
                    params.add(new NameValuePair("tic", tic));
                    DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                    params.add(new NameValuePair("id", id + ""));
                    DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
                    params.add(new NameValuePair("uid", MiDanApp.uid));
                    DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                    RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                    // The trailing 0 routes this reply to the detail branch of mHandler.
                    PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
                }
            };
            new Thread(r).start();
        }
    }

    private void loadUnsignList() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.app-server.example/cgi-bin/team_unsign_member";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                // This request carries only tic and the notice id, with no uid.
                params.add(new NameValuePair("id", id + ""));
                DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                // Tag 1 sends this reply to the branch that fills sign_lv and the counter.
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
            }
        };
        new Thread(r).start();
    }

    public void back(View v) {
        this.finish();
    }

    public void sign(View v) {
        // Opened here and closed only when the chain that follows the sign-in reaches the arg1 ==
        // 1 branch.
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.app-server.example/cgi-bin/team_sign_in";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("id", id + ""));
                DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                // Tag 2 makes mHandler start updateDetail once the sign-in has answered.
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
            }
        };
        new Thread(r).start();
    }

    private ArrayList<NoticeSign> parseNoticeSignData(String data) {
        ArrayList<NoticeSign> dataList = null;
        try {
            JSONObject noticeSignObj = new JSONObject(data);
            if (noticeSignObj != null) {
                // Parsed the same way as the notice list: the dataList array comes back as JSON
                // text for Gson. A missing key or malformed reply is logged and returns null,
                // which leaves sign_lv's adapter untouched.
                String dataListStr = noticeSignObj.getString("dataList");
                Type dataListType = new TypeToken<ArrayList<NoticeSign>>() {
                }.getType();
                dataList = new Gson().fromJson(dataListStr, dataListType);
            }

        } catch (Exception e) {
            DebugUtils.printException(e);
        }
        return dataList;
    }
}
