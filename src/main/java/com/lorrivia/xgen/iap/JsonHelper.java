/*
 * Turns JSON text from the store into item data, transaction, transaction update, receipt and user
 * id response objects. Each static method parses the string into a JSONObject, reads each known
 * key only when it is present and hands the values to the response constructor. Missing keys leave
 * the value null or a default such as a FAILURE status. Receipts and items arrive as JSON strings
 * nested in the outer object and are parsed a second time, with getReceipt shared by both
 * transaction parsers. The class keeps no state, so the methods can be called in any order.
 */
package com.lorrivia.xgen.iap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * <p>Creates an ItemDataResponse from a JSON string.</p>
	 */
	protected static ItemDataResponse getItemDataResponseFromJSON(String jsonString) throws JSONException {
		// Fields absent from the JSON stay null in the returned response, including the status and
		// both collections.
		String requestId = null;
		Map<String, Item> itemData = null;
		Set<String> unavailableSkus = null;
		ItemDataResponse.ItemDataRequestStatus status = null;
		
		JSONObject jsonObject = new JSONObject(jsonString);
		
		// Request Id
		if (jsonObject.has("requestId")) {
			requestId = jsonObject.getString("requestId");
		}
		
		// Status
		if (jsonObject.has("itemDataRequestStatus")) {
			// valueOf needs the exact enum constant name; an unknown or differently cased name
			// throws IllegalArgumentException, which is not a JSONException and so is not covered
			// by the declared throws.
			status = ItemDataResponse.ItemDataRequestStatus.valueOf(jsonObject.getString("itemDataRequestStatus"));
		}
		
		// Map
		if (jsonObject.has("itemData")) {
			// The keys of the itemData object become the map keys; each item's own sku is read
			// separately below and is not checked against its key.
			itemData = new HashMap<String, Item>();
			JSONObject jsonMapItem = jsonObject.getJSONObject("itemData");
			
			Iterator<String> it = jsonMapItem.keys();

	        while( it.hasNext() ) {
	        	String key = it.next();
	        	// Each value is read as a string and parsed again as its own JSON object; the
	        	// fields read from it are the same ones getItem reads.
	        	String value = jsonMapItem.getString(key);
	        	JSONObject jsonItem = new JSONObject(value);
	        	
	        	String sku = null;
	    		String title = null;
	    		String description = null;
	    		String price = null;
	    		String iconUrl = null;
	    		Item.ItemType itemType = null;
	        	
	        	if (jsonItem.has("sku")) {
	    			sku = jsonItem.getString("sku");
	    		}
	    		if (jsonItem.has("title")) {
	    			title = jsonItem.getString("title");
	    		}
	    		if (jsonItem.has("description")) {
	    			description = jsonItem.getString("description");
	    		}
	    		if (jsonItem.has("price")) {
	    			price = jsonItem.getString("price");
	    		}
	    		if (jsonItem.has("iconUrl")) {
	    			iconUrl = jsonItem.getString("iconUrl");
	    		}
	    		if (jsonItem.has("itemType")) {
	    			itemType = Item.ItemType.valueOf(jsonItem.getString("itemType"));
	    		}
	        	
	    		Item item = new Item(sku, title, description, price, iconUrl, itemType);
	        	itemData.put(key, item);
	        }
		}
		
		// Unavailable skus
		if (jsonObject.has("unavailableSkus")) {
			// Duplicate skus in the array collapse into one entry of the set.
			unavailableSkus = new HashSet<String>();
			JSONArray jsonArray = jsonObject.getJSONArray("unavailableSkus");
			for (int i = 0; i < jsonArray.length(); i++) {
				unavailableSkus.add(jsonArray.getString(i));
			}
		}
		
		return new ItemDataResponse(requestId, itemData, unavailableSkus, status);
	}
	
	/**
	 * <p>Creates an TransactionResponse from a JSON string.</p>
	 */
	protected static TransactionResponse getTransactionResponse(String jsonString) throws JSONException {
		
		String requestId = null;
		String userId = null;
		Receipt receipt = null;
		// Unlike the item data response, a missing status here gives FAILURE rather than null.
		TransactionResponse.TransactionRequestStatus transactionRequestStatus = TransactionResponse.TransactionRequestStatus.FAILURE;

		JSONObject jsonObject = new JSONObject(jsonString);

		// Request Id
		if (jsonObject.has("requestId")) {
			requestId = jsonObject.getString("requestId");
		}

		// User Id
		if (jsonObject.has("userId")) {
			userId = jsonObject.getString("userId");
		}

		// Receipt
		if (jsonObject.has("receipt")) {
			// The receipt is nested as a JSON string and parsed by getReceipt, the same parser
			// used for every entry of a transaction updates response.
			String jsonStringReceipt = jsonObject.getString("receipt");
			// Create receipt
			receipt = getReceipt(jsonStringReceipt);
		}

		// Transaction Request Status
		if (jsonObject.has("transactionRequestStatus")) {
			transactionRequestStatus = TransactionResponse.TransactionRequestStatus.valueOf(jsonObject.getString("transactionRequestStatus"));
		}

		return new TransactionResponse(requestId, userId, receipt, transactionRequestStatus);
	}

	/**
	 * <p>Creates an TransactionUpdatesResponse from a JSON string.</p>
	 */
	protected static TransactionUpdatesResponse getTransactionUpdatesResponse(String jsonString) throws JSONException {
		
		String requestId = null;
		String userId = null;
		// Both sets start empty, so a response without revokedSkus or receipts carries empty sets
		// rather than null.
		Set<Receipt> receipts = new HashSet<Receipt>();
		Set<String> revokedSkus = new HashSet<String>();
		TransactionUpdatesResponse.TransactionUpdatesResponseStatus transactionUpdatesResponseStatus = TransactionUpdatesResponse.TransactionUpdatesResponseStatus.FAILURE;

		JSONObject jsonObject = new JSONObject(jsonString);

		// Request Id
		if (jsonObject.has("requestId")) {
			requestId = jsonObject.getString("requestId");
		}

		// User Id
		if (jsonObject.has("userId")) {
			userId = jsonObject.getString("userId");
		}

		// TransactionUpdatesResponseStatus
		if (jsonObject.has("transactionUpdatesResponseStatus")) {
			transactionUpdatesResponseStatus = TransactionUpdatesResponse.TransactionUpdatesResponseStatus.valueOf(jsonObject.getString("transactionUpdatesResponseStatus"));
		}

		// Revoked Skus
		if (jsonObject.has("revokedSkus")) {
			revokedSkus = new HashSet<String>();
			JSONArray jsonArray = jsonObject.getJSONArray("revokedSkus");
			for (int i = 0; i < jsonArray.length(); i++) {
				revokedSkus.add(jsonArray.getString(i));
			}
		}

		// Receipts
		if (jsonObject.has("receipts")) {
			receipts = new HashSet<Receipt>();
			JSONArray jsonArray = jsonObject.getJSONArray("receipts");
			for (int i = 0; i < jsonArray.length(); i++) {
				// Receipt does not override equals or hashCode, so each parsed receipt stays a
				// separate set entry even when two entries have identical fields.
				String receiptJsonString = jsonArray.getString(i);
				// Create receipt
				Receipt receipt = getReceipt(receiptJsonString);
				// Add to set of receipts
				receipts.add(receipt);
			}
		}

		return new TransactionUpdatesResponse(requestId, userId, receipts, revokedSkus, transactionUpdatesResponseStatus);
	}
	
	/**
	 * Parses a single item; each missing field stays null, and an unknown itemType name throws
	 * IllegalArgumentException.
	 */
	protected static Item getItem(String jsonString) throws JSONException {
		JSONObject jsonItem = new JSONObject(jsonString);
    	
    	String sku = null;
		String title = null;
		String description = null;
		String price = null;
		String iconUrl = null;
		Item.ItemType itemType = null;
    	
    	if (jsonItem.has("sku")) {
			sku = jsonItem.getString("sku");
		}
    	
		if (jsonItem.has("title")) {
			title = jsonItem.getString("title");
		}
		
		if (jsonItem.has("description")) {
			description = jsonItem.getString("description");
		}
		
		if (jsonItem.has("price")) {
			price = jsonItem.getString("price");
		}
		
		if (jsonItem.has("iconUrl")) {
			iconUrl = jsonItem.getString("iconUrl");
		}
		
		if (jsonItem.has("itemType")) {
			itemType = Item.ItemType.valueOf(jsonItem.getString("itemType"));
		}
		
		return new Item(sku, title, description, price, iconUrl, itemType);
	}

	/**
	 * Reads the same three keys that Receipt.toJSONString writes, so a receipt's JSON form parses
	 * back to the same token, sku and type.
	 */
	protected static Receipt getReceipt(String jsonString) throws JSONException {
		// Receipt JSON
		JSONObject jsonReceipt = new JSONObject(jsonString);

		String transactionToken = null;
		String sku = null;
		Item.ItemType itemType = null;

		if (jsonReceipt.has("transactionToken")) {
			transactionToken = jsonReceipt.getString("transactionToken");
		}

		if (jsonReceipt.has("sku")) {
			sku = jsonReceipt.getString("sku");
		}

		if (jsonReceipt.has("itemType")) {
			itemType = Item.ItemType.valueOf(jsonReceipt.getString("itemType"));
		}

		return new Receipt(transactionToken, sku, itemType);
	}

	protected static UserIdResponse getUserIdResponse(String jsonString) throws JSONException {

		String requestId = null;
		String userId = null;
		// A missing userIdRequestStatus leaves FAILURE, while a missing requestId or userId stays
		// null.
		UserIdResponse.UserIdRequestStatus userIdRequestStatus = UserIdResponse.UserIdRequestStatus.FAILURE;

		JSONObject jsonObject = new JSONObject(jsonString);

		// Request Id
		if (jsonObject.has("requestId")) {
			requestId = jsonObject.getString("requestId");
		}


		// User Id
		if (jsonObject.has("userId")) {
			userId = jsonObject.getString("userId");
		}

		// Status
		if (jsonObject.has("userIdRequestStatus")) {
			userIdRequestStatus = UserIdResponse.UserIdRequestStatus.valueOf(jsonObject.getString("userIdRequestStatus"));
		}

		return new UserIdResponse(requestId, userId, userIdRequestStatus);
	}
}
