package app.di2;

import connection.HttpClientImpl;
import app.connection.Network;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
@dagger.internal.ScopeMetadata
public final class ConfigProvider implements dagger.internal.Factory<Network> {
    /**
     * Returns a new HttpClientImpl(true) on every call instead of a shared instance.
     */
    public static Network provide() {
        OnboardingModule.Companion companion = OnboardingModule.Companion;
        return new HttpClientImpl(true);
    }
}
