package com.lorrivia.xgen.iap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PackageHelper {
	protected static final String LORRIVIA_APP_STORE_PKG_NAME = "com.lorrivia.xgen";
	protected static final String LORRIVIA_IAP_TESTER_PKG_NAME = "com.lorrivia.xgen.iap.tester";

	/**
	 * <p>Check if the App Store is installed.</p>
	 * @param context
	 * <p>Your up to date application context.</p>
	 * @return
	 * <p>Returns <b>true</b> if the App Store is installed, 
	 * <b>returns false</b> otherwise.</p>
	 */
	protected static boolean isStorePackageInstalled(Context context) {
		boolean result = isPackageInstalled(context, LORRIVIA_APP_STORE_PKG_NAME);
		if (!result) {
			result = isPackageInstalled(context, LORRIVIA_IAP_TESTER_PKG_NAME);
		}

		return result;
	}

	/**
	 * <p>Generic method to check if a specific package is installed.</p>
	 *
	 * @param context
	 * <p>Your up to date application context.</p>
	 * @param packageName
	 * <p>The name of the package you want to check.</p>
	 * @return
	 * <p>Returns <b>true</b> if the package specified is installed, 
	 * <b>returns false</b> otherwise.</p>
	 */
	protected static boolean isPackageInstalled(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();

		boolean result = false;
		try {
			packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			result = false;
		}

		return result;
	}

	/**
	 * <p>Fetches the Base64 encoded SHA-1 fingerprint of the current package signature,
	 * or an empty string if it cannot be read.</p>
	 */
	@SuppressLint("NewApi")
	protected static String getSHAKey(Context context) {
		StringBuilder sb = new StringBuilder();

		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Get the first signature
			Signature[] signatures = info.signatures;
			if (signatures.length != 0) {
				Signature signature = signatures[0];
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String key = Base64.encodeToString(md.digest(), Base64.DEFAULT);

				sb.append(key);
			}

		} catch (PackageManager.NameNotFoundException e) {
		} catch (NoSuchAlgorithmException e) {
		} catch (Exception e) {

		}

		return sb.toString();
	}

	/**
	 * <p>Check to see if this is my package.</p>
	 * 	
	 * @param context
	 * <p>Your up to date context.</p>
	 * @param pkgName
	 * <p>The name of the package you are checking.</p>
	 * @return
	 * <p>Returns <b>true</b> if this is my package.
	 * <p>Returns <b>false</b> otherwise.</p>
	 */
	public static boolean isMyPackage(Context context, String pkgName) {
		boolean result = false;

		try {
			// Check to see if the package name is mine	
			String myPkgName = context.getPackageName().trim();
	
			if (pkgName.trim().compareTo(myPkgName) == 0) {
				result = true;
			} 

		} catch (Exception e) {
			// An unknown error has occurred
		}

		return result; 
	}

}
