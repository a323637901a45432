/*
 * Dagger factory for the TextFormatter binding: get() and the static provide() both hand back
 * AppState.getLanguageManager(), which is passed through without a null check.
 */
package app.di2;

import app.core2.AppState;
import app.language.TextFormatter;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
@dagger.internal.ScopeMetadata
public final class ClientProvider implements dagger.internal.Factory<TextFormatter> {
    @Override
    public TextFormatter get() {
        return provide();
    }

    public static TextFormatter provide() {
        AppUiModule.Companion companion = AppUiModule.Companion;
        return AppState.getLanguageManager();
    }
}
