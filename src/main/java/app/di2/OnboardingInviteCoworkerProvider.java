/*
 * Dagger factory for the Function1<Context, Unit> bound under the qualifier named in the metadata;
 * get() forwards to provide(), which returns CallbackRunner.INSTANCE as the function.
 */
package app.di2;

import android.content.Context;

import kotlin.Unit;

import java.util.Objects;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata("com.seldezo.onboarding.di.OnboardingNavTargetTeamCreationInviteCoworker")
@dagger.internal.ScopeMetadata
public final class OnboardingInviteCoworkerProvider implements dagger.internal.Factory<kotlin.jvm.functions.Function1<Context, Unit>> {
    @Override
    public kotlin.jvm.functions.Function1<Context, Unit> get() {
        return provide();
    }

    public static kotlin.jvm.functions.Function1<Context, Unit> provide() {
        OnboardingModule.Companion companion = OnboardingModule.Companion;
        CallbackRunner runner = CallbackRunner.INSTANCE;
        // A null INSTANCE throws a NullPointerException here with the message, so consumers never
        // receive null.
        Objects.requireNonNull(runner, "Cannot return null from a non-@Nullable @Provides method");
        return runner;
    }
}
