package app.caldalor

import android.view.View

/**
 * Listener that asks the presenter to run a check for the owner when a click was received.
 *
 * @property presenter The presenter to notify or `null`
 * @property owner The view owner passed on to the check
 */
class OwnerClickListener(
    val presenter: SoundPathItem?,
    val owner: CustomSoundInfoViewHolder
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Clicks are ignored when there is no presenter. The check receives the owner view holder.
        presenter?.applyWhenAllowed(StoragePermissionCheck(owner))
    }
}
