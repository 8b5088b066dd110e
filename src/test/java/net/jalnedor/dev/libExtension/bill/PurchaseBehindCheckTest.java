package net.jalnedor.dev.libExtension.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import appserver.AppServer;

import java.util.Map;
import java.util.TreeMap;

import net.jalnedor.dev.kaibuz3.Kaibuz3;
import net.jalnedor.dev.kaibuz3.UnityHost;
import net.jalnedor.dev.libExtension.libExtension;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * What lies behind the purchase check: the stand-in's purchase, which cannot pass the check, is
 * handed to the step of IabHelper that a verified purchase reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseBehindCheckTest {

	private static Purchase buyPastTheCheck(UnityHost host, String sku) throws Exception {
		host.billing.setPaid(true);
		host.activity.AndroidPurchase(sku);
		Intent data = host.billing.purchaseScreen(shadowOf(host.app).getNextStartedActivity()).getResultData();
		Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		libExtension.shareExtensionInstance(host.activity).mIabHelper.mPurchaseListener
				.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		host.settle();
		return purchase;
	}

	private static boolean owned(UnityHost host) {
		return !host.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
	}

	@Test
	public void purchaseReachesUnityAndIsConsumedByItsReceipt() throws Exception {
		UnityHost host = new UnityHost(true, true);
		host.call("StartIabAndGcm", "IAP_GameObject");
		Purchase purchase = buyPastTheCheck(host, "gem_100");

		JSONObject receipt = new JSONObject().put("data", purchase.getOriginalJson()).put("signature", purchase.getSignature());
		// The purchase reaches Unity as the second message, and its receipt is the purchase JSON
		// and the signature the listener was given.
		assertEquals("IAP_GameObject.PurchaseComplete(" + receipt + ")", host.unityMessages().get(1));

		// a pending pid is refused with 7
		libExtension.launchPurchaseFlow("gem_100");
		assertEquals("IAP_GameObject.PurchaseError(already owned)", host.unityMessages().get(2));

		// A string that is not JSON and a receipt whose data is an empty object both leave the
		// item owned. The count of three at the end shows that they sent Unity nothing.
		host.call("AndroidConsume", "not a receipt");
		host.call("AndroidConsume", new JSONObject().put("data", "{}").toString());
		assertTrue(owned(host));
		host.call("AndroidConsume", receipt.toString());
		assertTrue(!owned(host));
		Map<String, Purchase> stored = ReflectionHelpers.getField(host.activity, "mIabProducts");
		assertTrue(stored.isEmpty());
		assertEquals(3, host.unityMessages().size());
	}

	@Test
	public void consumeRefusedByTheAppIsAnError() throws Exception {
		UnityHost host = new UnityHost(true, true);
		host.call("StartIabAndGcm", "IAP_GameObject");
		Purchase purchase = buyPastTheCheck(host, "gem_100");
		libExtension.consumeAsync(false, purchase);
		host.settle();
		assertEquals("IAP_GameObject.PurchaseError()", host.unityMessages().get(2));
		assertTrue(owned(host));
	}

	@Test
	public void serverModeSendsThePurchaseAndTheServerRefusesIt() throws Exception {
		AppServer server = new AppServer(Kaibuz3.kAppKey);
		try {
			UnityHost host = new UnityHost(true, true);
			host.call("StartIabAndGcm", "IAP_GameObject");
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("appKey", Kaibuz3.kAppKey);
			params.put("iabServerUrl", server.url());
			libExtension.setLibParams(params);
			libExtension.setConsumeMode(libExtension.ConsumeMode.CONSUME_MODE_SERVER);
			buyPastTheCheck(host, "gem_100");
			// Unity gets the error in place of PurchaseComplete, and nothing is consumed.
			assertEquals("IAP_GameObject.PurchaseError()", host.unityMessages().get(1));
			assertTrue(owned(host));
		} finally {
			server.stop();
		}
	}

	@Test
	public void querySkuDetailListsTheProducts() throws Exception {
		UnityHost host = new UnityHost(true, true);
		// This is a one-element array so that the anonymous callback can hand back its result.
		final String[] json = new String[1];
		libExtension.initExtensionInstance(host.activity);
		libExtension.setLibParams(new TreeMap<String, String>());
		libExtension.setIabCallback(new libExtension.iabCallback() {
			public void onQueryOver(String result) {
				json[0] = result;
			}
			public void onPurchaseOver(int result, Purchase purchase) {
			}
			public boolean onConsume(Purchase purchase) {
				return false;
			}
			public boolean onConsume(java.util.List<Purchase> purchaseList) {
				return false;
			}
		});
		libExtension.initIab();
		host.settle();
		libExtension.querySkuDetail("gem_500,gem_100");
		host.settle();
		assertEquals("[{\"title\":\"500 Gems\",\"price\":\"¥480\",\"desc\":\"A chest of 500 gems\",\"identifier\":\"gem_500\"},"
				+ "{\"title\":\"100 Gems\",\"price\":\"¥120\",\"desc\":\"A pouch of 100 gems\",\"identifier\":\"gem_100\"}]", json[0]);
	}
}
