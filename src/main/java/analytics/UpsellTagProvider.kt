/*
 * Supplies a "tags" property holding the tag manager's current tags joined by commas.
 */
package analytics

import app.analytics.core.EventPropertiesProvider
import app.contacts.model.TagManager

class UpsellTagProvider(private val upsellTagManager: TagManager): EventPropertiesProvider {
    override val properties: Map<String, String?>
        get() {
            val names = upsellTagManager.getTags().value?.joinToString(",")
            // A null tag list or an empty joined string both become "[no tag]", so the value is
            // never null or empty.
            val name = if (names.isNullOrEmpty()) {"[no tag]"} else {names}
            return mapOf("tags" to name )
        }
}
