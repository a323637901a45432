package app.history2;

/**
 * A playback controller's call for one item, run on a thread of its own. Kind 0, the only one:
 * no decoder could be created for the item, so the controller's listener hears onError.
 */
final class ListItem implements Runnable {
    private final PlaybackController controller;
    private final BaseDownloadTask item;

    ListItem(PlaybackController controller, BaseDownloadTask item, int kind) {
        this.controller = controller;
        this.item = item;
    }

    @Override
    public void run() {
        PlaybackController.notifyError(controller, item);
    }
}
