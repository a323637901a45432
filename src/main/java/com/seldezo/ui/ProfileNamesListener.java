/*
 * Links a category list to the profile screen: format gets display text from CategoryFormatter,
 * and sort stores the chosen values.
 */
package com.seldezo.ui;

import app.profile.CategoryFormatter;
import app.profile.ListFormatter;
import app.profile2.ChannelSettings;

final class ProfileNamesListener implements ListFormatter {
    final ProfileActivity activity;

    ProfileNamesListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public final String format(String value) {
        return CategoryFormatter.formatCategory(value);
    }

    @Override
    public final void sort(String[] values) {
        // Only channel settings hold categories, so other profiles ignore the values; the button
        // then shows the same array that the model holds.
        if (ProfileActivity.getEditedProfile(activity) instanceof ChannelSettings) {
            ((ChannelSettings) ProfileActivity.getEditedProfile(activity)).setCategories(values);
            ProfileActivity.getCategoriesButton(activity).setValue(values);
        }
    }
}
