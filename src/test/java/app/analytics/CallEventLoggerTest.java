package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.analytics.core.AnalyticsEvent;
import app.analytics.core.PropertySink;
import app.calls.Call;
import app.crypto.Session;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dispatch call analytics: created, taken and ended calls become events with the hashed user and the timings. */
@RunWith(RobolectricTestRunner.class)
public class CallEventLoggerTest {
    private final List<AnalyticsEvent> logged = new ArrayList<>();

    private final PropertySink sink = (PropertySink) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PropertySink.class}, (p, m, a) -> {
            if (m.getName().equals("logEvent")) logged.add((AnalyticsEvent) a[0]);
            return null;
        });

    // Hashing as the test sees it: "h(" + text + ")".
    private final Session hasher = (Session) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {Session.class}, (p, m, a) -> {
            if (m.getName().equals("wrap")) return a[0];
            if (m.getName().equals("toText")) return "h(" + new String((byte[]) a[0], StandardCharsets.UTF_8) + ")";
            return null;
        });

    private Map<String, Object> last() {
        return logged.get(logged.size() - 1).getProperties();
    }

    @Test
    public void callEventsCarryTheHashedUserAndTimings() {
        CallEventLogger logger = new CallEventLogger(sink, hasher, "Bob", "Srv.Example", "dispatch");
        logger.logCallCreated(CallEventLogger.CallMethod.CHANNEL_USERS, 2, "Driver7");
        assertEquals("call_created", logged.get(0).getName(0));
        assertEquals("h(srv.example:bob)", last().get("uid"));
        assertEquals("dispatch", last().get("channel"));
        assertEquals("channel_users", last().get("method"));
        assertEquals("driver_in_call", last().get("outcome"));
        assertEquals("driver7", last().get("contact_uid"));

        Call call = new Call(1000L, 1, "Driver7", "Bob", null, java.util.Collections.emptyList(), java.util.Collections.emptyList());
        call.markAnswered();
        call.setReason("timeout");
        logger.logCallEnded(call, null);
        assertEquals("timeout", last().get("method"));
        assertTrue((Long) last().get("time_active") >= 0 && (Long) last().get("time_active") < 5000);
        assertEquals(0, last().get("messages"));

        logger.logCallEnded(call, CallEventLogger.CallMethod.SIGN_OUT);
        assertEquals("sign_out", last().get("method"));
    }

    @Test
    public void outcomesAndMissingIdentity() {
        CallEventLogger logger = new CallEventLogger(sink, hasher, null, "srv", "dispatch");
        logger.logCallCreated(CallEventLogger.CallMethod.HISTORY, 1, null);
        assertTrue(last().containsKey("uid"));
        assertNull(last().get("uid"));
        assertEquals("success", last().get("outcome"));
        logger.logCallCreated(CallEventLogger.CallMethod.HISTORY, 3, null);
        assertEquals("error", last().get("outcome"));
        new CallEventLogger(null, hasher, "a", "b", "c").logCallCreated(CallEventLogger.CallMethod.EXIT, 1, null);
        assertEquals(2, logged.size());
    }
}
