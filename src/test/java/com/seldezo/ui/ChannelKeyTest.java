package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import analytics.ContactEvent;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import stubs.server.StandIns;

/**
 * A device's channel knob: its channel-up broadcast, as the manifest's ChannelKnobReceiver gets
 * it, selects the next of the numbered channels, and channel-down the one before; the alert
 * player speaks each channel's name. The set-channel broadcast selects the channel of its number.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelKeyTest {
    private StandIns standIns;

    @After
    public void tearDown() {
        AppState.getClient().signOut();
        standIns.stop();
    }

    @Test
    public void channelKeysSelectTheNextAndPreviousChannel() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a");
        standIns.lt().addChannel("01alpha", "alice", false, List.of("alice"));
        standIns.lt().addChannel("02beta", "alice", false, List.of("alice"));
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        client.addChannel("01alpha", "", false, ContactEvent.Source.SEARCH_CHANNEL);
        client.addChannel("02beta", "", false, ContactEvent.Source.SEARCH_CHANNEL);
        SignedInApp.waitFor(() -> connected(client, "01alpha") && connected(client, "02beta"));
        Contact first = client.getContactList().findChannel("01alpha");
        Contact second = client.getContactList().findChannel("02beta");
        client.selectContact(first);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.seldezo.intent.channelUp"));
        SignedInApp.waitFor(() -> client.getMediaManager().getContact() == second);
        // The speech engine is made for the first text, which it speaks once the device's engine is ready.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("02beta", shadowOf(tts).getLastSpokenText());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.seldezo.intent.channelDown"));
        SignedInApp.waitFor(() -> client.getMediaManager().getContact() == first);
        assertSame(first, client.getMediaManager().getContact());
        assertEquals("01alpha", shadowOf(tts).getLastSpokenText());
        // The set broadcast names a channel by its number, as a knob's position.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.seldezo.intent.setChannel").putExtra("com.seldezo.extra.channel", 2));
        SignedInApp.waitFor(() -> client.getMediaManager().getContact() == second);
    }

    private static boolean connected(SessionManager client, String name) {
        Contact c = client.getContactList().findChannel(name);
        return c != null && c.getStatus() == 2;
    }
}
