package app.exported;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.zentevan.FallbackValue;
import app.zentevan.ZentevanBridge;
import com.seldezo.externalconfig.provider.ExternalConfigProvider;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Exported config values: the app publishes a value, another app reads its row and sets it through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ExportedValuesProviderTest {
    private static final Uri VALUES = Uri.parse("content://com.seldezo.externalconfig.provider/exported_values");
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    private <T> T offMain(Callable<T> c) throws Exception {
        return worker.submit(c).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void otherAppReadsAndSetsAPublishedValue() throws Exception {
        Robolectric.setupContentProvider(ExternalConfigProvider.class, "com.seldezo.externalconfig.provider");
        FallbackValue<Integer> days = new FallbackValue<>("history_days", "History days", false, 3, () -> 30);
        new ZentevanBridge().publish(days);
        assertTrue(days.getObservable().filter(ready -> ready).timeout(10, TimeUnit.SECONDS).blockingFirst());
        shadowOf(Looper.getMainLooper()).idle();

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The app's start publishes its own flags too: the row of this value is read, once the
        // registry has inserted it (it marks the value ready before the insert).
        Callable<ContentValues> read = () -> {
            try (Cursor c = resolver.query(VALUES, null, null, null, null)) {
                ContentValues cv = new ContentValues();
                while (c.moveToNext() && !"history_days".equals(cv.getAsString("configurable_value_key"))) {
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                }
                return cv;
            }
        };
        ContentValues found = offMain(read);
        for (int i = 0; i < 200 && !"history_days".equals(found.getAsString("configurable_value_key")); i++) {
            Thread.sleep(25);
            found = offMain(read);
        }
        ContentValues row = found;
        assertEquals("history_days", row.getAsString("configurable_value_key"));
        assertEquals("30", row.getAsString("default"));
        assertNull(row.getAsString("external"));
        assertEquals(Integer.valueOf(30), days.getValue());

        row.put("external", "45");
        row.put("trigger_restart", row.getAsInteger("trigger_restart") != 0);
        assertEquals("history_days".hashCode(), (int) offMain(() -> resolver.update(VALUES, row, null, null)));
        for (int i = 0; i < 200 && days.getValue() != 45; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Integer.valueOf(45), days.getValue());
    }

    @Test(expected = IllegalAccessError.class)
    public void otherAppsCannotDelete() {
        Robolectric.setupContentProvider(ExternalConfigProvider.class, "com.seldezo.externalconfig.provider")
            .delete(VALUES, null, null);
    }
}
