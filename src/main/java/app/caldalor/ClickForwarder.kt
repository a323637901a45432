/*
 * Click listener that opens details for the notification sound setting currently bound to its
 * owner holder.
 */
package app.caldalor

import android.view.View

class ClickForwarder(val owner: NotificationSettingViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        with(owner) {
            (item as NotificationSoundSettingViewModel?)?.openDetails()
        }
    }
}
