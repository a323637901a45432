/*
 * Loads upsell content from two sources, a bundled JSON asset and a per-language server document,
 * and serves its texts and images, preferring the remote copy. refresh decides which sources to
 * reload, resets them and starts loading. ContentCallback reports back through the companion
 * functions setRemoteContent and putImageData. The flags, both UpsellContent objects and the image
 * map are read and written under the instance lock, the same lock the companion functions take.
 * invalidate only sets needsRefresh, so new content is fetched on the next refresh.
 */
package app.core2

import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.Base64
import android.widget.ImageView
import androidx.annotation.VisibleForTesting
import androidx.core.content.ContextCompat
import app.connection.HttpClient
import app.core.ServerClock
import events.Event
import app.icons.Icons
import app.ui.AppGlobals
import app.util2.StringUtils
import com.seldezo.ui.UiUtils
import org.json.JSONObject

/**
 * Manages loading and caching the upsell content and loading its images
 */
abstract class UpsellManager : UpsellProvider {
    /**
     * Each source has a loaded and a loading flag. refresh skips a source that is loaded or in
     * flight, unless needsRefresh is set or, for remote, the stored load time is too old.
     */
    private var defaultLoaded = false
    private var defaultLoading = false
    private var remoteLoaded = false
    private var remoteLoading = false
    /**
     * Base64 image data keyed by image name; putImageData fills it and every remote reload drops
     * it.
     */
    private var imageMap: MutableMap<String, String>? = null
    /**
     * The language and work toggle used for the remote request; invalidate compares them with the
     * current values.
     */
    private var contentKey: String? = null
    private var defaultData = UpsellContent()
    private var remoteData = UpsellContent()
    /**
     * Starts true, so the first refresh loads both sources.
     */
    private var needsRefresh = true
    private var workFlag = 0

    companion object {

        /**
         * Called when the server content loads (or fails to load)
         */
        fun setRemoteContent(upsellManager: UpsellManager, serverObj: JSONObject?) {
            try {
                synchronized(upsellManager) {
                    // Null means the download failed: only the loading flag clears, and
                    // remoteLoaded keeps the false value refresh set. Otherwise the JSON goes into
                    // remoteData, which refresh has already reset.
                    if (serverObj == null) {
                        upsellManager.remoteLoading = false
                    } else {
                        upsellManager.remoteData.loadFromJson(serverObj)
                        upsellManager.remoteLoaded = true
                        upsellManager.remoteLoading = false
                    }
                }
            } catch (e: Throwable) {
                // Errors are logged and not rethrown, so ContentCallback carries on as if the
                // content was stored.
                AppGlobals.logSink.error("(UPSELL) Failed to fetch the server upsell content from JSON", e)
            }
        }

        /**
         * Saves image data to cache in memory
         */
        fun putImageData(upsellManager: UpsellManager, imageName: String, encodedData: String) {
            synchronized(upsellManager) {
                // The map is created on the first image of each remote load, because refresh sets
                // it back to null.
                val map = upsellManager.imageMap ?: mutableMapOf()
                upsellManager.imageMap = map

                map[imageName] = encodedData
            }
        }
    }

