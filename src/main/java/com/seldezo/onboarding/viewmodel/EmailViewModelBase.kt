/*
 * Shared base for the email view models. It holds the formatter and router, and exposes a
 * read-only message stream that subclasses and callbacks fill.
 */
package com.seldezo.onboarding.viewmodel

import androidx.annotation.MainThread
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import onboarding.OnboardingRouter
import app.language.TextFormatter

abstract class EmailViewModelBase(val strings: TextFormatter, val navigator: OnboardingRouter) : ViewModel() {
    private val mutableMessage = MutableLiveData("")
    val message: LiveData<String> = mutableMessage

    @MainThread
    abstract fun refreshData()

    /**
     * postValue works from any thread and delivers later on the main thread.
     */
    fun postMessage(text: String?) {
        mutableMessage.postValue(text)
    }
}
