/*
 * Applies the channel type chosen in a spinner to the profile being edited in a ProfileActivity.
 * The anonymous checkbox is hidden for PROTECTED_PLUS and shown for every other type.
 */
package com.seldezo.ui

import android.view.View
import android.widget.AdapterView
import app.contacts.model.ChannelType
import app.profile2.ChannelSettings

class ProtectionSpinnerListener(
    private val fragment: ProfileActivity
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // If the edited profile is not a ChannelSettings, the selection has no effect.
        val p = ProfileActivity.getEditedProfile(fragment) as? ChannelSettings ?: return
        val typeCode = ProfileActivity.getChannelTypeOptions().toValue(position)
        // A position that maps to -1 or lower stands for no type, so the selection is ignored.
        if (typeCode <= -1) {
            return
        }
        var type: ChannelType = ChannelType.fromCode(typeCode)
        p.setType(type)
        ProfileActivity.getAnonymousCheck(fragment)?.visibility = if (type === ChannelType.PROTECTED_PLUS) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Clearing the selection leaves the profile and the checkbox as they are.
     */
    override fun onNothingSelected(adapterView: AdapterView<*>?) {
    }
}
