/*
 * Shows two lists of entries for one topic: one from a zan-list request and one from a
 * comment-list request, with two tab buttons choosing which list the ListView shows. update opens
 * a progress dialog and starts loadZan on a background thread, which hands its response to
 * PublicUtils.handleResponse with mHandler and index 0. mHandler's arg1 0 branch parses that data
 * into zanList and starts loadComment; its arg1 1 branch dismisses the dialog, parses commentList
 * and binds the list for the current tab. The type field (0 comments, 1 zan) is shared by the tab
 * handlers, the row click listener and checked.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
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

public class ZanSpaceActivity extends MiDanActivity {
	
	Button normal_user_btn,agent_user_btn;
	LinearLayout normal_user_line_ll,agent_user_line_ll;
	ListView zan_lv;
	ArrayList<Zan> commentList,zanList;
	/**
	 * type starts at 0, so the comment tab is the active one on first load; tid comes from the
	 * launching intent.
	 */
	int type,tid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		context = this;
		// When the launching intent has no "tid" extra, -1 is sent as the tid parameter of both
		// list requests.
		tid = getIntent().getIntExtra("tid", -1);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onRestart() {
		
		super.onRestart();
		// Coming back to this activity, for example from the detail screen, reloads both lists
		// from the server.
		update();
	}
	
	@Override
	protected void initWidget() {
		
		setContentView(R.layout.activity_space_zan);
		
		normal_user_btn = (Button)findViewById(R.id.normal_user_btn);
		normal_user_line_ll = (LinearLayout)findViewById(R.id.normal_user_line_ll);
		agent_user_btn = (Button)findViewById(R.id.agent_user_btn);
		agent_user_line_ll = (LinearLayout)findViewById(R.id.agent_user_line_ll);
		zan_lv = (ListView)findViewById(R.id.zan_lv);
	}

	@Override
	protected void handleWidget() {
		
		zan_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(
            		AdapterView<?> parent, 
            		View view, 
            		int position, 
            		long id) {
                Bundle bundle = new Bundle();
                int bid = -1;
                // position indexes whichever list the current tab bound to the adapter, so type
                // must match the list the adapter was given.
                if (type == 0) {
                	bid = commentList.get(position).bid;
                }
                else {
                	bid = zanList.get(position).bid;
                }
                bundle.putInt("id", bid);
                ActivityUtils.startActivity(context,SpaceDetailActivity.class,
                                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,bundle);
                // checked reads type on its own thread when that thread runs, not at click time,
                // to pick the read endpoint.
                checked(type == 0 ? commentList.get(position).bid : zanList.get(position).bid);
            }
        });
	}

	@Override
	protected void fetchData() {
		
		update();
	}
	
	private void update() {
		
		startProgressDialog(R.string.loading);
		
		loadZan();
	}
	
	// arg1 0: zan list loaded, then the comment list is requested; arg1 1: comment list loaded
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);
			
			if (msg.arg1 == 0) {
				
				String data = (String)msg.obj;
				zanList = parseZanData(data);
				
				// The comment request starts only after the zan response is parsed, so the two
				// requests never overlap and each reload sets zanList before commentList.
				loadComment();
			}
			else if (msg.arg1 == 1) {
				
				dismissProgressDialog();
				
				String data = (String)msg.obj;
				commentList = parseZanData(data);
				
				// 重新加载后仍显示当前标签的列表
				if ((type == 0 ? commentList : zanList) != null) {
					// If the current tab's list parsed to null, the previous adapter is left in
					// place.
					ZanListAdapter zanListAdapter = new ZanListAdapter(context, type == 0 ? commentList : zanList);
					zan_lv.setAdapter(zanListAdapter);
				}
			}
		}
	};
	
	private void loadZan() {
		
		Runnable r = new Runnable(){

			@Override
			public void run() {
				
				String url = "https://sns.example/cgi-bin/topic_message_zan_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				
				params.add(new NameValuePair("tid", ""+tid));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
				
				params.add(new NameValuePair("uid", ""+MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				// Index 0 here matches the arg1 0 branch of mHandler, which goes on to load
				// comments.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
			
		};
		new Thread(r).start();
	}
	
	private void loadComment() {
		
		Runnable r = new Runnable(){

			@Override
			public void run() {
				
				String url = "https://sns.example/cgi-bin/topic_message_comment_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
	
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				
				params.add(new NameValuePair("tid", ""+tid));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
				
				params.add(new NameValuePair("uid", ""+MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				// Index 1 matches the final arg1 1 branch, which ends the loading chain.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
			}
			
		};
		new Thread(r).start();
	}
	
	public void back(View v) {
		
		finish();
	}
	
	public void comment(View v) {
		
		// Switches only when this tab is not already active and its list has loaded, so a null
		// commentList keeps the zan tab showing.
		if (type != 0 && commentList != null) {
			type = 0;
			normal_user_btn.setTextColor(getResources().getColor(R.color.grey_green));
			normal_user_line_ll.setVisibility(View.VISIBLE);
			
			agent_user_btn.setTextColor(getResources().getColor(R.color.black));
			agent_user_line_ll.setVisibility(View.GONE);
			
			ZanListAdapter zanListAdapter = new ZanListAdapter(context, commentList);
			zan_lv.setAdapter(zanListAdapter);
		}
	}

	public void zan(View v) {
		
		// Same guard as comment: a null zanList leaves the comment tab active.
		if (type != 1 && zanList != null) {
			type = 1;
			normal_user_btn.setTextColor(getResources().getColor(R.color.black));
			normal_user_line_ll.setVisibility(View.GONE);
			
			agent_user_btn.setTextColor(getResources().getColor(R.color.grey_green));
			agent_user_line_ll.setVisibility(View.VISIBLE);
			
			ZanListAdapter zanListAdapter = new ZanListAdapter(context, zanList);
			zan_lv.setAdapter(zanListAdapter);
		}
	}
	
	/**
	 * Reads the "dataList" value as a string and lets Gson turn it into Zan objects. getString
	 * also returns an array value as its JSON text, so {"dataList":[...]} parses too. Malformed
	 * JSON or a missing key is caught and logged, and null is returned.
	 */
	private ArrayList<Zan> parseZanData(String data) {
		
		ArrayList<Zan> dataList = null;
		
		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
				
				String dataListStr = dataObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Zan>>() {}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		}
		catch (Exception e) {
			DebugUtils.printException(e);
		}
		
		return dataList;
	}
	
	/**
	 * Marks the tapped entry as read with a background POST; the response is not used and nothing
	 * on screen changes.
	 */
	private void checked(final int id) {
		
		Runnable r = new Runnable(){

			@Override
			public void run() {
				
				String url;
				if (type == 0) {
					// type 0 (comment tab) posts to the comment read endpoint; any other value
					// posts to the zan read endpoint.
					url = "https://sns.example/cgi-bin/topic_comment_read";
				}
				else {
					url = "https://sns.example/cgi-bin/topic_zan_read";
				}
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				
				params.add(new NameValuePair("id", ""+id));
				DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
				
				NetworkUtils.httpRequest(context, url, "POST", params);
			}
			
		};
		new Thread(r).start();
	}

}
