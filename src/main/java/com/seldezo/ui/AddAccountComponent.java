package com.seldezo.ui;

@dagger.hilt.InstallIn(k8.a_2.class)
@v8.a_2(topLevelClass = AddAccountActivity.class)
@x8.e_2
public interface AddAccountComponent {
    /**
     * Injection entry point for AddAccountActivity's members.
     */
    public void inject(AddAccountActivity addAccountActivity);
}
