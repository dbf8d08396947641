/*
 * Builds the dialogs a ResolvableIntent offers for an error: a store download dialog and a general
 * error alert. The store dialog shows one store row. Tapping that row or OK dismisses the dialog
 * and opens the store's market page through downloadStore, while Cancel only dismisses it. Both
 * builders return the dialog unshown, so the caller decides when to show it.
 */
package com.lorrivia.xgen.iap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrivia.xgen.logger.Logger;

/**
 * <p>Turns a {@link ResolvableIntent} into a dialog the user can act on.</p>
 */
public class IntentResolver {
	public static final String TAG = IntentResolver.class.getSimpleName();

	/** Where the store is downloaded from */
	protected static final String STORE_DOWNLOAD_URI = "market://details?id=" + PackageHelper.LORRIVIA_APP_STORE_PKG_NAME;

	/**
	 * <p>A dialog offering to download the store, for a response telling that the store
	 * is not installed.</p>
	 */
	protected static Dialog getIntentStoreDownloaderDialog(final Context context, ResolvableIntent resolvableIntent) {
		Logger.debug(TAG + ": getIntentStoreDownloaderDialog(" + resolvableIntent.getErrorCode() + ")");

		// Final so both click listeners below can dismiss the same dialog they were built with.
		final Dialog dialog = new Dialog(context);
		dialog.setTitle(R.string.label_lorrivia);

		View rootView = View.inflate(context, R.layout.store_download_selector, null);
		ViewGroup scrollView = (ViewGroup) rootView.findViewById(R.id.store_download_selector_scroll_view);

		// The store to download
		View storeItem = View.inflate(context, R.layout.store_item, null);
		((ImageView) storeItem.findViewById(R.id.store_item_image_view)).setImageResource(R.drawable.ic_launcher);
		((TextView) storeItem.findViewById(R.id.store_item_top_text_view)).setText(R.string.label_lorrivia);
		((TextView) storeItem.findViewById(R.id.store_item_button_text_view)).setText(R.string.label_download);
		// The row is added to the layout's scroll view; this method adds no other row.
		scrollView.addView(storeItem);

		View.OnClickListener downloadListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dismissed before the store opens, so the dialog is gone even when no app can
				// show the market link.
				dialog.dismiss();
				downloadStore(context);
			}
		};
		storeItem.setOnClickListener(downloadListener);
		rootView.findViewById(R.id.store_download_selector_ok_btn).setOnClickListener(downloadListener);

		rootView.findViewById(R.id.store_download_selector_cancel_btn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(rootView);

		return dialog;
	}

	/**
	 * <p>A dialog showing the message of the given string resource, with an OK button.</p>
	 */
	protected static Dialog getGeneralErrorDialog(Context context, int stringId) {
		// The OK button gets no listener, since a click on an AlertDialog button still dismisses
		// it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.label_lorrivia);
		builder.setMessage(stringId);
		builder.setPositiveButton(R.string.label_ok, null);

		return builder.create();
	}

	private static void downloadStore(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_DOWNLOAD_URI));
		// Needed because the context is any Context, and starting an activity from a context that
		// is not an Activity requires a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app handles market links, the error is only logged and the user sees nothing
			// more.
			Logger.printStackTrace(e);
		}
	}
}
