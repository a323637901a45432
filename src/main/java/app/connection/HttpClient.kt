/*
 * Sends HTTP requests through HttpURLConnection and keeps the most recent response's status,
 * content type, length, headers and body in fields that the accessor methods read afterward. The
 * synchronous calls (post, patch, delete2, put, openSession) return a Network.Reply straight from
 * doRequest. The asynchronous entry points start a task instead, and a reply that comes back
 * through executeAsync reaches the registered TransferCallback via notifyListener. doRequest
 * builds the connection, applies headers in a fixed order, streams payloads at a fixed length,
 * follows some 301/302 redirects by recursing, decodes gzip or deflate, and reads the body in
 * 1024-byte pages. A TaskQueue lets a caller cancel a request: each request enqueues a disconnect
 * of its connection and checks the flushed state while it runs.
 */
package app.connection

import android.net.TrafficStats
import app.core.BaseTask
import app.core.EmulatorDetector
import app.core.StringUtils
import app.core.TaskQueue
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Hashtable
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

class HttpClient : Network {
    /**
     * Receives the results of executeAsync through notifyListener; while it is null, those results
     * are dropped.
     */
    private var listener: TransferCallback? = null
    /**
     * Milliseconds, used as both the connect and the read timeout of every later request; setLimit
     * replaces it.
     */
    private var timeout: Int = 10000
    /**
     * When true, a non-200 response that is not followed as a redirect becomes a failed reply
     * carrying the error body, instead of being thrown as "http <code>" into the generic catch.
     */
    private val ignoreErrors: Boolean
    /**
     * Filled by setHeader and applied to every request after the per-call headers, so an entry
     * here overrides a same-named per-call header or the userAgent argument.
     */
    private val requestHeaders: Hashtable<String, String> = Hashtable()

    private var body: Array<ByteArray>? = null
    private var contentType: String? = ""
    private var contentLength: Long = 0
    /**
     * -1 until a response code is read. The failure replies report whatever value it holds at that
     * moment, which may be left over from an earlier request when reset did not run first.
     */
    private var statusCode: Int = -1
    /**
     * Header map of the last response that got that far, read by lookup; reset does not clear it.
     */
    private var headers: Map<String, List<String>>? = null

    constructor() {
        ignoreErrors = false
        reset()
    }

    constructor(ignoreErrors: Boolean) {
        this.ignoreErrors = ignoreErrors
        reset()
    }

    /**
     * Runs post on a BaseTask with no per-call headers and a redirect limit of 10, then hands the
     * reply to notifyListener; nothing is returned to the caller.
     */
    private fun executeAsync(
        url: String,
        payloads: List<ByteArray>?,
        contentType: String,
        userAgent: String?,
        readBody: Boolean,
        useSecure: Boolean,
        queue: TaskQueue?
    ) {
        object : BaseTask("http post") {
            override fun execute() {
                notifyListener(
                    this@HttpClient,
                    this@HttpClient.post(
                        url,
                        payloads,
                        HashMap(),
                        contentType,
                        userAgent,
                        readBody,
                        10,
                        useSecure,
                        queue
                    )
                )
            }
        }.startTask()
    }

    /**
     * Lets a single byte array use the list-based payload path; null stays null, so no request
     * body is written.
     */
    private fun wrapBytes(bytes: ByteArray?): List<ByteArray>? {
        if (bytes == null) {
            return null
        }
        val list = ArrayList<ByteArray>()
        list.add(bytes)
        return list
    }

