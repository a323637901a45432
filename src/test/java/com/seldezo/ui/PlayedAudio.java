/*
 * Test helper: what the app plays. Robolectric's AudioTrack drops 16-bit sample writes; this
 * shadow keeps them with the track's rate, so a test hears the app's output (@Config shadows).
 */
package com.seldezo.ui;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import android.media.AudioTrack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class PlayedAudio extends ShadowAudioTrack {
    private static final List<Object[]> played = new CopyOnWriteArrayList<>();
    /** The stream of the last track that played (its attributes' volume stream). */
    public static volatile int stream = -1;

    @RealObject
    private AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        played.add(new Object[] {track.getSampleRate(), Arrays.copyOfRange(data, offset, offset + size)});
        stream = track.getAudioAttributes().getVolumeControlStream();
        return size;
    }

    /** The samples played at the rate since the last clear. */
    public static short[] played(int rate) {
        short[] all = new short[0];
        for (Object[] p : played) {
            short[] s = (short[]) p[1];
            if ((Integer) p[0] == rate) {
                all = Arrays.copyOf(all, all.length + s.length);
                System.arraycopy(s, 0, all, all.length - s.length, s.length);
            }
        }
        return all;
    }

    public static void clear() {
        played.clear();
    }

    /** Waits until the samples played at 16 kHz hold those of the WAV file (16-bit, after its 44-byte header). */
    public static void awaitPlayed(byte[] wav) {
        SignedInApp.waitFor(() -> plays(wav) > 0);
    }

    /** How many times the samples played at 16 kHz hold those of the WAV file whole. */
    public static int plays(byte[] wav) {
        short[] samples = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        String sound = text(samples);
        String all = text(played(16000));
        int count = 0;
        for (int i = all.indexOf(sound); i >= 0; i = all.indexOf(sound, i + sound.length())) {
            count++;
        }
        return count;
    }

    private static String text(short[] samples) {
        char[] c = new char[samples.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) samples[i];
        }
        return new String(c);
    }

    /** Root mean square of the samples. */
    public static double rms(short[] samples) {
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        return samples.length == 0 ? 0 : Math.sqrt(sum / samples.length);
    }
}
