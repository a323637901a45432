package workmode

import android.app.Activity
import android.widget.ViewFlipper
import com.ibnux.banten.R

/**
 * WorkModeToggle over the sign-in activity's login_flipper: page 0 is the credentials form, 1 the
 * account list, 2 the web sign-in. The flipper is looked up on each call, as the activity creates
 * its views after injection.
 */
class ActivityWorkModeToggle(private val activity: Activity) : WorkModeToggle {

    private fun flipper(): ViewFlipper? = activity.findViewById(R.id.login_flipper)

    private fun show(page: Int, animate: Boolean) {
        val flipper = flipper() ?: return
        if (flipper.displayedChild == page || page >= flipper.childCount) {
            return
        }
        val inAnimation = flipper.inAnimation
        val outAnimation = flipper.outAnimation
        if (!animate) {
            flipper.inAnimation = null
            flipper.outAnimation = null
        }
        flipper.displayedChild = page
        if (!animate) {
            flipper.inAnimation = inAnimation
            flipper.outAnimation = outAnimation
        }
    }

    override fun setToggleMode(animate: Boolean) = show(FORM, animate)

    override fun setAccountListMode(animate: Boolean) = show(ACCOUNTS, animate)

    override fun setWebexMode(animate: Boolean) = show(WEB, animate)

    override fun isShown(): Boolean = flipper()?.displayedChild == WEB

    override fun isToggleOn(): Boolean = (flipper()?.displayedChild ?: FORM) == FORM

    override fun isToggleEnabled(): Boolean = flipper() != null

    private companion object {
        const val FORM = 0
        const val ACCOUNTS = 1
        const val WEB = 2
    }
}