    /**
     * Method codes 1–5 are turned into names by HttpMethods.nameOf, and 0 keeps the connection's
     * default method. Every exception ends as a failed Network.Reply instead of propagating.
     */
    private fun doRequest(
        method: Int,
        url: String,
        payloads: List<ByteArray>?,
        headers: Map<String, String>,
        contentType: String,
        userAgent: String?,
        readBody: Boolean,
        redirectsLeft: Int,
        useSecure: Boolean,
        queue: TaskQueue?
    ): Network.Reply {
        var connection: HttpURLConnection? = null
        var task: Runnable? = null
        try {
            // A URL that does not yield an HttpURLConnection fails the cast, and the generic catch
            // turns that into a failure reply.
            connection = URL(url).openConnection() as HttpURLConnection?
            if (connection == null) {
                throw Exception("Invalid connection")
            }
            if (queue != null) {
                // Flushing the queue cancels the request by closing its connection.
                val open: HttpURLConnection = connection
                task = Runnable { open.disconnect() }
                queue.enqueue(task)
            }
            // Builds a TLS context around the first X509TrustManager from the platform default
            // trust store. Any error, such as a plain-http connection failing the
            // HttpsURLConnection cast, is swallowed, and the connection keeps its default socket
            // factory.
            if (useSecure) {
                try {
                    val trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    // A null KeyStore makes the factory load the system's default trusted
                    // certificates.
                    trustFactory.init(null as KeyStore?)
                    var trustManager: X509TrustManager? = null
                    val trustManagers = trustFactory.trustManagers
                    for (i in trustManagers.indices) {
                        val candidate = trustManagers[i]
                        if (candidate is X509TrustManager) {
                            trustManager = candidate
                            break
                        }
                    }
                    val wrapper = TrustManagerWrapper(trustManager)
                    val context = SSLContext.getInstance("TLS")
                    context.init(null, arrayOf<TrustManager>(wrapper), null)
                    (connection as HttpsURLConnection).sslSocketFactory = context.socketFactory
                } catch (ignored: Throwable) {
                }
            }
            if (method != 0) {
                connection.requestMethod = HttpMethods.nameOf(method)
            }
            connection.allowUserInteraction = false
            // The platform follows most redirects itself; the manual branch below only sees
            // 301/302 responses that reach this code unfollowed.
            connection.instanceFollowRedirects = true
            connection.connectTimeout = timeout
            connection.readTimeout = timeout
            // Compression is requested here, so the response stream is decoded below according to
            // Content-Encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip,deflate")
            // Headers go in this order: per-call headers, then User-Agent, then requestHeaders. A
            // later setRequestProperty with the same name replaces an earlier one.
            for ((name, value) in headers) {
                connection.setRequestProperty(name, value)
            }
            if (StringUtils.isNullOrEmpty(userAgent).not()) {
                connection.setRequestProperty("User-Agent", userAgent)
            }
            for ((name, value) in requestHeaders) {
                connection.setRequestProperty(name, value)
            }
            // Sums the payload sizes. For example, payloads of 3 and 5 bytes give a fixed length
            // of 8. If the total is 0, no body or Content-Type is sent at all.
            if (payloads != null && payloads.isNotEmpty()) {
                var total = 0
                for (payload in payloads) {
                    if (payload != null) total += payload.size
                }
                if (total > 0) {
                    connection.doOutput = true
                    // In fixed-length streaming, writing a different number of bytes than this
                    // total fails the request, so the writes below must cover exactly the summed
                    // payloads.
                    connection.setFixedLengthStreamingMode(total)
                    if (StringUtils.isNullOrEmpty(contentType).not()) {
                        connection.setRequestProperty("Content-Type", contentType)
                    }
                    connection.setRequestProperty("Content-Length", total.toString())
                    // Tags this thread's socket traffic for TrafficStats accounting before the
                    // output stream opens the socket.
                    TrafficStats.setThreadStatsTag(10000)
                    val output = connection.outputStream
                    for (payload in payloads) {
                        output.write(payload)
                    }
                    output.flush()
                }
            }
            TrafficStats.setThreadStatsTag(10000)
            connection.connect()
            // A flushed queue means the enqueued disconnect may already have run, so the request
            // is abandoned before the status is read.
            if (queue != null && queue.isFlushed()) {
                throw Exception("cancelled")
            }
            val responseCode = connection.responseCode
            statusCode = responseCode
            var success = true

            if (responseCode != 200) {
                // Redirects need redirectsLeft > 1, so a limit of 10 allows at most 9 manual hops.
                // A Location equal to the current URL, ignoring case, is not followed, which
                // prevents looping on the same address.
                if ((responseCode == 301 || responseCode == 302) && redirectsLeft > 1) {
                    val redirectUrl = connection.getHeaderField("Location")
                    if (StringUtils.isNullOrEmpty(redirectUrl).not()) {
                        if (redirectUrl.equals(url, ignoreCase = true).not()) {
                            // The nested call enqueues its own cancel task. This connection is
                            // still disconnected by the finally block once the nested call
                            // returns.
                            if (queue != null && task != null) {
                                queue.dequeue(task)
                            }
                            // Follow the redirect with one hop fewer left
                            return doRequest(
                                method,
                                redirectUrl,
                                payloads,
                                headers,
                                contentType,
                                userAgent,
                                readBody,
                                redirectsLeft - 1,
                                useSecure,
                                queue
                            )
                        }
                    }
                }
                if (ignoreErrors.not()) {
                    throw Exception("http $statusCode")
                }
                success = false
            }

            // Response metadata is stored even when the body is skipped. contentLength is -1 when
            // the server sends no length.
            val contentEncoding = connection.contentEncoding
            this.contentType = connection.contentType
            contentLength = connection.contentLength.toLong()
            this.headers = connection.headerFields

            // Returns without touching body, so getKeys keeps whatever the field held before.
            if (readBody.not()) {
                return Network.Reply(success, null, statusCode, null)
            }

            // Failed responses are read from the error stream. Inflater(true) expects raw deflate
            // data with no zlib header.
            val input = when {
                "gzip".equals(contentEncoding, ignoreCase = true) -> GZIPInputStream(if (success) connection.inputStream else connection.errorStream)
                "deflate".equals(contentEncoding, ignoreCase = true) -> InflaterInputStream(if (success) connection.inputStream else connection.errorStream, Inflater(true))
                else -> BufferedInputStream(if (success) connection.inputStream else connection.errorStream)
            }
            // Full 1024-byte pages are stored as they are, and only the last partial page is
            // trimmed. For example, 2500 bytes give pages of 1024, 1024 and 452.
            val pages = ArrayList<ByteArray>()
            var page = ByteArray(1024)
            var fill = 0
            while (true) {
                // Checked on every read, so a flush during a long download stops the loop with a
                // "cancelled" failure.
                if (queue != null && queue.isFlushed()) {
                    throw Exception("cancelled")
                }
                // Reads into the rest of the current page. A read of 0 bytes just loops again.
                val bytesRead = input.read(page, fill, page.size - fill)
                if (bytesRead == -1) {
                    if (fill > 0) pages.add(page.copyOf(fill))
                    break
                }
                if (bytesRead > 0) {
                    fill += bytesRead
                    if (fill >= page.size) {
                        pages.add(page)
                        fill = 0
                        page = ByteArray(1024)
                    }
                }
            }
            // An empty body leaves the field null instead of an empty array.
            body = if (pages.isNotEmpty()) pages.toTypedArray() else null
            // Only failed responses get a reason, which is their decoded error body.
            val reason = if (success) null else StringUtils.decodeToString(body)
            return Network.Reply(success, body, statusCode, reason)
        } catch (timeout: SocketTimeoutException) {
            return Network.Reply(false, null, statusCode, "timeout")
        } catch (memory: OutOfMemoryError) {
            return Network.Reply(false, null, statusCode, "no memory")
        } catch (failure: Throwable) {
            return Network.Reply(false, null, statusCode, failure.message)
        } finally {
            // Runs after every return, including early ones and redirect recursion, so the
            // connection is always closed and its cancel task removed.
            disconnectQuietly(connection)
            if (queue != null && task != null) {
                queue.dequeue(task)
            }
        }
    }

