/*
 * Looks up usernames on the server, either in bulk from phone and email lists or for one username.
 * The bulk constructor splits all phones and emails into find_username JSON payloads of bounded
 * size and keeps them in pendingRequests. sendNextRequest moves one payload at a time into the
 * worker's entries, and each response, send error or read error triggers the next one. Responses
 * become Contact objects, filtered against the own account, existing conversations and the
 * excluded names, and gathered in results.
 */
package app.chat;

import static app.core2.ImageUtils.isEmpty;

import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.TcpConnection;
import app.contacts.Contact;
import app.contacts.model.ContactNames;
import app.core2.ArrayList2;
import app.crypto.Key;
import app.ui.ProxyEndpoint;
import app.util2.ListUtils;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds usernames associated with phone numbers and emails, or by a username.
 */
public final class FindUsernameRequest extends SendWorker {

    /**
     * Contacts gathered across all responses; getResults hands out this same list.
     */
    private final ArrayList2 results = new ArrayList2();
    private boolean excludeSelf;
    /**
     * Case-insensitively sorted copy of the excluded names, or null when none were given;
     * onResponse binary-searches it.
     */
    private ArrayList2 excludedContacts;

    public FindUsernameRequest(SessionManager owner, SortedObjectList phones,
                               SortedObjectList emails, SortedObjectList excludedContacts) {
        super(owner);
        // Only the bulk constructor sets this; the username constructor leaves it false, so a
        // single lookup is not filtered against the own account or the conversation list.
        excludeSelf = true;

        // Sorting the excluded contacts for faster lookups
        if (excludedContacts != null) {
            this.excludedContacts = new ArrayList2();
            this.excludedContacts.addAllFrom(excludedContacts);
            // Sorting with the same ignore-case order that ListUtils.findSorted later uses is what
            // lets that search find matches.
            this.excludedContacts.sort(StringUtils.getIgnoreCaseOrder());
        }

        // Generating payloads, each kept within maxlen
        ArrayList2 pendingRequests = new ArrayList2();
        // phones and emails are cast to ArrayList, so both must be non-null ArrayList instances.
        final int phoneCount = ((ArrayList) phones).size();
        final int emailCount = ((ArrayList) emails).size();
        // Upper bound in characters for each payload, 48 * 1024.
        final int maxlen = 49152;
        int phoneIndex = 0;
        int emailIndex = 0;
        // Each pass builds one payload, and the loop ends once every phone and email is consumed;
        // two empty lists give no payload and no request. For example 3 phones and 2 emails that
        // fit give one payload
        // {"command":"find_username","phone":[p1,p2,p3],"email":[e1,e2],"last_seen":true}.
        while (phoneIndex < phoneCount || emailIndex < emailCount) {
            StringBuffer sb = new StringBuffer(maxlen);
            sb.append("{\"");
            sb.append("command");
            sb.append("\":\"");
            sb.append("find_username");
            sb.append("\",\"");
            sb.append("phone");
            sb.append("\":[");
            int count = 0;
            boolean emailOverflow = false;
            while (phoneIndex < phoneCount) {
                // Phones are reduced to their digits; one with no digits left is skipped and only
                // advances phoneIndex.
                String s = StringUtils.digitsOnly((String) ((ArrayList) phones).get(phoneIndex));
                if (!isEmpty(s)) {
                    s = JSONObject.quote(s);
                    // The first item of a payload is always added, even if oversized, so each pass
                    // makes progress; a later phone that would pass maxlen closes the payload
                    // before phoneIndex advances, so that phone opens the next one.
                    if (count > 0 && sb.length() + s.length() + 14 > maxlen) {
                        // This keeps the email array of this payload empty, so the leftover phones
                        // and emails continue in the next pass.
                        emailOverflow = true;
                        break;
                    }
                    if (count > 0) {
                        sb.append(",");
                    }
                    sb.append(s);
                    count++;
                }
                phoneIndex++;
            }
            sb.append("],\"");
            sb.append("email");
            sb.append("\":[");
            if (!emailOverflow) {
                count = 0;
                while (emailIndex < emailCount) {
                    String s = (String) ((ArrayList) emails).get(emailIndex);
                    if (!isEmpty(s)) {
                        s = JSONObject.quote(s);
                        // An email that would pass maxlen ends this payload without advancing
                        // emailIndex, so it starts the next one.
                        if (count > 0 && sb.length() + s.length() + 3 > maxlen) {
                            break;
                        }
                        if (count > 0) {
                            sb.append(",");
                        }
                        sb.append(s);
                        count++;
                    }
                    emailIndex++;
                }
            }
            sb.append("],\"");
            sb.append("last_seen");
            // Every bulk payload asks for last_seen, which onResponse reads as per-result
            // timestamps.
            sb.append("\":true}");
            pendingRequests.add(StringUtils.toUtf8Bytes(sb.toString()));
        }

        // Assigned before sendNextRequest, which returns at once while pendingRequests is null.
        this.pendingRequests = pendingRequests;

        // Sending requests serially
        sendNextRequest();
    }

    /**
     * Request constructor.
     * @param owner Owner.
     * @param username Username.
     */
    public FindUsernameRequest(SessionManager owner, String username) {
        // A null username is sent as an empty string; this payload asks for no last_seen, so
        // matches get descending default timestamps.
        super(owner);

        // Creating a request payload
        pendingRequests = new ArrayList2(StringUtils.toUtf8Bytes("{\"command\":\"find_username\",\"username\":"
                + JSONObject.quote(username == null ? "" : username) + "}"));

        // Sending a request
        sendNextRequest();
    }

