/*
 * Drives a share dialog for a profile, where one row copies share text to the clipboard and every
 * other row launches an app from targets. Each entry of targets is a Pair of an ActivityInfo, used
 * for the row's label and icon, and an Intent, started on click. The copy row sits at copyIndex
 * and is not stored in targets, so onItemClick and bindItemView both shift positions after it down
 * by one before indexing the list. Copies and successful launches dismiss the dialog, and failures
 * show a localized toast.
 */
package com.seldezo.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.ibnux.banten.R;

import app.chat.Log2;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.ui.AppGlobals;
import app.settings2.ConfigAccess;

import java.util.List;

final class ShareTargetAdapter extends MenuDialogController {
    final ProfileActivity activity;
    final int maxIndex;
    final int copyIndex;
    final String shareText;
    final List targets;

    ShareTargetAdapter(ProfileActivity profileActivity, int max, int copy, String text, List list) {
        super(false, true);
        this.activity = profileActivity;
        this.maxIndex = max;
        this.copyIndex = copy;
        this.shareText = text;
        this.targets = list;
    }

    @Override
    public final int getItemCount() {
        // The row count reported to the dialog is maxIndex, taken from the caller unchanged.
        return this.maxIndex;
    }

    @Override
    public final void onItemClick(View view, int position) {
        if (position >= 0 && position <= this.maxIndex) {
            int copyIndex = this.copyIndex;
            if (position == copyIndex) {
                ClipboardManager clipboardManager = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    String text = this.shareText;
                    String name = ProfileActivity.getContact(this.activity).getName();
                    // A contact with no name contributes an empty string, so getShareBody never
                    // receives null for the name.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ShareHelper2.getShareBody(text, name == null ? "" : name)));
                    this.activity.showToastText(AppState.getLanguageManager().getString("toast_channel_share_copied"));
                } else {
                    ConfigAccess configAccess = AppState.getConfig();
                    AppGlobals.getLogSink().error("(SHARE) Filed to copy text (null clipboard manager)", null);
                    this.activity.showToastText(AppState.getLanguageManager().getString("error_unknown"));
                }
                // Reached on both the copied and the missing-clipboard paths, so the dialog closes
                // either way.
                dismiss();
                return;
            }
            // the copy entry is not part of the target list
            int targetIndex;
            // With copyIndex 2, position 3 maps to target 2, while position 1 stays target 1.
            if (copyIndex < position) {
                targetIndex = position - 1;
            } else {
                targetIndex = position;
            }
            // Any Throwable from the lookup, the cast or startActivity, such as an activity that
            // cannot be found, skips dismiss, so the dialog stays open behind the error toast.
            try {
                this.activity.startActivity((Intent) ((Pair) this.targets.get(targetIndex)).second);
                dismiss();
            } catch (Throwable th) {
                this.activity.showToastText(AppState.getLanguageManager().getString("share_channel_error"));
                Log2.logError("(SHARE) Failed to share using the custom selector");
            }
        }
    }

    @Override
    public final void bindItemView(View view, int position) {
        int targetIndex;
        if (position >= 0 && position <= this.maxIndex) {
            ImageView imageView = (ImageView) view.findViewById(R.id.info_icon);
            TextView textView = (TextView) view.findViewById(R.id.name_text);
            PackageManager packageManager = this.activity.getPackageManager();
            int copy = this.copyIndex;
            Drawable applicationIcon = null;
            // The copy row shows this app's own icon; if the package lookup fails, the icon is
            // cleared.
            if (copy == position) {
                try {
                    imageView.setImageDrawable(packageManager.getApplicationIcon(this.activity.getPackageName()));
                } catch (PackageManager.NameNotFoundException e) {
                    imageView.setImageDrawable(null);
                }
                textView.setText(AppState.getLanguageManager().getString("menu_channel_share_copy"));
                return;
            }
            // Defaults used when activityInfo is null: an empty label and no icon.
            CharSequence label = "";
            if (copy < position) {
                targetIndex = position - 1;
            } else {
                targetIndex = position;
            }
            ActivityInfo activityInfo = (ActivityInfo) ((Pair) this.targets.get(targetIndex)).first;
            if (activityInfo != null) {
                // If the label lookup succeeds but the icon lookup throws, the label is kept and
                // the icon stays null.
                if (!ImageUtils.isEmpty(activityInfo.packageName)) {
                    try {
                        label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(activityInfo.packageName, 0));
                        applicationIcon = packageManager.getApplicationIcon(activityInfo.packageName);
                    } catch (Throwable th) {
                        // fall back to the activity name below
                    }
                }
                // ActivityInfo.name holds the activity's class name, shown when no application
                // label was found.
                if (ImageUtils.isEmpty(label)) {
                    label = activityInfo.name;
                }
            }
            textView.setText(label);
            imageView.setImageDrawable(applicationIcon);
        }
    }
}
