/*
 * Observer that acts by a kind code: 0 shows or hides a LevelMeterView, 1 sets an ImageView's
 * drawable from a name, 2 finishes an activity, and any other kind refreshes a SettingsAdapter
 * without using the value.
 */
package app.dispatch

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.Observer
import app.caldalor.SettingsAdapter
import app.icons.Icons
import com.seldezo.platform.plugins.PlugInActivity
import com.seldezo.ui.LevelMeterView

class VisibilityObserver2(private val target: Any, private val kind: Int):Observer<Any?>
{
	override fun onChanged(value: Any?)
	{
		when (kind)
		{
			// INVISIBLE keeps the meter's layout space; a null value fails the cast.
			0 -> (target as LevelMeterView).visibility = if (value as Boolean) View.VISIBLE else View.INVISIBLE
			1 ->
			{
				// A target that is not an ImageView is left unchanged; a null name clears the
				// drawable.
				val view = target as View
				val name = value as String?
				if (name == null)
					(view as? ImageView)?.setImageDrawable(null)
				else
					(view as? ImageView)?.setImageDrawable(Icons.cache.getDrawableForColor(name, null, 0, 0))
			}
			2 ->
			{
				val activity = target as PlugInActivity
				// False leaves the activity open.
				if (value as Boolean)
					activity.finish()
			}
			else -> (target as SettingsAdapter).notifyDataSetChanged()
		}
	}
}
