/*
 * Fills a menu dialog with camera apps, one row per ResolveInfo in the given list, and starts the
 * app the user taps. Each row shows the app label and icon from the package manager, falling back
 * to the activity class name when the label is empty. The launched flag links click and dismissal.
 * If the dialog is dismissed without a launch, while it is still the activity's popup and the
 * activity is resumed, the image-picking activity is finished.
 */
package com.seldezo.ui;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.core2.AppState;
import app.core2.ImageUtils;
import app.settings2.ConfigAccess;
import app.ui.AppGlobals;

import com.ibnux.banten.R;

import java.util.List;

final class CameraChooserAdapter extends MenuDialogController {
    private boolean launched;
    final ImagePickActivity activity;
    final List resolveInfos;

    CameraChooserAdapter(ImagePickActivity activity, List resolveInfos) {
        super(false, true);
        this.activity = activity;
        this.resolveInfos = resolveInfos;
    }

    @Override
    public final void onItemClick(View view, int position) {
        // Positions outside the list are ignored silently, both here and when binding rows.
        if (position >= 0 && position < this.resolveInfos.size()) {
            ActivityInfo resolveActivityInfo = ((ResolveInfo) this.resolveInfos.get(position)).activityInfo;
            String packageName = resolveActivityInfo == null ? null : resolveActivityInfo.packageName;
            if (resolveActivityInfo != null && !ImageUtils.isEmpty(packageName)) {
                // Set before dismiss() so that onDismissed sees the launch and does not finish the
                // activity.
                this.launched = true;
                ImagePickActivity.launchCameraApp(this.activity, packageName, resolveActivityInfo.name);
                this.dismiss();
            } else {
                ConfigAccess config = AppState.getConfig();
                AppGlobals.getLogSink().warn("(IMAGES) Failed to open camera chooser (missing package name)");
            }
        }
    }

    @Override
    public final int getItemCount() {
        return this.resolveInfos.size();
    }

    @Override
    public final void bindItemView(View view, int position) {
        if (position >= 0 && position < resolveInfos.size()) {
            ImageView iconImage = view.findViewById(R.id.info_icon);
            TextView textView = view.findViewById(R.id.name_text);
            CharSequence label = "";
            Drawable icon = null;
            ActivityInfo info = ((ResolveInfo) resolveInfos.get(position)).activityInfo;
            if (info != null) {
                String packageName = info.packageName;
                if (!ImageUtils.isEmpty(packageName)) {
                    // Any failure in the package lookup, such as a package the package manager
                    // does not know, is swallowed. The row then still binds with the fallback
                    // label and a null icon.
                    try {
                        PackageManager pkgManager = activity.getPackageManager();
                        ApplicationInfo appInfo = pkgManager.getApplicationInfo(packageName, 0);
                        label = pkgManager.getApplicationLabel(appInfo);
                        icon = pkgManager.getApplicationIcon(packageName);
                    } catch (Throwable t) {
                    }
                }
                // Example: an app whose label comes back empty, or whose lookup threw, is shown by
                // its activity class name, info.name.
                if (ImageUtils.isEmpty(label)) {
                    label = info.name;
                }
            }
            textView.setText(label);
            iconImage.setImageDrawable(icon);
        }
    }

    @Override
    public final void onDismissed() {
        // Only the popup currently registered on the activity may finish it, so a dialog that was
        // replaced and is dismissed later leaves the activity open.
        if (ImagePickActivity.getPopup(this.activity) == this && this.activity.isResumed() && !this.launched) {
            ConfigAccess config = AppState.getConfig();
            AppGlobals.getLogSink().info("(IMAGES) Finish #13");
            this.activity.finish();
        }
    }
}
