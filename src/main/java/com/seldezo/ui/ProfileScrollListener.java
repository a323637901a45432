/*
 * Re-runs ProfileActivity.applyLayout whenever the extended scroll view reports a size change; the
 * new width and height are not passed on.
 */
package com.seldezo.ui;

public final class ProfileScrollListener implements ScrollViewEx.SizeChangedListener {
    public final ProfileActivity activity;

    public ProfileScrollListener(ProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override // com.seldezo.ui.ScrollViewEx.SizeChangedListener
    public final void onSizeChanged2(int w, int h) {
        ProfileActivity.applyLayout(this.activity);
    }
}
