package accessibility

import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.seldezo.ui.SeldezoBaseApplication

/**
 * Whether a screen reader such as TalkBack is running: the system's accessibility service with
 * touch exploration on.
 */
class TalkBack private constructor() {

    fun isEnabled(): Boolean {
        val manager = SeldezoBaseApplication.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
        return manager != null && manager.isEnabled && manager.isTouchExplorationEnabled
    }

    companion object {
        private val instance = TalkBack()

        @JvmStatic
        fun get(): TalkBack = instance
    }
}