    /**
     * Loads the upsell content
     */
    override fun refresh(immediate: Boolean) {
        // Load default content
        val config = AppGlobals.config
        val customization = AppGlobals.activeConfig
        val loadDefault: Boolean
        val loadRemote: Boolean
        synchronized(this) {
            // Example: with needsRefresh false and both sources loaded, only the load time can
            // trigger a remote reload, once consumerUpsellContentLoadTime plus the fixed interval
            // is at or before the device time.
            val refresh = needsRefresh
            loadDefault = refresh || !(defaultLoaded || defaultLoading)
            loadRemote = refresh || !(remoteLoaded || remoteLoading) ||
                    config.getLong("consumerUpsellContentLoadTime") + 86400000 <= ServerClock.getDeviceTime()
            // Cleared under the same lock as the decision, so a concurrent refresh does not reload
            // again because of the same flag.
            needsRefresh = false
        }

        if (loadDefault) {
            synchronized(this) {
                defaultLoaded = false
                defaultLoading = false
                defaultData.reset()
            }

            synchronized(this) {
                // Marks the source as in flight, so another refresh leaves it alone until
                // loadDefaultContent clears the flag.
                defaultLoading = true
            }

            // With immediate the content loads on the calling thread; otherwise the work is handed
            // to the power manager's runOperation.
            if (immediate) {
                loadDefaultContent()
            } else {
                AppState.getPowerManagerFactory().get().runOperation({
                    loadDefaultContent()
                }, "load consumer upsell content")
            }
        }

        // Load remote content
        if (loadRemote) {
            // Clears everything from the previous remote load, including cached images and the key
            // invalidate compares, before a new request is made.
            synchronized(this) {
                remoteLoaded = false
                remoteLoading = false
                remoteData.reset()
                imageMap = null
                contentKey = null
                workFlag = 0
            }

            // Without a connection or a language the remote source stays reset and not loading, so
            // data falls back to defaultData. The load time is still recorded below.
            if (NetworkState.getInstance().isConnected) {
                val language = ImageUtils.emptyToNull(AppState.getLanguageManager().shortName)
                if (language != null) {
                    // 0 when the work mode option is on, 1 otherwise. The same value goes into the
                    // URL and into workFlag.
                    val workToggle = if (AppState.getConfig().getWorkModeOption().value) 0 else 1
                    val model = (android.os.Build.MODEL ?: "").trim()
                    // remoteLoading is set before the request starts, so a result from
                    // ContentCallback cannot arrive ahead of it and leave the flag stuck.
                    synchronized(this) {
                        contentKey = language
                        workFlag = workToggle
                        remoteLoading = true
                    }
                    val callback = ContentCallback(SystemClock.elapsedRealtime(), this, customization)
                    val client = HttpClient()
                    client.register(callback)
                    client.setLimit(20000)
                    client.get(customization.buildUrl(language, model, workToggle), null, true, true, null)
                }
            }

            // Written whenever a remote reload was attempted, even if no request went out, so the
            // age check in refresh counts from this moment.
            config.putLong("consumerUpsellContentLoadTime", ServerClock.getDeviceTime())
        }
    }

    /**
     * Marks the content for reload when the language or the mode has changed
     */
    override fun invalidate() {
        if (!hasContent()) {
            return
        }

        // With no current language the content is left as it is.
        val key = ImageUtils.emptyToNull(AppState.getLanguageManager().shortName) ?: return
        val isConsumer = if (AppState.getConfig().getWorkModeOption().value) 0 else 1
        // Compares case-insensitively, so "EN" against a stored "en" with the same work flag keeps
        // the content.
        if (synchronized(this) { StringUtils.compareIgnoreCase(key, contentKey) == 0 && isConsumer == workFlag }) {
            return
        }

        synchronized(this) {
            needsRefresh = true
        }
    }

    /**
     * Each text getter uses the first non-empty value among remote, default and the language
     * manager's localized string.
     */
    override val description: String
        get() = synchronized(this) {

            var result: String? = null

            if (remoteLoaded) {
                result = remoteData.upsellSubtitle
            }

            if (result.isNullOrEmpty() && defaultLoaded) {
                result = defaultData.upsellSubtitle
            }

            if (result.isNullOrEmpty()) {
                result = AppState.getLanguageManager().getString("options_consumer_upsell_desc")
            }

            result!!
        }

    override val heading: String
        get() = synchronized(this) {

            var result: String? = null

            if (remoteLoaded) {
                result = remoteData.upsellTitle
            }

            if (result.isNullOrEmpty() && defaultLoaded) {
                result = defaultData.upsellTitle
            }

            if (result.isNullOrEmpty()) {
                result = AppState.getLanguageManager().getString("options_consumer_upsell")
            }

            result!!
        }

    override val atWorkInfo: String
        get() = synchronized(this) {

            var result: String? = null

            if (remoteLoaded) {
                result = remoteData.seldezoWorkDescription
            }

            if (result.isNullOrEmpty() && defaultLoaded) {
                result = defaultData.seldezoWorkDescription
            }

            if (result.isNullOrEmpty()) {
                result = AppState.getLanguageManager().getString("add_account_atwork_info")
            }

            result!!
        }

    /**
     * Reports only the remote download; default loading is not included.
     */
    override fun isLoading(): Boolean {
        return synchronized(this) {
            remoteLoading
        }
    }

    override val data: UpsellData
        get() = synchronized(this) {
            // Returns the object itself, so its fields change when a later refresh resets or
            // reloads it.
            if (remoteLoaded) remoteData else defaultData
        }

