/*
 * Tests ShoutActivity's publish paths from outside: text, gallery photos, a recorded video and a
 * team topic. Each result is read back through the app's own server calls, and every uploaded file
 * is downloaded to compare bytes. Files are written to external storage with bytes() content that
 * differs by seed and length, so a swapped or cut-off upload fails the byte check.
 * publishAndConfirm waits for the success alert and presses it, and frames advances the held main
 * looper, which several waits need before queued messages run. The video test registers
 * MediaStoreProvider under "media", so the capture answer's content uri resolves to a real file.
 */
package cn.evnerex.com.midan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.evnerex.com.midan.activity.ShoutActivity;
import cn.evnerex.com.midan.activity.SquareActivity;
import cn.evnerex.com.midan.activity.SquareDetailActivity;
import cn.evnerex.com.midan.activity.VideoPlayActivity;
import cn.evnerex.com.midan.service.VideoUploadService;
import cn.evnerex.com.midan.utils.PublicUtils;
import cn.finalteam.galleryfinal.PhotoPickActivity;
import cn.finalteam.galleryfinal.model.PhotoInfo;

import com.norromex.show.sdk.StickerEditText;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.network.RetInfo;

import io.vov.vitamio.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Publishing from ShoutActivity: a square post with text, photos or a video, a team topic, and playing the video. */
public class PublishTest extends AppTest {

	/** The device's media store, as far as the camera's video answer needs it: the file path of a content uri. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Must be set before the capture answer is delivered, since every query reports this path.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA});
			// Answers exactly one row, id 1 with the stored path, whatever uri, projection or
			// selection is asked for.
			c.addRow(new Object[] {1, path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Reports "video/mp4" for every uri.
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static ShoutActivity shout(Intent intent) {
		// A null intent becomes an empty one with no fromGroup extra.
		return launch(ShoutActivity.class, intent == null ? new Intent() : intent);
	}

	static ShoutActivity type(ShoutActivity shout, String text) {
		((StickerEditText) shout.findViewById(R.id.mExtSendInfo)).setText(text);
		return shout;
	}

	/** Presses publish and waits for the success alert, then presses its OK. */
	static void publishAndConfirm(ShoutActivity shout) throws Exception {
		shout.publish(null);
		// The wait matches the alert by its message, so a different alert shown earlier does not
		// end it.
		final String success = shout.getString(R.string.shout_success);
		waitFor("the success alert", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && success.equals("" + shadowOf(d).getMessage());
			}
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing the alert's negative button leads to the finish. frames must run after the
		// click before isFinishing turns true.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		frames();
		assertTrue(shout.isFinishing());
	}

