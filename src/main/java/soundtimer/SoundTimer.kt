package soundtimer

import android.os.SystemClock
import app.core.ServerClock
import timer.DefaultTimer

/**
 * Repeat the playing of a sound given limits and count of separate notification messages.
 */
abstract class SoundTimer(
	private var repeatLimit: Int,
	private var period: Long) {

	/**
	 * Keyed by notification id. Each id counts its own remaining plays.
	 */
	private val counters = HashMap<String, PlayCounter>()
	private var startTime = 0L
	private var alarm: DefaultTimer? = null

	/**
	 * Adds a new repeated playback occurrence.
	 */
	fun addId(id: String) {
		// track the remaining plays for this id
		counters[id] = PlayCounter(repeatLimit)

		// start the schedule if this is the first one
		if (alarm == null) {
			// Plays at once and counts that play for every counter. Later ids wait for the next
			// tick and are not counted until then.
			resetStart()
			scheduleAlarm(period)
		}
	}

	fun reconfigure(repeatLimit: Int, period: Long) {
		val oldPeriod = this.period
		this.repeatLimit = repeatLimit
		this.period = period

		for (entry in counters.entries) {
			entry.value.setLimit(repeatLimit)
		}

		// A lower limit can exhaust counters at once. With no counter left, the alarm is cancelled
		// and the timer goes idle.
		if (!pruneExpired()) {
			// all counters expired, this is now idle
			return
		}

		if (this.period != oldPeriod) {
			// reschedule alarm
			cancelAlarm()
			// Keeps the phase of the last play. Example: last play at 1000, new period 3000, now
			// 2500 gives a delay of 1500.
			val next = startTime + this.period
			scheduleAlarm( next - SystemClock.elapsedRealtime())
		}
	}

	/**
	 * Removes a particular repeated playback.
	 */
	fun removeId(id: String) {
		counters.remove(id)
		pruneExpired()
	}

	/**
	 * Checks whether this particular id was previously added.
	 */
	fun containsId(id: String) : Boolean {
		return counters.containsKey(id)
	}

	/**
	 * Prune expired counters. If no counters are active, cancel timer or do not start timer.
	 *
	 * Cleanup is done whenever an id is removed.
	 */
	private fun pruneExpired() : Boolean {
		// remove expired counters
		val it = counters.keys.iterator()
		while (it.hasNext()) {
			val key = it.next()
			val counter = counters[key]
			if (counter == null || counter.isExhausted()) {
				it.remove()
			}
		}

		// timer is expired, remove it from the list of timers to allow adding a new count for this
		// timer's type
		if (counters.isEmpty()) {
			cancelAlarm()
			onIdle()
			return false
		}

		return true
	}

	protected abstract fun onTick()

	protected abstract fun onIdle()

	private fun resetStart() {
		startTime = ServerClock.getUptime()

		// count a play for every active counter
		for (entry in counters.entries) {
			entry.value.advance()
		}

		onTick()
	}

	private fun scheduleAlarm(duration: Long) {
		val newAlarm = DefaultTimer()
		alarm = newAlarm

		newAlarm.schedule(
			duration,
			Runnable {
				// Each tick plays once, advances every counter, then drops the exhausted ones.
				// Example: with a limit of 3, the plays come at addId and at the next two ticks,
				// then the timer goes idle.
				resetStart()
				if (pruneExpired()) {
					// The running alarm is kept when its time equals the period and is replaced
					// otherwise.
					if (alarm == null || period != alarm?.getTime()) {
						// if the period differs from the scheduled one, reschedule alarm
						cancelAlarm()
						scheduleAlarm( period )
					}
				}
			},
			"repeating alert")
	}

	private fun cancelAlarm() {
		alarm?.stop()
		alarm = null
	}
}
