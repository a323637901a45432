/*
 * Fetches user and channel metadata by name for a SessionManager. When the session signal is set,
 * onStart first removes names the profile cache already holds and reports them. It then packs the
 * remaining names into get_metadata queries with buildNamesQuery and queues one ProfilesRequest
 * per query. dispatchNext releases one request at a time: at start, after each usable reply and
 * after a read error. onResponse merges each reply into that query's sorted placeholders and
 * passes it to notifyProfiles, and setError keeps only the first error.
 */
package app.chat;

import app.chat.NetworkCore.SecondaryNetworkCore;
import androidx.annotation.Nullable;
import androidx.annotation.NonNull;

import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.connection.TcpConnection;
import app.contacts.model.Contact;
import app.core.Signal;
import app.core2.ImageUtils;
import app.crypto.Key;
import app.profile2.ChannelSettings;
import app.profile2.Peer;
import app.profile2.ProfileCache;
import app.profile2.UserProfile;
import app.ui.AppGlobals;
import app.ui.ProxyEndpoint;
import app.util2.BooleanHolder;
import app.util2.ListUtils;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfilesTask extends SendWorker {
    /**
     * Pairs one encoded query body with the placeholder peers for its names, which onResponse
     * sorts and fills in.
     */
    private static final class ProfilesRequest extends Request {
        public byte[] requestBody;
        public List<Peer> contacts;

        private ProfilesRequest() {
        }
    }

    /**
     * Appends "users":[...] or "channels":[...] arrays to a list of brace-less query fragments and
     * keeps queryPeers in step with one placeholder Peer per name. It continues the last existing
     * fragment, so channel names follow user names in the same fragment. The affirmative flag is
     * shared across calls and decides whether an array needs a leading comma.
     */
    protected static void buildNamesQuery(List<String> names, boolean channels, BooleanHolder affirmative, List<String> queries, List<List<Peer>> queryPeers) {
        if ((names != null) && !names.isEmpty()) {
            String q = null;
            List<Peer> qp = null;
            if (queries.size() > 0) {
                q = queries.get(queries.size() - 1);
                qp = queryPeers.get(queryPeers.size() - 1);
            }

            int count = 0;
            boolean firstInArray = true;
            for (String name : names) {
                // A new fragment starts before the first name when none exists and before every
                // 51st name, so 120 user names give arrays of 50, 50 and 20. Count restarts at 0
                // on each call, so channels added to a fragment get their own 50.
                if ((q == null) || (count == 50)) {
                    // Close the current query and start a new one
                    if ((q != null) && (q.length() > 0)) {
                        q += "]";
                        queries.set(queries.size() - 1, q);
                        queryPeers.set(queryPeers.size() - 1, qp);
                    }
                    affirmative.setFlag(true);
                    q = "";
                    qp = new ArrayList<>();
                    queries.add("");
                    queryPeers.add(qp);
                    count = 0;
                    firstInArray = true;
                }

                // Affirmative is true only right after a fragment starts, so that fragment's first
                // array gets no leading comma and a later array in it gets one.
                if (firstInArray) {
                    if (!affirmative.getFlag()) {
                        q += ",";
                    } else {
                        affirmative.setFlag(false);
                    }
                    q += "\"" + (channels ? "channels" : "users") + "\":[";
                } else {
                    q += ",";
                }
                q += JSONObject.quote(name);

                // This is a placeholder with only its title set; onResponse later merges server
                // results into the same list.
                Peer peer = channels ? new ChannelSettings() : new UserProfile();
                peer.setTitle(name);
                qp.add(peer);

                firstInArray = false;
                count++;
            }
            // Closes the last array but keeps the fragment as the last entry, so a following call
            // can extend it.
            q += "]";
            queries.set(queries.size() - 1, q);
            queryPeers.set(queryPeers.size() - 1, qp);
        }
    }


    /**
     * Kind 0 queries one user and kinds 1 and 3 query one channel. An empty name or any other kind
     * leaves both lists null, so nothing is queried.
     */
    public ProfilesTask(SessionManager owner, String name, int kind) {
        super(owner, SecondaryNetworkCore.getInstance());

        if (!ImageUtils.isEmpty(name)) {
            if (kind == 0) { // User
                userNames = new ArrayList<>();
                userNames.add(name);
            } else if ((kind == 1) || (kind == 3)) { // Channel
                channelNames = new ArrayList<>();
                channelNames.add(name);
            }
        }
    }

    public ProfilesTask(SessionManager owner, List<String> userNames, List<String> channelNames) {
        super(owner, SecondaryNetworkCore.getInstance());

        this.userNames = userNames;
        this.channelNames = channelNames;
    }

    /**
     * Splits contacts into user names (kind 0) and channel names (kinds 1 and 3) and ignores other
     * kinds. A list stays null if no contact of its kind appears.
     */
    public ProfilesTask(@NonNull SessionManager owner, @Nullable List<Contact> contactProfiles) {
        super(owner, SecondaryNetworkCore.getInstance());

        if (contactProfiles != null) {
            // Build channel and user lists to request
            for (Contact contact : contactProfiles) {
                int type = contact.getKind();
                if (type == 0) {
                    if (userNames == null) {
                        userNames = new ArrayList<>();
                    }
                    userNames.add(contact.getName());
                } else if ((type == 1) || (type == 3)) {
                    if (channelNames == null) {
                        channelNames = new ArrayList<>();
                    }
                    channelNames.add(contact.getName());
                }
            }
        }
    }

    @Override
    public final void cancel() {
        super.cancel();
        // Also disconnects the most recent TCP connection opened by openConnection, if any.
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public final void close() {
        if (session != null) {
            session.setAndWake();
        }
        super.close();
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection c = request.connection;
        if (c == null) {
            setError("no connection");
            return null;
        }

        ProfilesRequest r = (ProfilesRequest)request;
        byte[] body = r.requestBody;
        // The location session key is passed only when the target is not enabled. The packet is
        // signed only for a work account.
        Key lps = request.target.isEnabled() ? null : this.request.getSession().getSession();
        byte[] packet;
        // The same body goes out signed or unsigned depending on isSignedIn2, and lps is attached
        // in either case whenever it is non-null.
        if (this.request.isSignedIn2()) {
            packet = MessageEncoder.encodeSigned(true, body, name, c.getKey(), c.getRemote(), tag, null, null, lps, true);
        } else {
            packet = MessageEncoder.encodeUnsigned(true, body, name, c.getKey(), c.getRemote(), tag, null, lps, true);
        }

        return packet;
    }

    @Override
    protected final Connection openConnection(Request request) {
        connection = new TcpConnection();
        return connection;
    }

    @Override
    protected final void onResponse(Request request) {
        PacketParser parser = request.parser;
        // A missing packet or a non-zero packet type sets closing, which stops the dispatch of
        // further queries at the end of this method.
        if ((parser == null) || (parser.getPacketType() != 0)) {
            closing = true;
            setError("bad response");
        } else {
            List<Peer> parsed2 = null;
            try {
                ProfilesRequest r = (ProfilesRequest)request;

                // Sort contact list
                List<Peer> contacts = r.contacts;
                // The placeholders are sorted with the same comparator that addUniqueSorted
                // receives below, so each inserted profile keeps the list ordered.
                Collections.sort(contacts, Peer.comparator());

                JSONObject response = new JSONObject(parser.getBodyString());
                String err = response.optString("error", "");
                if (err.length() == 0) {
                    JSONArray users = response.optJSONArray("users");
                    JSONArray channels = response.optJSONArray("channels");

                    if (users != null) {
                        for (int i = 0; i < users.length(); i++) {
                            JSONObject user = users.optJSONObject(i);
                            if (user != null) {
                                String name = user.optString("user");
                                if (!ImageUtils.isEmpty(name)) {
                                    Peer profile = UserProfile.fromJson(user);
                                    if (profile != null) {
                                        profile.setTitle(name);

                                        // Insert found item keeping the order
                                        ListUtils.addUniqueSorted(Peer.comparator(), contacts, profile);

                                        if (parsed2 == null) {
                                            parsed2 = new ArrayList<>();
                                        }
                                        parsed2.add(profile);
                                    }
                                }
                            }
                        }
                    }

                    if (channels != null) {
                        for (int i = 0; i < channels.length(); i++) {
                            JSONObject channel = channels.optJSONObject(i);
                            if (channel != null) {
                                String name = channel.optString("channel");
                                if (!ImageUtils.isEmpty(name)) {
                                    Peer settings = ChannelSettings.fromJson(channel);
                                    if (settings != null) {
                                        settings.setTitle(name);

                                        // Insert found item keeping the order
                                        ListUtils.addUniqueSorted(Peer.comparator(), contacts, settings);

                                        if (parsed2 == null) {
                                            parsed2 = new ArrayList<>();
                                        }
                                        parsed2.add(settings);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A server error stops further dispatch, but notifyProfiles below still runs
                    // with the sorted placeholders and a null profile list.
                    closing = true;
                    setError(err);
                }

                notifyProfiles(parsed2, contacts, false, label);
            } catch (Throwable ex) {
                closing = true;
                setError("bad json: " + ex);
            }
        }

        // Only a reply handled without error releases the next queued query; any failure above
        // leaves the rest unsent.
        if (!closing) {
            dispatchNext();
        }
    }

    @Override
    protected final void onReadError(Request request) {
        // A read error still releases the next query, unlike a send error, so the remaining
        // batches continue after one lost reply.
        dispatchNext();
        setError("read error");
        super.onReadError(request);
    }

    @Override
    protected final void onSendError(Request request) {
        closing = true;
        setError("send error");
        super.onSendError(request);
    }

    @Override
    protected final void onStart() {
        Signal s = session;
        if (s != null) {
            request.getRoomsModel().awaitIdle(session);
            resolveProfiles(userNames, 0);
            resolveProfiles(channelNames, 1);
        }

        List<String> userNames = this.userNames;
        List<String> channelNames = this.channelNames;

        // Build a big query string
        List<String> queries = new ArrayList<>();
        List<List<Peer>> queryPeers = new ArrayList<>();

        // Add user names
        BooleanHolder affirmative = new BooleanHolder(true);
        buildNamesQuery(userNames, false, affirmative, queries, queryPeers);

        // Add channel names
        buildNamesQuery(channelNames, true, affirmative, queries, queryPeers);

        // Clean up
        if (queries.size() > 1) {
            // Drops a trailing empty fragment only when another fragment remains, so a lone empty
            // query survives and becomes a bare get_metadata command below.
            String lastQuery = queries.get(queries.size() - 1);
            if ((lastQuery == null) || (lastQuery.length() == 0)) {
                queries.remove(queries.size() - 1);
                queryPeers.remove(queryPeers.size() - 1);
            }
        }

        // Enqueue
        pendingRequests = null;
        // Requests are built only when every query has a peer list and the session has an
        // endpoint. Otherwise pendingRequests stays null and dispatchNext sends nothing.
        if ((queries.size() != 0) && (queryPeers.size() >= queries.size())) {
            ProxyEndpoint pep = request.getSession().getEndpoint();
            ProxyEndpoint cep = AppGlobals.getActiveConfig().getDefaultServer();
            if (pep != null) {
                pendingRequests = new ArrayList<>();
                for (int i = 0; i < queries.size(); i++) {
                    String query = queries.get(i);
                    // Wraps each fragment into a full command, so "users":["a"] becomes
                    // {"command":"get_metadata","users":["a"]}.
                    String urlEnc = ((query != null) && (query.length() > 0)) ? "{\"command\":\"get_metadata\"," + query : "{\"command\":\"get_metadata\"";
                    String json = urlEnc + "}";
                    ProfilesRequest r = new ProfilesRequest();
                    // Each target is built from the default server plus the session endpoint's
                    // enabled flag and description.
                    r.target = new ProxyEndpoint(cep, pep.isEnabled(), pep.getDescription());
                    r.requestBody = StringUtils.toUtf8Bytes(json);
                    r.contacts = queryPeers.get(i);
                    pendingRequests.add(r);
                }
            }
        }

        dispatchNext();
    }

    @Override
    protected final int getTimeout() {
        return 5000;
    }

    private Signal session;

    /**
     * Moves the oldest pending request onto the sender list, and does nothing when the queue is
     * empty or was never built. It is synchronized because onStart and the reply and error hooks
     * all call it.
     */
    private synchronized void dispatchNext() {
        SenderList entries = this.entries;
        List<Request> pendingRequests = this.pendingRequests;
        if ((entries != null) && (pendingRequests != null) && (pendingRequests.size() > 0)) {
            entries.add((ProfilesRequest) pendingRequests.remove(0));
        }
    }

    /**
     * Removes each name that the ready cache resolves from the given list in place, so that name
     * is not queried, and reports the found profiles with cache set to true. The index advances
     * only when nothing was removed, and the list must support removal. With no ready cache the
     * list is left untouched.
     */
    private void resolveProfiles(List<String> names, int kind) {
        if (names == null) {
            return;
        }
        ProfileCache cache = request.getRoomsModel();
        if ((cache != null) && cache.isReady()) {
            List<Peer> resolved = null;
            for (int i = 0; i < names.size();) {
                String name = names.get(i);
                Peer profile = cache.getProfile(name, label, kind);
                if (profile != null) {
                    names.remove(i);
                    if (resolved == null) {
                        resolved = new ArrayList<>();
                    }
                    resolved.add(profile);
                } else {
                    i++;
                }
            }

            if (resolved != null) {
                notifyProfiles(resolved, null, true, label);
            }
        }
    }

    private void setError(String err) {
        // Only the first error is stored and logged; later errors are ignored.
        if (error == null) {
            error = err;
            Log2.logError("(PROFILES) Failed to get profiles (" + err + ")");
        }
    }

    private List<String> userNames;
    private List<String> channelNames;
    private ArrayList<Request> pendingRequests;
    private TcpConnection connection;
    private String error;

    /**
     * Profiles holds the newly found entries. Ordered holds the full sorted list for one query, or
     * null for cache hits, and cache tells the SessionManager where the entries came from.
     */
    protected void notifyProfiles(@Nullable List<Peer> profiles, @Nullable List<Peer> ordered, boolean cache, @Nullable String label) {
        request.updateChannels(profiles, ordered, cache, label);
    }
}
