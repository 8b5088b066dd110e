/*
 * Wraps the Play billing service's interface for one-time in-app items. startSetup must run first
 * and its listener must report success, because every later call uses mService, and mService is
 * only set once the bind connects; dispose unbinds it again. A purchase leaves through
 * launchPurchaseFlow, which stores the request code and listener, and comes back through
 * handleActivityResult, to which the hosting activity must forward its onActivityResult. Inventory
 * queries and consumption run on a new thread and post their listener back through a Handler on
 * the calling thread's looper.
 */
package net.jalnedor.dev.libExtension.bill;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API version 3): setup, inventory, purchase
 * flow and consumption. Every purchase is checked against the app's public key before it is
 * reported.
 */
public class IabHelper {
	public static final String TAG = "IabHelper";

	/**
	 * Codes 0 and above come from the billing service, while the negative ones are raised by this
	 * class itself, so callers can tell the two sources apart.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Bundle keys of the service's requests and replies; a key that differs by a single character
	 * finds nothing in the Bundle.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public static final String ITEM_TYPE_INAPP = "inapp";

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * This is null until onServiceConnected and again after a disconnect or dispose; the calls
	 * below assume it is set.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * This is the request code of the purchase in progress, and handleActivityResult ignores
	 * results with any other code. It starts at 0, so a result with code 0 is claimed even before
	 * any purchase.
	 */
	int mRequestCode;
	/**
	 * Each launchPurchaseFlow that gets a buy intent replaces it; only dispose clears it.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context outlives any activity, so the binding and the package name don't
		// depend on the caller's lifecycle.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/**
	 * Binds the billing service and checks that it supports in-app items; the listener is called
	 * once that is known.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The connection is kept in a field so that dispose can unbind the same object.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, later calls find no service until the connection comes back.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service."));
					return;
				}
				try {
					// This asks for API version 3 with the inapp type. A code other than 0, such
					// as 3 when billing is unavailable, goes to the listener unchanged, so the
					// result's isFailure() is true.
					int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// The explicit package pins the bind to the Play Store app; since Android 5.0, bindService
		// rejects implicit service intents.
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when no service matches. The connection is then dropped so
		// that dispose won't unbind it, and the listener is called at once instead of through
		// onServiceConnected.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the billing service. */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// A late activity result is still claimed by handleActivityResult but, with no listener,
		// it is not reported.
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			// The last argument is the developer payload, sent empty.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// The request code and listener are stored only after a buy intent came back, so a
			// failed attempt leaves the previous ones in place.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The purchase screen is started from the caller's activity, so its result arrives in
			// that activity's onActivityResult under requestCode. The fill-in Intent and the flags
			// are empty.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Hands the purchase screen's result to the purchase listener.
	 *
	 * @return false when the request code is not the purchase flow's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// If the code matches but no purchase is pending, the result is swallowed without a
		// callback.
		if (listener == null) {
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK, so the outcome then rests on resultCode
		// alone.
		int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// There are three outcomes: RESULT_OK with code 0 gives a verified purchase, RESULT_OK
		// with a service code such as 7 reports that code, and any other resultCode is a cancel.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			Purchase purchase = null;
			try {
				// Only data whose signature checks against the app key becomes a Purchase. A bad
				// signature and JSON that cannot be parsed both end as
				// IABHELPER_VERIFICATION_FAILED.
				if (verify(purchaseData, dataSignature)) {
					purchase = new Purchase(purchaseData, dataSignature);
				}
			} catch (JSONException e) {
				Log.e(TAG, "Failed to parse purchase data.", e);
			}
			if (purchase == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else {
			// Any resultCode but RESULT_OK, such as RESULT_CANCELED, is reported as a user cancel,
			// whatever RESPONSE_CODE says.
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		}
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(querySkuDetails, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The handler makes the listener run on the caller's thread, so that thread must have a
		// looper.
		final Handler handler = new Handler(Looper.myLooper());
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inv);
					// SKU details are queried only if the owned-items query succeeded and the
					// caller asked for them; their result then replaces the first one.
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(inv, moreSkus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult finalResult = result;
				handler.post(new Runnable() {
					public void run() {
						// inv is passed even on failure and may hold the purchases gathered before
						// the error.
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}, "inventory").start();
	}

	/**
	 * Pages through the owned items: each reply may carry a continuation token, which is sent back
	 * to get the next page, and a null or empty token ends the loop. An error code on any page
	 * returns at once, keeping the purchases already added.
	 */
	private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = ownedItems.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The data, signature and item lists are parallel, so index i names the same purchase
			// in all three.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				if (verify(purchaseDataList.get(i), signatureList.get(i))) {
					Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
					// Purchases are keyed by SKU, so a later entry for the same SKU replaces an
					// earlier one.
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
				} else {
					Log.w(TAG, "Purchase signature verification FAILED for sku " + ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST).get(i));
				}
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (continueToken != null && continueToken.length() > 0);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Asks for details of the owned SKUs plus moreSkus in one call. JSON that cannot be parsed
	 * throws, and queryInventoryAsync reports that as a bad response.
	 */
	private IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Starts from the owned SKUs and adds each SKU from moreSkus that is not already there:
		// owned [gem_100] with moreSkus [gem_100, gem_500] gives [gem_100, gem_500].
		ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skuList.contains(sku)) {
					skuList.add(sku);
				}
			}
		}
		// With nothing to ask, the service is not called and the result is still a success.
		if (skuList.isEmpty()) {
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "No skus to query.");
		}
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = skuDetails.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
			SkuDetails d = new SkuDetails(json);
			inv.mSkuMap.put(d.getSku(), d);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Wraps the purchase in a list of one and unwraps the first purchase and result for the
	 * single-item listener.
	 */
	public void consumeAsync(Purchase purchase, final OnConsumeFinishedListener listener) {
		final List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsyncInternal(purchases, new OnConsumeMultiFinishedListener() {
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				listener.onConsumeFinished(purchases.get(0), results.get(0));
			}
		});
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		consumeAsyncInternal(purchases, listener);
	}

	private void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		final Handler handler = new Handler(Looper.myLooper());
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Purchases are consumed one after another, and a failure does not stop the rest,
				// so results[i] always belongs to purchases[i].
				for (Purchase purchase : purchases) {
					try {
						// The purchase token, not the SKU, tells the service which purchase to
						// consume.
						int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
						results.add(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
								? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku()));
					} catch (RemoteException e) {
						results.add(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase));
					}
				}
				handler.post(new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}, "consume").start();
	}

	/**
	 * Checks the signature of the purchase data with the app's public key (Base64 X.509,
	 * SHA1withRSA). A missing key or signature, or one that cannot be read, does not verify.
	 */
	private boolean verify(String signedData, String signature) {
		try {
			// The key is decoded again on every call, from the Base64 X.509 form given to the
			// constructor.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the data's bytes in the platform default charset, exactly as
			// the service sent them.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			if (mDebugLog) {
				Log.d(TAG, "Signature not verified: " + e);
			}
			return false;
		}
	}
}
