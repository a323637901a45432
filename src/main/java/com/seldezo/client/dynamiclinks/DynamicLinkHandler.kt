/*
 * Builds shareable links for peers and for user or channel invites, then shortens them through
 * Firebase Dynamic Links. First a target URL is chosen. It is a share URL from a known key, a key
 * fetched by channel name over the environment's HTTP client, a channel web address, or a site
 * invite URL. shortenLink wraps that URL with the app's link settings and reports the short link,
 * or the long link if shortening fails. Results reach the caller only through its
 * DynamicLinkCallback, often after network work.
 */
package com.seldezo.client.dynamiclinks

import android.net.Uri
import app.profile2.ChannelSettings
import app.profile2.Peer
import app.avatar.StoredItem
import app.profile.AlertsOptions
import app.ui.AppGlobals
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.dynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.iosParameters
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase

class DynamicLinkHandler(private val environment: DynamicLinkEnvironment): DynamicLinkProvider {
    override fun createPeerLink(peer: Peer?, callback: DynamicLinkCallback) {
        // A null peer, or a peer without a name, yields null at once, before any network or
        // Firebase work.
        if (peer == null) return callback.onLinkGenerated(null)

        peer.name ?: return callback.onLinkGenerated(null)
        // The peer itself is passed as the channel, so a peer with no key falls back to the name
        // lookup in generateChannelLink.
        generateChannelLink(peer.key, peer) { link ->
            shortenLink(callback, link)
        }
    }

    override fun createInviteLink(name: String?, type: DynamicLinkTarget, callback: DynamicLinkCallback, storedItem: StoredItem?) {
        when (type) {
            DynamicLinkTarget.USER -> {
                if (name.isNullOrEmpty()) {
                    callback.onLinkGenerated(null)
                } else {
                    val link = buildWebLink(name, "user-invite")
                    shortenLink(callback, link)
                }
            }
            DynamicLinkTarget.CHANNEL -> {
                if (name.isNullOrEmpty()) {
                    callback.onLinkGenerated(null)
                } else {
                    val link = buildWebLink(name, "channel-invite")
                    // The invite URL is only a fallback. A channel link from the stored item's key
                    // or name lookup wins, and link is used when that yields null.
                    generateChannelLink(storedItem?.key, storedItem) { channelLink ->
                        shortenLink(callback, channelLink ?: link)
                    }
                }
            }
        }
    }

    fun generateLink(name: String?, type: DynamicLinkTarget, callback: DynamicLinkCallback, storedItem: StoredItem?) =
        createInviteLink(name, type, callback, storedItem)

    private fun buildWebLink(name: String, dataPath: String): String {
        return "https://www.site.example/data?$dataPath=${Uri.encode(name)}";
    }

    /**
     * A null deep link is passed straight through as null, without contacting Firebase.
     */
    private fun shortenLink(callback: DynamicLinkCallback, deepLink: String?) {
        if (deepLink == null) {
            callback.onLinkGenerated(null)
            return
        }

        val shortLinkTask = Firebase.dynamicLinks.shortLinkAsync {
            AppGlobals.logSink.warn("(DYNAMICLINK) generated: deepLink = $deepLink")
            configureLinkBuilder(this, deepLink)
        }
        // On success the short link is delivered. On failure a long link is still delivered, built
        // locally from the same settings.
        shortLinkTask
            .addOnSuccessListener(
                ShortLinkSuccessListener(callback)
            )
            .addOnFailureListener { handleShortLinkFailure(callback, deepLink, it) }
    }

    /**
     * Resolves a channel's share URL. A known key is used directly. Otherwise the name is looked
     * up over HTTP, and the answer arrives later through ChannelNameResponseListener.
     */
    private fun generateChannelLink(channelKey: String?, channel: StoredItem?, callback: (link: String?) -> Unit) {
        if (channelKey != null) {
            callback.invoke("https://share.example/k/" + channelKey)
        } else {
            if (channel == null) {
                callback.invoke(null)
                return
            }
            val name = channel.name
            if (name == null) {
                callback.invoke(null)
                return
            }
            // Look the channel key up by its name
            val httpClient = environment.getHttpClient()
            // The listener is registered before the request is issued, so the reply has a
            // receiver. The listener unregisters itself when it completes.
            httpClient.register(
                ChannelNameResponseListener(httpClient) { key ->
                if (key != null) {
                    callback.invoke("https://share.example/k/" + key)
                } else {
                    // The name lookup found no key. Only ChannelSettings has a web path to fall back
                    // on, so anything else reports null.
                    if (channel !is ChannelSettings) {
                        callback.invoke(null)
                        return@ChannelNameResponseListener
                    }

                    // No key found: fall back to the channel's web address
                    callback.invoke("http://site.example/" + channel.webPath)
                }
            })

            httpClient.get(
                "https://i.site.example/channels-names?isname=true&channels=" + AlertsOptions.encodeUrl(name),
                null, true, true, null,
            )
        }
    }

    companion object {

        /**
         * Shared by the short-link and long-link paths, so both carry the same deep link, domain
         * prefix and platform parameters.
         */
        private fun configureLinkBuilder(builder: DynamicLink.Builder, deepLink: String?) {
            builder.setLink(Uri.parse(deepLink))
            builder.setDomainUriPrefix("https://links.example")
            builder.androidParameters("YOUR_ANDROID_PACKAGE_NAME") {
                setMinimumVersion(435)
            }
            builder.iosParameters("YOUR_IOS_BUNDLE_ID") {
                setAppStoreId("YOUR_APP_STORE_ID")
                setMinimumVersion("4.24")
            }
        }

        /**
         * The exception is not inspected. The long link built from the same settings is returned
         * instead, so the caller still receives a link.
         */
        private fun handleShortLinkFailure(
            callback: DynamicLinkCallback,
            deepLink: String?,
            ex: Exception
        ) {
            AppGlobals.logSink.warn("(DYNAMICLINK) fail")
            // Fall back to the long, unshortened link
            return callback.onLinkGenerated(
                Firebase.dynamicLinks.dynamicLink {
                    configureLinkBuilder(this, deepLink)
                }.uri.toString()
            )
        }
    }
}
