package com.seldezo.ui.webview

import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread

/**
 * Provides the auth token string.
 */
interface AuthTokenProvider {

    /**
     * Fetches the auth token.
     */
    @WorkerThread
    fun getAuthToken(): Result<String>

    /**
     * Asynchronously fetches auth token and invokes the callback supplied.
     */
    @AnyThread
    fun requestAuthToken(callback: (Result<String>) -> Unit)

}
