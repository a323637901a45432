/*
 * Dagger members injector for AdvancedViewModelActivity. Each call to injectMembers takes one
 * TextFormatter from the provider and assigns it to the activity's languageManager field through
 * the static injectLanguageManager. Callers can also call injectLanguageManager directly with
 * their own instance.
 */
package com.seldezo.ui.viewmodel;

import dagger.internal.InjectedFieldSignature;
import app.language.TextFormatter;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata
public final class LanguageManagerInjector implements dagger.MembersInjector<AdvancedViewModelActivity> {
  private final javax.inject.Provider<TextFormatter> languageManagerProvider;

  public LanguageManagerInjector(javax.inject.Provider<TextFormatter> languageManagerProvider) {
    this.languageManagerProvider = languageManagerProvider;
  }

  @Override
  public void injectMembers(AdvancedViewModelActivity instance) {
    injectLanguageManager(instance, languageManagerProvider.get());
  }

  @InjectedFieldSignature("com.seldezo.ui.viewmodel.AdvancedViewModelActivity.languageManager")
  public static void injectLanguageManager(AdvancedViewModelActivity activity, TextFormatter languageManager) {
    activity.languageManager = languageManager;
  }
}
