/*
 * Shows the current user's like notifications and marks one as read when it is opened. loadZan
 * posts the request on a background thread and hands the result, with mHandler and code 0, to
 * PublicUtils.handleResponse. mHandler's case 0 parses the body into the app-wide MiDanApp.zanList
 * and rebuilds the adapter. Because the list lives in MiDanApp, initWidget can show the last
 * loaded list before a fetch finishes, and item clicks index into that same list. The list is
 * fetched again by fetchData and on every onRestart.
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
import cn.evnerex.com.midan.adapter.ZanListAdapter;
import cn.evnerex.com.midan.data.Zan;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ZanActivity extends MiDanActivity {

    ListView zan_lv;
    /**
     * Case 0 expects the response body as a String in msg.obj and runs on the thread that created
     * this Handler, so it can touch the list view.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 0:
                    dismissProgressDialog();
                    String data = (String) msg.obj;
                    // parseZanData returns null on bad input; in that case the existing adapter is
                    // left in place.
                    MiDanApp.zanList = parseZanData(data);
                    if (MiDanApp.zanList != null) {
                        ZanListAdapter zanListAdapter = new ZanListAdapter(context, MiDanApp.zanList);
                        zan_lv.setAdapter(zanListAdapter);
                    }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen reloads the list, so entries read in the meantime are
        // refreshed.
        startProgressDialog(R.string.loading);
        loadZan();
    }

    private void loadZan() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.service.example/cgi-bin/message_zan_list";
                List<NameValuePair> params = new ArrayList<>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);


                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                // The request is blocking, which is why it runs on its own thread rather than the
                // UI thread.
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }
        };
        new Thread(r).start();
    }

    /**
     * Returns the parsed "dataList" array, or null when the body is not JSON or lacks that key;
     * the exception is only logged.
     */
    private ArrayList<Zan> parseZanData(String data) {
        ArrayList<Zan> dataList = null;
        try {
            JSONObject dataObj = new JSONObject(data);
            if (dataObj != null) {
                String dataListStr = dataObj.getString("dataList");
                Type dataListType = new TypeToken<ArrayList<Zan>>() {
                }.getType();
                dataList = new Gson().fromJson(dataListStr, dataListType);
            }
        } catch (Exception e) {
            DebugUtils.printException(e);
        }
        return dataList;
    }

    @Override
    protected void initWidget() {
        setContentView(R.layout.activity_zan);
        zan_lv = (ListView) findViewById(R.id.zan_lv);

        // Shows the list from an earlier load at once, while fetchData fetches a fresh copy.
        if (MiDanApp.zanList != null && MiDanApp.zanList.size() > 0) {
            ZanListAdapter zanListAdapter = new ZanListAdapter(context, MiDanApp.zanList);
            zan_lv.setAdapter(zanListAdapter);
        }
    }

    @Override
    protected void fetchData() {
        startProgressDialog(R.string.loading);
        loadZan();
    }

    @Override
    protected void handleWidget() {
        zan_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                // The position indexes MiDanApp.zanList, the same list the current adapter was
                // built from. Its bid both opens the detail page and is marked read.
                bundle.putInt("id", MiDanApp.zanList.get(position).bid);
                // REORDER_TO_FRONT brings an existing SquareDetailActivity forward instead of
                // stacking a new one.
                ActivityUtils.startActivity(context, SquareDetailActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
                checked(MiDanApp.zanList.get(position).bid);
            }
        });
    }

    public void back(View v) {
        finish();
    }

    /**
     * 已读
     */
    private void checked(final int id) {
        // Posts the read mark on a separate thread without waiting; the response is ignored, so a
        // failure leaves the entry unread with no notice to the user.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String url = "https://sns.service.example/cgi-bin/square_zan_read";
                List<NameValuePair> params = new ArrayList<>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("id", id + ""));
                DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
                NetworkUtils.httpRequest(context, url, "POST", params);
            }
        };
        new Thread(r).start();
    }

}
