/*
 * Lists two kinds of link target: a user or a channel.
 */
package com.seldezo.client.dynamiclinks

enum class DynamicLinkTarget {
	USER, CHANNEL
}
