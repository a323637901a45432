package com.seldezo.ui;

/**
 * Module that binds the factory of the {@link AppComponent3} subcomponent.
 */
@i8.h_2(subcomponents = AppComponent3.class)
@e9.b_2
interface SubcomponentModule2 {

    /**
     * Exposes the given AppComponent3 factory under the returned binding type.
     */
    @i8.a_2
    n8.f_2 bindSubcomponent(AppComponent3.Factory factory);
}
