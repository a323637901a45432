/*
 * Sends "subscribe" commands for a contact to the server, one JSON chunk per request. It also
 * offers static helpers that split long name lists into chunks under 64 KiB. Chunks wait in
 * pendingChunks, and sendNextChunk moves the first one into the inherited entries as a
 * PendingChunk. Each accepted answer runs onSubscribed and then queues the next chunk. Any failure
 * sets closing and leaves the remaining chunks unsent.
 */
package app.chat;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.channel.Channel2;
import app.connection.Connection;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.contacts.model.Contact;
import app.contacts.model.RoleFlag;
import app.core2.ArrayList2;
import app.core2.ImageUtils;
import app.ui.AppGlobals;
import app.util2.BooleanHolder;
import app.util2.SortedObjectList;
import app.util2.StringUtils;

import org.json.JSONObject;

import java.util.List;

public class SubscribeTask2 extends SendWorker {
    protected static final class PendingChunk extends Request {
        public byte[] payload;
    }

    /**
     * Waiting byte-array chunks, taken from the front so they go out in order. The protected
     * constructor leaves this null, and sendNextChunk then queues nothing.
     */
    protected ArrayList2 pendingChunks;

    protected SubscribeTask2(SessionManager appController) {
        super(appController);
        this.pendingChunks = null;
    }

    /**
     * Builds at most one chunk, only for contact kinds 0, 1 and 3, and queues it at once. A
     * private contact gets {"command":"subscribe","final_part":true, plus optional
     * "read_only":true and "status_only":true from the RoleFlag masks in flags, and
     * "channels":[name]}. Other contacts use the list key "users" for a guest and "awaiting_auth"
     * otherwise. A Channel2 with a password hash sends [name,hash] as the single list element.
     */
    public SubscribeTask2(SessionManager appController, Contact contact, int flags) {
        super(appController);
        byte[] chunk = null;
        String authorization = null;
        this.pendingChunks = null;
        this.pendingChunks = new ArrayList2();
        if (contact != null) {
            int kind = contact.getKind();
            if (kind == 0 || kind == 1 || kind == 3) {
                StringBuilder sb = new StringBuilder();
                sb.append("{\"").append("command").append("\":\"");
                sb.append("subscribe").append("\",\"");
                sb.append("final_part").append("\":true,\"");
                if (contact.isPrivate()) {
                    boolean hasRestriction = (RoleFlag.ROLE_RONLY.getMask() & flags) != 0;
                    if (hasRestriction) {
                        sb.append("read_only").append("\":true,\"");
                    }
                    hasRestriction = (RoleFlag.ROLE_SONLY.getMask() & flags) != 0;
                    if (hasRestriction) {
                        sb.append("status_only").append("\":true,\"");
                    }
                    sb.append("channels").append("\":[");
                } else {
                    sb.append(contact.isGuest() ? "users" : "awaiting_auth").append("\":[");
                }
                if (contact instanceof Channel2) {
                    authorization = ((Channel2) contact).getPasswordHash();
                }
                if (!ImageUtils.isEmpty(authorization)) {
                    sb.append("[");
                    sb.append(JSONObject.quote(contact.getName()));
                    sb.append(",");
                    sb.append(JSONObject.quote(authorization));
                    sb.append("]]}");
                } else {
                    sb.append(JSONObject.quote(contact.getName()));
                    sb.append("]}");
                }
                chunk = StringUtils.toUtf8Bytes(sb.toString());
            }
            if (chunk != null) {
                this.pendingChunks.add(chunk);
                // Private contacts get priority 6 and a contact event as soon as the chunk is
                // built, before any answer arrives.
                if (contact.isPrivate()) {
                    contact.setPriority(6);
                    if (appController != null) {
                        appController.sendContactEvent(contact);
                    }
                }
            }
        }
        // With no contact, or an unsupported kind, pendingChunks stays empty and nothing is
        // queued.
        this.sendNextChunk();
    }

    @Override
    protected final byte[] buildPayload(@NonNull Request request) {
        Connection connection = request.connection;
        if (connection == null) {
            this.logFailure(request, "can't create connection");
            return null;
        }
        // TLS sessions send the chunk unsigned; otherwise the session key signs it, and without a
        // key nothing is sent.
        if (this.request.getSession().isUseTls()) {
            PendingChunk chunk = (PendingChunk) request;
            return MessageEncoder.encodeUnsigned(false, chunk.payload, this.name,
                    connection.getKey(), connection.getRemote(), this.tag, null, null, false);
        }
        app.crypto.Key key = this.request.getSession().getSession();
        if (key != null) {
            PendingChunk chunk = (PendingChunk) request;
            return MessageEncoder.encodeSigned(false, chunk.payload, this.name,
                    connection.getKey(), connection.getRemote(), this.tag, null, null, key, false);
        }
        this.logFailure(request, "can't encrypt data");
        return null;
    }

    @Override
    protected final void onResponse(Request request) {
        PacketParser parser = request.parser;
        // Cleared first, then set again only on the failure paths below.
        request.failed = false;
        if (parser != null && parser.getPacketType() == 0) {
            try {
                JSONObject response = new JSONObject(parser.getBodyString());
                String error = response.optString("error", "");
                // An empty or missing error counts as success and moves on to the next chunk.
                if (ImageUtils.isEmpty(error)) {
                    this.onSubscribed(request);
                    this.sendNextChunk();
                    return;
                }
                this.logFailure(request, error);
            } catch (Throwable t) {
                this.logFailure(request, t.getClass().getName() + "; " + t.getMessage());
            }
        } else {
            this.logFailure(request, "unrecognized response");
        }
        // Every failure path ends here, so the remaining chunks are never queued.
        this.closing = true;
        request.failed = true;
    }

