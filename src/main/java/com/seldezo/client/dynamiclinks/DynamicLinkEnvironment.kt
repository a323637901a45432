/*
 * Supplies the network client and the session values that link building draws on.
 */
package com.seldezo.client.dynamiclinks

import app.connection.Network
import app.ui.SyncController

interface DynamicLinkEnvironment {
    fun getHttpClient(): Network
    fun getCurrentUser(): SyncController
    fun getAuthToken(): String
}
