package app.analytics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Analytics events reach only the sinks their flags name; masked user properties skip the general sink. */
public class AnalyticsRulesTest {

    @Test
    public void flagsPickTheSinks() {
        DefaultAnalyticsEvent event = new DefaultAnalyticsEvent("app_message_sent").addFlags(4).clearDefaultFlag();
        event.addProperty("type", "text");
        assertNull(event.getPropertiesForFlags(DefaultAnalyticsEvent.DEFAULT_FLAG));
        assertEquals("text", event.getPropertiesForFlags(ProductType.SELDEZO_WORK_CONSOLE.getFlags()).get("type"));
        assertTrue(ProductType.SELDEZO_WORK_CONSOLE.matchesEvent(event));
        assertFalse(ProductType.SELDEZO_TEAM.matchesEvent(event));
        assertFalse(ProductType.DISPATCH.matchesEvent(null));

        DefaultAnalyticsEvent plain = new DefaultAnalyticsEvent("app_reconnected");
        plain.addProperty("contacts", new MaskedValue("12"));
        assertEquals("12", plain.getPropertiesForFlags(DefaultAnalyticsEvent.DEFAULT_FLAG).get("contacts"));
        assertNull(plain.getPropertiesForFlags(64));
    }

    @Test
    public void maskedPropertiesOnlyForProductSinks() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("user_id", "abc");
        props.put("contacts", new MaskedValue("3"));
        props.put("experiments", null);
        props.put("count", 7);

        Map<String, String> general = PropertySink.SinkUtils.maskProperties(props, 2);
        assertFalse(general.containsKey("contacts"));
        assertEquals("7", general.get("count"));
        assertTrue(general.containsKey("experiments"));
        assertNull(general.get("experiments"));

        Map<String, String> product = PropertySink.SinkUtils.maskProperties(props, ProductType.SELDEZO_TEAM.getFlags());
        assertEquals("3", product.get("contacts"));
        assertEquals("abc", product.get("user_id"));
    }
}
