/*
 * Reacts to storage broadcasts by comparing current external storage availability with the flag
 * kept on Svc. On a change it stores the new value, logs an insertion or a removal, and posts
 * ServiceRunnable2 with 0 to the client session.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.chat.SessionManager;
import app.chat.ServiceRunnable2;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;

final class SdCardReceiver extends BroadcastReceiver {
	final Svc service;

	public void onReceive(Context context, Intent intent) {
		boolean available = ImageUtils.isExternalStorageAvailable();
		// When availability has not changed, the broadcast is ignored, so repeats of the same
		// state do nothing.
		if(available != Svc.isStorageAvailable(service)) {
			Svc.setStorageAvailable(service, available);
			if(Svc.isStorageAvailable(service)) {
				ConfigAccess config = AppState.getConfig();
				AppGlobals.getLogSink().info("(SVC) SD card inserted");
			}
			else {
				ConfigAccess config = AppState.getConfig();
				AppGlobals.getLogSink().info("(SVC) SD card removed");
			}

			SessionManager core = AppState.getClient();
			if(core == null) {
				// Without a client session the flag is still updated and logged, but no task is
				// posted.
				return;
			}

			core.postTask(new ServiceRunnable2(core, 0));
		}
	}

	SdCardReceiver(Svc service) {
		super();
		this.service = service;
	}
}
