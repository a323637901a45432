package app.di2;

import connection.HttpClientImpl;
import app.connection.Network;

@g9.c_2
@g9.j_2
@g9.k_2
public final class ConfigProvider implements g9.e_2<Network> {
    /**
     * Returns a new HttpClientImpl(true) on every call instead of a shared instance.
     */
    public static Network provide() {
        OnboardingModule.Companion companion = OnboardingModule.Companion;
        return new HttpClientImpl(true);
    }
}
