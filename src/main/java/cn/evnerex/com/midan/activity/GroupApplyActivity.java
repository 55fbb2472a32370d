/*
 * Shows a paged list of groups the current user has not joined, fetched ten at a time from a POST
 * endpoint and laid into a WaterFall that supports pull-to-refresh and load-more. The first fetch,
 * a refresh, an edit of the search text and a change of search type all go through updateList,
 * which runs the request on a worker thread and posts the answer back to mHandler. The refreshes
 * counter is the state those paths share, letting an answer that a newer request replaced be
 * discarded. mHandler's arg1 1 branch opens a dialog that sends a join request with a typed
 * reason.
 */
package cn.evnerex.com.midan.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.Group;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.WaterFall;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupApplyActivity extends MiDanActivity {

	LinearLayout search_select_ll;
	RelativeLayout search_input_rl;
	EditText search_et;
	LinearLayout open_select_ll;
	TextView name_tv;
	TextView uname_tv;
	TextView id_tv;
	
	WaterFall waterFall;
	LinearLayout search_ll;
	
	/**
	 * Page number sent as pageNumber; it starts at 1, each load-more raises it before the request,
	 * and an empty page lowers it back.
	 */
	int index = 1;
	/**
	 * Sent as the key parameter while a search is active; typeName, typeUname and typeId set it to
	 * "title", "nicheng" or "id".
	 */
	String searchType = "title";
	/**
	 * Search text; while it is null or empty the request carries no key or keyValue and lists
	 * groups unfiltered.
	 */
	String search;
	// counts new searches and refreshes: the answers to one that a newer one replaced are dropped
	int refreshes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// context is assigned first because initWaterFall, the request threads and the dialogs all
		// use it.
		this.context = this;
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_apply_group);
		
		search_select_ll = (LinearLayout)findViewById(R.id.search_select_ll);
		search_input_rl = (RelativeLayout)findViewById(R.id.search_input_rl);
		search_et = (EditText)findViewById(R.id.search_et);
		open_select_ll = (LinearLayout)findViewById(R.id.open_select_ll);
		name_tv = (TextView)findViewById(R.id.name_tv);
		uname_tv = (TextView)findViewById(R.id.uname_tv);
		id_tv = (TextView)findViewById(R.id.id_tv);
		search_ll = (LinearLayout)findViewById(R.id.search_ll);
		
		initWaterFall();
	}
	
	private void initWaterFall() {
		waterFall = new WaterFall(context);
		waterFall.setSupportUpdate(true);
		waterFall.startLoad();
		
		waterFall.setOnRefreshListener(new WaterFall.OnRefreshListener(){
			public void onRefresh() {
				// Marks the coming answer as a refresh so createListUI clears the old rows first,
				// and bumping refreshes makes any earlier in-flight answer be dropped.
				waterFall.isRefresh = true;
				refreshes++;
				index = 1;
				updateList();
			}
		});
		
		waterFall.setOnUpdateListener(new WaterFall.OnUpdateListener(){
			public void onUpdate() {
				// Load-more asks for the next page; if it comes back empty, updateListUI steps
				// index back so the same page is asked for next time.
				index++;
				updateList();
			}
		});
		
		search_ll.addView(waterFall);
	}
	
	@Override
	protected void handleWidget() {
		TextWatcher textWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				// Runs on every edit, so each keystroke starts a page-1 request; bumping refreshes
				// means only the answer for the latest text is shown.
				search = search_et.getText().toString();
				waterFall.isRefresh = true;
				refreshes++;
				index = 1;
				updateList();
			}
		};
		search_et.addTextChangedListener(textWatcher);
		
		search_et.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				open_select_ll.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
	protected void fetchData() {
		updateList();
	}

	private void updateList(){
		// Snapshot of the counter when the request starts, compared with the live value once the
		// answer arrives.
		final int refresh = refreshes;
		Runnable r = new Runnable(){
			public void run() {
				String url = "https://sns.app.example/cgi-bin/team_no_join_list";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				
				// key and keyValue are sent only when there is search text, and key is also left
				// out if searchType is empty.
				if(StringUtils.isNotEmpty(search)){
					if(StringUtils.isNotEmpty(searchType)){
						params.add(new NameValuePair("key", searchType));
						DebugUtils.printMessage("MiDan", "Http Request param key: " + searchType);
					}
					try {
						// the server expects the UTF-8 bytes carried as ISO-8859-1 characters
						String keyValue = new String(search.getBytes("utf-8"), "iso-8859-1");
						params.add(new NameValuePair("keyValue", keyValue));
						DebugUtils.printMessage("MiDan", "Http Request param keyValue: " + keyValue);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				params.add(new NameValuePair("pageNumber", index + ""));
				DebugUtils.printMessage("MiDan", "Http Request param pageNumber: " + index);
				
				// Ten rows per page; createListUI treats fewer than ten shown rows as the last
				// page and stops load-more.
				params.add(new NameValuePair("pageSize", "10"));
				DebugUtils.printMessage("MiDan", "Http Request param pageSize: " + 10);
				
				final RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				// mHandler is created on the main thread as a field of the activity, so this check
				// and handleResponse run there, in step with the UI code that bumps refreshes.
				mHandler.post(new Runnable(){
					public void run() {
						// the first load's answer is kept: a search's answer refreshes the rows it shows
						if (refresh == refreshes || waterFall.isInit) {
							// The last argument, 0, equals the arg1 of mHandler's branch that
							// parses and shows a list page.
							PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
						}
					}
				});
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Public way to reload page 1 from scratch, with the same steps as a pull-to-refresh.
	 */
	public void update(){
		waterFall.isRefresh = true;
		refreshes++;
		index = 1;
		updateList();
	}
	
	public void back(View v) {
		finish();
	}
	
	public void search(View v) {
		search_select_ll.setVisibility(View.GONE);
		search_input_rl.setVisibility(View.VISIBLE);
	}

	/**
	 * Toggles the search-type menu open or closed.
	 */
	public void typeSelect(View v) {
		if(open_select_ll.getVisibility() == View.VISIBLE) {
			open_select_ll.setVisibility(View.GONE);
		} else {
			open_select_ll.setVisibility(View.VISIBLE);
		}
	}
	
	public void typeName(View v) {
		open_select_ll.setVisibility(View.GONE);
		searchType = "title";
		defaultTypeStyle();
		name_tv.setBackgroundResource(R.drawable.open_select_sign);
		name_tv.setTextColor(getResources().getColor(R.color.open_select_font));
		String content = search_et.getText().toString();
		// A type change reruns the search only when there is text; otherwise only the highlight
		// and searchType change, to be used by the next edit.
		if(StringUtils.isNotEmpty(content)){
			search = search_et.getText().toString();
			update();
		}
	}
	
	public void typeUname(View v) {
		open_select_ll.setVisibility(View.GONE);
		searchType = "nicheng";
		defaultTypeStyle();
		uname_tv.setBackgroundResource(R.drawable.open_select_sign);
		uname_tv.setTextColor(getResources().getColor(R.color.open_select_font));
		String content = search_et.getText().toString();
		if(StringUtils.isNotEmpty(content)){
			search = search_et.getText().toString();
			update();
		}
	}
	
	public void typeId(View v) {
		open_select_ll.setVisibility(View.GONE);
		searchType = "id";
		defaultTypeStyle();
		id_tv.setBackgroundResource(R.drawable.open_select_sign);
		id_tv.setTextColor(getResources().getColor(R.color.open_select_font));
		String content = search_et.getText().toString();
		if(StringUtils.isNotEmpty(content)){
			search = search_et.getText().toString();
			update();
		}
	}
	
	/**
	 * Resets all three type labels so only the one styled afterwards stays highlighted.
	 */
	private void defaultTypeStyle(){
		name_tv.setBackgroundColor(getResources().getColor(R.color.transparent));
		name_tv.setTextColor(getResources().getColor(R.color.white));
		uname_tv.setBackgroundColor(getResources().getColor(R.color.transparent));
		uname_tv.setTextColor(getResources().getColor(R.color.white));
		id_tv.setBackgroundColor(getResources().getColor(R.color.transparent));
		id_tv.setTextColor(getResources().getColor(R.color.white));
	}
	
	public void searchCancel(View v) {
		search_select_ll.setVisibility(View.VISIBLE);
		search_input_rl.setVisibility(View.GONE);
		open_select_ll.setVisibility(View.GONE);
		// setText fires the TextWatcher, which reloads page 1 with an empty search; the next line
		// then sets search empty again.
		search_et.setText("");
		search = "";
	}
	
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// arg1 picks the case: 0 carries a list page's JSON in obj, 1 a join request with the
			// group id in arg2 and the title in obj, and 2 the join request's message text, shown
			// in an alert when not empty.
			if(msg.arg1 == 0) {
				dismissProgressDialog();
				String data = (String)msg.obj;
				ArrayList<Group> dataList = parseGroupData(data);
				updateListUI(dataList);
			} else if (msg.arg1 == 1) {
				String title = (String)msg.obj;
				requestJoin(msg.arg2, title);
			} else if (msg.arg1 == 2) {
				dismissProgressDialog();
				String message = (String)msg.obj;
				if(StringUtils.isNotEmpty(message)){
					MessageUtils.showAlert(context, false, 0, message, R.string.alert_ok, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
				}
			}
		}
	};
	
	private void requestJoin(final int tid, String title){
		final Dialog dialog = new Dialog(context, R.style.transparent_dialog_style);
		dialog.setContentView(R.layout.dialog_input);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		TextView title_tv = (TextView)dialog.findViewById(R.id.title_tv);
		final EditText input_et = (EditText)dialog.findViewById(R.id.input_et);
		Button cancel_btn = (Button)dialog.findViewById(R.id.cancel_btn);
		Button confirm_btn = (Button)dialog.findViewById(R.id.confirm_btn);
		// Titles longer than ten characters are cut, e.g. the 13-character "abcdefghijklm" shows
		// as "abcdefghij...".
		title_tv.setText(title.length() > 10 ? title.substring(0, 10) + "..." : title);
		input_et.setHint(R.string.group_detail_join_reason);
		cancel_btn.setText(R.string.alert_cancel);
		confirm_btn.setText(R.string.group_detail_join_send);
		cancel_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				dialog.dismiss();
			}});
		confirm_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String content = input_et.getText().toString();
				// An empty reason does nothing, and the dialog stays open until text is typed or
				// cancel is pressed.
				if(StringUtils.isNotEmpty(content)){
					dialog.dismiss();
					doRequestJoin(tid, content);
				}
			}});
	}
	
	private void doRequestJoin(final int tid, final String content){
		startProgressDialog(R.string.loading);
		Runnable r = new Runnable(){
			public void run() {
				String url = "https://sns.app.example/cgi-bin/team_group_apply";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);

				params.add(new NameValuePair("tid", tid + ""));
				DebugUtils.printMessage("MiDan", "Http Request param tid: " + tid);
				
				try {
					// Same UTF-8-as-ISO-8859-1 repacking as the search keyValue.
					String reason = new String(content.getBytes("utf-8"), "iso-8859-1");
					params.add(new NameValuePair("reason", reason));
					DebugUtils.printMessage("MiDan", "Http Request param reason: " + reason);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				// Called straight from the worker thread; 2 equals the arg1 of mHandler's alert
				// branch.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Reads the "teamList" value from the answer and lets Gson turn it into Group objects; any
	 * failure, such as bad JSON or a missing key, is logged and yields null, which updateListUI
	 * treats like an empty page.
	 */
	private ArrayList<Group> parseGroupData(String data){
		ArrayList<Group> dataList = null;
		try {
			JSONObject dataObj = new JSONObject(data);
			if(dataObj != null){
				String dataListStr = dataObj.getString("teamList");
				Type dataListType = new TypeToken<ArrayList<Group>>(){}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}
	
	/**
	 * An empty result is handled by which load it answered: the first load or a refresh hides the
	 * list area, while a load-more undoes its index++ (page 4 empty leaves index at 3) and ends
	 * loading.
	 */
	private void updateListUI(ArrayList<Group> dataList){
		if(dataList != null && dataList.size() > 0){
			// Shows the list area again, since an earlier empty search or refresh may have hidden
			// it.
			if(waterFall.isInit || waterFall.isRefresh){
				search_ll.setVisibility(View.VISIBLE);
			}
			createListUI(dataList);
		} else {
			if(waterFall.isInit){
				waterFall.isInit = false;
				search_ll.setVisibility(View.GONE);
			}else if(waterFall.isRefresh){
				waterFall.isRefresh = false;
				search_ll.setVisibility(View.GONE);
				waterFall.finishRefresh();
			}else{
				index--;
				waterFall.finishLoad();
			}
		}
	}
	
	/**
	 * The first load only appends rows; any later answer that is a refresh removes the old rows
	 * before appending, and a plain load-more appends below them.
	 */
	private void createListUI(List<Group> dataList){
		if(waterFall.isInit) {
			waterFall.isInit = false;
			List<LinearLayout> contentList = new ArrayList<LinearLayout>();
			for(Group group : dataList){
				// Null entries are skipped, so the count checked below can fall under ten even
				// when the server sent ten.
				if(group != null){
					LinearLayout content_ll = PublicUtils.createJoinGroupItem(context, group, mHandler);
					contentList.add(content_ll);
				}
			}
			waterFall.addContent(contentList);
			
			if(contentList.size() < 10){
				waterFall.finishLoad();
			}
		}else{
			if(waterFall.isRefresh){
				waterFall.isRefresh = false;
				// Both calls run before the new rows are added so rows from the previous search or
				// list do not remain.
				waterFall.cleanView();
				waterFall.clearContent();
				waterFall.finishRefresh();
			}
			
			List<LinearLayout> contentList = new ArrayList<LinearLayout>();
			for(Group group : dataList){
				if(group != null){
					LinearLayout content_ll = PublicUtils.createJoinGroupItem(context, group, mHandler);
					contentList.add(content_ll);
				}
			}
			waterFall.addContent(contentList);
			
			if(contentList.size() < 10){
				waterFall.finishLoad();
			}
		}
	}
}
