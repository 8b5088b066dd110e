/*
 * Drives Kaibuz3 through UnityHost by method name, as the Unity side would, and checks what
 * reaches the clipboard, started activities, GCM registration, notifications and the
 * UnitySendMessage log. Each test builds a new UnityHost, which resets libExtension's static
 * fields, so no test depends on another having run first. Purchases come back unpaid from the
 * billing service unless setPaid(true) is called.
 */
package net.jalnedor.dev.kaibuz3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.Collections;

import net.jalnedor.dev.libExtension.libExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The activity's jobs, called as a Unity script calls them. */
@RunWith(RobolectricTestRunner.class)
public class Kaibuz3Test {

	@Test
	public void startsFromTheManifestAndCopiesToTheClipboard() throws Exception {
		UnityHost host = new UnityHost(true, true);
		// The package name comes from the manifest the activity was built from.
		assertEquals("net.jalnedor.dev.kaibuz3", host.activity.getPackageName());

		host.call("copyToClipboard", "hello");
		ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void openUrlUsesAChooserForHttpOnly() throws Exception {
		UnityHost host = new UnityHost(true, true);
		host.call("openUrl", "https://example.org");
		host.call("openUrl", "mailto:someone@example.org");
		// An http link is wrapped in a chooser whose EXTRA_INTENT is the VIEW intent, while a
		// mailto link is started directly as ACTION_VIEW.
		assertEquals(Intent.ACTION_CHOOSER, host.shown.get(0).getAction());
		Intent target = host.shown.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://example.org", target.getDataString());
		assertEquals(Intent.ACTION_VIEW, host.shown.get(1).getAction());
		assertEquals("mailto:someone@example.org", host.shown.get(1).getDataString());

		// with no app for the scheme nothing opens
		shadowOf(host.app).checkActivities(true);
		// checkActivities(true) makes startActivity throw when nothing resolves. The count staying
		// at 2 and the call not failing show that openUrl handles this and starts nothing.
		host.call("openUrl", "nohandler:x");
		assertEquals(2, host.shown.size());
	}

	@Test
	public void startIabAndGcmSetsUpBillingAndSendsTheToken() throws Exception {
		UnityHost host = new UnityHost(true, true);
		host.call("StartIabAndGcm", "IAP_GameObject");
		String regId = GCMRegistrar.getRegistrationId(host.app);
		assertFalse(regId.isEmpty());
		// The only game message is SaveToken on the named object, carrying the same registration
		// id that GCMRegistrar stored.
		assertEquals(Collections.singletonList("IAP_GameObject.SaveToken(" + regId + ")"), host.unityMessages());
		assertTrue(GCMRegistrar.isRegisteredOnServer(host.app));
		assertTrue(libExtension.isIabSetuped());
	}

	@Test
	public void withoutGoogleServicesNothingRegisters() throws Exception {
		UnityHost host = new UnityHost(true, false);
		host.call("StartIabAndGcm", "IAP_GameObject");
		// With the Google services package absent, the registration id stays empty and no token
		// reaches the game.
		assertEquals("", GCMRegistrar.getRegistrationId(host.app));
		assertTrue(host.unityMessages().isEmpty());
	}

	@Test
	public void aPushShowsANotificationUnlessTurnedOff() throws Exception {
		UnityHost host = new UnityHost(true, true);
		host.call("StartIabAndGcm", "IAP_GameObject");
		// The RECEIVE intent is addressed to GCMIntentService by class, so settle can build and
		// start that service.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(host.app, GCMIntentService.class);

		libExtension.setNotificationOnOff(0);
		// The same intent is reused; settle runs the service before putExtra replaces the message
		// for the second push.
		host.app.startService(push.putExtra("message", "hidden"));
		host.settle();
		assertTrue(host.notificationTitles().isEmpty());

		libExtension.setNotificationOnOff(1);
		host.app.startService(push.putExtra("message", "new event"));
		host.settle();
		// The notification's title is Kaibuz3.kGcmTitle and its text is the pushed message, joined
		// by notificationTitles.
		assertEquals(Collections.singletonList(Kaibuz3.kGcmTitle + ": new event"), host.notificationTitles());
	}

	@Test
	public void unpaidPurchaseIsAnError() throws Exception {
		UnityHost host = new UnityHost(true, true);
		host.call("StartIabAndGcm", "IAP_GameObject");
		host.call("AndroidPurchase", "gem_100");
		assertTrue(host.unityMessages().contains("IAP_GameObject.PurchaseError()"));
		// The billing service records nothing as owned after an unpaid purchase.
		assertTrue(host.billing.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void paidPurchaseStopsAtTheCheckAndIsThenOwned() throws Exception {
		UnityHost host = new UnityHost(true, true);
		host.call("StartIabAndGcm", "IAP_GameObject");
		host.billing.setPaid(true);
		host.call("AndroidPurchase", "gem_100");
		host.call("AndroidPurchase", "gem_100");
		// subList(1, 3) skips the first message, the SaveToken from setup. The second purchase of
		// the same SKU is refused as already owned.
		assertEquals(Arrays.asList("IAP_GameObject.PurchaseError()", "IAP_GameObject.PurchaseError(already owned)"),
				host.unityMessages().subList(1, 3));

		// started again, the inventory leaves out the owned purchase that cannot pass the check
		ReflectionHelpers.setStaticField(libExtension.class, "sInstance", null);
		host.call("StartIabAndGcm", "IAP_GameObject");
		assertFalse(host.unityMessages().toString().contains("PurchaseComplete"));
	}

	@Test
	public void onePurchaseAtATime() throws Exception {
		UnityHost host = new UnityHost(true, true);
		host.call("StartIabAndGcm", "IAP_GameObject");
		// Called directly rather than through call, so there is no settle between them and the
		// second purchase arrives while the first screen is still unanswered.
		host.activity.AndroidPurchase("gem_100");
		host.activity.AndroidPurchase("gem_500");
		assertTrue(host.unityMessages().contains("IAP_GameObject.PurchaseError(last Purchase not end)"));
	}

	@Test
	public void purchaseWithoutBillingServiceIsAnError() throws Exception {
		// With no billing service registered the bind fails, so the purchase reports the
		// AndroidPurchase error.
		UnityHost host = new UnityHost(false, true);
		host.call("StartIabAndGcm", "IAP_GameObject");
		host.call("AndroidPurchase", "gem_100");
		assertTrue(host.unityMessages().contains("IAP_GameObject.PurchaseError(AndroidPurchase(String pId) error)"));
	}
}
