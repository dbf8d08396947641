package com.lorrivia.xgen.iap;

import android.content.Context;

/**
 * This class should be inherited by the client software to setup a listener to
 * listen for responses from Billing Service. All abstract methods specified in
 * this class need to be defined by client.
 * 
 */
public abstract class BaseTransactionObserver {

	private Context context = null;

	public BaseTransactionObserver(Context context) {
		this.context = context;
	}

	public Context getBaseContext() {
		return context;
	}

	/**
	 * To be implemented by the client. Handle's GetUserId call from the
	 * TransactionCaller. GetUserId is sent to determine the account information
	 * of the account currently logged in to the IAP service. This account is
	 * used for all Item Data queries and transactions. A NULL value indicates a
	 * user is not logged in.
	 * 
	 * @param obj
	 *            UserIdResponse to 'GetUserId' call.
	 */
	public abstract void onGetUserIdResponse(UserIdResponse obj);

	/**
	 * To be implemented by the client. Handle's the
	 * 'MarketplaceSdkInitializeRequest' Registration from TransactionCaller.
	 */
	public abstract void onSdkAvailable();

	/**
	 * To be implemented by the client. Handle's the
	 * 'MarketplaceSdkInitializeRequest' Registration Error from
	 * TransactionCaller. Read/Resolve the error specified by the Intent object.
	 * 
	 * @param intent
	 *            to be processed to resolve an error.
	 */
	public abstract void onSdkUnavailable(ResolvableIntent intent);

	/**
	 * To be implemented by the client. Handle's the 'ItemDataRequest' Request
	 * from TransactionCaller. Provides description and pricing information for
	 * the item to be purchased.
	 * 
	 * @param obj
	 *            ItemDataResponse to 'ItemDataRequest'
	 */
	public abstract void onItemDataResponse(ItemDataResponse obj);

	/**
	 * To be implemented by Client. Handle the 'PurchaseRequest' from
	 * TransactionCaller. This is received when the TransactionManager has
	 * completed a Transaction.
	 * 
	 * @param obj
	 *            TransactionResponse to 'PurchaseRequest' call.
	 */
	public abstract void onTransactionResponse(TransactionResponse obj);

	/**
	 * To be implemented by the client. Handle the 'RequestTransactionUpdate'
	 * from TransactionCaller. TransactionUpdatesResponse is received by the
	 * client in response for the request to get the transactions associated
	 * with the account.
	 * 
	 * @param obj
	 *            TransactionUpdatesResponse to 'RequestTransactionUpdate' call.
	 */
	public abstract void onTransactionUpdatesResponse(
			TransactionUpdatesResponse obj);

	/**
	 * To be implemented by the client. Handles server error specified by Intent
	 * object from TransactionCaller. Read/Resolve the error specified by the
	 * Intent object.
	 * 
	 * @param intent
	 *            to be processed and resolve an error.
	 */
	public abstract void onRequestError(ResolvableIntent intent);

}
