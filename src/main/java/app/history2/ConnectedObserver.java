package app.history2;

import app.settings2.Action;

import com.seldezo.ui.GalleryActivity;

/**
 * Hears the network's connected state for the image gallery (kind 1): a change reloads the
 * gallery's history and its menu.
 */
public final class ConnectedObserver implements Action {
    private final GalleryActivity activity;
    private final int kind;

    public ConnectedObserver(GalleryActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            GalleryActivity.refreshAndInvalidateMenu(activity);
        }
    }
}
