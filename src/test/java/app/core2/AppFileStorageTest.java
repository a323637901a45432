package app.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File storage: where the app keeps its own, cached and temporary files. */
@RunWith(RobolectricTestRunner.class)
public class AppFileStorageTest {

    @Test
    public void placesFilesInTheAppFolders() {
        Context context = RuntimeEnvironment.getApplication();
        AppFileStorage storage = new AppFileStorage("Banten", context);

        assertEquals(new File(context.getFilesDir(), "history").getAbsolutePath(), storage.getDirectory("history"));

        // Cached files go to the app's external folder, which exists, so its root ends with "/".
        String root = storage.getRootDirectory();
        assertEquals(context.getExternalFilesDir(null).getAbsolutePath() + "/", root);
        assertEquals(new File(context.getExternalFilesDir(null), "img/a.jpg").getAbsolutePath(), storage.getCachedFile("img/a.jpg"));

        // Temporary files go to shared storage, under the app's folder name.
        assertTrue(storage.getTempFile("t.wav").endsWith("/Banten/t.wav"));
    }
}
