package app.status

/**
 * An extra field of the user's status update: sent as a top-level string key next to the fixed
 * ones (StatusUpdateCommand).
 */
data class StatusField(val name: String, val value: String)