    /**
     * Clears the body, length, content type and status, but not the headers. Only the asynchronous
     * entry points call it, before they start their task.
     */
    @Synchronized
    private fun reset() {
        body = null
        contentLength = 0
        contentType = ""
        statusCode = -1
    }

    override fun sendAsync(
        url: String,
        bytes: ByteArray,
        contentType: String,
        userAgent: String,
        readBody: Boolean,
        useSecure: Boolean,
        queue: TaskQueue?
    ) {
        reset()
        executeAsync(url, wrapBytes(bytes), contentType, userAgent, readBody, useSecure, queue)
    }

    /**
     * Returns the first value for an exact key match from the last response's headers. It returns
     * null if no response was stored, the key is absent, or its list is empty.
     */
    override fun lookup(key: String): String? {
        val headerMap = headers
        if (headerMap != null) {
            val values = headerMap[key]
            if (values != null && values.isNotEmpty()) {
                return values[0]
            }
        }
        return null
    }

    /**
     * Starts HttpGetTask with this client; unlike the other asynchronous entry points, it does not
     * call reset first.
     */
    override fun get(url: String?, outPath: String?, readBody: Boolean, useSecure: Boolean, queue: TaskQueue?) {
        HttpGetTask(this, url, outPath, readBody, useSecure, queue).startTask()
    }

