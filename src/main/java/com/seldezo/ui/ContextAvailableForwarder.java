package com.seldezo.ui;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;

/**
 * Сообщает о фактическом наличии контекста для инжекции зависимостей.
 */
final class ContextAvailableForwarder implements OnContextAvailableListener {

	/**
	 * Сохраняет ссылку на управляемую активность.
	 */
	ContextAvailableForwarder(SigninActivityBase owner) {
		this.owner = owner;
	}


	// OnContextAvailableListener

	@Override
	public final void onContextAvailable(Context context) {
		// Dependencies are injected as soon as a context exists, without using the given context.
		this.owner.injectDependencies();
	}


	final SigninActivityBase owner;

}
