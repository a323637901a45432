/*
 * Click listener shared by two screens, with the behaviour chosen by `kind`. Kind 0 starts signup
 * from `AddAccountActivity`. Any other kind notifies a `ContactsTabHolder`.
 */
package com.seldezo.ui;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

import onboarding.OnboardingListener;

public final class AddAccountClickListener
implements View.OnClickListener
{
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            default: {
                ContactsTabHolder.pingActivityChanged((ContactsTabHolder)target);
                break;
            }
            case 0: {
                AddAccountActivity activity = (AddAccountActivity)target;
                // A null target fails here immediately, before any intent is built or the screen
                // is reported.
                Objects.requireNonNull(activity);
                Intent intent = new Intent(view.getContext(), SignupActivity.class);
                // The `ADD_ACCOUNT` screen is reported to the injected listener before signup
                // starts. The result comes back to the activity under request code 6.
                activity.injectedDependency.onScreenShown(OnboardingListener.Screen.ADD_ACCOUNT);
                activity.startActivityForResult(intent, 6);
                break;
            }
        }
    }

    public AddAccountClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
