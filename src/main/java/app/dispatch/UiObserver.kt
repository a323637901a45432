/*
 * Observer that acts by a kind code: 0 sets a ProfileImageView's tile icon, 1 updates an
 * onboarding fragment's text, 2 toggles action bar home display, and any other kind sets a
 * CustomSoundHolder's selected state. Target and value are cast to the types the kind expects, so
 * a mismatch throws.
 */
package app.dispatch

import androidx.lifecycle.Observer
import app.caldalor.CustomSoundHolder
import app.icons.FileNode
import com.seldezo.onboarding.view.OnboardingFlowChoiceFragment
import com.seldezo.platform.plugins.PlugInActivity
import com.seldezo.ui.ProfileImageView

class UiObserver(private val target: Any, private val kind: Int):Observer<Any?>
{
	override fun onChanged(value: Any?)
	{
		when (kind)
		{
			0 -> (target as ProfileImageView).setOnlyTileIcon(value as FileNode?, null)
			1 -> OnboardingFlowChoiceFragment.updateText(target as OnboardingFlowChoiceFragment, value as String?)
			
			2 ->
			{
				val activity = target as PlugInActivity
				// A null value fails this cast; one flag drives both home-as-up and show-home.
				val changed = value as Boolean
				
				activity.getSupportActionBar()?.apply()
				{
					setDisplayHomeAsUpEnabled(changed)
					setDisplayShowHomeEnabled(changed)
				}
			}
			
			else -> (target as CustomSoundHolder).setSelectedState(value as Boolean?)
		}
	}
}
