/*
 * Collects a live-broadcast application from the user and hands it to a bound UploadService for
 * submission. Text fields, two spinners, a public/private radio group, a date dialog and a cover
 * image fill the activity's fields. Two picture grids are each capped at nine images, and
 * administrators are chosen in FenSiActivity; the category spinner is filled from a network call.
 * Camera and album results come back through onActivityResult and are routed by choiseType to the
 * cover or to one of the grids. upload() validates the form and packs it into a map for the
 * service binder, and the service reports progress through a broadcast with action SQzhiBActivity
 * that UploadReceiver turns into dialogs and navigation.
 */
package cn.evnerex.com.midan.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.GAdapter;
import cn.evnerex.com.midan.adapter.QunGlAdapter;
import cn.evnerex.com.midan.bean.LiveGroup;
import cn.evnerex.com.midan.bean.PictureChoise;
import cn.evnerex.com.midan.bean.VideoType;
import cn.evnerex.com.midan.dialog.CalendarDialog;
import cn.evnerex.com.midan.dialog.ConfirmDialog;
import cn.evnerex.com.midan.dialog.PictureWayDialog;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.pop.MenuPop;
import cn.evnerex.com.midan.server.UploadService;
import cn.evnerex.com.midan.utils.BitmapUtils;
import cn.evnerex.com.midan.utils.IMGCrop;
import cn.evnerex.com.midan.utils.MD5Utils;
import cn.evnerex.com.midan.utils.T;
import cn.evnerex.com.midan.utils.logger.Logger;
import cn.evnerex.com.midan.view.ListViewForScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvodex.androidutils.string.DateUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请直播页面
 * <p>
 * 1,封面：拍照或从相册选择，单选，选择后显示
 * 2,分类选择：下拉列表
 * 3,最多直播人数：下拉列表
 * 4,直播时间：点击弹出日历控件
 * 5,公开/私密，选择私密时显示密码输入框，选择公开时不显示
 * 6,群管理员（最多三人）
 * 7,标签，文本输入
 * 8,发布直播申请
 * <p>
 */
public class SQzhiBActivity extends BaseActivity {

    /**
     * Which picture target the next camera or album result goes to: 0 is the cover, 1 is
     * gridView1/data1 and 2 is gridView2/data2. It is set just before PictureWayDialog opens and
     * read in onActivityResult.
     */
    private int choiseType = 0;

    private ImageLoader loader;
    private GridView gridView1;
    private GridView gridView2;
    private GAdapter adapter1;
    private GAdapter adapter2;
    private List<PictureChoise> data1;
    private List<PictureChoise> data2;
    private QunGlAdapter qunGlAdapter;
    private ImageView fmImageView;
    private ImageButton closeIb;
    private TextView dateTv;
    /**
     * Single placeholder entry shown as the add tile. The same instance sits last in both data1
     * and data2, is removed when a list holds nine pictures, and is filtered out before upload.
     */
    private PictureChoise addPic = new PictureChoise(true);
    /**
     * Administrators picked in FenSiActivity. The list is sent to the picker as the current
     * selection, replaced wholesale by its result, and passed to the service as admins.
     */
    private ArrayList<LiveGroup.MemberInfo> qglList = new ArrayList<>();
    private ScrollView scrollView;
    private ListViewForScrollView listViewForScrollView;
    /**
     * Binder from UploadService, assigned in onServiceConnected. upload() calls result on it, so
     * it stays null until the binding made in onCreate connects.
     */
    private UploadService.UploadPic uploadPic_SQZhiBo;
    private UploadService uploadServer;
    private EditText title_edt;
    private EditText intro_edt;
    private EditText pwd_edt;
    private EditText label_edt;
    private EditText url_edt;
    private Spinner categoryId_edt;
    private Spinner num_edt;
    private RadioGroup pub_edt;

