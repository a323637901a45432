/*
 * Hilt entry point that lets the activity-level component inject dependencies into an
 * AddAccountActivity.
 */
package com.seldezo.ui;

@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
@dagger.hilt.codegen.OriginatingElement(topLevelClass = AddAccountActivity.class)
@dagger.hilt.internal.GeneratedEntryPoint
public interface AddAccountComponent {
    public void inject(AddAccountActivity addAccountActivity);
}
