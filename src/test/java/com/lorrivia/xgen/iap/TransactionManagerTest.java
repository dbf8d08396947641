/*
 * Tests TransactionManager end to end under Robolectric. Each test installs StoreApp, registers a
 * Recorder and drives requests, and idle() runs the main looper so the store's broadcast answers
 * reach the observer before the assertions. The installed StoreApp reads the paid field whenever
 * it answers, so a test can switch from unpaid to paid after registering. respond() sends a store
 * answer directly, to reach cases StoreApp does not produce, such as service errors, another
 * package or unreadable JSON.
 */
package com.lorrivia.xgen.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import stubs.store.StoreApp;

/** P1-P6 through TransactionManager, the store stand-in and the manifest's ResponseReceiver. */
@RunWith(RobolectricTestRunner.class)
public class TransactionManagerTest {
	/**
	 * Responses addressed to this package are handled, unlike the com.other.app response ignored
	 * below.
	 */
	private static final String MY_PKG = "com.cyralia.nascar.manager";

	private Activity activity;
	private Recorder observer;
	/** Whether the store answers paid: set by tests alone. */
	private boolean paid;

	/**
	 * Keeps the callback names in order and the latest value of each kind; a null response is
	 * stored too, so a test can assert null.
	 */
	static class Recorder extends BaseTransactionObserver {
		final List<String> calls = new ArrayList<String>();
		/**
		 * Shared by onSdkUnavailable and onRequestError, so it holds whichever came last.
		 */
		ResolvableIntent intent;
		UserIdResponse userId;
		ItemDataResponse items;
		TransactionResponse transaction;
		TransactionUpdatesResponse updates;

		Recorder(Context context) {
			super(context);
		}

		public void onSdkAvailable() { calls.add("onSdkAvailable"); }
		public void onSdkUnavailable(ResolvableIntent i) { calls.add("onSdkUnavailable"); intent = i; }
		public void onGetUserIdResponse(UserIdResponse r) { calls.add("onGetUserIdResponse"); userId = r; }
		public void onItemDataResponse(ItemDataResponse r) { calls.add("onItemDataResponse"); items = r; }
		public void onTransactionResponse(TransactionResponse r) { calls.add("onTransactionResponse"); transaction = r; }
		public void onTransactionUpdatesResponse(TransactionUpdatesResponse r) { calls.add("onTransactionUpdatesResponse"); updates = r; }
		public void onRequestError(ResolvableIntent i) { calls.add("onRequestError"); intent = i; }
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		observer = new Recorder(activity);
	}

