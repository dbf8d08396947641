/*
 * Receives IAP response broadcasts and keeps only those addressed to this app's package. It turns
 * each response ID into a callback on the observer stored in TransactionManager, after JsonHelper
 * has parsed any JSON payload from the intent extras. Transaction responses drive a purchase
 * dialog. An initialize success builds a TransactionController and shows its dialog, whose button
 * sends the confirm request and then the buy request. The matching confirm and buy responses then
 * update or close that dialog. The controller is kept in a static field, so later responses reach
 * the dialog opened by an earlier one.
 */
package com.lorrivia.xgen.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;

public class ResponseReceiver extends BroadcastReceiver {
    public static final String TAG = ResponseReceiver.class.getSimpleName();

    // Transaction UI Controller
    private static TransactionController transactionController = null;

    /**
     * All handling runs synchronously inside onReceive; nothing is handed to another thread before
     * the callbacks fire.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        Logger.debug(TAG + ": onReceive()");
        filterResponse(context, intent);
    }

    private void filterResponse(final Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Logger.debug(TAG + ": Action=" + action);

            // Only the response action is handled; any other action, including the request actions
            // in TransactionManager, passes through with no effect.
            if (action.equals(TransactionManager.IAP_RESPONSE_ACTION_FILTER)) {
                // A missing MSA_RESPONSE_ID yields -1, which matches no case below, so the
                // broadcast is logged and then dropped.
                int responseId = intent.getIntExtra("MSA_RESPONSE_ID", -1);
                String pkgName = intent.getStringExtra("RECEIVER_PACKAGE_NAME");

                // Ignore responses meant for other applications
                if (!PackageHelper.isMyPackage(context, pkgName)) {
                    return;
                }

                Logger.info(TAG + ":filterResponse: responseId= " + responseId);

                // Every case checks transactionObserver first; when no observer is registered the
                // response is discarded, and nothing is kept for later.
                switch (responseId) {
                case TransactionManager.MSA_SDK_AVAILABLE:
                    if (TransactionManager.transactionObserver != null) {
                        TransactionManager.transactionObserver.onSdkAvailable();
                    }
                    break;

                case TransactionManager.MSA_SDK_UN_AVAILABLE:
                    if (TransactionManager.transactionObserver != null) {
                        // The observer is given the incoming intent together with the response ID,
                        // wrapped in a ResolvableIntent.
                        ResolvableIntent resolvableIntent = new ResolvableIntent(intent, responseId);
                        TransactionManager.transactionObserver.onSdkUnavailable(resolvableIntent);
                    }
                    break;

                case TransactionManager.MSA_USER_ID_AVAILABLE:
                // Available and unavailable user-ID responses share one path; the observer gets
                // whatever JsonHelper parses from the UserIdResponse extra.
                case TransactionManager.MSA_USER_ID_UN_AVAILABLE:
                    if (TransactionManager.transactionObserver != null) {
                        String jsonResponse = intent.getStringExtra("UserIdResponse");
                        UserIdResponse result;
                        try {
                            result = JsonHelper.getUserIdResponse(jsonResponse);
                        } catch (JSONException e) {
                            // On a parse error the observer still gets a callback, with an empty
                            // user ID and FAILURE status, so onGetUserIdResponse runs for every
                            // response of these two kinds once an observer is set.
                            result = new UserIdResponse("", null, UserIdResponse.UserIdRequestStatus.FAILURE);
                            Logger.printStackTrace(e);
                        }

                        TransactionManager.transactionObserver.onGetUserIdResponse(result);
                    }
                    break;

                case TransactionManager.MSA_VALID_ITEM:
                    if (TransactionManager.transactionObserver != null) {
                        String jsonResponse = intent.getStringExtra("ItemDataResponse");
                        ItemDataResponse result;
                        try {
                            result = JsonHelper.getItemDataResponseFromJSON(jsonResponse);
                            // Unlike the user-ID case, a parse error here skips the callback, so
                            // the observer hears nothing for this response.
                            TransactionManager.transactionObserver.onItemDataResponse(result);
                        } catch (JSONException e) {
                            Logger.printStackTrace(e);
                        }
                    }
                    break;
                case TransactionManager.MSA_INVALID_ITEM:
                    if (TransactionManager.transactionObserver != null) {
                        // An invalid item is reported as a null ItemDataResponse, so
                        // onItemDataResponse has to accept null.
                        TransactionManager.transactionObserver.onItemDataResponse(null);
                    }
                    break;

                // The three transaction steps share this parsing; processTransaction uses
                // responseId to tell initialize, confirm and buy apart.
                case TransactionManager.MSA_TRANSACTION_INITIALIZE_RESPONSE:
                case TransactionManager.MSA_TRANSACTION_CONFIRM_RESPONSE:
                case TransactionManager.MSA_TRANSACTION_BUY_RESPONSE:
                    if (TransactionManager.transactionObserver != null) {
                        Item item = null;
                        TransactionResponse transResponse = null;
                        String jsonTransactionResponse = intent.getStringExtra("TransactionResponse");
                        String jsonItem = intent.getStringExtra("Item");
                        try {
                            // Both the item and the transaction response must parse; if either
                            // throws, processTransaction is not reached and the dialog stays as it
                            // was.
                            item = JsonHelper.getItem(jsonItem);
                            transResponse = JsonHelper.getTransactionResponse(jsonTransactionResponse);
                            Logger.debug(TAG + ":filterResponse: TransactionResponse=" + transResponse.toString());

                            processTransaction(transResponse, item, responseId);
                        } catch (JSONException e) {
                            Logger.printStackTrace(e);
                        }

                    }
                    break;

                case TransactionManager.MSA_TRANSACTION_UPDATES_RESPONSE:
                    if (TransactionManager.transactionObserver != null) {
                        TransactionUpdatesResponse transUpdatesResponse = null;
                        String jsonTransactionUpdatesResponse = intent
                                .getStringExtra("TransactionUpdatesResponse");
                        try {
                            transUpdatesResponse = JsonHelper
                                    .getTransactionUpdatesResponse(jsonTransactionUpdatesResponse);

                            Logger.debug(TAG + ":filterResponse: TransactionUpdatesResponse="
                                    + transUpdatesResponse.toString());
                            // Forwarded without looking at its status, so SUCCESS and FAILURE both
                            // reach onTransactionUpdatesResponse.
                            TransactionManager.transactionObserver
                                    .onTransactionUpdatesResponse(transUpdatesResponse);
                        } catch (JSONException e) {
                            Logger.printStackTrace(e);
                        }

                    }
                    break;

                case TransactionManager.MSA_API_SERVICE_ERROR:
                    if (TransactionManager.transactionObserver != null) {
                        ResolvableIntent resolvableIntent = new ResolvableIntent(intent, responseId);
                        TransactionManager.transactionObserver.onRequestError(resolvableIntent);
                    }
                    break;

                // An unknown request is reported the same way as a service error, through
                // onRequestError with its own ID.
                case TransactionManager.MSA_IAP_UNKNOWN_REQUEST:
                    if (TransactionManager.transactionObserver != null) {
                        ResolvableIntent resolvableIntent = new ResolvableIntent(intent, responseId);
                        TransactionManager.transactionObserver.onRequestError(resolvableIntent);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Branches on the status first and the step second. Only a SUCCESS on buy, or any
     * ALREADY_ENTITLED, FAILURE or INVALID_SKU, reaches onTransactionResponse; initialize and
     * confirm successes only change the dialog. It is reached only from filterResponse after the
     * non-null observer check, which its getBaseContext calls rely on.
     */
    private void processTransaction(TransactionResponse transResponse, final Item item, int transactionType) {
        switch (transResponse.getTransactionRequestStatus()) {
        case SUCCESS:
            switch (transactionType) {
            // An initialize success opens the dialog with its button in CONFIRM_REQUIRED.
            case TransactionManager.MSA_TRANSACTION_INITIALIZE_RESPONSE:
                initTransactionController(transResponse, item);
                break;
            case TransactionManager.MSA_TRANSACTION_CONFIRM_RESPONSE:
                // The controller is null until an initialize success has been handled; in that
                // case the confirm result has no dialog to update and is dropped.
                if (transactionController != null) {
                    transactionController.setIAPButtonStatus(IAPButton.IAPButtonStatus.CONFIRM_GRANTED);
                }

                break;
            case TransactionManager.MSA_TRANSACTION_BUY_RESPONSE:
                if (transactionController != null) {
                    // The purchase dialog is closed before the success message is shown, so only
                    // the message stays on screen.
                    transactionController.closeTransactionDialog();

                    IntentResolver.getGeneralErrorDialog(TransactionManager.transactionObserver.getBaseContext(),
                            R.string.iap_purchase_success_message).show();
                }

                // Called whether or not a controller exists, so the observer learns of the
                // purchase without depending on the dialog.
                TransactionManager.transactionObserver.onTransactionResponse(transResponse);
                break;
            }
            break;

        // Handled the same way for every step: a message is shown and the purchase dialog is
        // closed.
        case ALREADY_ENTITLED:
            IntentResolver.getGeneralErrorDialog(TransactionManager.transactionObserver.getBaseContext(),
                    R.string.iap_already_entitled_message).show();
            if (transactionController != null) {
                transactionController.closeTransactionDialog();
            }
            TransactionManager.transactionObserver.onTransactionResponse(transResponse);
            break;

        case FAILURE:
            // A confirm failure shows no message and leaves the dialog open; only initialize and
            // buy failures show the general error and close it.
            if ((transactionType == TransactionManager.MSA_TRANSACTION_INITIALIZE_RESPONSE)
                    || (transactionType == TransactionManager.MSA_TRANSACTION_BUY_RESPONSE)) {
                IntentResolver.getGeneralErrorDialog(TransactionManager.transactionObserver.getBaseContext(),
                        R.string.iap_general_error_message).show();
                if (transactionController != null) {
                    transactionController.closeTransactionDialog();
                }
            }
            TransactionManager.transactionObserver.onTransactionResponse(transResponse);
            break;

        // Treated like an initialize or buy failure, but for every step.
        case INVALID_SKU:
            IntentResolver.getGeneralErrorDialog(TransactionManager.transactionObserver.getBaseContext(),
                    R.string.iap_general_error_message).show();
            if (transactionController != null) {
                transactionController.closeTransactionDialog();
            }
            TransactionManager.transactionObserver.onTransactionResponse(transResponse);
            break;
        }
    }

