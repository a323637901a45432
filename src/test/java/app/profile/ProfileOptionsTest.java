package app.profile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Profile option lists: stored values map to list positions and back. */
public class ProfileOptionsTest {

    @Test
    public void interruptTimeStepsRoundUpAndClamp() {
        TimeOptions t = new TimeOptions();
        assertEquals(16, t.getCount());
        assertEquals(0, t.toIndex(0));
        assertEquals(5, t.toIndex(45000));
        assertEquals(6, t.toIndex(60000));
        assertEquals(7, t.toIndex(60001 + 999));
        assertEquals(15, t.toIndex(3_600_000));
        assertEquals(0, t.toIndex(-5000));
        assertEquals(120000, t.toValue(7));
        assertEquals(600000, t.toValue(99));
        assertEquals(0, t.toValue(-1));
        for (int i = 0; i < t.getCount(); i++) {
            assertEquals(i, t.toIndex(t.toValue(i)));
        }
    }

    @Test
    public void alertLevelsOutsideTheListHaveNoPosition() {
        AlertsOptions a = new AlertsOptions();
        assertEquals(3, a.toIndex(3));
        assertEquals(-1, a.toIndex(4));
        assertEquals(-1, a.toValue(-1));
    }
}
