package com.seldezo.ui;

@i8.k_2
@u8.f_2
public abstract class SeldezoComponent2 implements com.seldezo.ui.shareddevicesplugin.StartShiftProfileComponent, k8.e_2, x8.b_2 {

    /**
     * Also an n8.e_2, the type DaggerModule.createSubcomponent returns.
     */
    @i8.k_2.a_2
    interface Subcomponent extends n8.e_2 {
    }
}
