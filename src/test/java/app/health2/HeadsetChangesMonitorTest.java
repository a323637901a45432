package app.health2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.analytics.core.DefaultAnalyticsEvent;
import app.buttons.ButtonBinding;
import app.buttons.Connectable;
import app.buttons.ConnectionState;
import app.core2.DeviceFilterConsumer;
import app.events.ButtonEvent;
import app.ui.ButtonRepository;
import app.ui.SyncController;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App health: five headset connection changes within three hours set flag bit 6; changes before the first connect do not count. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetChangesMonitorTest {
    private final TestScheduler time = new TestScheduler();

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private static <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals("getButtonsByType")) return new ButtonBinding[0];
            return m.getReturnType() == long.class ? 1L : m.getReturnType() == boolean.class ? false : null;
        }));
    }

    private static long flags(HeadsetStateMonitor monitor) {
        DefaultAnalyticsEvent event = new DefaultAnalyticsEvent("app_health");
        monitor.getSnapshot().contribute(event);
        Object state = event.getProperties().get("state");
        return state == null ? 0 : (Long) state;
    }

    private void set(BehaviorSubject<Boolean> headset, boolean connected) {
        headset.onNext(connected);
        time.advanceTimeBy(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void fiveChangesAfterAConnectAreUnhealthy() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        BehaviorSubject<Boolean> headset = BehaviorSubject.createDefault(false);
        ConnectionState wired = new ConnectionState() {
            @Override public boolean isConnected() { return headset.getValue(); }
            @Override public Observable<Boolean> observeConnected() { return headset; }
        };
        HeadsetStateMonitor monitor = new HeadsetStateMonitor(stub(ButtonRepository.class), wired,
            PublishSubject.create(), null, stub(SyncController.class));

        set(headset, true);
        set(headset, false);
        set(headset, true);
        set(headset, false);
        set(headset, true);
        assertEquals(0, flags(monitor) & (1L << 6));
        set(headset, false);
        assertEquals(1L << 6, flags(monitor) & (1L << 6));
        monitor.stop();
    }

    /** A monitor's connected result handed on by the device filter callback marks it connected. */
    @Test
    public void connectedResultFromTheDeviceFilterMarksTheMonitor() {
        BehaviorSubject<Boolean> headset = BehaviorSubject.createDefault(false);
        ConnectionState wired = new ConnectionState() {
            @Override public boolean isConnected() { return headset.getValue(); }
            @Override public Observable<Boolean> observeConnected() { return headset; }
        };
        HeadsetStateMonitor monitor = new HeadsetStateMonitor(stub(ButtonRepository.class), wired,
            PublishSubject.create(), null, stub(SyncController.class));

        new DeviceFilterConsumer(monitor, wired, 1).accept(true);
        assertTrue(monitor.isMonitorConnected(wired));
        monitor.stop();
    }

    /** A button replaced by another at the same count: the new button's changes are counted. */
    @Test
    public void replacedButtonsChangesCount() {
        RxJavaPlugins.setComputationSchedulerHandler(s -> time);
        BehaviorSubject<Boolean> oldLink = BehaviorSubject.createDefault(false);
        BehaviorSubject<Boolean> newLink = BehaviorSubject.createDefault(false);
        ButtonBinding[][] list = {{button(oldLink)}};
        ButtonRepository buttons = (ButtonRepository) Proxy.newProxyInstance(ButtonRepository.class.getClassLoader(),
            new Class<?>[] {ButtonRepository.class}, (p, m, a) -> m.getName().equals("getButtonsByType") ? list[0] : null);
        PublishSubject<Object> changes = PublishSubject.create();
        HeadsetStateMonitor monitor = new HeadsetStateMonitor(buttons, connection(BehaviorSubject.createDefault(false)),
            changes, null, stub(SyncController.class));
        list[0] = new ButtonBinding[] {button(newLink)};
        changes.onNext(new ButtonEvent(null));

        for (int i = 0; i < 6; i++) {
            set(newLink, i % 2 == 0);
        }
        assertEquals(1L << 6, flags(monitor) & (1L << 6));
        monitor.stop();
    }

    private static ConnectionState connection(BehaviorSubject<Boolean> link) {
        return new ConnectionState() {
            @Override public boolean isConnected() { return link.getValue(); }
            @Override public Observable<Boolean> observeConnected() { return link; }
        };
    }

    private static ButtonBinding button(BehaviorSubject<Boolean> link) {
        ConnectionState state = connection(link);
        return (ButtonBinding) Proxy.newProxyInstance(ButtonBinding.class.getClassLoader(),
            new Class<?>[] {ButtonBinding.class, Connectable.class},
            (p, m, a) -> m.getName().equals("getConnection") ? state : m.getName().equals("equals") ? p == a[0] : null);
    }
}
