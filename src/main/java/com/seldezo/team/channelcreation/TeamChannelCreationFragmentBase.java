/*
 * Hilt-generated base of the team channel creation web view fragment. It wraps the fragment's
 * context in a fragment context wrapper and injects dependencies once through the generated
 * component. Both onAttach overloads let the superclass attach first, then create the wrapper and
 * inject. getContext and onGetLayoutInflater hand out the wrapped context, so anything resolved
 * through them sees the fragment's component. The wrapper is created once and reused, and the
 * Activity overload checks that a later attach uses the same activity.
 */
package com.seldezo.team.channelcreation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

import com.seldezo.ui.webview.WebViewFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

import com.seldezo.ui.webview.WebViewInjector;


import components.Preconditions;

public abstract class TeamChannelCreationFragmentBase extends WebViewFragment {
    /**
     * Created on the first attach or getContext call that reaches ensureContextWrapper, then kept.
     */
    private ViewComponentManager.FragmentContextWrapper contextWrapper;

    /**
     * Holds the result of isFragmentGetContextFixDisabled, which decides whether getContext may
     * return null before a base context exists.
     */
    private boolean contextAvailable;

    /**
     * Guards injectIfNeeded so injection runs only once.
     */
    private boolean injected;

    public TeamChannelCreationFragmentBase() {
        injected = false;
    }

    private void ensureContextWrapper() {
        if (contextWrapper == null) {
            contextWrapper = (ViewComponentManager.FragmentContextWrapper)
                    FragmentComponentManager.createContextWrapper(super.getContext(), this);
            contextAvailable = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    protected final void injectIfNeeded() {
        if (!this.injected) {
            // The flag is set before injecting, so a nested call cannot inject a second time.
            this.injected = true;
            ((WebViewInjector) generatedComponent())
                    .injectTeamChannelCreationFragment((TeamChannelCreationFragment) this);
        }
    }

    @Override
    public final Context getContext() {
        // With no base context and the flag false, null is returned and no wrapper is created;
        // otherwise the wrapper is built if needed and returned.
        if (super.getContext() == null && !contextAvailable) {
            return null;
        }
        ensureContextWrapper();
        return contextWrapper;
    }

    @CallSuper
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        ensureContextWrapper();
        injectIfNeeded();
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
        // The inflater is cloned onto a wrapper, so views it inflates get a context tied to this
        // fragment's component.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @CallSuper
    @MainThread
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // The check passes on the first attach, when there is no wrapper yet; a later attach must
        // come from the activity the existing wrapper was built for.
        Preconditions.checkState(
                contextWrapper == null || FragmentComponentManager.findActivity(contextWrapper) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments should not"
                        + " be retained.");
        ensureContextWrapper();
        injectIfNeeded();
    }
}
