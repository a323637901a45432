package com.seldezo.ui.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.ibnux.banten.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.calls.Call;
import app.calls.CallQueue;
import app.calls.CallStatus;
import app.chat.SessionManager;
import app.core.ServerClock;
import app.core2.AppState;
import app.history4.CallStatusItem;
import com.seldezo.ui.HistoryItem;
import com.seldezo.ui.HistoryListItemGroup;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The dispatcher's call view: its button accepts a queued call; the channel's talk screen shows
 * the active call's bar; the taken call's row in the channel's History tab opens the view again,
 * whose history shows the call and whose button ends the call; the rows show the call's time (in
 * the theme's colours), and the ended call's row its start and end under the day's header.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchCallViewTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;
    private ActivityController<DispatchCallHistoryActivity> controller;
    private ActivityController<MainActivity> talk;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (talk != null) {
            talk.pause().stop().destroy();
        }
        bob.close();
        client.signOut();
        standIns.stop();
    }

    @Test
    public void acceptsAQueuedCallAndEndsIt() throws Exception {
        // To the second: a call's row starts at its id, and the stand-in's ids count from its start's second.
        long start = ServerClock.getDeviceTime() / 1000 * 1000;
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addChannel("desk", "alice", true, List.of("alice", "bob"));
        standIns.lt().addDispatcher("desk", "alice");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a", "standin.workhost.example");
        SignedInApp.waitFor(() -> client.getContactList().findChannel("desk") != null
                && client.getContactList().findChannel("desk").getCallStore() != null);
        CallQueue queue = client.getContactList().findChannel("desk").getCallStore();
        bob.command(Map.of("command", "channel_text_message", "to", "desk", "message", "need a pickup"));
        SignedInApp.waitFor(() -> !queue.isEmpty());
        Call call = queue.get(0);

        controller = Robolectric.buildActivity(DispatchCallHistoryActivity.class, DispatchCallHistoryActivity.IntentFactory
                .createIntent(RuntimeEnvironment.getApplication(), "desk", "bob", null, call.getId())).setup();
        Button action = controller.get().findViewById(R.id.dispatch_action_button);
        assertEquals(AppState.getLanguageManager().lookupString("accept"), action.getText().toString());
        action.performClick();
        SignedInApp.waitFor(() -> queue.findActive() != null && queue.findActive().getStatus() == CallStatus.Active);
        assertEquals("alice", queue.findActive().getDispatcher());

        // The taken call's row in the channel's History tab opens its view again, whose button ends it.
        controller.pause().stop().destroy();
        controller = null;
        talk = SignedInApp.talkScreen(client.getContactList().findChannel("desk"));
        // Its active call bar names the channel and the caller beside the history button's clock,
        // which has no words to take their room, and the end button.
        SignedInApp.waitFor(() -> talk.get().findViewById(R.id.active_call_name) != null);
        assertEquals("desk", ((TextView) talk.get().findViewById(R.id.active_call_channel)).getText().toString());
        assertEquals("bob", ((TextView) talk.get().findViewById(R.id.active_call_name)).getText().toString());
        assertEquals("", ((Button) talk.get().findViewById(R.id.view_history_button)).getText().toString());
        talk.get().handleCommonClick(R.id.menu_show_history);
        ListView list = talk.get().findViewById(R.id.details_history_list);
        int[] row = {-1};
        SignedInApp.waitFor(() -> (row[0] = callRow(list, call.getId())) != -1);
        // The row and the view's rows show the time the call was made; the row's state stands apart from it.
        String started = info(list, row[0]);
        assertTrue(started, times(start, true).stream().anyMatch(s -> started.equals("Call started at " + s + ", Active")));
        // On the default (dark) theme its "Call started at <time>" takes the dark theme's secondary text colour.
        Spanned styled = (Spanned) ((TextView) list.getAdapter().getView(row[0], null, list).findViewById(R.id.info_text)).getText();
        assertEquals(Integer.toHexString(talk.get().getColor(R.color.text_secondary_dark)),
                Integer.toHexString(styled.getSpans(0, 1, TextAppearanceSpan.class)[0].getTextColor().getDefaultColor()));
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], list.getAdapter().getItemId(row[0]));
        Intent open = shadowOf(talk.get()).getNextStartedActivity();
        assertEquals(DispatchCallHistoryActivity.class.getName(), open.getComponent().getClassName());
        controller = Robolectric.buildActivity(DispatchCallHistoryActivity.class, open).setup();
        // Its history shows the call once (its entries had been kept as emergencies, then once an event).
        ListView calls = controller.get().findViewById(R.id.details_history_list);
        SignedInApp.waitFor(() -> SignedInApp.rowShowing(calls, "bob called"));
        assertEquals(1, IntStream.range(0, calls.getCount()).filter(i -> calls.getAdapter().getItem(i) instanceof CallStatusItem).count());
        for (int i = 0; i < calls.getCount(); i++) {
            if (calls.getAdapter().getItem(i) instanceof CallStatusItem) {
                String called = ((TextView) calls.getAdapter().getView(i, null, calls).findViewById(R.id.text)).getText().toString();
                assertTrue(called, times(start, false).stream().anyMatch(called::contains));
            }
        }
        Button end = controller.get().findViewById(R.id.dispatch_action_button);
        String endLabel = AppState.getLanguageManager().lookupString("dispatch_end_call");
        SignedInApp.waitFor(() -> end.getVisibility() == View.VISIBLE && endLabel.equals(end.getText().toString()));
        end.performClick();
        // The server's answer to end_call takes the call off the queue.
        SignedInApp.waitFor(queue::isEmpty);

        // The History tab's row of the ended call reads its start and end, below the day's header.
        // (Waited for: the row may be built again before the call's last entry is stored.)
        String[] endedText = AppState.getLanguageManager().lookupString("history_call_started_and_ended").split("%time%");
        SignedInApp.waitFor(() -> (row[0] = callRow(list, call.getId())) != -1 && info(list, row[0]).contains(endedText[1]));
        String ended = info(list, row[0]);
        assertTrue(ended, times(start, true).stream().anyMatch(s -> times(start, true).stream()
                .anyMatch(e -> ended.equals(endedText[0] + s + endedText[1] + e))));
        String date = null;
        for (int i = 0; i <= row[0]; i++) {
            if (list.getAdapter().getItem(i) instanceof HistoryListItemGroup) {
                date = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.separator_text)).getText().toString();
            }
        }
        assertTrue("header above the row: " + date, date != null && date.contains(ServerClock.formatDate(ServerClock.getServerTime())));
    }

    /** The info text of the list's row. */
    private static String info(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.info_text)).getText().toString();
    }

    /** The times of day since start, a minute apart, as the History tab (local) or a call's view shows them. */
    private static List<String> times(long start, boolean local) {
        List<String> times = new ArrayList<>();
        for (long t = start; t < ServerClock.getDeviceTime() + 60000; t += 60000) {
            times.add(ServerClock.formatTime(local ? ServerClock.toLocalTime(t) : ServerClock.toServerTime(t)));
        }
        return times;
    }

    /** The History tab's row of the call, or -1. */
    private static int callRow(ListView list, long callId) {
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof HistoryItem && ((HistoryItem) item).getMessage().getCallId() == callId) {
                return i;
            }
        }
        return -1;
    }
}
