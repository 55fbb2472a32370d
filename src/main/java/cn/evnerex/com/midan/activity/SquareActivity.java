/*
 * Shows the square feed: a header with an ad carousel and a new-likes notice sits above a paged
 * list of posts in a WaterFall view, and buttons lead to the other screens. Each network call runs
 * on a new thread and reports back through mHandler, whose arg1 code picks the next step: 0 ads, 1
 * likes, 2 a page of posts, 99 a like tap, 100 like finished. First load chains ads, then likes
 * when a uid is set, then the header, then page 1. The index field, waterFall's isInit and
 * isRefresh flags, and MiDanApp's uid and zanList are shared across these steps.
 */
package cn.evnerex.com.midan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.data.AD;
import cn.evnerex.com.midan.data.Square;
import cn.evnerex.com.midan.data.Zan;
import cn.evnerex.com.midan.dialog.UpdateDialog;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.evnerex.com.midan.utils.WaterFall;
import cn.evnerex.com.midan.view.CarouselView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hyphenate.chat.EMClient;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 广场
 */
public class SquareActivity extends MiDanActivity {
	WaterFall waterFall;
	LinearLayout content_ll;
	ArrayList<AD> adList;
	LinearLayout info_ll;
	ImageView new_chat_iv;
	ImageView new_zan_iv;
	
	/**
	 * Page number sent as pageNumber, starting at 1. It is reset to 1 on every refresh, raised by
	 * one per load-more, and lowered back when that page comes back empty.
	 */
	int index = 1;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so context is already this activity for any code the
		// parent runs during creation.
		context = this;
		
	    super.onCreate(savedInstanceState);
	    
	    MiDanApp.squareActivity = SquareActivity.this;
	    
	    // 启动时检查更新：每次启动（登录或随便看看）都会到广场
	    UpdateDialog.getInstens(getSupportFragmentManager(), this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Reloads likes and page 1 whenever the activity comes back after being stopped.
		update();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The chat badge follows the chat client's total unread count, checked again on every
		// resume.
		if (EMClient.getInstance().chatManager().getUnreadMsgsCount() > 0) {
			new_chat_iv.setVisibility(View.VISIBLE);
		} else {
			new_chat_iv.setVisibility(View.GONE);
		}
		
		// Only an isLevelOne of exactly 1 shows the cancel button; any other value hides it.
		if (MiDanApp.isLevelOne == 1) {
			findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.cancel_btn).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Restarts the list from page 1 as a refresh. With a uid it reloads likes first, and code 1
	 * then rebuilds the header and fetches the list. Without a uid it only fetches the list and
	 * keeps the current header.
	 */
	public void update() {
		waterFall.isRefresh = true;
		
		index = 1;
		
		if (StringUtils.isNotEmpty(MiDanApp.uid)) {
			loadZan();
		} else {
			updateList();
		}
	}

	@Override
	protected void initWidget() {
	    setContentView(R.layout.activity_square);
		
		content_ll = (LinearLayout) findViewById(R.id.content_ll);
		new_chat_iv = (ImageView) findViewById(R.id.new_chat_iv);
		new_zan_iv = (ImageView) findViewById(R.id.new_zan_iv);
		initWaterFall();
	}
	
	private void initWaterFall() {
		waterFall = new WaterFall(context);
		
		waterFall.setSupportUpdate(true);
		waterFall.startLoad();
		
		// Pull-to-refresh reloads page 1 only; unlike update() it does not refetch likes or ads,
		// so the header keeps its old content.
		waterFall.setOnRefreshListener(new WaterFall.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	waterFall.isRefresh = true;
	        	
	        	index = 1;
	        	
	        	updateList();
	        }
        });
		
		waterFall.setOnUpdateListener(new WaterFall.OnUpdateListener() {
	        @Override
	        public void onUpdate() {
	        	// Load-more asks for the next page; updateListUI undoes this step if that page is
	        	// empty.
	        	index = index + 1;
	        	
	        	updateList();
	        }
        });
		
