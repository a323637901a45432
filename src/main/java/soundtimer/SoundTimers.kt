package soundtimer

import app.notification.NotificationItem

/**
 * Abstract class for a set of timers that repeat playback of sounds.
 *
 * A new subclass must implement the following functions:
 * - Get repeat limits and periods for a particular type of sound notification
 * - Play a sound for some notification
 */
abstract class SoundTimers {

	/**
	 * Holds at most one timer per (type, channel) pair. A timer removes its own entry through
	 * onIdle once it has no active ids.
	 */
	private val timers: HashMap<SoundTimerIndex, SoundTimer> = HashMap()

	/**
	 * Update all active timers to match their current settings.
	 */
	fun refreshTimers() {
		for (timer in timers.entries.toList()) {
			val key = timer.key

			val count = getCount(
				forType = key.getType(),
				forChannel = key.getChannel())

			val duration = getDuration(
				forType = key.getType(),
				forChannel = key.getChannel())

			timer.value.reconfigure(count, duration)
		}
	}

	/**
	 * Start playing a sound if it is not already.
	 *
	 * A timer is maintained for each (isChannel, type) combination.
	 *
	 * If repeating playback is already ongoing for this (isChannel, type) combination,
	 * the notificationId is added to the existing timer.
	 */
	fun start(
		notificationId: String,
		item: NotificationItem,
		isChannel: Boolean) {

		// check if the config limit is 0, 1, or more
		val count = getCount(
			forType = item.type,
			forChannel = isChannel)

		// A count below 1 plays nothing. A count of exactly 1 plays once right away with no timer,
		// so stop() cannot affect that sound.
		if (count < 1) {
			return
		} else if (count == 1) {
			play(item, isChannel)
			return
		}

		// select the particular timer instance that controls this sound
		val index = SoundTimerIndex(
			type = item.type,
			channel = isChannel)

		// An existing timer keeps its own limit and period, and the new id gets that timer's
		// current repeat limit.
		var timer = timers[index]
		if (timer == null) {
			// start a new instance of repeated sound
			val duration = getDuration(
				forType = item.type,
				forChannel = isChannel)

			timer = object : SoundTimer(count, duration) {
				override fun onTick() {
					play(item, isChannel)
				}

				override fun onIdle() {
					// Dropping the entry lets the next start() for this pair build a new timer
					// with fresh settings.
					timers.remove(index)
				}
			}
			timers[index] = timer
		}

		timer.addId(notificationId)
	}

	/**
	 * Stop playing a sound earlier than its timer would conditionally limit it.
	 */
	fun stop(notificationID: String) {
		// Timers are collected first and changed afterwards. removeId can call onIdle, which
		// removes the timer from the map, and that must not happen while the map is being
		// iterated.
		var items: ArrayList<SoundTimer>? = null

		for (timer in timers.values) {
			if (timer.containsId(notificationID)) {
				// collect all timers that contain the id
				if (items == null) {
					items = ArrayList()
				}

				items.add(timer)
			}
		}

		items?.forEach { it ->
			// stop the repeats for this id only
			it.removeId(notificationID)
		}
	}

	protected abstract fun getDuration(
		forType: Int,
		forChannel: Boolean) : Long

	protected abstract fun getCount(
		forType: Int,
		forChannel: Boolean) : Int

	protected abstract fun play(
		item: NotificationItem,
		isChannel: Boolean)
}
