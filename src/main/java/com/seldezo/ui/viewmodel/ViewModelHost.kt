package com.seldezo.ui.viewmodel

import androidx.lifecycle.ViewModel

/**
 * A screen that hosts a view model its fragments share, as PlugInActivity hosts the plug-in's.
 */
interface ViewModelHost {
    val model: ViewModel?
}
