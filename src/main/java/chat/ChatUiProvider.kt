package chat

import com.seldezo.ui.MainActivity

/**
 * The chat UI that is shown: the home screen while it exists.
 */
object ChatUiProvider {
    @JvmStatic
    fun getChatUi(): MainActivity? = MainActivity.getInstance()
}
