package app.restriction

import app.message.BaseMessage

interface MessageFilter {
    /**
     * Reordering these constants changes isAtLeast, because it compares ordinals.
     */
    enum class NotificationPolicy {
        ALLOWED,
        SKIP_NOTIFICATION,
        MUTED,
        BLOCKED;

        // Policies are declared from least to most restrictive.
        fun isAtLeast(p:NotificationPolicy):Boolean = ordinal >= p.ordinal
    }

    fun evaluate(message: BaseMessage): NotificationPolicy
}
