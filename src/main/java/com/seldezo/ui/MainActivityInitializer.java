/*
 * Kotlin Function0 that, when invoked, dismisses the activity's current dialog, stores a newly
 * created EmergencyCountdownDialog as its current dialog and returns Unit.
 */
package com.seldezo.ui;

public final class MainActivityInitializer implements kotlin.jvm.functions.Function0 {

	public MainActivityInitializer(MainActivity activity) {
		this.activity = activity;
	}


	@Override
	public final Object invoke() {
		SeldezoActivityBase activity = this.activity;
		activity.dismissCurrentDialog();
		activity.currentDialog = new EmergencyCountdownDialog().createDialog(activity, null);
		return kotlin.Unit.INSTANCE;
	}


	/**
	 * Activity, в которой показывается диалог.
	 */
	public final MainActivity activity;

}
