/*
 * Builds a Robolectric device for Kaibuz3 and plays the Unity side. The constructor resets
 * libExtension's static state and puts the billing service, phone state and Google services
 * package in place before the activity is built and started. call invokes a public String-taking
 * method by reflection and then settle, which pumps the main looper, runs started services and
 * answers purchase screens until the device stays quiet. unityMessages, notificationTitles and
 * shown expose what came out.
 */
package net.jalnedor.dev.kaibuz3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.vending.billing.PlayStoreBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import net.jalnedor.dev.libExtension.libExtension;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Unity's part on the Robolectric device: puts the stand-ins on it, starts Kaibuz3, calls its
 * methods by name as a Unity script does, and runs what the calls set going (main looper,
 * background threads, started services, the purchase screen answered by the billing stand-in).
 */
public class UnityHost {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Offers the two SKUs, gem_100 and gem_500, that the tests buy.
	 */
	public final PlayStoreBillingService billing = new PlayStoreBillingService(app,
			new String[] {"gem_100", "100 Gems", "¥120", "A pouch of 100 gems"},
			new String[] {"gem_500", "500 Gems", "¥480", "A chest of 500 gems"});
	/** Activities that the app started, other than the purchase screen. */
	public final List<Intent> shown = new ArrayList<Intent>();
	public final ActivityController<Kaibuz3> controller;
	public final Kaibuz3 activity;
	/**
	 * Start ids passed to startCommand rise by one for each service started.
	 */
	private int mStartId = 0;

	public UnityHost(boolean billingService, boolean googleServices) throws Exception {
		// The library keeps its instance and settings in static fields for the life of the process.
		ReflectionHelpers.setStaticField(libExtension.class, "sInstance", null);
		ReflectionHelpers.setStaticField(libExtension.class, "sHandler", null);
		// The settings go back to fixed values for every host, because an earlier test in the same
		// process may have changed them.
		libExtension.setNative(false);
		libExtension.setConsumeMode(libExtension.ConsumeMode.CONSUME_MODE_CLIENT);
		libExtension.setRegisterMode(libExtension.RegisterMode.REGISTER_MODE_CLIENT);

		// The device id and READ_PHONE_STATE let code that reads the phone's identity get a value
		// instead of failing.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("358240051111110");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		if (billingService) {
			// The component, its intent filter and the bind mapping together make bindService with
			// the bind action and the Play Store package connect to billing.
			ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
			shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
			shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(PlayStoreBillingService.BIND_ACTION));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(PlayStoreBillingService.BIND_ACTION).setPackage("com.android.vending"), store, billing);
		}
		if (googleServices) {
			// The Google services package is only installed when asked for; without it no GCM
			// registration happens.
			PackageInfo gsf = new PackageInfo();
			gsf.packageName = "com.google.android.gsf";
			shadowOf(app.getPackageManager()).installPackage(gsf);
		}
		// setup() takes the activity through create, start and resume.
		controller = Robolectric.buildActivity(Kaibuz3.class).setup();
		activity = controller.get();
	}

	/** Calls a method of Kaibuz3 by name with its string, then lets the device run. */
	public void call(String method, String argument) throws Exception {
		// getMethod finds only public methods taking one String, and an exception thrown inside
		// comes out wrapped in InvocationTargetException.
		Kaibuz3.class.getMethod(method, String.class).invoke(activity, argument);
		settle();
	}

	/** Runs the device until nothing has happened for a while. */
	public void settle() throws Exception {
		int quiet = 0;
		// A round is quiet when nothing ran and no log line was added. Settling needs 15 quiet
		// rounds in a row, each at least 20 ms, so about 300 ms of calm, and gives up after 20 s.
		for (long end = System.currentTimeMillis() + 20000; quiet < 15 && System.currentTimeMillis() < end; ) {
			// Counting log lines catches work on background threads, such as inventory and
			// consume, which the main looper does not show.
			int logs = ShadowLog.getLogs().size();
			shadowOf(Looper.getMainLooper()).idle();
			// The non-short-circuit | runs both steps in every round even when the first did
			// something.
			boolean ran = runStartedServices() | answerStartedActivities();
			Thread.sleep(20);
			quiet = !ran && logs == ShadowLog.getLogs().size() ? quiet + 1 : 0;
		}
	}

	/**
	 * Runs the app's started services as Android would: created, then handed their intent. The
	 * billing service's bind intent is left to the binder that the stand-in hands over.
	 */
	public boolean runStartedServices() throws Exception {
		boolean ran = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ran = true) {
			// An intent without a component names no class to build, so it is only drained.
			if (intent.getComponent() == null) {
				continue;
			}
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// create() before startCommand, as Android does, with a fresh start id each time.
			Robolectric.buildService(service, intent).create().startCommand(0, ++mStartId);
		}
		return ran;
	}

	private boolean answerStartedActivities() {
		boolean ran = false;
		for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ran = true) {
			// The purchase screen is answered at once by billing instead of being shown.
			if (PlayStoreBillingService.PURCHASE_SCREEN_ACTION.equals(intent.getAction())) {
				Instrumentation.ActivityResult result = billing.purchaseScreen(intent);
				// The result goes back under the request code of the last
				// startIntentSenderForResult, so IabHelper's request-code check passes.
				shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
						result.getResultCode(), result.getResultData());
			} else {
				shown.add(intent);
			}
		}
		return ran;
	}

	/** What UnitySendMessage received, as "gameObject.method(message)". */
	public List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		// Each UnitySendMessage call appears as one log line under UnityPlayer.TAG.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	public List<String> notificationTitles() {
		List<String> titles = new ArrayList<String>();
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			// Title and text are joined by ": ", the form Kaibuz3Test compares against.
			titles.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
		}
		return titles;
	}
}
