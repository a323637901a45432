package com.seldezo.onboarding.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One answer of a survey question: the language key of its label, its number and the value sent
 * to analytics.
 */
@Parcelize
data class SurveyChoice(
    val title: String,
    val id: Int,
    val value: String
) : Parcelable
