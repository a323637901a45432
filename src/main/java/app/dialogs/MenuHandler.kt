/*
 * Prepares an Android options menu and handles item selections, returning whether one was handled.
 */
package app.dialogs

import android.view.Menu
import android.view.MenuItem

interface MenuHandler {
    fun prepareMenu(menu: Menu)
    fun onMenuItemSelected(item: MenuItem): Boolean
}
