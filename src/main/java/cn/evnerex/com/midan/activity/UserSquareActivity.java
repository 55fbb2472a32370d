/*
 * Shows one member's square posts in a list and lets the viewer open, delete or like them. Each
 * network call (list, delete, like) runs on a new background thread. It posts a form request, then
 * hands the result to PublicUtils.handleResponse together with mHandler and a code (0, 8 or 100),
 * and mHandler switches on msg.arg1. A list load (0) rebuilds the adapter from parsed JSON, while
 * the delete (8) and like (100) codes just call update() to reload. squareList is shared between
 * the handler that fills it and the click listeners that index into it by position.
 */
package cn.evnerex.com.midan.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.SquareListAdapter;
import cn.evnerex.com.midan.data.Square;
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

/**
 * 用户广场
 *
 */
public class UserSquareActivity extends MiDanActivity {
	
	ListView square_lv;
	
	/**
	 * Member whose square is listed, read from the intent extra "uid" with -1 when absent;
	 * update() sends it as uid while MiDanApp.uid goes as fuid.
	 */
	int uid;
	
	/**
	 * Replaced on every list load; click positions index straight into it, so it must match the
	 * adapter currently set on square_lv.
	 */
	ArrayList<Square> squareList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		// context and uid are assigned before super.onCreate so they are already set for anything
		// the parent class runs during its own onCreate.
		uid = getIntent().getIntExtra("uid", -1);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_user_square);
		square_lv = (ListView) findViewById(R.id.square_lv);
	}
	
	@Override
	protected void handleWidget() {
		square_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putInt("id", squareList.get(position).id);
				// FLAG_ACTIVITY_REORDER_TO_FRONT brings an already running detail activity forward
				// instead of stacking a second copy.
				ActivityUtils.startActivity(context, SquareDetailActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
			}
			
		});
		
		square_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, final int position, long id) {
				final Dialog dialog = new Dialog(context, R.style.transparent_dialog_style);
				dialog.setContentView(R.layout.dialog_group_operation);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();

				TextView opnion_one_tv = (TextView) dialog.findViewById(R.id.opnion_one_tv);
				opnion_one_tv.setText("删除广场");
				opnion_one_tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// position was captured as final when the long press happened, so the
						// delete targets the item that was pressed.
						release(squareList.get(position).id);
					}
					
				});
				
				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
				return true;
			}
			
		});
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Code 0 carries the list JSON string in obj; 99 carries a post id in arg2 and its
			// like state in obj; 100 (after a like) and 8 (after a delete) both just reload.
			if(msg.arg1 == 0){
                // In this class only this branch dismisses the progress dialog, so the dialogs
                // opened by release() and like() close when their follow-up reload arrives here.
                dismissProgressDialog();
                String data = (String) msg.obj;
                squareList = parseSquareData(data);
                
                if(squareList != null && squareList.size() > 0){
                    SquareListAdapter squareListAdapter = new SquareListAdapter(context, squareList,mHandler);                    	                    	
                    square_lv.setAdapter(squareListAdapter);
                }else{                	
                    SquareListAdapter squareListAdapter = new SquareListAdapter(context, squareList,mHandler);
                    square_lv.setAdapter(squareListAdapter);
                }
            } else if(msg.arg1 == 99){
            	int id = msg.arg2;
            	// The unboxing cast needs obj to be an Integer; any other type throws here.
            	int isZan = (Integer) msg.obj;
            	like(id,isZan);
            } else if(msg.arg1 == 100){
                update();
            } else if(msg.arg1 == 8){
            	update();
            }
		}
		
	};
	
	/**
	 * 删除广场
	 */
	private void release(final int id){
        // No dialog is dismissed in this method; it stays up until the reload triggered by code 8
        // lands in the code-0 branch.
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable(){

            @Override
            public void run() {
                String url = "https://sns.service.example/cgi-bin/square_delete";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("id", id+""));
                DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 8);
            }
            
        };
        //启动线程
        new Thread(r).start();
        
    }
	
	/**
	 * 获取用户广场列表
	 */
	@Override
	protected void fetchData() {
		startProgressDialog(R.string.loading);
		// update() shows no dialog itself, so the first load opens one here; later reloads reuse
		// the dialog opened by release() or like().
		update();
	}
	
	private void update(){
        Runnable r = new Runnable(){

            @Override
            public void run() {
                String url = "https://sns.service.example/cgi-bin/member_square_list";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("uid", uid+""));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + uid);
                params.add(new NameValuePair("fuid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param fuid: " + MiDanApp.uid);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
            }
        };
        //启动线程
        new Thread(r).start();
	}
	
	private void like(final int id,final int isZan){
        startProgressDialog(R.string.loading);
        Runnable r = new Runnable(){

            @Override
            public void run() {
                String url = "https://sns.service.example/cgi-bin/square_zan";
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String tic = PublicUtils.createTic();
                params.add(new NameValuePair("tic", tic));
                DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
                params.add(new NameValuePair("uid", MiDanApp.uid));
                DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
                params.add(new NameValuePair("id", id + ""));
                DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
                // Toggles the like: isZan 1 sends type 2, and any other value (for example 0)
                // sends type 1.
                int type = isZan==1?2:1;
                params.add(new NameValuePair("type", type + ""));
                DebugUtils.printMessage("MiDan", "Http Request param type: " + type);
                RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
                PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 100);
            }
            
        };
        //启动线程
        new Thread(r).start();
	}
	
	public void back(View v){
		finish();
	}
	
	/**
	 * 解析用户广场数据
	 */
	private ArrayList<Square> parseSquareData(String data) {
		ArrayList<Square> dataList = new ArrayList<Square>();
		try {
			JSONObject squareObj = new JSONObject(data);
			if (squareObj != null) {
				// Only the "dataList" field is used; it is read as a string and handed to Gson as
				// a JSON array of Square.
				String dataListStr = squareObj.getString("dataList");
				
				Type dataListType = new TypeToken<ArrayList<Square>>() {}
						.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		// If anything above throws, the empty list created at the top is returned, and the handler
		// then sets an empty adapter.
		return dataList;
	}

}
