package injection;

import com.seldezo.ui.webview.WebViewFragment;

import dagger.hilt.InstallIn;

/**
 * Hilt entry point that injects the fields of a WebViewFragment.
 */
@InstallIn({dagger.hilt.android.components.FragmentComponent.class})
@dagger.hilt.codegen.OriginatingElement(topLevelClass = WebViewFragment.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface ViewInjector {
    void inject(WebViewFragment fragment);
}
