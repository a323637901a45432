package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Storage use as the history limits count it: files rounded up to whole blocks, folders included. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void countsWholeBlocks() throws Exception {
        File dir = tmp.newFolder("store");
        Files.write(new File(dir, "a").toPath(), new byte[1]);
        Files.write(new File(dir, "b").toPath(), new byte[5000]);
        Files.write(new File(dir, "empty").toPath(), new byte[0]);
        File sub = new File(dir, "sub");
        assertTrue(sub.mkdir());
        Files.write(new File(sub, "c").toPath(), new byte[10]);

        assertEquals(4096 + 8192 + 0 + sub.length() + 4096, LocalFileStore.getDirectorySize(dir, 4096));
    }

    @Test
    public void emptyStoreUsesNothing() throws Exception {
        LocalFileStore store = new LocalFileStore();
        store.setPath(tmp.newFolder("empty").getPath());
        assertTrue(store.open());
        assertEquals(0, store.getTotalSize());

        assertTrue(store.writeFile("x.amr", new byte[3]));
        assertTrue(store.getTotalSize() >= 3);
    }
}
