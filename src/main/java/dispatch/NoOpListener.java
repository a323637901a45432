/*
 * Singleton load callback that ignores every load-finished notification; the private constructor
 * keeps INSTANCE the only instance.
 */
package dispatch;

import app.history2.LoadCallback;
import app.history2.RecordInfo;

public final class NoOpListener implements LoadCallback {
    public static final NoOpListener INSTANCE = new NoOpListener();

    private NoOpListener() {
    }

    @Override
    public final void onLoadFinished(boolean loaded, RecordInfo info) {
    }
}
