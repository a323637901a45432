package app.location2

/**
 * Reasons a location could not be delivered.
 */
enum class LocationStatus {
    UNAVAILABLE {
        // toString gives a readable message instead of the constant name.
        override fun toString() = "location service is unavailable"
    },

    TIMEOUT {
        override fun toString() = "location fix has timed out"
    };
}
