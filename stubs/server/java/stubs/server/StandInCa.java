/*
 * Stand-in certificate authority for the stand-in servers in stubs/server: it stands in for the
 * CAs whose certificates the app pins (assets zes-root-ca.crt and seldezo-root-ca.crt, read by
 * app.core2.PinnedTrustManager) and for the public CAs behind the HTTPS hosts. The CA is made with
 * JDK classes on first use and kept in a folder, so a build can copy its certificate into the
 * app's assets and into a trust store before the servers start.
 */
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInCa {
    /** Asset names the app's PinnedTrustManager loads its CA from. */
    public static final String[] ASSET_NAMES = {"zes-root-ca.crt", "seldezo-root-ca.crt"};
    public static final String TRUST_STORE = "truststore.p12";
    public static final String TRUST_STORE_PASSWORD = "changeit";

    private static final String SHA256_RSA = "1.2.840.113549.1.1.11";
    private static final char[] KEY_PASSWORD = "stand-in".toCharArray();

    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final Path dir;

    private StandInCa(Path dir, PrivateKey caKey, X509Certificate caCert) {
        this.dir = dir;
        this.caKey = caKey;
        this.caCert = caCert;
    }

    /**
     * Loads the CA from dir (ca.p12 made by keytool, or ca.crt and ca.key), or makes one there
     * (ca.crt, ca.key and the trust store).
     */
    public static StandInCa open(Path dir) throws Exception {
        Files.createDirectories(dir);
        Path crt = dir.resolve("ca.crt");
        Path key = dir.resolve("ca.key");
        Path p12 = dir.resolve("ca.p12");
        if (Files.exists(p12)) {
            // A CA made by keytool (alias "ca", store password "changeit"), e.g. in a build step.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = Files.newInputStream(p12)) {
                ks.load(in, TRUST_STORE_PASSWORD.toCharArray());
            }
            StandInCa ca = new StandInCa(dir, (PrivateKey) ks.getKey("ca", TRUST_STORE_PASSWORD.toCharArray()),
                    (X509Certificate) ks.getCertificate("ca"));
            if (!Files.exists(dir.resolve(TRUST_STORE))) {
                ca.writeTrustStore(dir.resolve(TRUST_STORE));
            }
            return ca;
        }
        if (Files.exists(crt) && Files.exists(key)) {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) f.generateCertificate(Files.newInputStream(crt));
            byte[] der = Base64.getMimeDecoder().decode(Files.readString(key)
                    .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
            PrivateKey pk = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            return new StandInCa(dir, pk, cert);
        }
        KeyPair pair = newKeyPair();
        byte[] name = name("Stand-in Root CA");
        byte[] ext = Der.seq(
                extension("2.5.29.19", true, Der.seq(Der.bool(true))),
                extension("2.5.29.15", true, Der.bits(new byte[] {0x06})));
        X509Certificate cert = sign(pair.getPrivate(), name, name, pair.getPublic(), ext, 7300);
        Files.writeString(crt, pem("CERTIFICATE", cert.getEncoded()));
        Files.writeString(key, pem("PRIVATE KEY", pair.getPrivate().getEncoded()));
        StandInCa ca = new StandInCa(dir, pair.getPrivate(), cert);
        ca.writeTrustStore(dir.resolve(TRUST_STORE));
        return ca;
    }

    public X509Certificate certificate() {
        return caCert;
    }

    public Path directory() {
        return dir;
    }

    /** Writes the CA certificate under the asset names the app reads. */
    public void writeAssets(Path assets) throws IOException {
        Files.createDirectories(assets);
        for (String n : ASSET_NAMES) {
            try {
                Files.writeString(assets.resolve(n), pem("CERTIFICATE", caCert.getEncoded()));
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new IOException(e);
            }
        }
    }

    /** A PKCS12 store holding only the CA, for -Djavax.net.ssl.trustStore. */
    public void writeTrustStore(Path file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setCertificateEntry("stand-in-ca", caCert);
        try (OutputStream out = Files.newOutputStream(file)) {
            ks.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
    }

    /** A server TLS context whose certificate has the first name as CN and all names as DNS names. */
    public SSLContext serverContext(List<String> names) throws Exception {
        KeyPair pair = newKeyPair();
        List<byte[]> dns = new ArrayList<>();
        for (String n : names) {
            dns.add(Der.tlv(0x82, n.getBytes(StandardCharsets.US_ASCII)));
        }
        byte[] ext = Der.seq(
                extension("2.5.29.19", true, Der.seq()),
                extension("2.5.29.15", true, Der.bits(new byte[] {(byte) 0xa0})),
                extension("2.5.29.37", false, Der.seq(Der.oid("1.3.6.1.5.5.7.3.1"))),
                extension("2.5.29.17", false, Der.seq(dns.toArray(new byte[0][]))));
        X509Certificate leaf = sign(caKey, name("Stand-in Root CA"), name(names.get(0)), pair.getPublic(), ext, 825);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", pair.getPrivate(), KEY_PASSWORD, new Certificate[] {leaf, caCert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, KEY_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    private static byte[] name(String cn) {
        return Der.seq(Der.set(Der.seq(Der.oid("2.5.4.3"), Der.utf8(cn))));
    }

    private static byte[] extension(String oid, boolean critical, byte[] value) {
        return critical ? Der.seq(Der.oid(oid), Der.bool(true), Der.octets(value))
                : Der.seq(Der.oid(oid), Der.octets(value));
    }

    private static X509Certificate sign(PrivateKey issuerKey, byte[] issuer, byte[] subject, PublicKey key,
                                        byte[] extensions, int days) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        byte[] algorithm = Der.seq(Der.oid(SHA256_RSA), new byte[] {0x05, 0x00});
        byte[] tbs = Der.seq(
                Der.explicit(0, Der.integer(BigInteger.valueOf(2))),
                Der.integer(new BigInteger(63, new SecureRandom())),
                algorithm,
                issuer,
                Der.seq(Der.time(f.format(new Date(now - 86400000L))), Der.time(f.format(new Date(now + days * 86400000L)))),
                subject,
                key.getEncoded(),
                Der.explicit(3, extensions));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(issuerKey);
        s.update(tbs);
        byte[] cert = Der.seq(tbs, algorithm, Der.bits(s.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
    }

    static String pem(String type, byte[] der) {
        String b64 = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        return "-----BEGIN " + type + "-----\n" + b64 + "\n-----END " + type + "-----\n";
    }
}
