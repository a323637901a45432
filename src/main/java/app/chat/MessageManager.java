package app.chat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The voice message coordinator of a client: the outgoing message being sent and the incoming
 * messages being received, keyed by their message id.
 *
 * First cut: the members SessionManager calls; the callers in OutgoingMessage, IncomingMessage and
 * the dispatch tasks are not written yet.
 */
public class MessageManager {
    final SessionManager client;
    private final Map<Integer, PacketSink> incoming = new ConcurrentHashMap<>();
    private final AtomicInteger messageIds = new AtomicInteger();

    /**
     * Takes the audio packets of one incoming message.
     */
    public interface PacketSink {
        void receivePacket(int index, byte[] payload);
    }

    public MessageManager(SessionManager client) {
        this.client = client;
    }

    static SessionManager getContext(MessageManager manager) {
        return manager.client;
    }

    /**
     * The id of the next text message this client sends ("id" in text_message and
     * channel_text_message).
     */
    public int nextMessageId() {
        return messageIds.incrementAndGet();
    }

    public void register(int messageId, PacketSink sink) {
        incoming.put(messageId, sink);
    }

    public void unregister(int messageId) {
        incoming.remove(messageId);
    }

    /**
     * A binary packet from the server (packet type 1): hands it to the incoming message with that
     * id; packets of a message that is not (or no longer) received are dropped.
     */
    public void onData(int messageId, int packetId, byte[] data) {
        PacketSink sink = incoming.get(messageId);
        if (sink != null) {
            sink.receivePacket(packetId, data);
        } else {
            Log2.logDebug("(MSG) Data for unknown message " + messageId + ", packet " + packetId);
        }
    }
}
