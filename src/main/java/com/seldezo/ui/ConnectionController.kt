/*
 * Declares the connection lifecycle calls, each taking a Context, plus two state queries.
 */
package com.seldezo.ui

import android.content.Context

interface ConnectionController {
    fun start(context: Context, resetMEC: Boolean)
    fun stop(context: Context)
    fun pause(context: Context)
    fun resume(context: Context)
    fun isConnected(): Boolean
    fun isConnecting(): Boolean
}
