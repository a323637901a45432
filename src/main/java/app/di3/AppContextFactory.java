/*
 * Dagger factory that supplies the application Context by calling
 * AppModule.provideApplicationContext, and throws a NullPointerException with a fixed message if
 * the module returns null.
 */
package app.di3;

import android.content.Context;

import java.util.Objects;

@dagger.internal.DaggerGenerated
@dagger.internal.QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@dagger.internal.ScopeMetadata
public final class AppContextFactory implements dagger.internal.Factory<Context> {
   private final AppModule module;

   public AppContextFactory(AppModule module) {
      this.module = module;
   }

   @Override
   public Context get() {
      return provideContext(module);
   }

   /**
    * get() forwards here with the module given to the constructor.
    */
   public static Context provideContext(AppModule module) {
      Context context = module.provideApplicationContext();
      Objects.requireNonNull(context, "Cannot return null from a non-@Nullable @Provides method");
      return context;
   }
}
