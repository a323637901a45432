/*
 * Runs one deferred UI action chosen by kind. 0 shows the keyboard for an AddContactActivity's
 * search field, 1 shows a ReportActivity's success state, and any other value ends a
 * ShiftManager's shift. target must have the matching type.
 */
package com.seldezo.ui;

import account.ShiftManager;

public final class DispatchRunnable6 implements Runnable {

	public DispatchRunnable6(Object activity, int val)
	{
		this.kind = val;
		this.target = activity;
	}


	public final Object target;
	public final int kind;

	@Override
	public final void run()
	{
		switch(this.kind)
		{
			case 0:
				KeyboardUtils.showKeyboard(((AddContactActivity)target).searchField);
				return;
			case 1:
				ReportActivity.showReportSuccess(((ReportActivity)target));
				return;
			default:
				ShiftManager.endShiftAutomatically((ShiftManager)target);
		}
	}
}
