/*
 * Copies the profile name field into the profile as the user types, but only in mode 7 and while
 * an edited profile exists. The trimmed text becomes the contact's name, and the edited profile's
 * title is then set from that stored name. The before-change and on-change callbacks do nothing.
 */
package com.seldezo.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class ProfileNameWatcher implements TextWatcher {
    final ProfileActivity activity;

    ProfileNameWatcher(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        if (ProfileActivity.getMode(this.activity) == 7 && ProfileActivity.getEditedProfile(this.activity) != null) {
            ProfileActivity.getContact(this.activity).setName(editable.toString().trim());
            ProfileActivity.getEditedProfile(this.activity).setTitle(ProfileActivity.getContact(this.activity).getName());
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