    override fun hasContent(): Boolean {
        return synchronized(this) {
            remoteLoaded || defaultLoaded
        }
    }

    override fun canShowUpsell(): Boolean {
        // True only when a client exists and its user state reports empty; with no client, upsell
        // can be shown.
        val isFreshInstallOrLogout = AppState.getClient()?.userState.run { this?.isEmpty == true }
        return !isFreshInstallOrLogout
    }

    /**
     * Loads the default content from assets folder
     */
    @VisibleForTesting
    private fun loadDefaultContent() {
        try {
            // Only the first file listed in the consumerupsell asset folder is read.
            val files: Array<String>? = AppGlobals.appContext.assets?.list("consumerupsell")

            // An empty or missing folder clears defaultLoading and leaves defaultLoaded false, so
            // the text getters skip default values.
            if (files.isNullOrEmpty()) {
                synchronized(this) {
                    defaultLoading = false
                }
                AppGlobals.logSink.info("(UPSELL) Failed to load the default upsell content from JSON (empty folder)")
                return
            }

            val json = UiUtils.readAssetText("consumerupsell/${files[0]}", 0)
            val defaultJson = JSONObject(json)

            // Content and flags change under one lock, so readers never see defaultLoaded true
            // with half-loaded data.
            synchronized(this) {
                defaultData.loadFromJson(defaultJson)
                defaultLoaded = true
                defaultLoading = false
            }

            // Sends the same event ContentCallback sends after remote content, and only after a
            // successful load.
            AppState.getClient()?.onEvent(Event(127))
        } catch (e: Throwable) {
            // Any failure, such as invalid JSON, clears defaultLoading, so a later refresh loads
            // the default content again.
            synchronized(this) {
                defaultLoading = false
            }
            AppGlobals.logSink.error("(UPSELL) Failed to load the default upsell content from JSON", e)
        }
    }

    /**
     * Loads the icon from the cache or app resources
     */
    override fun loadImage(imageName: String, imageView: ImageView) {
        val context = AppGlobals.appContext

        // 0 is a PNG image, 1 is an SVG image
        val imageType: Int
        // Only names ending in svg or png are handled, and any other name leaves the view
        // unchanged; for example, "star.svg" gives type 1.
        if (imageName.endsWith("svg")) {
            imageType = 1
        } else if (imageName.endsWith("png")) {
            imageType = 0
        } else {
            return
        }

        // While remote content is loaded, a name missing from imageMap ends the method with the
        // view unchanged. Bundled resources are used only when remote content is not loaded.
        val remoteImage = synchronized(this) {
            if (remoteLoaded) {
                imageMap?.get(imageName) ?: return
            } else {
                null
            }
        }
        // Success returns. A thrown error is logged and falls through to the bundled resource of
        // the same name. PNG decode errors are caught inside and give a null bitmap.
        if (remoteImage != null) {
            try {
                when (imageType) {
                    0 -> {
                        val bitmap = try {
                            val data = Base64.decode(remoteImage, 0)
                            BitmapFactory.decodeByteArray(data, 0, data.size)
                        } catch (_: Throwable) {
                            null
                        }
                        imageView.setImageBitmap(bitmap)
                    }
                    1 -> {
                        Icons.cache.applySvg(imageView, Base64.decode(remoteImage, 0))
                    }
                }

                return
            } catch (e: Throwable) {
                AppGlobals.logSink.error("(UPSELL) Failed to load cached SVG image $imageName", e)
            }
        }

        // If default content is loaded but has no image list, the method returns here.
        synchronized(this) {
            if (defaultLoaded) {
                (defaultData.imageNames ?: return).contains(imageName)
            }
        }

        // Drops the extension to get the resource name, so "star.svg" becomes "star"; a name
        // without a dot is kept whole.
        val resourceName = imageName.substringBeforeLast('.', imageName)

        try {
            when (imageType) {
                // PNGs are looked up by name as raw resources in the app package; SVGs go through
                // Icons.setDrawableForStyle.
                0 -> imageView.setImageDrawable(ContextCompat.getDrawable(context, context.resources.getIdentifier(resourceName, "raw", context.packageName)))
                1 -> Icons.setDrawableForStyle(imageView, resourceName, null)
            }
        } catch (e: Throwable) {
            AppGlobals.logSink.error("(UPSELL) Failed to load resource image $imageName", e)
        }
    }
}
