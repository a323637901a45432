/*
 * Base class for onboarding fragments that Hilt injects: it wraps the fragment's context so
 * dependencies can be resolved, builds the fragment component manager lazily and injects members
 * on first attach. getContext and both onAttach overloads go through ensureContext, and
 * onGetLayoutInflater builds its own wrapper, so callers and inflated views see a wrapped context.
 * Injection goes through generatedComponent, which takes its component from the manager returned
 * by getParent. The injected flag is shared by both onAttach overloads, so inject runs only once
 * per instance.
 */
package com.seldezo.onboarding.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.lifecycle.ViewModelProvider;

import com.seldezo.onboarding.viewmodel.EmailViewModelBase;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import components.ParentProvider;
import components.Preconditions;

public abstract class OnboardingHiltFragment<T extends EmailViewModelBase> extends OnboardingFragment<T> implements ParentProvider {
    // The ViewComponentManager.FragmentContextWrapper instance.
    private ViewComponentManager.FragmentContextWrapper contextWrapper;
    // Result of the context check made when the wrapper was created; when set, getContext()
    // keeps returning the wrapper even after the base context is gone.
    private boolean hasEmbeddedContext;
    // Whether the members of this fragment have already been injected.
    private boolean injected = false;
    // Created lazily with double-checked locking.
    private volatile FragmentComponentManager componentManager;
    private final Object lock = new Object();    // Used to lock componentManager

    /**
     * Builds the wrapper only once, from the base context; a later reattach keeps the first
     * wrapper, which is why onAttach(Activity) checks that the activity has not changed.
     */
    private void ensureContext() {
        if (contextWrapper == null) {
            contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(super.getContext(), this);
            hasEmbeddedContext = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * manager, and the second check inside the lock stops two threads from each creating one.
     */
    @Override
    public final FragmentComponentManager getParent() {
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null) {
                    componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return componentManager;
    }

    /**
     * Returns null only when there is no base context and the embedded-context flag is off;
     * otherwise it returns the wrapper, creating it if needed.
     */
    @Override
    public final Context getContext() {
        if (super.getContext() == null && !hasEmbeddedContext) {
            return null;
        }
        ensureContext();
        return contextWrapper;
    }

    @CallSuper
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        ensureContext();
        // Both onAttach overloads can run for a single attach, so the flag keeps injection to one
        // call.
        if (!injected) {
            injected = true;
            ((TeamCreationFragmentInjector) generatedComponent()).inject((TeamCreationFragment) this);
        }
    }

    /**
     * Clones the inflater with a wrapped context so views inflated for this fragment can resolve
     * dependencies through it.
     */
    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = super.onGetLayoutInflater(savedInstanceState);
        return layoutInflater.cloneInContext(FragmentComponentManager.createContextWrapper(layoutInflater, this));
    }

    @MainThread
    @CallSuper
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        ViewComponentManager.FragmentContextWrapper wrapper = contextWrapper;
        // Attaching to an activity other than the one inside the existing wrapper fails here,
        // because ensureContext would keep the wrapper that points at the old activity.
        Preconditions.checkState(
                wrapper == null || FragmentComponentManager.findActivity(wrapper) == activity,
                "onAttach called multiple times with different Context! "
                        + "Hilt Fragments should not be retained.");
        ensureContext();
        if (!injected) {
            injected = true;
            ((TeamCreationFragmentInjector) generatedComponent()).inject((TeamCreationFragment) this);
        }
    }

    @Override
    public final Object generatedComponent() {
        return getParent().generatedComponent();
    }

    /**
     * Wraps the superclass's default factory so Hilt can supply view models, with that factory
     * kept as the fallback.
     */
    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
