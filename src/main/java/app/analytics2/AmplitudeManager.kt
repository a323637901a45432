package app.analytics2

import android.content.Context
import app.analytics.core.ProductType
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.amplitude.api.TrackingOptions

/**
 * Manages the initialization of the Amplitude client.
 *
 * This class is responsible for:
 * - Initializing the Amplitude SDK for a given [ProductType].
 * - Storing the initialized client for future use.
 * - Tracking initialization state to prevent redundant initializations.
 */
class AmplitudeManager {
    /**
     * Holds the initialized Amplitude client.
     */
    var client: AmplitudeClient? = null
        private set

    /**
     * Tracks whether the Amplitude client has been initialized.
     */
    var isInitialized = false
        private set

    /**
     * Initializes the Amplitude SDK with the specified [ProductType] and [Context].
     *
     * This method initializes the SDK only once.
     *
     * @param project The product whose Amplitude project is initialized.
     * @param context Android context for initializing the SDK.
     */
    fun init(project: ProductType, context: Context) {
        // Repeat calls return here, so each manager creates at most one client.
        if (isInitialized) return

        isInitialized = true

        // Create and configure the Amplitude client
        val client = Amplitude.getInstance(project.apiKey)
        client.disableLocationListening()

        // Set up client configuration options
        val options = TrackingOptions()
        options.disableIpAddress()
        client.setTrackingOptions(options)

        // Initialize the SDK with the given context and product hash
        synchronized(client) {
            // Setup runs while holding the client's monitor and is keyed by the product's hash.
            client.initialize(context, project.hash)
        }

        // Store the initialized client
        this.client = client
    }

    /**
     * Marks the Amplitude initialization as done without creating a client.
     *
     * This function sets the internal `isInitialized` flag to `true`,
     * preventing further initialization attempts.
     */
    fun markInitialized() {
        // After this, init returns at once and client stays null. Later client?. calls then do
        // nothing.
        isInitialized = true
    }
}
