/*
 * Click listener that starts its stored intent from the owning ProfileActivity, so every click
 * launches the same intent given at construction.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;

public final class ProfileIntentClickListener implements View.OnClickListener {
    public final ProfileActivity activity;
    public final Intent intent;

    public ProfileIntentClickListener(ProfileActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        activity.startActivity(intent);
    }
}
