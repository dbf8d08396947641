package com.lorrivia.xgen.iap;

import com.lorrivia.xgen.logger.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {

	public enum ItemType {
		CONSUMABLE(0), ENTITLEMENT(1);

		final int value;

		private ItemType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Unique SKU of the item.
	 */
	private String sku;
	/**
	 * Title of the item. For example: "Maps", "Post Video to Facebook", "Unlimited Day", 
	 * "Unlocked", "Deactivated"
	 */
	private String title;

	/**
	 * Description of the item. This is display info for the item that will be
	 * displayed to the end user.
	 */
	private String description;

	/**
	 * Price of the item. Displayed pre-purchase to the end-user. For example:
	 * $1.99, $1.00, Power
	 */
	private String price;
	/**
	 * URL of the item Icon
	 */
	private String iconUrl;

	private ItemType itemType;

	/**
	 * Constructor to create Item POJO
	 * @param sku - {@link Item#sku}
	 * @param title - {@link Item#title}
	 * @param description - {@link Item#description}
	 * @param price - {@link Item#price}
	 * @param iconUrl - {@link Item#iconUrl}
	 * @param itemType - {@link Item#itemType}
	 */
	public Item(String sku, String title, String description, String price,
			String iconUrl, ItemType itemType) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.price = price;
		this.iconUrl = iconUrl;
		this.itemType = itemType;
	}

	/**
	 * Get sku. Check {@link Item#sku}
	 * @return String sku
	 */
	public String getSku() {
		return sku;
	}

	/**
	 * Get title. Check {@link Item#title}
	 * @return String title
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * Set title. Check {@link Item#title}
	 * @param title - {@link Item#title}
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * get description. Check {@link Item#description}
	 * @return String description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get price. Check {@link Item#price}
	 * @return String price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * Get iconUrl. Check {@link Item#iconUrl}
	 * @return String iconUrl
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * Get itemType. Check {@link Item#itemType}
	 * @return {@link Item#itemType}
	 */
	public ItemType getItemType() {
		return itemType;
	}

	/**
	 * set sku. Check {@link Item#sku}
	 * @param sku - Item#sku
	 */
	protected void setSku(String sku) {
		this.sku = sku;
	}

	/**
	 * set description. Check {@link Item#description}
	 * @param description - {@link Item#description}
	 */
	protected void setDescription(String description) {
		this.description = description;
	}

	/**
	 * set price. Check {@link Item#price}
	 * @param price - {@link Item#price}
	 */
	protected void setPrice(String price) {
		this.price = price;
	}

	/**
	 * set icon url. Check {@link Item#iconUrl}
	 * @param iconUrl - {@link Item#iconUrl}
	 */
	protected void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * set item type. Check {@link Item#itemType}
	 * @param itemType - {@link Item#itemType}
	 */
	protected void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	public String toJSONString() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("sku", sku);
		jsonObject.put("title", title);
		jsonObject.put("description", description);
		jsonObject.put("price", price);
		jsonObject.put("iconUrl", iconUrl);
		jsonObject.put("itemType", itemType.name());
		return jsonObject.toString();
	}

	public String toString() {
		String strItem = null;
		try {
			strItem = toJSONString();
		} catch (JSONException e) {
			Logger.printStackTrace(e);
			strItem = "Item [sku= + " + sku + ", title=" + title
					+ ", description=" + description + ", price=" + price
					+ ", iconUrl=" + iconUrl + ", itemType=" + itemType + "]";
		}
		return strItem;
	}
}
