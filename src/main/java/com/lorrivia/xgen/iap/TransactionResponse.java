package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionResponse {

    public enum TransactionRequestStatus {
        ALREADY_ENTITLED,
        /** The request failed. */
        FAILURE,
        /** The provided SKU was invalid. */
        INVALID_SKU,
        /** The request completed without a problem. */
        SUCCESS
    }

    private String requestId;
    private String userId;
    private Receipt receipt;
    private TransactionRequestStatus transactionRequestStatus;

    public TransactionResponse(String requestId, String userId, Receipt receipt,
            TransactionRequestStatus transactionRequestStatus) {
        super();
        this.requestId = requestId;
        this.userId = userId;
        this.receipt = receipt;
        this.transactionRequestStatus = transactionRequestStatus;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public TransactionRequestStatus getTransactionRequestStatus() {
        return transactionRequestStatus;
    }

    /**
     * This method returns a JSON object containing all the TransactionResponse
     * data.
     *
     * @return A JSON string containing data about this object
     * @throws org.json.JSONException
     *             if an error occurs creating the JSONObject.
     */
    public String toJSONString() throws JSONException {
        JSONObject jsonData = new JSONObject();
        jsonData.put("requestId", requestId);
        jsonData.put("userId", userId);
        jsonData.put("receipt", receipt);
        jsonData.put("transactionRequestStatus", transactionRequestStatus.name());
        return jsonData.toString();
    }

    @Override
    public String toString() {
        String toStringVal = null;
        try {
            toStringVal = toJSONString();
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            toStringVal = "TransactionResponse [requestId=" + requestId + ", userId=" + userId + ", receipt="
                    + receipt + ", transactionRequestStatus=" + transactionRequestStatus + "]";
        }
        return toStringVal;
    }
}
