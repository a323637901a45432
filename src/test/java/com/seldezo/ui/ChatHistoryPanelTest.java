package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.ibnux.banten.R;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import app.history2.BaseDownloadTask;
import app.history2.BaseItem;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The History tab of a contact's talk screen (ChatController), opened by taps: a text deleted from its message
 * menu (a long press) and one copied from it, the
 * whole history deleted from it, rows selected and deleted in selection mode, and a link in a
 * text opened from the link chooser (LinkAlertController), and a voice message played again at the
 * speed its button picks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class ChatHistoryPanelTest {
    private StandIns standIns;
    private LtPeer bob;
    private ActivityController<MainActivity> main;
    private SessionManager client;
    private ChatUser user;
    private MainActivity home;
    private ListView list;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        if (main != null) {
            main.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void deleteMessageRemovesItFromTheHistory() throws Exception {
        openHistory("hi from bob");
        RemoveContactTest.confirmFromMenu(list, "hi from bob", "Delete message");
        SignedInApp.waitFor(() -> history().isEmpty());
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard() throws Exception {
        openHistory("hi from bob");
        RemoveContactTest.confirmFromMenu(list, "hi from bob", "Copy text");
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi from bob", String.valueOf(clipboard.getText()));
    }

    @Test
    public void deleteAllMessagesEmptiesTheHistoryOnceConfirmed() throws Exception {
        openHistory("one", "two");
        AlertDialog confirm = RemoveContactTest.confirmFromMenu(list, "one", "Delete all messages");
        assertEquals(2, history().size());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInApp.waitFor(() -> history().isEmpty());
    }

    @Test
    public void selectedRowsAreDeleted() throws Exception {
        openHistory("one", "two", "three");
        home.findViewById(R.id.details_history_edit).performClick();
        check("one");
        check("three");
        home.findViewById(R.id.details_history_button_delete).performClick();
        SignedInApp.waitFor(() -> history().size() == 1);
        assertEquals("two", history().get(0).getText());
    }

    @Test
    public void linkInATextOpensFromTheChooser() throws Exception {
        openHistory("see https://news.example/a");
        int row = RemoveContactTest.row(list, "news.example");
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int item = RemoveContactTest.row(chooser, "Open link");
        chooser.performItemClick(chooser.getAdapter().getView(item, null, chooser), item, chooser.getAdapter().getItemId(item));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://news.example/a", opened.getDataString());
    }

    @Test
    public void speedButtonPlaysTheVoiceMessageFaster() throws Exception {
        signIn();
        SignedInApp.voiceFrom(bob, client, 4321);
        openScreen(1);

        int normal = playVoiceRow();
        View speed = home.findViewById(R.id.details_history_speed);
        assertTrue(speed.isEnabled());
        speed.performClick();
        int faster = playVoiceRow();
        // The second step is 1.25 times as fast: about four fifths of the samples.
        assertTrue(normal + " then " + faster, faster < normal * 0.9 && faster > normal * 0.7);
        assertEquals(1, AppState.getConfig().getInt("historyPlaybackSpeed"));
    }

    /** A tap on the voice message's row plays it to its end; the samples played. */
    private int playVoiceRow() {
        int row = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HistoryItem && ((HistoryItem) item).getMessage() instanceof BaseDownloadTask) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        PlayedAudio.clear();
        View pause = home.findViewById(R.id.details_history_pause);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        SignedInApp.waitFor(() -> PlayedAudio.played(8000).length > 0 && pause.getVisibility() != View.VISIBLE);
        return PlayedAudio.played(8000).length;
    }

    /** Bob's texts reach the account and show in the History tab of his talk screen. */
    private void openHistory(String... texts) throws Exception {
        signIn();
        for (int i = 0; i < texts.length; i++) {
            bob.command(Map.of("command", "text_message", "to", "alice", "message", texts[i], "id", 7 + i, "uid", "t" + i));
            int n = i + 1;
            SignedInApp.waitFor(() -> history().size() == n);
        }
        openScreen(texts.length);
    }

    private void signIn() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = SignedInApp.contactWithBob(standIns);
        client = AppState.getClient();
        user = client.getContactList().findUser("bob");
    }

    /** Bob's talk screen, opened by taps as a user opens it, its History tab showing at least the rows. */
    private void openScreen(int rows) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        home = main.get();
        list = SignedInApp.historyByTaps(home, "bob");
        SignedInApp.waitFor(() -> list.getCount() >= rows);
        // The history is kept for ever (-2): no footer on how long messages stay.
        assertFalse(SignedInApp.rowShowing(list, "older than"));
    }

    private List<BaseItem> history() {
        return client.getHistory().loadMessages(user, 10, 4096, null, null).getItems();
    }

    /** A tap on the row in selection mode checks it. */
    private void check(String text) {
        int row = RemoveContactTest.row(list, text);
        View view = list.getAdapter().getView(row, null, list);
        list.performItemClick(view, row, list.getAdapter().getItemId(row));
    }
}
