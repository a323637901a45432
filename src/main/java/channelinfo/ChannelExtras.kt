package channelinfo

import org.json.JSONObject

/**
 * The "extras" object of a channel as the server describes it; it holds the channel's upsell
 * banner ("banner_text", "banner_url", "tag").
 */
class ChannelExtras(private val json: JSONObject) : UpsellInfo {
    override fun getBannerText(): String? = json.optString("banner_text").ifEmpty { null }

    override fun getBannerUrl(): String? = json.optString("banner_url").ifEmpty { null }

    override fun getTag(): String? = json.optString("tag").ifEmpty { null }
}
