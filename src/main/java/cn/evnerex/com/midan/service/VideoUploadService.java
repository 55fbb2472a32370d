/*
 * Started service that queues video uploads and runs them one at a time through the cloud uploader
 * SDK. Each start intent with an id and a path becomes a Task. next() polls the queue into current
 * and starts it. The SDK's status events then either link the finished video to the post on a
 * worker thread or drop a failed upload, and afterwards call next() again. The service stops
 * itself once nothing is current and the queue is empty.
 */
package cn.evnerex.com.midan.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.evnerex.com.midan.MiDanApp;
import cn.evnerex.com.midan.utils.PublicUtils;

import com.belnelia.sdk.openapi.YKAPIFactory;
import com.belnelia.sdk.opentools.clouduploader.EStat;
import com.belnelia.sdk.opentools.clouduploader.EventListener;
import com.belnelia.sdk.opentools.clouduploader.UploadEntity;
import com.belnelia.sdk.opentools.clouduploader.YKUploader;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.string.StringUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * 发布广场（话题）后在后台上传拍摄的视频：extra id 为发布返回的id，path 为本地视频。
 * 视频经云上传器上传后，把云端视频id关联到这条发布（square_video）。一次只传一个，其余排队。
 */
public class VideoUploadService extends Service {

	private static final String TAG = "VideoUploadService";
	/** 视频云的应用id和密钥 */
	private static final String CLOUD_CLIENT_ID = "CLOUD_CLIENT_ID_PLACEHOLDER";
	private static final String CLOUD_CLIENT_SECRET = "CLOUD_CLIENT_SECRET_PLACEHOLDER";

	/** 等待上传的视频 */
	private LinkedList<Task> taskList = new LinkedList<Task>();
	/** 正在上传的视频 */
	private Task current;
	/**
	 * True only during the synchronous upload() call, so events fired from inside it are ignored
	 * by the listener and handled through the return value instead.
	 */
	private boolean starting;
	/**
	 * Brings the step after linking back to the main thread before current and the queue are
	 * touched.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * One queued upload: the post id to link, and the SDK entity whose vid is read after
	 * completion.
	 */
	static class Task {
		int id;
		UploadEntity entity;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The SDK is initialised only when it has no context yet; later creations reuse it.
		if (YKAPIFactory.getContext() == null) {
			YKAPIFactory.init(this, CLOUD_CLIENT_ID, CLOUD_CLIENT_SECRET);
		}
		YKUploader uploader = YKUploader.getInstance();
		// Uploads run on any network, not just Wi-Fi.
		uploader.setOnlyWifiCanUpload(false);
		// Registered under TAG; onDestroy replaces it with null under the same tag.
		uploader.addListener(TAG, eventListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// -1 marks a missing id; intents without an id or a path add nothing.
			int id = intent.getIntExtra("id", -1);
			String path = intent.getStringExtra("path");
			if (id != -1 && StringUtils.isNotEmpty(path)) {
				Task task = new Task();
				task.id = id;
				task.entity = new UploadEntity();
				task.entity.title = new File(path).getName();
				task.entity.file_path = path;
				taskList.add(task);
				// next() does nothing while an upload is running, so the new task waits in the
				// queue.
				next();
				return START_NOT_STICKY;
			}
		}
		// A start that adds nothing stops the service only when it is idle.
		if (current == null && taskList.isEmpty()) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		YKUploader.getInstance().addListener(TAG, null);
		super.onDestroy();
	}

	/**
	 * 开始上传下一个视频，没有则结束服务
	 */
	private void next() {
		if (current != null) {
			return;
		}
		if (taskList.isEmpty()) {
			stopSelf();
			return;
		}
		// Tasks upload in the order their intents arrived.
		current = taskList.poll();
		DebugUtils.printMessage("MiDan", "upload video: " + current.entity.file_path + " for id " + current.id);
		// 上传器拒绝时会同步通知一次错误，由这里处理
		starting = true;
		boolean started = YKUploader.getInstance().upload(current.entity);
		starting = false;
		// A rejected upload is dropped and the next task is tried at once; the recursion ends when
		// the queue is empty.
		if (!started) {
			current = null;
			next();
		}
	}

	private EventListener eventListener = new EventListener() {

		@Override
		public void onEvent(int eventId, Integer ext1, Long ext2, String ext3) {
			// Only status events count, and only while an upload is in flight and not inside
			// upload() itself.
			if (eventId != EventListener.EVENT_STAT || current == null || starting) {
				return;
			}
			EStat stat = EStat.get(ext1);
			if (stat == EStat.STAT_COMPLETE) {
				// Captured before the thread starts; current stays set until linking is done, so
				// no second upload begins meanwhile.
				final Task task = current;
				// 上传完成，把视频关联到发布，之后再传下一个
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The link result is only logged; the next upload starts whether or not it
						// succeeded.
						linkVideo(task.id, task.entity.vid);
						handler.post(new Runnable() {
							@Override
							public void run() {
								current = null;
								next();
							}
						});
					}
				}).start();
			} else if (stat == EStat.STAT_ERROR || stat == EStat.STAT_CANCLE) {
				// On error or cancel the task is abandoned without linking.
				DebugUtils.printMessage("MiDan", "upload video failed: " + current.entity.errCode + " " + current.entity.errDesc);
				current = null;
				next();
			}
		}
	};

	/**
	 * 把云端视频关联到发布
	 */
	private void linkVideo(int id, String vid) {
		String url = "https://sns.shout.example/cgi-bin/square_video";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String tic = PublicUtils.createTic();
		params.add(new NameValuePair("tic", tic));
		DebugUtils.printMessage("MiDan", "Http Request param tic: " + tic);
		params.add(new NameValuePair("uid", "" + MiDanApp.uid));
		DebugUtils.printMessage("MiDan", "Http Request param uid: " + MiDanApp.uid);
		params.add(new NameValuePair("id", "" + id));
		DebugUtils.printMessage("MiDan", "Http Request param id: " + id);
		params.add(new NameValuePair("vid", vid));
		DebugUtils.printMessage("MiDan", "Http Request param vid: " + vid);

		// Synchronous POST, called only from the worker thread started in onEvent.
		RetInfo retInfo = NetworkUtils.httpRequest(this, url, "POST", params);
		if (retInfo != null && retInfo.code == HttpURLConnection.HTTP_OK) {
			try {
				JSONObject obj = new JSONObject(retInfo.data);
				DebugUtils.printMessage("MiDan", "square_video ret: " + obj.optInt("ret") + " " + obj.optString("msg"));
			} catch (Exception e) {
				DebugUtils.printException(e);
			}
		}
	}
}
