/*
 * Builds the list of local endpoints to advertise for the relay server. It uses the relay address
 * when that is usable; otherwise it uses the first non-loopback, non-IPv6 address found on the
 * device's interfaces, paired with the relay's listen port.
 */
package app.core2;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import app.chat.Log2;
import app.connection.RelayServer;
import app.ui.ProxyEndpoint;

public final class NetworkAddresses {

    public static List<ProxyEndpoint> getLocalAddresses() {
        ArrayList<ProxyEndpoint> result = new ArrayList<>();
        RelayServer server = RelayServer.getInstance();
        ProxyEndpoint address = server.getRelayAddress();
        // With no relay address the list is empty and no interface scan happens.
        if (address == null) {
            return result;
        }

        // A usable relay address is returned alone, skipping the scan.
        if (address.isUsable()) {
            result.add(address);
            Log2.logInfo("Local address: " + address);
            return result;
        }

        String host = null;
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress.isLoopbackAddress()) {
                        continue;
                    }

                    if (inetAddress instanceof Inet6Address) {
                        continue;
                    }

                    // The first match ends the inner loop and the check below ends the outer one,
                    // so at most one host is kept.
                    host = inetAddress.getHostAddress();
                    break;
                }

                if (host != null) {
                    break;
                }
            }
        } catch (Throwable ex) {
            // A scan failure is only logged; the list may then come back empty.
            Log2.logException("Error enumerating network interfaces", ex);
        }

        if (host != null) {
            ProxyEndpoint e = new ProxyEndpoint(host, RelayServer.getInstance().getListenPort());
            result.add(e);
            Log2.logInfo("Local address: " + e);
        }

        // The list holds at most one entry here, so the sort leaves the order as it is.
        Collections.sort(result, ProxyEndpoint.getHostPortComparator());
        return result;
    }
}
