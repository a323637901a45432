package soundtimer

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Repeating notification sounds: a sound stops once its plays reach the limit, also when the limit is lowered later. */
class PlayCounterTest {
    @Test
    fun limitCountsPlaysAlreadyMade() {
        val counter = PlayCounter(3)
        counter.advance()
        counter.advance()
        assertFalse(counter.isExhausted())
        counter.advance()
        assertTrue(counter.isExhausted())

        val lowered = PlayCounter(5)
        lowered.advance()
        lowered.advance()
        lowered.setLimit(2)
        assertTrue(lowered.isExhausted())
        lowered.setLimit(4)
        assertFalse(lowered.isExhausted())
    }
}
