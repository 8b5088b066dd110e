/*
 * Parses productId and purchaseToken from the JSON once, at construction, and keeps the raw JSON
 * and signature unchanged so they can be checked again. A missing field becomes an empty string
 * through optString, while JSON that cannot be parsed throws JSONException from the constructor.
 */
package net.jalnedor.dev.libExtension.bill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its original JSON and the signature over it.
 */
public class Purchase {
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
