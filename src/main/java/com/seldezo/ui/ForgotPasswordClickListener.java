/*
 * Opens a browser-style VIEW intent from the change-password screen. It takes its link from the
 * active config's getPhoneNumber value and tags it through TrackingUrls, using the source label
 * "change_password_forgot_password".
 */
package com.seldezo.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.core2.ImageUtils;
import app.core2.TrackingUrls;
import app.ui.AppGlobals;

public final class ForgotPasswordClickListener implements View.OnClickListener {
    public final ChangePasswordActivity activity;

    public ForgotPasswordClickListener(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        ChangePasswordActivity activity = this.activity;
        Intent intent = new Intent("android.intent.action.VIEW");
        String forgotPasswordUrl = AppGlobals.getActiveConfig().getPhoneNumber();
        // If ImageUtils.isEmpty reports the configured value empty, nothing is launched and the
        // click is silently ignored.
        if (ImageUtils.isEmpty(forgotPasswordUrl)) {
            return;
        }
        intent.setData(Uri.parse(TrackingUrls.INSTANCE.buildUtmUrl(forgotPasswordUrl, "change_password_forgot_password", "")));
        activity.startActivity(intent);
    }
}
