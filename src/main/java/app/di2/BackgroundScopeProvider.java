package app.di2;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata("com.seldezo.di.BackgroundScope")
@dagger.internal.ScopeMetadata
public final class BackgroundScopeProvider implements dagger.internal.Factory<CoroutineScope> {
    @Override
    public CoroutineScope get() {
        return provide();
    }

    public static CoroutineScope provide() {
        OnboardingModule.Companion companion = OnboardingModule.Companion;
        // Nothing is cached, so every call returns a new scope on the IO dispatcher.
        return CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
    }
}
