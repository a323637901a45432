package app.di2;

import android.content.Context;

import fa.o0;

import java.util.Objects;

@g9.c_2
@g9.j_2("com.seldezo.onboarding.di.OnboardingNavTargetConsumerSignUp")
@g9.k_2
public final class OnboardingConsumerSignUpProvider implements g9.e_2<ua.l_2<Context, o0>> {
    public static ua.l_2<Context, o0> provide() {
        OnboardingModule.Companion companion = OnboardingModule.Companion;
        SignupStarter starter = SignupStarter.INSTANCE;
        // A null INSTANCE fails here with this message instead of being handed to consumers as
        // null.
        Objects.requireNonNull(starter, "Cannot return null from a non-@Nullable @Provides method");
        return starter;
    }
}
