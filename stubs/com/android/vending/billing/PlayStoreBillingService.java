/*
 * Stand-in for the Play Store's billing service, which cannot be had here. It sells the products
 * it is made with and answers unpaid: its purchase screen is cancelled unless a test's own call
 * setPaid(true). It cannot sign, so a purchase it reports carries an empty signature.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PURCHASE_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";

	private final Context mContext;
	/** sku to {sku, title, price, description} */
	private final Map<String, String[]> mProducts = new LinkedHashMap<String, String[]>();
	/** sku to the purchase data of an owned item */
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	private boolean mPaid = false;

	/** @param products each {sku, title, price, description} */
	public PlayStoreBillingService(Context context, String[]... products) {
		mContext = context;
		for (String[] product : products) {
			mProducts.put(product[0], product);
		}
	}

	/** Only a test's own call sets the user as paying. */
	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] p = mProducts.get(sku);
			if (p != null) {
				details.add(json("productId", p[0], "type", type, "title", p[1], "price", p[2], "description", p[3]).toString());
			}
		}
		Bundle result = response(0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mProducts.containsKey(sku)) {
			return response(4);
		}
		if (mOwned.containsKey(sku)) {
			return response(7);
		}
		Intent screen = new Intent(PURCHASE_SCREEN_ACTION).setPackage("com.android.vending")
				.putExtra("sku", sku).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle result = response(0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	/**
	 * The purchase screen that a BUY_INTENT started, answered as its user would: cancelled when
	 * unpaid, else the item is bought and owned.
	 */
	public synchronized Instrumentation.ActivityResult purchaseScreen(Intent screen) {
		Intent data = new Intent();
		if (!mPaid) {
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
		}
		String sku = screen.getStringExtra("sku");
		// The purchase data holds no developerPayload, because the one passed to getBuyIntent is
		// dropped. The Play Store returns that payload in INAPP_PURCHASE_DATA.
		JSONObject purchase = json("orderId", UUID.randomUUID().toString(), "packageName", mContext.getPackageName(),
				"productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
				"purchaseToken", UUID.randomUUID().toString());
		mOwned.put(sku, purchase);
		data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
				.putExtra("INAPP_DATA_SIGNATURE", "");
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuationToken are ignored: every owned item comes back in one page,
		// whatever type is asked for. The Play Store lists only items of the given type.
		ArrayList<String> skus = new ArrayList<String>(mOwned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : mOwned.values()) {
			data.add(purchase.toString());
			signatures.add("");
		}
		Bundle result = response(0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, JSONObject> owned : mOwned.entrySet()) {
			if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
				mOwned.remove(owned.getKey());
				return 0;
			}
		}
		return 8;
	}

	private static Bundle response(int code) {
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", code);
		return result;
	}

	private static JSONObject json(Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				o.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}
}
