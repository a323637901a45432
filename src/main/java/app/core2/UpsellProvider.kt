/*
 * Contract for an upsell source: texts and data to show, refresh and invalidate to control
 * loading, loadImage to fill a view, and createIntent to build an Intent for an origin.
 */
package app.core2

import android.content.Intent
import android.widget.ImageView

interface UpsellProvider {
    val description: String
    val heading: String
    val atWorkInfo: String
    val data: UpsellData

    fun invalidate()

    fun isLoading(): Boolean

    fun createIntent(type: UpsellOrigin): Intent

    fun refresh(immediate: Boolean)

    fun loadImage(imageName: String, imageView: ImageView)

    fun hasContent(): Boolean

    fun canShowUpsell(): Boolean

    enum class EntryPoint {
        SETTINGS,
        ADD_ACCOUNT,
        CONSUMER_SIGN_IN_SELDEZO_WORK_TOGGLED,
        SELDEZO_WORK_SIGN_IN;

        /**
         * These lowercase labels are what getCampaignUrl passes to buildUtmUrl as the campaign.
         */
        override fun toString(): String {
            return when (this) {
                SETTINGS -> return "settings"
                ADD_ACCOUNT -> return "addaccount"
                CONSUMER_SIGN_IN_SELDEZO_WORK_TOGGLED -> return "consumersigninzelloworktoggled"
                SELDEZO_WORK_SIGN_IN -> return "zelloworksignin"
            }
        }
    }
}
