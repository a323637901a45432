package com.seldezo.ui.webview

import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import app.channels.WebChannelCreator
import app.language.TextFormatter
import app.ui.Logger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class WebViewSessionTest {
    private inline fun <reified T> answering(crossinline answer: (String, Array<Any?>?) -> Any?): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args)
        } as T

    /** The team server's session answers, one a request. */
    private val sessions = ArrayDeque(listOf(Result.success("s1"), Result.success("s2"), Result.failure<String>(RuntimeException("refused"))))
    private val auth = object : AuthTokenProvider {
        override fun getAuthToken(): Result<String> = sessions.removeFirst()
        override fun requestAuthToken(callback: (Result<String>) -> Unit) = callback(getAuthToken())
    }

    /**
     * The team channel creation page opens with the session in its URL; a reload swaps in the new
     * session and keeps the other parameters; a failed authentication shows the error instead.
     */
    @Test
    fun channelCreationPageFollowsTheSession() {
        val pages = WebChannelCreator(
            object : BaseUrlProvider {
                override val baseUrl = "work.example"
            },
            object : WebViewUrlBuilder {
                override fun buildUrl(baseUrl: String, sessionId: String?) = Uri.parse(baseUrl).buildUpon()
                    .appendQueryParameter("network", "acme").appendQueryParameter("sid", sessionId).build().toString()
            })
        val texts = answering<TextFormatter> { name, args -> if (name == "lookupString") "text:" + args!![0] else null }
        val model = object : WebViewViewModel(auth, answering<Logger> { _, _ -> null }, texts, pages) {
            override fun setUserProperty(name: String, value: Any?) {}
            override fun logEvent(eventName: String, params: Map<String, Any?>?) {}
        }
        val main = shadowOf(Looper.getMainLooper())

        model.loadWebView()
        main.idle()
        assertEquals("https://work.example/ui/create-channel?network=acme&sid=s1", model.urlData.value)
        assertEquals(false, model.loadingData.value)

        model.loadWebView()
        main.idle()
        assertEquals("https://work.example/ui/create-channel?network=acme&sid=s2", model.urlData.value)

        model.loadWebView()
        main.idle()
        assertEquals("text:team_channel_creation_auth_error", model.errorData.value)
        assertEquals(true, model.errorVisibleData.value)
        assertEquals("https://work.example/ui/create-channel?network=acme&sid=s2", model.urlData.value)
    }

    /**
     * A link within the team site opens in the page and gives the page's URL; a link to another
     * site does not load there, where its page could call the app's bridge.
     */
    @Test
    fun pageKeepsToItsSite() {
        val client = ErrorAwareWebViewClient()
        val urls = client.urlUpdates.test()
        val view = WebView(RuntimeEnvironment.getApplication())
        view.loadUrl("https://work.example/ui/create-channel?sid=s1")
        fun link(url: String) = answering<WebResourceRequest> { name, _ -> if (name == "getUrl") Uri.parse(url) else null }

        assertFalse(client.shouldOverrideUrlLoading(view, link("https://work.example/ui/channels")))
        assertTrue(client.shouldOverrideUrlLoading(view, link("https://elsewhere.example/page")))
        urls.assertValues("https://work.example/ui/channels")
    }
}
