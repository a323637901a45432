/*
 * Callback pair for a ready notice and a closed notice.
 */
package app.chat;

public interface StatusCallback {
	void onReady();
	
	void onClosed();
}
