/*
 * Declares listener methods for an audio source's start, volume changes and blocks of 16-bit
 * samples.
 */
package app.audio.callbacks;

public interface AudioCallbacks {
    void onStart();
    void onVolumeChange(int volume);
    void onSamples(short[] samples);
}
