/*
 * Loads people 15 at a time from one of two server lists, chosen by MiDanApp.isLevelOne, into a
 * pull-to-refresh list so the user can pick members. The list, the selection flags on its items
 * and the incoming "request" members are held in fields that the adapter shares, so every reload
 * mutates them in place and then notifies the adapter. Pull-down, search edits and the search
 * button all reload page 1, which replaces the list, while pull-up asks for the page after the
 * last one loaded. A picked member, or a batch of ticked members, is sent back under "result",
 * followed by the "request" members, and the screen closes.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.FenSiAdapter;
import cn.evnerex.com.midan.bean.LiveGroup;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.pop.MenuPop;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.string.StringUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

/**
 * Picks members from a paged, searchable list and returns them to the caller as a parcelable
 * result.
 */
public class FenSiActivity extends BaseActivity {
    private FenSiAdapter adapter;
    ImageButton back_btn;
    Button cancel_btn;
    private PullToRefreshListView listView;
    /**
     * Members handed in by the caller; they are appended to every returned result and passed by
     * reference to the adapter.
     */
    private ArrayList<LiveGroup.MemberInfo> request = new ArrayList<>();
    /**
     * Loaded members: page 1 replaces the contents and later pages append; isSelect is stored on
     * these objects.
     */
    private ArrayList<LiveGroup.MemberInfo> list = new ArrayList<>();
    /**
     * Last page loaded successfully; it changes only on success, so a failed pull-up asks again
     * for the same next page.
     */
    private int pageNum_member = 1;
    EditText search_et;
    RelativeLayout search_input_rl;
    LinearLayout search_select_ll;
    /**
     * Current name filter; when empty, no name parameter is sent.
     */
    String search = "";

    @Override
    public void findViewById() {
        setContentView(R.layout.activity_fensi);
        search_select_ll = (LinearLayout) findViewById(R.id.search_select_ll);
        search_input_rl = (RelativeLayout) findViewById(R.id.search_input_rl);
        search_et = (EditText) findViewById(R.id.search_et);
        back_btn = (ImageButton) findViewById(R.id.back_btn);
        cancel_btn = (Button) findViewById(R.id.cancel_btn);
        listView = (PullToRefreshListView) findViewById(R.id.lv);

        // The adapter receives the same list objects, not copies made here, so later clear/addAll
        // calls show once notifyDataSetChanged runs.
        adapter = new FenSiAdapter(context, list, request);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new PullToRefreshBase
                .OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                getMember(1, false);
            }

