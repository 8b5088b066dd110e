package net.jalnedor.dev.libExtension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import appserver.AppServer;

import com.google.android.gcm.GCMRegistrar;

import java.util.Collections;
import java.util.TreeMap;

import net.jalnedor.dev.kaibuz3.Kaibuz3;
import net.jalnedor.dev.kaibuz3.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class libExtensionTest {

	@Test
	public void uuidComesFromTheDeviceUnlessGivenAndTheFirstInstanceWins() throws Exception {
		UnityHost host = new UnityHost(true, true);
		libExtension.initExtensionInstance(host.activity);
		String uuid = libExtension.getUUid();
		assertTrue(uuid, uuid.matches("[a-z0-9_A-Z-]{22}"));
		// While an instance exists, a given id is ignored and the device id stays.
		libExtension.initExtensionInstance(host.activity, "given");
		assertEquals(uuid, libExtension.getUUid());

		ReflectionHelpers.setStaticField(libExtension.class, "sInstance", null);
		// A new instance made without a given id gets the same device id again, so that id does
		// not change between instances.
		libExtension.initExtensionInstance(host.activity);
		assertEquals(uuid, libExtension.getUUid());

		ReflectionHelpers.setStaticField(libExtension.class, "sInstance", null);
		// With no instance yet, the given id wins over the device id.
		libExtension.initExtensionInstance(host.activity, "given");
		assertEquals("given", libExtension.getUUid());
	}

	@Test
	public void serverModeRegistersAndUnregistersSigned() throws Exception {
		AppServer server = new AppServer(Kaibuz3.kAppKey);
		try {
			UnityHost host = new UnityHost(true, true);
			host.activity.StartIabAndGcm("IAP_GameObject");
			libExtension.setRegisterMode(libExtension.RegisterMode.REGISTER_MODE_SERVER);
			libExtension.setLibParams(params(Kaibuz3.kAppKey, server.url()));
			host.settle();

			String regId = GCMRegistrar.getRegistrationId(host.app);
			// The server records only posts it answered "0". So exactly one registration was
			// signed with kAppKey, and it carried the stored regId and the extension's id as sid.
			assertEquals(1, server.registrations.size());
			assertEquals(regId, server.registrations.get(0).get("regId"));
			assertEquals(libExtension.getUUid(), server.registrations.get(0).get("sid"));
			assertTrue(GCMRegistrar.isRegisteredOnServer(host.app));
			assertTrue(host.unityMessages().isEmpty());

			// Unregistering clears both the server flag and the stored regId, which then reads
			// back as an empty string.
			assertTrue(libExtension.unregisterGCMtoServer(host.app, regId));
			assertFalse(GCMRegistrar.isRegisteredOnServer(host.app));
			assertEquals("", libExtension.getRegId());
		} finally {
			server.stop();
		}
	}

	@Test
	public void registrationTheServerRefusesFails() throws Exception {
		AppServer server = new AppServer(Kaibuz3.kAppKey);
		try {
			UnityHost host = new UnityHost(true, true);
			libExtension.initExtensionInstance(host.activity);
			libExtension.setRegisterMode(libExtension.RegisterMode.REGISTER_MODE_SERVER);
			// The server signs with kAppKey, so a sig made from "wrong key" gets 403 and nothing
			// is recorded.
			libExtension.setLibParams(params("wrong key", server.url()));
			// interrupted, the first back-off ends the retries
			Thread.currentThread().interrupt();
			assertFalse(libExtension.registerGCMtoServer(host.app, "reg"));
			// Thread.interrupted also clears the flag, so the interrupt does not leak into later
			// code on this thread.
			assertTrue(Thread.interrupted());
			assertTrue(server.registrations.isEmpty());
			assertFalse(GCMRegistrar.isRegisteredOnServer(host.app));
		} finally {
			server.stop();
		}
	}

	@Test
	public void purchaseBeforeSetupAnswers3AndOnDestroyStopsBilling() throws Exception {
		UnityHost host = new UnityHost(true, true);
		libExtension.initExtensionInstance(host.activity);
		libExtension.setIabCallback(host.activity);
		libExtension.launchPurchaseFlow("gem_100");
		// Before initIab, the purchase is refused with 3, logged under the IAB tag, and Unity gets
		// a single empty PurchaseError.
		assertEquals("result = 3", ShadowLog.getLogsForTag("IAB").get(1).msg);
		assertEquals(Collections.singletonList("IAP_GameObject.PurchaseError()"), host.unityMessages());

		libExtension.initIab();
		host.settle();
		assertTrue(libExtension.isIabSetuped());
		host.controller.destroy();
		// Destroying the activity drops the IabHelper, and exactly one service connection is
		// unbound.
		assertNull(libExtension.shareExtensionInstance(host.activity).mIabHelper);
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
	}

	private static TreeMap<String, String> params(String appKey, String url) {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("appKey", appKey);
		params.put("gcmSenderId", Kaibuz3.kGcmSenderId);
		params.put("gcmServerUrl", url);
		return params;
	}
}
