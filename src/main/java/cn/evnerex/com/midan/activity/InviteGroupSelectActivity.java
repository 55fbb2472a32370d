/*
 * Shows the user's groups as a checkable list and sends chosen people to the ticked groups, either
 * as an invite or, in transfer mode, as a group transfer. Intent extras pick the mode: fetchData
 * chooses the list endpoint from them and invite chooses which user ids to send. Every request
 * runs on a new thread and passes its result to mHandler with a tag, 0 for the group list and 1
 * for invite or transfer. mHandler then either fills the list or shows the server's message and
 * closes. selectList and dataList are index-aligned, so position i in one refers to group i in the
 * other.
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
import cn.evnerex.com.midan.data.ZanUser;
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

public class InviteGroupSelectActivity extends MiDanActivity {

    ListView invite_lv;

    /**
     * True when opened from the contact flow; the group list then comes from member_group_list and
     * the invitees are MiDanApp.contactSelectList.
     */
    boolean fromContact;

    /**
     * In transfer mode invite sends the uid extra instead of a built selection and calls doTrans;
     * for choosing the list endpoint, fromContact is checked first.
     */
    boolean isTrans;

    /**
     * Raw value of the uids extra, used unchanged as the people to transfer.
     */
    String uid;

    /**
     * Groups parsed from the list response; null until that response arrives, or if parsing fails.
     */
    ArrayList<InviteGroup> dataList;

    /**
     * One flag per group in dataList order; the adapter gets this same list object, and invite
     * reads it to build the tid string.
     */
    List<Boolean> selectList = new ArrayList<Boolean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // Extras are read before super.onCreate so these fields are already set for anything the
        // base class runs during creation.
        fromContact = getIntent().getBooleanExtra("fromContact", false);
        isTrans = getIntent().getBooleanExtra("isTrans", false);
        uid = getIntent().getStringExtra("uids");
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
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {

            @Override
            public void run() {
                String action = "";
                // fromContact is tested before isTrans, so with both set the member group list is
                // requested.
                if (fromContact) {
                    action = "member_group_list";
                } else if (isTrans) {
                    action = "member_tutor_group_list";
                }
                else
                {
                    action = "my_tutor_group";
                }
                String url = "https://sns.example/cgi-bin/"
                        + action;
                List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
                // tic
                String tic = PublicUtils.createTic();
                httpParams.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                httpParams.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                // Only the contact flow adds guid, set to the current user's uid like the uid
                // parameter.
                if (fromContact) {
                    httpParams.add(new NameValuePair("guid", MiDanApp.uid));
                    DebugUtils.printMessage("MiDan", "Http Request param guid: " + MiDanApp.uid);
                }
                RetInfo retInfo = NetworkUtils.httpRequest(context, url,
                        "POST", httpParams);
                // The tag 0 pairs with the arg1 == 0 branch of mHandler, which parses the group
                // list.
                PublicUtils.handleResponse(context, retInfo, baseHandler,
                        mHandler, 0);
            }
        };
        new Thread(r).start();
    }

    public void cancel(View v) {
        finish();
    }

    public void invite(View v) {
        // 待邀请的人userid列表
        String uids = "";
        // Builds a comma-separated id string: transfer uses the uids extra as given, the contact
        // flow joins contact userids and the default flow joins the selected ZanUser ids, e.g. ids
        // 12 and 34 give "12,34".
        if (isTrans) {
            uids = uid;
        } else if (fromContact) {
            for (Contact contact : MiDanApp.contactSelectList) {
                if (uids.equals("")) {
                    uids += contact.userid;
                } else {
                    uids = uids + "," + contact.userid;
                }
            }
        } else {
            for (ZanUser zanUser : MiDanApp.zanUserSelectList) {
                if (uids.equals("")) {
                    uids += zanUser.id;
                } else {
                    uids = uids + "," + zanUser.id;
                }
            }
        }
        // 选中的群tid列表
        String tid = "";
        // Joins the ids of ticked groups; with flags true, false, true over group ids 5, 6, 7 the
        // result is "5,7".
        for (int i = 0; i < selectList.size(); i++) {
            if (selectList.get(i).booleanValue()) {
                if (tid.equals("")) {
                    tid += dataList.get(i).id;
                } else {
                    tid = tid + "," + dataList.get(i).id;
                }
            }
        }
        // Nothing is sent, and no message is shown, unless there is at least one person and at
        // least one group.
        if (StringUtils.isNotEmpty(uids) && StringUtils.isNotEmpty(tid)) {
            if (isTrans) {
                // 转让群组
                doTrans(uids, tid);
            } else {
                // 移动群组
                doInvite(uids, tid);
            }
        }
    }


    /**
     * Posts a transfer of the given groups: the people string goes out as gids, the group ids as
     * tids and the current user as tuid; the result comes back with tag 1.
     */
    private void doTrans(final String uids, final String tids) {
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {

            @Override
            public void run() {
                String url = "https://sns.example/cgi-bin/team_member_transfer";
                List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
                // tic
                String tic = PublicUtils.createTic();
                httpParams.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                // gids
                httpParams.add(new NameValuePair("gids", uids));
                DebugUtils.printMessage("MiDan", "Http Request param gids: " + uids);
                // tids
                httpParams.add(new NameValuePair("tids", tids));
                DebugUtils.printMessage("MiDan", "Http Request param tids: " + tids);
                // tuid
                httpParams.add(new NameValuePair("tuid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param tuid: " + MiDanApp.uid);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url,
                        "POST", httpParams);
                PublicUtils.handleResponse(context, retInfo, baseHandler,
                        mHandler, 1);
            }
        };
        new Thread(r).start();
    }

    /**
     * Posts an invite of the given people into the given groups on behalf of the current user,
     * using tag 1 like doTrans so both share one result branch.
     */
    private void doInvite(final String uids, final String tids) {
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {

            @Override
            public void run() {
                String url = "https://sns.example/cgi-bin/member_invite";
                List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
                // tic
                String tic = PublicUtils.createTic();
                httpParams.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                // uid
                httpParams.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                // uids
                httpParams.add(new NameValuePair("uids", uids));
                DebugUtils.printMessage("MiDan", "Http Request param uids: " + uids);
                // tids
                httpParams.add(new NameValuePair("tids", tids));
                DebugUtils.printMessage("MiDan", "Http Request param tids: " + tids);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url,
                        "POST", httpParams);
                PublicUtils.handleResponse(context, retInfo, baseHandler,
                        mHandler, 1);
            }
        };
        new Thread(r).start();
    }


    /**
     * Built at field initialization with the no-argument constructor, so it is bound to the looper
     * of the thread that constructs the activity and runs these branches there, not on the request
     * threads.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress dialog is closed for every message, whichever request it answers.
            dismissProgressDialog();
            if (msg.arg1 == 0) {
                // ##################################################邀请群组选择
                String data = (String) msg.obj;
                dataList = parseData(data);
                // A failed parse or an empty list leaves the list view without an adapter.
                if (dataList != null && dataList.size() > 0) {
                    updateUI(dataList);
                }
            } else if (msg.arg1 == 1) {
                // ##################################################邀请（移动）联系人到群组
                // ##################################################转让群组
                String message = (String) msg.obj;
                // Only a non-empty message opens the alert; pressing OK closes the activity,
                // otherwise the screen stays open.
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



    // #########################################################数据解析
    @SuppressWarnings("unchecked")
    private ArrayList<InviteGroup> parseData(String data) {
        ArrayList<InviteGroup> dataList = null;
        try {
            JSONObject dataObj = new JSONObject(data);
            if (dataObj != null) {
                // The dataList field is read as a string and handed to Gson with a TypeToken so
                // the generic element type is kept; any failure, such as a missing key or bad
                // JSON, is logged and yields null.
                String dataListStr = dataObj.getString("dataList");
                Type dataListType = new TypeToken<ArrayList<InviteGroup>>() {
                }.getType();
                dataList = new Gson().fromJson(dataListStr, dataListType);
            }
        } catch (Exception e) {
            DebugUtils.printException(e);
        }
        return dataList;
    }

    /**
     * Appends one unticked flag per group before building the adapter, so selectList matches
     * dataList in size when invite walks it.
     */
    private void updateUI(ArrayList<InviteGroup> dataList) {
        for (int i = 0; i < dataList.size(); i++) {
            selectList.add(false);
        }
        InviteListAdapter inviteListAdapter = new InviteListAdapter(this, dataList, selectList);
        invite_lv.setAdapter(inviteListAdapter);
    }

}
