/*
 * Holds the shared state of the IAP client: the registered observer and the broadcast action that
 * requests use. It also defines the numeric request operation codes and the response IDs that
 * ResponseReceiver switches on. registerObserver must run first, because every initiate method
 * sends its broadcast through IntentHelper using that observer's base context. The confirm and buy
 * initiators are protected, reachable within this package, and called by the purchase dialog's
 * button listener in ResponseReceiver.
 */
package com.lorrivia.xgen.iap;

import java.util.Set;

public class TransactionManager {
    /** MSA IAP Broadcast Action Filter */
    public static final String IAP_REQUEST_ACTION_FILTER = "com.lorrivia.xgen.iap.TRIGGER_REQUEST";

    /** MSA IAP Tester Broadcast Action Filter */
    public static final String IAP_TESTER_REQUEST_ACTION_FILTER = "com.lorrivia.xgen.iap.tester.TRIGGER_REQUEST";

    /**
     * The only action ResponseReceiver handles; response intents with any other action are
     * ignored.
     */
    public static final String IAP_RESPONSE_ACTION_FILTER = "com.lorrivia.xgen.iap.TRIGGER_RESPONSE";

    // Default IAP Action filter is for MSA IAP
    protected static String currentAction = IAP_REQUEST_ACTION_FILTER;

    /**
     * Returns the action chosen by registerObserver, or the store request action if
     * registerObserver has not run.
     */
    protected static String getAction() {
        return currentAction;
    }

    protected static void setAction(String action) {
        currentAction = action;
    }

    /** Content Service Request Operations */
    public static final int IAP_VALIDATE_ITEM = 300;
    public static final int IAP_REQUEST_TRANSACTION = 400;
    public static final int IAP_REQUEST_TRANSACTION_UPDATES = 500;
    public static final int IAP_CHECK_SDK = 100;
    public static final int IAP_GET_USER_ID = 200;

    /** IAP App internal Request Operations */
    public static final int IAP_INTERNAL_CONFIRM_TRANSACTION = 401;
    public static final int IAP_INTERNAL_BUY_TRANSACTION = 402;

    /** IAP Transaction response keys */
    public static final int MSA_SDK_AVAILABLE = 1000;
    public static final int MSA_SDK_UN_AVAILABLE = 2000;
    public static final int MSA_USER_ID_AVAILABLE = 3000;
    public static final int MSA_USER_ID_UN_AVAILABLE = 4000;

    public static final int MSA_API_SERVICE_ERROR = 8000;

    public static final int MSA_VALID_ITEM = 5000;
    public static final int MSA_INVALID_ITEM = 6000;

    /**
     * These three share one branch in ResponseReceiver and are told apart by value in
     * processTransaction.
     */
    public static final int MSA_TRANSACTION_INITIALIZE_RESPONSE = 7000;
    public static final int MSA_TRANSACTION_CONFIRM_RESPONSE = 7001;
    public static final int MSA_TRANSACTION_BUY_RESPONSE = 7002;
    public static final int MSA_TRANSACTION_UPDATES_RESPONSE = 7100;

    /**
     * Reported to the observer the same way as MSA_API_SERVICE_ERROR, through onRequestError.
     */
    public static final int MSA_IAP_UNKNOWN_REQUEST = 9000;

    /**
     * Static and read directly by ResponseReceiver; it stays null until registerObserver runs, and
     * responses arriving while it is null are dropped.
     */
    protected static BaseTransactionObserver transactionObserver = null;

    public static void registerObserver(BaseTransactionObserver observer) {
        // Stored before the register broadcast goes out, so a reply handled by ResponseReceiver
        // finds the observer set.
        TransactionManager.transactionObserver = observer;

        // Who is handling the IAP Operations?
        if (PackageHelper.isPackageInstalled(observer.getBaseContext(), PackageHelper.LORRIVIA_APP_STORE_PKG_NAME)) {
            setAction(TransactionManager.IAP_REQUEST_ACTION_FILTER);
        }
        else {
            // Without the store package installed, requests go to the tester action instead.
            setAction(TransactionManager.IAP_TESTER_REQUEST_ACTION_FILTER);
        }

        IntentHelper.sendRegisterObserverBroadcast(observer.getBaseContext());
    }

    public static void initiateGetUserIdRequest() {
        IntentHelper.sendGetUserIdBroadcast(TransactionManager.transactionObserver.getBaseContext());
    }

    public static void initiateItemDataRequest(Set<String> skus) {
        IntentHelper.sendItemDataRequestBroadcast(TransactionManager.transactionObserver.getBaseContext(), skus);
    }

    public static void initiateTransactionRequest(String sku) {
        IntentHelper.sendTransactionRequestBroadcast(TransactionManager.transactionObserver.getBaseContext(), sku);
    }

    public static void initiateTransactionUpdatesRequest() {
        IntentHelper.sendTransactionUpdatesRequestBroadcast(TransactionManager.transactionObserver.getBaseContext());
    }

    protected static void initiateConfirmTransaction(String sku) {
        IntentHelper.sendConfirmTransactionBroadcast(TransactionManager.transactionObserver.getBaseContext(), sku);
    }

    protected static void initiateBuyTransaction(String sku) {
        IntentHelper.sendBuyTransactionBroadcast(TransactionManager.transactionObserver.getBaseContext(), sku);
    }
}
