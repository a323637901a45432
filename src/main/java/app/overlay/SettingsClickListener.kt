package app.overlay

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.core2.DeviceInfo2

@Suppress("DEPRECATION")
class SettingsClickListener(private var activity: Activity) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // The package: URI opens the overlay-permission settings page for the package from
        // getPackageName, not the list of all apps.
        intent.data = Uri.parse("package:" + DeviceInfo2.getPackageName())
        activity.startActivity(intent)
    }
}
