/*
 * Click handler whose kind picks one of four targets. They are play in a chat controller, the
 * account list on sign-in, the caption on a camera preview, or vibrate on a notification-setting
 * row. The target is cast only on click, so a wrong pairing of target and kind fails then.
 */
package com.seldezo.ui;

import android.view.View;

import com.seldezo.ui.camera.CameraPreviewActivity;

import app.caldalor.NotificationSettingViewHolder;

public final class ViewClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View it) {
        switch (kind) {
            case 0:
                ChatController.onPlayClicked((ChatController) target);
                return;
            case 1:
                ((SigninActivity) target).showAccountList();
                return;
            case 2:
                CameraPreviewActivity.onCaptionTapped((CameraPreviewActivity) target);
                return;
            default:
                NotificationSettingViewHolder.onVibrateClicked((NotificationSettingViewHolder) target);
                return;
        }
    }

    public ViewClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
