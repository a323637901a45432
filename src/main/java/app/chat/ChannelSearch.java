/*
 * Fetches channels over HTTP and turns the JSON reply into Channel2 objects for a subclass.
 * searchChannels clears the three status flags, registers a callback on a new HttpClient and
 * issues the GET. The callback then calls onChannelsFailed on every failure path and
 * onChannelsReceived on success, setting the flags that the getters expose. The flags belong to
 * the latest search, so they are meaningful only after a callback has fired, and each new search
 * resets them.
 */
package app.chat;

import android.os.SystemClock;

import app.channel.Channel2;

import app.connection.HttpClient;
import app.connection.Network;
import app.connection.TransferCallback;

import app.contacts.model.ChannelType;

import app.core.StringUtils;

import app.core2.ArrayList2;
import app.core2.ImageUtils;

import app.profile2.ChannelSettings;

import app.util2.SortedObjectList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ChannelSearch {
    private boolean failed;
    /**
     * badResponse is set only when the reply is not valid JSON, and timedOut only when the error
     * message mentions a timeout. Every failure also sets failed.
     */
    private boolean badResponse;
    private boolean timedOut;

    public abstract void onChannelsReceived(ChannelSearch search, SortedObjectList channels);

    public abstract void onChannelsFailed(ChannelSearch search, String query);

    public final void searchChannels(final String query) {
        failed = false;
        badResponse = false;
        timedOut = false;
        // start supplies the elapsed time shown in every log line of this search.
        final long start = SystemClock.elapsedRealtime();
        HttpClient client = new HttpClient();
        final Network network = client;
        client.register(new TransferCallback() {
            @Override
            public final void onData(Network source, byte[][] data) {
                // The callback unregisters itself on entry, both here and on the error path.
                network.register(null);
                if (data == null) {
                    failed = true;
                    Log2.logError("(SEARCH) Received null channels response in " + (SystemClock.elapsedRealtime() - start) + " ms");
                    onChannelsFailed(ChannelSearch.this, query);
                    return;
                }
                String responseStr = StringUtils.decodeToString(data);
                // A null decode is treated as empty text. That text then fails JSON parsing and
                // counts as a bad response.
                if (responseStr == null) {
                    responseStr = "";
                }
                JSONObject json;
                try {
                    json = new JSONObject(responseStr);
                } catch (Throwable th) {
                    failed = true;
                    badResponse = true;
                    Log2.logError("(SEARCH) Received bad channels json " + (SystemClock.elapsedRealtime() - start) + " ms");
                    onChannelsFailed(ChannelSearch.this, query);
                    return;
                }
                try {
                    String error = json.optString("error");
                    // A non-empty error field fails the search even if channel data is also
                    // present.
                    if (!error.equals("")) {
                        failed = true;
                        Log2.logError("(SEARCH) Failed to get channels in " + (SystemClock.elapsedRealtime() - start) + " ms (" + error + ")");
                        onChannelsFailed(ChannelSearch.this, query);
                        return;
                    }
                    ArrayList2 channels = new ArrayList2();
                    // channel_list, subscribers and owner are required, and getJSONArray throws
                    // when any of them is missing, which lands in the catch below. The remaining
                    // arrays are optional, and each field falls back to its own default.
                    JSONArray array = json.getJSONArray("channel_list");
                    JSONArray subscribersArray = json.getJSONArray("subscribers");
                    JSONArray ownerArray = json.getJSONArray("owner");
                    JSONArray typeArray = json.optJSONArray("channel_options");
                    JSONArray descriptionArray = json.optJSONArray("channel_description");
                    JSONArray onlineArray = json.optJSONArray("channel_online");
                    JSONArray thumbArray = json.optJSONArray("channel_thumbs");
                    JSONArray tsArray = json.optJSONArray("channel_profile_ts");
                    JSONArray tiArray = json.optJSONArray("channel_profile_ti");
                    // All arrays are read in parallel by index i. An empty name is skipped but i
                    // still advances, so later names stay aligned with their counts. A subscribers
                    // or owner array shorter than the name list throws and fails the whole search.
                    for (int i = 0; i < array.length(); i++) {
                        String name = array.optString(i, null);
                        if (!ImageUtils.isEmpty(name)) {
                            Channel2 channel = new Channel2(name);
                            ChannelSettings settings = (ChannelSettings) channel.getStore();
                            ChannelType type = getChannelTypeFromOptions(typeArray != null ? typeArray.optInt(i) : 0);
                            channel.setChannelType(type);
                            channel.setDescription(descriptionArray != null ? descriptionArray.optString(i) : null);
                            channel.setPasswordProtected(typeArray != null ? isPasswordProtectedFromOptions(typeArray.optInt(i)) : false);
                            channel.setSubscriberCount(subscribersArray.getInt(i));
                            channel.setOwner(ownerArray.getString(i));
                            channel.setOnlineCount(onlineArray != null ? onlineArray.optInt(i) : 0);
                            if (settings != null) {
                                settings.setType(type);
                                settings.setPath(channel.getDescription());
                                settings.setHasPassword(channel.isPasswordProtected());
                                settings.setDescription(thumbArray != null ? thumbArray.optString(i) : null);
                                settings.setCreatedAt(tiArray != null ? tiArray.optLong(i, 0) : 0);
                                long ts = tsArray != null ? tsArray.optLong(i, 0) : 0;
                                // A missing, zero or negative profile timestamp is stored as 2.
                                // For example, an absent tsArray gives 0, which becomes 2.
                                if (ts < 1) {
                                    ts = 2;
                                }
                                settings.setTimestamp(ts);
                            }
                            channel.setSyncStamp(0);
                            channels.add(channel);
                        }
                    }
                    Log2.logInfo("(SEARCH) Received " + channels.size() + " channels in " + (SystemClock.elapsedRealtime() - start) + " ms");
                    onChannelsReceived(ChannelSearch.this, channels);
                } catch (Throwable th2) {
                    failed = true;
                    Log2.logError("(SEARCH) Received invalid channels in " + (SystemClock.elapsedRealtime() - start) + " ms (" + responseStr + ")");
                    onChannelsFailed(ChannelSearch.this, query);
                }
            }

            @Override
            public final void onError(Network source, int error, String message) {
                network.register(null);
                failed = true;
                // timedOut is true only if the message contains "timeout" in any letter case.
                // Other transport errors leave it false.
                timedOut = app.util2.StringUtils.indexOfIgnoreCase(message, "timeout") != -1;
                Log2.logError("(SEARCH) Failed to receive channels in " + (SystemClock.elapsedRealtime() - start) + " ms (" + error + "; " + message + ")");
                onChannelsFailed(ChannelSearch.this, query);
            }
        });
        client.setLimit(20000);
        Log2.logInfo("(SEARCH) Looking for channels [" + query + "]");
        // The query is passed to get unchanged, and the reply arrives later through the callback
        // above rather than from this call.
        client.get(query, null, true, true, null);
    }

    // Maps the option bits of a search result to the channel type
    private ChannelType getChannelTypeFromOptions(int options) {
        // Bits are checked in order of precedence: 0x40, then 4, then 2. Options 6 map to
        // PROTECTED because 4 is tested before 2, and 0 maps to OPEN. Bit 1 is ignored here and
        // read separately as the password flag, so 0x41 is PROTECTED_PLUS with a password.
        if ((options & 0x40) != 0) {
            return ChannelType.PROTECTED_PLUS;
        } else if ((options & 4) != 0) {
            return ChannelType.PROTECTED;
        } else if ((options & 2) != 0) {
            return ChannelType.BROADCAST;
        }
        return ChannelType.OPEN;
    }

    private boolean isPasswordProtectedFromOptions(int options) {
        return (options & 1) != 0;
    }

    public final boolean getFailed() {
        return this.failed;
    }

    public final boolean getBadResponse() {
        return this.badResponse;
    }

    public final boolean getTimedOut() {
        return this.timedOut;
    }
}
