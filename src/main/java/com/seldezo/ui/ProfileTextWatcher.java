/*
 * Records that the user has typed into the profile screen's password field by setting the first
 * entry of the boolean array stored as that field's tag.
 */
package com.seldezo.ui;

import android.text.Editable;
import android.text.TextWatcher;

final class ProfileTextWatcher implements TextWatcher {

    final ProfileActivity activity;

    ProfileTextWatcher(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Changes made while the activity is updating its fields, or while the password field is
        // missing or unfocused, are ignored, so only the user's typing counts.
        if (!ProfileActivity.isUpdatingFields(this.activity) && ProfileActivity.getPasswordEdit(this.activity) != null && ProfileActivity.getPasswordEdit(this.activity).isFocused()) {
            boolean[] tag = (boolean[]) ProfileActivity.getPasswordEdit(this.activity).getTag();
            // The tag needs at least two entries, and once its second entry is true the first is
            // no longer set.
            if (tag == null || tag.length <= 1 || tag[1]) {
                return;
            }
            tag[0] = true;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
