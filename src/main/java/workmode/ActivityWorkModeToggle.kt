package workmode

import android.app.Activity
import com.ibnux.banten.R
import com.seldezo.ui.ViewFlipper

/**
 * The sign-in pages of an activity: the children of its login flipper (0 the form, 1 the account
 * list, 2 the web sign-in).
 */
class ActivityWorkModeToggle(private val activity: Activity) : WorkModeToggle {

    private fun flipper(): ViewFlipper? = activity.findViewById(R.id.login_flipper)

    /** Without animation the flipper's animations are left out for this switch only. */
    private fun show(page: Int, animate: Boolean) {
        val flipper = flipper() ?: return
        if (flipper.displayedChild == page) {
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

    override fun isToggleOn(): Boolean = flipper()?.displayedChild == FORM

    override fun isToggleEnabled(): Boolean = flipper() != null

    private companion object {
        const val FORM = 0
        const val ACCOUNTS = 1
        const val WEB = 2
    }
}
