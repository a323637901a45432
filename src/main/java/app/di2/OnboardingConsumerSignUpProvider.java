/*
 * Dagger factory for a qualified Function1<Context, Unit>: get() delegates to provide(), which
 * returns the SignupStarter.INSTANCE object itself as that function, so callers invoke it with a
 * Context.
 */
package app.di2;

import android.content.Context;

import kotlin.Unit;

import java.util.Objects;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata("com.seldezo.onboarding.di.OnboardingNavTargetConsumerSignUp")
@dagger.internal.ScopeMetadata
public final class OnboardingConsumerSignUpProvider implements dagger.internal.Factory<kotlin.jvm.functions.Function1<Context, Unit>> {
    @Override
    public kotlin.jvm.functions.Function1<Context, Unit> get() {
        return provide();
    }

    public static kotlin.jvm.functions.Function1<Context, Unit> provide() {
        OnboardingModule.Companion companion = OnboardingModule.Companion;
        SignupStarter starter = SignupStarter.INSTANCE;
        // Rejects a null INSTANCE with a NullPointerException before Dagger can inject it.
        Objects.requireNonNull(starter, "Cannot return null from a non-@Nullable @Provides method");
        return starter;
    }
}
