package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core.ServerClock;
import app.core2.AppState;
import app.history2.BaseDownloadTask;
import app.history2.BaseItem;
import app.history2.RemoteMedia;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The History tab of a talk screen, opened by taps (the contact's row, then the tab): in a
 * one-to-one chat and in a channel, the texts, alerts, locations, images and voice messages sent
 * and received each show as a row with their words and their sender ("You" for the user's own),
 * and the time they were sent or received, under today's date (its header readable on its
 * background on the default dark theme); an ad hoc group's creation names
 * the users invited, at the time it was made; the channel owner's block of the user reads "You were blocked".
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryRowsTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;
    private ActivityController<MainActivity> main;
    private long start;

    @Before
    public void setUp() throws Exception {
        ShadowAudioRecord.setSource(new SignedInApp.Speech());
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b", "carol", "secret-c");
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        AppState.getClient().signOut();
        if (main != null) {
            main.pause().stop().destroy();
        }
        bob.close();
        standIns.stop();
    }

    @Test
    public void oneToOneRowsShowTheirWordsAndSender() throws Exception {
        bob = SignedInApp.contactWithBob(standIns);
        client = AppState.getClient();
        SignedInApp.selectContact(client, "bob");
        Contact user = client.getContactList().findUser("bob");
        exchange(user, "alice", "text_message", "alert");
        assertRows("bob");
    }

    @Test
    public void channelRowsShowTheirWordsAndSender() throws Exception {
        standIns.lt().addChannel("team", "bob", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a");
        Contact team = SignedInApp.connectChannel(client, "team");
        exchange(team, "team", "channel_text_message", "channel_alert");
        assertRows("team");
    }

    @Test
    public void groupCreationNamesTheUsersInvited() throws Exception {
        bob = SignedInApp.contactWithBob(standIns);
        start = ServerClock.getDeviceTime();
        SignedInApp.newGroup(AppState.getClient(), "grp", "bob", "carol");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = SignedInApp.historyByTaps(main.get(), "grp");
        SignedInApp.waitFor(() -> row(list, "You invited") != null);
        assertTrue(shows(row(list, "You invited"), "bob"));
        assertTrue(shows(row(list, "You invited"), "carol"));
        // At the time the group was made.
        String time = ((TextView) row(list, "You invited").findViewById(R.id.info_text)).getText().toString();
        assertTrue(time, times().stream().anyMatch(time::contains));
    }

    /** The channel owner blocks alice with no time: her channel's History tab says she was, with no time. */
    @Test
    public void blockWithoutATimeShowsNone() throws Exception {
        standIns.lt().addChannel("team", "bob", false, List.of("alice", "bob"));
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a");
        Contact team = SignedInApp.connectChannel(client, "team");
        step(team, () -> bob.command(Map.of("command", "channel_block", "name", "team", "username", "alice")));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = SignedInApp.historyByTaps(main.get(), "team");
        SignedInApp.waitFor(() -> row(list, "blocked") != null);
        String text = ((TextView) row(list, "blocked").findViewById(R.id.desc)).getText().toString();
        assertEquals("You were blocked", text);
    }

    /** Bob's and alice's text, alert, location, image and voice message, one after the other. */
    private void exchange(Contact c, String to, String text, String alert) throws Exception {
        start = ServerClock.getDeviceTime();
        step(c, () -> bob.command(Map.of("command", text, "to", to, "message", "text from bob", "id", 7, "uid", "t1")));
        step(c, () -> {
            if (c instanceof app.channel.Channel2) {
                client.sendChannelText((app.channel.Channel2) c, "text from alice", null);
            } else {
                client.sendUserText((app.channel.ChatUser) c, "text from alice", null);
            }
        });
        BaseItem bobsAlert = step(c, () -> bob.command(Map.of("command", alert, "to", to, "message", "alert from bob", "id", 8, "uid", "a1")));
        step(c, () -> {
            if (c instanceof app.channel.Channel2) {
                client.requestContactInfo((app.channel.Channel2) c, "alert from alice", 1, null);
            } else {
                client.requestInfo((app.channel.ChatUser) c, "alert from alice", null, true);
            }
        });
        step(c, () -> bob.command(Map.of("command", "send_location", "to", to, "latitude", 52.5163, "longitude", 13.3777,
                "acc", 8, "rgl", "Bob's place", "id", 9, "uid", "l1", "timestamp", System.currentTimeMillis())));
        step(c, () -> MainActivity.sendLocation(c, 48.85, 2.35, "Alice's place", 5, null));
        step(c, () -> {
            String[] upload = bob.uploadImage(SignedInApp.png("thumb.png"), SignedInApp.png("small.png"));
            // Sent in the second of bob's alert (a channel's alert takes its time in seconds), as
            // the items' ids come from their times.
            bob.command(Map.of("command", "image", "to", to, "id", upload[0], "server", upload[1], "ct", "image/jpeg",
                    "sts", bobsAlert.getTimeSentMs() / 1000));
        });
        step(c, () -> client.sendRecording(c, SignedInApp.png("thumb.png"), SignedInApp.png("small.png"), "library",
                System.currentTimeMillis(), null, null));
        step(c, () -> SignedInApp.voiceFrom(bob, client, to, 4321));
        step(c, () -> SignedInApp.talkTo(c, bob));
    }

    private interface Action {
        void run() throws Exception;
    }

    /** Runs the action and waits for the history to hold one item more, which it answers. */
    private BaseItem step(Contact c, Action action) throws Exception {
        List<BaseItem> before = items(c);
        action.run();
        SignedInApp.waitFor(() -> items(c).size() > before.size());
        return items(c).stream().filter(i -> !before.contains(i)).findFirst().orElseThrow();
    }

    private List<BaseItem> items(Contact c) {
        return client.getHistory().loadMessages(c, 100, -1, null, null).getItems();
    }

    /** The conversation's History tab, opened by taps, shows each row with its words and sender. */
    private void assertRows(String name) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = SignedInApp.historyByTaps(main.get(), name);
        SignedInApp.waitFor(() -> senders(list, false).size() == 2);
        List<String> wrong = new ArrayList<>();
        String[][] rows = {{"text from bob", "bob"}, {"text from alice", "You"}, {"alert from bob", "bob"},
                {"alert from alice", "You"}, {"Bob's place", "bob"}, {"Alice's place", "You"}};
        for (String[] r : rows) {
            View row = row(list, r[0]);
            String sender = row == null ? "no row" : ((TextView) row.findViewById(R.id.name_text)).getText().toString();
            if (!r[1].equals(sender)) {
                wrong.add(r[0] + ": " + sender);
            }
        }
        // The images show no words of their own (not the conversation's name), the voice messages
        // their length.
        if (!senders(list, true).equals(List.of("You", "bob")) || !senders(list, false).equals(List.of("You", "bob"))) {
            wrong.add("images " + senders(list, true) + ", voice " + senders(list, false));
        }
        String date = null;
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (kind(list, i, true) && shows(v.findViewById(R.id.text), name)) {
                wrong.add("image row shows " + name);
            }
            if (kind(list, i, false) && ServerClock.formatDuration(0, true).equals(((TextView) v.findViewById(R.id.name_more)).getText().toString())) {
                wrong.add("voice of no length");
            }
            // Each row shows a time of the exchange's minutes, under a date header of today.
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HistoryListItemGroup) {
                TextView header = v.findViewById(R.id.separator_text);
                date = header.getText().toString();
                // Readable on its light background, on the app's default dark theme.
                if (SignedInApp.contrast(header) < 3) {
                    wrong.add("date header in " + Integer.toHexString(header.getCurrentTextColor()));
                }
            } else if (item instanceof HistoryItem) {
                String message = ((HistoryItem) item).getMessage().getClass().getSimpleName();
                String time = ((TextView) v.findViewById(R.id.info_text)).getText().toString();
                if (times().stream().noneMatch(time::contains)) {
                    wrong.add(message + " at " + time);
                }
                if (date == null || !date.contains(ServerClock.formatDate(ServerClock.getServerTime()))) {
                    wrong.add(message + " dated " + date);
                }
            }
        }
        assertEquals(List.of(), wrong);
    }

    /** The times of day the exchange took, from the second its items are stamped in, a minute apart, as the rows show them. */
    private List<String> times() {
        List<String> times = new ArrayList<>();
        for (long t = start / 1000 * 1000; t < ServerClock.getDeviceTime() + 60000; t += 60000) {
            times.add(ServerClock.formatTime(ServerClock.toLocalTime(t)));
        }
        return times;
    }

    /** Row i is an image's (images) or a voice message's. */
    private static boolean kind(ListView list, int i, boolean images) {
        Object item = list.getAdapter().getItem(i);
        Object message = item instanceof HistoryItem ? ((HistoryItem) item).getMessage() : null;
        return images ? message instanceof RemoteMedia : message instanceof BaseDownloadTask;
    }

    /** The senders of the image rows (images) or of the voice rows, sorted. */
    private static List<String> senders(ListView list, boolean images) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (kind(list, i, images)) {
                View v = list.getAdapter().getView(i, null, list);
                found.add(((TextView) v.findViewById(R.id.name_text)).getText().toString());
            }
        }
        found.sort(null);
        return found;
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (list.getAdapter().getItem(i) instanceof HistoryItem && shows(v, text)) {
                return v;
            }
        }
        return null;
    }

    static boolean shows(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().contains(text);
        }
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
