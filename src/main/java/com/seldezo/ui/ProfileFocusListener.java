/*
 * Passes each focus change of the watched view to the profile activity's password focus handler,
 * with whether focus was gained.
 */
package com.seldezo.ui;

import android.view.View;

public final class ProfileFocusListener implements View.OnFocusChangeListener {

    public final ProfileActivity profile;

    @Override
    public final void onFocusChange(View v, boolean focused) {
        ProfileActivity.onPasswordFocusChanged(this.profile, focused);
    }

    public ProfileFocusListener(ProfileActivity profile) {
        this.profile = profile;
    }
}
