package com.seldezo.ui.viewmodel;

import dagger.internal.InjectedFieldSignature;
import app.language.TextFormatter;

@g9.c_2
@g9.j_2
public final class LanguageManagerInjector implements i8.g_2<AdvancedViewModelActivity> {
  /**
   * Assigns the field directly, so languageManager must stay non-private and non-final.
   */
  @InjectedFieldSignature("com.seldezo.ui.viewmodel.AdvancedViewModelActivity.languageManager")
  public static void injectLanguageManager(AdvancedViewModelActivity activity, TextFormatter languageManager) {
    activity.languageManager = languageManager;
  }
}
