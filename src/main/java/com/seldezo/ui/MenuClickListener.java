/*
 * Click handler whose kind picks one of four actions. They are launchMeshSignin on the add-account
 * screen, a ping from a contacts tab, zooming the crop camera, or opening the about page from the
 * about screen.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.seldezo.ui.camera.cropping.CameraCropActivity;
import com.seldezo.ui.settings.support.AboutActivity;

import app.ui.AppGlobals;
import app.core2.TrackingUrls;

public final class MenuClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                AddAccountActivity.launchMeshSignin((AddAccountActivity) target, v);
                return;
            case 1:
                ContactsTabHolder.pingActivity((ContactsTabHolder) target);
                return;
            case 2:
                CameraCropActivity.zoomIn((CameraCropActivity) target);
                return;
            default: {
                AboutActivity activity = (AboutActivity) target;
                Intent intent = new Intent("android.intent.action.VIEW");
                String websiteUrl = AppGlobals.getEnvironment().getWebsiteUrl();
                // The link is built by TrackingUrls from the environment's website URL and the
                // "about" tag. It is then sent in a generic VIEW intent, so any app that handles
                // the link can open it.
                intent.setData(Uri.parse(TrackingUrls.INSTANCE.build(websiteUrl, "about", "")));
                activity.startActivity(intent);
                return;
            }
        }
    }

    public MenuClickListener(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
