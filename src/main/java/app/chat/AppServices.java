package app.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.analytics.core.AnalyticsSink;
import app.button.KeyDispatcher;
import app.crypto.Session;
import codec.CodecSource;
import app.media.MediaSink;
import app.util2.Controller;

/**
 * Static registry for the whole process. Everything except logger stays null until it is set, so
 * results of the getters need null checks.
 */
public final class AppServices {
    private static Controller store;
    @NonNull
    private static AnalyticsSink logger = new AnalyticsSink.NoOpSink();
    private static MediaSink mediaSink;
    private static CodecSource codec;
    private static Session proxy = Crypto.getInstance();
    private static KeyDispatcher sessionStore;
    private static BluetoothController cache;
    private static FileStorage presence;
    private static final ClientState clientState = new ClientState();

    /**
     * The previous cache is cleared before it is replaced. Passing null clears the cache and
     * leaves none, and passing the current instance clears it but keeps it.
     */
    public static void replaceCache(BluetoothController bluetoothcontroller) {
        BluetoothController previous = cache;
        if (previous != null)
            previous.clear();
        cache = bluetoothcontroller;
    }

    @NonNull
    public static AnalyticsSink getLogger() {
        return logger;
    }

    @Nullable
    public static MediaSink getMediaSink() {
        return mediaSink;
    }

    @Nullable
    public static BluetoothController getCache() {
        return cache;
    }

    public static CodecSource getCodec() {
        return codec;
    }

    /**
     * The push-to-talk control (the client's voice messages, AppState's PTT controller).
     */
    @Nullable
    public static ptt.PttController getPttController() {
        return app.core2.AppState.getPttController();
    }

    /**
     * The device-wide store of account settings on a shared device; none is kept in this app, so
     * each account setting reads its own value (Account2.getBoolState).
     */
    @Nullable
    public static app.account.EntryStore getAccountStore() {
        return null;
    }

    public static ClientState getClientState() {
        return clientState;
    }

    public static Session getProxy() {
        return proxy;
    }

    @Nullable
    public static KeyDispatcher getSessionStore() {
        return sessionStore;
    }

    public static Controller getStore() {
        return store;
    }

    @Nullable
    public static FileStorage getPresence() {
        return presence;
    }

    /** The signed-in session's state; null while none is. */
    @Nullable
    public static app.session.SessionState getAudioRouter() {
        return app.core2.AppState.getAudioRouter();
    }

    /** The app's message notifications (the push handler). */
    public static app.notification.NotificationCenter getNotificationManager() {
        return (app.notification.NotificationCenter) app.core2.AppState.getPushHandler();
    }

    public static void setLogger(@NonNull AnalyticsSink analyticssink) {
        logger = analyticssink;
    }

    public static void setMediaSink(@NonNull MediaSink mediasink) {
        mediaSink = mediasink;
    }

    public static void setCodec(CodecSource codec2) {
        codec = codec2;
    }

    public static void setProxy(Session session) {
        proxy = session;
    }

    public static void setSessionStore(KeyDispatcher keydispatcher) {
        sessionStore = keydispatcher;
    }

    public static void setStore(Controller store2) {
        store = store2;
    }

    public static void setPresence(FileStorage file) {
        presence = file;
    }
}
