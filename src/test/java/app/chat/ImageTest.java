package app.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.core2.AppState;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.history2.RemoteMedia;
import app.history2.TransferListener;
import app.icons.FileNode;
import com.seldezo.ui.SignedInApp;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Images through the LT stand-in: a picture sent as the picture picker hands it on is uploaded
 * (thumbnail, then image) and its "image" command reaches the contact (a second client); the
 * contact's image lands in the app's history and is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;
    private ChatUser user;
    private byte[] image;
    private byte[] thumbnail;

    @Before
    public void setUp() throws Exception {
        standIns = SignedInApp.start("alice", "secret-a", "bob", "secret-b");
        bob = LtPeer.signIn(standIns.ltPort(), "bob", "secret-b");
        SignedInApp.waitFor(AppState::isReady);
        client = SignedInApp.signIn("alice", "secret-a");
        client.addContact("bob", false, ContactEvent.Source.SEARCH_USER);
        SignedInApp.waitFor(() -> client.getContactList().findUser("bob") != null
                && client.getContactList().findUser("bob").getStatus() == 2);
        user = client.getContactList().findUser("bob");
        image = png("small.png");
        thumbnail = png("thumb.png");
    }

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        standIns.stop();
    }

    private static byte[] png(String name) throws Exception {
        try (InputStream in = ImageTest.class.getResourceAsStream("/images/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The image of the conversation with Bob, once its transfer is done (phase 1). */
    private RemoteMedia transferred() {
        List<BaseItem> items = client.getHistory().loadMessages(user, 10, 8, null, null).getItems();
        return items.size() == 1 && ((RemoteMedia) items.get(0)).getTransferState() == 1 ? (RemoteMedia) items.get(0) : null;
    }

    @Test
    public void imageReachesTheContact() throws Exception {
        client.sendRecording(user, thumbnail, image, "library", System.currentTimeMillis(), null, null);
        SignedInApp.waitFor(() -> transferred() != null);
        Map<String, Object> command = bob.await("image", 10000);
        String id = (String) command.get("id");
        assertTrue(((Number) command.get("sts")).longValue() > 0);
        assertArrayEquals(thumbnail, standIns.lt().image(id, true));
        assertArrayEquals(image, standIns.lt().image(id, false));
    }

    @Test
    public void imageFromTheContactIsInTheHistory() throws Exception {
        String[] upload = bob.uploadImage(thumbnail, image);
        bob.command(Map.of("command", "image", "to", "alice", "id", upload[0], "server", upload[1], "ct", "image/jpeg",
                "sts", System.currentTimeMillis() / 1000));
        SignedInApp.waitFor(() -> transferred() != null);
        RemoteMedia item = transferred();
        // The history reads the image back as its row shows it.
        byte[][] read = new byte[1][];
        client.getHistory().fetchMedia(item, new TransferListener() {
            public void onStarted(String id, boolean thumb) { }
            public void onData(String id, byte[] data, boolean thumb, String path) { read[0] = data; }
            public boolean onCheck(String id, boolean thumb) { return true; }
            public void onDone(String id, FileNode node, boolean thumb) { }
        }, false, false);
        assertArrayEquals(image, read[0]);
    }
}
