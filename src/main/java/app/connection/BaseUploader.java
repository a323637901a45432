package app.connection;

import app.ui.ProxyEndpoint;

/**
 * A send the relay keeps going until it is done or expires: keyed by the client id, with the
 * request id a reply must carry and the listener that hears the outcome.
 */
abstract class BaseUploader extends NamedEndpoint {
    BaseUploader(StreamListener listener, String clientId, String requestId) {
        super(listener, clientId, requestId);
    }

    /** True once the send has failed or used up its resends without an answer. */
    public abstract boolean canSendNext();

    public abstract void prepare(int milliseconds, byte[] data, ProxyEndpoint[] endpointSink, MessageStream endpoint,
            PacketStream stream, boolean isWrite, boolean checkTimeout);

    public abstract void markDone();

    public abstract void sendChunk();
}
