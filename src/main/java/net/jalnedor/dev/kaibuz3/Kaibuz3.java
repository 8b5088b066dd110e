/*
 * Bridges a Unity game to Google Play billing and push messaging through libExtension, reporting
 * results back with UnitySendMessage. Unity must call StartIabAndGcm first: it records the
 * GameObject that receives every message and configures and starts the library. AndroidPurchase
 * starts one purchase flow at a time, guarded by mPurchasing. The library then hands purchases to
 * onConsume, which stores them by SKU in mIabProducts and sends Unity the receipt; Unity later
 * passes that receipt to AndroidConsume, and onPurchaseOver clears the flag and reports errors.
 * Push messages become system notifications, and two helpers copy text to the clipboard and open
 * URLs.
 */
package net.jalnedor.dev.kaibuz3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.jalnedor.dev.libExtension.bill.IabHelper;
import net.jalnedor.dev.libExtension.bill.Purchase;
import net.jalnedor.dev.libExtension.libExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class Kaibuz3 extends UnityPlayerActivity implements
		libExtension.iabCallback, libExtension.gcmSetupFinishListener,
		libExtension.gcmNotificationListener {

	public static           String kGcmTitle            = "真・カイクロ";
	/**
	 * Target of every UnitySendMessage in this class; StartIabAndGcm replaces it with its
	 * argument, so anything sent before that call goes to this default name.
	 */
	public static           String iapGameObjectName    = "IAP_GameObject";
	public static           String kAppKey              = "YOUR_APP_KEY";
	public static           String kIabPublicKey        = "YOUR_IAB_PUBLIC_KEY";
	public static           String kGcmSenderId        = "YOUR_GCM_SENDER_ID";


    /**
     * Set by AndroidPurchase before launching a flow and cleared on every branch of
     * onPurchaseOver; while it is set, further purchase requests get a PurchaseError reply.
     */
    private Boolean mPurchasing = false;


    /**
     * Purchases reported through onConsume, keyed by SKU, so a newer purchase of the same product
     * overwrites the older entry; AndroidConsume searches it by original JSON, and a successful
     * onPurchaseOver drops the SKU's entry.
     */
    private Map<String, Purchase> mIabProducts = new ConcurrentHashMap<String, Purchase>();


    /**
     * 課金 (Google Play Billing API) , GCM (Google Cloud Messaging) の初期化処理
     *
     * <p>UnityのGameObjectに対してSendMessageを送信 するための引数
     *
     * @param callBackObj GameObjectの名前
     * @see libExtension.initExtensionInstance()
     * @see libExtension.setNative()
     * @see libExtension.setLibParams()
     * @see libExtension.setIabCallback()
     * @see libExtension.setDEBUG()
     * @see libExtension.setConsumeMode()
     * @see libExtension.setRegisterMode()
     * @see libExtension.setGCMFinishListener()
     * @see libExtension.initIab()
     * @see libExtension.initGCM()
     */
    public void StartIabAndGcm(final String callBackObj) {

        // Stored before any library setup, so callbacks raised by initIab or initGCM already
        // address the caller's GameObject.
        iapGameObjectName = callBackObj;

        libExtension.initExtensionInstance(this);

        // TreeMap keeps the keys sorted, so the library receives them in the order appKey,
        // gcmSenderId, iabPublicKey.
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("appKey", kAppKey);
        params.put("iabPublicKey", kIabPublicKey);
        params.put("gcmSenderId", kGcmSenderId);

        libExtension.setNative(false);
        libExtension.setLibParams(params);
        libExtension.setIabCallback(this);
        libExtension.setDEBUG(true);
        libExtension.setConsumeMode(libExtension.ConsumeMode.CONSUME_MODE_CLIENT);
        libExtension.setRegisterMode(libExtension.RegisterMode.REGISTER_MODE_CLIENT);
        libExtension.setGCMFinishListener(this);
        libExtension.setNotificationListener(this);
        libExtension.setNotificationOnOff(1);

        // Both inits come last, so the parameters, callbacks and modes set above are in place when
        // setup starts.
        libExtension.initIab();
        libExtension.initGCM();

    }


    /**
     * GooglePlay Billingに対して商品の購入を呼び出す
     *
     * @param pId 商品ID
     * @see libExtension.launchPurchaseFlow()
     */
    public void AndroidPurchase(String pId) {

        // If any of the three checks fails, Unity gets PurchaseError and mPurchasing is left
        // unchanged.
        if (libExtension.isNetworkAvailable() && libExtension.isIabSetuped() && libExtension.isBillingAvailable()) {
            Log.v("IAB", "AndroidPurchase(String pId) start" + " : launchPurchaseFlow");
            // A second request before onPurchaseOver clears the flag is refused with "last
            // Purchase not end" and does not start a flow.
            if (!mPurchasing) {
                mPurchasing = true;
                libExtension.launchPurchaseFlow(pId);
            } else {
                UnityPlayer.UnitySendMessage(iapGameObjectName, "PurchaseError", "last Purchase not end");
            }
        } else {
            Log.v("IAB", "AndroidPurchase(String pId) error");
            UnityPlayer.UnitySendMessage(iapGameObjectName, "PurchaseError", "AndroidPurchase(String pId) error");
        }

    }




    /**
     * 保持している購入のうち、レシートの "data" と一致するものを消費する
     *
     * @param receipt "data" に購入の元JSONを持つレシートのJSON
     */
    public void AndroidConsume(String receipt) {

        Log.v("IAB", "AndroidConsume(String receipt)");
        Log.v("IAB", receipt);
        Log.v("IAB", "jsonObj");

        JSONObject jsonObj = null;

        // Expects the JSON that ClientConsumePurchase sent, e.g. {"data": "<original JSON>",
        // "signature": "..."}; malformed input or a missing "data" key is logged and returns
        // without consuming anything.
        try { jsonObj = new JSONObject(receipt);
            Log.v("IAB", jsonObj.toString());
        } catch (JSONException e) { e.printStackTrace(); return; }

        String ojStr = null;

        Log.v("IAB", "ojStr");

        try { ojStr = jsonObj.getString("data");
            Log.v("IAB", ojStr);
        } catch (JSONException e) { e.printStackTrace(); return; }

        // Linear scan comparing the exact original JSON string; if no stored purchase matches,
        // nothing is consumed and Unity gets no reply.
        for (Map.Entry<String, Purchase> ent : mIabProducts.entrySet()) {

            if (ent.getValue().getOriginalJson().equals(ojStr)) {

                Log.v("IAB", "call to libExtension.consumeAsync");
                Log.v("IAB", ent.getValue().toString());

                libExtension.consumeAsync(true, ent.getValue());

                break;
            }

        }

    }




    /**
     *  libExtension.iabCallbackのインターフェースの実装
     *  課金処理に関わるライブラリからのコールバック
     *
     */




    /**
     *  GooglePlay Billing からの購入完了通知コールバック
     *
     *  購入を保持し、レシートをUnityへPurchaseCompleteとして送る
     *
     *  @see libExtension.consumeAsync()
     *
     */
    @Override
    public boolean onConsume(Purchase purchase) {

    	Log.v("IAB", "onConsume(Purchase purchase)");

    	// A null purchase is reported to Unity and makes this return false.
    	if (purchase == null) {
			UnityPlayer.UnitySendMessage(iapGameObjectName, "PurchaseError", "onConsume(Purchase purchase) error  purchase == null");
    		return false;
    	}

    	ClientConsumePurchase(purchase);
    	return true;

    }

    @Override
    public boolean onConsume(List<Purchase> purchaseList) {

    	Log.v("IAB", "onConsume(List<Purchase> purchaseList)");
    	Log.v("IAB", "purchaseList size = )" + purchaseList.size());

    	boolean returnValue = true;

    	for (int i = 0; i < purchaseList.size(); i++) {
    		// onConsume runs before the && with returnValue, so every element is processed even
    		// after a failure; e.g. [p, null, q] forwards p and q and returns false, and an empty
    		// list returns true.
    		returnValue = onConsume(purchaseList.get(i)) && returnValue;
    	}

    	return returnValue;

    }

	/**
	 *
	 * 購入を商品IDで保持し、元JSONと署名をまとめてUnityへ送る
	 *
	 * @param p GooglePlay Billingからの購入オブジェクト
	 *
	 */
	private void ClientConsumePurchase(Purchase p) {

		// The purchase is stored before the receipt is built, so it stays available to
		// AndroidConsume even when a put below fails.
		mIabProducts.put(p.getSku(), p);

		JSONObject jsonObj = new JSONObject();

		try {
			// A JSONException at either put returns without sending PurchaseComplete.
			jsonObj.put("data", p.getOriginalJson());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		try {
			jsonObj.put("signature", p.getSignature());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// Payload is {"data": original JSON, "signature": signature}, the shape AndroidConsume
		// later parses.
		UnityPlayer.UnitySendMessage(iapGameObjectName, "PurchaseComplete", jsonObj.toString());

	}




    /**
     *  GooglePlay Billing の購入処理完了通知コールバック
     *
     *  エラー時はUnityへPurchaseErrorを送る
     *  成功時は保持していた同じ商品IDの購入を取り除く
     *
     */
    @Override
    public void onPurchaseOver(int result, Purchase purchase) {

    	Log.v("IAB", "onPurchaseOver(int result, Purchase purchase)");
    	Log.v("IAB", "result = " + result);

    	if (result == 7) { // ITEM_ALREADY_OWNED
    		mPurchasing = false;
    		UnityPlayer.UnitySendMessage(iapGameObjectName, "PurchaseError", "already owned");
    	} else if (result == IabHelper.BILLING_RESPONSE_RESULT_OK || result == 9) {
	    	if (purchase == null) {
	    		mPurchasing = false;
	    		Log.v("IAB", "purchase = null");
		    	UnityPlayer.UnitySendMessage(iapGameObjectName, "PurchaseError", "");
	    	} else {
	    		if (mIabProducts.containsKey(purchase.getSku()))
	    			mIabProducts.remove(purchase.getSku());
	    		mPurchasing = false;
	    	}
        } else {
        	mPurchasing = false;
	    	UnityPlayer.UnitySendMessage(iapGameObjectName, "PurchaseError", "");
        }

    }

    /**
     * Query results are ignored.
     */
    @Override
    public void onQueryOver(String result) {

    }




    /**
     *  libExtension.gcmSetupFinishListenerのインターフェースの実装
     *  GooglePlay Service (GCM) のとうろく処理に関わるライブラリからのコールバック
     *
     */




    /**
     *  GooglePlay Service経由のGCMの登録コールバック
     *
     *  UnityのSendMessageを使ってデバイスを識別するトークンを渡す
     *  callbackでUnity側のSaveToken()が呼ばれる
     *
     */
    @Override
    public boolean onServerRegister(Context context, String registrationId, String uuid) {

    	// Only the registration ID goes to Unity; the uuid is not forwarded.
    	UnityPlayer.UnitySendMessage(iapGameObjectName, "SaveToken", registrationId);

    	return true;

    }

    @Override
    public boolean onServerUnRegister(Context context, String registrationId, String uuid) {
    	return false;
    }




    /**
     *  IABやGCMのセットアップ完了通知コールバック
     *
     */
    @Override
    public void onFinished(Context context, String regId) {

    }




    /**
     *  libExtension.gcmNotificationListener のインターフェースの実装
     *
     *  プッシュ通知の "message" を kGcmTitle のタイトルで通知し、タップで Kaibuz3 を開く
     *
     */
    @Override
    public void onMessage(Context context, Intent intent) {

    	NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
    	// Android treats re-creating an existing channel ID as an update, not an error, so this
    	// can run for every message.
    	manager.createNotificationChannel(new NotificationChannel("gcm", kGcmTitle, NotificationManager.IMPORTANCE_DEFAULT));

    	// The tap launches Kaibuz3 with a plain intent and carries no extras from the push.
    	PendingIntent open = PendingIntent.getActivity(context, 0, new Intent(context, Kaibuz3.class), PendingIntent.FLAG_IMMUTABLE);
    	Notification notification = new Notification.Builder(context, "gcm")
    			.setSmallIcon(android.R.drawable.stat_notify_chat)
    			.setContentTitle(kGcmTitle)
    			.setContentText(intent.getStringExtra("message"))
    			.setContentIntent(open)
    			.setAutoCancel(true)
    			.build();
    	// The fixed ID 0 makes each new push replace the previous notification instead of
    	// stacking.
    	manager.notify(0, notification);

    }






	/* ACTIVITY HANDLERS */

	@Override
	protected void onDestroy() {
		// The library is shut down before the activity's own teardown runs.
		libExtension.onDestroy();
		super.onDestroy();
	}

	/**
	 * 課金ライブラリ libExtension にActivityからの戻り処理を処理してもらうほかは何もしない.
	 *
	 * @see libExtension.onActivityResult
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The library returns true when it consumed the result; only results it did not handle
		// reach the default handler.
		if(!libExtension.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Can be called from any thread: it posts the clipboard write to the UI thread and returns at
	 * once.
	 */
	public void copyToClipboard(final String text) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// UIスレッドで処理したい
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(text);
			}
		});
	}


	public void openUrl(String urlStr) {
		Uri uri = Uri.parse(urlStr);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			// Any scheme starting with "http" opens through an untitled chooser; other schemes, or
			// a string with no scheme, go straight to startActivity, and a missing handler is
			// silently ignored.
			if (uri.getScheme() != null && uri.getScheme().startsWith("http")) {
				startActivity(Intent.createChooser(intent, null));
			}
			else {
				startActivity(intent);
			}
		}
		catch (ActivityNotFoundException e) {
			// 無視
		}
	}
}
