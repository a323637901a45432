package com.seldezo.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import analytics.ContactEvent;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.AppStorage;
import app.history2.BaseItem;
import app.history2.RemoteMedia;
import app.history2.TransferListener;
import app.icons.FileNode;
import stubs.server.LtPeer;
import stubs.server.StandIns;

/**
 * Images through the LT stand-in: a picture picked from the gallery on the chat screen is uploaded
 * (thumbnail, then image) and its "image" command reaches the contact (a second client); the
 * contact's image lands in the app's history and is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTest {
    private StandIns standIns;
    private LtPeer bob;
    private SessionManager client;
    private ChatUser user;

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
    }

    @After
    public void tearDown() {
        bob.close();
        client.signOut();
        standIns.stop();
    }

    /** The image of the conversation with Bob, once its transfer is done (phase 1). */
    private RemoteMedia transferred() {
        List<BaseItem> items = client.getHistory().loadMessages(user, 10, 8, null, null).getItems();
        return items.size() == 1 && ((RemoteMedia) items.get(0)).getTransferState() == 1 ? (RemoteMedia) items.get(0) : null;
    }

    /** The image (or its thumbnail) as the history reads it back for its row. */
    private byte[] stored(RemoteMedia item, boolean thumbnail) {
        byte[][] read = new byte[1][];
        client.getHistory().fetchMedia(item, new TransferListener() {
            public void onStarted(String id, boolean thumb) { }
            public void onData(String id, byte[] data, boolean thumb, String path) { read[0] = data; }
            public boolean onCheck(String id, boolean thumb) { return true; }
            public void onDone(String id, FileNode node, boolean thumb) { }
        }, !thumbnail, false);
        return read[0];
    }

    @Test
    public void pictureFromTheGalleryReachesTheContact() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The chat screen's image action opens the picker; the gallery answers with a PNG file and
        // the preview's confirm sends it.
        home.sendImage(user, AttachmentSource.BROWSE, null, null);
        SignedInApp.pickFromGallery(home, "small.png");
        SignedInApp.waitFor(() -> transferred() != null);
        Map<String, Object> command = bob.await("image", 10000);
        assertTrue(((Number) command.get("sts")).longValue() > 0);
        assertEquals("library", command.get("s"));
        assertFalse(transferred().isIncomingMessage());
        // The media stand-in holds the thumbnail and the image the app made of the picture.
        String id = (String) command.get("id");
        assertArrayEquals(stored(transferred(), true), standIns.lt().image(id, true));
        assertArrayEquals(stored(transferred(), false), standIns.lt().image(id, false));
    }

    @Test
    public void imageFromTheContactIsInTheHistory() throws Exception {
        byte[] image = SignedInApp.png("small.png");
        String[] upload = bob.uploadImage(SignedInApp.png("thumb.png"), image);
        bob.command(Map.of("command", "image", "to", "alice", "id", upload[0], "server", upload[1], "ct", "image/jpeg",
                "sts", System.currentTimeMillis() / 1000));
        SignedInApp.waitFor(() -> transferred() != null);
        assertArrayEquals(image, stored(transferred(), false));
        assertTrue(transferred().isIncomingMessage());
    }

    /** Bob's image, once the recents hold both its pictures; the storage that holds them. */
    private AppStorage recentImage() throws Exception {
        String[] upload = bob.uploadImage(SignedInApp.png("thumb.png"), SignedInApp.png("small.png"));
        bob.command(Map.of("command", "image", "to", "alice", "id", upload[0], "server", upload[1], "ct", "image/jpeg",
                "sts", System.currentTimeMillis() / 1000));
        AppStorage storage = (AppStorage) AppStorage.getInstance();
        SignedInApp.waitFor(() -> storage.getStringArray("recent-image-").length == 2);
        return storage;
    }

    @Test
    public void removedRecentErasesItsImage() throws Exception {
        AppStorage storage = recentImage();
        client.getRecents().removeItem(user);
        SignedInApp.waitFor(() -> storage.getStringArray("recent-image-").length == 0, 5);
    }

    @Test
    public void flushedRecentsEraseTheirImages() throws Exception {
        AppStorage storage = recentImage();
        client.getRecents().flushPending();
        SignedInApp.waitFor(() -> storage.getStringArray("recent-image-").length == 0, 5);
    }

    @Test
    public void removedImageOfARecentIsErased() throws Exception {
        AppStorage storage = recentImage();
        client.getRecents().removeByItem(user, client.getRecents().findLastMessage(user).getHid());
        SignedInApp.waitFor(() -> storage.getStringArray("recent-image-").length == 0, 5);
        assertEquals(5, client.getRecents().findLastMessage(user).getStatus());
    }
}
