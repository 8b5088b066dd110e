package net.jalnedor.dev.libExtension;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import net.jalnedor.dev.libExtension.bill.IabHelper;
import net.jalnedor.dev.libExtension.bill.IabResult;
import net.jalnedor.dev.libExtension.bill.Inventory;
import net.jalnedor.dev.libExtension.bill.Purchase;
import net.jalnedor.dev.libExtension.bill.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class libExtension {
	public static final String TAG = "libExtension";
	
	private static final int MAX_REGISTER_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
    
    /**
     * Created on first use and never replaced.
     */
    private static libExtension sInstance = null;
    private static Handler sHandler = null;
    
    private AsyncTask<Void, Void, Void> mGCMTask = null;
	private boolean mIsIABInited = false;
	private boolean mIsGCMInited = false;
	public IabHelper mIabHelper = null;
    
    public enum ConsumeMode {
    	CONSUME_MODE_CLIENT,
    	CONSUME_MODE_SERVER
    };
    
    public enum RegisterMode {
    	REGISTER_MODE_CLIENT,
    	REGISTER_MODE_SERVER
    };
    
    public static ConsumeMode CONSUME_MODE = ConsumeMode.CONSUME_MODE_CLIENT;
    public static RegisterMode REGISTER_MODE = RegisterMode.REGISTER_MODE_CLIENT;
    public static boolean DEBUG = true;
    public static boolean IS_NATIVE = false;
    private static String gcmServerUrl = "";
    private static String gcmSenderId = "";
    private static String appKey = "";
    private static String iabPublicKey = "";
    private static String iabServerUrl = "";
    
	private String mUUid;
	private String mRegid;
	private Context mContext;
	private Activity mActivity;
	/**
	 * 64 symbols, one per 6-bit value. Their order decides every generated uuid, so reordering
	 * them changes the uuid of every device.
	 */
	private final byte DIGITS[] = new byte[]{'a','b','c','d','e','f','g','h','i','j','k'
		,'l','m','n','o','p','q','r','s','t','u','v','w'
		,'x','y','z','0','1','2','3','4','5','6','7','8','9','-','_','A','B','C','D','E','F'
		,'G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};
	
	private IabHelper.OnIabSetupFinishedListener mSetupFinishedListener;
	private IabHelper.QueryInventoryFinishedListener mGotDetailListener;
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener;
	private IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener;
	
	private String mCurrentPid = "";
	/**
	 * Pids bought or being bought but not yet consumed. launchPurchaseFlow() refuses any pid in
	 * it.
	 */
	private List<String> mIabPList = new ArrayList<String>();
	
	private gcmNotificationListener mNotificationListener = null;
	private gcmSetupFinishListener mGCMSetupFinishListener = null;
	private iabCallback mIabListener = null;
    
	private boolean mIsNotificationShow = true;
	
	private libExtension(Activity activity, String uuid){
		this.mContext = activity.getApplicationContext();
		this.mActivity = activity;
		// IS_NATIVE is read here only once, so setNative(true) must come before the first instance
		// is created.
		if (IS_NATIVE) {
			setJNIEnv();
		}
		if(uuid.equals("") || uuid == null){
			this.generateUUid();
		}else{
			this.mUUid = uuid;
		}
	}
	
	/**
	 * share the static variable "sInstance", created on first use.
	 * @param   activity, the activity the library works with.
	 * @return  含有所有的libExtension参数和函数的对象。
	 */
	public static libExtension shareExtensionInstance(Activity activity){
		// Only the first call creates the instance. Later activities and uuids are ignored, and
		// the first activity is the one kept for launching purchases.
		if(sInstance == null){
			initExtensionInstance(activity, "");
		}
		return sInstance;
	}
	
	/**
	 * share the static variable "sInstance", created on first use.
	 * @param   activity, the activity the library works with.
	 * @param   uuid，used as the sid; an empty uuid makes one from the device.
	 * @return  含有所有的libExtension参数和函数的对象。
	 */
	public static libExtension shareExtensionInstance(Activity activity, String uuid){
		// As above, the uuid is used only if this call creates the instance.
		if(sInstance == null){
			initExtensionInstance(activity, uuid);
		}
		return sInstance;
	}
    
	/**
	 * init the static variable "sInstance" if it is not created yet.
	 * @param   activity, the activity the library works with.
	 * @return  null.
	 */
	public static void initExtensionInstance(Activity activity){
		if(sInstance == null){
			sInstance = new libExtension(activity, "");
		}
	}
	
	/**
	 * init the static variable "sInstance" if it is not created yet.
	 * @param   activity, the activity the library works with.
	 * @param   uuid，used as the sid; an empty uuid makes one from the device.
	 * @return  null.
	 */
	public static void initExtensionInstance(Activity activity, String uuid){
		if(sInstance == null){
			sInstance = new libExtension(activity, uuid);
		}
	}
	
	/**
	 * native method. init the JNIEnv.
	 */
	public native void setJNIEnv();
	
	/**
	 *  初始化的时候，生成设备唯一的uuid，并且所有需要用到uuid的代码都调用同一个uuid。
	 * */
	private void generateUUid(){
		String tmDevice, androidId;
		tmDevice = ((TelephonyManager) this.mActivity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		androidId = Settings.Secure.getString(this.mActivity.getContentResolver(), 
				Settings.Secure.ANDROID_ID);
		// If either lookup returns null, Java concatenation puts the text "null" in its place.
		// Changing the prefix or the order of the parts changes every device's uuid.
		String clientString = "v" + tmDevice + androidId;    
		byte[] data;
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(clientString.getBytes());
			data = md.digest();
		} catch (NoSuchAlgorithmException e) {
			// Fallback uuid without hashing; unlike the hashed form it is not 22 characters long.
			this.mUUid = "CANNOTUSEMD5" + tmDevice;
			return;
		}
		
		// The 16-byte MD5 digest gives 128 bits, read as 6-bit blocks: (128 + 5) / 6 = 22
		// characters. The last block holds only 2 real bits, shifted up past four zero bits.
		final int total = data.length * 8;
		//one character for every 6 bits of the digest
        final byte chars[] = new byte[(total + 5) / 6];
        //bit position of the block to read
        int pos = 0;
        while(pos < total){
          //the block takes its last "tail" bits from the start of byte (pos+6)/8
          int tail = (pos + 6) % 8;
          //and its first "head" bits from the end of byte pos/8
          int head = 6 - tail;
          // Worked example for pos = 6: tail = 4 and head = 2, so the low 2 bits of data[0] become
          // the top of the block and the top 4 bits of data[1] fill the rest. At pos = 0, head is
          // 0, so this part is 0 and the whole block comes from the read below.
          int block = (data[pos / 8] & 0xff & ~(0xff << head)) << tail;
          pos += 6;
          // On the last block pos reaches 132, and 132 / 8 = 16 lies past the 16-byte digest, so
          // the second read must be skipped there.
          if(pos < total){
            block |= (data[pos / 8] & 0xff & (0xff << (8 - tail))) >> (8 - tail);
          }
          // pos has already moved on by 6, so pos / 6 - 1 is the index of the block just read.
          // Every block is in 0..63 and so indexes DIGITS.
          chars[pos / 6 - 1] = DIGITS[block];
        }
        
        this.mUUid = new String(chars);
	}
	
	/**
	 * set uuid。
	 * @param   uuid，used as the sid.
	 * @return  null;
	 */
	public static void setUUid(String uuid){
		if(libExtension.validate()){
			sInstance.mUUid = uuid;
		}
	}
	
	/**
	 * get uuid。
	 * @param   null.
	 * @return  string.
	 */
	public static String getUUid(){
		return !libExtension.validate() ? "" : sInstance.mUUid;
	}
	
	/**
	 * get regId。
	 * @param   null.
	 * @return  String.
	 */
	public static String getRegId(){
		// mRegid stays null until a regId is stored, so this can return null as well as "".
		return !libExtension.validate() ? "" : sInstance.mRegid;
	}
	
	/**
	 * check static variable "sInstance".
	 * @param   null.
	 * @return  boolean.
	 */
	private static boolean validate(){
		return (sInstance != null);
	}
	
	/**
	 * check device whether support the BillingService, get is null via PackageManager.
	 * @param   null.
	 * @return  boolean.
	 */
	public static boolean isBillingAvailable(){
		// Uses sInstance without validate(), so an instance must exist. The same holds for
		// isNetworkAvailable() and isGCMAvailable().
		PackageManager packageManager = sInstance.mContext.getPackageManager();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
		// True when at least one installed service answers the billing bind action.
		return (list.size() > 0);
	}
	
	/**
	 * check device whether network is available via ConnectivityManager.
	 * @param   null.
	 * @return  boolean.
	 */
	public static boolean isNetworkAvailable(){
	    ConnectivityManager cm = (ConnectivityManager) sInstance.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null, otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnected()) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * check device whether Google Service is available.
	 * @param   null.
	 * @return  boolean.
	 */
	public static boolean isGCMAvailable(){
		PackageInfo packageInfo = null;
		try {
			packageInfo = sInstance.mContext.getPackageManager().getPackageInfo(
					"com.google.android.gsf", 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A missing package is caught and reported as false.
		return (packageInfo != null);
	}
	
	/**
	 * init the GCM, first check the system whether support the GCM service, then check current
	 * network is available, then register the device or report the existing regId.
	 * @param   null.
	 * @return  null.
	 */
	public static void initGCM(){
		if(!libExtension.validate() || !libExtension.isGCMAvailable() 
				|| !libExtension.isNetworkAvailable() || sInstance.mIsGCMInited)
			return;
		
		
		libExtension.stopGCM();
    	
        // Check device for GCM support.
    	GCMRegistrar.checkDevice(sInstance.mContext);
    	
    	// Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(sInstance.mContext);
    	
        final String regId = GCMRegistrar.getRegistrationId(sInstance.mContext);
        if (regId.equals("")) {
        	Log.d(TAG, "no regID");
        	// Registration is asynchronous. mRegid is not set here, and the result arrives outside
        	// this method.
        	GCMRegistrar.register(sInstance.mContext, libExtension.getConfig("gcmSenderId"));
        } else {
        	Log.d(TAG, "has regID:" + regId);
        	sInstance.mRegid = regId;
        	if (!GCMRegistrar.isRegisteredOnServer(sInstance.mContext)) {
        		final Context context = sInstance.mContext;
        		// On this path the setup listener runs on a background thread. On the else path it
        		// runs on the caller's thread.
        		sInstance.mGCMTask = new AsyncTask<Void, Void, Void>() {

        			@Override
        			protected Void doInBackground(Void... params) {
        				boolean registered =
        					libExtension.GCMRegisterFinished(context, regId);
        				// if the registration was not finished, unregister the
        				// device from GCM.
        				if (!registered) {
        					GCMRegistrar.unregister(context);
        				}
        				return null;
        			}
        			@Override
        			protected void onPostExecute(Void result) {
        				// Clearing the field tells stopGCM() that no task is pending.
        				sInstance.mGCMTask = null;
        			}
        		};
        		sInstance.mGCMTask.execute(null, null, null);
        	}
        	else if(sInstance.mGCMSetupFinishListener != null) {
        		sInstance.mGCMSetupFinishListener.onFinished(sInstance.mContext, regId);
        	}
        }
        // Set on every path past the guard, even while registration is still pending, so a second
        // call returns early.
        sInstance.mIsGCMInited = true;
	}
	
	/**
	 * stop the GCM, first check the system whether support the GCM service, then cancel the
	 * pending register task and release the GCMRegistrar of the current context.
	 * @param   null.
	 * @return  null.
	 */
	public static void stopGCM(){
		if(!libExtension.validate() || !libExtension.isGCMAvailable() 
				|| !sInstance.mIsGCMInited)
			return;
		
		if (sInstance.mGCMTask != null) {
			// Passing true lets the running task be interrupted.
			sInstance.mGCMTask.cancel(true);
			sInstance.mGCMTask = null;
		}
        if (GCMRegistrar.isRegistered(sInstance.mContext)) 
        {
        	GCMRegistrar.onDestroy(sInstance.mContext);
        } 
	}
	
	/**
	 * set the listener of the GCM setup. it is set only once.
	 * @param   listener,这是由使用方提供，必须实现类gcmSetupFinishListener。在得到regId后调用，
	 * 并负责在本应用app server 注册。
	 * @return  null.
	 */
	public static void setGCMFinishListener(gcmSetupFinishListener listener){
        // Only the first non-null listener is kept. Later calls, and calls while GCM is
        // unavailable, are ignored.
        if (!libExtension.validate() || !libExtension.isGCMAvailable() || 
        		sInstance.mGCMSetupFinishListener != null || listener == null) 
        {
        	return;
        }
        sInstance.mGCMSetupFinishListener = listener;
	}
	
	/**
	 * set the listener of GCM dispatch Notification. it is set only once.
	 * see generateNotification func.
	 * @param   listener,这是由使用方提供，必须实现类gcmNotificationListener。将会在
	 * 调用func generateNotification()的时候调用listener。
	 * @return  null.
	 */
	public static void setNotificationListener(gcmNotificationListener listener){
        // Only the first non-null listener is kept. Later calls, and calls while GCM is
        // unavailable, are ignored.
        if (!libExtension.validate() || !libExtension.isGCMAvailable() ||
        		sInstance.mNotificationListener != null || listener == null) 
        {
        	return;
        }
        sInstance.mNotificationListener = listener;
	}
	
	/**
	 * set the on/off of the notification dispatched by generateNotification().
	 * @param   type. 1 = on, other = off.
	 * @return  null.
	 */
	public static void setNotificationOnOff(int type){
        if (!libExtension.validate() || !libExtension.isGCMAvailable())  {
            return;
        }
        // Only exactly 1 switches notifications on; any other value switches them off.
        sInstance.mIsNotificationShow = (type==1);
	}
	
	/**
	 * pass the received message to the notification listener.
	 * @param   context, the caller's context.
	 * @param   intent，该intent是要发送的通知内容.
	 * @return  null.
	 */
	public static void generateNotification(Context context, Intent intent){
        // Messages are dropped until initGCM() has run, a listener is set and notifications are
        // on.
        if (!libExtension.validate() || !libExtension.isGCMAvailable() || 
        		!sInstance.mIsGCMInited || sInstance.mNotificationListener == null ||
        		!sInstance.mIsNotificationShow) 
        {
          return;
        }
		
        sInstance.mNotificationListener.onMessage(context, intent);
	}
	
	/**
	 * store the regId and tell the setup listener that GCM registration finished.
	 * @param   context，程序中的context.
	 * @param   regId，google设备regId.
	 * @return  true.
	 */
	public static boolean GCMRegisterFinished(Context context, String regId){
		sInstance.mRegid = regId;
        if(sInstance.mGCMSetupFinishListener != null) {
    		// The listener always gets the application context, not the context passed in.
    		sInstance.mGCMSetupFinishListener.onFinished(sInstance.mContext, regId);
    	}
		// Always returns true.
		return true;
	}
	
	/**
	 * register our Service app's device regId to our app server, either via the listener
	 * or via a post to the gcm server url.
	 * @param   context，程序中的context.
	 * @param   regId，google设备regId.
	 * @return  boolean based on request from server.
	 */
	@SuppressLint("NewApi")
	@TargetApi(9)
	public static boolean registerGCMtoServer(Context context, String regId){
		String serverUrl = getConfig("gcmServerUrl");
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("regId", regId);
        params.put("sid", getUUid());
        params.put("os", "android");
        
        // The TreeMap keeps keys sorted, so the signature always sees them in the same order.
        // "sig" is added only after signing, so it is not part of its own input.
        String sig = libUtil.signature(params);
        params.put("sig", sig);

        // Waits between the five attempts are 2000, 4000, 8000 and 16000 ms, up to 30 s of
        // sleeping, so this must not run on the main thread. No wait follows the last attempt.
        long backoff = BACKOFF_MILLI_SECONDS;
        for (int i = 1; i <= MAX_REGISTER_ATTEMPTS; i++) {
            if (DEBUG) {
                Log.d(TAG, "Attempt #" + i + " to register");
            }
            try {
            	String response;
            	boolean registerResult;
            	if(REGISTER_MODE == RegisterMode.REGISTER_MODE_CLIENT){
            		// Client mode needs a setup listener. Without one the call throws inside the
            		// try, which counts as a failed attempt, so all five attempts fail and false
            		// is returned.
            		registerResult = sInstance.mGCMSetupFinishListener.onServerRegister(context, regId, getUUid());
            	}else{
            		response = libUtil.httpPost(serverUrl, params);
            		Log.d(TAG, "gcmResponse:" + response);
            		registerResult = libUtil.checkResponse(response);
            	}
            	
                if (!registerResult) {
                	throw new Exception("Server register failed.");
                }
              	
                // Marks the regId as known to the app server, so a later initGCM() calls the setup
                // listener directly instead of starting the background task.
                GCMRegistrar.setRegisteredOnServer(context, true);
                sInstance.mRegid = regId;
                
                return true;
            } catch (Exception e) {
                // Here we are simplifying and retrying on any error.
                if (DEBUG) {
                    Log.e(TAG, "Failed to register on attempt " + i, e);
                }
                if (i == MAX_REGISTER_ATTEMPTS) {
                    break;
                }
                try {
                    if (DEBUG) {
                        Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                    }
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted before we complete - exit.
                    if (DEBUG) {
                    	Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    }
                    // Restores the interrupt flag that sleep() cleared, so the caller can still
                    // see the interrupt.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

		return false;
	}
	
	/**
	 * unregister our Service app's device regId from our app server, either via the listener
	 * or via a post to the gcm server url.
	 * @param   context，程序中的context.
	 * @param   regId，google设备regId.
	 * @return  boolean based on request from server.
	 */
	@SuppressLint("NewApi")
	@TargetApi(9)
	public static boolean unregisterGCMtoServer(Context context, String regId){
		String serverUrl = getConfig("gcmServerUrl");
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("regId", regId);
        params.put("sid", getUUid());
        params.put("os", "android");
        
        // Same signing order as in registerGCMtoServer(): sorted keys, with "sig" added last.
        String sig = libUtil.signature(params);
        params.put("sig", sig);

        long backoff = BACKOFF_MILLI_SECONDS;
        for (int i = 1; i <= MAX_REGISTER_ATTEMPTS; i++) {
            if (DEBUG) {
                Log.d(TAG, "Attempt #" + i + " to register");
            }
            try {
            	String response;
            	boolean registerResult;
            	if(REGISTER_MODE == RegisterMode.REGISTER_MODE_CLIENT){
            		registerResult = sInstance.mGCMSetupFinishListener.onServerUnRegister(context, regId, getUUid());
            	}else{
            		response = libUtil.httpPost(serverUrl, params);
            		registerResult = libUtil.checkResponse(response);
            	}
            	
                if (!registerResult) {
                	throw new Exception("Server unregister failed.");
                }
                
                // The server flag and the stored regId are cleared only after the server
                // confirmed; a failure keeps both.
                GCMRegistrar.setRegisteredOnServer(context, false);
                sInstance.mRegid = "";
                
                return true;
            } catch (Exception e) {
                if (DEBUG) {
                    Log.e(TAG, "Failed to register on attempt " + i, e);
                }
                if (i == MAX_REGISTER_ATTEMPTS) {
                    break;
                }
                try {
                    if (DEBUG) {
                        Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
                    }
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted before we complete - exit.
                    if (DEBUG) {
                    	Log.d(TAG, "Thread interrupted: abort remaining retries!");
                    }
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }

        return false;
	}
	
    private static void iabComplain(String message) {
		if (DEBUG) {
			Log.e(TAG, "IAB ERROR: " + message);
		}
    }
	
	/**
	 * Init the Iap billing module.
	 * @param   null. if you want to use the Billing module, please call this func before
	 *          you get something.
	 * @return  null. 
	 */
	public static void initIab(){
		// mIsIABInited turns true only in the setup callback after setup succeeded, so a repeat
		// call before then passes this guard.
		if(!libExtension.validate() || !libExtension.isBillingAvailable() ||
				sInstance.mIsIABInited){
			iabComplain("Unable to start service Intent { act=com.android.vending.billing.InAppBillingService.BIND }: not found");
			return;
		}
		
    	String public_key = libExtension.getConfig("iabPublicKey");
        sInstance.mIabHelper = new IabHelper(sInstance.mContext, public_key);
        
        // enable debug logging (for a production application, you should set this to false).
        sInstance.mIabHelper.enableDebugLogging(DEBUG);
        
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        if (DEBUG) {
        	Log.d(TAG, "Starting setup.");
        }
        // The listeners must exist before startSetup(). The setup listener is passed here, and it
        // starts the inventory query with mGotInventoryListener.
        sInstance.initIabListener();
        sInstance.mIabHelper.startSetup(sInstance.mSetupFinishedListener);
	}
	
	@TargetApi(9)
	private static boolean sendPurchaseInfo(String signedData, String signature){
		if(DEBUG){
			Log.e(TAG, "SignedData:"+signedData);
			Log.e(TAG, "Signature:"+signature);
		}
		String url = libExtension.getConfig("iabServerUrl");
    	
        SortedMap<String, String> params = new TreeMap<String, String>();
        String encodeSig = libUtil.encodeSig(signedData);
        params.put("encodesig", encodeSig);
        params.put("signature", signature.replaceAll("/", "|"));
        params.put("tm", libUtil.getUnixTimeStamp());
        params.put("sid", getUUid());
        params.put("os", "android");
        
        // Signed over the parameters as sent, so the signature covers the form with "|" in place
        // of "/", not the raw store signature.
        String sig = libUtil.signature(params);
        params.put("sig", sig);
        
        // The VM policy is process-wide, and penaltyDeath ends the process when a leaked SQLite
        // object is detected. The thread policy applies only to the thread running this method.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects().penaltyDeath().build());
        String response = libUtil.httpPost(url, params);
        
        if(DEBUG){
        	Log.e(TAG, "IabResponse:"+response);
        }
        
        boolean result = false;
        if(libUtil.checkResponse(response)){
        	// The limit of 2 splits at the first comma only, e.g. "0,abc,def" gives "0" and
        	// "abc,def". Only a first field of exactly "0" counts as verified.
        	String[] orderResult = response.split(",", 2);
        	if(orderResult[0].equals(String.valueOf(0))){
        		result = true;
        	}else{
        		result = false;
        	}
        }else{
        	result = false;
        }
        
        return result;
	}
	
    private void initIabListener() {
    	/*
    	 * Interface definition for a callback to be invoked when IAB setup is finished.
    	 */
		mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
	        public void onIabSetupFinished(IabResult result) 
	        {
		        if (DEBUG) {
		        	Log.d(TAG, "Setup finished.");
		        }
			    if (!result.isSuccess()) {
			        // Oh noes, there was a problem.
			        libExtension.iabComplain("Problem setting up in-app billing: " + result);
			        return;
			    }
			    // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
			    if (DEBUG) {
			    	Log.d(TAG, "Setup successful. Querying inventory.");
			    }
			    mIsIABInited = true;
			    // true also fetches sku details along with the inventory.
			    mIabHelper.queryInventoryAsync(true, mGotInventoryListener);
				}
	    };
	    
    	/*
    	 * Interface definition for a callback to be invoked when IAB query of sku details finished.
    	 */
	    mGotDetailListener = new IabHelper.QueryInventoryFinishedListener() {
	    	 public void onQueryInventoryFinished(IabResult result, Inventory inv) 
	    	 {
	              if (!result.isFailure()) { 
	            	 JSONArray products = new JSONArray();
	                 List<SkuDetails> alldetails = inv.getAllSkuDetails();
	                 for(SkuDetails details : alldetails)
	                 {
	                	 JSONObject product =  new JSONObject();
	                	 try {
							product.put("title", details.getTitle());
		                	 product.put("price", details.getPrice());
		                	 product.put("desc", details.getDescription());
		                	 product.put("identifier", details.getSku());
						} catch (JSONException e) {
							e.printStackTrace();
						}
	                	 // A product whose JSON fields failed is still added, possibly with fewer
	                	 // fields.
	                	 products.put(product);
	                 }
	                 
	                 libExtension.getCallback("iabQueryCallback", products.toString());
	            } else {
	                libExtension.iabComplain("Failed to query inventory: " + result);
	                // On failure the callback gets the result text instead of a JSON array.
	                libExtension.getCallback("iabQueryCallback", result.toString());
	            }
			}
	    };
    	
    	/*
    	 * Interface definition for a callback to be invoked when a query finishes.
    	 */
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			 public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
	         {
	             if (DEBUG) {
	            	 Log.d(TAG, "Query inventory finished.");
	             }
	             if (result.isFailure()) {
	                 libExtension.iabComplain("Failed to query inventory: " + result);
	                 return;
	             } else {
	                 if (DEBUG) {
	                	 Log.d(TAG, "Query inventory was successful.");
	                 }
	            	 
	                 // Owned skus are loaded only when no pid is pending, so pids added by the
	                 // purchase flow keep the list from being refilled.
	                 if(mIabPList.isEmpty()){
	                	 mIabPList = inventory.getAllOwnedSkus();
	                 }
	                 
	                 if(!mIabPList.isEmpty()){
	                	 if(CONSUME_MODE == ConsumeMode.CONSUME_MODE_CLIENT) {
	                		 List<Purchase> consumeList = new ArrayList<Purchase>();
	                		 Iterator<String> iter = mIabPList.iterator();
	                		 while (iter.hasNext()) {
	                			 String productId = iter.next();
                    			 if(inventory.hasPurchase(productId)){
                    				 consumeList.add(inventory.getPurchase(productId));
                    			 }
	                		 }
	                		 
	                		 if(consumeList.size() > 0){
	                			 // keep this thread's looper so that consumeAsync() can post back to it
	                			 sHandler = new Handler(Looper.myLooper());
								 // Nothing is consumed here in client mode. The app checks the
								 // list itself and must then call consumeAsync(boolean, List).
								 libExtension.callEvent("iabConsumeEvent", consumeList);
	                		 }
	                		 
	                		 // Returning here keeps client mode from also sending the purchases to
	                		 // the iab server below.
	                		 return;
	                	 }
	                	 	                	 
							Iterator<String> iter = mIabPList.iterator();
							List<Purchase> consumeList = new ArrayList<Purchase>();
							while (iter.hasNext()) {
								String productId = iter.next();
								if (inventory.hasPurchase(productId)) {
									if (sendPurchaseInfo(
											inventory.getPurchase(productId).getOriginalJson(),
											inventory.getPurchase(productId).getSignature())) {
										if (DEBUG) {
											Log.e(TAG, "Server Soul success");
										}
										consumeList.add(inventory.getPurchase(productId));
									} else {
										if (DEBUG) {
											Log.e(TAG, "Server Soul failed");
										}
									}
								}
								else {
									// Pids with no purchase in the inventory are dropped, which
									// lets them be bought again. A purchase the server rejects
									// stays in the list, so launchPurchaseFlow() answers 7 for its
									// pid.
									iter.remove();
								}
							}
	                		 
							if (consumeList.size() > 0) {
								// if we have the time, you can verify the purchase:
								// - check that the orderId is unique.
								// - check that the User data is correct.
								// - check that the Receipt SKU is one you actually offer.
								mIabHelper.consumeAsync(consumeList, mConsumeMultiFinishedListener);
							}
		                    if (DEBUG) {
		                   	 	Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		                    }
	                	 }
	                 }
	         }
		};
    	
    	/*
    	 * Interface definition for a callback to be invoked when purchase finished it's work.
    	 */
		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
	        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
			{
				if (DEBUG) {
					Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
				}
				
			    if (result.isFailure()) {
			    	// Responses 1 and -1005 are not logged as errors. Every failure code still
			    	// reaches the purchase callback, with a purchase that may be null.
			    	if (result.getResponse() != 1 && result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED){
			    		libExtension.iabComplain("Error purchasing: " + result);
			    	}
			    	libExtension.getCallback("iabPurchaseCallback", result.getResponse(), purchase);
			    	return;
			    }
			    
			    if (DEBUG) {
				    Log.d(TAG, "Purchase successful.");
				}
			    // launchPurchaseFlow() refuses pids already in the list, so mCurrentPid normally
			    // ends up last and is matched below.
			    if(!mIabPList.contains(mCurrentPid)){
			    	mIabPList.add(mCurrentPid);
			    }
			    
			    if(!mIabPList.isEmpty()){
			    	String lastProductId = mIabPList.get(mIabPList.size() -1);
			    	// A purchase whose sku is not the last pending pid is neither consumed nor
			    	// reported.
			    	if(purchase.getSku().equals(lastProductId)){
			    		 if(CONSUME_MODE == ConsumeMode.CONSUME_MODE_CLIENT){
			    			 // keep this thread's looper so that consumeAsync() can post back to it
			    			 sHandler = new Handler(Looper.myLooper());
					         libExtension.callEvent("iabConsumeEvent", purchase);
			    		 }else{
				                	if(sendPurchaseInfo(purchase.getOriginalJson(), purchase.getSignature())){
					        			 if(DEBUG){
								        	 Log.e(TAG, "Server Soul success");
								         }
					        			 
					        			// if we have the time, you can verify the purchase:
										// - check that the orderId is unique.
										// - check that the User data is correct.
										// - check that the Receipt SKU is one you actually offer.
								         mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
					        		 } else {
								         if(DEBUG){
								        	 Log.e(TAG, "Server Soul failed");
								         }
								         
								         libExtension.iabComplain("billing failed");
										 // 5 reports a purchase that the server, or in
										 // consumeAsync() the app, did not accept. Its pid stays
										 // pending.
										 libExtension.getCallback("iabPurchaseCallback", 5, purchase);
					    			 }
			    		 }
			          }
			    }
			}
		};
		
    	/*
    	 * Interface definition for a callback to be invoked when consumption finished it's work.
    	 */
		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) 
			{
				if (DEBUG) {
					Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
				}
				
			    if (result.isSuccess()) {
			    	// Removing the sku lets the same pid be bought again. On failure it stays, and
			    	// a new purchase of it is refused with 7.
			    	if(!mIabPList.isEmpty() && mIabPList.contains(purchase.getSku())){
			    		mIabPList.remove(purchase.getSku());
			    	}
			    	
			        if (DEBUG) {
			        	 Log.d(TAG, "Consumption successful. Provisioning.");
			        }
			        
			        //Successfully finished purchase
			    	libExtension.getCallback("iabPurchaseCallback", IabHelper.BILLING_RESPONSE_RESULT_OK, purchase);
			    	libExtension.iabComplain("billing success");
			    }
			    else {
			    	libExtension.getCallback("iabPurchaseCallback", 9, purchase);
			        libExtension.iabComplain("Error while consuming: " + result);
			    }
			    
				if (DEBUG) {
					Log.d(TAG, "End consumption flow.");
				}
			}
		};
		
    	/*
    	 * Interface definition for a callback to be invoked when consumption of several purchases finished it's work.
    	 */
		mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
			{
				for (int i = 0; i < purchases.size(); i++) {  
					Purchase purchase = purchases.get(i);
				    // A purchase without a matching result is skipped, with no callback.
				    if (results.size() > i) {  
				    	IabResult result = results.get(i);
				    	
						if (DEBUG) {
							Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
						}
						
					    if (result.isSuccess()) {
					    	if(!mIabPList.isEmpty() && mIabPList.contains(purchase.getSku())){
					    		mIabPList.remove(purchase.getSku());
					    	}
					    	
					        if (DEBUG) {
					        	 Log.d(TAG, "Consumption successful. Provisioning.");
					        }
					        
					        //Successfully finished purchase
					    	libExtension.getCallback("iabPurchaseCallback", IabHelper.BILLING_RESPONSE_RESULT_OK, purchase);
					    	libExtension.iabComplain("billing success");
					    }
					    else {
					    	libExtension.getCallback("iabPurchaseCallback", 9, purchase);
					        libExtension.iabComplain("Error while consuming: " + result);
					    }
					    
						if (DEBUG) {
							Log.d(TAG, "End consumption flow.");
						}
					}
				}
			}
		};
    }
    
	/**
	 *  经过初始化  initIab() 后，你就可以调用这个函数了。该函数是传入参数pid，启动Iab系统购买该pid
	 * 匹配的商品。结果要经由 onActivityResult() 交给 IabHelper 处理。
	 * @param   pid，match for the productId setting in IAB.
	 * @return  null. 
	 */
    public static void launchPurchaseFlow(String pid){
    	if(!libExtension.validate() || !libExtension.isBillingAvailable() 
    			|| !sInstance.mIsIABInited){
			iabComplain("Billing is not supported");
			// Sent both when billing is unavailable and when it is not set up yet.
			libExtension.getCallback("iabPurchaseCallback", IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
			return;
		}
    	
    	sInstance.mCurrentPid = pid;
    	// A pid still pending or not yet consumed is refused with 7, and no purchase flow starts.
    	if(sInstance.mIabPList.contains(pid) ){
    		iabComplain("already billing");
    		libExtension.getCallback("iabPurchaseCallback", 7, null);
    	}else {
				if(DEBUG){
					Log.d(TAG,"Purchase start");
					Log.d(TAG, "Product Id:"+pid);
				}
				// 10001 is the request code the helper checks when onActivityResult() passes the
				// result on.
				sInstance.mIabHelper.launchPurchaseFlow(sInstance.mActivity, pid, 
	    				10001, sInstance.mPurchaseFinishedListener);
    	}
    }
    
	/**
	 *  经过初始化  initIab() 后，你就可以调用这个函数了。该函数是传入pid列表，启动Iab系统获取 
	 * pid匹配的商品详细信息。
	 * @param   json，comma separated productIds setting in IAB.
	 * @return  null. 
	 */
	public static void querySkuDetail(String json) {
    	if(!libExtension.validate() || !libExtension.isBillingAvailable() 
    			|| !sInstance.mIsIABInited){
			iabComplain("Billing is not supported");
			return;
		}
    	
		//split the comma separated productIds.
		String[] ids = json.split(",");
		List<String>sku_ids = new ArrayList<String>();
		for(String id : ids)
		{
			sku_ids.add(id);
		}
		sInstance.mIabHelper.queryInventoryAsync(true, sku_ids, sInstance.mGotDetailListener);
    }
	
	/**
	 *  只能consume一条 IAP item。 把 Consume的时候放这里
	 * @param  Purchase，调用第三方参数。boolean，验证第三方返回值bool。
	 * @return null
	 */
	public static void consumeAsync(final boolean success, final Purchase consumed) {
		
		// Does nothing unless a client-mode consume event has stored sHandler. The work then runs
		// on that handler's looper, not on the caller's thread.
		if(sHandler != null){
			sHandler.post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					if (DEBUG) {
						Log.e(TAG, "Server Soul success");
					}
					
					// if we have the time, you can verify the purchase:
					// - check that the orderId is unique.
					// - check that the User data is correct.
					// - check that the Receipt SKU is one you actually offer.
					sInstance.mIabHelper.consumeAsync(consumed, sInstance.mConsumeFinishedListener);
				} else {
					if (DEBUG) {
						Log.e(TAG, "Server Soul failed");
					}
					 
					libExtension.iabComplain("billing failed");
					libExtension.getCallback("iabPurchaseCallback", 5, consumed);
				}
			}});
		}
	}
	
	/**
	 *  同时多条consume 批量 IAP item。 把 Consume的时候放这里
	 * @param  Purchase，调用第三方参数。boolean，验证第三方返回值bool。
	 * @return null
	 */
	public static void consumeAsync(final boolean success, final List<Purchase> consumedList) {
		
		if(sHandler != null){
			sHandler.post(new Runnable() {
			@Override
			public void run() {
				
				if(consumedList.size() > 0){
					// if we have the time, you can verify the purchase:
					// - check that the orderId is unique.
					// - check that the User data is correct.
					// - check that the Receipt SKU is one you actually offer.
					sInstance.mIabHelper.consumeAsync(consumedList, sInstance.mConsumeMultiFinishedListener);
				}
				
				// success only affects logging here; the list is consumed either way.
				if (!success) {
					if (DEBUG) {
						Log.e(TAG, "Server Soul failed");
					}
				}
				
                if (DEBUG) {
               	 	Log.d(TAG, "Initial inventory query finished; enabling main UI.");
                }
			}});
		}
	}
	
	/**
	 * return the status of Iab init.
	  * @param   null.
	  * @return  boolean.
	 */
	public static boolean isIabSetuped(){
		return !libExtension.validate() || !libExtension.isBillingAvailable() ? false : sInstance.mIsIABInited;
	}
	
	/**
	 * dispose the Iab module.
	  * @param   null.
	  * @return  null.
	 */
	public static void stopIab(){
    	if(!libExtension.validate() || !libExtension.isBillingAvailable() 
    			|| !sInstance.mIsIABInited){
			iabComplain("Billing is not supported");
			return;
		}
    	
        // mIsIABInited stays true after disposal, so a later initIab() returns at its guard.
        // onActivityResult() checks for the null helper.
        if (sInstance.mIabHelper != null) sInstance.mIabHelper.dispose();
        sInstance.mIabHelper = null;
	}
	
	/**
	 * set the callback which gets the Iab results. it is set only once.
	 * @param   cb, is implement of interface 'iabCallback', defined in the same class.
	 * @return  null. 
	 */
	public static void setIabCallback(iabCallback cb){
		if(!libExtension.validate() || !libExtension.isBillingAvailable() 
				|| sInstance.mIabListener != null || cb == null){
			return;
		}
		
		// Only the first non-null callback is kept. Calls while billing is unavailable are
		// ignored.
		sInstance.mIabListener = cb;
	}
	
	/**
	 * stop the Iab and GCM modules. call it in the onDestroy() of the activity.
	 * @param   null.
	 * @return  null.
	 */
	public static void onDestroy(){
		libExtension.stopIab();
		libExtension.stopGCM();
	}
	
	/**
	 * pass the activity result on to the billing helper.
	 * @param   requestCode, resultCode, data: the values of the activity's onActivityResult().
	 * @return  boolean, true if the billing helper handled the result.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data){
    	if(!libExtension.validate() || !libExtension.isBillingAvailable() 
    			|| !sInstance.mIsIABInited){
			iabComplain("Billing is not supported");
			return false;
		}
    	
    	// Pass on the activity result to the helper for handling
        return sInstance.mIabHelper != null && sInstance.mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * get the config value, from native code or from setLibParams().
	 * @param   k, the key of for params.
	 * @return  string, params of key match.
	 */
	public static String getConfig(String k){
		if(IS_NATIVE){
			// In native mode each value comes from native code on every call, and setLibParams()
			// has no effect.
			if(k.equals("gcmServerUrl")){
				return libExtension.gcmServerUrl();
			} else if(k.equals("gcmSenderId")){
				return libExtension.gcmSenderId();
			} else if(k.equals("appKey")){
				return libExtension.appKey();
			} else if(k.equals("iabPublicKey")){
				return libExtension.iabPublicKey();
			} else if(k.equals("iabServerUrl")){
				return libExtension.iabServerUrl();
			}
		}else{
			if(k.equals("gcmServerUrl")){
				return gcmServerUrl;
			} else if(k.equals("gcmSenderId")){
				return gcmSenderId;
			} else if(k.equals("appKey")){
				return appKey;
			} else if(k.equals("iabPublicKey")){
				return iabPublicKey;
			} else if(k.equals("iabServerUrl")){
				return iabServerUrl;
			}
		}
		
		// An unknown key gives "".
		return "";
	}
	
	/**  
	 * pass the query result to the native callback or to the iabCallback.
	 * @param   k, the key of for params.
	 * @param   params, the query result.
	 * @return  null.
	 */
	public static void getCallback(String k, String params){
		if(IS_NATIVE){
			if(k.equals("iabQueryCallback")){
				libExtension.iabQueryCallback(params);
			}
		}else{
			if(k.equals("iabQueryCallback")){
				// Needs setIabCallback() first when IS_NATIVE is false.
				sInstance.mIabListener.onQueryOver(params);
			}
		}
	}
	
	/**  
	 * pass the purchase result to the native callback or to the iabCallback.
	 * @param   k, the key of for params.
	 * @param   params, the purchase result code.
	 * @param   purchase, the purchase, may be null.
	 * @return  null.
	 */
	public static void getCallback(String k, int params, Purchase purchase){
		if(IS_NATIVE){
			if(k.equals("iabPurchaseCallback")){
				// The native path passes only the code and drops the purchase.
				libExtension.iabPurchaseCallback(params);
			}
		}else{
			if(k.equals("iabPurchaseCallback")){
				sInstance.mIabListener.onPurchaseOver(params, purchase);
			}
		}
	}
	
	/**
	 *  pass a purchase to be consumed to the iabCallback.
	 * @param   key, the key of the event.
	 * @param   consumed, the purchase.
	 * @return  boolean, result of the iabCallback.
	 */
	public static boolean callEvent(String key, Purchase consumed){
		boolean result = false;
		if(key.equals("iabConsumeEvent")){
			// Always goes to the Java iabCallback, even when IS_NATIVE is true, so the callback
			// must be set in both modes.
			result = sInstance.mIabListener.onConsume(consumed);
		}
		
		return result;
	}
	
	/**
	 *  pass the purchases to be consumed to the iabCallback.
	 * @param   key, the key of the event.
	 * @param   consumedList, the purchases.
	 * @return  boolean, result of the iabCallback.
	 */
	public static boolean callEvent(String key, List<Purchase> consumedList){
		boolean result = false;
		if(key.equals("iabConsumeEvent")){
			result = sInstance.mIabListener.onConsume(consumedList);
		}
		
		return result;
	}
	
	/**  
	 * set all the program's params.
	 * @param   params, the config values by key.
	 * @return  null.
	 */
	public static void setLibParams(SortedMap<String, String> params){
		// A key absent from params sets its field to null, not "".
		gcmServerUrl = params.get("gcmServerUrl");
		gcmSenderId = params.get("gcmSenderId");
		appKey = params.get("appKey");
		iabPublicKey = params.get("iabPublicKey");
		iabServerUrl = params.get("iabServerUrl");
	}
	
	public static void setNative(boolean is_native){
		IS_NATIVE = is_native;
	}
	
	public static void setDEBUG(boolean debug){
		DEBUG = debug;
	}
	
	public static void setConsumeMode(ConsumeMode mode){
		CONSUME_MODE = mode;
	}
	
	public static void setRegisterMode(RegisterMode mode){
		REGISTER_MODE = mode;
	}
	
	public static native String gcmServerUrl(); //C++ is must!
	
	public static native String gcmSenderId(); //C++ is must!
	
	public static native String appKey(); //C++ is must!
	
	public static native String iabPublicKey(); //C++ is must!
	
	public static native String iabServerUrl(); //C++ is must!
    
	/**
	 * Iab query callback by native.
     * */
    public static native void iabQueryCallback(String json);
    
    /**
     * Iab purchase callback by native.
     * */
    public static native void iabPurchaseCallback(int result);
    
	/**
	 * callback of the Iab results.
	 * @class   iabCallback
	 * @params  null.
	 */
    public interface iabCallback {
    	void onQueryOver(String json);
    	void onPurchaseOver(int result, Purchase purchase);
    	
    	/**
    	 * for the UI and consume the item to our server soul.
    	 * @params  null.
    	 * @return  boolean.
    	 */
    	boolean onConsume(Purchase purchase);
    	boolean onConsume(List<Purchase> purchaseList);
    }
    
	/**
	 * GCM setup callback which user must implement.
	 * @class   gcmSetupFinishListener
	 * @params  null.
	 */
    public interface gcmSetupFinishListener {
    	/**
    	 * called when the regId of the device is known.
    	 * @params  null.
    	 * @return  null.
    	 */
    	void onFinished(Context context, final String regId);
    	
    	/**
    	 * register the regId to the app server.
    	 * @params  null.
    	 * @return  boolean, true means the register is done.
    	 */
    	boolean onServerRegister(Context context, String regId, final String uuid);
    	
    	/**
    	 * unregister the regId from the app server.
    	 * @params  null.
    	 * @return  boolean, true means the unregister is done.
    	 */
    	boolean onServerUnRegister(Context context, String regId, final String uuid);
    }
    
	/**
	 * user define how to react to Notification
	 * @class   gcmNotificationListener
	 * @params  null.
	 */
	public interface gcmNotificationListener {
    	void onMessage(Context context, Intent intent);
	}
}
