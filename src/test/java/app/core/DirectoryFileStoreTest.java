package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File storage: what the app writes through its store is listed, sized, renamed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryFileStoreTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storesFilesInItsDirectory() throws Exception {
        File dir = new File(tmp.getRoot(), "history");
        DirectoryFileStore store = new DirectoryFileStore(dir.getPath());
        store.open();
        assertTrue(store.getPath().endsWith("/"));

        assertTrue(store.writeFileParts("a.amr", new byte[][] {{1, 2}, {3}}));
        assertEquals(3, store.getFileSize("a.amr"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(store.getFullPath("a.amr")).toPath()));

        assertTrue(store.renameFile("a.amr", "b.amr"));
        assertArrayEquals(new String[] {"b.amr"}, store.listFiles());
        assertTrue(store.deleteFile("b.amr"));
        assertEquals(0, store.listFiles().length);
    }

    @Test
    public void noPathMeansNoStore() {
        DirectoryFileStore store = new DirectoryFileStore("");
        store.open();
        assertFalse(store.isAvailable());
        assertFalse(store.writeFile("x", new byte[] {1}));
        assertEquals("", store.getFullPath("x"));
    }
}
