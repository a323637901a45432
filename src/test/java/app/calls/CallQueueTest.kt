package app.calls

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dispatcher call queue: how get_calls/call events merge into it and what each change tells the caller. */
@RunWith(RobolectricTestRunner::class)
class CallQueueTest {
    @Test
    fun unorderedQueueTakesEachNewCallAndReportsStatusChanges() {
        val queue = CallQueue()
        val seen = ArrayList<Int>()
        queue.observable.subscribe { seen.add(it.status) }

        // A call already destroyed is never added.
        assertEquals(0, queue.submit(Call(7, CallStatus.DESTROYED, "u", "")))
        assertTrue(queue.isEmpty())

        assertEquals(1, queue.submit(Call(1, CallStatus.RINGING, "u", "")))
        assertEquals(1L, queue.findActive()?.id)
        assertEquals(0, queue.submit(Call(1, CallStatus.RINGING, "u", "")))
        assertEquals(4, queue.submit(Call(1, CallStatus.ANSWERED, "u", "d1")))
        assertEquals("d1", queue[0].dispatcher)
        assertTrue(queue[0].answeredAt >= 0)
        assertEquals(5, queue.submit(Call(1, CallStatus.ENDED, "u", "d1")))
        // The active call is announced when taken and on every update, changed or not.
        assertEquals(listOf(CallStatus.RINGING, CallStatus.RINGING, CallStatus.ANSWERED, CallStatus.ENDED), seen)

        // Removing the active call marks it destroyed and announces it.
        assertTrue(queue.removeById(1))
        assertNull(queue.findActive())
        assertEquals(CallStatus.DESTROYED, seen.last())
        assertFalse(queue.removeById(1))
    }

    @Test
    fun sequentialQueueCountsRingingCallsAndAppliesPendingMessages() {
        val queue = CallQueue()
        queue.sequential = true
        queue.addPending(2)
        queue.addPending(2)

        assertEquals(1, queue.submit(Call(2, CallStatus.RINGING, "u", "")))
        assertEquals(2, queue[0].messageCount)
        assertNull(queue.findActive())
        assertEquals(1, queue.readyCount)

        queue.activate(2)
        // Taken by this dispatcher: no event for the active call, and it is no longer waiting.
        assertEquals(0, queue.submit(Call(2, CallStatus.ANSWERED, "u", "me")))
        assertEquals(0, queue.readyCount)

        // While a call is answered, a newly ringing one asks for nothing.
        assertEquals(0, queue.submit(Call(3, CallStatus.RINGING, "u", "")))
        assertEquals(1, queue.readyCount)
        // Back to ringing from another state is reported as ringing.
        assertEquals(3, queue.submit(Call(3, CallStatus.DESTROYED, "u", "")))
        assertEquals(2, queue.submit(Call(3, CallStatus.RINGING, "u", "")))
    }
}
