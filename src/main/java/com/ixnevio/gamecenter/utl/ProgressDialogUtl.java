/*
 * Keeps at most one ProgressDialog in a static field: each show dismisses the previous dialog,
 * updates act only while a dialog exists, and dismiss clears the field.
 */
package com.ixnevio.gamecenter.utl;

import android.app.ProgressDialog;
import android.content.Context;

/** One progress dialog at a time; called on the UI thread. */
public class ProgressDialogUtl {
	private static ProgressDialog dialog;

	public static void showProgress(Context context, String message,
			boolean cancelable) {
		// The spinner is indeterminate, so its max of 0 is never shown.
		show(context, message, ProgressDialog.STYLE_SPINNER, 0, cancelable);
	}

	public static void showProgress(Context context, String message, int max,
			boolean cancelable) {
		show(context, message, ProgressDialog.STYLE_HORIZONTAL, max, cancelable);
	}

	private static void show(Context context, String message, int style,
			int max, boolean cancelable) {
		// Dismissing first keeps the earlier dialog from staying on screen with no reference left
		// to close it.
		dismiss();
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(style);
		// Only the horizontal style shows progress, counted against max.
		dialog.setIndeterminate(style == ProgressDialog.STYLE_SPINNER);
		dialog.setMax(max);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.show();
	}

	public static void setMessage(String message) {
		if (dialog != null) {
			dialog.setMessage(message);
		}
	}

	/**
	 * Sets the bar's progress value in the units of max; the message stays as it was.
	 */
	public static void setMessage(int progress) {
		if (dialog != null) {
			dialog.setProgress(progress);
		}
	}

	/**
	 * A second call does nothing, since the field is already null.
	 */
	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
