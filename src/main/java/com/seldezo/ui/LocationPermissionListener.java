/*
 * Account-set observer whose constructor fixes one of two behaviours, stored as kind; onChanged
 * ignores both sets it receives. Kind 0, built with a details screen and the main activity, may
 * refresh the main activity's UI. Kind 1, built with an activity and a contact, sends the location
 * to the contact when it can, and otherwise shows either a toast or a dialog with app-settings and
 * close buttons. The owner and peer fields hold different types for each kind, so the constructor
 * used decides which casts in onChanged are valid.
 */
package com.seldezo.ui;

import app.contacts.model.Contact;
import app.core2.AppState;
import app.language.TextFormatter;
import app.ui.AccountSetObserver;
import app.ui.PermissionHelper;

import java.util.Objects;
import java.util.Set;

public final class LocationPermissionListener implements AccountSetObserver {
    /**
     * For kind 0 this gates the UI refresh. For kind 1 it chooses between a toast and the settings
     * dialog when the location cannot be sent.
     */
    public final boolean granted;
    public final int kind;
    public final Object owner;
    public final Object peer;
    public final PermissionHelper settings;

    public LocationPermissionListener(DetailsScreen detailsScreen, boolean granted, MainActivity mainActivity, PermissionHelper permissionHelper) {
        // For kind 0, owner holds the DetailsScreen and peer holds the MainActivity.
        this.kind = 0;
        this.owner = detailsScreen;
        this.granted = granted;
        this.peer = mainActivity;
        this.settings = permissionHelper;
    }

    @Override // app.ui.AccountSetObserver
    public final void onChanged(Set set, Set set2) {
        switch (this.kind) {
            case 0:
                DetailsScreen detailsScreen = (DetailsScreen) this.owner;
                boolean granted = this.granted;
                MainActivity mainActivity = (MainActivity) this.peer;
                PermissionHelper permissionHelper = this.settings;
                // A null details screen throws NullPointerException here, before any of its fields
                // are read.
                Objects.requireNonNull(detailsScreen);
                // Kind 0 refreshes the UI only when granted, the activity is active, the details
                // screen is visible and record permission (RECORD_AUDIO) is still missing.
                if (granted && mainActivity.isAlive() && detailsScreen.paused && !permissionHelper.isStorageGranted()) {
                    mainActivity.updateUi();
                    return;
                }
                return;
            default:
                SeldezoActivity seldezoActivity = (SeldezoActivity) this.owner;
                PermissionHelper locationHelper = this.settings;
                Contact contact = (Contact) this.peer;
                boolean showSettings = this.granted;
                // The location is sent only when the activity is alive and GPS is enabled. The
                // activity's setBusy is passed as the callback that reports the busy state during
                // the send.
                if (seldezoActivity.isAlive() && locationHelper.isGpsEnabled()) {
                    UiUtils.sendLocation(seldezoActivity, contact, seldezoActivity::setBusy);
                    return;
                } else if (!showSettings) {
                    Svc.showToast(AppState.getLanguageManager().lookupString("send_location_location_permission"), null);
                    return;
                } else if (!seldezoActivity.isAlive() || seldezoActivity.isFinishing() || seldezoActivity.isDialogShowing()) {
                    return;
                } else {
                    TextFormatter languageManager = AppState.getLanguageManager();
                    String title = languageManager.lookupString("location_permission_error");
                    String message = languageManager.lookupString("location_permission_error_info");
                    BaseDialog baseDialog = new BaseDialog(null);
                    baseDialog.setMessage(message);
                    // The created dialog is stored as the activity's currentDialog before its
                    // buttons are added and it is shown.
                    seldezoActivity.currentDialog = baseDialog.create(seldezoActivity, title, null, false);
                    baseDialog.addPositiveButton(languageManager.lookupString("location_permission_error_app_manager"), new AppSettingsDialogListener(seldezoActivity, baseDialog));
                    baseDialog.addNegativeButton(languageManager.lookupString("button_close"), null, new DialogDismissListener(baseDialog));
                    baseDialog.show();
                    UiUtils.markDialogTagged(baseDialog.dialog);
                    return;
                }
        }
    }

    public LocationPermissionListener(SeldezoActivity seldezoActivity, PermissionHelper permissionHelper, Contact contact, boolean granted) {
        // For kind 1, owner holds the activity, settings holds the helper whose GPS state is
        // checked, and peer holds the contact.
        this.kind = 1;
        this.owner = seldezoActivity;
        this.settings = permissionHelper;
        this.peer = contact;
        this.granted = granted;
    }
}
