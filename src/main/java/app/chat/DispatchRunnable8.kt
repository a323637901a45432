package app.chat

import app.contacts.model.Contact
import app.core2.AppState
import app.ui.AppGlobals
import com.ibnux.banten.R
import com.seldezo.ui.DispatchRunnable4
import com.seldezo.ui.HomeTabsPage
import com.seldezo.ui.ProgressDialogHelper
import com.seldezo.ui.Svc
import com.seldezo.ui.AdapterUtils
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.overlay.OverlayService

/**
 * Runs the action chosen by kind. The target must be the type that kind casts it to, or run throws
 * ClassCastException.
 */
internal class DispatchRunnable8(
    val target: Any,
    val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> (target as FindChannelRequest).cancel()
            1 -> HomeTabsPage.reloadRecents(target as HomeTabsPage)
            2 -> {
                val progressDialogHelper = target as ProgressDialogHelper
                // The work is posted to the application instead of done inline, so it runs later
                // as kind 1 of DispatchRunnable4.
                SeldezoBaseApplication.getInstance().post(DispatchRunnable4(progressDialogHelper, 1))
            }
            3 -> {
                val contact = target as Contact
                // The link text style follows the theme: white on the dark theme, black otherwise.
                Svc.showToast(
                    AdapterUtils.createPlaceholderSpan(AppGlobals.appContext, AppState.getLanguageManager().getString("toast_location_failed"), "%user%",
                        AppGlobals.displayNames.formatContactName(contact), if (AppState.getConfig().booleanEntryAlias().value) R.style.TextStyle_White_Link else R.style.TextStyle_Black_Link), null)
            }
            else -> {
                // Any kind other than 0 to 3 lands here, so target must then be an OverlayService.
                val overlayService = target as OverlayService
                OverlayService.refreshOverlays(overlayService)
            }
        }
    }
}
