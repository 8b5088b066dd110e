/*
 * Reads SKU, title, price and description from one entry of the details list when constructed. An
 * absent field becomes an empty string, and the price stays the service's display text, not a
 * number. JSON that cannot be parsed throws JSONException.
 */
package net.jalnedor.dev.libExtension.bill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as getSkuDetails() lists them.
 */
public class SkuDetails {
	private final String mSku;
	private final String mTitle;
	private final String mPrice;
	private final String mDescription;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mPrice = o.optString("price");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getDescription() {
		return mDescription;
	}
}
