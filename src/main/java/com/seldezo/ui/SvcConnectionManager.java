/*
 * Controls the Svc service from an activity: start() launches it as a foreground service, pause()
 * binds to it, stop() unbinds, and resume() stops it. The ServiceConnection built in the
 * constructor stores the binder interface on connect and clears it on disconnect. The binder,
 * connecting and bound fields make up the state read through isConnected and isConnecting, and
 * each change calls the single listener. Dagger binds this class as the ConnectionController.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import app.chat.Log2;
import service.ServiceBinder;

public final class SvcConnectionManager implements ConnectionController {

	@javax.inject.Inject
	public SvcConnectionManager() {
		connection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
				SvcConnectionManager.this.binder = ServiceBinder.Stub.asInterface(service);
				SvcConnectionManager.this.connecting = false;
				notifyListener();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
				SvcConnectionManager.this.binder = null;
				SvcConnectionManager.this.bound = false;
				SvcConnectionManager.this.connecting = false;
				notifyListener();
			}
		};
	}

	public interface ConnectionStateListener {
		void onChanged(SvcConnectionManager proxy);
	}

	/**
	 * At most one listener, which may be null. Some calls notify it twice, once per state step.
	 */
	protected ConnectionStateListener listener;
	private Intent serviceIntent;
	private ServiceBinder binder = null;
	/**
	 * connecting is true from the bind request until the connection arrives or binding fails.
	 * bound holds bindService's result.
	 */
	private boolean connecting = false;
	private boolean bound = false;
	protected final ServiceConnection connection;

	private void notifyListener() {
		if (listener != null) {
			listener.onChanged(this);
		}
	}

	/**
	 * The extra is added only when disableAutoSignIn is true. If starting throws, serviceIntent is
	 * cleared and the listener is notified, but the other state fields stay as they were.
	 */
	@Override
	public final void start(Context context, boolean disableAutoSignIn) {
		serviceIntent = new Intent(context, Svc.class);
		if (disableAutoSignIn) {
			serviceIntent.putExtra("disableAutoSignIn", true);
		}
		try {
			ContextCompat.startForegroundService(context, serviceIntent);
		} catch (Throwable e) {
			serviceIntent = null;
			notifyListener();
			Log2.logException("Failed to start foreground service", e);
		}
	}

	@Override
	public final void stop(Context context) {
		// Acts only while bound. The binder is cleared here because an explicit unbind does not
		// trigger onServiceDisconnected.
		if (context != null && bound) {
			bound = false;
			context.unbindService(connection);
			binder = null;
			connecting = false;
			notifyListener();
		}
	}

	@Override
	public final void pause(Context context) {
		// An existing binding makes this return early, so repeated calls never bind twice.
		if (context == null || bound) {
			return;
		}
		// The listener sees connecting set to true before the bind request is made.
		connecting = true;
		notifyListener();
		try {
			Intent intent = new Intent(context, Svc.class);
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Throwable e) {
			connecting = false;
			Log2.logException("Failed to bind the service", e);
		}
		// Example: if bindService returns false or throws, bound stays false, connecting is reset,
		// and the listener is notified a second time.
		if (!bound) {
			connecting = false;
		}
		notifyListener();
	}

	@Override
	public final void resume(Context context) {
		// Also replaces the stored serviceIntent with a fresh one.
		serviceIntent = new Intent(context, Svc.class);
		context.stopService(serviceIntent);
	}

	public final ServiceBinder getBinder() {
		return binder;
	}

	@Override
	public final boolean isConnected() {
		// Depends only on the binder, so during binding bound can be true while this still returns
		// false.
		return binder != null;
	}

	@Override
	public final boolean isConnecting() {
		return connecting;
	}

	@dagger.Module
	@dagger.hilt.InstallIn(dagger.hilt.android.components.ActivityComponent.class)
	public interface ConnectionManagerFactory {
		@dagger.Binds
		@NonNull
		ConnectionController create(@NonNull SvcConnectionManager proxy);
	}
}
