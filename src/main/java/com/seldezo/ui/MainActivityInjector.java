/*
 * A Hilt entry point for the activity component; through it, Hilt injects the dependencies of a
 * MainActivity instance.
 */
package com.seldezo.ui;

@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
@dagger.hilt.codegen.OriginatingElement(topLevelClass = MainActivity.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface MainActivityInjector {
    void injectInto(MainActivity mainActivity);
}
