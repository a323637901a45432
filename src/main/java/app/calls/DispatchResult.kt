package app.calls

/**
 * Error result of a take-call request.
 */
enum class DispatchResult {
    /**
     * Callbacks receive null on success, so only failures need a value here.
     */
    TAKEN,
    OTHER
}
