/*
 * Runs a deferred UI step chosen by kind, with a target whose class must match that kind. Kind 0
 * clears the pending name check on the profile editor, then disables the toolbar and resets and
 * refreshes the profile. Kind 1 finishes an add-users screen. Any other kind treats the target as
 * a Contact and shows a toast that location sharing is not supported for that user.
 */
package com.seldezo.ui

import app.contacts.model.Contact
import app.core2.AppState
import app.ui.AppGlobals
import com.ibnux.banten.R

// Runs one of several posted tasks, selected by kind, on the given target
class UserTaskRunnable(
    private val target: Any,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            // The activity's helper must be a ProfilePictureEditor, or the cast throws.
            0 -> {
                val activity = target as MeshUserProfileActivity
                (activity.helper as ProfilePictureEditor).nameCheckPending = false
                activity.setToolbarEnabled(false)
                activity.resetProfile()
                activity.refreshProfile()
            }

            1 -> AdhocAddUsersActivity.finishAfterAdd(target as AdhocAddUsersActivity)
            else -> {
                // The contact's display name replaces %user% in the localized toast text. The
                // config value must be a Boolean: true selects the white link style and false the
                // black one.
                val contact = target as Contact
                Svc.showToast(
                    AdapterUtils.createPlaceholderSpan(
                        AppGlobals.appContext,
                        AppState.getLanguageManager()
                            .lookupString("toast_user_location_sharing_not_supported"),
                        "%user%",
                        ContactTileBinder.getDisplayNameOrEmpty(contact),
                        if (AppState.getConfig().booleanEntryAlias().value as Boolean
                        ) { R.style.TextStyle_White_Link }
                        else { R.style.TextStyle_Black_Link }
                    ),
                    null
                )
            }
        }
    }
}
