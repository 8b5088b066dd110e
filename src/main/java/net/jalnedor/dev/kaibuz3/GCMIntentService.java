/*
 * Passes the GCM callbacks to libExtension: new and dropped registration ids go to
 * registerGCMtoServer and unregisterGCMtoServer, and each received message intent goes to
 * generateNotification. Errors are only logged under the GCM tag.
 */
package net.jalnedor.dev.kaibuz3;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import net.jalnedor.dev.libExtension.libExtension;

/**
 * GCMからの通知を受け取り、libExtensionへ渡す
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onRegistered(Context context, String registrationId) {
		libExtension.registerGCMtoServer(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		libExtension.unregisterGCMtoServer(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		libExtension.generateNotification(context, intent);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCM", "onError: " + errorId);
	}
}
