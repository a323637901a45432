package com.seldezo.ui.viewmodel

import androidx.lifecycle.ViewModel

/**
 * Interface providing an attached [viewModel] together with a [selectedIndex] of the holder itself.
 */
interface ViewModelHolder {

    /**
     * Returns an attached view model instance.
     */
    val viewModel: ViewModel?

    /**
     * Returns the selected index of the holder.
     */
    val selectedIndex: Int
}
