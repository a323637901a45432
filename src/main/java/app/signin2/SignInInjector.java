package app.signin2;

import dagger.hilt.InstallIn;

/**
 * Hilt entry point that injects SignInWebViewFragment fields.
 */
@InstallIn({dagger.hilt.android.components.FragmentComponent.class})
@dagger.hilt.codegen.OriginatingElement(topLevelClass = SignInWebViewFragment.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface SignInInjector {
    void inject(SignInWebViewFragment fragment);
}
