package com.seldezo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ibnux.banten.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import analytics.ContactEvent;
import app.caldalor.NotificationSettingsViewModel;
import app.caldalor.SwitchSettingViewModel;
import app.caldalor.TextSettingViewModel;
import app.caldalor.CustomSoundItem;
import app.caldalor.SoundPathItem;
import app.caldalor.SoundPickerViewModel;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.AppStorage;
import app.settings2.SettingEntry;
import app.ui.AppGlobals;
import com.seldezo.ui.AccountsActivity;
import com.seldezo.ui.FilePickActivity;
import com.seldezo.ui.PlayedAudio;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.settings.appearance.SettingsAppearanceActivity;
import com.seldezo.ui.settings.audio.SettingsAudioActivity;
import com.seldezo.ui.settings.history.SettingsHistoryActivity;
import com.seldezo.ui.settings.notifications.SettingsNotificationsActivity;
import com.seldezo.ui.settings.notifications.SettingsNotificationsDetailActivity;
import com.seldezo.ui.settings.root.SettingsRootActivity;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Screens opened from the settings list: the Accounts row opens the accounts screen; the theme picked on the appearance screen is stored and
 * the screen comes back in it; the audio screen shows its noise suppression, smart audio and legacy
 * Bluetooth rows, enabled while the server sets none, and its recording AGC switch sets the
 * recorder's AGC; the alerts screen shows its rows under their headings, and its switch turns its setting on and off; the history screen's clear button, once
 * confirmed, empties the history, and its retention picked and confirmed drops the older history;
 * a sound file picked in the sound picker is stored where the alerts read it, and plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp", shadows = PlayedAudio.class) // every row of the settings list on screen
public class SettingsScreensTest {
    private ActivityController<SettingsRootActivity> root;
    private ActivityController<?> screen;
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        if (root != null) {
            root.pause().stop().destroy();
        }
        if (standIns != null) {
            bob.close();
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    @Test
    public void accountsRowOpensTheAccountsScreen() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        Intent next = openRow("accounts_title", AccountsActivity.class);
        screen = Robolectric.buildActivity(AccountsActivity.class, next).setup();
    }

    @Test
    public void themePickedIsStoredAndApplied() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        Intent next = openRow("options_appearance", SettingsAppearanceActivity.class);
        boolean white = AppState.getConfig().booleanEntryAlias().getValue();
        ActivityController<SettingsAppearanceActivity> appearance = Robolectric.buildActivity(SettingsAppearanceActivity.class, next).setup();
        screen = appearance;
        Spinner theme = appearance.get().findViewById(R.id.themeSpinner);
        assertEquals(white ? 1 : 0, theme.getSelectedItemPosition());
        theme.setSelection(white ? 0 : 1);
        ShadowLooper.idleMainLooper();

