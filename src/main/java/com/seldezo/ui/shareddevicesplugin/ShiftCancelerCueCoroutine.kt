/*
 * Runs a timed loop on ShiftCanceler that reacts to the app leaving the foreground, then raises
 * code 168 for SharedDevicesPlugIn.
 */
package com.seldezo.ui.shareddevicesplugin

import scope.ApplicationScope
import events.Event
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

internal suspend fun ShiftCanceler.runNonvisualCue() {
    // 0..10 is inclusive: eleven rounds of about one second each.
    for (i in 0..10) {
        environment.player?.resetQueue()
        yield()
        delay(1000)
        yield()
        if (!environment.isInForeground) {
            environment.logger.w("(ShiftCanceler) switch to foreground")
            onForegroundRestored()
            job?.cancel()
        }
    }
    ApplicationScope.submit(Event(168))
}
