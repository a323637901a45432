package app.di2;

import od.h0_2;
import od.i0_2;
import od.w0_2;

@g9.c_2
@g9.j_2("com.seldezo.di.BackgroundScope")
@g9.k_2
public final class BackgroundScopeProvider implements g9.e_2<h0_2> {
    public static h0_2 provide() {
        OnboardingModule.Companion companion = OnboardingModule.Companion;
        // Nothing is cached, so every call returns whatever i0_2.a yields for w0_2.b().
        return i0_2.a(w0_2.b());
    }
}
