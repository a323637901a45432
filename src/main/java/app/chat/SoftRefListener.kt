/*
 * Listener that subscribes itself to the settings on construction and refreshes a language
 * formatter held by soft reference. Events with code 160 trigger a refresh directly. run posts an
 * ActionRunnable to the UI runner, and notifyTarget refreshes on demand. Once the reference is
 * cleared, every refresh does nothing.
 */
package app.chat

import app.core2.AppState
import app.settings2.Action
import app.settings2.ConfigAccess
import com.seldezo.ui.EventListener
import java.lang.ref.SoftReference
import app.language.TextFormatter
import events.Event

class SoftRefListener(config: ConfigAccess, languageManager: TextFormatter) : EventListener, Action {

    private val targetRef = SoftReference<TextFormatter>(languageManager)

    init {
        val settings = config.getSettings()
        // targetRef must stay declared above this block, so that any callback made during
        // subscribe finds it already set.
        settings.subscribe(this)
    }

    override fun showItem(event: Event) {
        if (event.getCode() == 160) {
            val languageManager = targetRef.get()
            languageManager?.refresh()
        }
    }

    override fun setLoading(loading: Boolean) {
        super.setLoading(loading)
    }

    override fun reload() {
        super.reload()
    }

    override fun showContent() {
        super.showContent()
    }

    override fun dismiss() {
        super.dismiss()
    }

    override fun close2() {
        super.close2()
    }

    override fun showMessage(message: String) {
        super.showMessage(message)
    }

    override fun run() {
        val runner = AppState.getUiRunner()
        val runnable = ActionRunnable(this, 0)
        runner.post(runnable)
    }

    companion object {
        @JvmStatic
        fun notifyTarget(target: SoftRefListener) {
            val languageManager = target.targetRef.get()
            languageManager?.refresh()
        }
    }
}
