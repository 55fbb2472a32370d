/*
 * Loads a remote image into an ImageView asynchronously through three layers: a caller-supplied
 * LruCache keyed by the URL's URL-safe Base64 form, a file with that same name under path, and a
 * download through NetworkUtils. start() answers from memory at once; otherwise it binds a new
 * BitmapDownloaderTask to the view by installing a DownloadedDrawable that holds the task, then
 * runs the task on the supplied executor. The task checks disk, then the network. On completion it
 * shows the result only if the view's drawable still points at that same task, so a result for a
 * view since reused is dropped.
 */
package com.velvodex.androidutils.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.velvodex.androidutils.data.FileUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NetworkUtils;
import com.velvodex.androidutils.string.StringUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * 图像异步加载工具类
 */
public class ImageLoader {

	// 应用程序上下文
	Context context;
	// 显示加载出来的图片
	ImageView imageView;
	// 图片的来源地址
	String url;
	// 缓存图片
	LruCache<String, Bitmap> mMemoryCache;
	// 文件存储路径
	String path;
	// 限制最多可以同时执行的线程数
	ExecutorService limitedThreadPool;
	// 默认图片资源标识
	int defaultResId;
	// 读取网络数据时的限制
	int readLimited;
	// 图像载入的最大尺寸
	int maxSize;

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param imageView
	 *            显示加载出来的图片
	 * @param url
	 *            图片的来源地址
	 * @param defaultResId
	 *            默认图片资源标识
	 * @param mMemoryCache
	 *            缓存图片
	 * @param readLimited
	 *            读取网络数据时的限制
	 * @param maxSize
	 *            图像载入的最大尺寸
	 * @param path
	 *            文件存储路径
	 * @param limitedThreadPool
	 *            限制最多可以同时执行的线程数
	 */
	public ImageLoader(Context context, ImageView imageView, String url,
			String path, int defaultResId, int readLimited, int maxSize,
			LruCache<String, Bitmap> mMemoryCache,
			ExecutorService limitedThreadPool) {
		this.context = context;
		this.imageView = imageView;
		this.url = url;
		this.path = path;
		this.defaultResId = defaultResId;
		this.readLimited = readLimited;
		this.maxSize = maxSize;
		this.mMemoryCache = mMemoryCache;
		this.limitedThreadPool = limitedThreadPool;
	}

