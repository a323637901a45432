/*
 * Routes the WebView's file chooser request to the UI manager and adapts the result of the pick
 * back into the WebView's ValueCallback. Each outcome, a selected image, a cleared choice or a
 * cancel, ends in one call to that callback.
 */
package com.seldezo.ui.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.ui.UiManager
import com.seldezo.ui.FilePickCallback

/**
 * Asks the UI manager to open an image chooser screen from the WebView.
 */
class WebViewChromeClient @javax.inject.Inject constructor(private val chooser: UiManager) :
    WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri?>?>?,
        fileChooserParams: FileChooserParams?,
    ): Boolean {
        val current = webView?.context
        chooser.openSettings(current, FileChooserCallback(fileChooserParams, filePathCallback))
        // Returning true tells WebView that the app handles the chooser and will answer through
        // filePathCallback.
        return true
    }

    /**
     * Provides the file path type and image selection callbacks.
     */
    class FileChooserCallback(
        fileChooserParams: FileChooserParams?,
        private val callback: ValueCallback<Array<Uri?>?>?,
    ) : FilePickCallback {

        override val path: String?
        override val hint: CharSequence?
            get() = null

        init {
            // Only the first accept type is kept; it is null when params are null or list no
            // types.
            path = fileChooserParams?.acceptTypes?.firstOrNull()
        }

        override fun onImageSelected(uri: Uri?) {
            if (uri == null) {
                callback?.onReceiveValue(null)
                return
            }
            callback?.onReceiveValue(arrayOf(uri))
        }

        override fun clear() {
            callback?.onReceiveValue(null)
        }

        override fun onCancel() {
            callback?.onReceiveValue(null)
        }
    }
}