		content_ll.addView(waterFall);
	}

	@Override
	protected void handleWidget() {
		
	}

	@Override
	protected void fetchData() {
		// The dialog stays up across the ads, likes and list chain and is dismissed in the code 2
		// branch.
		startProgressDialog(R.string.loading);
		
		loadAD();
	}
	
	/**
	 * Created on the main thread as a field, so handleMessage runs there and may touch views. Each
	 * background request passes handleResponse its own code, matching the arg1 values tested here.
	 */
	Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	super.handleMessage(msg);
        	
        	if (msg.arg1 == 0) {
        		String data = (String) msg.obj;
        		// Ads must be parsed before the header is built, because updateInfoUI iterates
        		// adList.
        		adList = parseADData(data);
        		
        		if (StringUtils.isNotEmpty(MiDanApp.uid)) {
        			loadZan();
        		} else {
        			updateInfoUI();
	        		
	        		updateList();
        		}
        	} else if (msg.arg1 == 1) {
    			String data = (String) msg.obj;
        		// Stored app-wide; it can be null after a failed parse, which updateInfoUI checks
        		// for.
        		MiDanApp.zanList = parseZanData(data);
        		
        		updateInfoUI();
        		
        		updateList();
    		} else if (msg.arg1 == 2) {
	        	dismissProgressDialog();
	        	
        		String data = (String) msg.obj;
        		ArrayList<Square> dataList = parseListData(data);
        		updateListUI(dataList);
    		} else if (msg.arg1 == 99) {
        		// Code 99 comes from the square items, which receive mHandler in createListUI.
        		// arg2 carries the post id and obj its current like state as an Integer. Taps
        		// without a uid are ignored.
        		if (StringUtils.isNotEmpty(MiDanApp.uid)) {
        			int id = msg.arg2;
        			int isZan = (Integer) msg.obj;
        			like(id, isZan);
        		}
    		} else if (msg.arg1 == 100) {
                // After a like request the whole list reloads from page 1 to show the new state.
                update();
    		}
        }
    };
	
	private void loadAD() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/square_index_ad";
				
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
	
	private void loadZan() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/message_zan_list";
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				
				// The like list is per user, and both callers only start this request when uid is
				// not empty.
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
		        PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
			}
		};
		new Thread(r).start();
	}
	
	private void updateList() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/square_index";
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				
				// Guests get the list without a uid parameter.
				if (StringUtils.isNotEmpty(MiDanApp.uid)) {
					params.add(new NameValuePair("uid", MiDanApp.uid));
					DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				}
				
				params.add(new NameValuePair("pageNumber", index + ""));
				DebugUtils.printMessage("MiDan", "Http Request param pageNumber: " + index);
				// Page size is fixed at 10, the same threshold createListUI uses to detect the
				// last page.
				params.add(new NameValuePair("pageSize", "10"));
				DebugUtils.printMessage("MiDan", "Http Request param pageSize: 10");
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
		        PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
			}
		};
		new Thread(r).start();
	}
	
	public void add(View v) {
		// Only an isLevelOne of 0 is blocked with an alert; any other value opens the post screen.
		if (MiDanApp.isLevelOne == 0) {
			PublicUtils.showAlert(context, R.string.square_add_alert_title, R.string.square_add_alert_content, R.string.square_add_alert_btn);
		} else {
			ActivityUtils.startActivity(context, ShoutActivity.class);
		}
	}
	
	public void moreAD(View v) {
		ActivityUtils.startActivity(SquareActivity.this, ADActivity.class);
	}
	
	public void newMsg(View v) {
		ActivityUtils.startActivity(SquareActivity.this, ZanActivity.class);
	}
	
	public void group(View v) {
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target to the front
		// instead of starting another.
		ActivityUtils.startActivity(context, GroupActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	}
	
	public void live(View v) {
		// Guests are sent to login instead; chat and account follow the same rule.
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			ActivityUtils.startActivity(context, LiveActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
	}
	
	public void chat(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			ActivityUtils.startActivity(context, ChatActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
	}
	
	public void account(View v) {
		if (StringUtils.isEmpty(MiDanApp.uid)) {
			ActivityUtils.startActivity(context, LoginActivity.class);
		} else {
			ActivityUtils.startActivity(context, AccountActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
	}
	
	private void like(int id, int isZan) {
		startProgressDialog(R.string.loading);
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/square_zan";
				
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				
				params.add(new NameValuePair("id", "" + id));
				DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
				
				// Type 1 is sent for a post not yet liked and 2 for one already liked. For
				// example, isZan 1 sends type 2, and any other isZan value sends 1.
				int type = 1;
				if (isZan == 1) {
					type = 2;
				}
				params.add(new NameValuePair("type", "" + type));
				DebugUtils.printMessage("MiDan", "Http Request param type: " + type);
				
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
		        // Code 100 makes mHandler call update(), reloading from page 1.
		        PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 100);
			}
		};
		new Thread(r).start();
	}
	
	private ArrayList<AD> parseADData(String data) {
		// Starts as an empty list rather than null, so after a failed parse updateInfoUI still
		// gets a list it can iterate, with size 0.
		ArrayList<AD> dataList = new ArrayList<AD>();
		
		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
				String dataListStr = dataObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<AD>>(){}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		
		return dataList;
	}
	
	private ArrayList<Zan> parseZanData(String data) {
		// Stays null when parsing fails; updateInfoUI handles null the same as an empty list.
		ArrayList<Zan> dataList = null;
		
		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
				String dataListStr = dataObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Zan>>(){}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		
		return dataList;
	}
	
	private void updateInfoUI() {
		// A fresh header is inflated on every call and kept in info_ll, so createListUI can add it
		// back after a refresh clears the list.
		info_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.content_square_ll, null);
		CarouselView promo_sg = (CarouselView) info_ll.findViewById(R.id.promo_sg);
		Button promo_more_btn = (Button) info_ll.findViewById(R.id.promo_more_btn);
		LinearLayout new_ll = (LinearLayout) info_ll.findViewById(R.id.new_ll);
		ImageView new_avatar_iv = (ImageView) info_ll.findViewById(R.id.new_avatar_iv);
		TextView new_desc_tv = (TextView) info_ll.findViewById(R.id.new_desc_tv);
		
		List<View> viewList = new ArrayList<View>();
		// Only ads with a non-empty pic are counted, and the count decides whether the more button
		// appears.
		for (int i = 0; i < adList.size(); i++) {
			AD ad = adList.get(i);
			if (ad != null && StringUtils.isNotEmpty(ad.pic)) {
				LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_home_gallery, null);
				ImageView item_iv = (ImageView) content_ll.findViewById(R.id.item_iv);
				
				PublicUtils.loadImage(context, item_iv, ad.pic);
				
				viewList.add(content_ll);
			}
		}
		
		// The carousel gets the full adList, so the click position indexes straight into adList.
		promo_sg.initAddress(adList);
		promo_sg.setOnImageClick(new CarouselView.OnImageClick() {
			@Override
			public void imageClick(int position) {
				AD ad = adList.get(position);
				
				Bundle bundle = new Bundle();
				bundle.putString("title", ad.title);
				bundle.putString("url", ad.link);
				ActivityUtils.startActivity(SquareActivity.this, WebPageActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
			}
		});
		if (viewList.size() > 0) {
			promo_more_btn.setVisibility(View.VISIBLE);
		}
		
		// With three entries, for example, the badge and notice show, the first entry's avatar
		// loads, and the text is formatted with "3"; hasNew records the result app-wide.
		if (MiDanApp.zanList != null && MiDanApp.zanList.size() > 0) {
			MiDanApp.hasNew = true;
			new_zan_iv.setVisibility(View.VISIBLE);
			new_ll.setVisibility(View.VISIBLE);
			Zan zan = MiDanApp.zanList.get(0);
			if (zan != null && StringUtils.isNotEmpty(zan.upic)) {
				PublicUtils.loadImage(context, new_avatar_iv, zan.upic);
			}
			new_desc_tv.setText(context.getString(R.string.square_new_zan, "" + MiDanApp.zanList.size()));
		} else {
			MiDanApp.hasNew = false;
			new_zan_iv.setVisibility(View.GONE);
			new_ll.setVisibility(View.GONE);
		}
		
		// The header is visible only on the first load. On a refresh it stays hidden until
		// createListUI clears the old content and shows it again.
		if (waterFall.isInit) {
			info_ll.setVisibility(View.VISIBLE);
		} else {
			info_ll.setVisibility(View.GONE);
		}
		waterFall.addContent(info_ll);
	}
	
	private ArrayList<Square> parseListData(String data) {
		// Stays null when parsing fails; updateListUI then treats the response like an empty page.
		ArrayList<Square> dataList = null;
		
		try {
			JSONObject dataObj = new JSONObject(data);
			if (dataObj != null) {
				String dataListStr = dataObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<Square>>(){}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch (Exception e) {
			DebugUtils.printException(e);
		}
		
		return dataList;
	}
	
	private void updateListUI(ArrayList<Square> dataList) {
		if (dataList != null && dataList.size() > 0) {
			// The list area is shown only for the first page or a refresh, not for load-more
			// pages.
			if (waterFall.isInit || waterFall.isRefresh) {
				content_ll.setVisibility(View.VISIBLE);
			}
			createListUI(dataList);
		} else {
			if (waterFall.isInit || waterFall.isRefresh) {
				// 第一页为空时仍显示头部（广告、新消息）
				createListUI(new ArrayList<Square>());
			} else {
				// An empty load-more page undoes the increment, for example from 3 back to 2, so
				// the next load-more asks for page 3 again.
				index = index - 1;
				waterFall.finishLoad();
			}
		}
	}
	
	private void createListUI(List<Square> dataList) {
		// First load: the header was already added by updateInfoUI, so these items go in below it,
		// and isInit is cleared so later pages take the other branch.
		if (waterFall.isInit) {
			waterFall.isInit = false;
			
			List<LinearLayout> contentList = new ArrayList<LinearLayout>();
			for (Square square : dataList) {
				if (square != null) {
					LinearLayout content_ll = PublicUtils.createSquareItem(context, square, mHandler);
					contentList.add(content_ll);
				}
			}
			waterFall.addContent(contentList);
			
			// Fewer than 10 items, for example 7, marks the last page, so load-more is ended.
			if (contentList.size() < 10) {
				waterFall.finishLoad();
			}
		} else {
			// Refresh: the old items and header are cleared, then the current info_ll is added
			// back before the new page.
			if (waterFall.isRefresh) {
				waterFall.isRefresh  = false;
				waterFall.cleanView();
				waterFall.clearContent();
				waterFall.finishRefresh();
				
				if (info_ll != null) {
					info_ll.setVisibility(View.VISIBLE);
					waterFall.addContent(info_ll);
				}
			}
			
			List<LinearLayout> contentList = new ArrayList<LinearLayout>();
			for (Square square : dataList) {
				if (square != null) {
					LinearLayout content_ll = PublicUtils.createSquareItem(context, square, mHandler);
					contentList.add(content_ll);
				}
			}
			waterFall.addContent(contentList);
			
			if (contentList.size() < 10) {
				waterFall.finishLoad();
			}
		}
	}
}
