/*
 * Stand-in for Firebase Remote Config (not served): holds the defaults the app sets, fetches
 * values as one JSON object from the stand-in config server (the URL in the system property
 * firebase.remoteconfig.url, e.g. SideServices' /remote-config; without it a fetch fails), and
 * serves the activated values over the defaults.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private Map<String, Object> active = new HashMap<>();
    private Map<String, Object> fetched;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        defaults.putAll(values);
        return Tasks.forResult(null);
    }

    /** Fetches on a background thread; the values take effect at activate(). */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        Thread thread = new Thread(() -> {
            try {
                Map<String, Object> values = download(System.getProperty("firebase.remoteconfig.url"));
                synchronized (this) {
                    fetched = values;
                }
                result.setResult(null);
            } catch (Exception ex) {
                result.setException(ex);
            }
        }, "remote config fetch");
        thread.setDaemon(true);
        thread.start();
        return result.getTask();
    }

    /** True when fetched values replaced the active ones. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    /** The active value, else the default; true for true, "true", "1", "yes" or "on". */
    public synchronized boolean getBoolean(String key) {
        Object value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value == null) {
            return false;
        }
        String text = value.toString().trim().toLowerCase(java.util.Locale.ROOT);
        return text.equals("true") || text.equals("1") || text.equals("yes") || text.equals("on");
    }

    private static Map<String, Object> download(String url) throws IOException, org.json.JSONException {
        if (url == null || url.isEmpty()) {
            throw new IOException("No remote config server set (firebase.remoteconfig.url)");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Remote config server answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            Map<String, Object> values = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.get(key));
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }
}
