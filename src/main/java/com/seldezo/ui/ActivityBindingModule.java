package com.seldezo.ui;

/**
 * Registers HiltActivityBase as a subcomponent of this module.
 */
@dagger.Module(subcomponents = HiltActivityBase.class)
@e9.b_2
interface ActivityBindingModule {
    /**
     * Wherever n8.a_2 is injected, HiltActivityBase.Builder is supplied.
     */
    @dagger.Binds
    n8.a_2 bindActivity(HiltActivityBase.Builder builder);
}
