/*
 * Returns a new WelcomeFlagsViewModel for every requested class, unchecked-cast to T.
 */
package com.seldezo.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelFactory(): ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return WelcomeFlagsViewModel() as T
    }
}
