/*
 * Collects an application form (name, sex, address, ID number, introduction, front and back ID
 * card photos and up to three extra photos), checks it and passes it to a bound UploadService.
 * onCreate binds the service and registers a receiver for "SQzhuBActivity" broadcasts. The
 * connection callback sets uploadServer, which upload() needs before it can submit. choiseType
 * records which picture slot a pick is for, and onActivityResult routes the picked file path to
 * the grid list or to one of the two card image views.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.adapter.GAdapter;
import cn.evnerex.com.midan.bean.PictureChoise;
import cn.evnerex.com.midan.dialog.PictureWayDialog;
import cn.evnerex.com.midan.interfaces.ResponseListener;
import cn.evnerex.com.midan.pop.MenuPop;
import cn.evnerex.com.midan.server.UploadService;
import cn.evnerex.com.midan.server.UploadService.UploadPic;
import cn.evnerex.com.midan.utils.BitmapUtils;
import cn.evnerex.com.midan.utils.IMGCrop;
import cn.evnerex.com.midan.utils.T;
import cn.evnerex.com.midan.utils.logger.Logger;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SQzhuBActivity extends BaseActivity {
	/**
	 * Null until onServiceConnected runs, and again after a disconnect; while null, upload()
	 * returns without submitting or telling the user.
	 */
	private UploadService uploadServer;
	/**
	 * Backing list of the grid, shared with gAdapter; holds the picked photos and, while present,
	 * addPic as the last entry.
	 */
	private List<PictureChoise> data;
	private List<PictureChoise> copyData;
	private GAdapter gAdapter;

	private GridView gridView;
	private ScrollView scrollView;

	/**
	 * 0 means a grid photo, 1 the card front, 2 the card back; it is set before the picture dialog
	 * opens and read when the result arrives.
	 */
	private int choiseType = 0;
	/**
	 * Kept as one instance because the list code finds it with contains and remove, which depend
	 * on it being this same object.
	 */
	private PictureChoise addPic = new PictureChoise(true);

	// 姓名 性别 地址 身份证 个人简介 个人证件照 证件正面 证件反面
	private EditText name_edt, address_edt, idcard_edt, intro_edt;
	private Spinner sex_edt;
	/**
	 * "1" matches spinner position 0 under the position + 1 mapping in onItemSelected.
	 */
	private String name, sex = "1", address, idCard, intro, cardPic, cardPic2;
	private ImageLoader loader;
	private ImageView zjzImageView, zjfImageView;

	private UploadReceiver uploadReceiver = new UploadReceiver();

	/**
	 * Result 1 shows the progress dialog, 2 hides it and makes the submit button clickable again,
	 * 3 hides it and closes the screen; a missing extra reads as 0 and is ignored.
	 */
	public class UploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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
				finish();
				break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding completes asynchronously, so uploadServer stays null until onServiceConnected is
		// called.
		bind();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SQzhuBActivity");
		registerReceiver(uploadReceiver, intentFilter);
	}

	@Override
	public void findViewById() {
		// The layout must be set before the lookups below, or each of them returns null.
		setContentView(R.layout.activity_sqzhub);
		name_edt = (EditText) findViewById(R.id.name_edt);
		sex_edt = (Spinner) findViewById(R.id.sex_spinner);
		address_edt = (EditText) findViewById(R.id.address_edt);
		idcard_edt = (EditText) findViewById(R.id.idcard_edt);
		intro_edt = (EditText) findViewById(R.id.intro_edt);
		loader = ImageLoader.getInstance();
		gridView = (GridView) findViewById(R.id.gv1);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		zjzImageView = (ImageView) findViewById(R.id.zj_z);
		zjfImageView = (ImageView) findViewById(R.id.zj_f);
	}

	@Override
	public void initView() {
		data = new ArrayList<PictureChoise>();
		copyData = new ArrayList<PictureChoise>();
		data.add(addPic);
		// The adapter holds this same list, so later edits to data show after
		// notifyDataSetChanged.
		gridView.setAdapter(gAdapter = new GAdapter(context, data));
		// The first listener removes a grid entry; the second opens the picture dialog for a grid
		// photo.
		gAdapter.setCloseListener(
				new ResponseListener<PictureChoise>() {
					@Override
					public void response(PictureChoise data) {
						closeType0(data);
					}
				}, new ResponseListener<PictureChoise>() {

					@Override
					public void response(PictureChoise data) {
						choiseType = 0;
						PictureWayDialog.getInstance(getSupportFragmentManager());
					}
				});
		sex_edt.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 becomes "1" and position 1 becomes "2", so sex is never empty.
				sex = "" + (position + 1);
				Logger.e(sex + "sex");
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public void Click(View v) {
		switch (v.getId()) {
		case R.id.menu:
			MenuPop.getInstans(context, v.findViewById(R.id.menu));
			break;
		case R.id.bottom:
			upload();
			break;
		case R.id.zj_z_btn:
			choiseType = 1;
			PictureWayDialog.getInstance(getSupportFragmentManager());
			break;
		case R.id.zj_f_btn:
			choiseType = 2;
			PictureWayDialog.getInstance(getSupportFragmentManager());
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path;
		switch (requestCode) {
		case IMGCrop.REQUEST_CAMERA:
			// The camera returns no URI in the intent, so the path comes from the URI that IMGCrop
			// stored.
			if (resultCode != RESULT_OK || IMGCrop.imageUriFromCamera == null)
				return;
			path = BitmapUtils.getRealFilePath(context, IMGCrop.imageUriFromCamera);
			switch (choiseType) {
			case 0:
				type0PicChoise(path);
				break;
			case 1:
				zjz(path);
				break;
			case 2:
				zjf(path);
				break;
			}
			break;
		case IMGCrop.REQUEST_ALBUM:
			if (resultCode != RESULT_OK || data == null)
				return;
			path = BitmapUtils.getRealFilePath(context, data.getData());
			switch (choiseType) {
			case 0:
				type0PicChoise(path);
				break;
			case 1:
				zjz(path);
				break;
			case 2:
				zjf(path);
				break;
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void type0PicChoise(String path) {
		// The scroll offset is saved so the page returns to it after the grid redraws.
		int scroll = scrollView.getScrollY();
		// Inserting before the last entry keeps addPic at the end; for example, [addPic] becomes
		// [p1, addPic] and then [p1, p2, addPic].
		if (data.size() >= 1) {
			data.add(data.size() - 1, new PictureChoise(path));
		} else {
			data.add(new PictureChoise(path));
		}
		// A third photo makes [p1, p2, p3, addPic], size 4, so addPic is removed and no more
		// photos can be added.
		if (data.size() > 3)
			data.remove(addPic);
		gAdapter.notifyDataSetChanged();
		scrollView.smoothScrollTo(0, scroll);
	}

	private void closeType0(PictureChoise pc) {
		int scroll = scrollView.getScrollY();
		// When the grid is full, the tile is restored before the removal; for example, [p1, p2,
		// p3] becomes [p1, p2, p3, addPic], and removing p2 leaves [p1, p3, addPic].
		if (data.size() == 3 && !data.contains(addPic)) {
			data.add(addPic);
		}
		data.remove(pc);
		gAdapter.notifyDataSetChanged();
		scrollView.smoothScrollTo(0, scroll);
	}

	private void zjz(String path) {
		loader.displayImage("file://" + path, zjzImageView);
		cardPic = path;
	}

	private void zjf(String path) {
		loader.displayImage("file://" + path, zjfImageView);
		cardPic2 = path;
	}

	/**
	 * The checks run in order, and a toast reports only the first empty field.
	 */
	void upload() {
		name = name_edt.getText().toString().trim();
		address = address_edt.getText().toString().trim();
		idCard = idcard_edt.getText().toString().trim();
		intro = intro_edt.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			T.showShort(context, "请输入姓名");
		} else if (TextUtils.isEmpty(sex)) {
			T.showShort(context, "请输入性别");
		} else if (TextUtils.isEmpty(address)) {
			T.showShort(context, "请输入地址");
		} else if (TextUtils.isEmpty(idCard)) {
			T.showShort(context, "请输入身份证号");
		} else if (TextUtils.isEmpty(intro)) {
			T.showShort(context, "请输入个人简介");
		} else if (TextUtils.isEmpty(cardPic)) {
			T.showShort(context, "请选择身份证正面图片");
		} else if (TextUtils.isEmpty(cardPic2)) {
			T.showShort(context, "请选择身份证反面图片");
		} else if (uploadServer == null) {
			// service not bound yet
		} else {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("name", name);
			map.put("sex", sex);
			map.put("address", address);
			map.put("idCard", idCard);
			map.put("intro", intro);
			map.put("cardPic", cardPic);
			map.put("cardPic2", cardPic2);
			// A separate list without addPic is built, so the service receives only real photos
			// and gets no reference to data.
			ArrayList<PictureChoise> tem = new ArrayList<PictureChoise>();
			if (data.contains(addPic)) {
				tem.clear();
				tem.addAll(data);
				tem.remove(addPic);
			} else {
				tem.clear();
				tem.addAll(data);
			}
			map.put("image", tem);
			uploadServer.uploadPic(map);
			// The button stays unclickable until the receiver gets result 2, which blocks a second
			// submission while one is in progress.
			findViewById(R.id.bottom).setClickable(false);
		}
	}

	private void bind() {
		Intent intent = new Intent(context, UploadService.class);
		bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder returned by UploadService is cast to UploadPic to reach the service
			// object.
			uploadServer = ((UploadPic) service).getServer();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			uploadServer = null;
		}
	};

	@Override
	protected void onDestroy() {
		// These calls undo the binding and the registration made in onCreate.
		unbindService(conn);
		unregisterReceiver(uploadReceiver);
		super.onDestroy();
	}

}
