/*
 * Shared click listener whose kind selects one of five static handlers: 0 goes to
 * ChatController.handleAction with the clicked view, 1 to PttButtonConfigureActivity.deleteButton,
 * 2 to SigninActivity.openForgotPassword, 3 to CameraPreviewActivity.openCropper, and any other
 * value to NotificationSettingViewHolder.onSoundClicked. The component is cast to that handler's
 * type, so a mismatched kind and component throws ClassCastException at click time.
 */
package com.seldezo.ui;

import android.view.View;

import app.caldalor.NotificationSettingViewHolder;
import com.seldezo.ui.camera.CameraPreviewActivity;

public final class ClickDispatcher4 implements View.OnClickListener {
    public final int kind;
    public final Object component;

    public ClickDispatcher4(Object component, int kind) {
        this.kind = kind;
        this.component = component;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ChatController.handleAction((ChatController) this.component, view);
                break;
            case 1:
                PttButtonConfigureActivity.deleteButton((PttButtonConfigureActivity) this.component);
                break;
            case 2:
                SigninActivity.openForgotPassword((SigninActivity) this.component);
                break;
            case 3:
                CameraPreviewActivity.openCropper((CameraPreviewActivity) this.component);
                break;
            default:
                NotificationSettingViewHolder.onSoundClicked((NotificationSettingViewHolder) this.component);
                break;
        }
    }
}
