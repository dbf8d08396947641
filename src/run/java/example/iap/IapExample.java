/*
 * Runs the iap library once as an app would and prints each callback, for reading rather than
 * asserting. StoreApp is installed under the store's package first, so registration finds the
 * store. Each TransactionManager call is followed by idle(), which runs the main looper until the
 * store's broadcast answer has reached PrintingObserver; this keeps the printed lines in request
 * order. The purchase steps tap the dialog's IAP button and print the button text after each tap
 * and the final alert.
 */
package example.iap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.lorrivia.xgen.iap.BaseTransactionObserver;
import com.lorrivia.xgen.iap.IAPButton;
import com.lorrivia.xgen.iap.Item;
import com.lorrivia.xgen.iap.ItemDataResponse;
import com.lorrivia.xgen.iap.R;
import com.lorrivia.xgen.iap.Receipt;
import com.lorrivia.xgen.iap.ResolvableIntent;
import com.lorrivia.xgen.iap.TransactionManager;
import com.lorrivia.xgen.iap.TransactionResponse;
import com.lorrivia.xgen.iap.TransactionUpdatesResponse;
import com.lorrivia.xgen.iap.UserIdResponse;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.store.StoreApp;

/**
 * The iap library's example: an observer that prints each callback, run against the store
 * stand-in (unpaid) through registration, user id, item data, a purchase and the updates.
 * Run it with: mvn -q test-compile exec:java@iap-example
 */
@RunWith(RobolectricTestRunner.class)
public class IapExample {

	/**
	 * A SKU the store lists; the tests show it as 100 Coins at $0.99.
	 */
	private static final String VALID_SKU = "coins_100";
	/**
	 * A SKU the example expects the store not to list, so it lands among the unavailable SKUs.
	 */
	private static final String INVALID_SKU = "no_such_sku";

	/** Prints each callback of the library */
	static class PrintingObserver extends BaseTransactionObserver {

		PrintingObserver(Activity activity) {
			super(activity);
		}

		@Override
		public void onSdkAvailable() {
			System.out.println("onSdkAvailable()");
		}

		@Override
		public void onSdkUnavailable(ResolvableIntent intent) {
			System.out.println("onSdkUnavailable(" + intent.getErrorCode() + ")");
		}

		@Override
		public void onGetUserIdResponse(UserIdResponse obj) {
			System.out.println("onGetUserIdResponse(" + obj.getUserIdRequestStatus() + ", userId=" + obj.getUserId() + ")");
		}

		@Override
		public void onItemDataResponse(ItemDataResponse obj) {
			// The library hands null here when no requested SKU is available, as
			// TransactionManagerTest shows for a request whose only SKU is unknown.
			if (obj == null) {
				System.out.println("onItemDataResponse(null)");
				return;
			}
			StringBuilder sb = new StringBuilder();
			for (Item item : obj.getItemData().values()) {
				// Each item prints as sku=title price, such as coins_100=100 Coins $0.99, and trim
				// drops the last space.
				sb.append(item.getSku()).append('=').append(item.getTitle()).append(' ').append(item.getPrice()).append(' ');
			}
			System.out.println("onItemDataResponse(" + obj.getItemDataRequestStatus() + ", items: " + sb.toString().trim()
					+ ", unavailable: " + obj.getUnavailableSkus() + ")");
		}

		@Override
		public void onTransactionResponse(TransactionResponse obj) {
			System.out.println("onTransactionResponse(" + obj.getTransactionRequestStatus() + ", receipt=" + obj.getReceipt() + ")");
		}

		@Override
		public void onTransactionUpdatesResponse(TransactionUpdatesResponse obj) {
			StringBuilder sb = new StringBuilder();
			for (Receipt receipt : obj.getReceipts()) {
				sb.append(receipt.getSku()).append(' ');
			}
			System.out.println("onTransactionUpdatesResponse(" + obj.getTransactionUpdatesResponseStatus() + ", receipts: ["
					+ sb.toString().trim() + "], revoked: " + obj.getRevokedSkus() + ")");
		}

		@Override
		public void onRequestError(ResolvableIntent intent) {
			System.out.println("onRequestError(" + intent.getErrorCode() + ")");
		}
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Installed before registering; without the store, registration answers onSdkUnavailable
		// instead of onSdkAvailable.
		new StoreApp().install(activity, StoreApp.STORE_PKG_NAME);

		// P1 .. P3
		TransactionManager.registerObserver(new PrintingObserver(activity));
		// The answers come as broadcasts on the main looper, so each request needs this before the
		// next step.
		idle();
		TransactionManager.initiateGetUserIdRequest();
		idle();
		TransactionManager.initiateItemDataRequest(new HashSet<String>(Arrays.asList(VALID_SKU, INVALID_SKU)));
		idle();
		TransactionManager.initiateItemDataRequest(new HashSet<String>(Arrays.asList(INVALID_SKU)));
		idle();

		// P4: the purchase dialog; the first tap confirms, the second buys
		TransactionManager.initiateTransactionRequest(VALID_SKU);
		idle();
		// The purchase dialog is the newest dialog Robolectric has seen.
		Dialog dialog = ShadowDialog.getLatestDialog();
		IAPButton button = (IAPButton) dialog.findViewById(R.id.purhcase_layout_iAPButton);
		System.out.println("purchase dialog: " + text(dialog, R.id.purhcase_layout_item_title_text_view) + " / "
				+ text(dialog, R.id.purhcase_layout_item_description) + " / button " + button.getText());
		button.performClick();
		idle();
		System.out.println("after the first tap: button " + button.getText());
		// The second tap buys; an unpaid store answers FAILURE, and a general error alert follows.
		button.performClick();
		idle();
		printLatestAlert();

		// An unknown SKU ends with INVALID_SKU and the general error alert, and it needs no taps.
		TransactionManager.initiateTransactionRequest(INVALID_SKU);
		idle();
		printLatestAlert();

		// P5
		TransactionManager.initiateTransactionUpdatesRequest();
		// Unpaid purchases give no receipts, so this prints an empty list.
		idle();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void printLatestAlert() {
		// Assumes the newest dialog is an AlertDialog; shadowOf reads the message it was built
		// with.
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("dialog: " + shadowOf(alert).getMessage());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
