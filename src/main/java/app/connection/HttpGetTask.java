/*
 * A task named http get. When run, it opens a session through HttpClient.openSession with the
 * stored URL, token and flags, and passes the result to HttpClient.notifyListener. All values are
 * fixed at construction.
 */
package app.connection;

import app.core.BaseTask;
import app.core.TaskQueue;

final class HttpGetTask
extends BaseTask {

    final HttpClient client;
    final String url;
    final String token;
    final boolean secure;
    final boolean retry;
    final TaskQueue listener;

    HttpGetTask(HttpClient client, String url, String token, boolean secure, boolean retry, TaskQueue listener) {
        super("http get");
        this.client = client;
        this.url = url;
        this.token = token;
        this.secure = secure;
        this.retry = retry;
        this.listener = listener;
    }

    @Override
    protected final void execute() {
        HttpClient.notifyListener(this.client, this.client.openSession(this.url, this.token, this.secure, this.retry, this.listener));
    }
}
