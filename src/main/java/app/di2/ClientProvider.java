package app.di2;

import app.core2.AppState;
import app.language.TextFormatter;

@g9.c_2
@g9.j_2
@g9.k_2
public final class ClientProvider implements g9.e_2<TextFormatter> {
    public static TextFormatter provide() {
        AppUiModule.Companion companion = AppUiModule.Companion;
        // There is no null check, so whatever getLanguageManager returns is passed through
        // unchanged.
        return AppState.getLanguageManager();
    }
}
