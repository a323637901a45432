/*
 * Connects EmailEditFragment, a dialog fragment, to Hilt. On attach, it wraps the host context in
 * a fragment context wrapper and asks once for field injection through the fragment component that
 * componentManager builds lazily. getContext and onGetLayoutInflater hand out the wrapped context,
 * so lookups and inflated views reach that component. The default ViewModel factory is replaced by
 * Hilt's. initContextWrapper reads super.getContext(), so it has to run after super.onAttach.
 */
package com.seldezo.onboarding.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

public abstract class HiltEmailEditBaseFragment extends AppCompatDialogFragment implements dagger.hilt.internal.GeneratedComponentManagerHolder {
    /**
     * Created on the first attach and kept afterwards. The check in onAttach(Activity) rejects
     * reattaching it to another activity.
     */
    private ViewComponentManager.FragmentContextWrapper contextWrapper;
    /**
     * Holds Hilt's FragmentGetContextFix flag, read when the wrapper is made. When true,
     * getContext keeps returning the wrapper after detach.
     */
    private boolean contextInitialized;
    private volatile FragmentComponentManager componentManager;
    private final Object lock = new Object();
    /**
     * Ensures injection happens at most once per instance, even though both onAttach overloads
     * call injectIfNecessary.
     */
    private boolean injected = false;

    private void initContextWrapper() {
        if (this.contextWrapper == null) {
            this.contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(super.getContext(), this);
            this.contextInitialized = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final FragmentComponentManager componentManager() {
        if (this.componentManager == null) {
            // The second null check under the lock stops two threads from both creating a manager.
            // Because the field is volatile, the first check sees a fully built one.
            synchronized (this.lock) {
                if (this.componentManager == null) {
                    this.componentManager = new FragmentComponentManager(this);
                }
            }
        }
        return this.componentManager;
    }

    @Override
    @CallSuper
    @MainThread
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails if the fragment, already wrapped, is attached to a different activity. The
        // existing wrapper and injected objects belong to the first one.
        dagger.hilt.internal.Preconditions.checkState(
                this.contextWrapper == null || FragmentComponentManager.findActivity(this.contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
        initContextWrapper();
        injectIfNecessary();
    }

    @Override
    @CallSuper
    public final void onAttach(Context context) {
        super.onAttach(context);
        initContextWrapper();
        injectIfNecessary();
    }

    private void injectIfNecessary() {
        if (!this.injected) {
            // The flag is set before injecting, so a later onAttach on the same instance skips it.
            // The cast requires the concrete subclass to be EmailEditFragment.
            this.injected = true;
            ((EmailEditInjector) generatedComponent()).injectFragment((EmailEditFragment) this);
        }
    }

    @Override
    public final ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the superclass factory so that Hilt ViewModels receive their dependencies. Other
        // ViewModels fall back to the default factory.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater result = super.onGetLayoutInflater(savedInstanceState);
        // Cloning the inflater with a wrapper means views inflated here get a context that leads
        // to this fragment's component.
        return result.cloneInContext(FragmentComponentManager.createContextWrapper(result, this));
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    @Override
    public final Context getContext() {
        // Once the fragment is detached, the superclass context is null. Without the fix flag,
        // this returns null like a plain fragment; with it, the old wrapper is returned instead.
        if (super.getContext() == null && !this.contextInitialized) {
            return null;
        }
        initContextWrapper();
        return this.contextWrapper;
    }

    HiltEmailEditBaseFragment() {
    }

    /**
     * Lets a subclass give a layout resource for the superclass to inflate.
     */
    HiltEmailEditBaseFragment(int layoutResId) {
        super(layoutResId);
    }
}
