/*
 * Collects the Activity for the activity-scoped Dagger component, then builds an ActivityInjector
 * from it and the two parent components. activity() rejects null and returns this, so calls chain,
 * and each build() call creates a new injector.
 */
package com.seldezo.ui;

import android.app.Activity;

import java.util.Objects;

final class ActivityComponentBuilder implements HiltActivityBase.Builder {

   private final AppComponent2 appComponent;
   private final ServiceComponent serviceComponent;
   private Activity activity;


   /**
    * Both parent components are stored as given and passed unchanged to every injector that
    * build() creates.
    */
   ActivityComponentBuilder(AppComponent2 appComponent, ServiceComponent serviceComponent) {
      this.appComponent = appComponent;
      this.serviceComponent = serviceComponent;
   }

   @Override
   public final dagger.hilt.android.internal.builders.ActivityComponentBuilder activity(Activity activity) {
      Objects.requireNonNull(activity);
      this.activity = activity;
      return this;
   }

   @Override
   public final dagger.hilt.android.components.ActivityComponent build() {
      // activity() must be called before build(); otherwise activity is still null.
      dagger.internal.Preconditions.checkBuilderRequirement(this.activity, Activity.class);
      return (new ActivityInjector(this.appComponent, this.serviceComponent, this.activity));
   }
}
