package com.seldezo.platform.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// In the app's sandbox, whose start loads the native library (a JVM loads it in one class loader only).
@RunWith(RobolectricTestRunner.class)
public class VoiceActivityTest {
    @BeforeClass
    public static void loadLibrary() {
        // As the app's start does.
        System.loadLibrary("seldezo");
    }

    /** The samples of the 16 kHz mono test recording (its "data" chunk). */
    static short[] speech() throws Exception {
        byte[] wav;
        try (InputStream in = VoiceActivityTest.class.getResourceAsStream("/speech16k.wav")) {
            wav = in.readAllBytes();
        }
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        b.position(12);
        while (b.getInt() != 0x61746164) { // "data"
            int size = b.getInt();
            b.position(b.position() + size);
        }
        short[] pcm = new short[b.getInt() / 2];
        b.asShortBuffer().get(pcm);
        return pcm;
    }

    /**
     * The voice detector finds the speech and not the silence, asked as VoxController asks it; the
     * noise suppressor agrees.
     */
    @Test
    public void voiceActivityIsFoundInSpeechOnly() throws Exception {
        short[] pcm = speech();
        WebRtcVad vad = new WebRtcVad();
        vad.setAggressiveness(2);
        Rnn rnn = new Rnn(16000);
        int frame = 480;
        int voiced = 0;
        float speechActivity = 0;
        for (int pos = 0; pos + frame <= pcm.length; pos += frame) {
            short[] block = Arrays.copyOfRange(pcm, pos, pos + frame);
            if (vad.processFrame(block, frame, 16000) > 0) {
                voiced++;
            }
            speechActivity = Math.max(speechActivity, rnn.getVoiceActivity(block));
        }
        assertTrue(voiced > 10);
        // After the detector's hangover, half a second of silence reads as no voice.
        short[] silence = new short[frame];
        int last = -1;
        for (int i = 0; i < 17; i++) {
            last = vad.processFrame(silence, frame, 16000);
        }
        assertEquals(0, last);
        assertTrue(speechActivity > rnn.getVoiceActivity(silence));
        rnn.release();
    }
}