    override fun sendBytes(
        url: String,
        bytes: ByteArray,
        contentType: String,
        userAgent: String,
        readBody: Boolean,
        useSecure: Boolean,
        queue: TaskQueue
    ) {
        reset()
        // The single array becomes a one-element payload list for HttpPutTask.
        val payloads = wrapBytes(bytes)
        HttpPutTask(this, url, payloads, contentType, userAgent, readBody, useSecure, queue).startTask()
    }

    override fun postJson(
        url: String,
        json: JSONObject?,
        userAgent: String?,
        readBody: Boolean,
        useSecure: Boolean,
        queue: TaskQueue?
    ) {
        reset()
        // A null json gives null bytes and null payloads, so the request is sent with method code
        // 1 and no body.
        val serialized = json?.toString()
        val bytes = serialized?.toByteArray()
        executeAsync(url, wrapBytes(bytes), "application/json", userAgent, readBody, useSecure, queue)
    }

    override fun postParts(
        url: String,
        payloads: List<ByteArray>,
        contentType: String,
        userAgent: String,
        readBody: Boolean,
        useSecure: Boolean,
        queue: TaskQueue?
    ) {
        reset()
        executeAsync(url, payloads, contentType, userAgent, readBody, useSecure, queue)
    }

    override fun postForm(
        url: String,
        contentType: String,
        headers: Map<String, String>,
        userAgent: String,
        readBody: Boolean,
        useSecure: Boolean,
        queue: TaskQueue
    ) {
        reset()
        // Hands the per-call headers and content type to HttpDeleteTask; no payload is passed.
        HttpDeleteTask(this, url, headers, contentType, userAgent, readBody, useSecure, queue).startTask()
    }

    /**
     * Returns the pages of the last body that was read, or null after reset or an empty response.
     */
    override fun getKeys(): Array<ByteArray>? = body

    override fun openSession(
        url: String,
        contentType: String?,
        readBody: Boolean,
        useSecure: Boolean,
        queue: TaskQueue?
    ): Network.Reply {
        // Uses method code 5 with no payload and no extra headers. The contentType argument fills
        // the userAgent slot, and because there is no payload, "application/json" is never sent.
        return doRequest(5, url, null, emptyMap(), "application/json", contentType, readBody, 10, useSecure, queue)
    }

    override fun setLimit(limit: Int) {
        // Affects only requests whose connection is configured after this call.
        timeout = limit
    }

    /**
     * Returns the last response's content type: "" after reset, and possibly null if the server
     * sent none.
     */
    override fun getLocalId(): String? = contentType

