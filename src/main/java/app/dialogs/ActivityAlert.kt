/*
 * Describes an alert tied to an Activity through attach, with pending, showing and enabled flags
 * and a visibility subject.
 */
package app.dialogs

import android.app.Activity
import io.reactivex.rxjava3.subjects.Subject

interface ActivityAlert {
    fun attach(activity: Activity)
    fun stop()

    val alertId: String?

    val isPending: Boolean
    val isShowing: Boolean
    val visibilitySubject: Subject<Boolean>

    val isEnabled: Boolean
}
