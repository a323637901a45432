/*
 * Kotlin callback that takes an integer code and posts it to the profile activity's UI handler as
 * a kind-1 DispatchRunnable3, which calls the password-error handler there.
 */
package com.seldezo.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProfileChangeHandler implements Function1 {

    public final ProfileActivity profile;

    @Override
    public final Object invoke(Object p1) {
        this.profile.uiHandler.post(new DispatchRunnable3(this.profile, (Integer) p1, 1));
        return Unit.INSTANCE;
    }

    public ProfileChangeHandler(ProfileActivity profile) {
        this.profile = profile;
    }
}
