/*
 * Pairs an Intent with a response code from TransactionManager and turns that code into a dialog
 * for the user. getDialog sends the store-unavailable code to the store download dialog, and every
 * other code ends at the general error dialog.
 */
package com.lorrivia.xgen.iap;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

public class ResolvableIntent {

	private Intent intent;
	private int responseId;
	private boolean isResolvable;

	public ResolvableIntent(Intent intent, int responseId) {
		// Intent and response id
		this.isResolvable = true;
		this.intent = intent;
		this.responseId = responseId;
	}

	public Intent getIntent() {
		return intent;
	}

	public boolean isResolvable() {
		return isResolvable;
	}

	public int getErrorCode() {
		return responseId;
	}

	public Dialog getDialog(Context context) {
		switch (responseId) {
		case TransactionManager.MSA_SDK_AVAILABLE:
		case TransactionManager.MSA_USER_ID_AVAILABLE:
		case TransactionManager.MSA_USER_ID_UN_AVAILABLE:
		case TransactionManager.MSA_VALID_ITEM:
		case TransactionManager.MSA_INVALID_ITEM:

			// These codes leave the switch and reach the general error dialog at the end.
			break;
		case TransactionManager.MSA_SDK_UN_AVAILABLE:
			// The user needs to install the store first
			return IntentResolver.getIntentStoreDownloaderDialog(context, this);
		case TransactionManager.MSA_API_SERVICE_ERROR:
			IntentResolver.getGeneralErrorDialog(context,
					R.string.error_general_iap_message);
			break;
		case TransactionManager.MSA_IAP_UNKNOWN_REQUEST:
			IntentResolver.getGeneralErrorDialog(context,
					R.string.error_general_iap_message);
			break;
		default:
			IntentResolver.getGeneralErrorDialog(context,
					R.string.error_general_iap_message);
			break;
		}

		// Reached by every response code except MSA_SDK_UN_AVAILABLE, which returns early.
		return IntentResolver.getGeneralErrorDialog(context,
				R.string.error_general_iap_message);
	}
}
