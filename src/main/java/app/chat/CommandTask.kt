/*
 * Queue whose release cancels the timer task registered under "command".
 */
package app.chat

import app.core2.TimerManager

internal class CommandTask : RunnableQueue() {

    override fun releaseEntry() {
        TimerManager.getInstance().cancelTask("command")
    }
}
