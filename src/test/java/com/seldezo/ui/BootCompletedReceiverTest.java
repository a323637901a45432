package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import app.core2.AppState;
import stubs.server.StandIns;

/**
 * Boot and start broadcasts start the main service for a signed-in account: a boot only with the
 * start-at-boot setting on, a widget's start broadcast without it.
 */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void bootWithStartAtBootAndWidgetStartStartTheService() throws Exception {
        standIns = SignedInApp.start("alice", "secret1");
        SignedInApp.signIn("alice", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication host = shadowOf(app);
        host.clearStartedServices(); // plug-ins bind their services at start
        // The host binds Svc, whose binder is a plain Binder.
        host.setComponentNameAndServiceForBindService(new ComponentName(app, Svc.class), new Binder());

        // Start at boot is on unless the user turns it off in the settings.
        AppState.getConfig().autostartEntry().setValue(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertNull(host.getNextStartedService());

        AppState.getConfig().autostartEntry().setValue(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(Svc.class.getName(), host.getNextStartedService().getComponent().getClassName());

        // A widget's tap while the service is not running sends the start broadcast.
        AppState.getConfig().autostartEntry().setValue(false);
        host.clearStartedServices();
        app.sendBroadcast(new Intent("com.seldezo.intent.start").putExtra("com.seldezo.WIDGET_ID", 7).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertEquals(Svc.class.getName(), host.getNextStartedService().getComponent().getClassName());
    }
}
