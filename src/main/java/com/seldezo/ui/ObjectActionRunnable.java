/*
 * Runnable that picks an action by type: 0 finishes the task's activity if it is still alive, 1
 * shows the keyboard for a ClearButtonEditText, and any other value reports a feedback failure to
 * ReportProblemActivity. The target must match the type.
 */
package com.seldezo.ui;

public final class ObjectActionRunnable implements Runnable {
	public ObjectActionRunnable(Object target, int type) {
		this.type = type;
		this.target = target;
	}

	@Override
	public final void run() {
		switch (this.type) {
			case 0:
				final ChannelAdminListTask activity = (ChannelAdminListTask) this.target;
				if (activity.activity.isAlive()) {
					activity.activity.finish();
				}
				break;
			case 1:
				ClearButtonEditText editText = (ClearButtonEditText) this.target;
				KeyboardUtils.showKeyboard(editText);
				break;
			default:
				ReportProblemActivity.onFeedbackFailed((ReportProblemActivity) this.target);
		}
	}

	public final int type;
	public final Object target;
}
