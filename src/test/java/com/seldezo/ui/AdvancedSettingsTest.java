package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.ibnux.banten.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core2.AppState;
import app.settings2.ConfigAccess;
import app.settings2.SettingEntry;
import com.seldezo.ui.settings.support.AboutActivity;
import stubs.server.StandIns;

/**
 * About's advanced settings button opens the advanced settings, whose edits are written to the
 * app's settings when the screen finishes; presetup follows the asynchronous setup box.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    @Test
    public void aboutOpensAdvancedSettingsThatSaveOnFinish() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_advanced_network_settings).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(AdvancedSettingsActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<AdvancedSettingsActivity> controller = Robolectric.buildActivity(AdvancedSettingsActivity.class, next).setup();
        AdvancedSettingsActivity screen = controller.get();
        ConfigAccess config = AppState.getConfig();
        boolean tcpOnly = config.useOnlyTcpWiFiEntry().getValue();
        ((CheckBox) screen.findViewById(R.id.advanced_tcp_only_wifi)).setChecked(!tcpOnly);
        ((Spinner) screen.findViewById(R.id.advanced_keep_alive_wifi)).setSelection(2);
        CheckBox presetup = screen.findViewById(R.id.call_setup_presetup);
        assertTrue(presetup.isEnabled());
        ((CheckBox) screen.findViewById(R.id.call_setup_asynchronous)).setChecked(false);
        assertFalse(presetup.isEnabled());

        screen.finish();
        controller.pause();
        assertEquals(!tcpOnly, config.useOnlyTcpWiFiEntry().getValue());
        assertEquals(80, (int) config.snkaIntervalWiFiEntry().getValue());
        assertFalse(config.asynchronousEnabledEntry().getValue());
    }

    /** A box the server locks shows the server's value and leaves the user's own one as it was. */
    @Test
    public void serverLockedAnalyticsKeepsTheUsersOwnValue() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a");
        try {
            standIns.lt().setting("alice", "disableAnalytics", true);
            SignedInApp.waitFor(AppState::isReady);
            SignedInApp.signIn("alice", "secret-a");
            SettingEntry<Boolean> analytics = AppState.getConfig().disableAnalyticsEntry();
            SignedInApp.waitFor(analytics::isLocked);
            analytics.setValue(false);

            ActivityController<AdvancedSettingsActivity> controller = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup();
            assertTrue(((CheckBox) controller.get().findViewById(R.id.advanced_disable_analytics)).isChecked());
            controller.get().finish();
            controller.pause();
            assertFalse(analytics.getLocalValue());
        } finally {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }
}
