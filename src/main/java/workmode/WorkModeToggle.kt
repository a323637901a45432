package workmode

/**
 * Switches the sign-in screen between its pages: the sign-in form with the work toggle, the
 * account list and the web sign-in.
 */
interface WorkModeToggle {
    fun setToggleMode(animate: Boolean)

    fun setAccountListMode(animate: Boolean)

    fun setWebexMode(animate: Boolean)

    /** The web sign-in page is shown. */
    fun isShown(): Boolean

    /** The sign-in form is shown. */
    fun isToggleOn(): Boolean

    /** The sign-in form can be shown. */
    fun isToggleEnabled(): Boolean
}
