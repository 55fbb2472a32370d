/*
 * Lists the current user's tutor groups so that the contacts already picked in
 * MiDanApp.contactSelectList can be invited into some of them. fetchData posts the uid on a worker
 * thread, and the reply reaches mHandler with arg1 0. It is parsed into dataList, and updateUI
 * builds selectList with one flag per row and shares it with InviteListAdapter. invite joins the
 * contact ids and the ids of the flagged groups into comma lists, and doInvite posts them. Its
 * reply (arg1 1) shows the server message, and the activity closes on OK.
 */
package cn.evnerex.com.midan.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.InviteListAdapter;
import cn.evnerex.com.midan.data.Contact;
import cn.evnerex.com.midan.data.InviteGroup;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContactInviteGroupSelectActivity extends MiDanActivity {
    ListView invite_lv;

    /**
     * Stays null until the first reply is parsed; row i here pairs with flag i in selectList.
     */
    ArrayList<InviteGroup> dataList;
    /**
     * The adapter and invite share this list and read it by index, so it must match dataList in
     * length and order.
     */
    List<Boolean> selectList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so context is already set while the base class's onCreate
        // runs.
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_invite);
        invite_lv = (ListView) findViewById(R.id.invite_lv);
    }

    @Override
    protected void handleWidget() {

    }

    @Override
    protected void fetchData() {
        // The dialog is dismissed at the top of mHandler, whatever reply arrives.
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://service.example/cgi-bin/my_tutor_group";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                // The 0 passed here is the value mHandler tests in msg.arg1 to treat the reply as
                // the group list.
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }
        };
        new Thread(r).start();
    }

    public void cancel(View v) {
        finish();
    }

    public void invite(View v) {
        // Builds a comma list with no leading comma: contacts with ids 3, 7 and 9 give "3,7,9".
        String uids = "";
        for (Contact user : MiDanApp.contactSelectList) {
            if (uids.equals("")) {
                uids = "" + user.id;
            } else {
                uids = uids + "," + user.id;
            }
        }

        String tids = "";
        // Only groups whose flag is true are kept: flags [true, false, true] over ids 11, 12, 13
        // give "11,13".
        for (int i = 0; i < selectList.size(); i++) {
            if (selectList.get(i)) {
                if (tids.equals("")) {
                    tids = "" + dataList.get(i).id;
                } else {
                    tids = tids + "," + dataList.get(i).id;
                }
            }
        }

        // Nothing is sent unless at least one contact and one group are chosen, and no message is
        // shown otherwise.
        if (StringUtils.isNotEmpty(uids) && StringUtils.isNotEmpty(tids)) {
            doInvite(uids, tids);
        }
    }

    private void doInvite(final String uids, final String tids) {
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://service.example/cgi-bin/member_invite";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);

                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

                params.add(new NameValuePair("uids", uids));
                DebugUtils.printMessage("MiDan", "Http Request param uids: " + uids);

                params.add(new NameValuePair("tids", tids));
                DebugUtils.printMessage("MiDan", "Http Request param tids: " + tids);

                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                // Tag 1 routes the reply to the alert branch of mHandler.
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
            }
        };
        new Thread(r).start();
    }


    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            dismissProgressDialog();

            if (msg.arg1 == 0) {
                String data = (String) msg.obj;
                // parseData returns null on any failure, so a bad or empty reply leaves the list
                // without an adapter.
                dataList = parseData(data);
                if (dataList != null && dataList.size() > 0) {
                    updateUI(dataList);
                }
            } else if (msg.arg1 == 1) {
                String message = (String) msg.obj;
                // An empty message shows no alert, and the activity stays open.
                if (StringUtils.isNotEmpty(message)) {
                    MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                }
            }
        }
    };

    /**
     * Expects a JSON object whose "dataList" value is read as text and handed to Gson as a list of
     * InviteGroup. Any exception is logged and yields null.
     */
    private ArrayList<InviteGroup> parseData(String data) {
        ArrayList<InviteGroup> dataList = null;
        try {
            JSONObject dataObj = new JSONObject(data);
            if (dataObj != null) {
                String dataListStr = dataObj.getString("dataList");
                Type dataListType = new TypeToken<ArrayList<InviteGroup>>(){}.getType();
                dataList = new Gson().fromJson(dataListStr, dataListType);
            }
        } catch (Exception e) {
            DebugUtils.printException(e);
        }
        return dataList;
    }

    private void updateUI(ArrayList<InviteGroup> dataList) {
        // One false flag per group is appended, so every row starts unselected.
        for (int i=0; i<dataList.size(); i++) {
            selectList.add(false);
        }

        InviteListAdapter inviteListAdapter = new InviteListAdapter(this, dataList, selectList);
        invite_lv.setAdapter(inviteListAdapter);
    }
}
