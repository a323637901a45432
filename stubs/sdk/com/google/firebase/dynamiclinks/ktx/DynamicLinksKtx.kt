/*
 * Stand-in for Firebase Dynamic Links' Kotlin extensions (firebase-dynamic-links-ktx is not
 * served): the builders the app calls, handing on to the served Java API.
 */
package com.google.firebase.dynamiclinks.ktx

import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.ktx.Firebase

val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()

fun FirebaseDynamicLinks.dynamicLink(init: DynamicLink.Builder.() -> Unit): DynamicLink =
    createDynamicLink().apply(init).buildDynamicLink()

fun FirebaseDynamicLinks.shortLinkAsync(init: DynamicLink.Builder.() -> Unit): Task<ShortDynamicLink> =
    createDynamicLink().apply(init).buildShortDynamicLink()

fun DynamicLink.Builder.androidParameters(packageName: String, init: DynamicLink.AndroidParameters.Builder.() -> Unit) {
    setAndroidParameters(DynamicLink.AndroidParameters.Builder(packageName).apply(init).build())
}

fun DynamicLink.Builder.iosParameters(bundleId: String, init: DynamicLink.IosParameters.Builder.() -> Unit) {
    setIosParameters(DynamicLink.IosParameters.Builder(bundleId).apply(init).build())
}

operator fun ShortDynamicLink.component1() = shortLink

operator fun ShortDynamicLink.component2() = previewLink
