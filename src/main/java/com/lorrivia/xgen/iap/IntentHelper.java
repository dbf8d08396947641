package com.lorrivia.xgen.iap;

import android.content.Context;
import android.content.Intent;

import com.lorrivia.xgen.logger.Logger;

import java.util.Arrays;
import java.util.Set;

public class IntentHelper {

	public final static String TAG = IntentHelper.class.getSimpleName();

	protected static void sendRegisterObserverBroadcast(Context context) {
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		if (PackageHelper.isStorePackageInstalled(context)) {
			Intent intent = new Intent();
			intent.putExtra(
					"Request",
					new Request(100, pkgName,
							signature).toString());
			intent.setAction(TransactionManager.getAction());
			context.sendBroadcast(intent);
		} else {
			// Store is not installed: trigger an "unavailable" response locally
			Intent intent = new Intent();
			intent.putExtra("MSA_RESPONSE_ID",
					2000);
			intent.putExtra("RECEIVER_PACKAGE_NAME", pkgName);
			intent.setAction("com.lorrivia.xgen.iap.TRIGGER_RESPONSE");
			context.sendBroadcast(intent);
		}
	}

	protected static void sendGetUserIdBroadcast(Context context) {
		Intent intent = new Intent();
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		intent.putExtra(
				"Request",
				new Request(200, pkgName, signature)
						.toString());
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}
	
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
				new Request(300, pkgName,
						signature).toString());
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}
	
	protected static void sendTransactionRequestBroadcast(Context context,
			String sku) {
		Intent intent = new Intent();
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		intent.putExtra("IAP_SKU", sku);
		intent.putExtra(
				"Request",
				new Request(400, pkgName,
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
				new Request(401, pkgName,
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
				new Request(402, pkgName,
						signature).toString());
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}

	protected static void sendTransactionUpdatesRequestBroadcast(Context context) {
		Intent intent = new Intent();
		String pkgName = context.getPackageName();
		String signature = PackageHelper.getSHAKey(context);
		intent.putExtra(
				"Request",
				new Request(500,
						pkgName, signature).toString());
		intent.setAction(TransactionManager.getAction());
		context.sendBroadcast(intent);
	}
	
}
