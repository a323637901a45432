/*
 * Hilt module for the singleton component that exposes the Context passed to its constructor, both
 * as the @ApplicationContext Context and, through ContextUtils.getApplication, as the Application.
 */
package app.di3;

import android.app.Application;
import android.content.Context;

import app.core2.ContextUtils;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.qualifiers.ApplicationContext;

@Module
@InstallIn(dagger.hilt.components.SingletonComponent.class)
public final class AppModule {
   private final Context context;

   public AppModule(Context context) {
      this.context = context;
   }

   @Provides
   final Application provideApplication() {
      return ContextUtils.getApplication(this.context);
   }

   @Provides
   @ApplicationContext
   final Context provideApplicationContext() {
      return this.context;
   }
}
