package channelinfo

/**
 * The upsell banner a channel may carry: its text (parts between underscores are underlined),
 * the link it opens and the tag it is reported under.
 */
interface UpsellInfo {
    fun getBannerText(): String?
    fun getBannerUrl(): String?
    fun getTag(): String?
}
