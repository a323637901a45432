package app.chat;

import com.seldezo.ui.ClientHolder;

public final class ChatProvider {

    /**
     * Returns whatever client ClientHolder currently holds.
     */
    public static SessionManager getChat() {
        return ClientHolder.getClient();
    }

    /** The client, under the name the boot start reads its sign-in state from. */
    public static SessionManager getEngine() {
        return getChat();
    }

}
