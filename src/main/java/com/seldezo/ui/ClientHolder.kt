/*
 * Keeps the session client in a replaying subject; client casts its latest value, so reading it
 * before a client has been published fails the cast.
 */
package com.seldezo.ui

import app.chat.SessionManager
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.Subject

object ClientHolder {
    private val clientSubject: BehaviorSubject<Any> = BehaviorSubject.create<Any>()

    @JvmStatic
    val subject: Subject<Any>
        get() = clientSubject

    @JvmStatic
    val client: SessionManager
        get() = clientSubject.value as SessionManager
}
