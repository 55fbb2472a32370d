/*
 * Shows a paged, filterable list of broadcasts fetched from the broad_cast_list endpoint, with
 * pull-down to reload and pull-up to load the next page. Filter state lives in fields (category,
 * upFeature, pub with isChoise, time, orderBy, search text with search_type, and status), and both
 * getData and refresData turn these into request parameters. Each filter change clears data,
 * resets pageNumber to 1 and calls getData, which appends the answer to data. onResume loads the
 * first page once, and on later resumes calls refresData, which replaces data instead of
 * appending. Tapping a row leads by status and ownership to a player, a detail screen or login,
 * and private broadcasts of other users first go through a password dialog.
 */
package cn.evnerex.com.midan.fragment;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.finalteam.galleryfinal.utils.StringUtils;
import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.activity.LoginActivity;
import cn.evnerex.com.midan.activity.PlayerDActivity;
import cn.evnerex.com.midan.activity.PlayerZActivity;
import cn.evnerex.com.midan.activity.SQzhiBActivity;
import cn.evnerex.com.midan.activity.YGlistActivity;
import cn.evnerex.com.midan.activity.ZBYGDetailActivity;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.bean.DVideoInfo;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoType;
import cn.evnerex.com.midan.dialog.PwdDialog;
import cn.evnerex.com.midan.dialog.SearchPopWindow;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.interfaces.UserDataCallback;
import cn.evnerex.com.midan.pop.MenuPop;
import cn.evnerex.com.midan.pop.PopLx;
import cn.evnerex.com.midan.pop.PopLx_no_commit;
import cn.evnerex.com.midan.pop.PopPx;
import cn.evnerex.com.midan.pop.PopZt;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.T;
import cn.evnerex.com.midan.utils.logger.Logger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * findViewById creates data and listView, and initView then hands both to the adapter, so data is
 * only cleared and refilled in place and never reassigned.
 */
public class ZBListFragment extends Basefragment implements View.OnClickListener {
    /**
     * Reads data directly; every change to data is followed by notifyDataSetChanged in getData or
     * refresData.
     */
    private CommonAdapter<DVideoInfo> adapter;
    private ImageLoader loader;
    private List<DVideoInfo> data;
    private PullToRefreshListView listView;
    /**
     * Null until getTypeList succeeds; while it is null, tapping btn2 does nothing.
     */
    private List<VideoType> typeList;


    /**
     * Sent as the status param unless it is 0; it starts at 1, and btn2 opens PopLx only when it
     * is 0.
     */
    private int status = 1;
    /**
     * Only sent when isChoise is true, so clearing the PopZt choice stops the filter without
     * resetting pub.
     */
    private boolean pub = true;
    private boolean isChoise = false;
    /**
     * An empty time or orderBy leaves that param out of the request.
     */
    private String time = "";
    /**
     * Empty or "-1" means no category param is sent.
     */
    private String categoryId = "";
    private String orderBy = "";
    /**
     * 1-based page sent to the server; reset to 1 for each new query and raised by pull-up.
     */
    private int pageNumber = 1;
    private int lastRequest = 0; // number of the latest getData request
    /**
     * Set from PopLx; empty means no upFeature param.
     */
    private String upFeature = "";

    Button commit_btn;
    RelativeLayout search_input_rl;
    LinearLayout search_select_ll;
    EditText search_et;
    Button search_cancel_btn;
    ImageButton ib_search_type;
    /**
     * Current search text; search_type 0 sends it as the title param, 1 as the nicheng param.
     */
    String search = "";
    int search_type = 0;
    SearchPopWindow searchPopWindow;

