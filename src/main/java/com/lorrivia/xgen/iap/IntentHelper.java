/*
 * Builds and sends the broadcast intents that carry in-app purchase requests. Each sender puts a
 * "Request" extra holding the string form of a Request built from an operation code in
 * TransactionManager, this app's package name and the key from PackageHelper.getSHAKey. It then
 * sets the action from TransactionManager.getAction() and broadcasts through the given Context.
 * The SKU-based senders add their SKUs as extras. Only the registration sender checks whether the
 * store package is installed first.
 */
package com.lorrivia.xgen.iap;

import android.content.Context;
import android.content.Intent;

import com.lorrivia.xgen.logger.Logger;

import java.util.Arrays;
import java.util.Set;

public class IntentHelper {

	public final static String TAG = IntentHelper.class.getSimpleName();

	/**
	 * When the store package is installed, sends an IAP_CHECK_SDK request. Otherwise it broadcasts
	 * on IAP_RESPONSE_ACTION_FILTER with MSA_SDK_UN_AVAILABLE as the response id and this package
	 * as receiver, so a receiver filtering on that action gets the unavailable result with no
	 * store involved.
	 */
	protected static void sendRegisterObserverBroadcast(Context context) {
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		if (PackageHelper.isStorePackageInstalled(context)) {
			Intent intent = new Intent();
			intent.putExtra(
					"Request",
					new Request(TransactionManager.IAP_CHECK_SDK, pkgName,
							signature).toString());
			intent.setAction(TransactionManager.getAction());
			context.sendBroadcast(intent);
		} else {
			// Store is not installed: trigger an "unavailable" response locally
			Intent intent = new Intent();
			intent.putExtra("MSA_RESPONSE_ID",
					TransactionManager.MSA_SDK_UN_AVAILABLE);
			intent.putExtra("RECEIVER_PACKAGE_NAME", pkgName);
			intent.setAction(TransactionManager.IAP_RESPONSE_ACTION_FILTER);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Carries no extras beyond the Request itself.
	 */
	protected static void sendGetUserIdBroadcast(Context context) {
		Intent intent = new Intent();
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		intent.putExtra(
				"Request",
				new Request(TransactionManager.IAP_GET_USER_ID, pkgName, signature)
						.toString());
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}
	
	/**
	 * Copies the set into a String array of the same size for the "SKU-ARRAY" extra. An empty set
	 * sends an empty array. A null set throws before any intent is sent.
	 */
	protected static void sendItemDataRequestBroadcast(Context context,
			Set<String> skus) {
		Intent intent = new Intent();
		String[] arraySku = new String[skus.size()];
		skus.toArray(arraySku);
		Logger.info(TAG + ": SKUs" + Arrays.toString(arraySku));
		intent.putExtra(
				"SKU-ARRAY", arraySku);

		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		intent.putExtra(
				"Request",
				new Request(TransactionManager.IAP_VALIDATE_ITEM, pkgName,
						signature).toString());
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}
	
	/**
	 * Sends one SKU under "IAP_SKU". The confirm and buy senders below build the same intent and
	 * differ only in the operation code passed to Request.
	 */
	protected static void sendTransactionRequestBroadcast(Context context,
			String sku) {
		Intent intent = new Intent();
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		intent.putExtra("IAP_SKU", sku);
		intent.putExtra(
				"Request",
				new Request(TransactionManager.IAP_REQUEST_TRANSACTION, pkgName,
						signature).toString());
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}

	protected static void sendConfirmTransactionBroadcast(Context context,
			String sku) {
		Intent intent = new Intent();
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		intent.putExtra(
				"Request",
				new Request(TransactionManager.IAP_INTERNAL_CONFIRM_TRANSACTION, pkgName,
						signature).toString());
		intent.putExtra("IAP_SKU", sku);
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}	

	protected static void sendBuyTransactionBroadcast(Context context,
			String sku) {
		Intent intent = new Intent();
		intent.putExtra("IAP_SKU", sku);
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		intent.putExtra(
				"Request",
				new Request(TransactionManager.IAP_INTERNAL_BUY_TRANSACTION, pkgName,
						signature).toString());
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}

	/**
	 * Asks for the account's transaction updates and carries no extras beyond the Request.
	 */
	protected static void sendTransactionUpdatesRequestBroadcast(Context context) {
		Intent intent = new Intent();
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		intent.putExtra(
				"Request",
				new Request(TransactionManager.IAP_REQUEST_TRANSACTION_UPDATES,
						pkgName, signature).toString());
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}
	
}
