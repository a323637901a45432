/*
 * Gates storage access: returns true on API level P or higher, and below that only when storage
 * permission is already granted.
 */
package app.caldalor

import android.Manifest
import android.app.Activity
import android.os.Build
import app.ui.AppGlobals

internal class StoragePermissionCheck(private val holder: CustomSoundInfoViewHolder) : () -> Boolean {
    override fun invoke(): Boolean {
        val context = holder.itemView.context
        val isMarshmallowOrLower = Build.VERSION.SDK_INT < Build.VERSION_CODES.P
        val isPermissionGranted = isMarshmallowOrLower && AppGlobals.permissions.isStorageGranted()

        if (isPermissionGranted || !isMarshmallowOrLower) return true
        // Otherwise asks for write permission if the context is an Activity, and returns false.
        if (context is Activity) {
            AppGlobals.permissions.requestPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        return false
    }
}
