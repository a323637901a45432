package app.core

import android.content.res.Configuration
import android.os.Build
import app.ui.AppGlobals

object DeviceInfo
{
    @JvmField
    internal val provider = Provider()

    /** The provider, under the name the abuse report reads it. */
    @JvmField
    internal val current = provider

    // Stays "1.0" when the lookup fails.
    private var versionName = "1.0"
    private var versionLoaded = false

    // The app's version name, read once by the first caller that finds it not loaded yet.
    @JvmStatic
    fun getVersionName() = versionName

    @JvmStatic
    fun setVersionName(name: String?) { versionName = name ?: "1.0" }

    @JvmStatic
    fun isVersionLoaded() = versionLoaded

    @JvmStatic
    fun markVersionLoaded() { versionLoaded = true }

    @JvmStatic
    fun isTablet() = provider.isTabletLayout()

    @JvmStatic
    fun getAppVersion() = provider.loadAppVersion()

    @JvmStatic
    fun getManufacturer() = provider.readManufacturer()

    @JvmStatic
    fun getModel() = provider.readModel()

    @JvmStatic
    fun getPlatform() = provider.platform

    @JvmStatic
    fun buildUserAgent() = "${AppGlobals.appName}/${provider.loadAppVersion()} (${provider.platform} ${Build.VERSION.RELEASE}; ${provider.readManufacturer()} ${provider.readModel()})"

    @JvmStatic
    fun isAmazonDevice() = provider.readManufacturer().uppercase().startsWith( "AMAZON" )

    internal class Provider
    {
        val platform: String
            get()
            {
                val manufName = readManufacturer().uppercase()
                // RIM is checked first, then NokiaX, and anything else is "Android".
                return if ( manufName == "RIM" ) "BB10" else if ( isNokiaX() ) "NokiaX" else "Android"
            }

        val platformName: String
            get() = platform

        fun loadAppVersion(): String
        {
            // Loaded only once, so after a failed lookup the default is cached and never retried.
            if ( !isVersionLoaded() )
            {
                val context = AppGlobals.appContext
                try
                {
                    // A null versionName fails the non-null assignment and is caught, which leaves
                    // the default.
                    versionName = context.packageManager.getPackageInfo( context.packageName, 0 ).versionName
                }
                catch ( _: Throwable ) {}
                markVersionLoaded()
            }
            return versionName
        }

        fun readManufacturer() =
            try
            {
                ( Build::class.java.getField( "MANUFACTURER" ).get( null ) as? String )?.takeIf { it.isNotEmpty() } ?: "Unknown manufacturer"
            }
            catch ( _: Exception )
            {
                "Unknown manufacturer"
            }

        fun readModel() = Build.MODEL?.trim() ?: ""

        // BlackBerry 10 and Nokia X devices have no Google Play services.
        fun lacksPlayServices() = platform != "Android"

        // Push messages come through Firebase, which needs Play services; Amazon devices lack
        // them too.
        fun isPushDisabled() = lacksPlayServices() || isAmazonDevice()

        // Push messages that still arrive are ignored where push is disabled.
        val isSuppressed: Boolean
            get() = isPushDisabled()

        fun isNokiaX() = "NOKIA" == readManufacturer().uppercase() && readModel().uppercase().contains( "NOKIA_X" )

        // Only the large and xlarge size classes count as tablets.
        fun isTabletLayout() = ( AppGlobals.appContext.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK ).let { it == Configuration.SCREENLAYOUT_SIZE_LARGE || it == Configuration.SCREENLAYOUT_SIZE_XLARGE }
    }
}
