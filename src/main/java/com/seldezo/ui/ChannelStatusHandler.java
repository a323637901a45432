/*
 * Keeps a dialog's positive button in step with whether the session is initialized while the
 * dialog is up. onReady registers an application-wide event listener, and onDismissed unregisters
 * it and drops the reference, so each showing needs onReady before onDismissed.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import app.chat.SessionManager;
import events.Event;

final class ChannelStatusHandler
    extends BaseDialog
{
	private EventListener listener;
	final SessionManager session;

    ChannelStatusHandler(SessionManager session) {
        super(false, true);
        this.session = session;
    }

    @Override
    public final void onDismissed()
    {
    	SeldezoBaseApplication.removeEventListener(listener);
    	listener = null;
    }

    @Override
    public final void onReady()
    {
    	listener = new EventListener() {
			@Override
	        public final void showItem(@NonNull Event e) {
	            int tag = e.getType();
	            // Only these seven event types trigger a re-check; all others are ignored. The
	            // session's state is read again on each event rather than cached.
	            if ((tag == 0) || (tag == 1) || (tag == 54) || (tag == 21) || (tag == 22) || (tag == 23) || (tag == 24))
	                ChannelStatusHandler.this.setPositiveEnabled(ChannelStatusHandler.this.session.isInitialized());
	        }

			@Override
			public final void close2() {
				// The remaining callbacks only forward to EventDispatcher with this listener.
				EventDispatcher.onStop(this);
			}

			@Override
			public final void dismiss() {
				EventDispatcher.onReset(this);
			}

			@Override
			public final void reload() {
				EventDispatcher.onStart(this);
			}

			@Override
			public final void setLoading(boolean isSet) {
				EventDispatcher.onFlagChanged(this, isSet);

			}

			@Override
			public final void showContent() {
				EventDispatcher.onResume(this);
			}

			@Override
			public final void showMessage(String msg) {
				EventDispatcher.onNameChanged(this, msg);

			}

    	};
    	SeldezoBaseApplication.addEventListener(listener);
    }

}
