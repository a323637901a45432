package app.di2;

import app.connection.HttpClient;
import app.connection.Network;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
@dagger.internal.ScopeMetadata
public final class ConfigProvider implements dagger.internal.Factory<Network> {
    @Override
    public Network get() {
        return provide();
    }

    /**
     * Returns a new HttpClient(true) on every call instead of a shared instance.
     */
    public static Network provide() {
        OnboardingModule.Companion companion = OnboardingModule.Companion;
        return new HttpClient(true);
    }
}
