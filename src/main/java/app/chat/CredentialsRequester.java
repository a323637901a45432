package app.chat;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import accounts.ServiceKind;
import app.connection.HttpClient;
import app.connection.Network;
import app.connection.TransferCallback;

/**
 * Fetches sign-in credentials from a credentials URL (a team's sign-in link or a scanned code) and
 * hands them to the listener on the main thread. The reply is a JSON object with network,
 * username and password, and optionally token, token_type, host and port. A reply without a
 * username or network gives error 1; a failed request gives its HTTP error code.
 */
public final class CredentialsRequester implements TransferCallback {

    public interface CredentialsListener {
        void onCredentials(@NonNull String network, @NonNull String username, @Nullable String password, @Nullable String token, @Nullable ServiceKind provider, @Nullable String host, @Nullable String portString);

        void onError(int errorCode);
    }

    private final Handler handler;
    private final CredentialsListener listener;

    public CredentialsRequester(Context context, CredentialsListener listener) {
        this.handler = new Handler(context.getMainLooper());
        this.listener = listener;
    }

    public void request(String url) {
        HttpClient http = new HttpClient();
        http.register(this);
        http.get(url, null, true, true, null);
    }

    @Override
    public void onData(@Nullable Network handle, @Nullable byte[][] data) {
        JSONObject json = null;
        try {
            if (data != null && data.length > 0 && data[0] != null) {
                json = new JSONObject(new String(data[0], StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
        String username = json != null ? json.optString("username", "") : "";
        String network = json != null ? json.optString("network", "") : "";
        if (username.isEmpty() || network.isEmpty()) {
            handler.post(new DispatchIntRunnable(listener, 1, 0));
            return;
        }
        String password = optString(json, "password");
        String token = optString(json, "token");
        String tokenType = optString(json, "token_type");
        ServiceKind provider = tokenType != null ? ServiceKind.fromValue(tokenType) : null;
        String host = optString(json, "host");
        String port = optString(json, "port");
        handler.post(() -> listener.onCredentials(network, username, password, token, provider, host, port));
    }

    @Override
    public void onError(@Nullable Network handle, int code, @Nullable String message) {
        handler.post(new DispatchIntRunnable(listener, code, 0));
    }

    @Nullable
    private static String optString(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
    }
}
