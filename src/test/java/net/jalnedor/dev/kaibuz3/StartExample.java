/*
 * Runs the calls from the calls system property in order through one UnityHost, then prints to
 * standard output the game messages, clipboard text, started activities and notifications that
 * resulted. Without the property it calls StartIabAndGcm with IAP_GameObject only.
 */
package net.jalnedor.dev.kaibuz3;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Unity's part for the calls given as -Dcalls="method:argument;..." and prints
 * what the game and the device get. Run it with: mvn -B test -Dtest=StartExample -Dcalls=...
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		UnityHost host = new UnityHost(true, true);
		for (String call : System.getProperty("calls", "StartIabAndGcm:IAP_GameObject").split(";")) {
			// The split is at the first colon, so the argument may hold more colons:
			// openUrl:mailto:x calls openUrl with mailto:x. A call without a colon gives -1, and
			// substring then throws.
			int colon = call.indexOf(':');
			System.out.println("call " + call);
			host.call(call.substring(0, colon), call.substring(colon + 1));
		}

		for (String message : host.unityMessages()) {
			System.out.println("UnitySendMessage " + message);
		}
		ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard.hasPrimaryClip()) {
			System.out.println("clipboard " + clipboard.getPrimaryClip().getItemAt(0).getText());
		}
		for (Intent intent : host.shown) {
			// Only chooser intents carry a target in EXTRA_INTENT; for the others this is null and
			// no target is printed.
			Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("started activity " + intent + (target == null ? "" : " for " + target));
		}
		for (String notification : host.notificationTitles()) {
			System.out.println("notification " + notification);
		}
	}
}