    override fun put(
        url: String,
        headers: Map<String, String>,
        contentType: String,
        userAgent: String,
        readBody: Boolean,
        useSecure: Boolean,
        queue: TaskQueue?
    ): Network.Reply {
        // Uses method code 4 with no payload, so contentType is never sent.
        return doRequest(4, url, null, headers, contentType, userAgent, readBody, 10, useSecure, queue)
    }

    /**
     * Returns the last status code, or -1 after reset with no response yet.
     */
    override fun getCount(): Int = statusCode

    override fun post(
        url: String,
        payloads: List<ByteArray>?,
        headers: Map<String, String>,
        contentType: String,
        userAgent: String?,
        readBody: Boolean,
        redirectLimit: Int,
        useSecure: Boolean,
        queue: TaskQueue?
    ): Network.Reply {
        // Uses method code 1; the caller sets the redirect limit.
        return doRequest(1, url, payloads, headers, contentType, userAgent, readBody, redirectLimit, useSecure, queue)
    }

    override fun register(listener: TransferCallback?) {
        this.listener = listener
    }

    override fun setHeader(name: String, value: String) {
        // Persists for every later request on this instance; Hashtable rejects null names or
        // values.
        requestHeaders[name] = value
    }

    override fun delete2(
        url: String,
        payloads: List<ByteArray>?,
        headers: Map<String, String>,
        contentType: String,
        userAgent: String,
        readBody: Boolean,
        redirectLimit: Int,
        useSecure: Boolean,
        queue: TaskQueue?
    ): Network.Reply {
        // Uses method code 3 with the caller's payloads and redirect limit.
        return doRequest(3, url, payloads, headers, contentType, userAgent, readBody, redirectLimit, useSecure, queue)
    }

    /**
     * Returns the last response's content length, which is 0 after reset and -1 when the length is
     * unknown.
     */
    override fun getTime(): Long = contentLength

    override fun patch(
        url: String,
        payloads: List<ByteArray>?,
        headers: Map<String, String>,
        contentType: String,
        userAgent: String,
        readBody: Boolean,
        redirectLimit: Int,
        useSecure: Boolean,
        queue: TaskQueue?
    ): Network.Reply {
        // Uses method code 2 with the caller's payloads and redirect limit.
        return doRequest(2, url, payloads, headers, contentType, userAgent, readBody, redirectLimit, useSecure, queue)
    }

    // Hands the platform trust manager wrapped copies of each certificate chain
    private class TrustManagerWrapper(private val delegate: X509TrustManager?) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            // Throws NullPointerException when no X509TrustManager was found for the delegate.
            delegate!!.checkClientTrusted(wrapCertificates(chain), authType)
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            delegate!!.checkServerTrusted(wrapCertificates(chain), authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return delegate!!.acceptedIssuers
        }

        /**
         * A null chain is passed on as null; otherwise each certificate is wrapped in
         * X509CertificateWrapper, keeping its position.
         */
        private fun wrapCertificates(chain: Array<out X509Certificate>?): Array<X509Certificate>? {
            if (chain == null) {
                return null
            }
            return Array(chain.size) { index -> X509CertificateWrapper(chain[index]) }
        }
    }

    companion object {
        /**
         * Public entry for closing a connection with any error swallowed.
         */
        fun disconnect(connection: HttpURLConnection) {
            disconnectQuietly(connection)
        }

        private fun disconnectQuietly(connection: HttpURLConnection?) {
            if (connection == null) {
                return
            }
            try {
                connection.disconnect()
            } catch (ignored: Throwable) {
            }
        }

        /**
         * Reads the listener when the reply arrives, not when the task starts. A successful reply
         * goes to onData with its payloads, and any other reply goes to onError with its code and
         * reason.
         */
        @JvmStatic fun notifyListener(client: HttpClient, reply: Network.Reply) {
            val callback = client.listener
            if (callback != null) {
                if (reply.ok) {
                    callback.onData(client, reply.payloads)
                } else {
                    callback.onError(client, reply.code, reply.reason)
                }
            }
        }
    }
}
