/*
 * Stands in for the Lorrivia store app: the other app that answers the iap SDK's
 * com.lorrivia.xgen.iap.TRIGGER_REQUEST (or ...tester.TRIGGER_REQUEST) broadcasts with
 * com.lorrivia.xgen.iap.TRIGGER_RESPONSE broadcasts. Its items and user id come from
 * stubs/store-items.json; its receipts are kept in memory.
 *
 * Billing is not real: a buy is UNPAID (FAILURE, no receipt); only a test's subclass answers paid.
 * The item icons are PNG files named .bin: the desktop JVM's URL.getContent() turns an
 * image/* file into an AWT image source where Android gives the stream the SDK reads.
 */
package stubs.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.lorrivia.xgen.iap.TransactionManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreApp extends BroadcastReceiver {
	public static final String TAG = StoreApp.class.getSimpleName();

	/** The store's package name */
	public static final String STORE_PKG_NAME = "com.lorrivia.xgen";
	/** The IAP tester's package name */
	public static final String TESTER_PKG_NAME = "com.lorrivia.xgen.iap.tester";

	public static final String DATA_FILE = "stubs/store-items.json";


	private final String userId;
	private final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
	private final List<JSONObject> receipts = new ArrayList<JSONObject>();

	public StoreApp() throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
		userId = data.optString("userId", null);
		JSONArray jsonItems = data.getJSONArray("items");
		for (int i = 0; i < jsonItems.length(); i++) {
			JSONObject item = jsonItems.getJSONObject(i);
			items.put(item.getString("sku"), item);
		}
	}

	/**
	 * Installs the store as Android would see it: its package present in the package
	 * manager and its receiver registered for the request action it serves.
	 */
	public StoreApp install(Context context, String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(context.getPackageManager()).installPackage(info);

		String action = STORE_PKG_NAME.equals(packageName) ? TransactionManager.IAP_REQUEST_ACTION_FILTER
				: TransactionManager.IAP_TESTER_REQUEST_ACTION_FILTER;
		context.getApplicationContext().registerReceiver(this, new IntentFilter(action));
		return this;
	}

	/** Whether a buy was paid for: never, in this stand-in. */
	protected boolean isPaid() {
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int iapRequestId;
		String pkgName;
		try {
			JSONObject request = new JSONObject(intent.getStringExtra("Request"));
			iapRequestId = request.getInt("iapRequestId");
			pkgName = request.getString("packageName");
		} catch (Exception e) {
			// Nobody to answer to
			Log.w(TAG, "Unreadable request", e);
			return;
		}

		Intent response = new Intent(TransactionManager.IAP_RESPONSE_ACTION_FILTER);
		response.putExtra("RECEIVER_PACKAGE_NAME", pkgName);
		try {
			switch (iapRequestId) {
			case TransactionManager.IAP_CHECK_SDK:
				response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_SDK_AVAILABLE);
				break;
			case TransactionManager.IAP_GET_USER_ID:
				answerUserId(response);
				break;
			case TransactionManager.IAP_VALIDATE_ITEM:
				answerItemData(response, intent.getStringArrayExtra("SKU-ARRAY"));
				break;
			case TransactionManager.IAP_REQUEST_TRANSACTION:
			case TransactionManager.IAP_INTERNAL_CONFIRM_TRANSACTION:
			case TransactionManager.IAP_INTERNAL_BUY_TRANSACTION:
				answerTransaction(response, iapRequestId, intent.getStringExtra("IAP_SKU"));
				break;
			case TransactionManager.IAP_REQUEST_TRANSACTION_UPDATES:
				answerTransactionUpdates(response);
				break;
			default:
				response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_IAP_UNKNOWN_REQUEST);
				break;
			}
		} catch (Exception e) {
			Log.w(TAG, "Request " + iapRequestId + " failed", e);
			response = new Intent(TransactionManager.IAP_RESPONSE_ACTION_FILTER);
			response.putExtra("RECEIVER_PACKAGE_NAME", pkgName);
			response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_API_SERVICE_ERROR);
		}
		context.sendBroadcast(response);
	}

	private void answerUserId(Intent response) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("requestId", newRequestId());
		if (userId != null) {
			json.put("userId", userId);
			json.put("userIdRequestStatus", "SUCCESS");
			response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_USER_ID_AVAILABLE);
		} else {
			json.put("userIdRequestStatus", "FAILURE");
			response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_USER_ID_UN_AVAILABLE);
		}
		response.putExtra("UserIdResponse", json.toString());
	}

	private void answerItemData(Intent response, String[] skus) throws JSONException {
		JSONObject itemData = new JSONObject();
		JSONArray unavailableSkus = new JSONArray();
		for (String sku : skus) {
			if (items.containsKey(sku)) {
				itemData.put(sku, items.get(sku).toString());
			} else {
				unavailableSkus.put(sku);
			}
		}

		if (itemData.length() == 0) {
			response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_INVALID_ITEM);
			return;
		}

		JSONObject json = new JSONObject();
		json.put("requestId", newRequestId());
		json.put("itemData", itemData);
		json.put("unavailableSkus", unavailableSkus);
		json.put("itemDataRequestStatus", unavailableSkus.length() == 0 ? "SUCCESS" : "SUCCESS_WITH_UNAVAILABLE_SKUS");
		response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_VALID_ITEM);
		response.putExtra("ItemDataResponse", json.toString());
	}

	private void answerTransaction(Intent response, int iapRequestId, String sku) throws JSONException {
		JSONObject item = items.get(sku);
		JSONObject receipt = null;
		String status;
		if (item == null) {
			status = "INVALID_SKU";
			item = new JSONObject().put("sku", sku);
		} else if ("ENTITLEMENT".equals(item.getString("itemType")) && findReceipt(sku) != null) {
			status = "ALREADY_ENTITLED";
		} else if (iapRequestId != TransactionManager.IAP_INTERNAL_BUY_TRANSACTION) {
			status = "SUCCESS";
		} else if (!isPaid()) {
			// Nothing was charged
			status = "FAILURE";
		} else {
			receipt = new JSONObject();
			receipt.put("transactionToken", UUID.randomUUID().toString());
			receipt.put("sku", sku);
			receipt.put("itemType", item.getString("itemType"));
			receipts.add(receipt);
			status = "SUCCESS";
		}

		JSONObject json = new JSONObject();
		json.put("requestId", newRequestId());
		json.put("userId", userId);
		if (receipt != null) {
			json.put("receipt", receipt.toString());
		}
		json.put("transactionRequestStatus", status);

		int responseId = TransactionManager.MSA_TRANSACTION_INITIALIZE_RESPONSE;
		if (iapRequestId == TransactionManager.IAP_INTERNAL_CONFIRM_TRANSACTION) {
			responseId = TransactionManager.MSA_TRANSACTION_CONFIRM_RESPONSE;
		} else if (iapRequestId == TransactionManager.IAP_INTERNAL_BUY_TRANSACTION) {
			responseId = TransactionManager.MSA_TRANSACTION_BUY_RESPONSE;
		}
		response.putExtra("MSA_RESPONSE_ID", responseId);
		response.putExtra("TransactionResponse", json.toString());
		response.putExtra("Item", item.toString());
	}

	private void answerTransactionUpdates(Intent response) throws JSONException {
		JSONArray jsonReceipts = new JSONArray();
		for (JSONObject receipt : receipts) {
			jsonReceipts.put(receipt.toString());
		}

		JSONObject json = new JSONObject();
		json.put("requestId", newRequestId());
		json.put("userId", userId);
		json.put("receipts", jsonReceipts);
		// This store revokes nothing
		json.put("revokedSkus", new JSONArray());
		json.put("transactionUpdatesResponseStatus", "SUCCESS");
		response.putExtra("MSA_RESPONSE_ID", TransactionManager.MSA_TRANSACTION_UPDATES_RESPONSE);
		response.putExtra("TransactionUpdatesResponse", json.toString());
	}

	private JSONObject findReceipt(String sku) throws JSONException {
		for (JSONObject receipt : receipts) {
			if (receipt.getString("sku").equals(sku)) {
				return receipt;
			}
		}
		return null;
	}

	private static String newRequestId() {
		return UUID.randomUUID().toString();
	}
}
