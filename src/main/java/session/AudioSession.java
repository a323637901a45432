package session;

import com.seldezo.platform.audio.RecorderBase;

/**
 * An audio input session that VoxController records from: it makes the recorder, gives the
 * recording format, and takes the audio that is to be transmitted.
 */
public interface AudioSession {
    RecorderBase createRecorder(Object options);

    int getSampleRate();

    /** The recorder's frame length in samples. */
    int getFrameSize();

    /** Other audio ducks while recording. */
    boolean isDucking();

    boolean isOpusAllowed();

    void sendAudio(short[] samples);
}
