/*
 * Holds three plain flags, all false at start, which as a ViewModel outlive configuration changes.
 */
package com.seldezo.ui

import androidx.lifecycle.ViewModel

class WelcomeFlagsViewModel : ViewModel() {
    var visible = false
    var enabled = false
    var loading = false
}
