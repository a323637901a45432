/*
 * Pairs a target with an action code as a Runnable that can be posted and run later. Each code
 * casts target to its own type, so the code and target must match, or run throws
 * ClassCastException. Code 3 deletes a temporary image file and logs the result, and every code
 * above 4 resets an AdvancedViewModelActivity.
 */
package app.chat

import com.seldezo.ui.HomeTabsPage
import com.seldezo.ui.SignupActivity
import com.seldezo.ui.SeldezoBaseApplication
import com.seldezo.ui.ViewRefreshTask
import com.seldezo.ui.DialogTaskRunnable
import com.seldezo.ui.viewmodel.AdvancedViewModelActivity
import app.ui.AppGlobals
import app.core2.FileUtils
import java.io.File

// Runs one of several UI actions on [target], chosen by [action].
class UiAction(val target: Any, val action: Int) : java.lang.Runnable {
    override fun run() {
        when (action) {
            0 -> (target as StatusUpdateRequest).cancel()
            1 -> HomeTabsPage.reloadRecents((target as HomeTabsPage))
            // Does not refresh inline; it posts a DialogTaskRunnable with code 1 to the
            // application instance.
            2 -> SeldezoBaseApplication.getInstance().post(DialogTaskRunnable((target as ViewRefreshTask), 1))
            3 -> {
                val res = FileUtils.deleteFile((target as File).path)
                AppGlobals.logSink.info("(IMAGE) Deleted temp image at $target, result: $res")
            }
            4 -> SignupActivity.focusUsernameField((target as SignupActivity))
            else -> AdvancedViewModelActivity.reset((target as AdvancedViewModelActivity))
        }
    }
}
