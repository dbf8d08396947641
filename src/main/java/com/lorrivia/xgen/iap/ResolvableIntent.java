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
		case 1000:
		case 3000:
		case 4000:
		case 5000:
		case 6000:

			break;
		case 2000:
			// The user needs to install the store first
			return IntentResolver.getIntentStoreDownloaderDialog(context, this);
		case 8000:
			IntentResolver.getGeneralErrorDialog(context,
					R.string.error_general_iap_message);
			break;
		case 9000:
			IntentResolver.getGeneralErrorDialog(context,
					R.string.error_general_iap_message);
			break;
		default:
			IntentResolver.getGeneralErrorDialog(context,
					R.string.error_general_iap_message);
			break;
		}

		return IntentResolver.getGeneralErrorDialog(context,
				R.string.error_general_iap_message);
	}
}
