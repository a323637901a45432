/*
 * Connects a list picker to the profile screen. format shows each value through the language
 * formatter. sort saves the chosen values as the edited profile's tags and shows them on the
 * languages button.
 */
package com.seldezo.ui;

import app.profile.LanguageFormatter;
import app.profile.ListFormatter;

final class ProfileSettingsCallback implements ListFormatter {
    final ProfileActivity activity;

    @Override
    public final void sort(String[] values) {
        // Without an edited profile, the choice is dropped and the button keeps its old value.
        if (ProfileActivity.getEditedProfile(activity) != null) {
            ProfileActivity.getEditedProfile(activity).setTags(values);
            ProfileActivity.getLanguagesButton(activity).setValue(values);
        }
    }

    ProfileSettingsCallback(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final String format(String value) {
        return LanguageFormatter.formatLanguage(value);
    }
}
