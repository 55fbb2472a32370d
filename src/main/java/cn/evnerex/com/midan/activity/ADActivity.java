/*
 * Shows a list of ads fetched from the square_ad_list endpoint and opens the tapped ad's link in
 * WebPageActivity. fetchData shows a progress dialog and sends a tic-signed POST request on a
 * worker thread. PublicUtils.handleResponse passes the reply to mHandler, which parses the
 * dataList array into adList and binds it to the ListView. The click listener reads the same
 * adList, so taps do nothing until a load has filled it.
 */
package cn.evnerex.com.midan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.ADListAdapter;
import cn.evnerex.com.midan.data.AD;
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
 * 广告列表
 */
public class ADActivity extends MiDanActivity {
	
	ListView ad_lv;
	ArrayList<AD> adList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The shared context is set before super.onCreate, so it is already non-null for any work
		// the base class does during creation.
		context = this;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_ad);
		ad_lv = (ListView) findViewById(R.id.ad_lv);
	}

	@Override
	protected void handleWidget() {
		ad_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Guards against taps before the list has loaded; position indexes adList directly
				// because the adapter is built from this same list.
				if (adList!=null && adList.get(position)!=null) {
					Bundle bundle = new Bundle();
					bundle.putString("title", adList.get(position).title);
					bundle.putString("url", adList.get(position).link);
					ActivityUtils.startActivity(ADActivity.this, WebPageActivity.class, bundle);
				}
			}
		});
	}

	@Override
	protected void fetchData() {
		startProgressDialog(R.string.loading);
		
		// Runs off the UI thread because the HTTP call blocks; results come back to the UI through
		// mHandler.
		Runnable r = new Runnable(){
			@Override
			public void run() {
				String url = "https://api.example/cgi-bin/square_ad_list";
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);				
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};
		
		new Thread(r).start();
	}

	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed for every message this handler gets, including replies with no usable
			// data.
			dismissProgressDialog();
			if (msg.arg1 == 0) {//有返回数据
				String data = (String) msg.obj;
				try {
					JSONObject ADListObj = new JSONObject(data);//从消息中拿到数据
					if (ADListObj != null) {//保证数据不为空
						// Throws if dataList is absent; the catch below logs it and leaves the
						// list view unchanged.
						String adListStr = ADListObj.getString("dataList");
						Type adListType = new TypeToken<ArrayList<AD>>() {}.getType();
						adList = new Gson().fromJson(adListStr, adListType);//dataList到集合列表
						// A null or empty result leaves any previous adapter in place.
						if (adList!=null && adList.size()>0) {
							ADListAdapter adListAdapter = new ADListAdapter(ADActivity.this, adList);
							ad_lv.setAdapter(adListAdapter);
						}
					}
				} catch (Exception e) {
					DebugUtils.printException(e);
				}
			}
		}
	};
	
	public void back(View v) {
		finish();
	}

}
