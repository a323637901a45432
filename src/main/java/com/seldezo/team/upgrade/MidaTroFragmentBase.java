/*
 * Supplies the Hilt plumbing for MidaTroFragment on top of WebViewFragment. It wraps the host
 * context so the fragment's component can be resolved, and it performs field injection once. Both
 * onAttach overloads build the wrapper and then inject. getContext hands out the wrapper instead
 * of the raw context. onGetLayoutInflater clones the inflater with a wrapped context so that
 * inflated views see the same component. The wrapper is created lazily on first use and then kept.
 */
package com.seldezo.team.upgrade;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.CallSuper;
import androidx.annotation.MainThread;

import com.seldezo.ui.webview.WebViewFragment;

import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;

import app.midatro.FragmentInjector;


import components.Preconditions;

/** Abstract base class for the Hilt-injected team upgrade fragment. */
public abstract class MidaTroFragmentBase extends WebViewFragment {
	/**
	 * Created once by initContext and reused after that; a non-null value also shows that the
	 * fragment has been attached before.
	 */
	private ViewComponentManager.FragmentContextWrapper contextWrapper;
	private boolean contextFixEnabled;
	private boolean injected = false;

	private void initContext() {
		if (this.contextWrapper == null) {
			this.contextWrapper = (ViewComponentManager.FragmentContextWrapper) FragmentComponentManager.createContextWrapper(super.getContext(), this);
			// Read in the same step as the wrapper, so the flag reflects the context of the first
			// attach.
			this.contextFixEnabled = dagger.hilt.android.flags.FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
		}
	}

	@Override
	protected final void injectIfNeeded() {
		// Injection happens at most once, even though both onAttach overloads call this method.
		if (!this.injected) {
			this.injected = true;
			((FragmentInjector)generatedComponent()).injectMidaTroFragment((MidaTroFragment)this);
		}
	}

	@Override
	public final Context getContext() {
		// Before attach the superclass context is null; this flag then decides between returning
		// null and creating the wrapper anyway.
		if (super.getContext() == null && !this.contextFixEnabled) {
			return null;
		} else {
			this.initContext();
			return this.contextWrapper;
		}
	}

	@Override
	@CallSuper
	public final void onAttach(Context context) {
		super.onAttach(context);
		this.initContext();
		this.injectIfNeeded();
	}

	@Override
	public final LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		LayoutInflater inflater = super.onGetLayoutInflater(savedInstanceState);
		return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
	}

	@Override
	@CallSuper
	@MainThread
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// A reattach must target the same activity the existing wrapper was built for; the first
		// attach passes because the wrapper is still null.
		Preconditions.checkState(this.contextWrapper == null || FragmentComponentManager.findActivity(this.contextWrapper) == activity, "onAttach called multiple times with different Context! Hilt Fragments should not be retained.");
		this.initContext();
		this.injectIfNeeded();
	}
}
