package app.chat;

/**
 * Hears how sending an alert or a channel message went (MessageSender).
 */
public interface ChatCallbacksInterface {
    void onSent(int recipients);

    void onFailure(boolean retry);
}
