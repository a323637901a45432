package app.calls

import java.lang.reflect.Proxy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The dispatcher's call_taken and call_ended events turned into calls against the channel's queue. */
@RunWith(RobolectricTestRunner::class)
class CallHandlerTest {
    private fun channel(queue: CallQueue?): CallChannel =
        Proxy.newProxyInstance(CallChannel::class.java.classLoader, arrayOf(CallChannel::class.java)) { _, method, _ ->
            if (method.name == "getCallStore") queue else null
        } as CallChannel

    @Test
    fun takenCallKeepsItsCallerAndAnAlreadyActiveOneIsIgnored() {
        val queue = CallQueue()
        queue.submit(Call(5, CallStatus.RINGING, "caller", "", "Caller Name"))
        val handler = CallHandler(null, null)

        val taken = handler.onCallTaken(JSONObject("""{"id":5,"dispatcher":"d1","user":"other"}"""), channel(queue))!!
        assertEquals(CallStatus.Active, taken.status)
        assertEquals("caller", taken.user)
        assertEquals("d1", taken.dispatcher)
        assertEquals("Caller Name", taken.authorName)

        queue.submit(taken)
        assertNull(handler.onCallTaken(JSONObject("""{"id":5,"dispatcher":"d2"}"""), channel(queue)))

        // A call the queue does not know takes its caller from the event.
        val unknown = handler.onCallTaken(JSONObject("""{"id":9,"dispatcher":"d1","user":"u9"}"""), channel(queue))!!
        assertEquals("u9", unknown.user)
    }

    @Test
    fun endedCallIsDisconnectedOrCompletedByReason() {
        val queue = CallQueue()
        queue.submit(Call(5, CallStatus.RINGING, "caller", ""))
        val handler = CallHandler(null, null)

        val dropped = handler.onCallEnded(JSONObject("""{"id":5,"reason":"disconnect"}"""), channel(queue))
        assertEquals(CallStatus.Disconnected, dropped.status)
        assertEquals("caller", dropped.user)
        assertTrue(dropped.endedAt >= 0)

        // Unknown calls end as completed, with no end time and no caller.
        val unknown = handler.onCallEnded(JSONObject("""{"id":6}"""), channel(null))
        assertEquals(CallStatus.Completed, unknown.status)
        assertEquals(-1L, unknown.endedAt)
        assertEquals("", unknown.user)
    }
}
