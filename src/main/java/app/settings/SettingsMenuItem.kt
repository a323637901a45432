/*
 * Holds one settings row's title, description, enabled flag and target Intent; launch starts that
 * Intent from the given Context.
 */
package app.settings

import android.content.Context
import android.content.Intent

class SettingsMenuItem constructor(
    val title: String,
    val description: String,
    private val intent: Intent,
    private val enabled: Boolean
)
{
    val isEnabled: Boolean
        get() = enabled

    fun launch(context: Context) {
        context.startActivity(intent)
    }
}
