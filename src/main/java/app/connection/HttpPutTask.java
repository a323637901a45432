/*
 * A task named http put. When run, it calls HttpClient.patch with the stored URL, parts, content
 * type, body and flags, and forwards the result to HttpClient.notifyListener.
 */
package app.connection;

import java.util.HashMap;
import java.util.List;

import app.core.BaseTask;
import app.core.TaskQueue;

final class HttpPutTask
extends BaseTask {

    final HttpClient client;
    final String url;
    final String contentType;
    final List parts;
    final String body;
    final boolean compress;
    final boolean keepAlive;
    final TaskQueue listener;

    HttpPutTask(HttpClient client, String url, List parts, String contentType, String body, boolean compress, boolean keepAlive, TaskQueue listener) {
        super("http put");
        this.client = client;
        this.url = url;
        this.parts = parts;
        this.contentType = contentType;
        this.body = body;
        this.compress = compress;
        this.keepAlive = keepAlive;
        this.listener = listener;
    }

    @Override
    protected final void execute() {
        // Each run passes a new empty HashMap and the constant 10 along with the stored fields.
        HttpClient.notifyListener(this.client, this.client.patch(this.url, this.parts, new HashMap(), this.contentType, this.body, this.compress, 10, this.keepAlive, this.listener));
    }
}