    @Override
    protected void findViewById() {
        v = inflater.inflate(R.layout.activity_zblist, null);
        commit_btn = (Button) v.findViewById(R.id.commit_btn);
        commit_btn.setOnClickListener(this);
        ib_search_type = (ImageButton) v.findViewById(R.id.ib_search_type);
        search_et = (EditText) v.findViewById(R.id.search_et);
        search_cancel_btn = (Button) v.findViewById(R.id.search_cancel_btn);
        search_select_ll = (LinearLayout) v.findViewById(R.id.search_select_ll);
        search_input_rl = (RelativeLayout) v.findViewById(R.id.search_input_rl);

        v.findViewById(R.id.btn_yugao_btn).setOnClickListener(this);
        v.findViewById(R.id.menu).setOnClickListener(this);
        v.findViewById(R.id.btn1).setOnClickListener(this);
        v.findViewById(R.id.btn2).setOnClickListener(this);
        v.findViewById(R.id.btn3).setOnClickListener(this);
        v.findViewById(R.id.search).setOnClickListener(this);
        search_select_ll.setOnClickListener(this);
        search_input_rl.setOnClickListener(this);
        search_cancel_btn.setOnClickListener(this);
        // The search-type popup is created on the first tap and reused; tapping again while it
        // shows closes it.
        ib_search_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchPopWindow == null) {
                    searchPopWindow = new SearchPopWindow(getActivity());
                    // The first listener sets search_type 1 and the second sets 0; changing the
                    // type does not reload by itself, so the next text change or search tap uses
                    // it.
                    searchPopWindow.setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            search_et.setHint("输入昵称搜索");
                            search_type = 1;
                            searchPopWindow.dismiss();

                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            search_et.setHint("输入标题搜索");
                            search_type = 0;
                            searchPopWindow.dismiss();

                        }
                    });
                }

                if (searchPopWindow.isShowing()) {
                    searchPopWindow.dismiss();
                } else {
                    searchPopWindow.showPopupWindow(search_input_rl);
                }

            }
        });
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search = search_et.getText().toString();

                data.clear();
                pageNumber = 1;
                getData();


            }

        };
        search_et.addTextChangedListener(textWatcher);
        // Sets the initial button label from the cached user type; other types keep the layout's
        // text until getUserType answers.
        switch (MiDanApp.userType) {
            case 1:
                commit_btn.setText("");
                break;
            case 2:
                commit_btn.setText("发布预告");
                break;

        }
        loader = ImageLoader.getInstance();
        listView = ((PullToRefreshListView) v.findViewById(R.id.lv));
        data = new ArrayList<>();
    }

    @Override
    protected void initView() {

        // convert binds one DVideoInfo to a row, setting or resetting every view it touches so
        // nothing is left over from an earlier bind.
        listView.setAdapter(adapter = new CommonAdapter<DVideoInfo>(context, data, R.layout.content_sp_lv) {
            @Override
            public void convert(ViewHolder helper, DVideoInfo item) {
                loader.displayImage(item.getUpic(), (ImageView) helper.getView(R.id.userImg));
                loader.displayImage(item.getCover(), (ImageView) helper.getView(R.id.video_img));
                helper.setText(R.id.userName, item.getUname());
                LinearLayout ratingBar = (LinearLayout) helper.getView(R.id.ratingbar);
                // Cleared first so the row shows only this item's level images, one per entry in
                // getLevelList, and not images added by an earlier bind.
                ratingBar.removeAllViews();
                if (item.getLevelList() != null && item.getLevelList().size() > 0) {
                    for (String level : item.getLevelList()) {
                        LinearLayout level_ll = PublicUtils.createLevelImage(ZBListFragment.this.context, level);
                        ratingBar.addView(level_ll);
                    }
                }

                // Status 1 gets one status image; any other value gets the other.
                if (item.getStatus() == 1) {
                    helper.setImageResource(R.id.iv_status, R.drawable.jinxingzhong);
                } else {
                    helper.setImageResource(R.id.iv_status, R.drawable.jieshu);
                }
                helper.setText(R.id.title, item.getTitle());
                helper.setText(R.id.content, item.getIntro());
                helper.setText(R.id.lable, "标签：" + item.getLabel());
                helper.setText(R.id.ago, item.getAgo());
                helper.setText(R.id.share, "分享(" + item.getShareNum() + ")");
                helper.setText(R.id.pl, "评论(" + item.getCommentNum() + ")");
                helper.setText(R.id.zan, "赞(" + item.getZanNum() + ")");
                View suoView = helper.getView(R.id.suo);
                // Private broadcasts of other users ask for a password first
                if (!item.isPub() && ( TextUtils.isEmpty(MiDanApp.uid) ||!MiDanApp.uid.equals(item.getUid()))) {
                    suoView.setVisibility(View.VISIBLE);
                    // The click listener is set again on every bind so the row opens its current
                    // item; goTo runs only from the dialog's response, and the dialog is given the
                    // item ID as text.
                    helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PwdDialog.getInstens(getFragmentManager(), item.getID() + "", new ResponseListener<String>() {
                                @Override
                                public void response(String p) {
                                    goTo( item);
                                }


                            });

                        }
                    });
                } else {
                    suoView.setVisibility(View.GONE);
                    helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            goTo( item);
                        }
                    });


                }
                // Parts of the shared row layout that this list does not use are hidden, and the
                // begin time is shown instead.
                helper.getView(R.id.point).setVisibility(View.GONE);
                View updateView = helper.getView(R.id.isUpdate);
                View bottomView = helper.getView(R.id.bottom_view);
                View bottomLine = helper.getView(R.id.bottomline);
                TextView begintime_tv = (TextView) helper.getView(R.id.begintime_tv);
                updateView.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
                bottomLine.setVisibility(View.GONE);
                helper.getView(R.id.begintime_vi).setVisibility(View.VISIBLE);
                begintime_tv.setText(item.getBeginTime());
            }
        });
        // The type list is requested once, when the views are set up; btn2 depends on its result.
        getTypeList();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down starts a new query from page 1 with the current filters.
                data.clear();
                pageNumber = 1;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up asks for the next page, which getData appends below the rows already
                // shown.
                pageNumber++;
                getData();
            }
        });
    }

    /**
     * Chooses the screen for a tapped row: status 0 opens PlayerDActivity, and any other status
     * needs a logged-in user.
     */
    private void goTo( DVideoInfo item) {
        if (item.getStatus() == 0) {
            Intent intent = new Intent(context, PlayerDActivity.class);
            intent.putExtra("vid", item.getID());
            startActivity(intent);
        } else {
            // With no uid, the user is sent to login instead of a player.
            if (!StringUtils.isEmpty(MiDanApp.uid)){
                if (MiDanApp.uid.equals(item.getUid())) {
                    // The owner's own broadcast opens the detail screen with the whole item.
                    Intent intent = new Intent(getActivity(), ZBYGDetailActivity.class);
                    intent.putExtra("VideoInfo", item);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, PlayerZActivity.class);
                    intent.putExtra("vid", item.getID());
                    // This branch only runs for a non-zero status, so isEnd is always false here.
                    intent.putExtra("isEnd", item.getStatus() == 0);
                    intent.putExtra("isUpFeature", item.getUpFeature() == 1);
                    startActivity(intent);
                }
            } else {
                startToClass(LoginActivity.class);
            }

        }
    }

    /**
     * False until the first onResume, which decides between a first load and a refresh.
     */
    boolean inited = false;

    @Override
    public void onResume() {
        super.onResume();

        // The user type is fetched again on every resume.
        getUserType();
        if (!inited) {
            inited = true;
            getData();
        } else {
            // Later resumes reload page 1 through refresData, which swaps in the new rows only
            // when the answer arrives, so the old list stays visible meanwhile.
            pageNumber = 1;
            refresData();
        }


    }

    /**
     * Posts the uid and updates MiDanApp.userType, which commit_btn clicks read; network errors
     * and parse failures are ignored, so the cached type stays in place.
     */
    private void getUserType() {
        PostFormBuilder postFormBuilder = OkHttpUtils.post().url("https://api.example/cgi-bin/member_type")
                .addParams("tic", MD5Utils.getTic())
                .addParams("uid", MiDanApp.uid + "");
        postFormBuilder.build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onResponse(UserData response) {
                try {
                    if (response.isSuccess()) {
                        // Only userType 2 changes the label to a text; 1 empties it, and any other
                        // value keeps the current label.
                        MiDanApp.userType = response.getJSONObject().getInt("userType");
                        switch (MiDanApp.userType) {
                            case 1:
                                commit_btn.setText("");
                                break;
                            case 2:
                                commit_btn.setText("发布直播");
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    /**
     * Shows the loading dialog, posts the filters for pageNumber and appends the returned page to
     * data. Callers either clear data and set pageNumber to 1 for a new query, or only raise
     * pageNumber to load more.
     */
    void getData() {
        dialogShow("");
        adapter.notifyDataSetChanged(); // callers may have just emptied data
        // Each call takes a new number; only the response whose number still equals lastRequest is
        // applied.
        final int request = ++lastRequest;
        PostFormBuilder postFormBuilder = OkHttpUtils.post().url("https://api.example/cgi-bin/broad_cast_list")
                .addParams("tic", MD5Utils.getTic())
                .addParams("pageNumber", pageNumber + "");
        // Each optional filter is added only when set, so an empty field means the server's
        // default for that param.
        if (!categoryId.equals("") && !categoryId.equals("-1"))
            postFormBuilder.addParams("categoryId", categoryId);
        // pub is sent as the text true or false, and only after PopZt has made a choice.
        if (isChoise)
            postFormBuilder.addParams("pub", pub + "");
        if (!time.equals("")) {
            postFormBuilder.addParams("time", time);
        }
        if (!orderBy.equals("")) {
            postFormBuilder.addParams("orderBy", orderBy);
        }
        if (!search.equals("")) {
            if (search_type == 0) {
                postFormBuilder.addParams("title", search);
            } else {
                postFormBuilder.addParams("nicheng", search);
            }
        }

        // Status 0 leaves the status param out.
        if (status != 0) {
            postFormBuilder.addParams("status", status + "");
        }
        if (!upFeature.equals("")) {
            postFormBuilder.addParams("upFeature", upFeature);
        }
        postFormBuilder.build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                // Errors are not checked against lastRequest; they always end the refresh, toast
                // the message and close the dialog.
                listView.onRefreshComplete();
                T.showShort(context, getString(R.string.net_err) + e.getMessage());
                dialogCancle();
            }

            @Override
            public void onResponse(UserData response) {
                // The refresh spinner and dialog are closed before the staleness check, so even a
                // dropped answer ends them.
                listView.onRefreshComplete();
                dialogCancle();
                if (request != lastRequest) { // a newer request is on its way; drop this answer
                    return;
                }
                if (response.isSuccess()) {
                    try {
                        // dataList is parsed into DVideoInfo objects and added after the existing
                        // rows.
                        String videoList = response.getJSONObject().getString("dataList");
                        List<DVideoInfo> videoInfoList = new Gson().fromJson(videoList, new TypeToken<List<DVideoInfo>>() {
                        }.getType());
                        data.addAll(videoInfoList);
                        adapter.notifyDataSetChanged();
                        // 15 items per page; stop pulling up once everything is loaded
                        if (pageNumber * 15 >= response.getJSONObject().getInt("totalCount")) {
                            // For example, with pageNumber 2 and totalCount 30, 30 >= 30 turns
                            // pull-up off; with totalCount 31 the mode stays BOTH and page 3 can
                            // be pulled.
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (JSONException e) {
                        // On malformed JSON, data and the pull mode stay as they were.
                        e.printStackTrace();
                    }
                } else {


                    // A server-side failure shows the server's message and leaves the list
                    // unchanged.
                    T.showShort(context, response.getMsg());

                }
            }
        });
    }

    /**
     * Builds the same params as getData, but shows no dialog and does no lastRequest check; on
     * success it replaces data with the returned page instead of appending. onResume calls it
     * after setting pageNumber to 1.
     */
    void refresData() {
        PostFormBuilder postFormBuilder = OkHttpUtils.post().url("https://api.example/cgi-bin/broad_cast_list")
                .addParams("tic", MD5Utils.getTic())
                .addParams("pageNumber", pageNumber + "");
        if (!categoryId.equals("") && !categoryId.equals("-1"))
            postFormBuilder.addParams("categoryId", categoryId);
        if (isChoise)
            postFormBuilder.addParams("pub", pub + "");
        if (!time.equals("")) {
            postFormBuilder.addParams("time", time);
        }
        if (!orderBy.equals("")) {
            postFormBuilder.addParams("orderBy", orderBy);
        }
        if (!search.equals("")) {
            if (search_type == 0) {
                postFormBuilder.addParams("title", search);
            } else {
                postFormBuilder.addParams("nicheng", search);
            }

        }
        if (status != 0) {
            postFormBuilder.addParams("status", status + "");
        }
        if (!upFeature.equals("")) {
            postFormBuilder.addParams("upFeature", upFeature);
        }
        postFormBuilder.build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                listView.onRefreshComplete();
                T.showShort(context, getString(R.string.net_err) + e.getMessage());
                dialogCancle();
            }

            @Override
            public void onResponse(UserData response) {
                listView.onRefreshComplete();
                dialogCancle();
                if (response.isSuccess()) {
                    try {
                        String videoList = response.getJSONObject().getString("dataList");
                        List<DVideoInfo> videoInfoList = new Gson().fromJson(videoList, new TypeToken<List<DVideoInfo>>() {
                        }.getType());
                        // data is cleared only after a successful parse, so a failed refresh keeps
                        // the old rows.
                        data.clear();
                        data.addAll(videoInfoList);
                        adapter.notifyDataSetChanged();
                        // The same 15-per-page rule as in getData decides whether pull-up stays
                        // enabled.
                        if (pageNumber * 15 >= response.getJSONObject().getInt("totalCount")) {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {


                    T.showShort(context, response.getMsg());

                }
            }
        });
    }

    /**
     * Loads the category list once; ret 1 means success, and anything else shows the server's msg
     * and leaves typeList null.
     */
    void getTypeList() {
        OkHttpUtils
                .post()
                .url("https://api.example/cgi-bin/type_list")
                .addParams("tic", MD5Utils.getTic())
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {
                        T.showShort(context, getString(R.string.net_err) + e.getMessage());
                    }

                    @Override
                    public void onResponse(String response) {
                        Logger.e(response);
                        try {
                            JSONObject object = new JSONObject(response);
                            int result = object.getInt("ret");
                            if (result == 1) {
                                // This local string shadows the data field, so the row list is not
                                // touched here.
                                String data = object.getString("data");
                                data.toString();
                                typeList = new Gson().fromJson(data, new TypeToken<List<VideoType>>() {
                                }.getType());
                            } else {
                                T.showShort(context, object.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Handles the fragment's shared click listener; ib_search_type has its own listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tapping the search bar swaps it for the text input.
            case R.id.search_select_ll:
                search_select_ll.setVisibility(View.GONE);
                search_input_rl.setVisibility(View.VISIBLE);
                break;
            case R.id.search_cancel_btn:
                search_select_ll.setVisibility(View.VISIBLE);
                search_input_rl.setVisibility(View.GONE);
                // setText is skipped when search is already empty, so no extra reload is started
                // by the text watcher.
                if (!TextUtils.isEmpty(search)){
                    search_et.setText("");
                }

                // The type popup is closed with the input so it does not stay open over the hidden
                // field.
                if (searchPopWindow != null && searchPopWindow.isShowing()) {
                    searchPopWindow.dismiss();

                }

                break;
            case R.id.menu:
                MenuPop.getInstans(context, v.findViewById(R.id.menu));
                break;
            case R.id.commit_btn:



                // Type 2 goes to the broadcast application screen and type 3 shows a
                // pending-review toast; any other type does nothing.
                switch (MiDanApp.userType) {
                    case 2:
                        startToClass(SQzhiBActivity.class);
                        break;
                    case 3:
                        T.showShort(context, "主播审核中");
                        break;
                }

                break;
            case R.id.btn_yugao_btn:
                startToClass(YGlistActivity.class);
                break;


            case R.id.btn1:
                // PopPx returns a map with time and orderBy, which replace both fields before
                // reloading page 1.
                PopPx.getInstans(context, v, new ResponseListener<Map<String, String>>() {
                    @Override
                    public void response(Map<String, String> reuslt) {
                        time = reuslt.get("time");
                        orderBy = reuslt.get("orderBy");
                        data.clear();
                        pageNumber = 1;
                        getData();
                    }
                });
                break;
            case R.id.btn2:
                // Which popup opens depends on status: PopLx sets both categoryId and upFeature,
                // while PopLx_no_commit returns only a category number written as text.
                if (typeList != null) {
                    if (status == 0) {
                        PopLx.getInstans(context, typeList, v, new ResponseListener<Map<String, String>>() {
                            @Override
                            public void response( Map<String, String> result) {
                                categoryId = result.get("categoryId");
                                upFeature = result.get("upFeature");
                                data.clear();
                                pageNumber = 1;
                                getData();
                            }
                        });
                    } else {
                        PopLx_no_commit.getInstans(context, typeList, v, new ResponseListener<Integer>() {
                            @Override
                            public void response(Integer result) {
                                categoryId = result + "";
                                data.clear();
                                pageNumber = 1;
                                getData();
                            }
                        });
                    }
                }
                break;
            case R.id.btn3:
                // PopZt receives the current pub; a true or false result turns the pub filter on
                // with that value, and null turns it off.
                PopZt.getInstans(context, v, pub, new ResponseListener<Boolean>() {
                    @Override
                    public void response(Boolean result) {
                        if (result != null) {
                            pub = result;
                            isChoise = true;
                            data.clear();
                            pageNumber = 1;
                            getData();
                        } else {
                            isChoise = false;
                            data.clear();
                            pageNumber = 1;
                            getData();
                        }
                    }
                });

                break;
            case R.id.search:

                // Reloads page 1 with the current search text and search_type.
                data.clear();
                pageNumber = 1;
                getData();
                break;
        }
    }
}
