/*
 * Injection component that sets a StartShiftProfile's logger from ProviderFactory.provide().
 */
package com.seldezo.ui;

import com.seldezo.ui.shareddevicesplugin.StartShiftProfile;

import app.core2.ProviderFactory;

/**
 * Внедряет зависимости в StartShiftProfile.
 */
final class StartShiftProfileUpdater extends SeldezoComponent2 {

	@Override
	public final void inject(StartShiftProfile profile) {
		profile.logger = ProviderFactory.provide();
	}

}
