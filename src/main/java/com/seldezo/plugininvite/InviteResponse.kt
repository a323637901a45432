package com.seldezo.plugininvite

/**
 * Reply of the invite API. A non-empty token means the invite was created; the subject, text,
 * title, link and image are then what the share sheet shows. A failed invite carries the error
 * code and text instead.
 */
class InviteResponse(
    val token: String? = null,
    val code: Int = 0,
    val error: String? = null,
    val subject: String? = null,
    val text: String? = null,
    val title: String? = null,
    val link: String? = null,
    val imageUrl: String? = null
)
