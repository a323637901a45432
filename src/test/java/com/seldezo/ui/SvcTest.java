package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.View;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import app.core2.AppState;
import app.ui.AppGlobals;
import com.seldezo.ui.locationtracking.LocationTrackingActivity;
import stubs.server.StandIns;

/**
 * The main service as the app starts it: the welcome screen, which the home screen opens with no
 * account in use, starts Svc in the foreground; Svc runs and its status notification shows the
 * user's status, which follows the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SvcTest {

    @Test
    public void welcomeScreenStartsTheServiceWhoseNotificationShowsTheStatus() throws Exception {
        SeldezoBaseApplication app = (SeldezoBaseApplication) RuntimeEnvironment.getApplication();
        SignedInApp.waitFor(app::isAppInitialized);
        shadowOf(app).clearStartedServices(); // plug-ins bind their services at start
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Robolectric.buildActivity(WelcomeActivity.class, shadowOf(home).getNextStartedActivity()).setup();

        // The host runs the service the screen asked for.
        Intent start = svcStarts(app).get(0);
        ServiceController<Svc> svc = Robolectric.buildService(Svc.class, start).create().startCommand(0, 1);
        StandIns standIns = null;
        try {
            assertTrue(Svc.isRunning());
            assertTrue(shadowOf(svc.get()).isLastForegroundNotificationAttached());
            assertEquals(AppGlobals.getAppName() + " / Offline", statusShown(app));

            standIns = SignedInApp.start("alice", "secret1");
            SignedInApp.signIn("alice", "secret1");
            SignedInApp.waitFor(() -> (AppGlobals.getAppName() + " / Available").equals(statusShown(app)));
        } finally {
            svc.destroy();
            if (standIns != null) {
                AppState.getClient().signOut();
                standIns.stop();
            }
        }
    }

    /**
     * Android 14 refuses a foreground type whose permission is missing: Svc plays voice until the
     * location permission is granted, then the tracking screen puts it in the foreground for the
     * location too.
     */
    @Test
    public void locationGrantedOnTheTrackingScreenAddsLocationToTheForeground() throws Exception {
        SeldezoBaseApplication app = (SeldezoBaseApplication) RuntimeEnvironment.getApplication();
        SignedInApp.waitFor(app::isAppInitialized);
        ServiceController<Svc> svc = Robolectric.buildService(Svc.class).create();
        try {
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, svc.get().getForegroundServiceType());
            ActivityController<LocationTrackingActivity> screen = Robolectric.buildActivity(LocationTrackingActivity.class).setup().pause();
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            screen.resume();
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
                    svc.get().getForegroundServiceType());
        } finally {
            svc.destroy();
        }
    }

    /** The intents the app started Svc with (plug-ins start and bind their own services too). */
    static List<Intent> svcStarts(Context app) {
        return shadowOf((Application) app).getAllStartedServices().stream()
                .filter(i -> new ComponentName(app, Svc.class).equals(i.getComponent())).collect(Collectors.toList());
    }

    /** The status notification's title and description. */
    private static String statusShown(Context app) {
        View v = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).contentView.apply(app, null);
        return ((TextView) v.findViewById(R.id.notificationTitle)).getText() + " / " + ((TextView) v.findViewById(R.id.notificationDescription)).getText();
    }
}
