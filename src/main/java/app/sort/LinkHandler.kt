package app.sort

import android.app.Activity
import android.net.Uri
import app.signin.SignInContext
import app.ui.CustomizationCallback
import io.reactivex.rxjava3.core.Observable

/**
 * Both handle methods return an observable of the outcome or null; the open methods return
 * nothing, and openLink takes no Activity.
 */
interface LinkHandler {
    /**
     * Handles the link asynchronously.
     * @param url The link to process.
     * @return An optional observable for the process flow.
     */
    fun handleLink(
        url: String,
        configUrl: String?,
        activity: Activity,
        signInContext: SignInContext?
    ): Observable<Boolean>?

    /**
     * Handles the URI asynchronously.
     * @param uri The URI to process.
     * @return An optional observable for the process flow.
     */
    fun handleUri(uri: Uri, activity: Activity?): Observable<Boolean>?

    /**
     * Opens the link.
     * @param url The link to open.
     */
    fun openLink(
        url: String,
        configUrl: String?,
        networkHost: String?,
        signInContext: SignInContext?,
        callback: CustomizationCallback?
    )

    /**
     * Opens the URI.
     * @param uri The URI to open.
     */
    fun openUri(uri: Uri, activity: Activity)
}
