package app.chat;

import app.core2.ArrayList2;

import java.util.List;

final class BlockContactRequest extends SignUpClickListener {
    public BlockContactRequest(SessionManager controller, List<String> names) {
        super(controller);
        // Builds the block_contact commands from the names and starts them at once in the
        // constructor.
        commands = (ArrayList2) buildCommands("block_contact", names);
        start();
    }
}
