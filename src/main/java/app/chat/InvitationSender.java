/*
 * Sends invitations as one JSON POST naming the sender, the recipients, any channels to share and
 * the app name with version. Subclasses supply onFailure and onComplete and may override
 * onSending, which runs just before the request starts. The reply goes to an
 * InvitationResponseHandler built with this sender, the HTTP client and both recipient lists.
 */
package app.chat;

import app.channel.Channel2;
import app.connection.HttpClient;
import app.core.AppInfo;
import app.core2.ArrayList2;
import app.core2.TimerManager;
import app.util2.SortedObjectList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class InvitationSender {
    public final void sendInvitations(String username, SortedObjectList contacts, SortedObjectList usernames, final SortedObjectList channels) {
        // With no contacts and no usernames, onComplete is called at once with all nulls and no
        // request is made; channels alone do not trigger a send. contacts must not be null, since
        // it is dereferenced in every case.
        if ((usernames == null || ((ArrayList2) usernames).isEmpty()) && ((ArrayList2) contacts).isEmpty()) {
            onComplete(null, null, null);
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("from", username);

            JSONArray to = new JSONArray();
            // Contacts come first in "to", followed by usernames. Both lists' elements are put as
            // they are.
            for (int i = 0; i < ((ArrayList) contacts).size(); i++) {
                to.put(((ArrayList) contacts).get(i));
            }
            if (usernames != null) {
                for (int i = 0; i < ((ArrayList) usernames).size(); i++) {
                    to.put(((ArrayList) usernames).get(i));
                }
            }
            json.put("to", to);

            // The "channels" key is left out when channels is null or empty.
            if (channels != null && !((ArrayList2) channels).isEmpty()) {
                JSONArray validChannels = new JSONArray();

                for (int i = 0; i < ((ArrayList) channels).size(); i++) {
                    JSONObject obj = new JSONObject();
                    Channel2 channel = (Channel2) ((ArrayList) channels).get(i);
                    obj.put("name", channel.getName());
                    // A channel's password hash is sent only when it has a password.
                    if (((Channel2) ((ArrayList) channels).get(i)).hasPassword()) {
                        obj.put("passhash", channel.getPasswordHash());
                    }
                    validChannels.put(obj);
                }
                json.put("channels", validChannels);
            }

            json.put("app", AppInfo.INSTANCE.getName() + " " + AppInfo.getVersion());
        } catch (Exception ex) {
            onFailure();
            return;
        }

        // Reached only once the body is complete, so a subclass never sees onSending followed by a
        // build failure.
        onSending();

        HttpClient http = new HttpClient();
        InvitationResponseHandler handler = new InvitationResponseHandler(this, http, contacts, usernames);
        TimerManager.getInstance().removeItem("send invitations");
        http.register(handler);
        http.postJson("https://invite.example", json, null, true, true, null);
    }

    protected void onSending() {}

    public abstract void onFailure();

    public abstract void onComplete(String url, SortedObjectList successUsernames, SortedObjectList successNumbers);
}
