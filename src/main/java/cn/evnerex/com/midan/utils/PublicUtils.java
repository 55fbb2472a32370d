/*
 * Static helpers for the app's screens, with no shared mutable state. Network results arrive as a
 * RetInfo whose JSON body's "ret" value decides whether a Message goes to the caller's error
 * Handler or to its own Handler tagged with the request id. Request values are built as MD5
 * digests, and pick or crop chooser intents are built from every app that can handle the action.
 * The item builders inflate a layout for a post or group, fill it, shorten long text with a width
 * estimate, and either post taps back to a Handler or open a detail screen. Bitmap helpers scale,
 * rotate from EXIF and save images.
 */
package cn.evnerex.com.midan.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.evnerex.com.midan.R;
import cn.evnerex.com.midan.activity.GroupDetailActivity;
import cn.evnerex.com.midan.activity.SpaceDetailActivity;
import cn.evnerex.com.midan.activity.SquareDetailActivity;
import cn.evnerex.com.midan.data.Group;
import cn.evnerex.com.midan.data.Square;

import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.velvodex.androidutils.activity.ActivityUtils;
import com.velvodex.androidutils.activity.MessageUtils;
import com.velvodex.androidutils.data.FileUtils;
import com.velvodex.androidutils.debug.DebugUtils;
import com.velvodex.androidutils.network.NameValuePair;
import com.velvodex.androidutils.network.RetInfo;
import com.velvodex.androidutils.security.MD5;
import com.velvodex.androidutils.string.StringUtils;
import com.norromex.show.sdk.StickerTextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Every member is static and the only field is a constant, so calls from any screen do not affect
 * each other.
 */
public class PublicUtils
{

	/**
	 * Routes a response to one of two Handlers: errors go to baseHandler with arg1 -1 or -2, and
	 * success goes to mHandler with arg1 set to requestId. Every Message is posted at the front of
	 * its queue, so it is handled before work that is already waiting.
	 */
	public static void handleResponse(Context context, RetInfo retInfo, Handler baseHandler, Handler mHandler,
			int requestId)
	{
		if (retInfo == null)
		{
			Message msg = new Message();
			msg.arg1 = -1;
			baseHandler.sendMessageAtFrontOfQueue(msg);
		}
		else
		{
			// Starts at -1 so that a body which is not JSON, or has no "ret", takes the same
			// generic error path as a failed request.
			int code = -1;
			String message = "", data = "";
			try
			{
				// A parse failure is only logged; message and data keep their empty defaults and
				// code keeps -1.
				JSONObject contentObj = new JSONObject(retInfo.data);
				code = contentObj.getInt("ret");
				if (contentObj.has("msg"))
				{
					message = contentObj.getString("msg");
				}
				if (contentObj.has("data"))
				{
					data = contentObj.getString("data");
				}
			}
			catch (Exception e)
			{
				DebugUtils.printException(e);
			}
			// The HTTP status is checked only after parsing. A non-200 reply discards whatever was
			// parsed and sends arg1 -1 with no obj.
			if (retInfo.code == HttpURLConnection.HTTP_OK)
			{
				if (code == -1)
				{
					Message msg = new Message();
					msg.arg1 = -1;
					baseHandler.sendMessageAtFrontOfQueue(msg);
				}
				else if (code == 99)
				{
					// ret 99 gets its own arg1 of -2 and carries the server "msg", so baseHandler
					// can tell it apart from the generic -1 failure.
					Message msg = new Message();
					msg.arg1 = -2;
					msg.obj = message;
					baseHandler.sendMessageAtFrontOfQueue(msg);
				}
				else if (code == 1)
				{
					// With no mHandler a successful reply is dropped without any message at all.
					if (mHandler != null)
					{
						Message msg = new Message();
						msg.arg1 = requestId;
						// Prefers the "data" string and falls back to "msg"; for example
						// {"ret":1,"msg":"ok"} delivers obj "ok".
						if (StringUtils.isNotEmpty(data))
						{
							msg.obj = data;
						}
						else
						{
							msg.obj = message;
						}
						mHandler.sendMessageAtFrontOfQueue(msg);
					}
				}
				else
				{
					// Any other ret value, such as 0 or 5, is reported as a generic error but
					// keeps the server message in obj.
					Message msg = new Message();
					msg.arg1 = -1;
					msg.obj = message;
					baseHandler.sendMessageAtFrontOfQueue(msg);
				}
			}
			else
			{
				Message msg = new Message();
				msg.arg1 = -1;
				baseHandler.sendMessageAtFrontOfQueue(msg);
			}
		}
	}

