/*
 * Shows the groups of the user whose id comes in the "uid" extra, requested together with the
 * viewer's MiDanApp.uid as "guid". Tapping a row opens GroupDetailActivity for that group. A long
 * press offers a release action, which posts the group id to team_del. Both requests run on worker
 * threads and report to mHandler, with 0 for a loaded list and 8 for a release, and a release
 * always ends by reloading the list.
 */
package cn.evnerex.com.midan.activity;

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
import cn.evnerex.com.midan.adapter.GroupListAdapter;
import cn.evnerex.com.midan.data.Group;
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

public class UserGroupActivity extends MiDanActivity {
	
	ListView group_lv;
	/**
	 * Replaced each time the list loads; the click listeners index into it by position, so it must
	 * be the same list given to the adapter.
	 */
	ArrayList<Group> groupList;
	int uid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context and uid are assigned before super.onCreate, so they are in place if the base
		// class's onCreate calls initWidget, handleWidget or fetchData.
		context = UserGroupActivity.this;
		uid = getIntent().getIntExtra("uid",-1);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_user_group);
		group_lv = (ListView) findViewById(R.id.group_lv);
	}

	@Override
	protected void handleWidget() {
		group_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				bundle.putInt("id", groupList.get(position).id);
				ActivityUtils.startActivity(context,
						GroupDetailActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
			}
		});
		group_lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
				final Dialog dialog = new Dialog(context, R.style.transparent_dialog_style);
				dialog.setContentView(R.layout.dialog_group_operation);
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
				TextView opnion_one_tv = (TextView) dialog.findViewById(R.id.opnion_one_tv);
				opnion_one_tv.setText(R.string.group_release);
				opnion_one_tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						// position is captured as final when the long press happens, so the
						// release targets the row that was pressed as long as the list has not
						// reloaded since.
						release(groupList.get(position).id);
					}
				});
				return true;
			}
		});
	}



	private void release(final int tid) {
		// The progress dialog is not dismissed here or in branch 8. It closes when the reload
		// started by branch 8 returns as code 0.
		startProgressDialog(R.string.loading);
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/team_del";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan",
						"Http Request param tic: " + tic);
				params.add(new NameValuePair("tid", ""+tid));
				DebugUtils.printMessage("MiDan",
						"Http Request param tid: " + tid);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan",
						"Http Request param uid: " + MiDanApp.uid);
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST",
						params);
				PublicUtils.handleResponse(context, retInfo,
						baseHandler, mHandler, 8);
			}
		};
		new Thread(r).start();
	}
	private void update() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/member_group_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan",
						"Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", ""+uid));
				DebugUtils.printMessage("MiDan",
						"Http Request param uid: " + uid);
				// uid is the user whose groups are listed, while guid carries the signed-in user.
				params.add(new NameValuePair("guid", ""+MiDanApp.uid));
				DebugUtils.printMessage("MiDan",
						"Http Request param guid: " + MiDanApp.uid);
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST",
						params);
				PublicUtils.handleResponse(context, retInfo,
						baseHandler, mHandler, 0);
			}
		};
		new Thread(r).start();
	}
	@Override
	protected void fetchData() {
		startProgressDialog(R.string.loading);
		update();
	}
	public void back(View view) {
		finish();
	}
	/**
	 * Returns an empty list instead of null when the body is not JSON or has no "dataList", so the
	 * adapter always gets a list.
	 */
	private ArrayList<Group> parseGroupData(String data) {
		ArrayList<Group> dataList = new ArrayList<Group>();
		try {
			JSONObject root = new JSONObject(data);
			if (root != null) {
				String dataListStr = root.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Group>>() {
				}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}
	// arg1: 0 = group list loaded, 8 = group released, reload the list
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 0) {
				dismissProgressDialog();
				String data = (String) msg.obj;
				groupList = parseGroupData(data);
				if (groupList != null && groupList.size() > 0) {
					GroupListAdapter adapter = new GroupListAdapter(context,
							groupList);
					group_lv.setAdapter(adapter);
				} else {
					GroupListAdapter adapter = new GroupListAdapter(context,
							groupList);
					group_lv.setAdapter(adapter);
				}
			}else if(msg.arg1 == 8){
				// A finished release triggers a fresh request, so the list reflects the server and
				// not a local removal.
				update();
			}
		}

	};
}
