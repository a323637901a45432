package app.background

import app.core.Scheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Scheduler that runs each task in a new coroutine, optionally after a delay.
 */
class BackgroundRunner : Scheduler {
    /**
     * A null runnable is dropped and nothing is scheduled.
     */
    override fun postDelayed(r: Runnable?, delayMillis: Long) {
        if (r == null) return

        // Each call makes a new IO scope, so tasks are never cancelled here.
        CoroutineScope(Dispatchers.IO).launch {
            delay(delayMillis)

            r.run()
        }
    }

    override fun post(r: Runnable?) {
        if (r == null) return

        CoroutineScope(Dispatchers.IO).launch { r.run() }
    }

    /**
     * Coroutines have no priority here, so the task is posted like any other.
     */
    override fun postWithPriority(r: Runnable?, priority: Int) {
        post(r)
    }
}
