/*
 * Entry point of the stand-ins in stubs/server, for the start command and the tests: the LT server
 * (supernode), the sign-in stand-in, the HTTPS side services and the stand-in CA, all on
 * 127.0.0.1. start(...) returns the running set with its bound ports; main(...) runs them until
 * the process ends and prints the JVM settings an app run needs.
 */
package stubs.server;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public final class StandIns {
    /** What the stand-ins start with. Ports 0 pick free ports. */
    public static final class Config {
        public final Map<String, String> accounts = new LinkedHashMap<>();
        public final Map<String, String> fullNames = new LinkedHashMap<>();
        /** channel name to {owner, members (comma-separated), "dispatch" or ""} */
        public final Map<String, String[]> channels = new LinkedHashMap<>();
        public final List<String[]> contacts = new ArrayList<>();
        public final List<String[]> dispatchers = new ArrayList<>();
        public final Map<String, String> asoCodes = new LinkedHashMap<>();
        public final List<String> news = new ArrayList<>();
        public final List<String> extraHosts = new ArrayList<>();
        public String network = "standin";
        public String tlsName = "tls.walkie.example";
        public int ltPort = 0;
        /** The app's fixed URLs carry no port, so they reach 443 only. */
        public int httpsPort = 443;
        /** The loopback address HTTPS listens on and the hosts file names. */
        public String httpsAddress = "127.0.0.1";
        public Path caDir = Path.of("target", "stand-ins", "ca");
        public Path hostsFile = Path.of("target", "stand-ins", "hosts");

        public Config account(String name, String password) {
            accounts.put(name, password);
            return this;
        }

        public Config channel(String name, String owner, boolean dispatch, String... members) {
            channels.put(name, new String[] {owner, String.join(",", members), dispatch ? "dispatch" : ""});
            return this;
        }

        public Config contacts(String a, String b) {
            contacts.add(new String[] {a, b});
            return this;
        }
    }

    private final StandInCa ca;
    private final SignIn signIn;
    private final LtServer lt;
    private final SideServices side;
    private final Path hostsFile;

    private StandIns(StandInCa ca, SignIn signIn, LtServer lt, SideServices side, Path hostsFile) {
        this.ca = ca;
        this.signIn = signIn;
        this.lt = lt;
        this.side = side;
        this.hostsFile = hostsFile;
    }

    public static StandIns start(Config c) throws Exception {
        StandInCa ca = StandInCa.open(c.caDir);
        List<String> hosts = HostsFile.names(c.network, c.extraHosts);
        List<String> certNames = new ArrayList<>();
        certNames.add(c.tlsName);
        certNames.addAll(hosts);
        certNames.add("localhost");
        SSLContext tls = ca.serverContext(certNames);
        HostsFile.write(c.hostsFile, hosts, c.httpsAddress);

        SignIn signIn = new SignIn(c.accounts);
        LtServer lt = new LtServer(signIn, tls);
        c.accounts.keySet().forEach(name -> lt.addAccount(name, c.fullNames.getOrDefault(name, name)));
        for (String[] pair : c.contacts) {
            lt.addContacts(pair[0], pair[1]);
        }
        c.channels.forEach((name, v) -> lt.addChannel(name, v[0], "dispatch".equals(v[2]),
                v[1].isEmpty() ? List.of() : List.of(v[1].split(","))));
        for (String[] d : c.dispatchers) {
            lt.addDispatcher(d[0], d[1]);
        }
        lt.start(c.ltPort);
        SideServices side = new SideServices(lt, c.network, c.asoCodes);
        try {
            side.start(InetAddress.getByName(c.httpsAddress), c.httpsPort, tls);
        } catch (Exception e) {
            lt.stop();
            throw e;
        }
        lt.setMediaBaseUrl("https://content.walkie.example" + (side.port() == 443 ? "" : ":" + side.port()) + "/media/");
        for (String n : c.news) {
            side.addNews(n, "");
        }
        return new StandIns(ca, signIn, lt, side, c.hostsFile);
    }

    public void stop() {
        side.stop();
        lt.stop();
    }

    public int ltPort() {
        return lt.port();
    }

    public int httpsPort() {
        return side.port();
    }

    public LtServer lt() {
        return lt;
    }

    public SideServices side() {
        return side;
    }

    public SignIn signIn() {
        return signIn;
    }

    public Path hostsFile() {
        return hostsFile.toAbsolutePath();
    }

    public Path trustStore() {
        return ca.directory().resolve(StandInCa.TRUST_STORE).toAbsolutePath();
    }

    /** The JVM settings that point an app run at these stand-ins. */
    public List<String> jvmSettings() {
        return List.of("-Djdk.net.hosts.file=" + hostsFile(),
                "-Djavax.net.ssl.trustStore=" + trustStore(),
                "-Djavax.net.ssl.trustStorePassword=" + StandInCa.TRUST_STORE_PASSWORD,
                "-Djavax.net.ssl.trustStoreType=PKCS12");
    }

    /**
     * Arguments: --account name:password[:full name], --contacts a:b, --channel
     * name:owner:member,member[:dispatch], --dispatcher channel:user, --aso code:user, --news text,
     * --network name, --tls-name host, --host extra.example, --lt-port n, --https-port n,
     * --ca-dir dir, --hosts-file file. --assets dir writes the CA certificate under the asset names
     * the app reads; with --ca-only it then exits without starting any server.
     */
    public static void main(String[] args) throws Exception {
        Config c = new Config();
        Path assets = null;
        boolean caOnly = false;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--ca-only")) {
                caOnly = true;
                continue;
            }
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + a);
            }
            String v = args[++i];
            String[] p = v.split(":", -1);
            switch (a) {
                case "--account":
                    c.account(p[0], p.length > 1 ? p[1] : "");
                    if (p.length > 2) {
                        c.fullNames.put(p[0], p[2]);
                    }
                    break;
                case "--contacts": c.contacts(p[0], p[1]); break;
                case "--channel":
                    c.channels.put(p[0], new String[] {p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : "", p.length > 3 ? p[3] : ""});
                    break;
                case "--dispatcher": c.dispatchers.add(new String[] {p[0], p[1]}); break;
                case "--aso": c.asoCodes.put(p[0], p[1]); break;
                case "--news": c.news.add(v); break;
                case "--network": c.network = v; break;
                case "--tls-name": c.tlsName = v; break;
                case "--host": c.extraHosts.add(v); break;
                case "--lt-port": c.ltPort = Integer.parseInt(v); break;
                case "--https-port": c.httpsPort = Integer.parseInt(v); break;
                case "--ca-dir": c.caDir = Path.of(v); break;
                case "--hosts-file": c.hostsFile = Path.of(v); break;
                case "--assets": assets = Path.of(v); break;
                default: throw new IllegalArgumentException("unknown argument " + a);
            }
        }
        if (assets != null) {
            StandInCa.open(c.caDir).writeAssets(assets);
        }
        if (caOnly) {
            return;
        }
        StandIns s = start(c);
        System.out.println("LT server 127.0.0.1:" + s.ltPort() + " (TCP, TLS and UDP); HTTPS side services 127.0.0.1:" + s.httpsPort());
        System.out.println("JVM settings: " + String.join(" ", s.jvmSettings()));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
