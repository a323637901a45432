/*
 * Process-wide history of recent key events held in a LinkedList, with every list operation
 * delegated to that list. addPress caps the list at 12 by dropping the oldest entry. It can also
 * schedule a one-shot prune 800 ms later, which removes entries more than 800 ms old and then
 * stops its timer. hasHandledAfterUnhandled compares the positions of the last handled DOWN and
 * the last unhandled record.
 */
package app.button

import android.os.SystemClock
import android.text.format.DateUtils
import android.view.KeyEvent
import app.buttons.KeyResult
import app.util2.DelayedScheduler
import timer.BackgroundTimer
import java.util.LinkedList

/**
 * Shared list of recent key events, backed by a LinkedList. Only hasHandledAfterUnhandled,
 * toString, addPress and removeStalePresses lock this object.
 */
object PressHistory : PressBackstack {
    override fun add(index: Int, event: KeyEventWrapper) = presses.add(index, event)

    override fun contains(event: KeyEventWrapper): Boolean = presses.contains(event)

    override fun indexOf(event: KeyEventWrapper): Int = presses.indexOf(event)

    override fun lastIndexOf(event: KeyEventWrapper): Int = presses.lastIndexOf(event)

    override fun removeAt(index: Int): KeyEventWrapper = presses.removeAt(index)

    override fun set(index: Int, event: KeyEventWrapper): KeyEventWrapper = presses.set(index, event)

    @Synchronized
    override fun hasHandledAfterUnhandled(): Boolean {
        // Both indices are -1 when nothing matches, so an empty list gives false, and a handled
        // DOWN with no unhandled entry gives true.
        var lastHandledInBackstack = PressHistory.indexOfLast {
            the -> the.action == KeyEvent.ACTION_DOWN && the.result == KeyResult.HANDLED
        }
        var lastUnhandledInBackstack = PressHistory.indexOfLast {
            the -> the.result == KeyResult.NOT_HANDLED
        }

        return lastHandledInBackstack > lastUnhandledInBackstack
    }

    @Synchronized
    override fun toString(): String {
        if (isEmpty()) return "Empty"

        var base = "[\n"
        // Every entry but the last gets a trailing comma, and each entry sits on its own line
        // between the brackets.
        for (item in subList(0, size - 1)) {
            base += item.toString() + ",\n"
        }

        val lastItem: KeyEventWrapper = presses[size - 1]

        base += lastItem.toString() + "\n]"

        return base
    }

    // prune the list to prevent infinite growth
    @Synchronized
    override fun addPress(press: KeyEventWrapper, schedulePrune: Boolean) {
        presses.add(press)

        // Checked after each add here, so a 13th entry added through this method removes the one
        // at index 0.
        if (this@PressHistory.size > 12) {
            removeAt(0)
        }

        if (schedulePrune) {
            // Each pruning call gets its own timer, which removeStalePresses stops after it runs;
            // SECOND_IN_MILLIS * 8 / 10 is 800 ms.
            val timeoutTimer = BackgroundTimer()

            timeoutTimer.schedule(
                DateUtils.SECOND_IN_MILLIS * 8 / 10,
                { removeStalePresses(timeoutTimer) },
                "prune_backstack"
            )
        }
    }

    @JvmStatic
    fun removeStalePresses(backstackRemovalTimer: DelayedScheduler) {
        synchronized(this) {
            // uptimeMillis is the same time base as KeyEvent.eventTime, so OldPressFilter drops
            // entries whose events are more than 800 ms old, e.g. now 50000 and event 49100.
            val accumulatedTime = SystemClock.uptimeMillis()
            removeAll(
                OldPressFilter(
                    accumulatedTime
                )
            )
        }
        backstackRemovalTimer.stop()
    }

    override fun clear() = presses.clear()

    override fun addAll(index: Int, elements: Collection<KeyEventWrapper>): Boolean = presses.addAll(index, elements)

    override fun get(index: Int): KeyEventWrapper = presses.get(index)

    override fun isEmpty(): Boolean = presses.isEmpty()

    override fun iterator(): MutableIterator<KeyEventWrapper> = presses.iterator()

    override fun listIterator(): MutableListIterator<KeyEventWrapper> = presses.listIterator()

    override fun listIterator(index: Int): MutableListIterator<KeyEventWrapper> = presses.listIterator(index)

    override val size: Int
        get() = presses.size

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<KeyEventWrapper> = presses.subList(fromIndex, toIndex)

    override fun retainAll(elements: Collection<KeyEventWrapper>): Boolean = presses.retainAll(elements)

    override fun remove(event: KeyEventWrapper): Boolean = presses.remove(event)

    override fun containsAll(elements: Collection<KeyEventWrapper>): Boolean = presses.containsAll(elements)

    override fun add(event: KeyEventWrapper): Boolean = presses.add(event)

    override fun addAll(elements: Collection<KeyEventWrapper>): Boolean = presses.addAll(elements)

    override fun removeAll(elements: Collection<KeyEventWrapper>): Boolean = presses.removeAll(elements)

    private val presses: MutableList<KeyEventWrapper> = LinkedList<KeyEventWrapper>()
}
