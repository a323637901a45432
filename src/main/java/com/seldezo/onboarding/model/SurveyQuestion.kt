/*
 * Parcelable survey question holding a title language key, its choices, and the analytics event
 * key and parameter.
 */
package com.seldezo.onboarding.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SurveyQuestion(
    val titleLanguageKey: String,
    val choices: List<SurveyChoice>,
    val analyticsEventKey: String,
    val analyticsParameter: String
) : Parcelable
