/*
 * Handles a contact list tap. If the contact is already in the session's conversation, it opens
 * that contact from Recents. Otherwise, only while `isSignedIn2()` is false, it opens the profile
 * for contact kinds 0 and 1.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;

import app.chat.SessionManager;
import app.ui.ScreenId;
import app.contacts.model.Contact;

public final class ContactItemClickListener
implements AdapterView.OnItemClickListener
{
    public final SessionManager client;
    public final MainActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long item) {
        SessionManager client = this.client;
        MainActivity activity = this.activity;
        // The lookup uses the row id (`item`), not `position`. A null result means the tap does
        // nothing.
        Contact data = UiUtils.getContactAt(parent, (int)item);
        if (data != null) {
            if (client.getConversation().find(data) != null) {
                activity.openContact(data, null, null, 1, ScreenId.Recents);
            } else if (!client.isSignedIn2()) {
                int kind = data.getKind();
                // Contacts of any kind other than 0 or 1 are ignored on this path.
                if (kind == 0 || kind == 1) {
                    MainActivity.openContactProfileFor(activity, data.getName(), kind);
                }
            }
        }
    }

    public ContactItemClickListener(SessionManager client, MainActivity activity) {
        this.client = client;
        this.activity = activity;
    }
}
