/*
 * Reacts to a permission result. Any denial notifies the requester and then finishes its request,
 * while an all-granted result does nothing here.
 */
package com.seldezo.ui

import platform.PermissionCallback

class PermissionResultHandler(
    private val owner: PermissionRequester
) : PermissionCallback {
    override fun onResult(granted: Set<String>, denied: Set<String>) {
        if (!denied.isEmpty()) {
            PermissionRequester.onPermissionsDenied(owner)
            PermissionRequester.finishRequest(owner)
        }
    }
}
