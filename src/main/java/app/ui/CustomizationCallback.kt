/*
 * Base type for customization fetch results: onSuccess, or onFailure with a FetchError.
 */
package app.ui

import app.core2.AppState

abstract class CustomizationCallback {
    companion object {
        @JvmStatic
        fun wrapOnUiThread(callback: CustomizationCallback?): CustomizationCallback? {
            return AppState.getUiRunner().let { dispatcher ->
                if (callback != null) UiThreadCallback(dispatcher, callback) else null
            }
        }

        @JvmStatic
        fun createLoggingCallback(): CustomizationCallback {
            return LoggingCustomizationCallback()
        }
    }

    abstract fun onSuccess()
    abstract fun onFailure(error: FetchError)

    /**
     * Reason passed to onFailure when fetching customization fails.
     */
    enum class FetchError {
        UNKNOWN,
        PARAMETERS,
        LOCKED,
        NETWORK
    }
}
