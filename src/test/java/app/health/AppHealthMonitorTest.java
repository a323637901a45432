package app.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import accounts.Account2;
import app.analytics.core.AnalyticsEvent;
import app.analytics.core.DefaultAnalyticsEvent;
import app.buttons.ButtonBinding;
import app.buttons.Connectable;
import app.buttons.ConnectionState;
import app.events.ButtonEvent;
import app.analytics.core.PropertySink;
import app.crypto.Session;
import app.health2.AccountSignalMonitor;
import app.health2.ButtonStateMonitor;
import app.ui.AccountRepository;
import app.ui.ButtonRepository;
import app.ui.SyncController;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

/** App-health reports: an app_health event on start, on changes (at most one a minute), none for an unchanged heartbeat. */
public class AppHealthMonitorTest {
    private final TestScheduler time = new TestScheduler();
    private final List<AnalyticsEvent> logged = new ArrayList<>();
    private final List<SyncController.ProgressListener> timers = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, java.lang.reflect.InvocationHandler h) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getName().equals("equals")) return p == a[0];
            if (m.getName().equals("hashCode")) return System.identityHashCode(p);
            return h.invoke(p, m, a);
        });
    }

    @Before
    public void setUp() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void reportsStateChangesAndSkipsUnchangedHeartbeat() {
        Account2 account = stub(Account2.class, (p, m, a) -> m.getName().equals("getUsername") ? "Dana" : null);
        AccountRepository accounts = stub(AccountRepository.class, (p, m, a) -> m.getName().equals("getCurrentAccount") ? account : null);
        Session crypto = stub(Session.class, (p, m, a) -> m.getName().equals("toText") ? "h" + ((byte[]) a[0]).length : null);
        PropertySink sink = stub(PropertySink.class, (p, m, a) -> {
            if (m.getName().equals("logEvent")) logged.add((AnalyticsEvent) a[0]);
            return null;
        });
        SyncController sync = stub(SyncController.class, (p, m, a) -> {
            if (m.getName().equals("submit")) {
                delays.add((Long) a[0]);
                timers.add((SyncController.ProgressListener) a[1]);
                return (long) timers.size();
            }
            return m.getReturnType() == boolean.class ? false : null;
        });
        PublishSubject<Object> signIns = PublishSubject.create();
        PublishSubject<Object> signOuts = PublishSubject.create();
        AccountSignalMonitor signal = new AccountSignalMonitor(signIns, signOuts, accounts);

        AppHealthMonitor monitor = new AppHealthMonitor(sink, account, "acme", crypto, sync,
                Collections.<AspectSource>singletonList(signal));
        monitor.start();

        assertEquals(1, logged.size());
        AnalyticsEvent first = logged.get(0);
        assertEquals("app_health", first.getName(1));
        assertEquals(1L, first.getProperties().get("state"));
        assertEquals("acme", first.getProperties().get("network"));
        assertEquals("h32", first.getProperties().get("username_id"));
        assertEquals(Long.valueOf(6L * 60 * 60 * 1000), delays.get(0));

        // Signed in: reported when the one-minute window ends.
        signIns.onNext(1);
        assertEquals(1, logged.size());
        time.advanceTimeBy(1, TimeUnit.MINUTES);
        assertEquals(2, logged.size());
        assertEquals(0L, logged.get(1).getProperties().get("state"));

        // The heartbeat finds the same state: nothing new is sent, and the next one is scheduled.
        timers.get(0).onProgress(1);
        time.advanceTimeBy(1, TimeUnit.MINUTES);
        assertEquals(2, logged.size());
        assertEquals(2, timers.size());

        // Signed out again: a change.
        signOuts.onNext(1);
        time.advanceTimeBy(1, TimeUnit.MINUTES);
        assertEquals(3, logged.size());
        assertNotEquals(logged.get(1).getProperties().get("state"), logged.get(2).getProperties().get("state"));
        monitor.stop();
    }

    /** A button replaced by another at the same count: the new button's connection clears the no-button-connected flag (bit 3). */
    @Test
    public void replacedButtonsConnectionIsWatched() {
        BehaviorSubject<Boolean> oldLink = BehaviorSubject.createDefault(false);
        BehaviorSubject<Boolean> newLink = BehaviorSubject.createDefault(false);
        ButtonBinding[][] list = {{button(oldLink)}};
        ButtonRepository buttons = stub(ButtonRepository.class, (p, m, a) -> m.getName().equals("getButtonsByType") ? list[0] : null);
        PublishSubject<events.Event> changes = PublishSubject.create();
        ButtonStateMonitor monitor = new ButtonStateMonitor(buttons, changes);
        list[0] = new ButtonBinding[]{button(newLink)};
        changes.onNext(new ButtonEvent(null));
        newLink.onNext(true);
        DefaultAnalyticsEvent event = new DefaultAnalyticsEvent("app_health");
        monitor.getSnapshot().contribute(event);
        assertEquals(0L, (Long) event.getProperties().get("state") & (1L << 3));
        monitor.stop();
    }

    private static ButtonBinding button(BehaviorSubject<Boolean> link) {
        ConnectionState state = new ConnectionState() {
            @Override public boolean isConnected() { return link.getValue(); }
            @Override public io.reactivex.rxjava3.core.Observable<Boolean> observeConnected() { return link; }
        };
        return (ButtonBinding) Proxy.newProxyInstance(ButtonBinding.class.getClassLoader(),
                new Class<?>[]{ButtonBinding.class, Connectable.class},
                (p, m, a) -> m.getName().equals("getConnection") ? state : m.getName().equals("equals") ? p == a[0] : null);
    }
}