	/**
	 * Same routing as handleResponse, plus a ret 2 branch that sends the "status" field to
	 * mHandler under a shifted request id.
	 */
	public static void handleResponseWithError(Context context, RetInfo retInfo, Handler baseHandler, Handler mHandler,
			int requestId)
	{
		if (retInfo == null)
		{
			Message msg = new Message();
			msg.arg1 = -1;
			baseHandler.sendMessageAtFrontOfQueue(msg);
		}
		else
		{
			int code = -1;
			String message = "", data = "", status = "";
			try
			{
				JSONObject contentObj = new JSONObject(retInfo.data);
				code = contentObj.getInt("ret");
				if (contentObj.has("msg"))
				{
					message = contentObj.getString("msg");
				}
				if (contentObj.has("data"))
				{
					data = contentObj.getString("data");
				}
				// "status" is read only in this variant, because only the ret 2 branch below sends
				// it on.
				if (contentObj.has("status"))
				{
					status = contentObj.getString("status");
				}
			}
			catch (Exception e)
			{
				DebugUtils.printException(e);
			}
			if (retInfo.code == HttpURLConnection.HTTP_OK)
			{
				if (code == -1)
				{
					Message msg = new Message();
					msg.arg1 = -1;
					baseHandler.sendMessageAtFrontOfQueue(msg);
				}
				else if (code == 99)
				{
					Message msg = new Message();
					msg.arg1 = -2;
					msg.obj = message;
					baseHandler.sendMessageAtFrontOfQueue(msg);
				}
				else if (code == 1)
				{
					if (mHandler != null)
					{
						Message msg = new Message();
						msg.arg1 = requestId;
						if (StringUtils.isNotEmpty(data))
						{
							msg.obj = data;
						}
						else
						{
							msg.obj = message;
						}
						mHandler.sendMessageAtFrontOfQueue(msg);
					}
				}
				else if (code == 2)
				{
					// Like the ret 1 branch, a missing mHandler drops the result without a
					// message.
					if (mHandler != null)
					{
						Message msg = new Message();
						// Adds 100 to the id, so requestId 3 arrives as arg1 103; a caller must
						// not also use 103 as a real request id, or the two replies cannot be told
						// apart.
						msg.arg1 = requestId + 100;
						msg.obj = status;
						mHandler.sendMessageAtFrontOfQueue(msg);
					}
				}
				else
				{
					Message msg = new Message();
					msg.arg1 = -1;
					msg.obj = message;
					baseHandler.sendMessageAtFrontOfQueue(msg);
				}
			}
			else
			{
				Message msg = new Message();
				msg.arg1 = -1;
				baseHandler.sendMessageAtFrontOfQueue(msg);
			}
		}
	}

	/** 图片的圆角度 */
	private static final int IMAGE_CORNER_RADIUS_PIXELS = 5;

	/**
	 * Uses the shared Universal Image Loader instance with its default options, so ImageLoader
	 * must be initialised before the first call.
	 */
	public static void loadImage(Context context, ImageView imageView, String url)
	{
		ImageLoader.getInstance().displayImage(url, imageView);
	}
	
	/**
	 * Builds loader options that cache in memory and on disk. Corners are rounded by
	 * IMAGE_CORNER_RADIUS_PIXELS only when the flag is set, and the view can optionally be cleared
	 * before the load starts.
	 */
	private static DisplayImageOptions getDisplayImageOptions(int imageResId, boolean cornerRadiusPixels, boolean isResetViewBeforeLoading)
	{
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		// 0 means "no placeholder", so the view shows nothing while loading or when the URI is
		// empty.
		if (imageResId != 0)
		{
			builder.showImageOnLoading(imageResId); // resource or drawable
			builder.showImageForEmptyUri(imageResId); // resource or drawable
			builder.showImageForEmptyUri(imageResId); // resource or drawable
		}
		builder.cacheInMemory(true);
		builder.cacheOnDisk(true);
		// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, which halves bitmap
		// memory for these images.
		builder.bitmapConfig(Bitmap.Config.RGB_565);
		// EXACTLY scales the decoded image down to the target view size.
		builder.imageScaleType(ImageScaleType.EXACTLY);
		if (cornerRadiusPixels)
		{
			builder.displayer(new RoundedBitmapDisplayer(IMAGE_CORNER_RADIUS_PIXELS));
		}
		builder.resetViewBeforeLoading(isResetViewBeforeLoading);
		return builder.build();
	}
	
	/**
	 * Hashes a constant input, so every call returns the same uppercase hex MD5 digest.
	 */
	public static String createTic()
	{
		String val = "TIC_SECRET_PLACEHOLDER";
		DebugUtils.printMessage("MiDan", "Http Request param tic created");
		return MD5.getMessageDigest(val).toUpperCase();
	}

