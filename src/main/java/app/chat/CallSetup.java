package app.chat;

/**
 * The client's call setup: the presetup kept for the next call, if any. The advanced settings
 * screen drops it when asynchronous setup or presetup is turned off.
 */
public final class CallSetup {
    private Object presetup;

    public void setPresetup(Object presetup) {
        this.presetup = presetup;
    }
}
