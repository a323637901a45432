package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.PopupWindow;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.chat.AppServices;
import app.chat.IncomingMessage;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.media.MediaSink;
import codec.Encoder;
import com.seldezo.platform.audio.EncoderBase;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * The audio route: a contact's voice plays on the stream of the route in use, the speaker's (music)
 * by default, as the screens' volume keys take it (AudioRouteController.getCallStreamType).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedAudio.class)
public class AudioRouteTest {
    private int packetMs;
    private int packetSamples;

    @Test
    public void voicePlaysOnTheSpeakerRouteStream() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
            List<byte[]> packets = speech();

            play(client, bob, 4321, packets);
            assertEquals(AudioManager.STREAM_MUSIC, PlayedAudio.stream);
        } finally {
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /** The talk screen's audio button, on a phone: its menu's earpiece item puts the voice on the call stream. */
    @Test
    public void earpiecePickedFromTheTalkScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        telephonyReadAgain();
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        standIns.lt().addContacts("alice", "bob");
        ActivityController<MainActivity> main = null;
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            SessionManager client = SignedInApp.signIn("alice", "secret-a");
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
            Contact contact = client.getContacts().findUser("bob");
            main = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity home = main.get();
            home.openContact(contact, 1);
            SignedInApp.waitFor(() -> home.getCurrentContact() != null);

            home.findViewById(R.id.details_button_audio).performClick();
            PopupWindow[] menu = new PopupWindow[1];
            SignedInApp.waitFor(() -> (menu[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
                    && menu[0].isShowing() && menu[0].getContentView().findViewById(R.id.menu_audio_phone) != null);
            View earpiece = menu[0].getContentView().findViewById(R.id.menu_audio_phone);
            earpiece.performClick();
            assertEquals(MediaSink.Route.EARPIECE, AppServices.getMediaSink().getAudioRoute());

            play(client, bob, 4322, speech());
            assertEquals(AudioManager.STREAM_VOICE_CALL, PlayedAudio.stream);
        } finally {
            AppServices.getMediaSink().setDefaultRoute(true);
            telephonyReadAgain();
            AppState.getClient().signOut();
            if (main != null) {
                main.pause().stop().destroy();
            }
            standIns.stop();
        }
    }

    /** DeviceInfo2 reads the telephony feature once a process: this test's device, then the next test's, are read again. */
    private static void telephonyReadAgain() throws Exception {
        java.lang.reflect.Field cached = app.core2.DeviceInfo2.class.getDeclaredField("cachedTelephony");
        cached.setAccessible(true);
        cached.setInt(null, -1);
    }

    /** Two seconds of a 440 Hz tone, coded as bob's client codes it (AMR). */
    private List<byte[]> speech() {
        Encoder amr = AppServices.getCodec().createEncoder(2, null);
        assertTrue(amr.startEncoder(0, false));
        packetMs = ((EncoderBase) amr).getPacketRate();
        packetSamples = amr.getFormat().getSampleRate() * packetMs / 1000;
        short[] samples = new short[2 * amr.getFormat().getSampleRate()];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / amr.getFormat().getSampleRate()));
        }
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < 2000 / packetMs; i++) {
            amr.encode(Arrays.copyOfRange(samples, i * packetSamples, (i + 1) * packetSamples));
            packets.add(amr.getData());
        }
        return packets;
    }

    /** Bob's voice message plays on alice's device to its end. */
    private void play(SessionManager client, LtPeer bob, int id, List<byte[]> packets) throws Exception {
        PlayedAudio.stream = -1;
        bob.sendVoice("alice", id, "amr", packetMs, packets);
        SignedInApp.waitFor(() -> {
            IncomingMessage playing = client.getGroupManager().getActiveIncoming();
            return playing != null && playing.getDecoderPosition() >= (long) packets.size() * packetSamples;
        });
        bob.endVoice("alice", id, packets.size());
        SignedInApp.waitFor(() -> client.getGroupManager().getActiveIncoming() == null && PlayedAudio.stream != -1);
    }
}
