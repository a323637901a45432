package app.media;

/**
 * Registration of the hardware media buttons: start and stop take and give up the buttons, restart
 * takes them again while registered.
 */
public interface MediaControls {
    void restart();

    void start();

    void stop();
}
