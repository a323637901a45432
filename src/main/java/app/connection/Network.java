/*
 * Declares the request layer a connection uses to reach a host. post, put, delete2 and patch
 * return a non-null Reply directly. The other request methods return nothing and take a TaskQueue
 * argument. It also declares methods that set a limit, header keys and a transfer callback, and
 * that read the time, a lookup result, a count, a local id and keys.
 */
package app.connection;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.core.TaskQueue;

public interface Network {

    @NonNull
    Reply post(String host, @Nullable List<byte[]> payloads, @NonNull Map<String, String> headers, String to, String jd, boolean isMetadata, int size, boolean dataGram, @Nullable TaskQueue handler);

    void postForm(String host, String to, @NonNull Map<String, String> headers, String jd, boolean isMetadata, boolean dataGram, TaskQueue handler);

    Reply openSession(String host, String to, boolean isMetadata, boolean dataGram, TaskQueue handler);

    void setLimit(int limit);

    long getTime();

    String lookup(String id);

    int getCount();

    @NonNull
    Reply put(String host, @NonNull Map<String, String> headers, String to, String jd, boolean isMetadata, boolean dataGram, @Nullable TaskQueue handler);

    @NonNull
    Reply delete2(String host, @Nullable List<byte[]> payloads, @NonNull Map<String, String> headers, String to, String jd, boolean isMetadata, int size, boolean dataGram, @Nullable TaskQueue handler);

    void sendAsync(String host, byte[] body, String to, String jd, boolean isMetadata, boolean scramble, TaskQueue handler);

    void sendBytes(String host, byte[] body, String to, String jd, boolean isMetadata, boolean scramble, TaskQueue handler);

    void register(TransferCallback transferCallback2);

    void setHeader(String supportPublicKey, String serverKey);

    @NonNull
    Reply patch(String host, @Nullable List<byte[]> payloads, @NonNull Map<String, String> headers, String to, String jd, boolean isMetadata, int size, boolean dataGram, @Nullable TaskQueue handler);

    void get(String host, String to, boolean isMetadata, boolean dataGram, TaskQueue handler);

    String getLocalId();

    void postParts(String host, List<byte[]> payloads, String to, String jd, boolean isMetadata, boolean scramble, TaskQueue handler);

    void postJson(String host, JSONObject jsonObject, String to, boolean isMetadata, boolean scramble, TaskQueue handler);

    byte[][] getKeys();

    /**
     * Plain result holder with public mutable fields, filled once by the constructor.
     */
    final class Reply {
        /**
         * Outcome flag kept separately from the numeric code, so callers read both rather than
         * inferring one from the other.
         */
        public boolean ok;
        public byte[][] payloads;
        public int code;
        public String reason;

        public Reply(boolean ok, byte[][] payloads, int code, String reason) {
            this.ok = ok;
            this.payloads = payloads;
            this.code = code;
            this.reason = reason;
        }
    }
}
