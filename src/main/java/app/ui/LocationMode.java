package app.ui;

/**
 * Kind of a timer: UI timers run only as in-process posts; CHRONOMETER timers also set a system
 * alarm, so they fire while the device sleeps.
 */
public enum LocationMode {
    UI,
    CHRONOMETER
}
