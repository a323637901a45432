package com.seldezo.ui;

import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.internal.GeneratedComponent;

/**
 * Base of the view-model component: the component type and the entry point through which
 * Hilt's view-model factory reads the view-model providers.
 */
abstract class ViewModelComponentBase implements ViewModelComponent,
        HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
}
