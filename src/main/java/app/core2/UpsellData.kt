/*
 * Read-only view of upsell content, which UpsellManager serves through data. loadFromJson and
 * reset refill it, and getCampaignUrl builds the button link.
 */
package app.core2

import org.json.JSONObject

interface UpsellData {
    val title: String?
    val subtitle: String?
    val buttonText: String?
    val buttonUrl: String?
    val keyword: String?
    val upsellTitle: String?
    val upsellSubtitle: String?
    val seldezoWorkDescription: String?
    val items: List<Pair<String, String>>?
    val images: List<String>?

    fun reset()

    fun loadFromJson(obj: JSONObject?)

    fun getCampaignUrl(campaign: UpsellProvider.EntryPoint): String?
}