    private boolean from_my;
    private boolean pub = true;//true:公开，false：私密
    private String title;
    private String intro;
    private String pwd;
    private String fmPath;
    private String label;
    private String url = "";
    /**
     * Category id sent with the application, as a string. It is set to the first loaded type id
     * and then updated by the category spinner.
     */
    private String categoryId;
    /**
     * Maximum viewer count as a plain number string; it stays 500 until the count spinner reports
     * a selection.
     */
    private String num = "500";
    /**
     * Start time in yyyy-MM-dd HH:mm form. It is set only by the calendar dialog after the
     * not-in-the-past check, and while it is empty upload() refuses to submit.
     */
    private String beginTime;
    private List<VideoType> typeList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts here so the UploadService binder can connect before the user submits. The
        // receiver registered next receives the service's progress broadcasts, and both are
        // released in onDestroy.
        bind();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SQzhiBActivity");
        registerReceiver(uploadReceiver, intentFilter);
        // Decides whether a successful publication returns to MyYGlistActivity or to
        // YGlistActivity.
        from_my = getIntent().getBooleanExtra("from_my", false);
    }

    @Override
    public void findViewById() {
        setContentView(R.layout.activity_sqzhib);
        title_edt = (EditText) findViewById(R.id.sp_title);
        intro_edt = (EditText) findViewById(R.id.sp_jj);
        pwd_edt = (EditText) findViewById(R.id.sp_pwd);
        label_edt = (EditText) findViewById(R.id.sp_bq);
        categoryId_edt = (Spinner) findViewById(R.id.category_spinner);
        num_edt = (Spinner) findViewById(R.id.count_spinner);
        pub_edt = (RadioGroup) findViewById(R.id.pub_rg);
        categoryId_edt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Before the type list has loaded, position + 1 is used as the id. After loading,
                // the id of the VideoType at the same index as the spinner entry is used.
                if (typeList != null && position < typeList.size()) {
                    categoryId = typeList.get(position).getId() + "";
                } else {
                    categoryId = (position + 1) + "";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Replaces the spinner's adapter with server categories asynchronously. The listener above
        // is already installed, so later selections read typeList.
        getTypeList();
        num_edt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] nums = getResources().getStringArray(R.array.spiner_count);
                // Turns a label from the spiner_count array into digits: an entry such as 1万人
                // becomes 10000, and 500人 becomes 500. The 万人 replacement must run before the 人
                // one, or 1万人 would end as 1万.
                num = nums[position].replace("万人", "0000").replace("人", "");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        pub_edt.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The password row is visible only for the private choice. pub mirrors the choice,
                // so upload() knows whether a password is required.
                switch (checkedId) {
                    case R.id.rb1:
                        pub = true;
                        findViewById(R.id.pwd_vi).setVisibility(View.GONE);
                        break;
                    case R.id.rb2:
                        pub = false;
                        findViewById(R.id.pwd_vi).setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        loader = ImageLoader.getInstance();
        fmImageView = (ImageView) findViewById(R.id.sp_fm);
        closeIb = (ImageButton) findViewById(R.id.close_ib1);
        dateTv = (TextView) findViewById(R.id.sp_date_tv);
        gridView1 = (GridView) findViewById(R.id.gv1);
        gridView2 = (GridView) findViewById(R.id.gv2);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        listViewForScrollView = (ListViewForScrollView) findViewById(R.id.lv);
    }

    @Override
    public void initView() {
        data1 = new ArrayList<>();
        data2 = new ArrayList<>();
        // Each grid starts with only the add tile, so the first insert in type1PicChoise or
        // type2PicChoise lands in front of it.
        data1.add(addPic);
        data2.add(addPic);
        gridView1.setAdapter(adapter1 = new GAdapter(context, data1));
        // The second listener records gridView1 as the target (choiseType 1) before opening
        // PictureWayDialog, so the later camera or album result is routed to type1PicChoise.
        adapter1.setCloseListener(new ResponseListener<PictureChoise>() {
            @Override
            public void response(PictureChoise data) {
                closeType1(data);
            }
        }, new ResponseListener<PictureChoise>() {
            @Override
            public void response(PictureChoise data) {
                choiseType = 1;
                PictureWayDialog.getInstance(getSupportFragmentManager());
            }
        });
        gridView2.setAdapter(adapter2 = new GAdapter(context, data2));
        adapter2.setCloseListener(new ResponseListener<PictureChoise>() {
            @Override
            public void response(PictureChoise data) {
                closeType2(data);
            }
        }, new ResponseListener<PictureChoise>() {
            @Override
            public void response(PictureChoise data) {
                choiseType = 2;
                PictureWayDialog.getInstance(getSupportFragmentManager());
            }
        });
        qunGlAdapter = new QunGlAdapter(context, qglList);
        listViewForScrollView.setAdapter(qunGlAdapter);
    }

    @Override
    public void Click(View v) {
        switch (v.getId()) {
            case R.id.menu:
                MenuPop.getInstans(context, v.findViewById(R.id.menu));
                break;
            case R.id.sp_fm:
                // Cover target: the picked picture goes to type0PicChoise.
                choiseType = 0;
                PictureWayDialog.getInstance(getSupportFragmentManager());
                break;
            case R.id.close_ib1:
                // Clearing fmPath makes upload() refuse to submit until a new cover is chosen.
                fmPath = "";
                fmImageView.setImageResource(R.mipmap.pic0);
                closeIb.setVisibility(View.GONE);
                break;
            case R.id.sp_fs:
                Intent intent = new Intent(this, FenSiActivity.class);
                // With three administrators already picked, the picker is not opened. Otherwise
                // the current list is sent as request, and the reply arrives under request code 3.
                if (qglList.size() >= 3) {
                    T.showShort(context, "最多只能添加三名管理员");
                    break;
                }
                intent.putParcelableArrayListExtra("request", qglList);
                startActivityForResult(intent, 3);
                break;
            case R.id.date_ib:
                CalendarDialog calendarDialog = new CalendarDialog();
                calendarDialog.setInitDateAndListner("", "时间选择", new ResponseListener<String>() {
                    @Override
                    public void response(String data) {
                        // The current time is formatted and parsed again, so both sides are
                        // compared at minute precision. At 10:05:40 a pick of 10:05 is accepted
                        // and 10:04 is rejected.
                        if (DateUtils.dateStrToMillis(data, "yyyy-MM-dd HH:mm")
                                < DateUtils.dateStrToMillis(DateUtils.millisToDateStr(System.currentTimeMillis(),
                                "yyyy-MM-dd HH:mm"), "yyyy-MM-dd HH:mm")) {
                            T.showShort(SQzhiBActivity.this, "不能选择当前时间之前的时间");
                            return;
                        }
                        dateTv.setText(data);
                        beginTime = data;
                    }
                });
                calendarDialog.show(getSupportFragmentManager(), "");
                break;
            case R.id.bottom:
                upload();
                break;
        }
    }

    /**
     * Validates title, intro, password (only when private), start time and cover, in that order.
     * It shows a toast for the first missing one and sends nothing.
     */
    private void upload() {
        title = title_edt.getText().toString().trim();
        intro = intro_edt.getText().toString().trim();
        pwd = pwd_edt.getText().toString().trim();
        label = label_edt.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            T.showShort(context, "请输入标题");
        } else if (TextUtils.isEmpty(intro)) {
            T.showShort(context, "请输入简介");
        } else if (!pub && TextUtils.isEmpty(pwd)) {
            T.showShort(context, "请输入密码");
        } else if (TextUtils.isEmpty(beginTime)) {
            T.showShort(context, "请选择直播时间");
        } else if (TextUtils.isEmpty(fmPath)) {
            T.showShort(context, "请选择封面");
        } else {
            HashMap<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("intro", intro);
            map.put("pub", pub);
            map.put("pwd", pwd);
            map.put("cover", fmPath);
            map.put("label", label);
            map.put("num", num);
            map.put("categoryId", categoryId);
            // Merges both grids into one image list without the add tile. data1 is copied minus
            // addPic, data2 is appended, and the final remove drops the addPic that data2 still
            // carries: with data1 [a, add] and data2 [b, add], tem ends as [a, b].
            ArrayList<PictureChoise> tem = new ArrayList<>();
            if (data1.contains(addPic)) {
                tem.clear();
                tem.addAll(data1);
                tem.remove(addPic);
            } else {
                tem.clear();
                tem.addAll(data1);
            }
            tem.addAll(data2);
            tem.remove(addPic);
            map.put("image", tem);
            map.put("beginTime", beginTime);
            map.put("admins", qglList);
            // Hands the map to the service binder. This needs the binding to have connected,
            // because uploadPic_SQZhiBo is assigned only in onServiceConnected.
            uploadPic_SQZhiBo.result(map);
            // Blocks repeat submission; only a result 2 broadcast makes the button clickable
            // again.
            findViewById(R.id.bottom).setClickable(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A handled case that succeeds breaks out to the super call, while a cancelled or empty
        // result returns early and skips it. Any other request code goes straight to super.
        switch (requestCode) {
            case IMGCrop.REQUEST_CAMERA:
                if (resultCode == RESULT_OK && IMGCrop.imageUriFromCamera != null) {
                    // The picture's location comes from IMGCrop.imageUriFromCamera rather than
                    // from the returned Intent.
                    String path = BitmapUtils.getRealFilePath(context, IMGCrop.imageUriFromCamera);
                    switch (choiseType) {
                        case 0:
                            type0PicChoise(path);
                            break;
                        case 1:
                            type1PicChoise(path);
                            break;
                        case 2:
                            type2PicChoise(path);
                            break;
                    }
                    break;
                }
                return;
            case IMGCrop.REQUEST_ALBUM:
                if (resultCode == RESULT_OK && data != null) {
                    String albumPath = BitmapUtils.getRealFilePath(context, data.getData());
                    switch (choiseType) {
                        case 0:
                            type0PicChoise(albumPath);
                            break;
                        case 1:
                            type1PicChoise(albumPath);
                            break;
                        case 2:
                            type2PicChoise(albumPath);
                            break;
                    }
                    break;
                }
                return;
            case 3:
                if (resultCode == RESULT_OK && data != null) {
                    // Replaces the administrator list with FenSiActivity's result rather than
                    // appending to it.
                    ArrayList<LiveGroup.MemberInfo> tem = data.getParcelableArrayListExtra("result");
                    qglList.clear();
                    qglList.addAll(tem);
                    qunGlAdapter.notifyDataSetChanged();
                    break;
                }
                return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void type0PicChoise(String path) {
        fmPath = path;
        loader.displayImage("file://" + fmPath, fmImageView);
        closeIb.setVisibility(View.VISIBLE);
    }

    private void type1PicChoise(String path) {
        // The scroll offset is saved and restored so the ScrollView returns to where the user was
        // after the grid refresh.
        int scroll = scrollView.getScrollY();
        if (data1.size() >= 1) {
            // Inserts before the last entry, which is the add tile while the grid has room: [add]
            // becomes [p1, add].
            data1.add(data1.size() - 1, new PictureChoise(path));
        } else {
            data1.add(new PictureChoise(path));
        }
        // Ten entries means nine pictures plus the add tile, so the tile is removed and the grid
        // is capped at nine pictures.
        if (data1.size() > 9) {
            data1.remove(addPic);
        }
        adapter1.notifyDataSetChanged();
        scrollView.smoothScrollTo(0, scroll);
    }

    private void type2PicChoise(String path) {
        int scroll = scrollView.getScrollY();
        // Same rules as type1PicChoise, applied to data2 and adapter2.
        if (data2.size() >= 1) {
            data2.add(data2.size() - 1, new PictureChoise(path));
        } else {
            data2.add(new PictureChoise(path));
        }
        if (data2.size() > 9) {
            data2.remove(addPic);
        }
        adapter2.notifyDataSetChanged();
        scrollView.smoothScrollTo(0, scroll);
    }

    private void closeType1(PictureChoise pc) {
        int scroll = scrollView.getScrollY();
        // A full grid (nine pictures, no add tile) gets the tile back before the removal. Removing
        // one of nine pictures therefore leaves eight pictures followed by the add tile.
        if (data1.size() == 9 && !data1.contains(addPic)) {
            data1.add(addPic);
        }
        data1.remove(pc);
        adapter1.notifyDataSetChanged();
        scrollView.smoothScrollTo(0, scroll);
    }

    private void closeType2(PictureChoise pc) {
        int scroll = scrollView.getScrollY();
        // Same restore-then-remove order as closeType1, applied to data2.
        if (data2.size() == 9 && !data2.contains(addPic)) {
            data2.add(addPic);
        }
        data2.remove(pc);
        adapter2.notifyDataSetChanged();
        scrollView.smoothScrollTo(0, scroll);
    }

    /**
     * Loads categories from the server and fills the category spinner with their names, keeping
     * typeList index-aligned with spinner positions. The tic parameter comes from
     * MD5Utils.getTic().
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
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                            // Only ret 1 is parsed as a data array; any other value shows the
                            // server's msg and leaves the spinner unchanged.
                            if (object.getInt("ret") == 1) {
                                String data = object.getString("data");
                                data.toString();
                                typeList = new Gson().fromJson(data, new TypeToken<List<VideoType>>() {
                                }.getType());
                                String[] args = new String[typeList.size()];
                                for (int i = 0; i < typeList.size(); i++) {
                                    args[i] = typeList.get(i).getName();
                                }

                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(SQzhiBActivity.this,
                                        android.R.layout.simple_spinner_item, args);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                categoryId_edt.setAdapter(adapter);
                                // Makes the default category the first entry, matching the
                                // spinner's initial selection.
                                categoryId = typeList.get(0).getId() + "";
                            } else {
                                T.showShort(context, object.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // A malformed response is only printed; typeList and the spinner stay
                            // as they were.
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void bind() {
        Intent intent = new Intent(context, UploadService.class);
        intent.putExtra("flag", 1);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is both the submission entry point and the source of the service instance
            // kept in uploadServer.
            uploadPic_SQZhiBo = ((UploadService.UploadPic) service);
            uploadServer = uploadPic_SQZhiBo.getServer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only uploadServer is cleared here; uploadPic_SQZhiBo keeps its last value.
            uploadServer = null;
        }
    };
    private UploadReceiver uploadReceiver = new UploadReceiver();

    public class UploadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Status codes from the service: 1 shows a progress dialog, and 2 dismisses it and
            // re-enables the submit button. 3 reports that the application awaits review and
            // closes on confirmation, and 4 means the preview was published with the given vid. A
            // missing extra reads as 0 and does nothing.
            switch (intent.getIntExtra("result", 0)) {
                case 1:
                    dialogShow("正在提交申请……");
                    break;
                case 2:
                    dialogCancle();
                    findViewById(R.id.bottom).setClickable(true);
                    break;
                case 3:
                    dialogCancle();
                    new ConfirmDialog(context).getInstens("你的申请已提交审核", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    break;
                case 4:
                    dialogCancle();
                    final String vid = intent.getStringExtra("vid");
                    // When the start time is at most one minute (60000 ms) away, or already past,
                    // the user is offered to go live at once. A beginTime of 10:00 checked at
                    // 09:59:30 leaves 30000 ms and shows the prompt.
                    if (DateUtils.dateStrToMillis(beginTime, "yyyy-MM-dd HH:mm") -
                            System.currentTimeMillis() <= 1000 * 60) {
                        new ConfirmDialog(SQzhiBActivity.this).getInstens("现在已经很接近直播时间了哦，是否现在开始直播？",
                                "是", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Opens ZhiBoActivity with the vid; this screen closes
                                        // after either answer.
                                        Intent intent = new Intent(SQzhiBActivity.this, ZhiBoActivity.class);
                                        intent.putExtra("vid", vid);
                                        startActivity(intent);
                                        finish();
                                    }
                                }, "否", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (from_my) {
                                            startToClass(MyYGlistActivity.class);
                                        } else {
                                            startToClass(YGlistActivity.class);
                                        }
                                        finish();
                                    }
                                });
                        // Breaks so the plain success dialog below is not shown as well.
                        break;
                    }
                    // The start time is more than a minute away, so publication is confirmed and
                    // the user goes to the preview list chosen by from_my.
                    new ConfirmDialog(context).getInstens("预告发布成功！您可以在我的预告中进行查看", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (from_my) {
                                startToClass(MyYGlistActivity.class);
                            } else {
                                startToClass(YGlistActivity.class);
                            }
                            finish();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the binding and receiver registration made in onCreate before the activity is
        // torn down.
        unbindService(conn);
        unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }
}
