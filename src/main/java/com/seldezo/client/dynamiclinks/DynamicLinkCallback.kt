/*
 * Receives a generated link, or null when none could be made.
 */
package com.seldezo.client.dynamiclinks

interface DynamicLinkCallback {
    fun onLinkGenerated(value: String?);
}
