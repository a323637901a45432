/*
 * Posts each success or failure to the given Scheduler rather than calling the wrapped callback
 * directly, so the delegate runs whenever the scheduler runs the posted block.
 */
package app.ui

import app.core.Scheduler

class UiThreadCallback internal constructor(
    private val runner: Scheduler,
    private val delegate: CustomizationCallback
) : CustomizationCallback() {
    override fun onFailure(error: FetchError) {
        this.runner.post { this.delegate.onFailure(error) }
    }

    override fun onSuccess() {
        this.runner.post { this.delegate.onSuccess() }
    }
}
