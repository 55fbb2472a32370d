/*
 * Shows alert dialogs and toasts built from resource ids or strings, keeping no state and
 * returning nothing. Before building, every method requires a non-null context. All but
 * showToastAt also skip an Activity context that is already destroyed, and several string variants
 * skip messages that StringUtils.isEmpty reports as empty. Every dialog is cancelable. Buttons are
 * added only when a listener is given, except in the two single-button overloads, which add a
 * button that only dismisses.
 */
package com.velvodex.androidutils.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.velvodex.androidutils.string.StringUtils;

public class MessageUtils {

	/**
	 * The button label is resolved with context.getString, and clicking the button only dismisses
	 * the dialog.
	 */
	public static void showAlert(Context context, int msgId, int btnId) {
		// isDestroyed is consulted only for Activity contexts. Any other context passes this check
		// as long as it is non-null.
		if (context != null
				&& (!(context instanceof Activity)
						|| !((Activity) context).isDestroyed())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msgId);
			builder.setNegativeButton(context.getString(btnId),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * With a null listener no button is added, so the back key, through setCancelable(true), is
	 * the only way to close the dialog.
	 */
	public static void showAlert(Context context, boolean showTitile,
			int titleId, int msgId, int btnId,
			DialogInterface.OnClickListener onClickListener) {
		if (context != null
				&& (!(context instanceof Activity)
						|| !((Activity) context).isDestroyed())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// titleId is ignored unless showTitile is true, so callers not wanting a title may
			// pass any id.
			if (showTitile)
				builder.setTitle(titleId);
			builder.setMessage(msgId);
			if (onClickListener != null) {
				builder.setNegativeButton(btnId, onClickListener);
			}
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * The positive button uses okBtnId with okOnClickListener and the negative button uses btnId
	 * with onClickListener. Each is added only when its listener is non-null, so a null for one
	 * listener gives a one-button dialog.
	 */
	public static void showAlert(Context context, boolean showTitile,
			int titleId, int msgId, int okBtnId,
			DialogInterface.OnClickListener okOnClickListener, int btnId,
			DialogInterface.OnClickListener onClickListener) {
		if (context != null
				&& (!(context instanceof Activity)
						|| !((Activity) context).isDestroyed())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (showTitile)
				builder.setTitle(titleId);
			builder.setMessage(msgId);
			if (okOnClickListener != null) {
				builder.setPositiveButton(okBtnId, okOnClickListener);
			}
			if (onClickListener != null) {
				builder.setNegativeButton(btnId, onClickListener);
			}
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * String-message form of the single-button alert. A message StringUtils.isEmpty reports as
	 * empty shows nothing.
	 */
	public static void showAlert(Context context, String msg, int btnId) {
		if (context != null
				&& (!(context instanceof Activity)
						|| !((Activity) context).isDestroyed())
				&& !StringUtils.isEmpty(msg)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(msg);
			builder.setNegativeButton(btnId,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * String-message form of the titled alert. An empty message shows nothing, and a null listener
	 * leaves no button.
	 */
	public static void showAlert(Context context, boolean showTitile,
			int titleId, String msg, int btnId,
			DialogInterface.OnClickListener onClickListener) {
		if (context != null
				&& (!(context instanceof Activity)
						|| !((Activity) context).isDestroyed())
				&& !StringUtils.isEmpty(msg)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (showTitile)
				builder.setTitle(titleId);
			builder.setMessage(msg);
			if (onClickListener != null)
				builder.setNegativeButton(btnId, onClickListener);
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * Unlike the other string alerts, msg is not checked here, so an empty message still shows a
	 * dialog with its buttons and any title.
	 */
	public static void showAlert(Context context, boolean showTitile,
			int titleId, String msg, int okBtnId,
			DialogInterface.OnClickListener okOnClickListener, int btnId,
			DialogInterface.OnClickListener onClickListener) {
		if (context != null
				&& (!(context instanceof Activity)
						|| !((Activity) context).isDestroyed())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (showTitile)
				builder.setTitle(titleId);
			builder.setMessage(msg);
			if (okOnClickListener != null) {
				builder.setPositiveButton(okBtnId, okOnClickListener);
			}
			if (onClickListener != null) {
				builder.setNegativeButton(btnId, onClickListener);
			}
			builder.setCancelable(true);
			builder.show();
		}
	}

	/**
	 * isLong picks Toast.LENGTH_LONG, otherwise Toast.LENGTH_SHORT.
	 */
	public static void showToast(Context context, String msg, boolean isLong) {
		if (context != null
				&& (!(context instanceof Activity)
						|| !((Activity) context).isDestroyed())
				&& !StringUtils.isEmpty(msg)) {
			Toast toast = Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG
					: Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Only a null context or an empty message stops this toast. The destroyed-Activity check used
	 * elsewhere is not applied.
	 */
	public static void showToastAt(Context context, String msg,
			boolean isLong, int gravity, int xOffset, int yOffset) {
		if (context != null && !StringUtils.isEmpty(msg)) {
			Toast toast = Toast.makeText(context, msg, isLong ? Toast.LENGTH_LONG
					: Toast.LENGTH_SHORT);
			// Uses android.view.Gravity constants with pixel offsets. For example, Gravity.CENTER
			// with offsets 0, 0 centres the toast on screen.
			toast.setGravity(gravity, xOffset, yOffset);
			toast.show();
		}
	}

	/**
	 * The text comes from a string resource, so there is no empty-message check, only the context
	 * checks.
	 */
	public static void showToast(Context context, int msgId, boolean isLong) {
		if (context != null
				&& (!(context instanceof Activity)
						|| !((Activity) context).isDestroyed())) {
			Toast toast = Toast.makeText(context, msgId, isLong ? Toast.LENGTH_LONG
					: Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	public static void showToast(Context context, int msgId, boolean isLong,
			int gravity, int xOffset, int yOffset) {
		if (context != null
				&& (!(context instanceof Activity)
						|| !((Activity) context).isDestroyed())) {
			Toast toast = Toast.makeText(context, msgId, isLong ? Toast.LENGTH_LONG
					: Toast.LENGTH_SHORT);
			// Placement works as in showToastAt, but this variant also skips a destroyed Activity.
			toast.setGravity(gravity, xOffset, yOffset);
			toast.show();
		}
	}
}