    /**
     * Builds the commands of a list edit, {"command":..., "name":listName, addKey:[...],
     * removeKey:[...]}, going on in a new command before one would pass 64 KiB. Items are names
     * (quoted) or JSON objects; listName is left out when null. Null when both lists are empty.
     */
    static SortedObjectList buildCommands(String command, @Nullable String listName, String addKey, String removeKey,
            @Nullable List<?> added, @Nullable List<?> removed) {
        ArrayList2 commands = new ArrayList2();
        String head = "{\"command\":" + JSONObject.quote(command)
                + (listName != null ? ",\"name\":" + JSONObject.quote(listName) : "");
        StringBuilder chunk = new StringBuilder(head);
        // Two passes put the added list under addKey and then the removed list under removeKey, in
        // the same command while room allows.
        for (int pass = 0; pass < 2; pass++) {
            List<?> items = (pass == 0) ? added : removed;
            if (items == null) {
                continue;
            }
            String key = (pass == 0) ? addKey : removeKey;
            boolean open = false;
            for (Object item : items) {
                String value = (item instanceof String) ? JSONObject.quote((String) item) : String.valueOf(item);
                // The 3 leaves room for a separator and the closing "]}". A split happens only
                // once the current list holds an item, so a single oversized item still goes out
                // whole. Example: a 65530-char chunk plus a 4-char value gives 65537 > 65536, so
                // the chunk is closed with "]}" and the value starts a new command under the same
                // key.
                if (open && chunk.length() + value.length() + 3 > 65536) {
                    commands.add(StringUtils.toUtf8Bytes(chunk.append("]}").toString()));
                    chunk = new StringBuilder(head);
                    open = false;
                }
                // The first item of a list, or the first item after a split, opens the key; later
                // items add a comma.
                chunk.append(open ? "," : ",\"" + key + "\":[");
                open = true;
                chunk.append(value);
            }
            if (open) {
                chunk.append("]");
            }
        }
        // The last command is kept only if it grew past the head, so null or empty lists on both
        // sides return null.
        if (chunk.length() > head.length()) {
            commands.add(StringUtils.toUtf8Bytes(chunk.append("}").toString()));
        }
        return commands.isEmpty() ? null : commands;
    }

    /**
     * Adds the names to the chunks as a "key":[...] list, going on in a new chunk before one would
     * pass 64 KiB. newChunk set: the list starts in a chunk of its own (it is cleared then);
     * closeList: the last list is closed. No names with newChunk set leave one empty chunk.
     */
    static void appendToChunks(List<String> names, String key, BooleanHolder newChunk, ArrayList2 chunks, boolean closeList) {
        // Continues the last chunk unless newChunk is set or there are no chunks yet.
        StringBuffer chunk = null;
        if (!newChunk.getFlag() && !chunks.isEmpty()) {
            chunk = (StringBuffer) chunks.get(chunks.size() - 1);
        }
        if (chunk == null) {
            chunk = new StringBuffer();
            chunks.add(chunk);
        }
        // Cleared here, so the next call continues in the same chunk.
        newChunk.setFlag(false);
        boolean open = false;
        if (names != null) {
            for (String name : names) {
                String quoted = JSONObject.quote(name);
                // Uses the same 64 KiB check as buildCommands. The full chunk's list is closed
                // with "]", and the remaining names go into a new chunk under the same key. Chunks
                // hold bare fields with no outer braces.
                if (open && chunk.length() + quoted.length() + 3 > 65536) {
                    chunk.append("]");
                    chunk = new StringBuffer();
                    chunks.add(chunk);
                    open = false;
                }
                if (open) {
                    chunk.append(",");
                } else {
                    // A comma separates this list from fields already in the chunk.
                    if (chunk.length() > 0) {
                        chunk.append(",");
                    }
                    chunk.append("\"").append(key).append("\":[");
                    open = true;
                }
                chunk.append(quoted);
            }
        }
        // With closeList false, the last list is left open for the caller to close.
        if (open && closeList) {
            chunk.append("]");
        }
    }

    /**
     * Queues only the first waiting chunk and resets closing and completed for it. Nothing happens
     * when entries or pendingChunks is null or empty.
     */
    protected final void sendNextChunk() {
        if (this.entries != null) {
            if (this.pendingChunks != null) {
                if (this.pendingChunks.size() > 0) {
                    PendingChunk chunk = new PendingChunk();
                    chunk.payload = (byte[]) this.pendingChunks.get(0);
                    this.pendingChunks.remove(0);
                    this.entries.add(chunk);
                    this.closing = false;
                    this.completed = false;
                }
            }
        }
    }

    @Override
    protected final Connection openConnection(Request request) {
        return createMessage(0);
    }

    @Override
    protected int getTimeout() {
        return 5000;
    }

    @Override
    protected void onReadError(Request request) {
        // Read and send errors, like a refused answer, mark the request failed and stop further
        // chunks before the base's handling runs.
        this.closing = true;
        request.failed = true;
        this.logFailure(request, "read error");
        super.onReadError(request);
    }

    @Override
    protected void onSendError(Request request) {
        this.closing = true;
        request.failed = true;
        this.logFailure(request, "send error");
        super.onSendError(request);
    }

    /**
     * Hook run after each chunk the server accepts, before the next chunk is queued; it does
     * nothing here.
     */
    protected void onSubscribed(Request request) {
    }

    /**
     * The logged time is the milliseconds elapsed since request.startTime, measured with
     * elapsedRealtime.
     */
    protected void logFailure(Request request, String message) {
        AppGlobals.getLogSink().info("(SUBSCRIBE)"
                + " Failed in " + (SystemClock.elapsedRealtime() - request.startTime)
                + " ms (" + message + ")");
    }
}
