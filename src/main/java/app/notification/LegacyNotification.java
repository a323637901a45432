/*
 * Plain AppNotification for pre-Lollipop devices, adding a no-op prepare hook and reporting itself
 * as legacy.
 */
package app.notification;

import android.content.Context;

public class LegacyNotification extends AppNotification {

    protected LegacyNotification(Context context, int id) {
        super(context, id);
    }

    public void prepare() {
    }

    public boolean isLegacy() {
        return true;
    }
}
