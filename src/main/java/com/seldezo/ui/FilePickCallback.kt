/*
 * Receives the outcome of an image pick: a chosen URI, or cancellation.
 */
package com.seldezo.ui

import android.net.Uri

interface FilePickCallback {
    val hint: CharSequence?

    val path: String?
    fun onImageSelected(imageUri: Uri?)

    fun onCancel()

    fun clear()
}
