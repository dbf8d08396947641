/*
 * Shows a button whose background colour, and in the granted state its label, follow a two-value
 * confirmation status. Each constructor and every later status change runs init, which repaints
 * the button from whatever status is stored at that moment.
 */
package com.lorrivia.xgen.iap;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.lorrivia.xgen.logger.Logger;

public class IAPButton extends Button {
	public static final String TAG = IAPButton.class.getSimpleName();

	public enum IAPButtonStatus {
		CONFIRM_REQUIRED, CONFIRM_GRANTED
	}

	/**
	 * Starts as CONFIRM_REQUIRED, so a freshly built button is red and keeps the text given by its
	 * constructor or layout.
	 */
	private IAPButtonStatus iapButtonStatus = IAPButtonStatus.CONFIRM_REQUIRED;

	public IAPButton(Context context) {
		super(context);
		init();
	}

	public IAPButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IAPButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * init only sets text in the granted case, so moving from CONFIRM_GRANTED back to
	 * CONFIRM_REQUIRED turns the background red but leaves the buy label in place.
	 */
	private void init() {
		switch (iapButtonStatus) {
		case CONFIRM_REQUIRED:
			setBackgroundColor(Color.RED);
			break;
		case CONFIRM_GRANTED:
			setBackgroundColor(Color.GREEN);
			setText(R.string.label_buy);
			break;
		default:
			break;
		}
	}

	public IAPButtonStatus getIapButtonStatus() {
		return iapButtonStatus;
	}

	/**
	 * A null status throws NullPointerException at name() before the field is changed or the
	 * button repainted.
	 */
	public void setButtonStatus(IAPButtonStatus iapButtonStatus) {
		Logger.debug(TAG + ": setButtonStatus(" + iapButtonStatus.name() + ")");
		this.iapButtonStatus = iapButtonStatus;
		init();
	}

}
