package app.chat;

/** Listener that forwards status changes to the session. */
final class ChatCallbacks implements StatusListener {
	final SessionManager chat;
	
	ChatCallbacks(SessionManager chat) {
		this.chat = chat;
	}

	/**
	 * The new enabled value is ignored; any change shows the error alert.
	 */
	@Override
	public final void onEnabledChanged(boolean isEnabled) {
		chat.showErrorAlert();
	}

	/**
	 * The mode value is ignored; any change clears presence.
	 */
	@Override
	public final void onModeChanged(int mode) {
		chat.clearPresence();
	}
}