    private void initTransactionController(final TransactionResponse transResponse, final Item item) {
        TransactionView transactionView = new TransactionView(TransactionManager.transactionObserver.getBaseContext());
        transactionController = new TransactionController(item, transactionView);
        // Starting at CONFIRM_REQUIRED makes the first press send the confirm request rather than
        // the buy request.
        transactionController.setIAPButtonStatus(IAPButton.IAPButtonStatus.CONFIRM_REQUIRED);
        transactionController.setOnTransactionViewListener(new TransactionView.OnTransactionViewListener() {

            @Override
            public void onIAPButtonClick(IAPButton button) {
                // The button status drives the flow: CONFIRM_REQUIRED sends confirm, and once the
                // confirm response sets CONFIRM_GRANTED, the next press shows progress and sends
                // buy.
                if (button.getIapButtonStatus() == IAPButton.IAPButtonStatus.CONFIRM_REQUIRED) {
                    TransactionManager.initiateConfirmTransaction(item.getSku());
                }

                if (button.getIapButtonStatus() == IAPButton.IAPButtonStatus.CONFIRM_GRANTED) {
                    transactionController.showProgressView();

                    TransactionManager.initiateBuyTransaction(item.getSku());
                }
            }

            @Override
            public void onCloseViewClick(View v) {
                // Closing builds a FAILURE response from the request ID, user ID and receipt of
                // the initialize response captured here, so the observer sees a cancel as a failed
                // transaction.
                TransactionResponse response = new TransactionResponse(transResponse.getRequestId(), transResponse
                        .getUserId(), transResponse.getReceipt(), TransactionResponse.TransactionRequestStatus.FAILURE);

                transactionController.closeTransactionDialog();

                TransactionManager.transactionObserver.onTransactionResponse(response);
            }
        });
        // The dialog is shown only after the listener is set, so every click reaches a listener.
        transactionController.triggerTransactionDialog();
    }
}
