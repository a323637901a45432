package com.seldezo.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.AppStorage;
import com.seldezo.ui.SeldezoBaseApplication;
import com.seldezo.ui.SignedInApp;
import com.seldezo.ui.settings.appearance.SettingsAppearanceActivity;
import com.seldezo.ui.settings.history.SettingsHistoryActivity;
import com.seldezo.ui.settings.root.SettingsRootActivity;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Screens opened from the settings list: the theme picked on the appearance screen is stored and
 * the screen comes back in it; the history screen's clear button, once confirmed, empties the
 * history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row of the settings list on screen
public class SettingsScreensTest {
    private ActivityController<SettingsRootActivity> root;
    private ActivityController<?> screen;
    private StandIns standIns;
    private LtPeer bob;

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        root.pause().stop().destroy();
        if (standIns != null) {
            bob.close();
            AppState.getClient().signOut();
            standIns.stop();
        }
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
        clear.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> client.getHistory().loadMessages(user, 10, -1, null, null).getItems().isEmpty());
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
