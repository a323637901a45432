/*
 * For kind 0, it runs a MainUiTask on the activity's UI thread. For other kinds, it posts an
 * AppTask of kind 3 to the app's UI runner and then asks the navigator to refresh.
 */
package com.seldezo.ui;

import android.content.ContextWrapper;

import app.core2.AppState;
import app.core2.UpsellProvider;
import app.settings2.Action;

/**
 * Startup step chosen by kind. The context must be a MainActivity for kind 0 and a
 * SeldezoBaseApplication otherwise.
 */
public final class StartupTask implements Action {

    public final int kind;
    public final ContextWrapper context;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) context;
                // runOnUiThread runs the task at once when already on the UI thread, and queues it
                // otherwise.
                activity.runOnUiThread(new MainUiTask(activity, 0));
                return;
            }
            default: {
                SeldezoBaseApplication application = (SeldezoBaseApplication) context;
                AppState.getUiRunner().post(new AppTask(application, 3));
                UpsellProvider provider = AppState.getNavigator();
                // Without a navigator the refresh is skipped, but the AppTask has already been
                // posted.
                if (provider != null) {
                    provider.refresh(false);
                }
                return;
            }
        }
    }

    public StartupTask(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }
}
