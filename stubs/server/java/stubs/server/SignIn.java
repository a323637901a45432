/*
 * Stand-in for the account sign-in service: it accepts only the accounts it is started with
 * (username and password) and refuses any other. It hands out a session token for the
 * supernode's sign-in checks; it makes no key and passes no licence or plan check.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SignIn {
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public SignIn(Map<String, String> accounts) {
        accounts.forEach((name, password) -> passwords.put(key(name), password));
    }

    static String key(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }

    public boolean exists(String name) {
        return passwords.containsKey(key(name));
    }

    /** A new token for a known account and its password; null for anything else. */
    public String signIn(String name, String password) {
        String expected = passwords.get(key(name));
        if (expected == null || password == null || !expected.equals(password)) {
            return null;
        }
        byte[] b = new byte[16];
        random.nextBytes(b);
        String token = HexFormat.of().formatHex(b);
        tokens.put(token, key(name));
        return token;
    }

    /**
     * True for a token this service handed to the account, or the account's own password: plain,
     * or hashed as the sign-in screen sends a typed one (MD5, lower-case hex).
     */
    public boolean check(String name, String tokenOrPassword) {
        if (tokenOrPassword == null || tokenOrPassword.isEmpty() || !exists(name)) {
            return false;
        }
        String password = passwords.get(key(name));
        return key(name).equals(tokens.get(tokenOrPassword)) || tokenOrPassword.equals(password)
                || tokenOrPassword.equals(md5(password));
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets the account and its tokens when its password (plain or hashed) is right. */
    boolean remove(String name, String password) {
        String expected = passwords.get(key(name));
        if (expected == null || !(password.equals(expected) || password.equals(md5(expected)))) {
            return false;
        }
        passwords.remove(key(name));
        tokens.values().removeIf(key(name)::equals);
        return true;
    }

    /** Replaces the account's password when the current one (plain or hashed) is right. */
    boolean changePassword(String name, String current, String next) {
        String password = passwords.get(key(name));
        if (password == null || next.isEmpty() || !(current.equals(password) || current.equals(md5(password)))) {
            return false;
        }
        passwords.put(key(name), next);
        return true;
    }

    /** A new account (team sign-up). */
    void add(String name, String password) {
        passwords.put(key(name), password);
    }

    String password(String name) {
        return passwords.get(key(name));
    }
}
