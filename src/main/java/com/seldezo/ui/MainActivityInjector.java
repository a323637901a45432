package com.seldezo.ui;

/**
 * Hilt-installed interface whose method injects fields into a MainActivity.
 */
@dagger.hilt.InstallIn(k8.a_2.class)
@v8.a_2(topLevelClass = MainActivity.class)
@x8.e_2
public interface MainActivityInjector {
    void injectInto(MainActivity mainActivity);
}
