package com.seldezo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.chat.AppServices;
import app.chat.IncomingMessage;
import app.chat.SessionManager;
import app.core2.AppState;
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
