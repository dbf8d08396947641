package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemDataResponse {

	public enum ItemDataRequestStatus {
		SUCCESS, FAILURE, SUCCESS_WITH_UNAVAILABLE_SKUS
	}

	private String requestId;
	private Map<String, Item> itemData;
	private ItemDataRequestStatus itemDataRequestStatus;
	private Set<String> unavailableSkus;

	public ItemDataResponse(String requestId, Map<String, Item> itemData,
			ItemDataRequestStatus itemDataRequestStatus) {
		this.requestId = requestId;
		this.itemData = itemData;
		this.itemDataRequestStatus = itemDataRequestStatus;
	}
	
	/**
	 * Constructor for ItemDataResponse POJO
	 * @param requestId - {@link ItemDataResponse#requestId}
	 * @param unavailableSkus - {@link ItemDataResponse#unavailableSkus}
	 */
	public ItemDataResponse(String requestId, Set<String> unavailableSkus,
			ItemDataRequestStatus itemDataRequestStatus) {
		this.requestId = requestId;
		this.unavailableSkus = unavailableSkus;
		this.itemDataRequestStatus = itemDataRequestStatus;
	}

	/**
	 * Constructor for ItemDataResponse POJO.
	 * @param requestId - {@link ItemDataResponse#requestId}
	 * @param itemData - {@link ItemDataResponse#itemData}
	 * @param unavailableSkus - {@link ItemDataResponse#unavailableSkus}
	 * @param itemDataRequestStatus - {@link ItemDataResponse#itemDataRequestStatus}
	 */
	public ItemDataResponse(String requestId, Map<String, Item> itemData,
			Set<String> unavailableSkus,
			ItemDataRequestStatus itemDataRequestStatus) {
		this.requestId = requestId;
		this.itemData = itemData;
		this.unavailableSkus = unavailableSkus;
		this.itemDataRequestStatus = itemDataRequestStatus;
	}

	/**
	 * Get requestId. Check {@link ItemDataResponse#requestId}
	 * @return String requestId
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * Get itemData. Check {@link ItemDataResponse#itemData}
	 * @return Map of itemData
	 */
	public Map<String, Item> getItemData() {
		return itemData;
	}

	/**
	 * Get ItemDataRequestStatus. Check {@link ItemDataResponse#itemDataRequestStatus}
	 * @return ItemDataRequestStatus
	 */
	public ItemDataRequestStatus getItemDataRequestStatus() {
		return itemDataRequestStatus;
	}

	/**
	 * Get unavailableSkus. Check {@link ItemDataResponse#unavailableSkus}
	 * @return Set of unavailableSkus
	 */
	public Set<String> getUnavailableSkus() {
		return unavailableSkus;
	}

	/**
	 * Sets requestId. Check {@link ItemDataResponse#requestId}
	 * @param requestId - {@link ItemDataResponse#requestId}
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Sets itemData. Check {@link ItemDataResponse#itemData}
	 * @param itemData - {@link ItemDataResponse#itemData}
	 */
	public void setItemData(Map<String, Item> itemData) {
		this.itemData = itemData;
	}

	/**
	 * Sets ItemDataRequestStatus. Check {@link ItemDataResponse#itemDataRequestStatus}
	 * @param itemDataRequestStatus - {@link ItemDataResponse#itemDataRequestStatus}
	 */
	public void setItemDataRequestStatus(
			ItemDataRequestStatus itemDataRequestStatus) {
		this.itemDataRequestStatus = itemDataRequestStatus;
	}

	/**
	 * Sets unavailableSkus. Check {@link ItemDataResponse#unavailableSkus}
	 * @param unavailableSkus - {@link ItemDataResponse#unavailableSkus}
	 */
	public void setUnavailableSkus(Set<String> unavailableSkus) {
		this.unavailableSkus = unavailableSkus;
	}

	public String toJSONString() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		if (requestId != null) {
			jsonObject.put("requestId", requestId);
		}
		if (itemData != null) {
			JSONObject jsonMapItemData = new JSONObject();
			for (Item item : itemData.values()) {
				jsonMapItemData.put(item.getSku(), item.toString());
			}
			jsonObject.put("itemData", jsonMapItemData);
		}
		if (unavailableSkus != null) {
			JSONArray jsonArrayUnavailableSkus = new JSONArray(unavailableSkus);
			jsonObject.put("unavailableSkus", jsonArrayUnavailableSkus);
		}
		if (itemDataRequestStatus != null) {
			jsonObject.put("itemDataRequestStatus", itemDataRequestStatus);
		}
		return jsonObject.toString();
	}

	public String toString() {
		String strItemDataResponse = null;
		try {
			strItemDataResponse = toJSONString();
		} catch (JSONException e) {
			Logger.printStackTrace(e);
			strItemDataResponse = "ItemDataResponse [requestId=" + requestId
					+ ", itemData=" + itemData + ", itemDataRequestStatus="
					+ itemDataRequestStatus + ", unavailableSkus="
					+ unavailableSkus + "]";
		}
		return strItemDataResponse;
	}

}
