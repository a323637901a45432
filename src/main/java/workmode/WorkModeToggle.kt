package workmode

/**
 * Switches the sign-in screen between its pages: the credentials form (the toggle), the account
 * list and the web sign-in.
 */
interface WorkModeToggle {
    fun setToggleMode(animate: Boolean)

    fun setAccountListMode(animate: Boolean)

    fun setWebexMode(animate: Boolean)

    /**
     * True while the web sign-in page is showing, where the form's error text is out of sight.
     */
    fun isShown(): Boolean

    /**
     * True while the credentials form is showing.
     */
    fun isToggleOn(): Boolean

    fun isToggleEnabled(): Boolean
}
