/*
 * Callback with a single no-argument completion method, onDone.
 */
package app.account;

public interface Listener {
	void onDone();
}