            @Override
            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                // For example, after pages 1 and 2 have loaded, pageNum_member is 2 and this
                // requests page 3.
                getMember(pageNum_member + 1, false);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                // Result order is the ticked loaded members, then the request members, then the
                // tapped row.
                ArrayList<LiveGroup.MemberInfo> result = new ArrayList<>();
                for (LiveGroup.MemberInfo member : list) {
                    if (member.isSelect) {
                        result.add(member);
                    }
                }
                result.addAll(request);
                // position includes the pull-to-refresh header row
                adapter.getItem(position - 1).isSelect = true;
                result.add(adapter.getItem(position - 1));
                intent.putParcelableArrayListExtra("result", result);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text change, including clearing, reloads page 1 without the loading dialog,
                // so typing sends one request per edit.
                search = search_et.getText().toString();
                getMember(1, false);
            }
        };

        search_et.addTextChangedListener(textWatcher);

        // The first load is the only one that shows the loading dialog.
        getMember(1, true);
    }

    /**
     * Swaps the selector bar for the search input; nothing is loaded until the text changes.
     */
    public void search(View v) {
        search_select_ll.setVisibility(View.GONE);
        search_input_rl.setVisibility(View.VISIBLE);
    }

    public void searchCancel(View v) {
        search_select_ll.setVisibility(View.VISIBLE);
        search_input_rl.setVisibility(View.GONE);
        // Clearing non-empty text fires the watcher, which reloads the unfiltered page 1; already
        // empty text triggers no request.
        if (!TextUtils.isEmpty(search)) {
            search_et.setText("");
        }
    }

    /**
     * Requests the 1-based page pageNum with a page size of 15; showloading controls only the
     * dialog. Both callbacks close the dialog and end the refresh gesture so the list does not
     * stay in its refreshing state.
     */
    private void getMember(final int pageNum, boolean showloading) {
        if (showloading) {
            dialogShow("");
        }
        // When isLevelOne is 1, this endpoint sends the uid and reads "fansList", and a search
        // also sends type 1; the other branch reads "dataList".
        if (MiDanApp.isLevelOne == 1) {
            PostFormBuilder builder = OkHttpUtils.post().url("https://sns.app.example/cgi-bin/member_contacts");
            builder.addParams("tic", MD5Utils.getTic())
                    .addParams("uid", MiDanApp.uid)
                    .addParams("pageNumber", "" + pageNum)
                    .addParams("pageSize", "15");

            if (StringUtils.isNotEmpty(search)) {
                try {
                    builder.addParams("nicheng", search);
                    builder.addParams("type", "1");
                } catch (Exception e) {
                    DebugUtils.printException(e);
                }
            }

            builder.build()
                    .execute(new UserDataCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            dialogCancle();
                            listView.onRefreshComplete();
                        }

                        @Override
                        public void onResponse(UserData response) {
                            dialogCancle();
                            listView.onRefreshComplete();
                            if (response.isSuccess()) {
                                ArrayList<LiveGroup.MemberInfo> tem = new
                                        Gson().fromJson(response.getJSONObject()
                                        .optJSONArray("fansList").toString(), new
                                        TypeToken<List<LiveGroup.MemberInfo>>() {
                                        }.getType());
                                // Page 1 clears first, so a refresh or a new search replaces the
                                // rows instead of adding to them.
                                if (pageNum == 1) {
                                    list.clear();
                                }
                                list.addAll(tem);
                                adapter.notifyDataSetChanged();
                                // Recorded only after the items are merged, and it is the base for
                                // the next pull-up.
                                pageNum_member = pageNum;
                            } else {
                                T.showShort(context, response.getMsg());
                            }
                            // This runs even when the response reports failure. For example, with
                            // page 2 and totalCount 30, 30 >= 30 allows only pull-down; with
                            // totalCount 31 both directions stay enabled.
                            if (pageNum * 15 >= response.getJSONObject()
                                    .optInt("totalCount")) {
                                listView.setMode(PullToRefreshBase.Mode
                                        .PULL_FROM_START);
                            } else {
                                listView.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        }

                    });
        } else {
            // This endpoint sends no uid or type, and search adds only the name parameter.
            PostFormBuilder builder = OkHttpUtils.post().url("https://sns.app.example/cgi-bin/worker_list");
            builder.addParams("tic", MD5Utils.getTic())
                    .addParams("pageNumber", "" + pageNum)
                    .addParams("pageSize", "15");
            if (StringUtils.isNotEmpty(search)) {
                builder.addParams("nicheng", search);
            }
            builder.build()
                    .execute(new UserDataCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            dialogCancle();
                            listView.onRefreshComplete();
                        }

                        @Override
                        public void onResponse(UserData response) {
                            dialogCancle();
                            listView.onRefreshComplete();
                            if (response.isSuccess()) {
                                ArrayList<LiveGroup.MemberInfo> tem = new
                                        Gson().fromJson(response.getJSONObject()
                                        .optJSONArray("dataList").toString(), new
                                        TypeToken<List<LiveGroup.MemberInfo>>() {
                                        }.getType());
                                if (pageNum == 1) {
                                    list.clear();
                                }
                                list.addAll(tem);
                                adapter.notifyDataSetChanged();
                                pageNum_member = pageNum;
                            } else {
                                T.showShort(context, response.getMsg());
                            }
                            if (pageNum * 15 >= response.getJSONObject()
                                    .optInt("totalCount")) {
                                listView.setMode(PullToRefreshBase.Mode
                                        .PULL_FROM_START);
                            } else {
                                listView.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        }
                    });
        }
    }

    @Override
    public void initView() {
        // Copies the caller's members into the existing request list instead of replacing it, so
        // the adapter keeps its reference; a missing extra leaves the list empty.
        ArrayList<LiveGroup.MemberInfo> tem = getIntent().getParcelableArrayListExtra("request");
        if (tem != null) request.addAll(tem);
    }

    @Override
    public void Click(View v) {

        switch (v.getId()) {
            // Leaves multi-select mode, clears every tick and restores the button's original
            // label.
            case R.id.cancel_btn:
                cancel_btn.setVisibility(View.GONE);
                adapter.setMulti(false);
                adapter.setSelectAll(false);
                ((Button) findViewById(R.id.func_btn)).setText("批量操作");
                break;
            case R.id.btn_select_all:
                adapter.setSelectAll(true);
                break;
            case R.id.menu:
                MenuPop.getInstans(context, v.findViewById(R.id.menu));
                break;
            case R.id.search:
                // Reloads page 1 with whatever search text is current.
                getMember(1, false);
                break;
            case R.id.func_btn:
                // The function button works in two stages: the first press enters multi-select and
                // relabels the button, and the second returns the ticked members plus the request
                // members.
                if (adapter.isMulti()) {
                    ArrayList<LiveGroup.MemberInfo> result = new ArrayList<>();
                    for (LiveGroup.MemberInfo member : list) {
                        if (member.isSelect) {
                            result.add(member);
                        }
                    }
                    result.addAll(request);
                    Intent intent = new Intent();
                    intent.putParcelableArrayListExtra("result", result);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    adapter.setMulti(!adapter.isMulti());
                    ((Button) findViewById(R.id.func_btn)).setText("设置为管理员");
                    cancel_btn.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

}
