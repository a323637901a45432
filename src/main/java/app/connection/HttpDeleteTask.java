/*
 * A task named http delete. When run, it calls HttpClient.put with the stored URL, headers,
 * cookie, referer and flags, then hands that result to HttpClient.notifyListener for the same
 * client. All arguments are captured at construction and passed on unchanged.
 */
package app.connection;

import java.util.Map;

import app.core.BaseTask;
import app.core.TaskQueue;

final class HttpDeleteTask
extends BaseTask {

    final HttpClient client;
    final String url;
    final String referer;
    final Map headers;
    final String cookie;
    final boolean secure;
    final boolean retry;
    final TaskQueue listener;

    HttpDeleteTask(HttpClient client, String url, Map headers, String cookie, String referer, boolean secure, boolean retry, TaskQueue listener) {
        super("http delete");
        this.client = client;
        this.url = url;
        this.headers = headers;
        this.cookie = cookie;
        this.referer = referer;
        this.secure = secure;
        this.retry = retry;
        this.listener = listener;
    }

    @Override
    protected final void execute() {
        // The result is reported through the static notifyListener, not returned.
        HttpClient.notifyListener(this.client, this.client.put(this.url, this.headers, this.cookie, this.referer, this.secure, this.retry, this.listener));
    }
}
