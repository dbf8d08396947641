/*
 * Carries the result of a transaction-updates request, as returned by JsonHelper and passed to the
 * observer by ResponseReceiver. It holds request and user IDs, receipts, revoked SKUs and a
 * status. toJSONString serializes these fields, and toString uses it for the log line. If building
 * the JSON throws, toString falls back to plain field text.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionUpdatesResponse {
    public enum TransactionUpdatesResponseStatus {
        SUCCESS, FAILURE
    }

    private String requestId;
    private String userId;
    private Set<Receipt> receipts;
    private Set<String> revokedSkus;
    private TransactionUpdatesResponseStatus transactionUpdatesResponseStatus;

    public TransactionUpdatesResponse(String requestId, String userId, Set<Receipt> receipts, Set<String> revokedSkus,
            TransactionUpdatesResponseStatus transactionUpdatesResponseStatus) {
        super();
        this.requestId = requestId;
        this.userId = userId;
        // Both sets are stored as given, so later changes made by the caller show through the
        // getters.
        this.receipts = receipts;
        this.revokedSkus = revokedSkus;
        this.transactionUpdatesResponseStatus = transactionUpdatesResponseStatus;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<Receipt> getReceipts() {
        return receipts;
    }

    public Set<String> getRevokedSkus() {
        return revokedSkus;
    }

    public TransactionUpdatesResponseStatus getTransactionUpdatesResponseStatus() {
        return transactionUpdatesResponseStatus;
    }

    /**
     * This method returns a JSON object containing all the
     * TransactionUpdatesResponse data.
     *
     * @return A JSON string containing data about this object
     * @throws org.json.JSONException
     *             if an error occurs creating the JSONObject.
     */
    public String toJSONString() throws JSONException {
        JSONObject jsonData = new JSONObject();
        // org.json drops a key whose value is put as null, so a null requestId or userId is absent
        // from the output.
        jsonData.put("requestId", requestId);
        jsonData.put("userId", userId);

        // A null set leaves the key out, while an empty set gives an empty array: null receipts
        // omit "receipts", and an empty set yields "receipts":[].
        if (receipts != null) {
            JSONArray receiptArray = new JSONArray();
            for (Receipt iter : receipts) {
                // Each receipt is added as its toString text, so the array holds strings rather
                // than nested objects.
                receiptArray.put(iter.toString());
            }
            jsonData.put("receipts", receiptArray);
        }

        if (revokedSkus != null) {
            JSONArray unavailableSkuArray = new JSONArray(revokedSkus);
            jsonData.put("revokedSkus", unavailableSkuArray);
        }

        // name() is called on the status, so it must be non-null at this point.
        jsonData.put("transactionUpdatesResponseStatus", transactionUpdatesResponseStatus.name());
        return jsonData.toString();
    }

    @Override
    public String toString() {
        String toStringVal = null;
        try {
            toStringVal = toJSONString();
        } catch (JSONException e) {
            Logger.printStackTrace(e);
            toStringVal = "TransactionUpdatesResponse [requestId=" + requestId + ", userId=" + userId + ", receipts="
                    + receipts + ", revokedSkus=" + revokedSkus + ", transactionUpdatesResponseStatus="
                    + transactionUpdatesResponseStatus + "]";
        }
        return toStringVal;
    }
}
