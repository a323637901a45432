/*
 * Click listener that forwards any tap to the profile activity's categories handler, ignoring
 * which view was clicked.
 */
package com.seldezo.ui;

import android.view.View;

public final class ProfileClickListener implements View.OnClickListener {
    public final ProfileActivity activity;

    public ProfileClickListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public final void onClick(View view) {
        ProfileActivity.onCategoriesClicked(this.activity);
    }
}
