package app.locationsettings

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seldezo.ui.viewmodel.BaseViewModel

/**
 * View model of the location permission screen.
 */
class LocationPermissionViewModel(host: LocationPermissionHost) : BaseViewModel<LocationPermissionHost>(host) {
    private val titleData = MutableLiveData<String>()
    private val messageData = MutableLiveData<String>()
    private val descriptionData = MutableLiveData<String>()
    private val buttonLabelData = MutableLiveData<String>()
    private val trackingEnabledData = MutableLiveData<Boolean>()
    private var hadLocationPermission = false

    /**
     * The backing LiveData fields must be declared above this block, because initializers run in
     * order and initTexts writes to them.
     */
    init {
        hadLocationPermission = host.hasLocationPermission()
        initTexts()
    }

    val title: LiveData<String> = titleData
    val message: LiveData<String> = messageData
    val description: LiveData<String> = descriptionData
    val buttonLabel: LiveData<String> = buttonLabelData
    val trackingEnabled: LiveData<Boolean> = trackingEnabledData

    override fun onEnvironmentPaused() {
        initTexts()
    }

    /**
     * Loads the localized texts.
     */
    private fun initTexts() {
        setIfChanged(titleData, lookupString("location_permission_title"))
        setIfChanged(messageData, lookupString("location_permission_message"))
        setIfChanged(descriptionData, lookupString("location_permission_description"))
        setIfChanged(buttonLabelData, lookupString("button_continue"))
    }

    /**
     * Updates the assorted title, message, button and more based on current state.
     */
    fun updateState() {
        // If the system settings were changed and focus has been returned to the app, it's possible
        // that the "ACCESS_FINE_LOCATION" permission has been granted, while the
        // "ACCESS_BACKGROUND_LOCATION" permission wasn't. In such case the tracking should get
        // started.
        val hasPermission = environment.hasLocationPermission()
        // Tracking starts only when the permission turns from missing to granted, not on every
        // call.
        if (hasPermission && !hadLocationPermission) {
            environment.startTrackingService()
        }
        hadLocationPermission = hasPermission
        // Once the screen has been shown, tracking stays enabled even if permissions are missing.
        val isTrackingEnabled = environment.isLocationTrackingShown() || (hasPermission
                && environment.hasBackgroundLocationPermission())
        trackingEnabledData.value = isTrackingEnabled
    }

    /**
     * Refreshes the cached value of the location permission state.
     */
    fun syncPermissionState() {
        // Prevents a later updateState from treating an already-known grant as new and starting
        // tracking again.
        hadLocationPermission = environment.hasLocationPermission()
    }

    /**
     * Requests the location permissions.
     */
    fun requestPermissions() {
        environment.requestLocationPermissions()
    }
}
