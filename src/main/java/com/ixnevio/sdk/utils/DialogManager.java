/*
 * Keeps one ProgressDialog in a static field, created and shown by a single ProgressDialog.show
 * call; each new show dismisses the previous dialog first.
 */
package com.ixnevio.sdk.utils;

import android.app.ProgressDialog;
import android.content.Context;

/** One progress dialog at a time. */
public class DialogManager {
	private static ProgressDialog dialog;

	public static void showProgress(Context context, String title,
			String message, boolean indeterminate, boolean cancelable) {
		dismiss();
		dialog = ProgressDialog.show(context, title, message, indeterminate,
				cancelable);
	}

	public static void dismiss() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