	/**
	 * 开启异步图像加载线程
	 */
	public void start() {

		// A null view ends the request with nothing shown; an empty URL still shows the default
		// image.
		if (imageView == null) {
			DebugUtils.printMessage("loadImageAsync",
					"Request Failed: imageView is null", Log.ERROR);
			return;
		}

		if (StringUtils.isEmpty(url)) {
			DebugUtils.printMessage("loadImageAsync",
					"Request Failed: url is empty", Log.ERROR);
			imageView.setImageResource(defaultResId);
			return;
		}

		// 对URL进行编码
		String name = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		// 获取内存中所存储的图片
		Bitmap cacheBitmap = ImageLoader.this.loadBitmapFromMemCache(name);
		// 如果内存中存在相应图片，则直接加载
		if (cacheBitmap != null) {
			DebugUtils.printMessage("loadImageAsync",
					"Load image on cache for : " + url);
			imageView.setImageBitmap(cacheBitmap);
		} else {
			// 如果对同一ImageView其需要加载的图片不同，则结束前一个的线程
			if (cancelPotentialDownload(url, imageView)) {

				// Reached only when no task bound to this view is already fetching this URL; a
				// task for a different URL has just been cancelled.
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
				// The default image must be a bitmap resource: it is set first so getDrawable can
				// be cast to BitmapDrawable and its bitmap reused inside DownloadedDrawable, which
				// is what ties the view to the task.
				imageView.setImageResource(defaultResId);
				Resources res = context.getResources();
				BitmapDrawable bd = ((BitmapDrawable) imageView.getDrawable());
				Bitmap bm = bd.getBitmap();
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
						task, res, bm);
				imageView.setImageDrawable(downloadedDrawable);

				// 这样来限制同时执行的线程数目
				task.executeOnExecutor(limitedThreadPool, url);
			}
		}
	}

	/**
	 * 停止之前的任务
	 * 
	 * @param url
	 *            图片来源
	 * @param imageView
	 *            图片操作
	 * @return 执行结果：
	 *         true：表明之前不存在任务或之前的任务与现在需要的任务不同（之前的任务已经结束） false：之前由相同的任务且正在执行
	 */
	private boolean cancelPotentialDownload(String url, ImageView imageView) {
		// Example: a view bound to a task for URL A and asked for URL B has A cancelled and gets
		// true; asked for A again it gets false and start() does nothing. A task's url is set only
		// once doInBackground runs, so a task still queued has a null url and is cancelled even
		// for the same URL.
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) {
			String bitmapUrl = bitmapDownloaderTask.url;
			// url为空，或者之前的与现在的不同，则结束上一个线程
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// 已有一个相同下载相同图像的任务正在执行
				return false;
			}
		}
		return true;
	}

	/**
	 * 根据ImageView来获取已存的任务线程
	 * 
	 * @param imageView
	 *            图像操作
	 * @return 执行的任务线程
	 */
	private BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		// The task is found through the view's current drawable; once setImageBitmap or
		// setImageResource replaces it, or the weakly held task is collected, this returns null.
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * 保存图片至内存
	 * 
	 * @param key
	 *            标识
	 * @param bitmap
	 *            对应图片
	 */
	private void saveBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An entry already under the key is kept, not replaced.
		if (ImageLoader.this.loadBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * 从内存中读取图片
	 * 
	 * @param key
	 *            标识
	 * @return 图片
	 */
	public Bitmap loadBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * 执行异步任务的实例(包含参数说明，请参照AsyncTask的API)
	 * 
	 * @type 输入参数为String
	 * @type 传入参数为Void
	 * @type 输出参数为Bitmap
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

		// 操作的图像
		private final WeakReference<ImageView> imageViewReference;
		// 图像来源
		private String url;

		/**
		 * 构造函数
		 * 
		 * @param imageView
		 *            图像操作
		 */
		public BitmapDownloaderTask(ImageView imageView) {
			// A weak reference, so a pending task does not keep a discarded view alive.
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * 在后台执行的图像加载任务
		 * 
		 * @return 加载的图像
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			// Storing the URL here is what cancelPotentialDownload compares against; the file name
			// is path plus the same Base64 key start() uses, so path must end with a separator.
			url = params[0];
			// 对URL进行编码
			String name = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
			Bitmap bm = null;
			// A bitmap read from disk is returned without being added to the memory cache; only a
			// fresh download is cached in memory and saved to disk.
			if (FileUtils.checkImageOnExternalStorage(path + name)) {
				DebugUtils.printMessage("loadImageAsync",
						"Load image on external storage for : " + url);
				bm = FileUtils.loadImageFromExternalStorage(path + name);
			} else {
				DebugUtils.printMessage("loadImageAsync",
						"Load image on server for : " + url);
				bm = NetworkUtils.downloadImageFromServer(context, url,
						readLimited, maxSize);
				if (bm != null) {
					DebugUtils.printMessage("loadImageAsync",
							"Save image on cache and external storage for : "
									+ url);
					ImageLoader.this.saveBitmapToMemoryCache(name, bm);
					FileUtils.saveImageToExternalStorage(path + name, bm);
				}
			}
			return bm;
		}

		/**
		 * 执行加载任务完成后的图像显示
		 * 
		 * @param bitmap
		 *            加载的图像
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// 检测加载任务是否已经被取消
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

				// 该结果来自最近的一个下载线程
				if (this == bitmapDownloaderTask) {
					// Only the task the view's drawable currently references may update it, and
					// the view may already have been collected; a null result, from a failed load
					// or a cancelled task, shows the default image.
					if (imageView != null) {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						} else {
							imageView.setImageResource(defaultResId);
						}
					}
				}
			}
		}
	}

	/**
	 * 保留对下载任务(BitmapDownloaderTask实例)的引用
	 */
	class DownloadedDrawable extends BitmapDrawable {

		// 任务的实例(利用弱引用的方式)
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		/**
		 * 构造函数
		 * 
		 * @param bitmapDownloaderTask
		 *            任务的实例(利用弱引用的方式)
		 * @param res
		 *            当前的资源
		 * @param bm
		 *            当前加载的图像
		 */
		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask,
				Resources res, Bitmap bm) {
			super(res, bm);
			// Weak, so the drawable left on a view does not keep a finished task alive.
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		/**
		 * 获取任务的实例
		 * 
		 * @return 任务的实例
		 */
		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}
}
