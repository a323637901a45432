package app.history2;

import app.settings2.Action;

import com.seldezo.ui.GalleryActivity;

/**
 * Listener of the network's connected flag. Kind 1: the gallery reloads its items (going offline
 * clears them) and its menu, on the UI thread.
 */
public final class ConnectedObserver implements Action {

    private final Object target;
    private final int kind;

    public ConnectedObserver(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            final GalleryActivity gallery = (GalleryActivity) target;
            gallery.runOnUiThread(() -> GalleryActivity.refreshAndInvalidateMenu(gallery));
        }
    }
}
