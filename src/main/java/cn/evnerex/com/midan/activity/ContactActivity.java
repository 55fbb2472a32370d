/*
 * Shows the user's contacts and lets them filter the list by nickname or by a brand's class level,
 * then pick contacts to invite. On start it loads three class-level lists one after another on
 * background threads. Each reply comes back through mHandler, which starts the next request, and
 * the third reply triggers the contact request. The filter state sits in type, brand, content and
 * the three flag strings, and updateContact reads these when it builds its POST parameters. The
 * list is capped at 100 rows, with a parallel selectList of flags that doInvite walks to hand the
 * chosen contacts to the invite screen.
 */
package cn.evnerex.com.midan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.ContactListAdapter;
import cn.evnerex.com.midan.data.BrandClass;
import cn.evnerex.com.midan.data.Contact;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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

public class ContactActivity extends MiDanActivity {
	ImageButton back_btn;
	Button all_btn, cancel_btn;
	LinearLayout search_select_ll, open_select_ll;
	RelativeLayout search_input_rl, search_auth_rl;
	TextView nickname_tv, auth_tv;
	EditText search_et;
	Spinner brand_sp, class_sp;
	ListView contact_lv;
	
	/**
	 * One selection flag per row of contactList, same size and order; it is rebuilt on every call
	 * to updateListUI.
	 */
	List<Boolean> selectList = new ArrayList<Boolean>();
	ArrayList<Contact> contactList = new ArrayList<Contact>();
	/**
	 * Class levels for brand index 0; fanClassList and manWeiClassList hold the lists for indexes
	 * 1 and 2, matching the order of the brand spinner entries.
	 */
	List<BrandClass> xiangClassList = new ArrayList<BrandClass>();
	List<BrandClass> fanClassList = new ArrayList<BrandClass>();
	List<BrandClass> manWeiClassList = new ArrayList<BrandClass>();
	/**
	 * type is -1 for no filter, 1 for nickname search and 3 for search by brand class. brand is
	 * the brand spinner position, 0 to 2.
	 */
	int type = -1, brand = 0;
	boolean isInvite;
	/**
	 * The three jibie strings hold the chosen class flag per brand as text. content is the latest
	 * search text.
	 */
	String xmjibie, fjsjibie, mwjibie, content;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {  
		// context is assigned before super.onCreate runs, so anything that uses it during that
		// call already sees this activity.
		context = this;
        super.onCreate(savedInstanceState);
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Coming back to this screen always leaves invite-selection mode and shows the list
		// unchecked.
		doCancel();
	}
	
