/*
 * Shows an info row whose label follows a SoundPathItem's text LiveData and underlines the sound
 * path inside it. Tapping the row runs applyWhenAllowed with a storage permission check. bindItem
 * sets the label at once and then observes later changes. detachObservers must run before the
 * holder is rebound, so that old observers stop writing to this label.
 */
package app.caldalor

import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ibnux.banten.R

/**
 * Custom Sound info holder
 */
class CustomSoundInfoViewHolder(private val lifecycleOwner: LifecycleOwner, inflater: LayoutInflater, parent: ViewGroup) : BindingViewHolder<Any?>(inflater.inflate(R.layout.settings_notification_custom_sound_info_item, parent, false)) {
    private val label = itemView.findViewById<TextView>(R.id.text)

    override fun bindItem(data: Any?) {
        val p = data as SoundPathItem?
        itemView.setOnClickListener {
            // A fresh check is built on each tap, so it reads this holder's current context.
            val storagePermissionCheck = StoragePermissionCheck(this)
            p?.run { applyWhenAllowed(storagePermissionCheck) }
        }

        // Follow item label.
        val text = p?.text?.value
        updateText(text, p)

        p?.text?.observe(lifecycleOwner) { onTextChanged(this, p, it) }
    }

    override fun detachObservers(data: Any?) {
        // Remove data observers.
        (data as SoundPathItem).text.removeObservers(lifecycleOwner)
    }

    private fun updateText(text: String?, p: SoundPathItem?) {
        if (p == null) {
            label.text = null
            return
        }

        // Only the first occurrence is underlined; e.g. text "Put files in Sounds/" with
        // soundsPath "Sounds/" gives index 13 and a span from 13 to 20.
        val index = text?.indexOf(p.soundsPath) ?: -1
        if (index < 0) {
            label.text = text
            return
        }

        val underlinedText = SpannableString(text)
        underlinedText.setSpan(UnderlineSpan(), index, index + p.soundsPath.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        label.text = underlinedText
    }

    companion object {
        private fun onTextChanged(holder: CustomSoundInfoViewHolder, p: SoundPathItem?, text: String?) {
            holder.updateText(text, p)
        }
    }
}
