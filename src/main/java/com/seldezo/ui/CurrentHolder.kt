/*
 * Holds one static FilePickCallback shared by all callers, null when empty.
 */
package com.seldezo.ui

object CurrentHolder {
    @JvmStatic
    var current: FilePickCallback? = null
}
