/*
 * Appends tracking query parameters to a URL: medium, source, an optional encoded term, app
 * version, campaign and the encoded device model.
 */
package app.core2

import app.core.DeviceInfo
import android.net.Uri
import app.ui.AppGlobals

internal class TrackingUrls {

    companion object UtmUrlBuilder {

        /**
         * The builder under the names its Java callers reach it by (TrackingUrls.INSTANCE and
         * TrackingUrls.instance).
         */
        @JvmField
        val INSTANCE: UtmUrlBuilder = this

        @JvmField
        val instance: UtmUrlBuilder = this

        /**
         * buildUtmUrl under the name the about screens call.
         */
        fun build(address: String?, campaign: String, term: String?): String = buildUtmUrl(address, campaign, term)

        @JvmStatic
        fun buildUtmUrl(address: String?, campaign: String): String {
            return buildUtmUrl(address, campaign, "")
        }

        /**
         * A null address yields an empty string, and the separator is & when the address already
         * has a query. For page?a=1 with campaign about and no term, the result is
         * page?a=1&utm_medium=app&utm_source=android&utm_content=, then the version, then
         * &utm_campaign=about&device_model= and the encoded model.
         */
        @JvmStatic
        fun buildUtmUrl(address: String?, campaign: String, term: String?): String {
            if (address == null) {
                return ""
            }

            var result = ""
            if (!ImageUtils.isEmpty(term)) {
                result = "&utm_term=" + Uri.encode(term)
            }

            var sep = "?"
            if (address.contains("?")) {
                sep = "&"
            }

            // The version name is read from the package manager once. It is marked loaded even
            // when the lookup throws, so later calls do not retry.
            if (!DeviceInfo.isVersionLoaded()) {
                val context = AppGlobals.appContext
                try {
                    DeviceInfo.setVersionName(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                } catch (_: Throwable) {
                }

                DeviceInfo.markVersionLoaded()
            }

            return address + sep +
                    "utm_medium=app&utm_source=android" +
                    result +
                    "&utm_content=" + DeviceInfo.getVersionName() +
                    "&utm_campaign=" + campaign +
                    "&device_model=" + Uri.encode(DeviceInfo2.getDeviceModel())
        }
    }
}
