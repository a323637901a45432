/*
 * Runnable that performs one action chosen by kind on two untyped arguments. Kind 0 starts a
 * channel join, kind 1 flushes request queue entries, and kind 2 clears a user by name on a
 * details screen. Any other kind shows a sign-in toast on the main activity.
 */
package app.chat;

import app.contacts.model.Contact;
import app.core2.AppState;
import app.profile2.RequestQueue;
import app.util2.SortedObjectList;

import com.seldezo.ui.ContactTileBinder;
import com.seldezo.ui.DetailsScreen;
import com.seldezo.ui.MainActivity;
import com.seldezo.ui.SeldezoActivityBase;

import java.util.Objects;

public final class UiTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public UiTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0:
                SessionManager.startChannelJoin((SessionManager)this.first, (String)this.second);
                return;
            case 1:
                RequestQueue.flushEntries((RequestQueue)this.first, (SortedObjectList)this.second);
                return;
            case 2:
                DetailsScreen.clearUserByName((DetailsScreen)this.first, (String)this.second);
                return;
            default: {
                // The first argument must be a MainActivity, or the cast throws
                // ClassCastException.
                SeldezoActivityBase activity = (MainActivity)this.first;
                Contact contact = (Contact)this.second;
                int index = MainActivity.INVALID_INDEX;
                // A null activity throws here, before the string is looked up.
                Objects.requireNonNull(activity);
                // The %name% placeholder in toast_alert_send_sign_in is replaced with the result
                // of getDisplayNameOrEmpty for the contact.
                activity.showToastText(AppState.getLanguageManager().getString("toast_alert_send_sign_in").replace("%name%", ContactTileBinder.getDisplayNameOrEmpty(contact)));
                return;
            }
        }
    }
}
