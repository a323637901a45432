/*
 * Hides the soft keyboard for the given ChannelAdminUserListActivity whenever a watched view loses
 * focus; gaining focus does nothing.
 */
package com.seldezo.ui;

import android.view.View;

import java.util.Objects;

public final class ChannelAdminFocusListener implements View.OnFocusChangeListener {
    public final ChannelAdminUserListActivity activity;

    public ChannelAdminFocusListener(ChannelAdminUserListActivity channelAdminUserListActivity) {
        this.activity = channelAdminUserListActivity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        ChannelAdminUserListActivity channelAdminUserListActivity = this.activity;
        // Throws a NullPointerException if the listener was built with a null activity, before the
        // focus state is even checked.
        Objects.requireNonNull(channelAdminUserListActivity);
        if (hasFocus) {
            return;
        }
        KeyboardUtils.hideKeyboard(channelAdminUserListActivity);
    }
}
