package observers

import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

/**
 * Shows what a screen's view model posts. Kind 1: the target is a Fragment, and a non-empty text
 * (an onboarding step's error message) is shown as a toast over it.
 */
class ModelEventObserver(private val target: Any, private val kind: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            1 -> {
                val text = value as String?
                val context = (target as Fragment).context
                if (!text.isNullOrEmpty() && context != null) {
                    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
