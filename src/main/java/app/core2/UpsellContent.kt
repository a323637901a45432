/*
 * Holds one parsed upsell document: header texts, content entries split into title/subtitle pairs
 * and image names, and an "extras" block of button and upsell texts. loadFromJson fills the
 * fields, reset clears them, and getCampaignUrl turns the stored button URL and keyword into a
 * tracking link.
 */
package app.core2

import org.json.JSONObject

class UpsellContent : UpsellData {

    override var title: String? = null
        private set
    override var subtitle: String? = null
        private set

    /**
     * Exposes the same list as images, as an ArrayList; UpsellManager uses it when checking
     * default images.
     */
    val imageNames: ArrayList<String>?
        get() = imageList

    override val items: List<Pair<String, String>>?
        get() = itemList

    override val images: List<String>?
        get() = imageList

    override var buttonText: String? = null
        private set
    override var buttonUrl: String? = null
        private set
    override var keyword: String? = null
        private set
    override var upsellTitle: String? = null
        private set
    override var upsellSubtitle: String? = null
        private set
    override var seldezoWorkDescription: String? = null
        private set

    /**
     * Both lists are created on the first entry and stay index-aligned: entry i's pair and image
     * name share index i. loadFromJson appends, so UpsellManager resets the object before
     * reloading it.
     */
    private var imageList: ArrayList<String>? = null
    private var itemList: ArrayList<Pair<String, String>>? = null

    /**
     * Loads the JSON structure into this object.
     */
    override fun loadFromJson(obj: JSONObject?) {
        // A null obj or missing header leaves these null; a header with a missing key gives
        // optString's empty string.
        val header = obj?.optJSONObject("header")
        title = header?.optString("title")
        subtitle = header?.optString("subtitle")

        val array = obj?.optJSONArray("content")
        // With no array the count is 1, but optJSONObject on the null array yields null, so no
        // entries are added.
        val count = array?.length() ?: 1

        for (i in 0 until count) {
            array?.optJSONObject(i)?.let { entryObj ->
                val entry = Pair(entryObj.optString("title") ?: "", entryObj.optString("subtitle") ?: "")

                if (itemList == null) {
                    itemList = ArrayList()
                }

                itemList!!.add(entry)
                // An entry without "image" gets an empty name, which keeps imageList aligned with
                // itemList.
                val imageName = entryObj.optString("image") ?: ""

                if (imageList == null) {
                    imageList = ArrayList()
                }

                imageList!!.add(imageName)
            }
        }

        val extras = obj?.optJSONObject("extras")
        // Missing extras leave these null; extras with a missing key give "".
        buttonText = extras?.optString("buttonText", "")
        buttonUrl = extras?.optString("buttonUrl", "")
        keyword = extras?.optString("keyword", "")
        upsellTitle = extras?.optString("upsellTitle", "")
        upsellSubtitle = extras?.optString("upsellSubtitle", "")
        seldezoWorkDescription = extras?.optString("seldezoWorkDescription", "")
    }

    /**
     * Builds the button URL for the given campaign and the stored keyword.
     */
    override fun getCampaignUrl(campaign: UpsellProvider.EntryPoint): String? {
        // Returns null when no button URL is stored; otherwise it passes the URL, the campaign's
        // string label and the keyword to buildUtmUrl.
        return buttonUrl?.let { url ->
            TrackingUrls.buildUtmUrl(url, campaign.toString(), keyword)
        }
    }

    /**
     * Resets the content fields; the button URL is kept.
     */
    override fun reset() {
        // Lists become null rather than empty, so the next loadFromJson creates fresh ones.
        title = null
        subtitle = null
        imageList = null
        itemList = null
        buttonText = null
        keyword = null
        upsellSubtitle = null
        upsellTitle = null
        seldezoWorkDescription = null
    }
}
