package app.exported;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import app.zentevan.FallbackValue;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Exported config values: a registered value becomes the row other apps read, with its type. */
@RunWith(RobolectricTestRunner.class)
public class StoredExportedValueTest {

    private static <T> FallbackValue<T> value(String key, boolean restart, int level, T fallback) {
        Function0<T> f = () -> fallback;
        return new FallbackValue<>(key, "Pretty " + key, restart, level, f);
    }

    @Test
    public void registrationBecomesRow() {
        FallbackValue<Integer> v = value("jitter_ms", true, 2, 800);
        v.setValue(1200);
        StoredExportedValue row = StoredExportedValue.Companion.getFACTORY().fromRegistration(v);
        assertEquals("jitter_ms", row.getKey());
        assertEquals("Pretty jitter_ms", row.getPrettyName());
        assertEquals(Integer.valueOf(2), row.getCategory());
        assertEquals(ExportedValueType.INT.ordinal(), row.getValueType());
        assertEquals("800", row.getDefaultValue());
        assertEquals("1200", row.getExternalValueAsString());
        assertTrue(row.getShouldRestartAppOnChange());
        assertEquals("jitter_ms".hashCode(), row.getId());
    }

    @Test
    public void typeFollowsTheFallback() {
        StoredExportedValue.Factory f = StoredExportedValue.Companion.getFACTORY();
        assertEquals(ExportedValueType.BOOL.ordinal(), f.fromRegistration(value("a", false, 3, true)).getValueType());
        assertEquals(ExportedValueType.STRING.ordinal(), f.fromRegistration(value("b", false, 3, "x")).getValueType());
        assertEquals(ExportedValueType.LONG.ordinal(), f.fromRegistration(value("c", false, 3, 5L)).getValueType());
        assertEquals(ExportedValueType.FILE.ordinal(), f.fromRegistration(value("d", false, 3, new Object())).getValueType());
        assertNull(f.fromRegistration(value("b", false, 3, "x")).getExternalValueAsString());
    }

    @Test
    public void rowFromContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("configurable_value_key", "k");
        cv.put("pretty_name", "K");
        cv.put("value_category", 1);
        cv.put("value_type", ExportedValueType.DOUBLE.ordinal());
        cv.put("default", "0.5");
        cv.put("external", "0.7");
        cv.put("trigger_restart", false);
        cv.put("_id", 42);
        StoredExportedValue row = StoredExportedValue.Companion.getFACTORY().fromContentValues(cv);
        assertEquals("0.7", row.getExternalValueAsString());
        assertEquals(42, row.getId());
        assertEquals(0.7, (Double) ValueTypeParser.INSTANCE.parse(ExportedValueType.values()[row.getValueType()], row.getExternalValueAsString()), 0.0);
    }
}