	/** Lets frames run: messages of plain handlers wait behind a pending frame while the clock is held. */
	static void frames() {
		// Each call advances 100 ms of looper time. Polling loops below call it on every round so
		// queued work keeps moving.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static File file(String dir, String name, byte[] bytes) throws Exception {
		// The public directory of the given type. mkdirs creates it on first use and changes
		// nothing when it already exists.
		File d = Environment.getExternalStoragePublicDirectory(dir);
		d.mkdirs();
		File f = new File(d, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(bytes);
		out.close();
		return f;
	}

	static byte[] bytes(int n, int seed) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// Byte i is i*31+seed cut to 8 bits. For example, seed 1 gives 1, 32, 63, 94, so files
			// of different seeds or lengths never compare equal.
			b[i] = (byte) (i * 31 + seed);
		}
		return b;
	}

	/** An app server call from the test (as the app makes them), answering its data. */
	static String server(String name, String... kv) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Every request carries a fresh tic first, as the app's requests do. The rest come in key,
		// value pairs, so an odd-length kv throws on the last key.
		params.add(new NameValuePair("tic", PublicUtils.createTic()));
		for (int i = 0; i < kv.length; i += 2) {
			params.add(new NameValuePair(kv[i], kv[i + 1]));
		}
		RetInfo r = NetworkUtils.httpRequest(RuntimeEnvironment.getApplication(), "http://sns.example/cgi-bin/" + name,
				"POST", params);
		try {
			// Only the answer's data field is returned, as a string. An answer that is not JSON
			// becomes a failed assertion.
			return new JSONObject(r.data).optString("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static JSONObject newestPost() throws Exception {
		// Page 1 with size 1 yields the single newest post on the square.
		return new JSONObject(server("square_index", "pageNumber", "1", "pageSize", "1")).getJSONArray("dataList")
				.getJSONObject(0);
	}

	static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies until read reports the end of the stream.
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void aTextPostFromTheSquareShowsInTheFeed() throws Exception {
		SquareActivity square = LoginTest.signIn();
		square.add(null);
		ShoutActivity shout = shout(nextStarted());
		((ToggleButton) shout.findViewById(R.id.share_cb)).setChecked(true);

		publishAndConfirm(type(shout, "新品上架，欢迎围观"));

		final SquareActivity feed = launch(SquareActivity.class, new Intent());
		waitFor("the new post in the feed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return visibleTexts(feed.getWindow().getDecorView()).contains("新品上架，欢迎围观");
			}
		});
	}

	@Test
	public void twoPhotosFromTheGalleryAreUploadedWithThePost() throws Exception {
		// Sets the signed-in uid directly instead of going through WeChat.
		MiDanApp.uid = "1";
		File one = file(Environment.DIRECTORY_PICTURES, "p1.jpg", bytes(3000, 1));
		File two = file(Environment.DIRECTORY_PICTURES, "p2.jpg", bytes(4000, 2));
		// Makes the second file a minute older, which fixes the picker's row order that the byte
		// checks below depend on.
		two.setLastModified(one.lastModified() - 60000);
		ShoutActivity shout = shout(null);

		shout.gallery(null);
		Intent pick = shadowOf(shout).getNextStartedActivityForResult().intent;
		PhotoPickActivity picker = launch(PhotoPickActivity.class, pick);
		ListView list = findFirst(picker.getWindow().getDecorView(), ListView.class);
		// A ListView under Robolectric has no child rows until populateItems builds them, and the
		// clicks need those children.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		findFirst(picker.getWindow().getDecorView(), Button.class).performClick();
		// The picker's result is passed back by hand, because Robolectric does not deliver it to
		// the caller.
		shadowOf(shout).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// Two thumbnails confirm that both picks arrived.
		assertEquals(2, ((LinearLayout) shout.findViewById(R.id.image_content_one_ll)).getChildCount());

		publishAndConfirm(type(shout, "两张新图"));

		JSONObject post = newestPost();
		assertEquals("两张新图", post.getString("content"));
		JSONArray images = post.getJSONArray("imageList");
		assertEquals(2, images.length());
		assertArrayEquals(bytes(3000, 1), get(images.getString(0)));
		assertArrayEquals(bytes(4000, 2), get(images.getString(1)));
	}

	@Test
	public void aTeamTopicGoesToTheTeamNotTheSquare() throws Exception {
		MiDanApp.uid = "4";
		int tid = TeamTest.team(4, "小林的护肤小组");
		Intent intent = new Intent();
		intent.putExtra("fromGroup", true);
		intent.putExtra("tid", tid);
		ShoutActivity shout = shout(intent);
		assertEquals(shout.getString(R.string.group_space_pub_title),
				((TextView) shout.findViewById(R.id.title_tv)).getText().toString());

		publishAndConfirm(type(shout, "小组里的第一个话题"));

		// The topic must not become the square's newest post.
		assertFalse("小组里的第一个话题".equals(newestPost().getString("content")));
		assertEquals("小组里的第一个话题", TeamTest.call("topic_list", "tid", "" + tid).getJSONArray("dataList")
				.getJSONObject(0).getString("content"));
	}

	@Test
	public void aVideoIsUploadedAndThePostsDetailPlaysIt() throws Exception {
		MiDanApp.uid = "1";
		final byte[] video = bytes(200000, 7);
		MediaStoreProvider.path = file(Environment.DIRECTORY_DCIM, "VID_1.mp4", video).getAbsolutePath();
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ShoutActivity shout = shout(null);

		shout.video(null);
		Intent capture = shadowOf(shout).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
		shadowOf(shout).receiveResult(capture, ShoutActivity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/1")));
		// One video preview after the capture answer.
		assertEquals(1, ((LinearLayout) shout.findViewById(R.id.video_content_ll)).getChildCount());
		publishAndConfirm(type(shout, "看我的新视频"));

		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(VideoUploadService.class.getName(), upload.getComponent().getClassName());
		// The upload service carries the post id, and the same id is used to read the post back.
		final String id = "" + upload.getIntExtra("id", -1);
		// Started services are only recorded, so the service is built here and its command run
		// with startId 1.
		Robolectric.buildService(VideoUploadService.class, upload).create().startCommand(0, 1);
		waitFor("the video linked to the post", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Each poll first advances the looper, so work the upload queues on the main
				// thread can finish before the server is asked again.
				frames();
				return !new JSONObject(server("square_info", "id", id)).getString("media").isEmpty();
			}
		});
		String media = new JSONObject(server("square_info", "id", id)).getString("media");
		// The linked media must download to exactly the recorded bytes.
		assertArrayEquals(video, get(media));

		final SquareDetailActivity detail = launch(SquareDetailActivity.class,
				new Intent().putExtra("id", Integer.parseInt(id)));
		waitFor("the video bar", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return detail.findViewById(R.id.video_ll).getVisibility() == View.VISIBLE;
			}
		});
		detail.play(null);
		Intent play = nextStarted();
		assertEquals(VideoPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(media, play.getStringExtra("url"));
		final VideoPlayActivity player = launch(VideoPlayActivity.class, play);
		waitFor("the video playing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				frames();
				return ((VideoView) player.findViewById(R.id.video_vv)).isPlaying();
			}
		});
	}

	@Test
	public void anEmptyTextIsRefused() throws Exception {
		MiDanApp.uid = "1";
		ShoutActivity shout = shout(null);

		shout.publish(null);

		assertEquals(shout.getString(R.string.shout_content_empty), ShadowToast.getTextOfLatestToast());
		// An empty text stops before any alert is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void afterAFailedPhotoUploadBackLeavesTheScreen() throws Exception {
		MiDanApp.uid = "1";
		File photo = file(Environment.DIRECTORY_PICTURES, "gone.jpg", bytes(500, 3));
		ShoutActivity shout = shout(null);
		shout.gallery(null);
		ArrayList<PhotoInfo> picked = new ArrayList<PhotoInfo>();
		picked.add(new PhotoInfo(photo.getAbsolutePath()));
		// The gallery answer is delivered with result code 1000 and the picked list under
		// "gallery_result_list_data".
		shadowOf(shout).receiveResult(shadowOf(shout).getNextStartedActivityForResult().intent, 1000,
				new Intent().putExtra("gallery_result_list_data", picked));
		// The file is removed after picking, so the upload at publish time fails.
		photo.delete();

		type(shout, "图片传不上去").publish(null);
		waitFor("the upload error", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		// Back after the failed upload must still finish the screen.
		shout.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(shout.isFinishing());
	}

	@Test
	public void sendingAgainAfterAFailedUploadPostsEachPhotoOnce() throws Exception {
		MiDanApp.uid = "1";
		File one = file(Environment.DIRECTORY_PICTURES, "again1.jpg", bytes(600, 4));
		File two = file(Environment.DIRECTORY_PICTURES, "again2.jpg", bytes(700, 5));
		ShoutActivity shout = shout(null);
		shout.gallery(null);
		ArrayList<PhotoInfo> picked = new ArrayList<PhotoInfo>();
		picked.add(new PhotoInfo(one.getAbsolutePath()));
		picked.add(new PhotoInfo(two.getAbsolutePath()));
		shadowOf(shout).receiveResult(shadowOf(shout).getNextStartedActivityForResult().intent, 1000,
				new Intent().putExtra("gallery_result_list_data", picked));
		// Only the second file is missing at the first publish. It is written back with the same
		// bytes before publishing again, and the check below requires exactly two images in pick
		// order.
		two.delete();
		type(shout, "第二张先没传上").publish(null);
		waitFor("the upload error", () -> ShadowToast.getTextOfLatestToast() != null);
		file(Environment.DIRECTORY_PICTURES, "again2.jpg", bytes(700, 5));

		publishAndConfirm(shout);

		JSONArray images = newestPost().getJSONArray("imageList");
		assertEquals(2, images.length());
		assertArrayEquals(bytes(600, 4), get(images.getString(0)));
		assertArrayEquals(bytes(700, 5), get(images.getString(1)));
	}

	/**
	 * Searches depth-first in pre-order: the view itself, then its children in index order.
	 * Returns null when nothing matches.
	 */
	static <T extends View> T findFirst(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = findFirst(g.getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
