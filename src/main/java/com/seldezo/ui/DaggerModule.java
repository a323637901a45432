package com.seldezo.ui;

@i8.h_2(subcomponents = SeldezoComponent2.class)
@e9.b_2
interface DaggerModule {
    /**
     * Takes a SeldezoComponent2.Subcomponent and returns it as an n8.e_2.
     */
    @i8.a_2
    n8.e_2 createSubcomponent(SeldezoComponent2.Subcomponent impl);
}
