package app.di3;

import android.content.Context;

import java.util.Objects;

@g9.c_2
@g9.j_2("dagger.hilt.android.qualifiers.ApplicationContext")
@g9.k_2
public final class AppContextFactory implements g9.e_2<Context> {
   /**
    * A null from the provider throws NullPointerException with this message instead of being
    * injected.
    */
   public static Context provideContext(AppModule module) {
      Context context = module.provideApplicationContext();
      Objects.requireNonNull(context, "Cannot return null from a non-@Nullable @Provides method");
      return context;
   }
}
