package app.controls

/**
 * Represents the different types of buttons.
 *
 * Each button type implements the `Labeled` interface to provide its label.
 */
enum class ButtonType(val startsShift: Boolean) : Labeled {
    /**
     * Represents a hardware button, labeled "hardware".
     */
    HARDWARE(false) {
        override fun label(): String {
            return "hardware"
        }
    },

    /**
     * Represents a screen button, labeled "screen".
     */
    SCREEN(false) {
        override fun label(): String {
            return "screen"
        }
    },

    /**
     * Represents a button that starts a shift, labeled "start_shift".
     */
    SHIFT_START(true) {
        // This is the only entry whose startsShift is true. Its label "start_shift" reverses the
        // word order of the constant name.
        override fun label(): String {
            return "start_shift"
        }
    };
}
