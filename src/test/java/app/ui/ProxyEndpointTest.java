package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Server addresses as the configuration stores them: "host:port timeout". */
public class ProxyEndpointTest {

    @Test
    public void readsAndWritesTheStoredForm() {
        ProxyEndpoint ep = new ProxyEndpoint("TCP login.pushtalk.example:8080 15");
        assertEquals("login.pushtalk.example", ep.getHost());
        assertEquals(8080, ep.getPort());
        assertEquals(15, ep.getTimeout());
        assertTrue(ep.isUsable());
        assertEquals("login.pushtalk.example:8080 15", ep.format(false));
        assertEquals(ep.format(false), new ProxyEndpoint(ep.format(false)).format(false));
        assertTrue(ep.isSameEndpoint(new ProxyEndpoint("LOGIN.pushtalk.example:8080 99")));
    }

    @Test
    public void unusableAddresses() {
        assertFalse(new ProxyEndpoint("0.0.0.0:443 30").isUsable());
        assertFalse(new ProxyEndpoint("::", 443).isUsable());
        assertTrue(new ProxyEndpoint("relay.walkie.example", 443).isUsable());
        ProxyEndpoint badPort = new ProxyEndpoint("host.example:70000");
        assertEquals(0, badPort.getPort());
        assertFalse(badPort.isUsable());
        assertFalse(new ProxyEndpoint("").hasHost());
    }

    @Test
    public void listsWithAnotherEndpointDiffer() {
        ProxyEndpoint a = new ProxyEndpoint("a.walkie.example:443 30");
        ProxyEndpoint b = new ProxyEndpoint("b.walkie.example:443 30");
        assertFalse(ProxyEndpoint.sameEndpoints(List.of(a, a), List.of(a, b)));
        assertTrue(ProxyEndpoint.sameEndpoints(List.of(a, b), List.of(b, a)));
    }

    @Test
    public void hostOnlyKeepsThePortInTheHost() {
        ProxyEndpoint ep = new ProxyEndpoint("https://content.walkie.example:8443", true);
        assertEquals("content.walkie.example:8443", ep.getHost());
        assertEquals(0, ep.getPort());
    }
}
