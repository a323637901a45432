package app.history2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ring file history audio is stored in: records as BaseDownloadTask.writeTo lays them out. */
@RunWith(RobolectricTestRunner.class)
public class StreamBufferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final int CAPACITY = 0x1000000;

    @Test
    public void recordSurvivesReopen() throws Exception {
        String root = tmp.newFolder("history").getPath() + "/";
        StreamBuffer buffer = new StreamBuffer(root, CAPACITY);
        assertTrue(buffer.isOpen());
        int start = buffer.getPosition();
        assertEquals(4, start);
        ShortPacker packer = new ShortPacker();
        byte[] chunk = {1, 2, 3, 4, 5};
        packer.write(chunk.length, 20);
        int length = packer.fill(buffer) + buffer.write(chunk);
        assertEquals(9, length);
        buffer.close();

        StreamBuffer again = new StreamBuffer(root, CAPACITY);
        assertEquals(start + length, again.getPosition());
        byte[] read = new byte[length];
        assertTrue(again.read(read, start, length));
        ShortPacker header = new ShortPacker();
        assertTrue(header.readFrom(read, 0));
        assertEquals(5, header.readLow());
        assertEquals(20, header.readHigh());
        assertEquals(3, read[6]);
        again.close();
    }

    @Test
    public void writePastCapacityWrapsBehindHeader() throws Exception {
        String root = tmp.newFolder("ring").getPath() + "/";
        StreamBuffer buffer = new StreamBuffer(root, CAPACITY);
        buffer.getPosition();
        assertEquals(CAPACITY - 6, buffer.write(new byte[CAPACITY - 6]));
        byte[] data = {9, 8, 7, 6, 5, 4};
        assertEquals(6, buffer.write(data));
        assertEquals(8, buffer.getPosition());

        byte[] read = new byte[6];
        assertTrue(buffer.read(read, CAPACITY - 2, 6));
        assertArrayEquals(data, read);
        assertFalse(buffer.read(read, 0, 0));
        buffer.close();
    }
}