	@Override
	protected void initWidget() {
		setContentView(R.layout.activity_contact);
		
		back_btn = (ImageButton)findViewById(R.id.back_btn);
		all_btn = (Button)findViewById(R.id.all_btn);
		cancel_btn = (Button)findViewById(R.id.cancel_btn);
		search_select_ll = (LinearLayout)findViewById(R.id.search_select_ll);
		search_input_rl = (RelativeLayout)findViewById(R.id.search_input_rl);
		search_auth_rl = (RelativeLayout)findViewById(R.id.search_auth_rl);
		open_select_ll = (LinearLayout)findViewById(R.id.open_select_ll);
		nickname_tv = (TextView)findViewById(R.id.nickname_tv);
		auth_tv = (TextView)findViewById(R.id.auth_tv);
		search_et = (EditText)findViewById(R.id.search_et);
		brand_sp = (Spinner)findViewById(R.id.brand_sp);
		class_sp = (Spinner)findViewById(R.id.class_sp);
		contact_lv = (ListView)findViewById(R.id.contact_lv);
		
		// The order of these three entries fixes the brand index used everywhere else: 0, 1, 2.
		List<String> brandSpinnerlist = new ArrayList<String>();
		brandSpinnerlist.add(getString(R.string.contact_brand_xiang));
		brandSpinnerlist.add(getString(R.string.contact_brand_fan));
		brandSpinnerlist.add(getString(R.string.contact_brand_manwei));
        ArrayAdapter<String> brandAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, brandSpinnerlist);
        brand_sp.setAdapter(brandAdapter);
	}
	
	@Override
	protected void handleWidget() {
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit starts a new contact request, so each keystroke reloads the list.
				content = search_et.getText().toString();
				
				startProgressDialog(R.string.loading);
				// Non-empty text with no filter yet defaults to nickname search. A type of 3 is
				// left as it is. Empty text drops the filter, so the full list is fetched.
				if(StringUtils.isNotEmpty(content)) {
					if(type == -1) {
						type = 1;
					}
				} else {
					type = -1;
				}
				updateContact();
			}
		};
		search_et.addTextChangedListener(textWatcher);
		
		brand_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Switching brand only swaps the class spinner's entries. The request is made from
				// the class spinner's own selection callback.
				brand = position;
				switch(brand) {
				case 0:
					updateClassSpinner(xiangClassList);
					break;
				case 1:
					updateClassSpinner(fanClassList);
					break;
				case 2:
					updateClassSpinner(manWeiClassList);
					break;
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		class_sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch(brand) {
				case 0:
					// The flag is stored for the current brand only, so each brand keeps its own
					// last choice.
					xmjibie = "" + xiangClassList.get(position).flag;
					break;
				case 1:
					fjsjibie = "" + fanClassList.get(position).flag;
					break;
				case 2:
					mwjibie = "" + manWeiClassList.get(position).flag;
					break;
				}
				startProgressDialog(R.string.loading);
				updateContact();
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		contact_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows whose userid is -1 open nothing. Others open InfoActivity with from set to
				// 1 and that uid.
				int uid = contactList.get(position).userid;
				if(uid != -1) {
					Bundle bundle = new Bundle();
					bundle.putInt("from", 1);
					bundle.putInt("uid", uid);
					ActivityUtils.startActivity(context, InfoActivity.class, bundle);
				}
			}
		});
	}
	
	@Override
	protected void fetchData() {
		startProgressDialog(R.string.loading);
		// Starts the chain: Xiang classes, then Fan, then ManWei, then contacts. Each step is
		// launched from mHandler when the previous reply arrives.
		getXiangClass();
	}
	
	private void getXiangClass() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/level";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("type", "1"));
				DebugUtils.printMessage("MiDan", "Http Request param type: 1");
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				// The trailing 0 is the code that mHandler's first branch handles.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 0);
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Runs each reply on the thread that owns the handler, which is where the UI is touched. arg1
	 * says which request answered: 0, 1 and 3 are the class lists, and 2 is the contacts.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.arg1 == 0) {
				String data = (String)msg.obj;
				xiangClassList = parseClassData(data);
				updateClassSpinner(xiangClassList);
				// Only the Xiang list fills the spinner here, because brand 0 is the first brand
				// spinner entry.
				getFanClass();
			} else if(msg.arg1 == 1) {
				String data = (String)msg.obj;
				fanClassList = parseClassData(data);
				getManWeiClass();
			} else if(msg.arg1 == 2) {
				// Only the contacts reply closes the progress dialog, so the dialog opened in
				// fetchData stays up through all four requests.
				dismissProgressDialog();
				String data = (String)msg.obj;
				// an unreadable reply keeps the list that is shown
				ArrayList<Contact> list = parseMemberData(data);
				if(list != null) {
					contactList = list;
					updateListUI(false, false);
				}
			} else if(msg.arg1 == 3) {
				String data = (String)msg.obj;
				manWeiClassList = parseClassData(data);
				// The last class list has arrived, so the first contact request now runs with
				// whatever filter state is set.
				updateContact();
			}
		}
	};
	
	private void getFanClass() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/level";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("type", "2"));
				DebugUtils.printMessage("MiDan", "Http Request param type: 2");
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 1);
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Builds the contact request from the current filter. With type -1 only tic and uid are sent.
	 * Type 1 adds the nickname. Type 3 adds a brand number and that brand's class flag.
	 */
	private void updateContact() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/member_contacts";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("uid", MiDanApp.uid));
				DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
				// type is read on the worker thread. A change made after this point is picked up
				// only by the next request.
				if(type != -1) {
					params.add(new NameValuePair("type", "" + type));
					DebugUtils.printMessage("MiDan", "Http Request param type: " + type);
				}
				
				if(type == 1) {
					if(StringUtils.isNotEmpty(content)) {
						try {
							// UTF-8 bytes re-read as ISO-8859-1 characters
							String contentNew = new String(content.getBytes("utf-8"), "iso-8859-1");
							params.add(new NameValuePair("nicheng", contentNew));
							DebugUtils.printMessage("MiDan", "Http Request param nicheng: " + contentNew);
						} catch (Exception e) {
							DebugUtils.printException(e);
						}
					}
				} else if(type == 3) {
					// The server's brand numbers start at 1. For example, spinner position 2 is
					// sent as brand 3.
					params.add(new NameValuePair("brand", "" + (brand + 1)));
					DebugUtils.printMessage("MiDan", "Http Request param brand: " + (brand + 1));
					switch(brand) {
					case 0:
						if(StringUtils.isNotEmpty(xmjibie)) {
							try {
								// Uses the same byte re-reading as the nickname.
								String xmjibieNew = new String(xmjibie.getBytes("utf-8"), "iso-8859-1");
								params.add(new NameValuePair("xmjibie", xmjibieNew));
								DebugUtils.printMessage("MiDan", "Http Request param xmjibie: " + xmjibieNew);
							} catch (Exception e) {
								DebugUtils.printException(e);
							}
						} else {
							try {
								// If no class was chosen yet, the first class's flag is used and
								// kept in the field, so later requests for this brand send the
								// same value.
								xmjibie = "" + xiangClassList.get(0).flag;
								String xmjibieNew = new String(xmjibie.getBytes("utf-8"), "iso-8859-1");
								params.add(new NameValuePair("xmjibie", xmjibieNew));
								DebugUtils.printMessage("MiDan", "Http Request param xmjibie: " + xmjibieNew);
							} catch (Exception e) {
								DebugUtils.printException(e);
							}
						}
						break;
					case 1:
						if(StringUtils.isNotEmpty(fjsjibie)) {
							try {
								String fjsjibieNew = new String(fjsjibie.getBytes("utf-8"), "iso-8859-1");
								params.add(new NameValuePair("fjsjibie", fjsjibieNew));
								DebugUtils.printMessage("MiDan", "Http Request param fjsjibie: " + fjsjibieNew);
							} catch (Exception e) {
								DebugUtils.printException(e);
							}
						} else {
							try {
								fjsjibie = "" + fanClassList.get(0).flag;
								String fjsjibieNew = new String(fjsjibie.getBytes("utf-8"), "iso-8859-1");
								params.add(new NameValuePair("fjsjibie", fjsjibieNew));
								DebugUtils.printMessage("MiDan", "Http Request param fjsjibie: " + fjsjibieNew);
							} catch (Exception e) {
								DebugUtils.printException(e);
							}
						}
						break;
					case 2:
						if(StringUtils.isNotEmpty(mwjibie)) {
							try {
								String mwjibieNew = new String(mwjibie.getBytes("utf-8"), "iso-8859-1");
								params.add(new NameValuePair("mwjibie", mwjibieNew));
								DebugUtils.printMessage("MiDan", "Http Request param mwjibie: " + mwjibieNew);
							} catch (Exception e) {
								DebugUtils.printException(e);
							}
						} else {
							try {
								mwjibie = "" + manWeiClassList.get(0).flag;
								String mwjibieNew = new String(mwjibie.getBytes("utf-8"), "iso-8859-1");
								params.add(new NameValuePair("mwjibie", mwjibieNew));
								DebugUtils.printMessage("MiDan", "Http Request param mwjibie: " + mwjibieNew);
							} catch (Exception e) {
								DebugUtils.printException(e);
							}
						}
						break;
					}
				}
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				// Code 2 routes the reply to the branch of mHandler that replaces the list.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 2);
				
			}
		};
		new Thread(r).start();
	}
	
	public void back(View v) {
		finish();
	}
	
	public void all(View v) {
		// Rebuilds the list in invite mode with every row selected.
		updateListUI(true, true);
	}
	
	public void cancel(View v) {
		doCancel();
	}
	
	private void doCancel() {
		back_btn.setVisibility(View.VISIBLE);
		all_btn.setVisibility(View.GONE);
		cancel_btn.setVisibility(View.GONE);
		updateListUI(false, false);
	}
	
	/**
	 * setSelect is the starting value for every row's flag. isInvite is stored so the next tap on
	 * invite knows whether to send.
	 */
	private void updateListUI(boolean setSelect, boolean isInvite) {
		this.isInvite = isInvite;
		
		selectList.clear();
		// The cap trims contactList itself, not just the view. For example, 130 contacts become
		// 100: the last 30 are removed and tv_more is shown.
		if(contactList.size() > 100) {
			while(contactList.size() > 100) {
				contactList.remove(contactList.size() - 1);
			}
			findViewById(R.id.tv_more).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tv_more).setVisibility(View.GONE);
		}
		for(int i = 0; i < contactList.size(); i ++) {
			selectList.add(setSelect);
		}
		// A new adapter is built each time, so any earlier per-row selection is discarded.
		ContactListAdapter contactListAdapter = new ContactListAdapter(context, contactList, selectList, isInvite);
		contact_lv.setAdapter(contactListAdapter);
	}
	
	public void search(View v) {
		search_select_ll.setVisibility(View.GONE);
		search_input_rl.setVisibility(View.VISIBLE);
	}
	
	public void typeSelect(View v) {
		if(open_select_ll.getVisibility() == View.VISIBLE) {
			open_select_ll.setVisibility(View.GONE);
		} else {
			open_select_ll.setVisibility(View.VISIBLE);
		}
	}
	
	public void searchCancel(View v) {
		open_select_ll.setVisibility(View.GONE);
		search_select_ll.setVisibility(View.VISIBLE);
		search_input_rl.setVisibility(View.GONE);
		
		// The text is cleared only when some is present. When it is cleared, the watcher sets type
		// to -1 and reloads the full list.
		if(!TextUtils.isEmpty(search_et.getText().toString())) {
			search_et.setText("");
		}
	}
	
	public void searchAuthCancel(View v) {
		search_input_rl.setVisibility(View.VISIBLE);
		search_auth_rl.setVisibility(View.GONE);
		// Clearing the text fires the watcher, which resets type to -1 and fetches the unfiltered
		// list.
		search_et.setText("");
	}
	
	public void typeNickname(View v) {
		// Only sets the mode and its highlight. The request runs on the next text edit.
		type = 1;
		open_select_ll.setVisibility(View.GONE);
		defaultTypeStyle();
		nickname_tv.setBackgroundResource(R.drawable.open_select_sign);
		nickname_tv.setTextColor(getResources().getColor(R.color.open_select_font));
	}
	
	public void typeAuth(View v) {
		// Class search needs no typed text, so the request starts at once with the current brand
		// and class.
		type = 3;
		open_select_ll.setVisibility(View.GONE);
		defaultTypeStyle();
		auth_tv.setBackgroundResource(R.drawable.open_select_sign);
		auth_tv.setTextColor(getResources().getColor(R.color.open_select_font));
		
		search_input_rl.setVisibility(View.GONE);
		search_auth_rl.setVisibility(View.VISIBLE);
		
		startProgressDialog(R.string.loading);
		updateContact();
	}
	
	/**
	 * Resets both type labels to unselected before one of them is highlighted.
	 */
	private void defaultTypeStyle() {
		nickname_tv.setBackgroundColor(getResources().getColor(R.color.transparent));
		nickname_tv.setTextColor(getResources().getColor(R.color.white));
		auth_tv.setBackgroundColor(getResources().getColor(R.color.transparent));
		auth_tv.setTextColor(getResources().getColor(R.color.white));
	}
	
	public void invite(View v) {
		// The first tap enters selection mode with no rows checked, and the second tap sends the
		// chosen contacts.
		if(isInvite) {
			doInvite();
		} else {
			back_btn.setVisibility(View.GONE);
			all_btn.setVisibility(View.VISIBLE);
			cancel_btn.setVisibility(View.VISIBLE);
			updateListUI(false, true);
		}
	}
	
	private void doInvite() {
		// A new list is made on each call, so contacts chosen in an earlier attempt never carry
		// over.
		MiDanApp.contactSelectList = new ArrayList<Contact>();
		for(int i = 0; i < selectList.size(); i ++) {
			if(selectList.get(i)) {
				// The same index works in both lists because updateListUI builds selectList with
				// one entry per contact.
				MiDanApp.contactSelectList.add(contactList.get(i));
			}
		}
		// The invite screen opens only when at least one contact is checked; otherwise the tap
		// does nothing visible.
		if(MiDanApp.contactSelectList != null && MiDanApp.contactSelectList.size() > 0) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("fromContact", true);
			ActivityUtils.startActivity(ContactActivity.this, InviteGroupSelectActivity.class, bundle);
		}
	}
	
	private void getManWeiClass() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				String url = "https://sns.example/cgi-bin/level";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				String tic = PublicUtils.createTic();
				params.add(new NameValuePair("tic", tic));
				DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
				params.add(new NameValuePair("type", "3"));
				DebugUtils.printMessage("MiDan", "Http Request param type: 3");
				RetInfo retInfo = NetworkUtils.httpRequest(context, url, "POST", params);
				// Code 3 is the branch of mHandler that stores this list and then requests the
				// contacts.
				PublicUtils.handleResponse(context, retInfo, baseHandler, mHandler, 3);
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Spinner positions match list indexes, which lets the class spinner's callback read a flag
	 * straight from the same list by position.
	 */
	private void updateClassSpinner(List<BrandClass> classList) {
        List<String> classSpinnerlist = new ArrayList<String>();
        for(BrandClass brandClass : classList) {
        	classSpinnerlist.add(brandClass.name);
        }
        ArrayAdapter<String> brandAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, classSpinnerlist);
        class_sp.setAdapter(brandAdapter);
	}
	
	/**
	 * Reads the dataList field as a JSON string and maps it to BrandClass objects. Any parse
	 * failure, or a missing field, returns null.
	 */
	private ArrayList<BrandClass> parseClassData(String data) {
		ArrayList<BrandClass> dataList = null;
		try {
			JSONObject userObj = new JSONObject(data);
			if(userObj != null) {
				String dataListStr = userObj.getString("dataList");
				Type dataListType = new TypeToken<ArrayList<BrandClass>>() {}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch(Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}
	
	/**
	 * Works the same way as parseClassData but reads the fansList field into Contact objects. Any
	 * failure returns null, which mHandler skips.
	 */
	private ArrayList<Contact> parseMemberData(String data) {
		ArrayList<Contact> dataList = null;
		try {
			JSONObject userObj = new JSONObject(data);
			if(userObj != null) {
				String dataListStr = userObj.getString("fansList");
				Type dataListType = new TypeToken<ArrayList<Contact>>() {}.getType();
				dataList = new Gson().fromJson(dataListStr, dataListType);
			}
		} catch(Exception e) {
			DebugUtils.printException(e);
		}
		return dataList;
	}
}
