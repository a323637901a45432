package app.chat;

import com.seldezo.ui.ClientHolder;

public final class ChatProvider {

    /**
     * Returns whatever client ClientHolder currently holds.
     */
    public static SessionManager getChat() {
        return ClientHolder.getClient();
    }

}
