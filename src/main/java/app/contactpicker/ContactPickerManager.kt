/*
 * Opens the contact import screen in picker mode and routes its answer back to the caller by
 * request code. pick stores the caller's callback under a fresh code and passes that code to the
 * activity as the extra_request_code extra. The receiving side later calls deliverResult with the
 * same code, and only removeCallback drops the entry.
 */
package app.contactpicker

import android.content.Intent
import app.contacts.DisplayInfo
import com.seldezo.ui.ImportUsersActivity
import com.seldezo.ui.SeldezoBaseApplication

object ContactPickerManager: ContactPicker {

    /**
     * Bumped by 10 before each use, so the first pick uses 10010 and the next 10020.
     */
    private var nextRequestCode = 10000
    private val callbacks = HashMap<Int, (DisplayInfo?, (ContactPickerStatus) -> Unit) -> Unit>()

    override fun pick(result: (DisplayInfo?, (ContactPickerStatus) -> Unit) -> Unit) {
        nextRequestCode += 10
        callbacks[nextRequestCode] = result

        val application = SeldezoBaseApplication.getInstance()
        val intent = ImportUsersActivity.createIntent(
            application,
            false,
            "contact_picker_channel"
        ).apply {
            putExtra("extra_request_code", nextRequestCode)
            // The activity is started from the application context rather than an Activity, which
            // Android allows only with NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        application.startActivity(intent)
    }

    fun removeCallback(requestCode: Int) {
        callbacks[requestCode]?.let {
            callbacks.remove(requestCode)
        }
    }

    fun deliverResult(requestCode: Int, info: DisplayInfo?, result: (ContactPickerStatus) -> Unit) {
        // Unknown or removed codes are ignored, and the entry stays registered after delivery.
        callbacks[requestCode]?.invoke(info, result)
    }
}
