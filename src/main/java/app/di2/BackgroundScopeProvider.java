package app.di2;

import od.h0_2;
import od.i0_2;
import od.w0_2;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata("com.seldezo.di.BackgroundScope")
@dagger.internal.ScopeMetadata
public final class BackgroundScopeProvider implements dagger.internal.Factory<h0_2> {
    public static h0_2 provide() {
        OnboardingModule.Companion companion = OnboardingModule.Companion;
        // Nothing is cached, so every call returns whatever i0_2.a yields for w0_2.b().
        return i0_2.a(w0_2.b());
    }
}
