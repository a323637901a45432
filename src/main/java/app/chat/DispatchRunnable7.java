/*
 * Lets one Runnable class forward an account to either of two SessionManager handlers, chosen by
 * the stored mode.
 */
package app.chat;

import accounts.Account2;

public final class DispatchRunnable7 implements Runnable {
	public final int mode;
	public final SessionManager controller;
	public final Account2 account;
	
	public DispatchRunnable7(SessionManager controller, Account2 account, int mode) {
		this.mode = mode;
		this.controller = controller;
		this.account = account;
	}
	
	@Override
	public final void run() {
		// Mode 0 reports the account as changed. Every other mode reports it as updated.
		switch (mode) {
		case 0:
			SessionManager.onAccountChanged(controller, account);
			break;
		default:
			SessionManager.onAccountUpdated(controller, account);
			break;
		}
	}
}
