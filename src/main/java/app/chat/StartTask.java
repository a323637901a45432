/*
 * Runnable that calls SessionManager.start with the client, name and value. The three boolean
 * flags are always true, as set by the sole constructor.
 */
package app.chat;

/**
 * 开始任务
 */
public final class StartTask implements Runnable {

	public StartTask(SessionManager client, String name, String value) {
		this.client = client;
		this.name = name;
		this.first = true;
		this.value = value;
		this.second = true;
		this.third = true;
	}

	@Override
	public final void run() {
		SessionManager.start(client, name, first, value, second, third);
	}

	public final SessionManager client;
	public final boolean first;
	public final boolean second;
	public final boolean third;
	public final String name;
	public final String value;
}
