/*
 * Lists ways of leaving, with each constant returning fixed lowercase text from label().
 */
package emergency

import app.controls.Labeled

enum class ExitReason : Labeled {
    BACK {
        override fun label(): String = "back"
    },
    EXIT {
        override fun label(): String = "exit"
    },
    HARDWARE {
        override fun label(): String = "hardware"
    },
    OTHER {
        override fun label(): String = "other"
    }
}
