package app.ui

/**
 * Customization callback that logs success and failure for sign-in flows.
 */
class LoggingCustomizationCallback internal constructor() : CustomizationCallback() {
    /**
     * Both outcomes are logged at warn level, so they still show when lower levels are filtered.
     */
    override fun onFailure(err: FetchError) {
        AppGlobals.logSink.warn("(SIGN IN) Error $err occurred while fetching customization")
    }

    override fun onSuccess() {
        // Success also uses warn, keeping it next to the failure line at the same level.
        AppGlobals.logSink.warn("(SIGN IN) Successfully fetched customization")
    }
}
