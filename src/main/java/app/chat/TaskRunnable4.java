/*
 * Runnable that picks one of three SessionManager calls by kind and casts target, value and extra
 * to the types that call needs. Kind 0 processes a history item, kind 1 runs an account task with
 * a predicate, and any other kind reports that locations were sent for a channel.
 */
package app.chat;

import accounts.Account2;

import app.history2.BaseItem;
import app.history2.HistoryQueue;

import kotlin.jvm.functions.Function0;

public final class TaskRunnable4 implements Runnable {
	public final int kind;
	public final Object target;
	public final Object value;
	public final Object extra;

	public TaskRunnable4(Object target, Object value, Object extra, int kind) {
		this.kind = kind;
		this.target = target;
		this.value = value;
		this.extra = extra;
	}

	@Override
	public final void run() {
		// If kind and argument types disagree, the cast fails with ClassCastException at run time.
		switch (this.kind) {
			case 0: {
				HistoryLoader history = (HistoryLoader) this.target;
				HistoryQueue msgLog = (HistoryQueue) this.value;
				BaseItem item = (BaseItem) this.extra;
				// The item is handled only if the owner still has this same queue. Work queued
				// against a replaced log is dropped.
				if (SessionManager.getMessageLog(history.owner) == msgLog) {
					SessionManager.processRequest(history.owner, item);
				}
				return;
			}
			case 1: {
				SessionManager session = (SessionManager) this.target;
				Account2 account = (Account2) this.value;
				Function0 predicate = (Function0) this.extra;
				SessionManager.handleAccountTask(session, account, predicate);
				return;
			}
			default: {
				SessionManager session = (SessionManager) this.target;
				String channelName = (String) this.value;
				SubscribeTask peerCache = (SubscribeTask) this.extra;
				SessionManager.onLocationsSent(session, channelName, peerCache);
			}
		}
	}
}
