/*
 * Keeps a shared DelayMillis count of in-flight tasks around each subclass's execute. startTask
 * clears any TimerManager item under the task name, raises the count only if the base start
 * succeeds, and cancels the timer otherwise. runTask logs and reports any throwable from execute
 * instead of rethrowing, so the count still drops and the timer is cancelled when execute fails.
 */
package app.core2

import app.core.BaseTask
import app.ui.AppGlobals
import app.util2.DelayMillis
import org.json.JSONException
import java.io.IOException

abstract class CountedTask(name: String, counter: DelayMillis) : BaseTask(name) {

    final override fun runTask() {
        try {
            this.execute()
        } catch (t: Throwable) {
            AppGlobals.logSink.error("Failed to run async task [" + this + "]\n" + t.stackTrace, t)
            AppGlobals.diagnostics.logException(t)
        }

        // Locking on the shared counter makes the read and the write one step for every task that
        // shares it.
        synchronized(counter) { counter.set(counter.get() - 1) }
        TimerManager.getInstance().cancelTask(taskName)
    }

    final override fun startTask(): Boolean {
        TimerManager.getInstance().removeItem(taskName)

        val result = super.startTask()
        if (result) {
            synchronized(counter) { counter.set(counter.get() + 1) }
        } else {
            TimerManager.getInstance().cancelTask(taskName)
        }

        return result
    }

    @Throws(IOException::class, InterruptedException::class, JSONException::class)
    protected abstract override fun execute()

    private val counter: DelayMillis
    private val taskName: String

    init {
        taskName = name
        this.counter = counter
    }
}
