/*
 * Playback listener that forwards a loaded history item to a ContactReadTask posted on the
 * controller. It does so only while the stored HistoryQueue is still the controller's current
 * message log and the stored channel still equals the controller's draft.
 */
package app.chat;

import app.channel.ChatEntry;
import app.history2.BaseDownloadTask;
import app.history2.CachedItem;
import app.history2.HistoryQueue;
import app.history2.PlaybackListener;

import java.util.List;

/**
 * 响应处理类
 */
final class ResponseHandler implements PlaybackListener {
	final SessionManager controller;
	final HistoryQueue client;
	final String channel;
	final ChatEntry info;
	final String password;
	final CachedItem options;

	@Override
	public final void onItemLoaded(BaseDownloadTask item, byte[] aes_key, int iv_seq, List<byte[]> frames) {
		// A stale load, from a replaced log or a switched draft, is dropped. The queue is compared
		// by identity and the channel by equals.
		if (client != SessionManager.getMessageLog(controller) || !channel.equals(controller.getDraft())) {
			return;
		}
		controller.postTask(new ContactReadTask(this, client, channel, info, frames, password, options, aes_key, iv_seq));
	}

	@Override
	public final boolean isCurrent(BaseDownloadTask item) {
		return client == SessionManager.getMessageLog(controller) && channel.equals(controller.getDraft());
	}

	ResponseHandler(SessionManager controller, HistoryQueue client,
					String fromChannel, ChatEntry channel,
					String draftName, CachedItem item) {
		this.controller = controller;
		this.client = client;
		this.channel = fromChannel;
		this.info = channel;
		this.password = draftName;
		this.options = item;
	}
}
