package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.ui.AppGlobals;

/**
 * The main service as the app starts it: the welcome screen, which the home screen opens with no
 * account in use, starts Svc in the foreground; Svc runs and shows its status notification.
 */
@RunWith(RobolectricTestRunner.class)
public class SvcTest {

    @Test
    public void welcomeScreenStartsTheServiceWithItsStatusNotification() {
        SeldezoBaseApplication app = (SeldezoBaseApplication) RuntimeEnvironment.getApplication();
        SignedInApp.waitFor(app::isAppInitialized);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildActivity(WelcomeActivity.class, shadowOf(home).getNextStartedActivity()).setup();

        // The host runs the service the screen asked for.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Svc.class.getName(), start.getComponent().getClassName());
        ServiceController<Svc> svc = Robolectric.buildService(Svc.class, start).create().startCommand(0, 1);
        try {
            assertTrue(Svc.isRunning());
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            assertEquals(AppGlobals.getAppName(), shown.extras.getString(Notification.EXTRA_TITLE));
            assertTrue(shadowOf(svc.get()).isLastForegroundNotificationAttached());
        } finally {
            svc.destroy();
        }
    }
}
