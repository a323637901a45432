/*
 * Lists how an emergency dialog is entered or cancelled, with each constant giving fixed text
 * through label().
 */
package emergency

import app.controls.Labeled

enum class EmergencyTrigger : Labeled {
    CANCEL {
        override fun label(): String = "cancel dialog"
    },
    AUTOMATIC {
        override fun label(): String = "automatic enter"
    },
    AUTOMATIC_CANCEL {
        override fun label(): String = "automatic cancel"
    },
    SEND {
        override fun label(): String = "enter by button"
    }
}
