/*
 * Declares listener methods for a service's open, mode, reset, close and volume events.
 */
package app.audio.callbacks;

public interface ServiceCallbacks {
    void onOpen();
    void onState(int mode);
    void onReset();
    void onClose();
    void onVolume(int volume);
}
