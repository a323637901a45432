/*
 * Test helper for the job tests that need the app against the stand-ins of stubs/server: starts
 * the LT server with the given accounts, locks the app's config to it (the app's own "servers"
 * setting, as an OEM config does), and signs in through SessionManager.refreshAccount as the
 * sign-in screen does.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import analytics.ContactEvent;
import app.account.Account2;
import app.channel.AdhocChat;
import app.channel.Channel2;
import app.channel.ChatUser;
import app.chat.AdhocConversationHandler;
import app.chat.AppServices;
import app.chat.IncomingMessage;
import app.chat.NetworkConfig;
import app.chat.SessionManager;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.FeatureFlags;
import app.history2.BaseItem;
import app.history2.HistoryQueue;
import app.ui.AppGlobals;
import app.signin.SignInContext;
import app.signin.SignInMethod;
import codec.Encoder;
import com.seldezo.platform.audio.EncoderBase;
import display.DisplayServices;
import stubs.server.LtPeer;
import stubs.server.SideServices;
import stubs.server.StandIns;

public final class SignedInApp {
    private SignedInApp() {
    }

    /** Starts the stand-ins with the accounts (name, password, name, password...) and points the app at them. */
    public static StandIns start(String... namesAndPasswords) throws Exception {
        StandIns.Config c = accounts(new StandIns.Config(), namesAndPasswords);
        // HTTPS on a free port: sign-in and the LT jobs need only the LT server.
        c.httpsPort = 0;
        return start(c);
    }

    /** Starts the stand-ins of the config and points the app at them. */
    public static StandIns start(StandIns.Config c) throws Exception {
        awaitClient();
        StandIns s = StandIns.start(c);
        // The nearest supernodes a sign-in saved are process-wide: an earlier test's are gone.
        NetworkConfig.setServers(null);
        useServer(s);
        return s;
    }

    private static StandIns.Config accounts(StandIns.Config c, String... namesAndPasswords) {
        for (int i = 0; i + 1 < namesAndPasswords.length; i += 2) {
            c.account(namesAndPasswords[i], namesAndPasswords[i + 1]);
        }
        return c;
    }

    /**
     * A config with the accounts whose HTTPS listens on 443 (the app's https URLs name no port) of
     * a loopback address of this run's own, where the app's lookups of the stand-in hosts land (the
     * JVM keeps an address it looked up for a while: this run's or an earlier test's).
     */
    public static StandIns.Config ownHttps(String... namesAndPasswords) {
        StandIns.Config c = accounts(new StandIns.Config(), namesAndPasswords);
        java.util.concurrent.ThreadLocalRandom r = java.util.concurrent.ThreadLocalRandom.current();
        c.httpsAddress = "127." + r.nextInt(1, 255) + "." + r.nextInt(256) + "." + r.nextInt(1, 255);
        return c;
    }

    /**
     * Starts the stand-ins of a work network (as ownHttps, its hosts under host) with the accounts,
     * and waits for the app to be ready for a sign-in to it.
     */
    public static StandIns startWorkNetwork(String network, String host, String... namesAndPasswords) throws Exception {
        StandIns.Config c = ownHttps(namesAndPasswords);
        c.network = network;
        c.extraHosts.add(host);
        StandIns s = start(c);
        waitFor(AppState::isReady);
        return s;
    }

    /** The app's config is locked to the stand-in network, whose supernode is the LT server. */
    public static void useServer(StandIns s) {
        String sn = "\"127.0.0.1:" + s.ltPort() + "\"";
        AppGlobals.getCustomizations().setServerConfig("{\"network\":\"standin\",\"web\":\"https://standin.workhost.example/\","
                + "\"domain\":\"standin.workhost.example\",\"supernodes\":[" + sn + "],\"logins\":[" + sn + "],"
                + "\"use_auth_tokens\":false}");
        // Plain LT, as the advanced settings' TLS box sets it: under Robolectric, Conscrypt comes
        // first and can't put TLS over the stand-in's socket once it has read the first byte.
        AppState.getConfig().enableTlsEntry().setValue(false);
    }

    /**
     * Starts the stand-ins for the accounts (as start) with the config's profile server on the LT
     * stand-in: 443 (the config names no port) of this run's own loopback address (ownHttps).
     */
    public static StandIns startWithProfileServer(String... namesAndPasswords) throws Exception {
        StandIns.Config c = ownHttps(namesAndPasswords);
        c.httpsPort = 0;
        StandIns standIns = start(c);
        standIns.lt().listenAsProfileServer(java.net.InetAddress.getByName(
                AppGlobals.getActiveConfig().getDefaultServer().getHost()), 443);
        return standIns;
    }

    /**
     * As startWithProfileServer, with the HTTPS side services (the content host among them) on 443
     * of this run's own address, and the profile server on 443 of a second one, which the hosts
     * file names for the profile host alone.
     */
    public static StandIns startWithProfileServerAndContent(String... namesAndPasswords) throws Exception {
        StandIns.Config c = ownHttps(namesAndPasswords);
        StandIns standIns = start(c);
        String profiles = AppGlobals.getActiveConfig().getDefaultServer().getHost();
        String second = ownHttps().httpsAddress;
        java.nio.file.Path hosts = standIns.hostsFile();
        java.nio.file.Files.writeString(hosts, java.nio.file.Files.readString(hosts)
                .replace(c.httpsAddress + " " + profiles + "\n", second + " " + profiles + "\n"));
        standIns.lt().listenAsProfileServer(InetAddress.getByName(second), 443);
        return standIns;
    }

    /** Signs in with a typed password, as SigninActivity.signIn does, and waits for the outcome. */
    public static SessionManager signIn(String name, String password) {
        return signIn(name, password, null);
    }

    /** The same with a work account: one of the named network (the work box and its network field). */
    public static SessionManager signIn(String name, String password, String network) {
        awaitClient();
        SessionManager client = AppState.getClient();
        Account2 row = new Account2(name, app.util2.StringUtils.encodeString(password), network,
                AppGlobals.getCustomizations().getDefaultConfig());
        client.refreshAccount(row, new SignInContext(SignInMethod.MANUAL), null);
        waitFor(() -> client.isSignedIn() || client.getEventQueue().hasId());
        return client;
    }

    /**
     * Adds the server's channel as a found one is added, and waits until it is connected (status 2)
     * by the channel_connect the app sends once the add is answered: a channel the server already
     * shows connected has status 2 before that connect goes out.
     */
    public static app.channel.Channel2 connectChannel(SessionManager client, String name) {
        client.addChannel(name, "", false, analytics.ContactEvent.Source.SEARCH_CHANNEL);
        waitFor(() -> {
            app.channel.Channel2 channel = client.getContactList().findChannel(name);
            return channel != null && channel.isConnectRequested() && !channel.isConnecting() && channel.getStatus() == 2;
        });
        return client.getContactList().findChannel(name);
    }

    /**
     * Waits for this test's app to build and publish its client (off the main thread, after
     * onReady): until then AppState (client, config) and ClientHolder hold an earlier test's.
     */
    public static void awaitClient() {
        Object app = SeldezoBaseApplication.getInstance();
        waitFor(() -> SeldezoBaseApplication.getInstance().isAppInitialized()
                && ((BehaviorSubject<?>) ClientHolder.getSubject()).getValue() == AppState.getClient()
                && (app == previousApp || AppState.getClient() != previous));
        // An earlier test's app is gone, but its client may still be signed in and its relay
        // (process-wide) running: it ends as the app's own end stops it.
        if (previous != null && previous != AppState.getClient()) {
            previous.onDestroy();
        }
        previous = AppState.getClient();
        previousApp = app;
    }

    private static SessionManager previous;
    private static Object previousApp;

    /** Runs the main looper until the condition holds (background work posts to it), at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 20);
    }

    /** The same, at most the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        long last = System.nanoTime();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The app's clock (SystemClock) keeps up with the time waited, so its resends and
            // expiries run as on a device.
            long now = System.nanoTime();
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Serves the remote flags (name, value, name, value...) from a plain HTTP side-services
     * stand-in at the URL the app's remote config fetches from.
     */
    public static SideServices serveFlags(Object... namesAndValues) throws Exception {
        SideServices flags = new SideServices(null, "standin", Map.of());
        flags.start(InetAddress.getLoopbackAddress(), 0, null);
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            flags.setRemoteConfig((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        System.setProperty("firebase.remoteconfig.url", "http://127.0.0.1:" + flags.port() + "/remote-config");
        return flags;
    }

    /** Serves the flags and has the app fetch them, as its start does; waits until on holds. */
    public static SideServices fetchFlags(BooleanSupplier on, Object... namesAndValues) throws Exception {
        SideServices flags = serveFlags(namesAndValues);
        FeatureFlags.getInstance().configure(null);
        waitFor(on);
        return flags;
    }

    /** Serves the flags as an earlier start fetched and activated them: the next start reads them at once. */
    public static SideServices activateFlags(Object... namesAndValues) throws Exception {
        SideServices flags = serveFlags(namesAndValues);
        Task<Void> fetch = FirebaseRemoteConfig.getInstance().fetch(0);
        while (!fetch.isComplete()) {
            Thread.sleep(20);
        }
        FirebaseRemoteConfig.getInstance().activate();
        return flags;
    }

    /** The flags are process-wide: they are served no more and fetched again (until off holds), so the next tests have none. */
    public static void clearFlags(SideServices flags, BooleanSupplier off, String... names) {
        for (String name : names) {
            flags.setRemoteConfig(name, null);
        }
        FeatureFlags.getInstance().configure(null);
        waitFor(off);
        System.clearProperty("firebase.remoteconfig.url");
        flags.stop();
    }

    /** An ad hoc group of the members, made as the new group picker makes one; waits until the client lists it. */
    public static AdhocChat newGroup(SessionManager client, String name, String... members) {
        client.getEventHandler().onEventsReceived(new AdhocConversationHandler.Callback() {
            @Override
            public void onReady() {
            }

            @Override
            public void onClosed() {
            }
        }, members, name);
        waitFor(() -> client.getConversation().findContact(c -> c instanceof AdhocChat) != null);
        return (AdhocChat) client.getConversation().findContact(c -> c instanceof AdhocChat);
    }

    /**
     * On the started stand-ins of alice (secret1) and bob (secret2): bob's channel "team", both its
     * members; bob signs in as a second client (returned) and alice in the app, not yet connected
     * to the channel.
     */
    public static LtPeer teamWithBob(StandIns s) throws Exception {
        s.lt().addChannel("team", "bob", false, java.util.List.of("alice", "bob"));
        LtPeer bob = LtPeer.signIn(s.ltPort(), "bob", "secret2");
        waitFor(AppState::isReady);
        signIn("alice", "secret1");
        return bob;
    }

    /**
     * On the started stand-ins of alice (secret-a) and bob (secret-b), contacts on the server: bob
     * signs in as a second client (returned) and alice in the app, until she lists him.
     */
    public static LtPeer contactWithBob(StandIns s) throws Exception {
        s.lt().addContacts("alice", "bob");
        LtPeer bob = LtPeer.signIn(s.ltPort(), "bob", "secret-b");
        waitFor(AppState::isReady);
        SessionManager client = signIn("alice", "secret-a");
        waitFor(() -> client.getContactList().findUser("bob") != null);
        return bob;
    }

    /**
     * Two seconds of a 440 Hz tone from the peer to alice, coded as his client codes it (AMR), played
     * as it arrives and to its end; returns the samples sent.
     */
    public static long voiceFrom(LtPeer peer, SessionManager client, int id) throws Exception {
        return voiceFrom(peer, client, "alice", id);
    }

    /** The same to the user or channel named. */
    public static long voiceFrom(LtPeer peer, SessionManager client, String to, int id) throws Exception {
        Encoder amr = AppServices.getCodec().createEncoder(2, null);
        org.junit.Assert.assertTrue(amr.startEncoder(0, false));
        int rate = amr.getFormat().getSampleRate();
        int packetMs = ((EncoderBase) amr).getPacketRate();
        int n = rate * packetMs / 1000;
        List<byte[]> packets = new ArrayList<>();
        short[] samples = new short[n];
        for (int p = 0; p < 2000 / packetMs; p++) {
            for (int i = 0; i < n; i++) {
                samples[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (p * n + i) / rate));
            }
            amr.encode(Arrays.copyOf(samples, n));
            packets.add(amr.getData());
        }
        long sent = (long) packets.size() * n;
        peer.sendVoice(to, id, "amr", packetMs, packets);
        waitFor(() -> {
            IncomingMessage playing = client.getGroupManager().getActiveIncoming();
            return playing != null && playing.getDecoderPosition() >= sent;
        });
        peer.endVoice(to, id, packets.size());
        waitFor(() -> client.getGroupManager().getActiveIncoming() == null);
        return sent;
    }

    /** The home screen, set up, showing the contact's talk screen. */
    public static ActivityController<MainActivity> talkScreen(Contact contact) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().openContact(contact, 1);
        waitFor(() -> main.get().getCurrentContact() != null);
        return main;
    }

    /**
     * On the home screen set up, as a user opens a contact's history: a tap on the contact's row in
     * the home lists opens its talk screen, a tap on the app bar's History tab shows its list.
     */
    public static android.widget.ListView historyByTaps(MainActivity home, String name) {
        android.widget.ListView[] lists = new android.widget.ListView[1];
        waitFor(() -> (lists[0] = HomeScreenTest.listShowing(home.findViewById(com.ibnux.banten.R.id.main_home), name)) != null);
        int row = HomeScreenTest.rowShowing(lists[0], name);
        lists[0].performItemClick(null, row, lists[0].getAdapter().getItemId(row));
        waitFor(() -> home.getCurrentContact() != null && home.findViewById(com.ibnux.banten.R.id.menu_show_history) != null);
        home.findViewById(com.ibnux.banten.R.id.menu_show_history).performClick();
        android.widget.ListView list = home.findViewById(com.ibnux.banten.R.id.details_history_list);
        waitFor(() -> list.getAdapter() != null && ((View) list.getParent()).isShown());
        return list;
    }

    /** Whether a row of the list shows the text. */
    public static boolean rowShowing(android.widget.ListView list, String text) {
        return list.getAdapter() != null && HomeScreenTest.rowShowing(list, text) >= 0;
    }

    /** Alice talks to the contact as the talk button does, until the peer has ten packets of it, and ends. */
    public static void talkTo(Contact contact, LtPeer peer) throws Exception {
        app.message.CallManager talk = AppState.getMessaging();
        talk.startFrom(app.buttons.ButtonOrigin.Screen, AppState.getPttButtons().getSettings(), contact, null, null);
        String id = String.valueOf(awaitOn(peer, "message").get("message_id"));
        waitFor(() -> peer.packetsOf(id).size() >= 10);
        talk.end();
        awaitOn(peer, "end_message");
    }

    /** Taps a talk screen button that opens a popup menu; the menu's item, once it shows. */
    public static View popupItem(View button, int id) {
        button.performClick();
        PopupWindow[] menu = new PopupWindow[1];
        waitFor(() -> (menu[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null
                && menu[0].isShowing() && menu[0].getContentView().findViewById(id) != null);
        return menu[0].getContentView().findViewById(id);
    }

    /**
     * On the started stand-ins of alice (secret-a) and bob (secret-b): bob's channel "sos", both its
     * members, is the emergency channel; bob signs in as a second client (returned) and alice in the
     * app, connected to the channel.
     */
    public static LtPeer sosWithBob(StandIns s) throws Exception {
        s.lt().addChannel("sos", "bob", false, List.of("alice", "bob"));
        LtPeer bob = LtPeer.signIn(s.ltPort(), "bob", "secret-b");
        waitFor(AppState::isReady);
        SessionManager client = signIn("alice", "secret-a");
        AppState.getConfig().emergencyButtonChannelNameEntry().setValue("sos");
        connectChannel(client, "sos");
        return bob;
    }

    /** Adds the user as a found user is added, and waits until he shows online and the client is signed in. */
    public static ChatUser onlineContact(SessionManager client, String name) {
        client.addContact(name, false, ContactEvent.Source.SEARCH_USER);
        ChatUser user = client.getContactList().findUser(name);
        waitFor(() -> user.getStatus() == 2 && client.isSignedIn());
        return user;
    }

    /**
     * A test's stand-ins, second clients and screen, as a JUnit rule: after the test the clients
     * close, the screen ends, the app signs out and the stand-ins stop.
     */
    public static final class Screen<A extends android.app.Activity> extends org.junit.rules.ExternalResource {
        public StandIns standIns;
        public ActivityController<A> controller;
        private final List<LtPeer> peers = new ArrayList<>();

        @Override
        protected void after() {
            peers.forEach(LtPeer::close);
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            AppState.getClient().signOut();
            standIns.stop();
        }
    }

    /**
     * Starts the stand-ins of bob (secret2), alice (secret1) and carol (secret3) into the rule; bob
     * signs in in the app, alice and carol, second clients, add him; once he has both contact
     * requests, opens the requests screen as the home screen's request row opens it.
     */
    public static SessionManager contactRequests(Screen<NotificationsActivity> screen) throws Exception {
        StandIns s = screen.standIns = start("bob", "secret2", "alice", "secret1", "carol", "secret3");
        waitFor(AppState::isReady);
        SessionManager client = signIn("bob", "secret2");
        screen.peers.add(LtPeer.signIn(s.ltPort(), "alice", "secret1"));
        screen.peers.add(LtPeer.signIn(s.ltPort(), "carol", "secret3"));
        for (LtPeer peer : screen.peers) {
            peer.command(Map.of("command", "add_contact", "name", "bob"));
        }
        waitFor(() -> requests(client) == 2);
        screen.controller = Robolectric.buildActivity(NotificationsActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), NotificationsActivity.class).putExtra("type", 1)).setup();
        return client;
    }

    /** The contact requests in the client's queue. */
    public static int requests(SessionManager client) {
        List<Object> queue = client.getCache().getQueue();
        synchronized (queue) {
            return (int) queue.stream().filter(o -> o instanceof app.request.ContactRequest).count();
        }
    }

    /**
     * Opens the address book screen into the rule, over ImportUsersTest's device contacts, as the
     * home screen (no channel) or a created channel (its name) opens it; returns its list.
     */
    public static android.widget.ListView addressBook(Screen<ImportUsersActivity> screen, String channel) {
        Robolectric.setupContentProvider(ImportUsersTest.DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
        screen.controller = Robolectric.buildActivity(ImportUsersActivity.class,
                ImportUsersActivity.createIntent(SeldezoBaseApplication.getInstance(), channel == null, channel)).setup();
        return screen.controller.get().findViewById(android.R.id.list);
    }

    /** Waits for a text from the contact in the client's history, and returns the latest. */
    public static String awaitText(SessionManager client, Contact contact) {
        HistoryQueue history = client.getHistory();
        waitFor(() -> !history.loadMessages(contact, 10, 4096, null, null).getItems().isEmpty());
        return history.loadMessages(contact, 10, 4096, null, null).getItems().get(0).getText();
    }

    /**
     * Starts the stand-ins with alice and bob, contacts on the server, and signs alice in with bob
     * added to her list as the talk jobs add him.
     */
    public static StandIns aliceWithBob() throws Exception {
        StandIns s = start("alice", "secret-a", "bob", "secret-b");
        s.lt().addContacts("alice", "bob");
        signIn("alice", "secret-a").addContact("bob", true, null, true, true, null);
        return s;
    }

    /** Waits until the contact is listed with his status (a message), and selects him as a tap in the lists does. */
    public static void selectContact(SessionManager client, String name) {
        waitFor(() -> client.getContacts().findUser(name) != null
                && !client.getContacts().findUser(name).getMessages().isEmpty());
        org.junit.Assert.assertTrue(client.selectContact(client.getContacts().findUser(name)));
    }

    /** The microphone: speech16k.wav over and over, at the pace a microphone records. */
    public static final class Speech implements ShadowAudioRecord.AudioRecordSource {
        public final short[] samples;
        private int pos;
        /** A quieter microphone divides the samples. */
        public volatile int divisor = 1;

        public Speech() throws Exception {
            try (InputStream in = SignedInApp.class.getResourceAsStream("/speech16k.wav")) {
                byte[] wav = in.readAllBytes();
                ByteBuffer data = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN);
                samples = new short[data.remaining() / 2];
                data.asShortBuffer().get(samples);
            }
        }

        @Override
        public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
            for (int i = 0; i < sizeInShorts; i++) {
                audioData[offsetInShorts + i] = (short) (samples[pos] / divisor);
                pos = (pos + 1) % samples.length;
            }
            try {
                Thread.sleep(sizeInShorts / 16L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return sizeInShorts;
        }
    }

    /** Runs the main looper (a button's presses reach it) until the peer gets the command, and returns it. */
    public static Map<String, Object> awaitOn(LtPeer peer, String command) throws InterruptedException {
        waitFor(() -> {
            try {
                return peer.await(command, 0) != null;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return peer.await(command, 0);
    }

    /** The text of the app's latest toast, a popup window over its screen. */
    public static String toastText() {
        PopupWindow p = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.TextView t = p == null ? null : p.getContentView().findViewById(app.ui.ViewIds.text);
        return t == null ? null : t.getText().toString();
    }

    /** A test image of src/test/resources/images. */
    public static byte[] png(String name) throws Exception {
        try (InputStream in = SignedInApp.class.getResourceAsStream("/images/" + name)) {
            return in.readAllBytes();
        }
    }

    /** The peer sends an image to the channel the client has connected; waits until the client's history holds it. */
    public static BaseItem imageFrom(LtPeer peer, SessionManager client, Channel2 channel) throws Exception {
        String[] upload = peer.uploadImage(png("thumb.png"), png("small.png"));
        peer.command(Map.of("command", "image", "to", channel.getName(), "id", upload[0], "server", upload[1], "ct", "image/jpeg",
                "sts", System.currentTimeMillis() / 1000));
        waitFor(() -> client.getHistory().loadMessages(channel, 10, 8, null, null).getItems().size() == 1);
        return client.getHistory().loadMessages(channel, 10, 8, null, null).getItems().get(0);
    }

    /**
     * The picker the home screen opened for an image: the gallery answers with the PNG file name of
     * src/test/resources/images and the preview's confirm sends it.
     */
    public static void pickFromGallery(MainActivity home, String name) throws Exception {
        waitFor(() -> Shadows.shadowOf(home).peekNextStartedActivityForResult() != null);
        ImagePickActivity pick = Robolectric.buildActivity(ImagePickActivity.class,
                Shadows.shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        pick.onWindowFocusChanged(true);
        java.io.File file = new java.io.File(home.getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), png(name));
        Shadows.shadowOf(pick).receiveResult(Shadows.shadowOf(pick).getNextStartedActivityForResult().intent,
                android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(file)));
        Robolectric.buildActivity(com.seldezo.ui.camera.CameraPreviewActivity.class, Shadows.shadowOf(pick).getNextStartedActivity())
                .setup().get().findViewById(com.ibnux.banten.R.id.confirmButton).performClick();
    }

    /** Opens the image in the gallery screen, as its history row opens it through the media viewer. */
    public static ActivityController<GalleryActivity> openGallery(Channel2 channel, BaseItem image) {
        DisplayServices.getMediaViewer().openImage(RuntimeEnvironment.getApplication(), channel, image);
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.junit.Assert.assertEquals(GalleryActivity.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(GalleryActivity.class, opened).setup();
    }

    /**
     * ButtonManager is built once a process and keeps the client it was built with: after an
     * earlier test's app built it, this test's app (its client not ready yet) builds its own, as
     * a device's one app does. Called from a test's setUp.
     */
    public static void freshButtonManager() throws Exception {
        kotlin.Lazy<app.button.ButtonManager> lazy = app.button.ButtonManager.getInstance();
        if (!lazy.isInitialized()) {
            return;
        }
        org.junit.Assert.assertFalse(SeldezoBaseApplication.getInstance().isAppInitialized());
        java.lang.reflect.Constructor<app.button.ButtonManager> make =
                app.button.ButtonManager.class.getDeclaredConstructor();
        make.setAccessible(true);
        java.lang.reflect.Field init = lazy.getClass().getDeclaredField("initializer");
        init.setAccessible(true);
        init.set(lazy, (kotlin.jvm.functions.Function0<app.button.ButtonManager>) () -> {
            try {
                return make.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        java.lang.reflect.Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        value.set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null));
    }

    /**
     * The contrast of a text's colour with the nearest background under it (its own or an
     * ancestor's: a colour, or a selector's shape): 1 is none, 21 black on white.
     */
    public static double contrast(android.widget.TextView text) {
        View v = text;
        while (v.getBackground() == null) {
            v = (View) v.getParent();
        }
        android.graphics.drawable.Drawable back = v.getBackground().getCurrent();
        int color = back instanceof android.graphics.drawable.ColorDrawable
                ? ((android.graphics.drawable.ColorDrawable) back).getColor()
                : ((android.graphics.drawable.GradientDrawable) back).getColor().getDefaultColor();
        return androidx.core.graphics.ColorUtils.calculateContrast(text.getCurrentTextColor(), color);
    }
}
