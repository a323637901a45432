package com.seldezo.ui.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.JavascriptInterface
import android.widget.Toast
import app.contacts.model.ContactList
import app.navigation.Destination
import app.navigation.Navigator
import org.json.JSONException
import org.json.JSONObject

/**
 * The JavaScript bridge of the team web pages. Calls come on the web view's JavaScript thread and
 * are run on the activity's main thread.
 */
class SeldezoWebView(
    private val activity: Activity,
    private val navigator: Navigator,
    private val contacts: ContactList,
) : WebViewBridge {
    private var listener: WebViewListener? = null

    override fun attachToViewModel(viewModel: WebViewListener) {
        listener = viewModel
    }

    override fun detach() {
        listener = null
    }

    @JavascriptInterface
    override fun showToastMessage(message: String) {
        activity.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_LONG).show() }
    }

    @JavascriptInterface
    override fun showDialogMessage(message: String) {
        activity.runOnUiThread {
            if (!activity.isFinishing) {
                AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    @JavascriptInterface
    override fun reauthenticate() {
        activity.runOnUiThread { listener?.loadWebView() }
    }

    /**
     * The page passes its event parameters as a JSON object; any other text is logged as a
     * message.
     */
    @JavascriptInterface
    override fun logEvent(eventName: String, param: String?) {
        val params = param?.let {
            try {
                val json = JSONObject(it)
                json.keys().asSequence().associateWith { key -> json.opt(key) }
            } catch (e: JSONException) {
                listener?.logMessage("web event $eventName: $it")
                null
            }
        }
        listener?.logEvent(eventName, params)
    }

    @JavascriptInterface
    override fun setUserProperty(name: String, value: String?) {
        listener?.setUserProperty(name, value)
    }

    @JavascriptInterface
    override fun navigateToContactList() {
        activity.runOnUiThread {
            navigator.navigate(Destination.Home().also { it.context = activity })
            activity.finish()
        }
    }

    /**
     * Opens the talk screen of the channel or user with this name; an unknown name only closes
     * the page.
     */
    @JavascriptInterface
    override fun navigateToTalkScreen(name: String, isChannel: Boolean) {
        activity.runOnUiThread {
            val contact = contacts.getContactByNameAndType(name, if (isChannel) 1 else 0)
            if (contact != null) {
                navigator.navigate(Destination.Talk(contact.getId()).also { it.context = activity })
            }
            activity.finish()
        }
    }

    @JavascriptInterface
    override fun openUrlInBrowser(url: String) {
        activity.runOnUiThread {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: android.content.ActivityNotFoundException) {
                listener?.logError(e)
            }
        }
    }

    @JavascriptInterface
    override fun returnToPreviousPage() {
        activity.runOnUiThread { activity.onBackPressed() }
    }
}
