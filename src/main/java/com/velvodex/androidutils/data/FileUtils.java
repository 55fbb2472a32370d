/*
 * Static helpers that read text from the app's assets, and write and read text and PNG images at
 * filesystem paths. Every method first checks its path or name with StringUtils and, when it is
 * empty, logs through DebugUtils instead of throwing. Exceptions during reads and writes are
 * caught and printed the same way, so a caller learns of failure only from a null, empty or
 * partial result. ImageLoader uses the three image methods as its on-disk cache.
 */
package com.velvodex.androidutils.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.string.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 文件存取操作工具类
 */
public class FileUtils {

	/**
	 * 从Assets目录中读取文本文件
	 * 
	 * @param context
	 *            应用程序上下文
	 * @param name
	 *            目标文件名称
	 * 
	 * @return 文件内容
	 */
	public static String loadStringFromAssets(Context context, String name) {
		// An empty name returns null, while a name that fails to open returns an empty string, so
		// callers must handle both.
		if (StringUtils.isEmpty(name)) {
			DebugUtils.printMessage("loadStringFromAssets",
					"Request Failed: name is empty", Log.ERROR);
			return null;
		}
		StringBuffer result = new StringBuffer();

		try {
			// 创建一个Reader，用来读取文件
			InputStream inputStream = context.getAssets().open(name);
			InputStreamReader inputReader = new InputStreamReader(inputStream);
			BufferedReader bufReader = new BufferedReader(inputReader);

			String line = "";
			// Lines are appended without their terminators, so an asset holding "a\nb" comes back
			// as "ab"; the reader decodes with the platform default charset.
			while ((line = bufReader.readLine()) != null)
				result.append(line);

			bufReader.close();
			inputReader.close();
			inputStream.close();

		} catch (Exception e) {
			DebugUtils.printException(e);
		}

		return result.toString();
	}

	/**
	 * 保存文本至外部存储空间
	 * 
	 * @param path
	 *            文件路径
	 * @param content
	 *            待存储的内容
	 */
	public static void saveStringToExternalStorage(String path, String content) {
		if (StringUtils.isEmpty(path)) {
			DebugUtils.printMessage("saveStringToExternalStorage",
					"Request Failed: path is empty", Log.ERROR);
			return;
		}

		// Both checks run before the delete below, so an empty path or empty content leaves any
		// existing file untouched.
		if (StringUtils.isEmpty(content)) {
			DebugUtils.printMessage("saveStringToExternalStorage",
					"Request Failed: content is empty", Log.ERROR);
			return;
		}

		File file = new File(path);
		// The old file is removed before writing, so the result holds only the new content.
		if (file.exists()) {
			file.delete();
		}

		try {
			OutputStream os = new FileOutputStream(file);
			// getBytes encodes with the platform default charset, the same one the reader in
			// loadStringFromExternalStorage decodes with.
			os.write(content.getBytes());
			os.close();
		} catch (Exception e) {

			DebugUtils.printException(e);
		}
	}

	/**
	 * 从外部存储空间读取文本内容
	 * 
	 * @param path
	 *            文件路径
	 * @return 文件内容
	 */
	public static String loadStringFromExternalStorage(String path) {
		if (StringUtils.isEmpty(path)) {
			DebugUtils.printMessage("loadStringFromExternalStorage",
					"Request Failed: path is empty", Log.ERROR);
			return null;
		}

		File file = new File(path);
		// A missing file returns null; a read that fails midway returns what was read so far, with
		// lines joined without separators.
		if (!file.exists()) {
			DebugUtils.printMessage("loadStringFromExternalStorage",
					"Request Failed: file is not exsit", Log.ERROR);
			return null;
		}

		StringBuffer result = new StringBuffer();

		try {
			FileInputStream fis = new FileInputStream(file);
			InputStreamReader inputReader = new InputStreamReader(fis);
			BufferedReader bufReader = new BufferedReader(inputReader);

			String line = "";
			while ((line = bufReader.readLine()) != null)
				result.append(line);

			bufReader.close();
			inputReader.close();
			fis.close();

		} catch (Exception e) {
			DebugUtils.printException(e);
		}

		return result.toString();
	}

	/**
	 * 保存图片至外部存储空间
	 * 
	 * @param path
	 *            保存路径
	 * @param bm
	 *            需保存的图片
	 */
	public static void saveImageToExternalStorage(String path, Bitmap bm) {

		if (StringUtils.isEmpty(path)) {
			DebugUtils.printMessage("saveImageToExternalStorage",
					"Request Failed: path is empty", Log.ERROR);
			return;
		}

		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream fos = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 has no effect on the bytes written.
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			DebugUtils.printException(e);
		}

	}

	/**
	 * 检查外部缓存空间中是否存在指定的图片
	 * 
	 * @param path
	 *            指定图片的路径
	 * @return 是否存在的检查结果
	 */
	public static boolean checkImageOnExternalStorage(String path) {
		boolean result = false;

		if (StringUtils.isEmpty(path)) {
			DebugUtils.printMessage("checkImageOnExternalStorage",
					"Request Failed: path is empty", Log.ERROR);
			return result;
		}

		File file = new File(path);
		// Only existence is tested; the file is not opened or decoded, so a file that is present
		// but unreadable still gives true.
		if (file.exists()) {
			result = true;
		}

		return result;
	}

	/**
	 * 从外部空间装入图像
	 * 
	 * @param path
	 *            图像的本地路径
	 * @return 从存储加载的图像
	 */
	public static Bitmap loadImageFromExternalStorage(String path) {
		Bitmap bitmap = null;

		if (StringUtils.isEmpty(path)) {
			DebugUtils.printMessage("loadImageFromExternalStorage",
					"Request Failed: path is empty", Log.ERROR);
			return bitmap;
		}

		File file = new File(path);
		if (!file.exists()) {
			DebugUtils.printMessage("loadImageFromExternalStorage",
					"Request Failed: file is not exsit", Log.ERROR);
			return bitmap;
		}

		try {
			FileInputStream fis = new FileInputStream(file);
			// decodeStream returns null when the bytes are not a decodable image, and that null is
			// passed back to the caller.
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (Exception e) {
			DebugUtils.printException(e);
		}

		return bitmap;
	}
}
