/*
 * Clears the tracked status to end polling, waits 50 ms, then posts a time reset.
 */
package app.dispatch

class ClearMessageRunnable(private val owner: CallInfoViewModel) : Runnable {

    override fun run() {
        owner.currentMessage = null
        Thread.sleep(50L)
        owner.environment.backgroundRunner.post(TimeRefreshRunnable(owner))
    }
}
