package app.health2;

import static org.junit.Assert.assertEquals;

import app.analytics.core.DefaultAnalyticsEvent;
import app.message.ChatMessage;
import app.message.VoiceInEnd;
import app.ui.SyncController;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** App health: one incoming voice message with over 15 % packet loss sets flag bit 11; a clean one clears it. */
@RunWith(RobolectricTestRunner.class)
public class PacketLossMonitorTest {

    private static <T> T stub(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) ->
            m.getReturnType() == long.class ? 1L : m.getReturnType() == boolean.class ? false : null));
    }

    private static long flags(BatteryLevelMonitor monitor) {
        DefaultAnalyticsEvent event = new DefaultAnalyticsEvent("app_health");
        monitor.getSnapshot().contribute(event);
        Object state = event.getProperties().get("state");
        return state == null ? 0 : (Long) state;
    }

    @Test
    public void lossAboveFifteenPercentIsUnhealthy() {
        PublishSubject<VoiceInEnd> ends = PublishSubject.create();
        BatteryLevelMonitor monitor = new BatteryLevelMonitor(ends, stub(SyncController.class));
        ChatMessage message = stub(ChatMessage.class);

        ends.onNext(new VoiceInEnd(message, 15));
        assertEquals(0, flags(monitor) & (1L << 11));
        ends.onNext(new VoiceInEnd(message, 40));
        assertEquals(1L << 11, flags(monitor) & (1L << 11));
        ends.onNext(new VoiceInEnd(message, 3));
        assertEquals(0, flags(monitor) & (1L << 11));
        monitor.stop();
    }
}