	/**
	 * Builds a request signature. Each usable pair adds its name and value to one string, which is
	 * lower-cased, stripped of spaces and character-sorted; a fixed suffix is then appended and
	 * the result is hashed with MD5 into uppercase hex. The server has to repeat exactly these
	 * steps for the digest to match.
	 */
	public static String createSign(List<NameValuePair> params)
	{
		String sign = "";
		for (int i = 0; i < params.size(); i++)
		{
			NameValuePair param = params.get(i);
			String name = param.getName();
			String value = param.getValue();
			// Pairs with an empty name or value add nothing, so sending or leaving out an empty
			// parameter gives the same signature.
			if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(value))
			{
				sign += name + value;
			}
		}
		// Example: (uid,"7") and (a,"B c") join to "uid7aB c", which becomes "uid7ab c" and then
		// "uid7abc" here. Sorting turns it into "7abcdiu". Because every character is sorted, the
		// order of the parameters never changes the result.
		sign = sign.toLowerCase();
		sign = sign.replaceAll(" ", "");
		DebugUtils.printMessage("MiDan", "sign before sort: " + sign);
		sign = sort(sign);
		DebugUtils.printMessage("MiDan", "sign after sort: " + sign);
		// The suffix is appended after sorting, so its characters stay in their own order at the
		// end rather than being mixed in.
		sign += "SIGN_SECRET_PLACEHOLDER";
		return MD5.getMessageDigest(sign).toUpperCase();
	}

	/**
	 * Sorts the characters in ascending code order with a bubble sort; "cab" becomes "abc" and an
	 * empty string comes back empty.
	 */
	private static String sort(String val)
	{
		char[] charArray = new char[val.length()];
		val.getChars(0, val.length(), charArray, 0);
		// After each outer pass the largest remaining character sits at index i, so the inner loop
		// can stop one slot earlier each time.
		for (int i = val.length() - 1; i > 0; i--)
		{
			for (int j = 0; j < i; j++)
			{
				if (charArray[j] > charArray[j + 1])
				{
					char temp = charArray[j];
					charArray[j] = charArray[j + 1];
					charArray[j + 1] = temp;
				}
			}
		}

		String ret = new String(charArray);

		return ret;
	}

	/**
	 * Returns "" when the telephony lookup throws, for example when permission is missing.
	 * getDeviceId itself can also return null on devices without a phone id.
	 */
	public static String getDeviceID(Context context)
	{
		String deviceId = "";
		try
		{
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		}
		catch (Exception e)
		{
			DebugUtils.printException(e);
		}
		return deviceId;
	}
	
	/** 选取并裁剪图片 */
	public static Intent getPickPhotoIntent(Context context, String photoFileStr, int aspectX, int aspectY, int outputX, int outputY)
	{
		// Returns null when no app handles picking from internal media images or when anything
		// throws. Otherwise it returns a chooser that lists each handling app once.
		Intent cropIntent = null;
		File photoFile = new File(photoFileStr);

		try
		{
			final Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*"); /* 相册 */

			// Each ResolveInfo below becomes its own intent, pinned to that app's package.
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
			if (resInfo.isEmpty())
			{
				cropIntent = null;
			}
			else
			{
				List<Intent> intentList = new ArrayList<Intent>();
				for (ResolveInfo info : resInfo)
				{
					Intent i = new Intent(Intent.ACTION_PICK);
					i.setDataAndType(android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI, "image/*"); /* 相册 */

					// Clears any earlier output, so after the chosen app returns, the file exists
					// only if that app wrote it.
					if (photoFile.exists())
					{
						photoFile.delete();
					}

					// These crop extras ask the picking app to crop to aspectX:aspectY, scale to
					// outputX by outputY, and write the result to photoFile.
					i.putExtra("output", Uri.fromFile(photoFile));
					i.putExtra("crop", "true"); /* 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪 */
					i.putExtra("aspectX", aspectX); /* 宽高的比例 */
					i.putExtra("aspectY", aspectY);
					i.putExtra("outputX", outputX); /* 输出图片的宽高 */
					i.putExtra("outputY", outputY);
					// Pinning the package makes each intent go to exactly one app, so the chooser
					// shows one entry per app.
					i.setPackage(info.activityInfo.packageName); /* 指定处理的应用 */

					intentList.add(i);
				}
				if (intentList.size() == 0)
				{
					cropIntent = null;
				}
				else
				{
					String title = context.getString(R.string.crop_image_app_select);
					// The first intent becomes the chooser's main target and is removed from the
					// list so that it is not offered twice. For example, with three apps there is
					// one main intent and two in EXTRA_INITIAL_INTENTS.
					Intent chooserIntent = Intent.createChooser(intentList.remove(0), title);
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
					cropIntent = chooserIntent;
				}
			}
		}
		catch (Exception e)
		{
			DebugUtils.printException(e);
		}

		return cropIntent;
	}

	/** 裁剪图片 */
	public static Intent getCropPhotoIntent(Context context, String originalFileStr, String resultFileStr, int aspectX, int aspectY, int outputX, int outputY)
	{
		Intent cropIntent = null;

		try
		{
			final File originalFile = new File(originalFileStr);
			final File resultFile = new File(resultFileStr);

			final Uri uri = Uri.fromFile(originalFile);

			final Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");

			// An empty list means no installed app declares this crop action, so the caller gets
			// null and has to handle that.
			List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);
			if (resInfo.isEmpty())
			{
				cropIntent = null;
			}
			else
			{
				List<Intent> intentList = new ArrayList<Intent>();
				for (ResolveInfo info : resInfo)
				{
					Uri u = Uri.fromFile(originalFile);
					Intent i = new Intent("com.android.camera.action.CROP");
					i.setDataAndType(u, "image/*");

					// The result file is removed first, so a file present later must have come
					// from the crop app.
					if (resultFile.exists())
					{
						resultFile.delete();
					}

					i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(resultFile));
					i.putExtra("crop", "true"); /* 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪 */
					i.putExtra("aspectX", aspectX); /* 宽高的比例 */
					i.putExtra("aspectY", aspectY);
					i.putExtra("outputX", outputX); /* 输出图片的宽高 */
					i.putExtra("outputY", outputY);
					i.setPackage(info.activityInfo.packageName); /* 指定处理的应用 */

					intentList.add(i);
				}
				if (intentList.size() == 0)
				{
					cropIntent = null;
				}
				else
				{
					String title = context.getString(R.string.crop_image_app_select);
					Intent chooserIntent = Intent.createChooser(intentList.remove(0), title);
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[] {}));
					cropIntent = chooserIntent;
				}
			}
		}
		catch (Exception e)
		{
			DebugUtils.printException(e);
		}

		return cropIntent;
	}
	
	/**
	 * Returns true only when every listed permission is already granted. Otherwise it requests
	 * only the missing ones in a single call and returns false; the answer arrives later in the
	 * activity's permission callback with requestCode. checkSelfPermission and requestPermissions
	 * on Activity exist from API 23, and the annotation only silences lint, so callers must reach
	 * this on API 23 or later.
	 */
	@SuppressLint("NewApi") 
	public static boolean checkPermission(Activity activity, String[] permissionArray, int requestCode)
	{
		boolean isPermissionOK = true;
		List<String> requestList = new ArrayList<String>();

		// An empty array skips the loop, so the method returns true and never shows a request.
		for (int i = 0; i < permissionArray.length; i++)
		{
			String permission = permissionArray[i];
			int hasPermission = activity.checkSelfPermission(permission);
			if (hasPermission != PackageManager.PERMISSION_GRANTED)
			{
				isPermissionOK = false;
				requestList.add(permission);
			}
		}

		if (!isPermissionOK)
		{
			String[] requestArray = new String[requestList.size()];
			requestList.toArray(requestArray);
			activity.requestPermissions(requestArray, requestCode);
		}

		return isPermissionOK;
	}
	
	/**
	 * Reads the grant array from the permission callback and returns false if any entry is DENIED;
	 * an empty array gives true.
	 */
	public static boolean checkRequestResult(int[] grantResults)
	{
		boolean isRequestAprove = true;
		for (int i = 0; i < grantResults.length; i++)
		{
			if (grantResults[i] == PackageManager.PERMISSION_DENIED)
			{
				isRequestAprove = false;
			}
		}
		return isRequestAprove;
	}
	
	/**
	 * Shows a modal dialog with resource-based title, body and button text. Back and outside taps
	 * are disabled, so the button is the only way to close it.
	 */
	public static void showAlert(Context context, int titleId, int contentId, int btnId)
	{
		final Dialog dialog = new Dialog(context, R.style.transparent_dialog_style);
		dialog.setContentView(R.layout.dialog_alert);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		// The views come from the dialog's own content, which setContentView above has already
		// inflated.
		TextView title_tv = (TextView) dialog.findViewById(R.id.title_tv);
		TextView content_tv = (TextView) dialog.findViewById(R.id.content_tv);
		TextView btn_tv = (TextView) dialog.findViewById(R.id.btn_tv);
		title_tv.setText(titleId);
		content_tv.setText(contentId);
		btn_tv.setText(btnId);
		btn_tv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Builds one post row, or returns null for a null post. Empty fields keep the layout's
	 * defaults, the share controls are hidden, and text is shortened to fit. Tapping the like icon
	 * posts arg1 99 to mHandler with the post id in arg2 and isZan in obj; tapping the row opens
	 * SquareDetailActivity with "id" and "uid".
	 */
	public static LinearLayout createSquareItem(final Context context, final Square square, final Handler mHandler)
	{
		LinearLayout content_ll = null;
		if (square == null)
		{
			content_ll = null;
		}
		else
		{
			// Inflated with no parent, so the caller must add the returned view to a container.
			content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_square, null);
			ImageView avatar_iv = (ImageView) content_ll.findViewById(R.id.avatar_iv);
			TextView name_tv = (TextView) content_ll.findViewById(R.id.name_tv);
			LinearLayout sign_ll = (LinearLayout) content_ll.findViewById(R.id.sign_ll);
			StickerTextView content_tv = (StickerTextView) content_ll.findViewById(R.id.content_tv);
			LinearLayout image_content_one_ll = (LinearLayout) content_ll.findViewById(R.id.image_content_one_ll);
			LinearLayout image_content_two_ll = (LinearLayout) content_ll.findViewById(R.id.image_content_two_ll);
			LinearLayout image_content_three_ll = (LinearLayout) content_ll.findViewById(R.id.image_content_three_ll);
			TextView time_tv = (TextView) content_ll.findViewById(R.id.time_tv);
			TextView good_number_tv = (TextView) content_ll.findViewById(R.id.good_number_tv);
			ImageView share_iv = (ImageView) content_ll.findViewById(R.id.share_iv);
			share_iv.setVisibility(View.GONE);
			TextView share_tv = (TextView) content_ll.findViewById(R.id.share_tv);
			share_tv.setVisibility(View.GONE);
			ImageView good_iv = (ImageView) content_ll.findViewById(R.id.good_iv);

			if (StringUtils.isNotEmpty(square.upic))
			{
				loadImage(context, avatar_iv, square.upic);
			}
			if (StringUtils.isNotEmpty(square.uname))
			{
				name_tv.setText(square.uname);
			}
			if (StringUtils.isNotEmpty(square.content))
			{
				try
				{
					String content = square.content;

					// Estimates how much text fits. total is the usable width in font-sized cells,
					// doubled for two lines, minus 2. For example, a 1080 px screen, a 120 px
					// margin and a 40 px font give 960/40 = 24 cells, so total is 24*2-2 = 46.
					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					int screenWidth = wm.getDefaultDisplay().getWidth();
					int dis = context.getResources().getDimensionPixelSize(R.dimen.square_item_distance);
					int fontSize = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);
					int total = (screenWidth - dis) / fontSize * 2 - 2;
					int size = 0;
					// Weights are 1 for a space, 2 for ASCII and 4 for other characters, so size/4
					// counts full-width cells. With total 46, 47 CJK characters cut at i=46 and
					// keep 46 plus "...", while ASCII text is cut at i=93 and keeps 93 characters.
					for (int i = 0; i < content.length() - 1; i++)
					{
						if (content.charAt(i) == ' ')
						{
							size += 1;
						}
						else if (content.charAt(i) <= 127)
						{
							size += 2;
						}
						else
						{
							size += 4;
						}

						// 如果 size/4 > total line
						if (size / 4 > total)
						{
							content = content.substring(0, i) + "...";
							break;
						}
					}

					// Only the first line is shown. "ab\ncd" becomes "ab", and if a newline comes
					// before the cut point the appended "..." is dropped with the rest.
					int index = content.indexOf('\n');
					if (index != -1)
					{
						content = content.substring(0, index);
					}
					content_tv.setText(content);
				}
				catch (Exception e)
				{
					DebugUtils.printException(e);
				}
			}
			if (StringUtils.isNotEmpty(square.pubDate))
			{
				time_tv.setText(square.pubDate);
			}
			if (StringUtils.isNotEmpty(square.zanNum))
			{
				good_number_tv.setText(square.zanNum);
			}
			// Each level string is treated as an image URL and added as a small badge in sign_ll.
			if (square.levelList != null && square.levelList.size() > 0)
			{
				for (String level : square.levelList)
				{
					LinearLayout level_ll = createLevelImage(context, level);
					sign_ll.addView(level_ll);
				}
			}
			// 构造good图片
			if (square.isZan == 1)
			{
				good_iv.setImageResource(R.drawable.good_select);
			}
			else
			{
				good_iv.setImageResource(R.drawable.good);
			}

			// The three rows are emptied first, so they hold only the images added below.
			image_content_one_ll.removeAllViews();
			image_content_two_ll.removeAllViews();
			image_content_three_ll.removeAllViews();

			// At most 9 images: indexes 0-2 go to row one, 3-5 to row two and 6-8 to row three, so
			// 7 images give rows of 3, 3 and 1. Unlike levelList, imageList must not be null here.
			for (int i = 0; i < (square.imageList.size() > 9 ? 9 : square.imageList.size()); i++)
			{
				String url = square.imageList.get(i);
				LinearLayout image_ll = createImageItem(context, url);
				if (i < 3)
				{
					image_content_one_ll.addView(image_ll);
				}
				else if (i >= 3 && i < 6)
				{
					image_content_two_ll.addView(image_ll);
				}
				else
				{
					image_content_three_ll.addView(image_ll);
				}
			}

			good_iv.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// arg1 99 tags a like tap; the handler gets the post id and its current like
					// state, and it decides what to do with them.
					Message msg = new Message();
					msg.arg1 = 99;
					msg.arg2 = square.id;
					msg.obj = square.isZan;
					mHandler.sendMessageAtFrontOfQueue(msg);
				}
			});
			
			content_ll.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// The detail screen receives the post id and author id.
					// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the screen
					// forward instead of stacking a new one.
					Bundle bundle = new Bundle();
					bundle.putInt("id", square.id);
					bundle.putInt("uid", square.uid);
					ActivityUtils.startActivity(context, SquareDetailActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
				}
			});
		}

		return content_ll;
	}
	
	/**
	 * Same row building as createSquareItem with the item_space layout. share_tv shows the comment
	 * count, both the like icon and the like count post the arg1 99 message, and a row tap opens
	 * SpaceDetailActivity.
	 */
	public static LinearLayout createSpaceItem(final Context context, final Square square, final Handler mHandler)
	{
		LinearLayout content_ll = null;
		if (square == null)
		{
			content_ll = null;
		}
		else
		{
			content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_space, null);
			ImageView avatar_iv = (ImageView) content_ll.findViewById(R.id.avatar_iv);
			TextView name_tv = (TextView) content_ll.findViewById(R.id.name_tv);
			LinearLayout sign_ll = (LinearLayout) content_ll.findViewById(R.id.sign_ll);
			StickerTextView content_tv = (StickerTextView) content_ll.findViewById(R.id.content_tv);
			LinearLayout image_content_one_ll = (LinearLayout) content_ll.findViewById(R.id.image_content_one_ll);
			LinearLayout image_content_two_ll = (LinearLayout) content_ll.findViewById(R.id.image_content_two_ll);
			LinearLayout image_content_three_ll = (LinearLayout) content_ll.findViewById(R.id.image_content_three_ll);
			TextView time_tv = (TextView) content_ll.findViewById(R.id.time_tv);
			TextView share_tv = (TextView) content_ll.findViewById(R.id.share_tv);
			TextView good_number_tv = (TextView) content_ll.findViewById(R.id.good_number_tv);
			ImageView good_iv = (ImageView) content_ll.findViewById(R.id.good_iv);

			// Joining with "" turns the count into text, so setText never gets a bare int, which
			// it would treat as a resource id.
			share_tv.setText("" + square.commentNum);
			
			if (StringUtils.isNotEmpty(square.upic))
			{
				loadImage(context, avatar_iv, square.upic);
			}
			if (StringUtils.isNotEmpty(square.uname))
			{
				name_tv.setText(square.uname);
			}
			if (StringUtils.isNotEmpty(square.content))
			{
				try
				{
					String content = square.content;

					WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
					int screenWidth = wm.getDefaultDisplay().getWidth();
					int dis = context.getResources().getDimensionPixelSize(R.dimen.square_item_distance);
					int fontSize = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);
					int total = (screenWidth - dis) / fontSize * 2 - 2;
					int size = 0;
					for (int i = 0; i < content.length() - 1; i++)
					{
						if (content.charAt(i) == ' ')
						{
							size += 1;
						}
						else if (content.charAt(i) <= 127)
						{
							size += 2;
						}
						else
						{
							size += 4;
						}
						
						// 如果 size/4 > total line
						if (size / 4 > total)
						{
							content = content.substring(0, i) + "...";
							break;
						}
					}
					
					int index = content.indexOf('\n');
					if (index != -1)
					{
						content = content.substring(0, index);
					}
					content_tv.setText(content);
				}
				catch (Exception e)
				{
					DebugUtils.printException(e);
				}
			}
			if (StringUtils.isNotEmpty(square.pubDate))
			{
				time_tv.setText(square.pubDate);
			}
			if (StringUtils.isNotEmpty(square.zanNum))
			{
				good_number_tv.setText(square.zanNum);
			}
			if (square.levelList != null && square.levelList.size() > 0)
			{
				for (String level : square.levelList)
				{
					LinearLayout level_ll = createLevelImage(context, level);
					sign_ll.addView(level_ll);
				}
			}
			// 构造good图片
			if (square.isZan == 1)
			{
				good_iv.setImageResource(R.drawable.good_select);
			}
			else
			{
				good_iv.setImageResource(R.drawable.good);
			}

			image_content_one_ll.removeAllViews();
			image_content_two_ll.removeAllViews();
			image_content_three_ll.removeAllViews();

			for (int i = 0; i < (square.imageList.size() > 9 ? 9 : square.imageList.size()); i ++)
			{
				String url = square.imageList.get(i);
				LinearLayout image_ll = createImageItem(context, url);
				if (i < 3)
				{
					image_content_one_ll.addView(image_ll);
				}
				else if (i >= 3 && i < 6)
				{
					image_content_two_ll.addView(image_ll);
				}
				else
				{
					image_content_three_ll.addView(image_ll);
				}
			}
			
			good_iv.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Message msg = new Message();
					msg.arg1 = 99;
					msg.arg2 = square.id;
					msg.obj = square.isZan;
					mHandler.sendMessageAtFrontOfQueue(msg);
				}
			});
			
			// The count sends the same message as the icon, so a tap on either one acts the same
			// way.
			good_number_tv.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Message msg = new Message();
					msg.arg1 = 99;
					msg.arg2 = square.id;
					msg.obj = square.isZan;
					mHandler.sendMessageAtFrontOfQueue(msg);
				}
			});
			
			content_ll.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("id", square.id);
					bundle.putInt("uid", square.uid);
					ActivityUtils.startActivity(context, SpaceDetailActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
				}
			});
		}

		return content_ll;
	}

	/**
	 * Inflates a single badge view and starts an asynchronous load of url into it; the view is
	 * returned before the image arrives.
	 */
	public static LinearLayout createLevelImage(Context context, String url)
	{
		LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_level_image, null);

		ImageView level_iv = (ImageView) content_ll.findViewById(R.id.level_iv);
		loadImage(context, level_iv, url);

		return content_ll;
	}

	/**
	 * Wraps one post image in its own inflated container so it can be added to a row layout.
	 */
	public static LinearLayout createImageItem(Context context, String url)
	{
		LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_image_show, null);
		ImageView image_iv = (ImageView) content_ll.findViewById(R.id.image_iv);
		loadSquareImage(context, image_iv, url);
		return content_ll;
	}

	/**
	 * Uses the loader's default options, just as loadImage does.
	 */
	public static void loadSquareImage(Context context, ImageView imageView, String url)
	{
		ImageLoader.getInstance().displayImage(url, imageView);
	}
	
	/**
	 * Returns null for a null bitmap. Otherwise it returns a preview tile whose delete button
	 * removes photoFilePath from photoList and removes the tile from image_content_ll, so the
	 * caller must add the tile to that same layout.
	 */
	public static LinearLayout createPhotoItem(Context context, Bitmap bm, final List<String> photoList, final String photoFilePath, final LinearLayout image_content_ll)
	{
		LinearLayout layout = null;
		if (bm != null)
		{
			final LinearLayout content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_photo, null);
			ImageView photo_iv = (ImageView) content_ll.findViewById(R.id.photo_iv);
			ImageButton delete_btn = (ImageButton) content_ll.findViewById(R.id.delete_btn);
			photo_iv.setImageBitmap(bm);
			layout = content_ll;
			delete_btn.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Entries are compared by string equality, so the list holds paths in the same
					// form as photoFilePath.
					for (int i = 0; i < photoList.size(); i++)
					{
						if (photoList.get(i).equals(photoFilePath))
						{
							// 删除图片预览
							photoList.remove(i);
							image_content_ll.removeView(content_ll);
						}
					}
				}
			});
		}
		return layout;
	}
	
	/**
	 * Group row used on the join screen. A tap opens GroupDetailActivity with the group id and
	 * "fromApply" true. A long press posts arg1 1, arg2 id and obj title to mHandler and returns
	 * true to consume the event, so the tap listener does not also fire.
	 */
	public static LinearLayout createJoinGroupItem(final Context context, final Group group, final Handler mHandler)
	{
		LinearLayout content_ll = null;
		if (group == null)
		{
			content_ll = null;
		}
		else
		{
			content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_group, null);
			TextView group_name_tv = (TextView) content_ll.findViewById(R.id.group_name_tv);
			ImageView sign_iv = (ImageView) content_ll.findViewById(R.id.sign_iv);
			TextView name_tv = (TextView) content_ll.findViewById(R.id.name_tv);
			LinearLayout sign_ll = (LinearLayout) content_ll.findViewById(R.id.sign_ll);
			TextView sign_tv = (TextView) content_ll.findViewById(R.id.sign_tv);

			if (StringUtils.isNotEmpty(group.title))
			{
				group_name_tv.setText(group.title);
			}
			if (StringUtils.isNotEmpty(group.cover))
			{
				loadImage(context, sign_iv, group.cover);
			}
			if (StringUtils.isNotEmpty(group.uname))
			{
				name_tv.setText(group.uname);
			}
			if (group.levelList != null && group.levelList.size() > 0)
			{
				for (String level : group.levelList)
				{
					LinearLayout level_ll = createLevelImage(context, level);
					sign_ll.addView(level_ll);
				}
			}
			// Same two-line width estimate as the post rows, but with group_item_distance as the
			// margin. This block has no try, so a failure here reaches the caller.
			if (StringUtils.isNotEmpty(group.content))
			{
				String content = group.content;
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				int screenWidth = wm.getDefaultDisplay().getWidth();
				int dis = context.getResources().getDimensionPixelSize(R.dimen.group_item_distance);
				int fontSize = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);
				int total = (screenWidth - dis) / fontSize * 2 - 2;
				int size = 0;
				for (int i = 0; i < content.length() - 1; i++)
				{
					if (content.charAt(i) == ' ')
					{
						size += 1;
					}
					else if (content.charAt(i) <= 127)
					{
						size += 2;
					}
					else
					{
						size += 4;
					}
					
					// 如果 size/4 > total line
					if (size / 4 > total)
					{
						content = content.substring(0, i) + "...";
						break;
					}
				}
				
				int index = content.indexOf('\n');
				if (index != -1)
				{
					content = content.substring(0, index);
				}
				sign_tv.setText(content);
			}
			
			content_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("id", group.id);
					bundle.putBoolean("fromApply", true);
					ActivityUtils.startActivity(context, GroupDetailActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
				}
			});

			content_ll.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v)
				{
					Message msg = new Message();
					msg.arg1 = 1;
					msg.arg2 = group.id;
					msg.obj = group.title;
					mHandler.sendMessageAtFrontOfQueue(msg);
					return true;
				}
			});
		}

		return content_ll;
	}
	
	/**
	 * Group row without a Handler: the new-message badge shows only when isNewMessage is 1, and a
	 * tap opens the detail screen with the group id alone.
	 */
	public static LinearLayout createGroupItem(final Context context, final Group group)
	{
		LinearLayout content_ll = null;
		if (group == null)
		{
			content_ll = null;
		}
		else
		{
			content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_group, null);
			TextView group_name_tv = (TextView) content_ll.findViewById(R.id.group_name_tv);
			ImageView sign_iv = (ImageView) content_ll.findViewById(R.id.sign_iv);
			ImageView new_iv = (ImageView) content_ll.findViewById(R.id.new_iv);
			TextView name_tv = (TextView) content_ll.findViewById(R.id.name_tv);
			LinearLayout sign_ll = (LinearLayout) content_ll.findViewById(R.id.sign_ll);
			TextView sign_tv = (TextView) content_ll.findViewById(R.id.sign_tv);

			if (StringUtils.isNotEmpty(group.title))
			{
				group_name_tv.setText(group.title);
			}
			if (StringUtils.isNotEmpty(group.cover))
			{
				loadImage(context, sign_iv, group.cover);
			}
			if (group.isNewMessage == 1)
			{
				new_iv.setVisibility(View.VISIBLE);
			}
			else
			{
				new_iv.setVisibility(View.GONE);
			}
			if (StringUtils.isNotEmpty(group.uname))
			{
				name_tv.setText(group.uname);
			}
			if (group.levelList != null && group.levelList.size() > 0)
			{
				for (String level : group.levelList)
				{
					LinearLayout level_ll = createLevelImage(context, level);
					sign_ll.addView(level_ll);
				}
			}
			if (StringUtils.isNotEmpty(group.content))
			{
				String content = group.content;
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				int screenWidth = wm.getDefaultDisplay().getWidth();
				int dis = context.getResources().getDimensionPixelSize(R.dimen.group_item_distance);
				int fontSize = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);
				int total = (screenWidth - dis) / fontSize * 2 - 2;
				int size = 0;
				for (int i = 0; i < content.length() - 1; i++)
				{
					if (content.charAt(i) == ' ')
					{
						size += 1;
					}
					else if (content.charAt(i) <= 127)
					{
						size += 2;
					}
					else
					{
						size += 4;
					}
					
					// 如果 size/4 > total line
					if (size / 4 > total)
					{
						content = content.substring(0, i) + "...";
						break;
					}
				}
				
				int index = content.indexOf('\n');
				if (index != -1)
				{
					content = content.substring(0, index);
				}
				sign_tv.setText(content);
			}
			
			content_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Bundle bundle = new Bundle();
					bundle.putInt("id", group.id);
					ActivityUtils.startActivity(context, GroupDetailActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
				}
			});
		}

		return content_ll;
	}
	
	/**
	 * Group row whose behaviour depends on type, with 2 and 3 given the invite and recommend
	 * flags. context must be an Activity because it is cast for the lifecycle check. Long presses
	 * post arg1 7, arg2 type and obj id to mHandler for every type except 3.
	 */
	public static LinearLayout createGroupItem(final Context context, final Group group, final int type, final Handler mHandler)
	{
		LinearLayout content_ll = null;
		if (group == null)
		{
			content_ll = null;
		}
		else
		{
			content_ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_group, null);
			TextView group_name_tv = (TextView) content_ll.findViewById(R.id.group_name_tv);
			ImageView sign_iv = (ImageView) content_ll.findViewById(R.id.sign_iv);
			ImageView new_iv = (ImageView) content_ll.findViewById(R.id.new_iv);
			TextView name_tv = (TextView) content_ll.findViewById(R.id.name_tv);
			LinearLayout sign_ll = (LinearLayout) content_ll.findViewById(R.id.sign_ll);
			TextView sign_tv = (TextView) content_ll.findViewById(R.id.sign_tv);
			ImageView flag_iv = (ImageView) content_ll.findViewById(R.id.flag_iv);

			if (StringUtils.isNotEmpty(group.title))
			{
				group_name_tv.setText(group.title);
			}
			if (StringUtils.isNotEmpty(group.cover))
			{
				// Glide refuses to start a load for a destroyed activity, so the cover is loaded
				// only while the activity is alive; otherwise the view keeps its layout image.
				if (context != null && !((Activity) context).isDestroyed() && !((Activity) context).isFinishing())
				{
					Glide.with(context).load(group.cover).dontAnimate().centerCrop().placeholder(R.mipmap.app_logo).into(sign_iv);
				}
			}
			// The badge shows for unread messages or when isSigned is 0.
			if (group.isNewMessage == 1 || group.isSigned == 0)
			{
				new_iv.setVisibility(View.VISIBLE);
			}
			else 
			{
				new_iv.setVisibility(View.GONE);
			}
			// Placed after the badge decision on purpose: invite rows always hide the badge,
			// whatever that decision was.
			if (type == 2)
			{
				new_iv.setVisibility(View.GONE);
			}
			if (StringUtils.isNotEmpty(group.uname))
			{
				name_tv.setText(group.uname);
			}
			if (group.levelList != null && group.levelList.size() > 0)
			{
				for (String level : group.levelList)
				{
					LinearLayout level_ll = createLevelImage(context, level);
					sign_ll.addView(level_ll);
				}
			}
			if (StringUtils.isNotEmpty(group.content))
			{
				String content = group.content;
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				int screenWidth = wm.getDefaultDisplay().getWidth();
				int dis = context.getResources().getDimensionPixelSize(R.dimen.group_item_distance);
				int fontSize = context.getResources().getDimensionPixelSize(R.dimen.default_text_size);
				int total = (screenWidth - dis) / fontSize * 2 - 2;
				int size = 0;
				for (int i = 0; i < content.length() - 1; i++)
				{
					if (content.charAt(i) == ' ')
					{
						size += 1;
					}
					else if (content.charAt(i) <= 127)
					{
						size += 2;
					}
					else
					{
						size += 4;
					}
					
					// 如果 size/4 > total line
					if (size / 4 > total)
					{
						content = content.substring(0, i) + "...";
						break;
					}
				}
				
				int index = content.indexOf('\n');
				if (index != -1)
				{
					content = content.substring(0, index);
				}
				sign_tv.setText(content);
			}
			
			if (type == 2 /* invite */)
			{
				flag_iv.setImageResource(R.drawable.invite);
			}
			else if (type == 3 /* recommend */)
			{
				flag_iv.setImageResource(R.drawable.recommend);
			}
			
			content_ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v)
				{
					Bundle bundle = new Bundle();
					// Invite rows open the detail screen with tid rather than id.
					if (type == 2)
					{
						bundle.putInt("id", group.tid);
					}
					else
					{
						bundle.putInt("id", group.id);
					}
					ActivityUtils.startActivity(context, GroupDetailActivity.class, Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, bundle);
				}
			});
   
			// Recommend rows get no long-press listener, so mHandler may be null only when type is
			// 3.
			if (type != 3)
			{
				content_ll.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v)
					{
						Message msg = new Message();
						msg.arg1 = 7;
						msg.arg2 = type;
						msg.obj = group.id;
						mHandler.sendMessageAtFrontOfQueue(msg);
						return true;
					}
				});
			}
		}

		return content_ll;
	}
	
	/**
	 * Scales the bitmap to fit inside maxWidth by maxHeight while keeping its aspect ratio, and
	 * returns the input unchanged when it is already smaller in both directions.
	 */
	public static Bitmap resizeIfBiggerThan(Bitmap bm, int maxWidth, int maxHeight)
	{
		float htRatio;
		float wtRatio;
		int originalWidth = bm.getWidth();
		int originalHeight = bm.getHeight();
		int newWidth = originalWidth;
		int newHeight = originalHeight;
		
		// The comparison uses >=, so an image exactly at the limit is still passed through
		// createScaledBitmap at the same size.
		if (originalWidth >= maxWidth || originalHeight >= maxHeight)
		{
			// Width goes first. For example, 4000x3000 into 1000x1000 gives a ratio of 4 and a
			// size of 1000x750, which is within the height and finishes there.
			if (originalWidth >= maxWidth)
			{
				wtRatio = (float) originalWidth / maxWidth;
				newWidth = maxWidth;
				newHeight = (int) (originalHeight / wtRatio);
			}
			// Example: 1000x4000 into 800x800 becomes 800x3200 after the width step; here the
			// ratio is 4, so the result is 800 high and 200 wide. A 500x2000 image skips the width
			// step and ends as 250x1000.
			if (newHeight >= maxHeight)
			{
				htRatio = (float) newHeight / maxHeight;
				newHeight = maxHeight;
				newWidth = (int) (newWidth / htRatio);
				
				if (newWidth >= maxWidth)
				{
					wtRatio = (float) newWidth / maxWidth;
					newWidth = maxWidth;
					newHeight = (int) (newHeight / wtRatio);
				}
			}
			
			// Filtering is on for smoother scaling. The original is not recycled, so the caller
			// still owns both bitmaps.
			bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
		}
		return bm;
	}

	/**
	 * Rotates the bitmap upright according to the EXIF orientation stored at filePath. On success
	 * the input is recycled, so callers must use only the returned bitmap afterwards.
	 */
	public static Bitmap rotateIfNeed(Bitmap bm, String filePath)
	{
		int degree = getBitmapDegree(filePath);
		Bitmap returnBm = null;
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
        try
		{
			// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		catch (OutOfMemoryError e)
		{
		}
		// An OutOfMemoryError above leaves returnBm null, and the unrotated input is returned in
		// its place.
		if (returnBm == null)
		{
			returnBm = bm;
		}
		// With a 0 degree rotation the platform can hand back the same object, and recycling it
		// would ruin the result, so recycling happens only when a new bitmap was made.
		if (bm != returnBm)
		{
			bm.recycle();
		}
		return returnBm;
	}

	/** 读取图片的旋转的角度 */
	private static int getBitmapDegree(String path)
	{
		// Stays 0 for a normal orientation, a missing tag, a file that cannot be read, and the
		// mirrored orientations; only the three rotate values map to 90, 180 or 270.
		int degree = 0;
		try
		{
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation)
			{
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		}
		catch (Exception e)
		{
			DebugUtils.printException(e);
		}
		return degree;
	}
	
	/**
	 * Saves the image at url once, under a name derived from the URL, and shows a toast whether
	 * the file already exists or was just written.
	 */
	public static void saveImage(Context context, String url)
	{
		// URL-safe Base64 without line wrapping avoids '/' and newlines, so every URL maps to its
		// own valid file name; for example "a" becomes "YQ==" and the file "YQ==.jpg".
		String name = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		String savedPath = Constants.SAVED_IMAGE_PATH + name + ".jpg";
		if (FileUtils.checkImageOnExternalStorage(savedPath))
		{
			String msg = context.getString(R.string.community_save_image_alert, Constants.SAVED_IMAGE_PATH);
			MessageUtils.showToast(context, msg, false);
		}
		else 
		{
			// loadImageSync blocks the calling thread until the image is decoded, which may
			// include downloading it.
			Bitmap bm = ImageLoader.getInstance().loadImageSync(url);
			FileUtils.saveImageToExternalStorage(savedPath, bm);
			String msg = context.getString(R.string.community_save_image_success, Constants.SAVED_IMAGE_PATH);
			MessageUtils.showToast(context, msg, false);
			// The scan broadcast makes the media scanner index the new file, so gallery apps can
			// list it.
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + savedPath)));
		}
	}

}
