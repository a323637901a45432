/*
 * An invisible activity that runs a single file pick for a FilePickCallback. It takes the request
 * queued in UiUtils, or failing that the one CurrentHolder holds. It builds an ACTION_GET_CONTENT
 * intent and either starts the only matching app directly or shows a FilePickResolverMenu when
 * several apps match. The picked uri or a cancel is reported to the callback, after which the
 * activity finishes. finish clears CurrentHolder, and for new-task launches on API 19+ it delays
 * the real finish by a second through DelayedFinish.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ibnux.banten.R;

import app.chat.Log2;
import app.core2.AppState;
import app.core2.ImageUtils;

import java.util.List;

/**
 * Transparent activity that asks another app for a file and reports the result to an
 * FilePickCallback.
 */
public class FilePickActivity extends SeldezoActivityBase {
    private FilePickCallback pickRequest;
    private MenuDialogController chooserDialog;
    /**
     * True only between receiving a fresh request and its first launch, so the chooser starts
     * once; later focus gains take the other branch of launchChooser.
     */
    private boolean launchPending;

    // ========================================================================
    // Start

    @SuppressLint({"SetJavaScriptEnabled", "InlinedApi"})
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The night setting picks the invisible theme variant, and it must be applied before
        // super.onCreate for the theme to take effect.
        Boolean night = AppState.getConfig().booleanEntryAlias().getValue();
        setNightMode(night);
        setTheme(isNightMode() ? R.style.Invisible_White : R.style.Invisible_Black);
        super.onCreate(savedInstanceState);

        // Clears both window backgrounds so nothing of this activity is visible behind the
        // chooser.
        getWindow().setBackgroundDrawable(null);
        getWindow().getDecorView().setBackgroundDrawable(null);
        applyWindowFlags(true, false, false);

        pickRequest = UiUtils.popFilePickCallback();
        if (pickRequest == null) {
            pickRequest = CurrentHolder.getCurrent();
            if (pickRequest == null) {
                // With no request from either source there is nothing to pick, so the activity
                // closes at once.
                finish();
            }
        } else {
            // Kept in CurrentHolder while the pick runs; finish resets it to null.
            CurrentHolder.setCurrent(pickRequest);
            launchPending = true;
            launchChooser();
        }
    }

    private void launchChooser() {
        if (launchPending) {
            launchPending = false;
            if (pickRequest != null) {
                Intent intent2 = new Intent();
                String path = pickRequest != null ? pickRequest.getPath() : null;
                intent2.setType(ImageUtils.isEmpty(path) ? "*/*" : path);

                intent2.setAction(Intent.ACTION_GET_CONTENT);

                SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
                PackageManager manager = app.getPackageManager();
                List<ResolveInfo> r = manager.queryIntentActivities(intent2, 0);
                if (r != null && r.size() > 0) {
                    // With exactly one handler, that activity is started explicitly under request
                    // code 36 and no chooser is shown.
                    if (r.size() == 1) {
                        ResolveInfo rr = r.get(0);
                        ActivityInfo i = rr.activityInfo;
                        if (i != null && !ImageUtils.isEmpty(i.packageName)) {
                            String n = i.packageName;
                            Intent i2 = new Intent(intent2);
                            try {
                                i2.setClassName(n, i.name);
                                startActivityForResult(i2, 36);
                                return;
                            } catch (Throwable ex3) {
                                Log2.logError("(BROWSE) Failed to open the only file chooser" + " (" + n + ")");
                            }
                        } else
                            Log2.logError("(BROWSE) Failed to open the only file chooser (missing package name)");
                    } else {
                        // With several handlers, a menu dialog lets the user choose; it is stored
                        // so the focus path below can check whether it is still showing.
                        FilePickResolverMenu m = new FilePickResolverMenu(this, pickRequest, r, intent2);
                        chooserDialog = m;
                        Dialog d = m.createDialog(this, null);
                        if (d != null) {
                            d.show();
                            return;
                        }
                    }
                }
                // Reached when no handler exists, the single launch failed or the dialog could not
                // be created: the activity closes and the callback is cleared.
                finish();
                if (pickRequest != null)
                    pickRequest.clear();
            }
        } else {
            // On later focus gains, once no chooser dialog is showing and the activity is resumed,
            // there is nothing left to wait for, so it finishes.
            BaseDialog d = chooserDialog;
            if ((d == null) || !d.isShowing()) {
                if (isResumed()) {
                    finish();
                }
            }
        }
    }

    static MenuDialogController getChooserDialog(FilePickActivity activity) {
        return activity.chooserDialog;
    }

    // Kind 1 of DelayedFinish: the delayed step of finish().
    static void callSuperFinish(FilePickActivity activity) {
        activity.finishNow();
    }

    /**
     * Calls the superclass finish directly, so the delayed step does not schedule itself again.
     */
    private void finishNow() {
        super.finish();
    }

    @Override
    public final void finish() {
        CurrentHolder.setCurrent(null);
        // New-task launches on API 19 and above finish after a 1000 ms delay; all other launches
        // finish immediately.
        if (((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) && (Build.VERSION.SDK_INT >= 19)) {
            SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
            app.postDelayed(new DelayedFinish(this, 1), 1000);
        } else
            super.finish();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        pickRequest = null;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key-down is consumed here, so it never reaches the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Disables the transition animation when the activity leaves the foreground.
        overridePendingTransition(0, 0);
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        FilePickCallback p = pickRequest;
        if (resultCode == RESULT_OK) {
            if (p != null) {
                if (data != null) {
                    Uri value = data.getData();
                    if (value != null) {
                        try {
                            String name = getPackageName();
                            // Read permission on the returned uri is granted to this app's own
                            // package. If that fails, the failure is logged and the uri is still
                            // delivered.
                            grantUriPermission(name, value, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Throwable ex) {
                            Log2.logException("Failed to obtain a uri permission for " + value.toString(), ex);
                        }
                        // The callback hears of a success only when the result is OK and carries a
                        // non-null uri; an OK result without data triggers neither onImageSelected
                        // nor onCancel.
                        p.onImageSelected(value);
                    }
                }
            }
        } else {
            // Any result other than RESULT_OK counts as a cancel.
            if (p != null)
                p.onCancel();
        }
        // Finishes whatever the outcome.
        finish();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onBackPressed() {
        if (pickRequest != null)
            pickRequest.onCancel();
        super.onBackPressed();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            launchChooser();
    }
}
