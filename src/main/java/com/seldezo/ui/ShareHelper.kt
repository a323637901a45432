/*
 * Opens the system share sheet for a text. When extraText is set, it becomes an email to that
 * address, with imageUrl as the body. On API 22 and newer, the chooser reports the chosen target
 * to TeamInvitationShareSheetReceiver, carrying the resend flag. For email on API 24 and newer,
 * activities of the package com.google.android.apps.docs are left out of the sheet.
 */
package com.seldezo.ui

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.os.Build

object ShareHelper {
    @SuppressLint("InlinedApi")
    @Suppress("DEPRECATION")
    @JvmStatic
    fun share(activity: Context, shareInfo: ShareInfo, resend: Boolean) {
        val intent = android.content.Intent()
        intent.action = android.content.Intent.ACTION_SEND
        intent.putExtra(android.content.Intent.EXTRA_TEXT, shareInfo.text)
        intent.putExtra(android.content.Intent.EXTRA_TITLE, shareInfo.subject)
        intent.type = "text/plain"

        val isEmail: Boolean
        val email = shareInfo.extraText
        // The email branch overwrites EXTRA_TEXT and the type set above, so the same intent is
        // reused rather than built again.
        if (email != null) {
            isEmail = true
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(email))
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareInfo.subject)
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareInfo.imageUrl)
            intent.type = "message/rfc822"
        } else {
            isEmail = false
        }

        val shareIntent: android.content.Intent
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Only the resend flag rides on the broadcast; the receiver gets the chosen component
            // from the chooser.
            val receiverIntent = android.content.Intent(activity, TeamInvitationShareSheetReceiver::class.java).putExtra("com.seldezo.RESEND", resend)
            val flags: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE exists only from API 23; FLAG_UPDATE_CURRENT replaces the resend
                // extra in a pending intent that already exists.
                flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                flags = PendingIntent.FLAG_UPDATE_CURRENT
            }
            // A fixed request code, so every share reuses and updates one PendingIntent instead of
            // adding new ones.
            val broadcast = PendingIntent.getBroadcast(activity, 314, receiverIntent, flags)
            // The IntentSender form of createChooser needs API 22; it fires the broadcast once the
            // user picks a target.
            shareIntent = android.content.Intent.createChooser(intent, shareInfo.subject, broadcast.intentSender)
        } else {
            shareIntent = android.content.Intent.createChooser(intent, shareInfo.subject)
        }

        if (isEmail && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val excludedComponents = ArrayList<android.content.ComponentName>()
            val apps = HashSet(listOf("com.google.android.apps.docs"))
            // Queries with the email intent, so only apps that handle message/rfc822 are checked;
            // names are compared in lowercase.
            for (availableApp in activity.packageManager.queryIntentActivities(intent, 0)) {
                val packageName = availableApp.activityInfo.packageName
                val packageNameLower = packageName.lowercase()
                if (apps.contains(packageNameLower)) {
                    excludedComponents.add(android.content.ComponentName(packageName, availableApp.activityInfo.name))
                }
            }
            // EXTRA_EXCLUDE_COMPONENTS is honored from API 24; an empty array excludes nothing.
            shareIntent.putExtra(android.content.Intent.EXTRA_EXCLUDE_COMPONENTS, excludedComponents.toTypedArray())
        }

        activity.startActivity(shareIntent)
    }
}
