package app.messages;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The age buckets the recents list labels messages by, and when a label next changes. */
public class IntervalTableTest {

    @Test
    public void ageFallsIntoLargestBucketNotAboveIt() {
        assertEquals(60000L, IntervalTable.nextIntervalStart(95000L));
        assertEquals(120000L, IntervalTable.nextIntervalStart(120000L));
        assertEquals(0L, IntervalTable.nextIntervalStart(9999L));
        assertEquals(-1L, IntervalTable.nextIntervalStart(-5L));
    }

    @Test
    public void lastBucketReachesOneStepPastTheTable() {
        assertEquals(604800000L, IntervalTable.nextIntervalStart(691199000L));
        assertEquals(-1L, IntervalTable.nextIntervalStart(691200000L));
    }

    @Test
    public void waitsUntilTheNextBoundary() {
        assertEquals(25000L, IntervalTable.millisUntilNextInterval(95000L));
        assertEquals(60000L, IntervalTable.millisUntilNextInterval(120000L));
        assertEquals(3600000L, IntervalTable.millisUntilNextInterval(604800000L));
        assertEquals(3600000L, IntervalTable.millisUntilNextInterval(-1L));
    }
}