    /**
     * Payloads not yet sent, in order; index 0 is the next one.
     */
    private ArrayList2 pendingRequests;
    private static final class FindUsernameItem extends Request {
        byte[] request = null; // payload for this entry
    }

    private void sendNextRequest() {
        // The chain stops when the worker has no entry list or no payload is left.
        if (this.entries == null || this.pendingRequests == null || this.pendingRequests.size() <= 0) {
            return;
        }
        // Queueing the next pending payload as a new entry
        FindUsernameItem item = new FindUsernameItem();
        ProxyEndpoint defaultProxy = request.getSession().getEndpoint();
        // Without a session endpoint nothing is queued and the payload stays in pendingRequests.
        if (defaultProxy == null) {
            return;
        }
        // Each entry gets its own endpoint copied from the session's current one.
        item.target = new ProxyEndpoint(defaultProxy);
        item.request = (byte[]) pendingRequests.get(0);
        this.entries.add(item);
        // Removed only after the entry is queued, so a payload leaves the list only once it is
        // handed to the worker.
        this.pendingRequests.remove(0);
    }

    @Override
    protected final Connection openConnection(Request entry) {
        // Each entry opens a fresh TCP connection.
        return new TcpConnection();
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request entry) {
        Connection c = entry.connection;
        if (c != null) {
            // With the target endpoint enabled the payload is encoded without a session key;
            // otherwise the session key is required, and without it this entry gets a null
            // payload.
            if (entry.target.isEnabled()) {
                return MessageEncoder.encodeSigned(true, ((FindUsernameItem)entry).request, name, c.getKey(),
                        c.getRemote(), tag, null, null, null, true);
            } else {
                Key key = request.getSession().getSession();
                if (key != null) {
                    return MessageEncoder.encodeSigned(true, ((FindUsernameItem)entry).request, name, c.getKey(),
                            c.getRemote(), tag, null, null, key, true);
                } else {
                    Log2.logError("Can't find username (no server public key)");
                    return null;
                }
            }
        } else {
            Log2.logError("Can't find username (no connection)");
            return null;
        }
    }

    @Override
    protected final void onSendError(Request entry) {
        // Advancing before the base handler runs keeps the remaining payloads going after one send
        // failure.
        sendNextRequest();
        Log2.logError("Failed to send find_username request");
        super.onSendError(entry);
    }

    @Override
    protected final void onReadError(Request entry) {
        // Same as for send errors: a failed read does not stop the remaining payloads.
        sendNextRequest();
        Log2.logError("Failed to read find_username response");
        super.onReadError(entry);
    }

    @Override
    protected final void onResponse(Request entry) {
        // Only packet type 0 is parsed; other types and parse failures are ignored, but the next
        // payload is still sent.
        if (entry.parser != null && entry.parser.getPacketType() == 0) {
            try {
                final String body = entry.parser.getBodyString();
                final JSONObject obj = new JSONObject(body);
                final String err = obj.optString("error", "");
                if (err.length() == 0) {
                    JSONArray usernames = obj.optJSONArray("username");
                    JSONArray phones = obj.optJSONArray("phone");
                    JSONArray emails = obj.optJSONArray("email");
                    // The three arrays are read in parallel: index i of phone and email belongs to
                    // username i.
                    if (usernames != null && phones != null && emails != null) {
                        JSONArray timestamps = obj.optJSONArray("last_seen");
                        long defaultTimestamp = Long.MAX_VALUE;
                        for (int i = 0; i < usernames.length(); i++) {
                            String username = usernames.optString(i);
                            if (!isEmpty(username)) {
                                // Skips the own account and anyone already in the conversation
                                // list.
                                if (excludeSelf) {
                                    if (ContactNames.namesEqual(username, request.getAccountId())) {
                                        continue;
                                    }
                                    if (request.getConversation().findByName(username) != null) {
                                        continue;
                                    }
                                }
                                if (excludedContacts != null
                                        && ListUtils.findSorted(StringUtils.getIgnoreCaseOrder(),
                                        excludedContacts, username) != null) {
                                    continue;
                                }
                                // Creating a Contact object;
                                Contact c = new Contact(StringUtils.encodeString(username), username,
                                        phones.optString(i), emails.optString(i), 0L);
                                // Without server timestamps each match gets one less than the
                                // previous, starting at Long.MAX_VALUE, so the first three get
                                // MAX, MAX-1 and MAX-2 and earlier matches rank as more recent.
                                long timestamp = defaultTimestamp;
                                if (timestamps != null) {
                                    // A missing or non-numeric entry becomes 0.
                                    timestamp = timestamps.optLong(i, 0L);
                                } else {
                                    --defaultTimestamp;
                                }
                                c.addTimedName(username, timestamp);
                                results.add(c);
                            }
                        }
                    }
                } else {
                    Log2.logError("Failed to find usernames for a list of phones and emails (" + err + ")");
                }
            } catch (Throwable e) {
            }
        }

        // Processing the next request, if any
        sendNextRequest();
    }

    @Override
    protected final int getTimeout() {
        return 20000;
    }

    /**
     * Returns the live list, which keeps growing while later payloads are answered.
     */
    public final SortedObjectList getResults() {
        return results;
    }
}
