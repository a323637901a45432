package app.dispatch

import app.core.ServerClock
import app.message.MessageStatus

class PollRunnable(
    private val owner: CallInfoViewModel
) : Runnable {
    override fun run() {
        // While a message is tracked, post its elapsed time and progress every 50 ms
        while (owner.currentMessage != null) {
            val originalMessage = owner.currentMessage

            if(originalMessage is MessageStatus) {
                val durationTxt = ServerClock.formatDuration(originalMessage.getMessage().duration, true)
                owner.environment.backgroundRunner.post(StatusUpdateRunnable(owner, durationTxt, originalMessage))
            }

            // Blocks the running thread until detach or ClearMessageRunnable sets currentMessage
            // to null.
            Thread.sleep(50L)
        }
    }
}
