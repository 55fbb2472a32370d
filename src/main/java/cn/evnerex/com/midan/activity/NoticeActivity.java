/*
 * Shows a team's notice list and opens a notice's detail screen on tap. Each onResume calls
 * update(), which posts tic, tid and uid on a background thread. The reply reaches mHandler, where
 * parseNoticeData turns its dataList field into Notice objects that replace noticeList and feed a
 * new NoticeListAdapter. The cancel button shows only when relation or manager equals 1.
 * Publishing opens CreateNoticeActivity, and a result code of 1 from it triggers another refresh.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.NoticeListAdapter;
import cn.evnerex.com.midan.bean.NoticeEvent;
import cn.evnerex.com.midan.data.Notice;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoticeActivity extends MiDanActivity {

    ListView notice_lv;
    /**
     * Team id from the intent, or -1 when absent; it is sent as the tid parameter and forwarded to
     * the create screen.
     */
    int tid;

    /**
     * Intent values, each -1 when absent; relation and manager only gate the cancel button, while
     * number is handed to the list adapter.
     */
    int manager, relation, number;

    /**
     * Null until the first readable answer arrives; both the adapter and the item click read this
     * list by position.
     */
    List<Notice> noticeList;

    /**
     * Created on the main thread, so its messages run there and may touch views; the arg1 == 0
     * branch pairs with the 0 passed to handleResponse in update().
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 0) {
                dismissProgressDialog();
                String data=(String)msg.obj;
                List<Notice> dataList=parseNoticeData(data);
                if(dataList!=null){
                    noticeList=dataList; // an answer that can't be read keeps the list the rows show and clicks read
                    // A fresh adapter is built on each refresh, so the rows always match the
                    // noticeList that clicks index into.
                    NoticeListAdapter noticeListAdapter=new NoticeListAdapter(context,noticeList,number);
                    notice_lv.setAdapter(noticeListAdapter);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        // Extras are read before super.onCreate so relation and manager already hold their values
        // if the base class's setup leads into initWidget.
        tid = getIntent().getIntExtra("tid", -1);
        number = getIntent().getIntExtra("number", -1);
        relation = getIntent().getIntExtra("relation", -1);
        manager = getIntent().getIntExtra("manager", -1);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_notice);
        notice_lv = (ListView) findViewById(R.id.notice_lv);

        // Both values default to -1, so a screen opened without them hides the cancel button.
        if ((1 == relation || manager == 1)) {
            findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        }
    }

    @Override
    protected void handleWidget() {

        notice_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The notice is passed twice: its id drives the detail request, and the whole
                // Serializable object lets the detail screen show its unsigned count.
                bundle.putInt("id", noticeList.get(position).id);
                bundle.putSerializable("notice", noticeList.get(position));
                ActivityUtils.startActivity(context, NoticeDetailActivity.class, bundle);
            }
        });
    }

    @Override
    protected void fetchData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here reloads the list each time the screen returns to the foreground, for
        // example after the detail screen where a sign-in may have changed counts; the NoticeEvent
        // goes to any subscriber on the default EventBus.
        update();
        EventBus.getDefault().post(new NoticeEvent());
    }

    private void update() {
        // The dialog is closed only in mHandler's arg1 == 0 branch.
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.app-server.example/cgi-bin/team_notice_list";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("tid", tid+""));
                DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                // The blocking HTTP call runs on this worker thread, keeping it off the main
                // thread.
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }
        };
        new Thread(r).start();
    }

    private ArrayList<Notice> parseNoticeData(String data) {
        ArrayList<Notice> dataList = null;
        try {
            JSONObject dataObj = new JSONObject(data);
            if (dataObj != null) {
                // getString returns the dataList array as JSON text, which Gson then parses; a
                // missing key or malformed reply throws, is logged below and yields null. For
                // example, {"dataList":[{...},{...}]} gives two Notices, while "dataList":[] gives
                // an empty list rather than null.
                String dataListStr = dataObj.getString("dataList");
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Notice objects rather than maps.
                Type dataListType = new TypeToken<ArrayList<Notice>>() {
                }.getType();
                dataList = new Gson().fromJson(dataListStr, dataListType);
            }

        } catch (Exception e) {
            DebugUtils.printException(e);
        }
        return dataList;
    }

    public void back(View v) {
        this.finish();
    }

    public void publish(View v) {
        Intent intent = new Intent(context, CreateNoticeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("tid", tid);
        intent.putExtras(bundle);
        // Request code 0 is matched in onActivityResult below.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 from the create screen reloads the list here; any other result leaves
        // it as it is until the next onResume.
        if (requestCode == 0 && resultCode == 1) {
            update();
        }
    }
}
