package com.lorrivia.xgen.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources keep the numeric ids of com.lorrivia.xgen.iap.R. */
@RunWith(RobolectricTestRunner.class)
public class IapResourcesTest {

	@Test
	public void purchaseLayoutAndStringsKeepTheIdsOfR() {
		Context context = RuntimeEnvironment.getApplication();
		View view = View.inflate(context, R.layout.purchase_layout, null);
		assertTrue(view.findViewById(R.id.purhcase_layout_iAPButton) instanceof IAPButton);
		assertEquals("Buy", context.getString(R.string.label_buy));
	}
}
