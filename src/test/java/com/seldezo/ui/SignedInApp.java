/*
 * Test helper for the job tests that need the app against the stand-ins of stubs/server: starts
 * the LT server with the given accounts, locks the app's config to it (the app's own "servers"
 * setting, as an OEM config does), and signs in through SessionManager.refreshAccount as the
 * sign-in screen does.
 */
package com.seldezo.ui;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.rxjava3.subjects.BehaviorSubject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import app.account.Account2;
import app.chat.NetworkConfig;
import app.chat.SessionManager;
import app.core2.AppState;
import app.ui.AppGlobals;
import app.signin.SignInContext;
import app.signin.SignInMethod;
import stubs.server.StandIns;

public final class SignedInApp {
    private SignedInApp() {
    }

    /** Starts the stand-ins with the accounts (name, password, name, password...) and points the app at them. */
    public static StandIns start(String... namesAndPasswords) throws Exception {
        awaitClient();
        StandIns.Config c = new StandIns.Config();
        for (int i = 0; i + 1 < namesAndPasswords.length; i += 2) {
            c.account(namesAndPasswords[i], namesAndPasswords[i + 1]);
        }
        // HTTPS on a free port: sign-in and the LT jobs need only the LT server.
        c.httpsPort = 0;
        StandIns s = StandIns.start(c);
        // The nearest supernodes a sign-in saved are process-wide: an earlier test's are gone.
        NetworkConfig.setServers(null);
        useServer(s);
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
     * Starts the stand-ins for the accounts (as start) with the config's profile server on the LT stand-in: 443 (the
     * config names no port) on a loopback address of this run's own, where the app's lookup of the
     * profiles host lands (the JVM keeps an address it looked up for a while: this run's or an earlier
     * test's). As start, the nearest supernodes an earlier test's sign-in saved are gone.
     */
    public static StandIns startWithProfileServer(String... namesAndPasswords) throws Exception {
        awaitClient();
        StandIns.Config c = new StandIns.Config();
        for (int i = 0; i + 1 < namesAndPasswords.length; i += 2) {
            c.account(namesAndPasswords[i], namesAndPasswords[i + 1]);
        }
        java.util.concurrent.ThreadLocalRandom r = java.util.concurrent.ThreadLocalRandom.current();
        c.httpsAddress = "127." + r.nextInt(1, 255) + "." + r.nextInt(256) + "." + r.nextInt(1, 255);
        c.httpsPort = 0;
        StandIns standIns = StandIns.start(c);
        NetworkConfig.setServers(null);
        useServer(standIns);
        standIns.lt().listenAsProfileServer(java.net.InetAddress.getByName(
                AppGlobals.getActiveConfig().getDefaultServer().getHost()), 443);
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

    /** Adds the server's channel as a found one is added, and waits until it is connected (status 2). */
    public static app.channel.Channel2 connectChannel(SessionManager client, String name) {
        client.addChannel(name, "", false, analytics.ContactEvent.Source.SEARCH_CHANNEL);
        waitFor(() -> client.getContactList().findChannel(name) != null
                && client.getContactList().findChannel(name).getStatus() == 2);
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
}