        assertEquals(white ? 0 : 1, AppStorage.getInstance().getInt2("theme", -1));
        assertEquals(white ? R.style.Black_NoActionBar : R.style.White_NoActionBar, appearance.get().getSelectedIndex());
        // A screen opened now takes the theme picked; its toolbar's title stays light on colorPrimary, as its icons.
        ActivityController<SettingsAppearanceActivity> reopened = Robolectric.buildActivity(SettingsAppearanceActivity.class, next).setup();
        TextView title = reopened.get().findViewById(R.id.actionbar_title_simple);
        assertTrue("title in " + Integer.toHexString(title.getCurrentTextColor()), SignedInApp.contrast(title) >= 3);
        reopened.pause().stop().destroy();
    }

    @Test
    public void recordingAgcSwitchSetsTheRecordersAgc() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        Intent next = openRow("options_audio", SettingsAudioActivity.class);
        SettingEntry<Boolean> agc = AppState.getConfig().recordingAutomaticGainEnabledEntry();
        boolean was = agc.getValue();
        screen = Robolectric.buildActivity(SettingsAudioActivity.class, next).setup().visible();
        // Noise suppression, smart audio and legacy Bluetooth show, and can be changed, while the
        // server sets none of them.
        for (int row : new int[] {R.id.noiseSuppressionSwitch, R.id.smartBluetoothSwitch, R.id.legacyBluetoothSpinner}) {
            assertTrue(screen.get().findViewById(row).isShown() && screen.get().findViewById(row).isEnabled());
        }
        CompoundButton toggle = screen.get().findViewById(R.id.recordingAgcSwitch);
        assertEquals(was, toggle.isChecked());
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(!was, agc.getValue());
    }

    /** The alerts screen: its section headings show their words, each above its rows, not the whole screen. */
    @Test
    public void alertsScreenShowsItsRowsUnderTheirHeadings() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        Intent next = openRow("options_alerts", SettingsNotificationsActivity.class);
        ActivityController<SettingsNotificationsActivity> alerts = Robolectric.buildActivity(SettingsNotificationsActivity.class, next).setup().visible();
        screen = alerts;
        ShadowLooper.idleMainLooper();
        RecyclerView list = alerts.get().findViewById(R.id.recycler);
        assertTrue(String.valueOf(list.getChildCount()), list.getChildCount() > 4);
        List<?> items = new ViewModelProvider(alerts.get()).get(NotificationSettingsViewModel.class).getItems().getValue();
        List<String> headings = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof TextSettingViewModel) {
                list.scrollToPosition(i);
                ShadowLooper.idleMainLooper();
                headings.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
            }
        }
        assertTrue(headings.toString(), headings.contains("Visual alerts"));
        assertFalse(headings.toString(), headings.toString().contains("_"));
    }

    /** A switch on the alerts screen turns its setting on, and off again. */
    @Test
    public void alertsSwitchTurnsItsSettingOnAndOff() {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        Intent next = openRow("options_alerts", SettingsNotificationsActivity.class);
        ActivityController<SettingsNotificationsActivity> alerts = Robolectric.buildActivity(SettingsNotificationsActivity.class, next).setup().visible();
        screen = alerts;
        ShadowLooper.idleMainLooper();
        RecyclerView list = alerts.get().findViewById(R.id.recycler);
        List<?> items = new ViewModelProvider(alerts.get()).get(NotificationSettingsViewModel.class).getItems().getValue();
        int i = -1;
        for (int k = 0; k < items.size(); k++) {
            if (items.get(k) instanceof SwitchSettingViewModel) {
                i = k; // the last switch: visual alerts in the background
            }
        }
        list.scrollToPosition(i);
        ShadowLooper.idleMainLooper();
        CompoundButton toggle = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.switch_control);
        SettingEntry<Boolean> entry = AppState.getConfig().notificationIncomingEntry();
        boolean was = entry.getValue();
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(!was, entry.getValue());
        toggle.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(was, entry.getValue());
    }

    @Test
    public void confirmedClearEmptiesTheHistory() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        ChatUser user = client.getContactList().findUser("bob");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "hi", "id", 7, "uid", "t1"));
        SignedInApp.waitFor(() -> !client.getHistory().loadMessages(user, 10, -1, null, null).getItems().isEmpty());

        Intent next = openRow("options_history", SettingsHistoryActivity.class);
        screen = Robolectric.buildActivity(SettingsHistoryActivity.class, next).setup().visible();
        View clear = screen.get().findViewById(R.id.clear);
        assertEquals(View.VISIBLE, clear.getVisibility());
        // The pictures limit's label, shown as it is: no placeholder left in it.
        String pictures = ((TextView) screen.get().findViewById(R.id.imageSizeTitle)).getText().toString();
        assertFalse(pictures, pictures.isEmpty() || pictures.contains("%"));
        clear.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> client.getHistory().loadMessages(user, 10, -1, null, null).getItems().isEmpty());
    }

    @Test
    public void retentionPickedDropsOlderHistory() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        ChatUser user = client.getContactList().findUser("bob");
        bob.command(Map.of("command", "text_message", "to", "alice", "message", "old news", "id", 7, "uid", "t1"));
        SignedInApp.waitFor(() -> !client.getHistory().loadMessages(user, 10, -1, null, null).getItems().isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofHours(5));

        // The retention spinner's "4 hours" would drop the text: the screen asks, delete applies it.
        Intent next = openRow("options_history", SettingsHistoryActivity.class);
        screen = Robolectric.buildActivity(SettingsHistoryActivity.class, next).setup().visible();
        Spinner retention = screen.get().findViewById(R.id.retention);
        retention.setSelection(8); // the options' "after 4 hours"
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4, (int) AppGlobals.getSession().getRetentionSetting().getValue());
        SignedInApp.waitFor(() -> client.getHistory().loadMessages(user, 10, -1, null, null).getItems().isEmpty());
    }

    @Test
    public void pickedCustomSoundIsStoredWhereAlertsReadIt() throws Exception {
        SignedInApp.waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized() && AppState.getClient() != null);
        SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
        File wav = new File(app.getCacheDir(), "beep.wav");
        try (InputStream in = app.getAssets().open("snd/error.wav")) {
            Files.write(wav.toPath(), in.readAllBytes());
        }
        // A file manager that answers the picker's request.
        ComponentName files = new ComponentName("org.files", "org.files.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addDataType("audio/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(files);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(files, filter);

        SettingEntry<String> sound = AppState.getConfig().fileUserTextMessageEntry();
        Intent detail = new Intent(app, SettingsNotificationsDetailActivity.class)
                .putExtra(SettingsNotificationsDetailActivity.BUNDLE_TITLE, "options_chat_message")
                .putExtra(SettingsNotificationsDetailActivity.BUNDLE_CONFIG_ENTRY, sound.getName());
        screen = Robolectric.buildActivity(SettingsNotificationsDetailActivity.class, detail).setup().visible();
        RecyclerView list = screen.get().findViewById(R.id.recycler);
        ShadowLooper.idleMainLooper();
        // The browse row opens the file picker, which asks the file manager for an audio file.
        row(list, SoundPathItem.class).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        ActivityController<FilePickActivity> picker = Robolectric.buildActivity(FilePickActivity.class, pick).setup();
        Intent ask = shadowOf(picker.get()).getNextStartedActivityForResult().intent;
        shadowOf(picker.get()).receiveResult(ask, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
        picker.pause().stop().destroy();

        // The imported copy is listed; picking it stores its path and previews it.
        SignedInApp.waitFor(() -> position(list, CustomSoundItem.class) >= 0);
        PlayedAudio.clear();
        row(list, CustomSoundItem.class).performClick();
        String path = sound.getValue();
        assertEquals("beep.wav", new File(path).getName());
        assertEquals(path, sound.getLocalValue());
        PlayedAudio.awaitPlayed(Files.readAllBytes(wav.toPath()));
    }

    private static int position(RecyclerView list, Class<?> kind) {
        List<?> items = ((SoundPickerViewModel) new ViewModelProvider((SettingsNotificationsDetailActivity) list.getContext())
                .get(SoundPickerViewModel.class)).getItems().getValue();
        for (int i = 0; i < items.size(); i++) {
            if (kind.isInstance(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private static View row(RecyclerView list, Class<?> kind) {
        int i = position(list, kind);
        list.scrollToPosition(i);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Opens the settings list and taps the row with the given title; returns the screen it starts. */
    private Intent openRow(String title, Class<?> expected) {
        root = Robolectric.buildActivity(SettingsRootActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        RecyclerView list = root.get().findViewById(R.id.recyclerView);
        String text = AppState.getLanguageManager().getString(title);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
            }
        }
        Intent next = shadowOf(root.get()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }
}
