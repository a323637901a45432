package app.chat;

import app.channel.Channel2;
import app.channel.ChatUser;
import contacts.ContactList;
import app.contacts.model.Contact;
import app.contacts.model.ContactNames;
import app.core.StringUtils;
import app.core2.AppState;
import app.core2.ImageUtils;
import events.Event;
import app.request.RecipientSet;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runnable whose meaning depends on kind. Kind 0 processes invitation data for an
 * InviteSocketListener, kind 1 reports a failed MessageManager start, and every other kind
 * delivers an unblock result. run() casts the fields to match the kind, so a mismatched kind
 * throws ClassCastException.
 */
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object text;
    public final Object name;
    public final Object data;

    /**
     * Arguments go in the order owner, text, name, data, kind. For kind 0, text holds the expected
     * draft, name the account id and data the received chunks.
     */
    public BackgroundTask(Object obj, Object obj2, Object obj3, Object obj4, int i) {
        this.kind = i;
        this.owner = obj;
        this.text = obj2;
        this.name = obj3;
        this.data = obj4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                InviteSocketListener invitesocketlistener = (InviteSocketListener) this.owner;
                String str = (String) this.text;
                String str2 = (String) this.name;
                byte[][] chunks = (byte[][]) this.data;
                // Results apply only while the controller is initialized and both the draft and
                // the account id still match the request. Otherwise the data is dropped without
                // any event.
                if (invitesocketlistener.owner.isInitialized() && str.equals(invitesocketlistener.owner.getDraft()) && ContactNames.namesEqual(invitesocketlistener.owner.getAccountId(), str2)) {
                    ArrayList<Contact> arrayList = new ArrayList<>();
                    ArrayList<Contact> arrayList2 = new ArrayList<>();
                    try {
                        // A parse error or any exception in the loop is caught below. Contacts and
                        // channels collected before the failure are still posted and saved.
                        JSONArray jSONArray = new JSONArray(StringUtils.decodeToString(chunks));
                        ContactList conversation = invitesocketlistener.owner.getConversation();
                        for (int i = 0; i < jSONArray.length(); i++) {
                            JSONObject optJSONObject = jSONArray.optJSONObject(i);
                            if (optJSONObject != null) {
                                String optString = optJSONObject.optString("from");
                                if (!ImageUtils.isEmpty(optString)) {
                                    // Only senders missing from the conversation are added. A
                                    // sender who is already known still has its channels
                                    // processed.
                                    if (conversation.findContact(optString) == null) {
                                        ChatUser addcontact = invitesocketlistener.owner.addContact(optString, false, optJSONObject.optString("code"), true, true, null);
                                        // A null result means the contact was not added, so it is
                                        // not reported.
                                        if (addcontact != null) {
                                            arrayList.add(addcontact);
                                        }
                                    }
                                    JSONArray optJSONArray = optJSONObject.optJSONArray("channels");
                                    if (optJSONArray != null) {
                                        for (int i2 = 0; i2 < optJSONArray.length(); i2++) {
                                            JSONObject optJSONObject2 = optJSONArray.optJSONObject(i2);
                                            if (optJSONObject2 != null) {
                                                Channel2 createInvitation = SessionManager.createInvitation(invitesocketlistener.owner, optJSONObject2.optString("name"), optJSONObject2.optString("passhash"));
                                                if (createInvitation != null) {
                                                    arrayList2.add(createInvitation);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable th) {
                        ConfigAccess config = AppState.getConfig();
                        AppGlobals.getLogSink().error("Failed to process invitations", th);
                    }
                    // Posted only when at least one contact was added. The count carried by event
                    // 52 is the number of contacts added.
                    if (arrayList.size() > 0) {
                        invitesocketlistener.owner.postEvent(new Event(52, arrayList.size()));
                        SessionManager appcontroller = invitesocketlistener.owner;
                        appcontroller.postEvent(new RecipientSet(true, arrayList, true, SessionManager.getConnectionState(appcontroller).getValue()));
                        // isAllowed runs only when exactly one new contact was added.
                        if (arrayList.size() == 1) {
                            invitesocketlistener.owner.isAllowed(arrayList.get(0));
                        }
                    }
                    if (arrayList2.size() > 0) {
                        invitesocketlistener.owner.postEvent(new Event(70, arrayList2.size()));
                        SessionManager appcontroller2 = invitesocketlistener.owner;
                        appcontroller2.postEvent(new RecipientSet(true, arrayList2, true, SessionManager.getConnectionState(appcontroller2).getValue()));
                    }
                    // History is saved once if anything was added. Protocol versions below 2 also
                    // resync location state.
                    if (arrayList.size() > 0 || arrayList2.size() > 0) {
                        SessionManager.getHistoryStore(invitesocketlistener.owner).save();
                        if (Sessions.getProtocolVersion() < 2) {
                            invitesocketlistener.owner.syncLocationState();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                MessageManager.onStartFailed((MessageManager) this.owner, (TunnelSetupRequest) this.text, (TunnelOut) this.name, (ChatUser) this.data);
                return;
            default:
                SessionManager.onUnblockResult((SessionManager) this.owner, (ChannelModerationRequest) this.name, (Channel2) this.data, (String) this.text);
                return;
        }
    }

    /**
     * Fixes kind 2. Here the request goes to name and the string to text, which is the reverse of
     * the generic constructor's text and name slots.
     */
    public BackgroundTask(SessionManager appcontroller, ChannelModerationRequest channelmoderationrequest, Channel2 channel, String str) {
        this.kind = 2;
        this.owner = appcontroller;
        this.name = channelmoderationrequest;
        this.data = channel;
        this.text = str;
    }
}
