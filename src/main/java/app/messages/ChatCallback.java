/*
 * Receives chat items, their data, and refresh, clear and completion signals.
 */
package app.messages;

public interface ChatCallback {
    void onItem(ChatItem item);

    void onData(ChatItem item, byte[] data, boolean videoSupported, String extraList);

    void onRefresh();

    void onClear();

    void onComplete();
}
