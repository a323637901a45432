/*
 * A broadcast receiver for the service that ignores a null intent. While Svc reports that it is
 * initialized, a copy of each intent goes into the service's pending command list, created on
 * first use. Otherwise the intent is handled at once.
 */
package com.seldezo.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

final class ServiceIntentReceiver extends BroadcastReceiver {
    final Svc service;

    ServiceIntentReceiver(Svc service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        if (intent == null)
            return;
        if (Svc.isInitialized()) {
            if (Svc.getPendingCommands(service) == null)
                Svc.setPendingCommands(service, new ArrayList<Intent>());
            // A copy is stored, not the broadcast intent itself.
            Svc.getPendingCommands(service).add(new Intent(intent));
        } else
            Svc.handleCommandFromIntent(service, intent);
    }
}
