/*
 * Holds the transaction token, sku and item type of a purchase. toJSONString writes the three keys
 * that JsonHelper.getReceipt reads, and toString prefers that JSON form, falling back to a
 * bracketed text only when building the JSON throws.
 */
package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>When an item is successfully purchased, a Receipt
 * will be given. </p>
 * 
 */
public class Receipt {
	private String transactionToken;
	private String sku;
	private Item.ItemType itemType;
	
	public Receipt(String transactionToken, String sku, Item.ItemType itemType) {
		this.transactionToken = transactionToken;
		this.sku = sku;
		this.itemType = itemType;
	}
	
	public String getTransactionToken() {
		return transactionToken;
	}
	public String getSku() {
		return sku;
	}

	public Item.ItemType getItemType() {
		return itemType;
	}
	
	public String toJSONString() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("transactionToken", transactionToken);
		jsonObject.put("sku", sku);
		// itemType must be non-null here; name() on null throws NullPointerException, which the
		// JSONException catch in toString does not handle.
		jsonObject.put("itemType", itemType.name());
		
		return jsonObject.toString();
	}
	
	@Override
	public String toString() {
		try {
			return toJSONString();
		} catch (JSONException e) {
			Logger.printStackTrace(e);
		}
		
		return "Receipt [transactionToken=" + transactionToken
				+ ", sku=" + sku
				+ ", itemType=" + itemType + "]";
	}
}
