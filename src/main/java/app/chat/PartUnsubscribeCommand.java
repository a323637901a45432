package app.chat;

import app.core2.ArrayList2;
import app.util2.BooleanHolder;
import app.util2.StringUtils;

import java.util.List;

/**
 * Sends the part_unsubscribe command and waits for the acknowledgement.
 */
public final class PartUnsubscribeCommand extends SubscribeTask2 {

	/**
	 * Sends the part_unsubscribe command and waits for the acknowledgement.
	 * @param controller - The client controller.
	 * @param ids - The ids to send in the ignore list.
	 */
	public PartUnsubscribeCommand(SessionManager controller, List<String> ids) {
		super(controller);

		ArrayList2 lines = new ArrayList2();
		SubscribeTask2.appendToChunks(ids, "ignore_list", new BooleanHolder(true), lines, true);
		// A trailing empty chunk is dropped only when there are several. A single empty chunk
		// still sends a bare part_unsubscribe.
		if (lines.size() > 1) {
			StringBuffer tail = (StringBuffer)lines.get(lines.size() - 1);
			if ((tail == null) || (tail.length() == 0))
				lines.remove(lines.size() - 1);
		}
		ArrayList2 out;
		// With no chunks at all, commands is left null.
		if (lines.size() == 0)
			out = null;
		else {
			out = new ArrayList2();
			for (int i = 0; i < lines.size(); i++) {
				StringBuilder buf = new StringBuilder();
				buf.append("{\"");
				buf.append("command");
				buf.append("\":\"");
				buf.append("part_unsubscribe");
				buf.append("\"");
				StringBuffer sb = (StringBuffer)lines.get(i);
				// A null or empty chunk gives a command with no fields besides "command".
				if ((sb != null) && (sb.length() > 0))
					buf.append(",").append(sb);
				buf.append("}");
				out.add(StringUtils.toUtf8Bytes(buf.toString()));
			}
		}
		pendingChunks = out;
		sendNextChunk();
	}

	/** Set when the server refused a part or a part could not be sent. */
	public boolean error;

	@Override
	protected final void logFailure(Request request, String message) {
		error = true;
		super.logFailure(request, message);
	}

	@Override
	protected final int getTimeout() {
		return 5000;
	}
}
