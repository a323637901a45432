/*
 * Shows the profile screen's check-path button only while the typed path is non-empty and differs
 * from the current path, re-evaluating on every text change.
 */
package com.seldezo.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

final class ProfilePathWatcher implements TextWatcher {
    final ProfileActivity profileActivity;

    public final void afterTextChanged(Editable text) {
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        // Nothing happens while ProfileActivity has no button. Empty text, or text equal to the
        // current path, hides it.
        if (ProfileActivity.getCheckPathButton(this.profileActivity) == null) {
            return;
        }
        boolean visible = true;
        if (text.length() == 0 || ProfileActivity.isCurrentPath(this.profileActivity, text.toString())) {
            visible = false;
        }
        ProfileActivity.getCheckPathButton(this.profileActivity).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    ProfilePathWatcher(ProfileActivity profileActivity) {
        this.profileActivity = profileActivity;
    }
}
