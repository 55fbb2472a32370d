/*
 * Shows a paged, filterable list of broadcast videos fetched by form POST, and routes a tapped row
 * to a player screen. findViewById builds the views and the empty backing list, then initView
 * attaches the adapter and starts the category and first-page requests. Every filter, search or
 * pull-down handler clears data and sets pageNumber to 1 before calling getData, which sends the
 * current filter fields and appends the parsed page. The status field drives the row layout, the
 * player chosen and the category popup. typeList must have arrived before the category filter can
 * open.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.finalteam.galleryfinal.utils.StringUtils;
import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.CommonAdapter;
import cn.evnerex.com.midan.adapter.ViewHolder;
import cn.evnerex.com.midan.bean.DVideoInfo;
import cn.evnerex.com.midan.bean.UserData;
import cn.evnerex.com.midan.bean.VideoType;
import cn.evnerex.com.midan.dialog.PwdDialog;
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

public class ZBlistActivity extends BaseActivity {

    /**
     * When "end", rows show upload state, taps open PlayerDActivity and btn2 opens PopLx. Any
     * other value shows the begin time, checks access before PlayerZActivity and opens
     * PopLx_no_commit. getData sends it as "status" when it is non-empty.
     */
    private String status = "under";

    /**
     * Sent as "pub" only while isChoise is true; isChoise false means no visibility filter at all.
     */
    private boolean pub = true;
    private boolean isChoise = false;
    /**
     * Filter values from the popups; getData omits each empty one, and also omits categoryId when
     * it is "-1".
     */
    private String time = "";
    private String categoryId = "";
    private String orderBy = "";
    private String keyValue = "";
    /**
     * 1-based page index; getData does not reset it, so each caller sets or increments it first.
     */
    private int pageNumber = 1;
    private String upFeature = "";

    /**
     * Null until getTypeList succeeds; btn2 does nothing while it is null.
     */
    private List<VideoType> typeList;


    @Override
    public void findViewById() {
        // The layout must be inflated before any of the lookups below can find their views.
        setContentView(R.layout.activity_zblist);
        findViewById(R.id.edit).setVisibility(View.VISIBLE);
        Button commit_btn = (Button) findViewById(R.id.commit_btn);
        // The label follows userType; values other than 1 or 2 keep the layout's own text. Click
        // switches on the same values to pick the action.
        switch (MiDanApp.userType){
            case 1:
                commit_btn.setText("申请主播");
                break;
            case 2:
                commit_btn.setText("发布预告");
                break;
        }
        loader = ImageLoader.getInstance();
        listView = (PullToRefreshListView) findViewById(R.id.lv);
        // The adapter built in initView wraps this list, so it has to exist first.
        data = new ArrayList<>();
    }

    @Override
    public void initView() {
        // Each row is bound to one DVideoInfo from data and is rebound on every
        // notifyDataSetChanged.
        listView.setAdapter(adapter = new CommonAdapter<DVideoInfo>(this.context, data, R.layout.content_sp_lv) {
            @Override
            public void convert(ViewHolder helper, final DVideoInfo item) {

                loader.displayImage(item.getUpic(), (ImageView) helper.getView(R.id.userImg));
                loader.displayImage(item.getCover(), (ImageView) helper.getView(R.id.video_img));

                helper.setText(R.id.userName,item.getUname());

                LinearLayout ratingBar = (LinearLayout) helper.getView(R.id.ratingbar);
                // Row views are recycled, so level icons from the previously bound item are
                // removed before this item's levels are added.
                ratingBar.removeAllViews();
                for (String level : item.getLevelList()) {
                    ratingBar.addView(PublicUtils.createLevelImage(context, level));
                }

                helper.setText(R.id.title, item.getTitle());
                helper.setText(R.id.content, item.getIntro());
                helper.setText(R.id.lable,"标签："+item.getLabel());
                helper.setText(R.id.ago,item.getAgo());

                helper.setText(R.id.share, "分享(" + item.getShareNum() + ")");
                helper.setText(R.id.pl, "评论(" + item.getCommentNum() + ")");
                helper.setText(R.id.zan, "赞(" + item.getZanNum() + ")");

                View suoView = helper.getView(R.id.suo);

                // A locked item opens the password dialog, and goTo runs only after the dialog
                // reports through its listener. Both branches replace the click listener so a
                // recycled row never keeps the previous item's behaviour.
                if(!item.isPub()){
                    suoView.setVisibility(View.VISIBLE);
                    helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PwdDialog.getInstens(getSupportFragmentManager(), item.getID()+"", new ResponseListener<String>() {
                                @Override
                                public void response(String data) {
                                    goTo(item);
                                }
                            });
                        }
                    });
                }else{
                    suoView.setVisibility(View.GONE);
                    helper.getConvertView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goTo(item);
                        }
                    });
                }

                helper.getView(R.id.point).setVisibility(View.GONE);
                View updateView = helper.getView(R.id.isUpdate);
                View bottomView = helper.getView(R.id.bottom_view);

                View bottomLine = helper.getView(R.id.bottomline);
                TextView begintime_tv = (TextView) helper.getView(R.id.begintime_tv);

                // Finished broadcasts show the upload row instead of the begin time. An upFeature
                // of 1 selects the uploaded label, and any other value selects the not-uploaded
                // label.
                if(status.equals("end")){
                    updateView.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.VISIBLE);
                    bottomLine.setVisibility(View.VISIBLE);
                    helper.getView(R.id.begintime_vi).setVisibility(View.GONE);

                    if(item.getUpFeature() == 1){
                        helper.setText(R.id.status_update,"已上传");
                    }else{
                        helper.setText(R.id.status_update,"未上传");
                    }
                }else{
                    updateView.setVisibility(View.GONE);
                    bottomView.setVisibility(View.GONE);
                    bottomLine.setVisibility(View.GONE);
                    helper.getView(R.id.begintime_vi).setVisibility(View.VISIBLE);
                    begintime_tv.setText(item.getBeginTime());
                }

            }
        });
        // The type and list requests run independently; the list does not wait for categories.
        getTypeList();
        getData();

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down restarts from page 1 with an empty list. Pull-up appends the next
                // page: after pages 1 and 2 are shown, it requests page 3 and adds its items
                // below.
                data.clear();
                pageNumber = 1;
                getData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageNumber += 1;
                getData();
            }
        });
    }

    /**
     * Opens the right player for a tapped item. Finished broadcasts go to PlayerDActivity with
     * only the id. Otherwise a logged-out user goes to LoginActivity. The item's own creator (uid
     * equal to cuid) opens PlayerZActivity directly. Anyone else first asks the server whether
     * viewing is allowed.
     */
    private void goTo(final DVideoInfo item){
            if(status.equals("end")){
                Intent intent = new Intent(context,PlayerDActivity.class);
                intent.putExtra("vid",item.getID());
                startActivity(intent);
            }else if(!StringUtils.isEmpty(MiDanApp.uid)){
                if(MiDanApp.uid.equals(item.getCuid())){
                    Intent intent = new Intent(context,PlayerZActivity.class);
                    intent.putExtra("vid",item.getID());
                    // This branch runs only when status is not "end", so isEnd carries false.
                    intent.putExtra("isEnd",status.equals("end"));
                    intent.putExtra("isUpFeature",item.getUpFeature() == 1);
                    startActivity(intent);
                }else{
                    // The player opens only when the server reports success; otherwise its message
                    // is shown and the user stays on the list.
                    OkHttpUtils.post().url("https://sns.service.example/cgi-bin/look_video_valid").addParams("tic",MD5Utils.getTic())
                            .addParams("uid",MiDanApp.uid).addParams("vid",item.getID()+"").build().execute(new UserDataCallback() {
                        @Override
                        public void onError(Call call, Exception e) {
                            T.showShort(context,getString(R.string.net_err)+e.getMessage());
                        }

                        @Override
                        public void onResponse(UserData response) {
                            if(response.isSuccess()){
                                Intent intent = new Intent(context,PlayerZActivity.class);
                                intent.putExtra("vid",item.getID());
                                intent.putExtra("isEnd",status.equals("end"));
                                intent.putExtra("isUpFeature",item.getUpFeature() == 1);
                                startActivity(intent);
                            }else{
                                T.showShort(context,response.getMsg());
                            }
                        }
                    });
                }
            }else{
                startToClass(LoginActivity.class);
            }
    }

    @Override
    public void Click(View v) {
        // Dispatches every clickable view; each filter case stores its popup result and reloads
        // from page 1.
        switch (v.getId()) {
            case R.id.menu:
                MenuPop.getInstans(context, v.findViewById(R.id.menu));
                break;
            case R.id.commit_btn:
                // User type 1 goes to the application screen. Type 2 is checked by the server
                // behind a progress dialog and opens SQzhiBActivity only on success. Type 3 gets
                // an under-review notice, and other types do nothing.
                switch (MiDanApp.userType){
                    case 1:
                        startToClass(SQzhuBActivity.class);
                        break;
                    case 2:
                        dialogShow("");
                        OkHttpUtils.post().url("https://sns.service.example/cgi-bin/anchor_level_valid").addParams("tic",MD5Utils.getTic()).addParams("uid",MiDanApp.uid).build()
                                .execute(new UserDataCallback() {
                                    @Override
                                    public void onError(Call call, Exception e) {
                                        T.showShort(context,getString(R.string.net_err));
                                        // The progress dialog is dismissed in both callbacks so it
                                        // never stays on screen after the request ends.
                                        dialogCancle();
                                    }

                                    @Override
                                    public void onResponse(UserData response) {
                                        dialogCancle();
                                        if(response.isSuccess()){
                                            startToClass(SQzhiBActivity.class);
                                        }else{
                                            T.showShort(context,response.getMsg());
                                        }
                                    }
                                });
                        break;
                    case 3:
                        T.showShort(context,"主播审核中");
                    break;
                }
                break;

            case R.id.btn1:
                // The sort popup returns a map whose "time" and "orderBy" entries replace the
                // current sort filters.
                PopPx.getInstans(context, v, new ResponseListener<Map<String,String>>() {
                    @Override
                    public void response(Map<String,String> reuslt) {
                        time = reuslt.get("time");
                        orderBy = reuslt.get("orderBy");
                        data.clear();
                        pageNumber = 1;
                        getData();
                    }
                });
                break;
            case R.id.btn2:
                // Ignored until categories have loaded. The "end" popup returns both categoryId
                // and upFeature. The other popup returns an integer id stored as text, where -1 is
                // left out of the request by getData.
                if(typeList != null){
                    if (status.equals("end")) {
                        PopLx.getInstans(context, typeList, v, new ResponseListener<Map<String, String>>() {
                            @Override
                            public void response(Map<String, String> result) {
                                categoryId = result.get("categoryId");
                                upFeature = result.get("upFeature");
                                data.clear();
                                pageNumber = 1;
                                getData();
                            }
                        });
                    }else{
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
                // The popup gets the current pub value. A null result turns the visibility filter
                // off but keeps pub for next time, and a non-null result sets pub and turns the
                // filter on.
                PopZt.getInstans(context, v, pub, new ResponseListener<Boolean>() {
                    @Override
                    public void response(Boolean result) {
                        if (result != null) {
                            pub = result;
                            isChoise = true;
                            data.clear();
                            pageNumber = 1;
                            getData();
                        }else{
                            isChoise = false;
                            data.clear();
                            pageNumber = 1;
                            getData();
                        }
                    }
                });
                break;
            case R.id.btn_yugao_btn:
                startToClass(YGlistActivity.class);
                break;
            // Both search views just reload from page 1; getData reads the keyword from the edit
            // field itself.
            case R.id.search_select_ll:
            case R.id.search:
                data.clear();
                pageNumber = 1;
                getData();
                break;
        }
    }

    private CommonAdapter<DVideoInfo> adapter;
    private List<DVideoInfo> data;
    private PullToRefreshListView listView;
    private ImageLoader loader;

    /**
     * Builds one page request from the current filter fields and appends the result to data. The
     * immediate notify makes a list emptied by the caller show as empty while the request runs.
     */
    void getData() {
        dialogShow("");
        adapter.notifyDataSetChanged(); // callers may have just emptied data

        // The keyword is read at request time, so a later pull-up uses whatever text is in the
        // field then, not the text used for page 1.
        keyValue = ((EditText) findViewById(R.id.edit))
                .getText().toString();

        PostFormBuilder postFormBuilder = OkHttpUtils.post().url("https://sns.service.example/cgi-bin/broad_cast_list").addParams("tic", MD5Utils.getTic()).addParams("pageNumber", pageNumber + "");

        // Only filters that are set are added, so an unset filter is absent rather than sent
        // empty.
        if(!categoryId.equals("") && !categoryId.equals("-1")) postFormBuilder.addParams("categoryId", categoryId);
        if(isChoise) postFormBuilder.addParams("pub",pub + "");
        if(!time.equals("")) postFormBuilder.addParams("time", time);
        if(!orderBy.equals("")) postFormBuilder.addParams("orderBy", orderBy);
        if(!keyValue.equals("")) postFormBuilder.addParams("keyValue", keyValue);
        if(!status.equals("")) postFormBuilder.addParams("status", status);
        if(!upFeature.equals("")) postFormBuilder.addParams("upFeature", upFeature);

        // Both callbacks end the pull-to-refresh animation and dismiss the dialog, whatever the
        // outcome.
        postFormBuilder.build().execute(new UserDataCallback() {
            @Override
            public void onError(Call call, Exception e) {
                listView.onRefreshComplete();
                T.showShort(context, getString(R.string.net_err)+e.getMessage());
                dialogCancle();
            }

            @Override
            public void onResponse(UserData response) {
                listView.onRefreshComplete();
                dialogCancle();
                if (response.isSuccess()) {
                    try {
                        // The page's items are under "dataList" and are appended after any pages
                        // already loaded.
                        String videoList = response.getJSONObject().getString("dataList");
                        List<DVideoInfo> videoInfoList = new Gson().fromJson(videoList, new TypeToken<List<DVideoInfo>>() {}.getType());

                        data.addAll(videoInfoList);
                        adapter.notifyDataSetChanged();

                        // 15 items per page; stop pull-up paging once all items are loaded
                        if ((pageNumber * 15) >= response.getJSONObject().getInt("totalCount")) {

                            // With 15 items per page and a totalCount of 40, page 2 gives 30 < 40
                            // and keeps both directions, while page 3 gives 45 >= 40 and leaves
                            // only pull-down.
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    } catch (JSONException e) {
                        // A missing "dataList" appends nothing. A missing "totalCount" leaves the
                        // items appended but the pull mode unchanged. Either way the error is only
                        // printed.
                        e.printStackTrace();
                    }
                } else {
                    T.showShort(context, response.getMsg());
                }
            }
        });
    }

    /**
     * Loads the category list once into typeList when "ret" is 1 and shows the server message
     * otherwise. On any failure typeList stays null, which keeps the category filter disabled.
     */
    void getTypeList() {
        OkHttpUtils.post().url("https://sns.service.example/cgi-bin/type_list").addParams("tic", MD5Utils.getTic()).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {
                T.showShort(context, getString(R.string.net_err)+e.getMessage());
            }

            @Override
            public void onResponse(String response) {
                Logger.e(response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("ret") == 1) {
                        String data =  object.getString("data");
                        data.toString();
                        typeList = new Gson().fromJson(data, new TypeToken<List<VideoType>>() {}.getType());
                    }else{
                        T.showShort(context, object.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
