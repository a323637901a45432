/*
 * Writes the hosts file for the JVM setting -Djdk.net.hosts.file=<file>, which maps the app's
 * placeholder hosts (*.example) to this machine so that they reach the stand-ins in stubs/server.
 * With that setting the JVM resolves only the names in the file.
 */
package stubs.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class HostsFile {
    /** The host names the app's code names (server config, URLs, pinned TLS hosts). */
    public static final List<String> APP_HOSTS = List.of(
            "login.pushtalk.example", "login6.pushtalk.example",
            "walkie.example", "content.walkie.example", "search.walkie.example", "support.walkie.example",
            "tls.walkie.example", "profiles.walkie.example",
            "workhost.example", "beta.workhost.example", "workhost2.example", "apphost2.example",
            "legacyhost.example", "oldhost.example", "profiles.legacyhost.example",
            "content.apphost.example", "support.apphost.example", "support.workhost.example",
            "tls.alpha.example", "tls.beta.example",
            "i.chat.example", "a.chat.example", "reports.service.example", "invite.example",
            "news.acme.example", "site.example", "www.site.example", "i.site.example", "share.example",
            "links.example", "short.example", "work.example", "p.example", "teamapp.example",
            "service.example", "i.company.example", "app-site.example", "n.corpnet.example");

    private HostsFile() {
    }

    /** The app's hosts plus the ones a network name makes (<network>.workhost.example etc.). */
    public static List<String> names(String network, Collection<String> extra) {
        Set<String> all = new LinkedHashSet<>(APP_HOSTS);
        if (network != null && !network.isEmpty()) {
            all.add(network + ".workhost.example");
            all.add(network + ".work.example");
            all.add(network + ".teams.example");
        }
        all.addAll(extra);
        return new ArrayList<>(all);
    }

    /** Maps the names to the given loopback address (where the HTTPS stand-in listens). */
    public static void write(Path file, Collection<String> names, String address) throws IOException {
        StringBuilder sb = new StringBuilder("127.0.0.1 localhost\n");
        for (String n : names) {
            sb.append(address).append(' ').append(n).append('\n');
        }
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.writeString(file, sb.toString());
    }
}
