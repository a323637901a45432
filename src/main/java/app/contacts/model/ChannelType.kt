/*
 * Four channel kinds, each with a fixed numeric code and a display label; fromCode turns a stored
 * code back into its kind.
 */
package app.contacts.model

enum class ChannelType {
    OPEN {
        override val code: Int get() = 0
        override val label: String get() = "open"
    },
    BROADCAST {
        override val code: Int get() = 1
        override val label: String get() = "broadcast"
    },
    PROTECTED {
        override val code: Int get() = 2
        override val label: String get() = "protected"
    },
    PROTECTED_PLUS {
        override val code: Int get() = 3
        override val label: String get() = "protected+"
    };

    abstract val code: Int
    abstract val label: String

    companion object {
        /**
         * Any code other than 1, 2 or 3 maps to OPEN, so fromCode(7) and fromCode(-1) both give
         * OPEN, while fromCode(X.code) gives X back for each kind.
         */
        @JvmStatic
        fun fromCode(code: Int): ChannelType = when (code) {
            1 -> BROADCAST
            2 -> PROTECTED
            3 -> PROTECTED_PLUS
            else -> OPEN
        }
    }
}
