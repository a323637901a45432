package com.seldezo.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import app.chat.AppServices;
import app.chat.SessionManager;
import app.core2.FeatureFlags;
import app.core2.AppState;
import app.ui.AppGlobals;
import codec.Encoder;
import com.seldezo.platform.audio.EncoderBase;
import stubs.server.LtPeer;
import stubs.server.SideServices;
import stubs.server.StandIns;

/**
 * The auto-volume plug-in, started with the app and turned on by the remote "auto_volume" flag
 * (fetched as at the app's start): once signed in, a voice message from a contact raises the media
 * volume to the plug-in's 80 %. It never lowers it.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeSyncTest {
    @Test
    public void voiceFromAContactRaisesTheMediaVolume() throws Exception {
        StandIns standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        SideServices flags = SignedInApp.fetchFlags(() -> FeatureFlags.getInstance().isAutoVolumeEnabled(), "auto_volume", true);
        standIns.lt().addContacts("alice", "bob");
        SessionManager client = SignedInApp.signIn("alice", "secret-a");
        try (LtPeer bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b")) {
            client.addContact("bob", true, null, true, true, null);
            SignedInApp.waitFor(() -> client.getContacts().findUser("bob") != null);
            AudioManager audio = (AudioManager) AppGlobals.appContext.getSystemService(Context.AUDIO_SERVICE);
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            // The device has been up for more than the plug-in's ten-minute window.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(11));

            Encoder amr = AppServices.getCodec().createEncoder(2, null);
            amr.startEncoder(0, false);
            int packetMs = ((EncoderBase) amr).getPacketRate();
            List<byte[]> packets = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                amr.encode(new short[amr.getFormat().getSampleRate() * packetMs / 1000]);
                packets.add(amr.getData());
            }
            bob.sendVoice("alice", 4321, "amr", packetMs, packets);
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int min = audio.getStreamMinVolume(AudioManager.STREAM_MUSIC);
            SignedInApp.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 1);
            assertEquals((max - min) * 80 / 100 + min, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            bob.endVoice("alice", 4321, packets.size());
        } finally {
            client.signOut();
            SignedInApp.clearFlags(flags, () -> !FeatureFlags.getInstance().isAutoVolumeEnabled(), "auto_volume");
            standIns.stop();
        }
    }
}