	/**
	 * Without the store installed, registration reports onSdkUnavailable, and the returned
	 * dialog's OK button starts the market page and closes the dialog. Installing the tester app
	 * and registering again appends onSdkAvailable.
	 */
	@Test
	public void registerTellsWhetherTheStoreIsInstalled() throws Exception {
		TransactionManager.registerObserver(observer);
		idle();
		assertEquals(Arrays.asList("onSdkUnavailable"), observer.calls);
		Dialog dialog = observer.intent.getDialog(activity);
		dialog.show();
		assertEquals("Lorrivia Store", text(dialog, R.id.store_item_top_text_view));
		dialog.findViewById(R.id.store_download_selector_ok_btn).performClick();
		// downloadStore started the activity through this Activity, so its shadow records the
		// intent and its market URI.
		assertEquals("market://details?id=com.lorrivia.xgen", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(dialog.isShowing());

		// the tester app answers on its own action
		new StoreApp().install(activity, StoreApp.TESTER_PKG_NAME);
		TransactionManager.registerObserver(observer);
		idle();
		assertEquals(Arrays.asList("onSdkUnavailable", "onSdkAvailable"), observer.calls);
	}

	@Test
	public void userIdComesFromTheStore() throws Exception {
		register();
		TransactionManager.initiateGetUserIdRequest();
		idle();
		assertEquals(UserIdResponse.UserIdRequestStatus.SUCCESS, observer.userId.getUserIdRequestStatus());
		assertEquals("store-user-0001", observer.userId.getUserId());
	}

	/**
	 * The first request mixes a known and an unknown SKU; the second asks only for the unknown one
	 * and gets a null response.
	 */
	@Test
	public void itemDataGivesItemsAndUnavailableSkusOrNull() throws Exception {
		register();
		TransactionManager.initiateItemDataRequest(new HashSet<String>(Arrays.asList("coins_100", "nope")));
		idle();
		assertEquals(ItemDataResponse.ItemDataRequestStatus.SUCCESS_WITH_UNAVAILABLE_SKUS, observer.items.getItemDataRequestStatus());
		assertEquals(Collections.singleton("coins_100"), observer.items.getItemData().keySet());
		Item item = observer.items.getItemData().get("coins_100");
		assertEquals("100 Coins", item.getTitle());
		assertEquals("$0.99", item.getPrice());
		assertEquals(Item.ItemType.CONSUMABLE, item.getItemType());
		assertEquals(Collections.singleton("nope"), observer.items.getUnavailableSkus());

		TransactionManager.initiateItemDataRequest(Collections.singleton("nope"));
		idle();
		assertNull(observer.items);
		// The count is onSdkAvailable plus two onItemDataResponse calls: 1 + 2 = 3.
		assertEquals(3, observer.calls.size());
	}

	@Test
	public void unpaidPurchaseShowsTheItemConfirmsThenFails() throws Exception {
		// Runs each AsyncTask's background work at once on the calling thread, so one idle() is
		// enough to deliver its result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		register();
		TransactionManager.initiateTransactionRequest("coins_100");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("100 Coins", text(dialog, R.id.purhcase_layout_item_title_text_view));
		assertEquals("A pouch of 100 coins to spend in the game.", text(dialog, R.id.purhcase_layout_item_description));
		assertNotNull(((ImageView) dialog.findViewById(R.id.purchase_layout_item_image)).getDrawable());
		IAPButton button = (IAPButton) dialog.findViewById(R.id.purhcase_layout_iAPButton);
		assertEquals("$0.99", button.getText().toString());

		// The first tap only confirms: the button turns to Buy and no transaction response
		// arrives.
		button.performClick();
		idle();
		assertEquals("Buy", button.getText().toString());
		assertNull(observer.transaction);

		button.performClick();
		// The progress layout shows right after the tap, before the main looper delivers the
		// answer.
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.purchase_layout_progress_layout).getVisibility());
		idle();
		assertEquals(TransactionResponse.TransactionRequestStatus.FAILURE, observer.transaction.getTransactionRequestStatus());
		assertNull(observer.transaction.getReceipt());
		assertFalse(dialog.isShowing());
		// An unpaid store makes the purchase fail with the general error alert.
		assertAlert(R.string.iap_general_error_message);
	}

	@Test
	public void paidPurchaseOfAnEntitlementSucceedsOnce() throws Exception {
		register();
		// Set after install; the StoreApp subclass reads the field each time it answers, so this
		// still applies.
		paid = true;
		buy("level_pack");
		assertEquals(TransactionResponse.TransactionRequestStatus.SUCCESS, observer.transaction.getTransactionRequestStatus());
		assertEquals("level_pack", observer.transaction.getReceipt().getSku());
		assertEquals(Item.ItemType.ENTITLEMENT, observer.transaction.getReceipt().getItemType());
		assertAlert(R.string.iap_purchase_success_message);

		// Buying the same entitlement again answers ALREADY_ENTITLED with no button taps.
		TransactionManager.initiateTransactionRequest("level_pack");
		idle();
		assertEquals(TransactionResponse.TransactionRequestStatus.ALREADY_ENTITLED, observer.transaction.getTransactionRequestStatus());
		assertAlert(R.string.iap_already_entitled_message);
	}

	@Test
	public void paidPurchaseReachesTheAppAfterARestart() throws Exception {
		register();
		paid = true;
		confirm("coins_100").performClick();
		// the process restarts before the store answers, so the purchase dialog is gone
		ReflectionHelpers.setStaticField(ResponseReceiver.class, "transactionController", null);
		// The assertions then check that SUCCESS still reaches the observer with the purchase
		// dialog's controller cleared.
		idle();
		assertEquals(TransactionResponse.TransactionRequestStatus.SUCCESS, observer.transaction.getTransactionRequestStatus());
		assertEquals("coins_100", observer.transaction.getReceipt().getSku());
	}

	@Test
	public void cancelAndInvalidSkuEndThePurchase() throws Exception {
		register();
		TransactionManager.initiateTransactionRequest("coins_100");
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No idle is needed: cancelling delivers FAILURE and closes the dialog within the click.
		dialog.findViewById(R.id.purhcase_layout_cancel_button).performClick();
		assertEquals(TransactionResponse.TransactionRequestStatus.FAILURE, observer.transaction.getTransactionRequestStatus());
		assertFalse(dialog.isShowing());

		TransactionManager.initiateTransactionRequest("nope");
		idle();
		// A SKU unknown to the store ends with INVALID_SKU and the general error alert.
		assertEquals(TransactionResponse.TransactionRequestStatus.INVALID_SKU, observer.transaction.getTransactionRequestStatus());
		assertAlert(R.string.iap_general_error_message);
	}

	@Test
	public void updatesListTheReceiptsOfPaidPurchasesOnly() throws Exception {
		register();
		// paid is still false here, so this purchase fails and adds no receipt.
		buy("coins_100");
		TransactionManager.initiateTransactionUpdatesRequest();
		idle();
		assertTrue(observer.updates.getReceipts().isEmpty());

		paid = true;
		buy("coins_100");
		TransactionManager.initiateTransactionUpdatesRequest();
		idle();
		assertEquals(TransactionUpdatesResponse.TransactionUpdatesResponseStatus.SUCCESS,
				observer.updates.getTransactionUpdatesResponseStatus());
		Receipt receipt = observer.updates.getReceipts().iterator().next();
		assertEquals(1, observer.updates.getReceipts().size());
		// The one receipt listed belongs to the paid purchase, matched by its transaction token.
		assertEquals(observer.transaction.getReceipt().getTransactionToken(), receipt.getTransactionToken());
		assertEquals("coins_100", receipt.getSku());
		assertTrue(observer.updates.getRevokedSkus().isEmpty());
	}

	@Test
	public void storeErrorsReachOnRequestErrorWithTheGeneralErrorDialog() throws Exception {
		register();
		for (int responseId : new int[] { TransactionManager.MSA_API_SERVICE_ERROR, TransactionManager.MSA_IAP_UNKNOWN_REQUEST }) {
			// Cleared each round so an intent from the previous error cannot pass the next check.
			observer.intent = null;
			respond(responseId, MY_PKG, null, null);
			assertEquals(responseId, observer.intent.getErrorCode());
			AlertDialog dialog = (AlertDialog) observer.intent.getDialog(activity);
			// Both error ids lead to the same general error message.
			assertEquals(activity.getString(R.string.error_general_iap_message), shadowOf(dialog).getMessage());
		}
	}

	@Test
	public void responseForAnotherPackageIsIgnored() throws Exception {
		register();
		respond(TransactionManager.MSA_SDK_AVAILABLE, "com.other.app", null, null);
		// A response naming another package adds no callback after the onSdkAvailable from
		// registering.
		assertEquals(Arrays.asList("onSdkAvailable"), observer.calls);
	}

	@Test
	public void malformedJsonExtras() throws Exception {
		register();
		respond(TransactionManager.MSA_USER_ID_AVAILABLE, MY_PKG, "UserIdResponse", "{not json");
		// Unreadable user id JSON still calls back, with FAILURE and no user id.
		assertEquals(UserIdResponse.UserIdRequestStatus.FAILURE, observer.userId.getUserIdRequestStatus());
		assertNull(observer.userId.getUserId());

		// item data that cannot be read is dropped
		respond(TransactionManager.MSA_VALID_ITEM, MY_PKG, "ItemDataResponse", "{not json");
		assertEquals(Arrays.asList("onSdkAvailable", "onGetUserIdResponse"), observer.calls);
	}

	/**
	 * The anonymous subclass answers isPaid from the test's field at call time, not at install.
	 */
	private void register() throws Exception {
		new StoreApp() {
			@Override
			protected boolean isPaid() {
				return paid;
			}
		}.install(activity, StoreApp.STORE_PKG_NAME);
		TransactionManager.registerObserver(observer);
		idle();
	}

	/** Initiates a purchase and taps the IAP button twice: confirm, then buy. */
	private void buy(String sku) {
		// The second tap buys; confirm made the first.
		confirm(sku).performClick();
		idle();
	}

	/** Initiates a purchase and taps the IAP button once to confirm; gives the button, now Buy. */
	private View confirm(String sku) {
		// The purchase dialog is the latest dialog once idle() has run.
		TransactionManager.initiateTransactionRequest(sku);
		idle();
		View button = ShadowDialog.getLatestDialog().findViewById(R.id.purhcase_layout_iAPButton);
		button.performClick();
		idle();
		return button;
	}

	/** The store's answer, as a broadcast */
	private void respond(int responseId, String pkgName, String key, String json) {
		// Builds the broadcast the store sends: the response id, the target package and the JSON
		// under key. idle() then delivers it.
		Intent intent = new Intent(TransactionManager.IAP_RESPONSE_ACTION_FILTER);
		intent.putExtra("MSA_RESPONSE_ID", responseId);
		intent.putExtra("RECEIVER_PACKAGE_NAME", pkgName);
		intent.putExtra(key, json);
		activity.sendBroadcast(intent);
		idle();
	}

	private void assertAlert(int stringId) {
		// The latest alert must be showing and carry the given string's text.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(stringId), shadowOf(alert).getMessage());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
