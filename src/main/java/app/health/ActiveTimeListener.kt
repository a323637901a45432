/*
 * Measures alternating active and inactive spells from the app's active flag, using the
 * elapsed-realtime clock kept in a shared ActiveTimeState. Events that leave the flag unchanged
 * are ignored. Each switch back to active reports the inactive gap together with the active spell
 * before it.
 */
package app.health

import android.os.SystemClock
import com.seldezo.plugins.PlugInEnvironment
import events.Event

// Reports how long the app stayed inactive and how long it was active before that.
internal class ActiveTimeListener(private val environment:PlugInEnvironment, private val state:ActiveTimeState): (Event) -> Unit {
    override fun invoke(e:Event){
        val activeTime = environment.appState().isActive()
        // Only a real transition counts; the first event always passes, because lastState starts
        // as null.
        if(activeTime == state.lastState) return
        val uptimeMs = SystemClock.elapsedRealtime()
        if(activeTime){
            // Example: active at 1000, inactive at 5000 (lastDuration 4000), active again at 8000
            // gives onTimeSpent(3000, 4000). A zero lastChangeTime means no inactive spell has
            // been seen, so nothing is reported.
            if(state.lastChangeTime != 0L) environment.analytics.onTimeSpent(uptimeMs - state.lastChangeTime, state.lastDuration)
            state.activeStartTime = uptimeMs
        }else {
            state.lastChangeTime = uptimeMs
            state.lastDuration = uptimeMs - state.activeStartTime
        }
        state.lastState = activeTime
    }
}
