package com.seldezo.platform.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import app.message.CallManager;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import session.AudioSession;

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

    /**
     * Speech with two short pauses reaching the silence: each pause is within the two-block tail,
     * so the speech is kept and activates. Settings as start() makes them for sensitivity 0,
     * voice tailoring 3 and 690 ms activation.
     */
    @Test
    public void shortPausesSpreadOverSpeechKeepItPending() throws Exception {
        short[] pcm = speech();
        boolean[] started = {false};
        VoxController vox = new VoxController((CallManager) Proxy.newProxyInstance(CallManager.class.getClassLoader(),
                new Class<?>[] {CallManager.class}, (p, m, a) -> m.getName().equals("isConnected") ? true : null), false) {
            @Override public boolean isTransmitting() { return false; }
            @Override public void onTransmissionStart() { started[0] = true; }
            @Override public void onTransmissionEnd() {}
            @Override public void onStop() {}
            @Override public void onStateChanged() {}
        };
        set(vox, "recorder", new RecorderBase() {
            @Override public boolean prepare(int r, int l, boolean m, boolean d, boolean o) { return true; }
            @Override public void start() {}
            @Override public void stop() {}
            @Override public boolean isBluetooth() { return false; }
            @Override public int getLevel() { return 50; }
            @Override public int getSampleRate() { return 16000; }
        });
        set(vox, "audioSource", Proxy.newProxyInstance(AudioSession.class.getClassLoader(), new Class<?>[] {AudioSession.class},
                (p, m, a) -> m.getName().equals("getSampleRate") ? 16000 : null));
        set(vox, "noiseSupressor", new Rnn(16000));
        set(vox, "frameSize", 480);
        set(vox, "frameBuffer", new short[480]);
        set(vox, "threshold", 0.4f);
        set(vox, "minLevel", 40);
        set(vox, "activationTime", 690);
        set(vox, "tailFrames", 2);
        Field vad = VoxController.class.getDeclaredField("vad");
        vad.setAccessible(true);
        ((WebRtcVad) vad.get(vox)).setAggressiveness(3);
        // Three 30 ms blocks of speech, then three of silence, and again.
        int pos = 0;
        for (int i = 0; i < 30 && !started[0]; i++) {
            vox.onRecordFrame(i % 6 >= 3 ? new short[480] : Arrays.copyOfRange(pcm, pos, pos += 480));
            SystemClock.sleep(30);
        }
        assertTrue(started[0]);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = VoxController.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
