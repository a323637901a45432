package com.seldezo.ui.webview

import android.net.Uri

/**
 * A URL builder that supports fixing a session in a create url.
 */
abstract class SessionUrlBuilder : UrlBuilder {

    final override fun updateUrlSession(sid: String, url: String): String {
        val parsedUrl = Uri.parse(url)
        val queryParams = parsedUrl.queryParameterNames
        val newBuilder = parsedUrl.buildUpon().clearQuery()
        for (name in queryParams) {
            if (name != "sid") {
                // sid is overriden
                newBuilder.appendQueryParameter(name, parsedUrl.getQueryParameter(name))
            }
        }
        newBuilder.appendQueryParameter("sid", sid)
        return newBuilder.build().toString()
    }

}
