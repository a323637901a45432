/*
 * Wraps one of two callbacks as an Action, choosing between them by the integer mode stored with
 * the target object.
 */
package app.chat;

import com.seldezo.ui.SeldezoActivityBase;

import app.settings2.Action;

public final class DispatchAction implements Action {
	public final Object target;
	public final int mode;

	public DispatchAction(Object target, int mode) {
		this.mode = mode;
		this.target = target;
	}
	
	@Override
	public final void run() {
		// Mode 0 treats the target as a SessionManager. Any other mode treats it as a
		// SeldezoActivityBase, so the target's type must match the mode.
		switch (mode) {
		case 0:
			SessionManager.onScheduledAction((SessionManager) target);
			break;
		default:
			SeldezoActivityBase.recreateOnThemeChange((SeldezoActivityBase) target);
			break;
		}
	}
}
