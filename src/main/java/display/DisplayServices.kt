package display

import android.content.Context
import android.content.Intent
import app.contacts.model.Contact
import app.history2.BaseItem
import com.seldezo.ui.GalleryActivity
import com.seldezo.ui.LocationActivity
import com.seldezo.ui.SeldezoBaseApplication

/**
 * Opens a history item full screen: an image in the gallery, a location on the map. Both screens
 * read the contact as JSON and the item by its history id.
 */
object DisplayServices {
    object MediaViewer {
        fun openImage(context: Context, contact: Contact, item: BaseItem) {
            open(context, Intent(context, GalleryActivity::class.java), contact, item)
        }

        fun openLocation(context: Context, contact: Contact, item: BaseItem) {
            open(context, Intent(context, LocationActivity::class.java), contact, item)
        }

        private fun open(context: Context, intent: Intent, contact: Contact, item: BaseItem) {
            intent.putExtra("contact", contact.toJson().toString())
            intent.putExtra("historyId", item.id)
            SeldezoBaseApplication.tryStartActivity(context, intent)
        }
    }

    @JvmStatic
    fun getMediaViewer(): MediaViewer = MediaViewer
}
