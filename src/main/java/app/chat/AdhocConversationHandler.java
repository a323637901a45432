/*
 * Drives adhoc conversations: creating one, adding users, leaving, renaming, and applying
 * invitation, polling and push-update data. Each user-started operation captures the account from
 * getDraft and posts to the session task queue. It then runs a request task whose completion is
 * posted back to the queue, where the account is checked again before any result is applied.
 * Results reach the AdhocChat through applyUpdate and updateUsersCount, the conversation list
 * through updateTimestamp, and the history queue when one exists. Where a callback is given,
 * aborts and failures end with onReady and success with onClosed.
 */
package app.chat;

import app.channel.BaseChannelUser;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import analytics.AnalyticsEvent;
import analytics.ContactEvent;
import app.analytics.core.PropertySink;
import app.channel.AdhocChat;
import app.contacts.model.ChannelUser;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.contacts.model.ContactNames;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.history2.HistoryQueue;
import app.util2.BooleanHolder;
import app.util2.JsonUtils;
import app.util2.SortedObjectList;
import accounts.AccountPreferences;
import app.connection.MessageEncoder;
import app.connection.PacketParser;
import app.ui.AppGlobals;
import events.Event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdhocConversationHandler implements ChannelListener
{
	/**
	 * Session that all work goes through: the task queue, the conversation list, the history
	 * queue, event dispatch and the current account.
	 */
	private final SessionManager service;
	
	public AdhocConversationHandler(SessionManager caller)
	{
		service = caller;
	}

	public interface Callback extends StatusCallback
	{
	}

	/**
	 * Creates a new adhoc conversation.
	 */
	@Override
	public final void onEventsReceived(@Nullable Callback callback, @Nullable String[] users, @Nullable String name) {
		// A null callback cancels creation outright, and null users end with onReady and no
		// request.
		if (callback == null) return;
		if (users == null) {
			callback.onReady();
			return;
		}

		Log2.logInfo("Creating adhoc [" + name + "]");
		// The account captured now is compared again in both posted steps, and creation also stops
		// if the session went inactive. Either way the operation ends with onReady, so no result
		// is written into another account's conversation list.
		final String accountName = service.getDraft();
		service.postTask(() -> {
			if (!accountName.equals(service.getDraft()) || !service.isSessionActive()) {
				callback.onReady();
				return;
			}
			// Resolved before the request, with one name per id in the same order, and handed to
			// the history queue together with the ids on success.
			final String[] userNames = getUserNames(users);
			CreateConversationTask task = new CreateConversationTask(service, users, name);
			task.execute(null, () -> service.postTask(() -> {
				if (!accountName.equals(service.getDraft()) || !service.isSessionActive()) {
					callback.onReady();
					return;
				}
				JSONObject result = task.getResponse();
				String error = task.getError();
				if (result == null) {
					Log2.logError("Failed to create an adhoc [" + name + "] (" + error + ")");
					callback.onReady();
					return;
				}
				// A response without an id also fails creation, since the new chat is keyed by
				// that id.
				String id = result.optString("id");
				if (ImageUtils.isEmpty(id)) {
					Log2.logError("Failed to create an adhoc [" + name + "] (empty id)");
					callback.onReady();
					return;
				}

				AdhocChat chat = new AdhocChat(id, name);
				Log2.logInfo("Created " + chat);

				chat.setInvitedBy(service.getAccountId());
				// The response cts is multiplied by 1000, so a cts of 1700 gives an invitation
				// time of 1700000, while updateTimestamp later stores the raw cts.
				chat.setInvitedOn(1000L * result.optLong("cts"));
				// The chat joins the conversation list before applyUpdate, whose fromUi argument
				// true then pushes a listing update when attributes changed.
				service.getConversation().add(chat);
				applyUpdate(chat, result, true, false);
				updateTimestamp(result);
				service.dispatch(new Event(55));

				callback.onClosed();
				service.openChannelOrContact(id, null, false);
				service.isAllowed(chat);

				PropertySink sink = AppServices.getLogger();
				AnalyticsEvent event = new AnalyticsEvent("adhoc_created");
				// Counts the creator plus the invited ids, so inviting 3 users logs 4.
				event.putNumberValue(1 + users.length);
				sink.logEvent(new ContactEvent(event));

				HistoryQueue queue = service.getMessageView();
				if (queue != null)
					queue.setChannelMembers(chat, users, userNames);
			}));
		});
	}

	/**
	 * Adds users to an adhoc conversation.
	 */
	@Override
	public final void onAdhocEventsReceived(@Nullable Callback callback, @Nullable AdhocChat chat,
		@Nullable String[] users) {
		// Unlike creation, a null callback is allowed here, and an empty user array is rejected
		// before any request.
		if (chat == null || users == null || users.length == 0) {
			if (callback != null) callback.onReady();
			return;
		}

		Log2.logInfo("Adding users to adhoc [" + chat.getName() + "]");
		final String accountName = service.getDraft();
		service.postTask(() -> {
			if (!accountName.equals(service.getDraft())) {
				if (callback != null) callback.onReady();
				return;
			}

			AddToConversationTask task = new AddToConversationTask(service, chat, users);
			task.execute(null, () -> service.postTask(() -> {
				if (!accountName.equals(service.getDraft())) {
					if (callback != null) callback.onReady();
					return;
				}
				JSONObject result = task.getResponse();
				String error = task.getError();
				// A non-empty error fails the add even when a response body arrived.
				if (result == null || !ImageUtils.isEmpty(error)) {
					Log2.logError("Failed to add users to " + chat + "(" + error + ")");
					if (callback != null) callback.onReady();
					return;
				}
				// The non-short-circuit |= makes applyUpdate run even when the count already
				// changed, and the listing is updated once for both.
				boolean dirty = updateUsersCount(chat, result);
				dirty |= applyUpdate(chat, result, false, false);
				if (dirty) service.updateListing(true, chat);

				if (chat.addPermissions(users)) {
					service.requestSync(chat);
				}

				Log2.logInfo("Added users to " + chat);
				if (callback != null) callback.onClosed();
			}));
		});
	}

	/**
	 * Leaves an adhoc conversation.
	 */
	@Override
	public final void onAdhocUpdated(@Nullable AdhocChat chat) {
		if (chat == null) return;
		Log2.logInfo("Leaving " + chat);
		final String accountName = service.getDraft();
		service.postTask(() -> {
			if (!accountName.equals(service.getDraft()) || !service.isSessionActive()) return;
			String name = chat.getName();
			service.removePending(chat);
			service.activateContact(chat, false);

			chat.getUsersCount();
			// Pending state and the active flag are cleared before the request. When the message
			// store cannot remove the chat, two events are dispatched right away.
			if (!service.getMessageStore().canRemove(chat)) {
				service.dispatch(new Event(87));
				service.dispatch(new Event(55));
			}

			LeaveConversationRequest request = new LeaveConversationRequest(service, name);
			request.execute(null, () ->
				service.postTask(new TaskRunnable2(this, accountName, request, chat)));
		});
	}

	static void finishLeave(AdhocConversationHandler handler, String accountName, LeaveConversationRequest request, AdhocChat chat)
	{
		handler.handleLeaveResponse(accountName, request, chat);
	}

	private void handleLeaveResponse(final String accountName, final LeaveConversationRequest request,
		final AdhocChat chat)
	{
		if (!accountName.equals(service.getDraft())) return;

		JSONObject result = request.getResponse();
		String error = request.getError();
		// Success needs both a response and an empty error. Only then is the chat unlisted and its
		// stored subscriber list cleared, under the key updateSubscribers writes, with an empty
		// key for a null name.
		if (result != null && ImageUtils.isEmpty(error)) {
			Log2.logInfo("Left " + chat);
			chat.onSaved(true);
			service.getConversation().remove(chat);
			service.requestRefresh();
			updateTimestamp(result);

			final AccountPreferences prefs = AppState.getChannelInfo();
			final String name = chat.getName();
			prefs.clearKey(name != null ? name : "");
		} else {
			// On failure the chat stays listed, its saved state is marked failed, its priority
			// reset to 0, and an event dispatched.
			chat.onSaved(false);
			chat.setPriority(0);
			service.dispatch(new Event(55));
			Log2.logError("Failed to leave " + chat + " (" + error + ")");
		}
	}

	/*
	 * Renames a conversation.
	 */
	@Override
	public final void onAdhocAccepted(@Nullable AdhocChat chat, @Nullable String name) {
		if (chat == null) return;
		Log2.logInfo("Renaming " + chat);
		final String accountName = service.getDraft();
		service.postTask(() -> {
			if (!accountName.equals(service.getDraft()) || !service.isSessionActive()) return;
			// The chat is looked up again by name so the rename acts on the listed entry; if it is
			// no longer listed nothing is sent.
			final ChatEntry entry = service.getConversation().getContactByNameAndType(
				chat.getName(), 4);
			if (entry == null) return;
			// The pending rename shows in the listing before the request; completeBusy with false
			// or true ends it on failure or success.
			entry.beginRenameAction(name);
			service.updateListing(true, entry);

			RenameConversationRequest request = new RenameConversationRequest(
				service, entry.getName(), name);
			request.execute(null, () ->
				service.postTask(() -> {
					if (!accountName.equals(service.getDraft())) return;
					JSONObject result = request.getResponse();
					String error = request.getError();
					if (result == null || !ImageUtils.isEmpty(error)) {
						entry.completeBusy(false);
						service.updateListing(true, entry);
						Log2.logError("Failed to rename " + entry + " (" + error + ")");
						return;
					}
					entry.completeBusy(true);
					Log2.logInfo("Renamed " + entry);
					updateTimestamp(result);
				}));
		});
	}

	/*-------------------------------[Retrieving titles]---------------------------------*/

	private String[] getUserNames(String[] users) {
		// Builds a parallel array: slot i holds the display name of users[i], or an empty string
		// when that id is not in the conversation, so 3 ids always yield 3 names.
		ArrayList<String> buf = new ArrayList<>();
		for (String s : users) {
			ChatUser user = service.getConversation().findUser(s);
			if (user != null) {
				String name = AppGlobals.getDisplayNames().formatContactName(user, null, false);
				buf.add(name);
			} else {
				buf.add("");
			}
		}
		return buf.toArray(new String[buf.size()]);
	}

	/*-------------------------------[Custom packet handling]---------------------*/

	/**
	 * Handles the adhoc invitation.
	 * @return API response.
	 */
	public final String handleInvitation(JSONObject data) {
		// A missing or empty id is answered with an encoded invalid error and changes nothing.
		String id = data.optString("id", "");
		if (ImageUtils.isEmpty(id)) return MessageEncoder.encodeError("invalid");

		Log2.logInfo("Received an invitation to adhoc " + id);
		// A chat not yet listed is built from the payload, listed, recorded in history, opened and
		// announced. An already listed one only has its invitation fields refreshed.
		AdhocChat chat = (AdhocChat)service.getConversation().getContactByNameAndType(id, 4);
		if (chat == null) {
			chat = AdhocChat.fromJson2(data);
			if (chat == null) {
				Log2.logError("Can't add an adhoc (invalid attributes)");
				return MessageEncoder.encodeError("invalid");
			}
			// New chats take the inviter from on_behalf, known ones from invited_by; empty strings
			// become null in both cases.
			String invitedBy = ImageUtils.emptyToNull(data.optString("on_behalf", ""));
			chat.setInvitedBy(invitedBy);
			Log2.logInfo("Adding " + chat);
			service.getConversation().add(chat);

			HistoryQueue queue = service.getMessageView();
			if (queue != null)
				queue.addChannelMembers(chat, null, null, BaseChannelUser.createUser(invitedBy), chat.getInvitedOn());

			service.openChannelOrContact(id, null, false);
			// The alert player announces the invitation.
			service.getAlerter().resetQueue();
			service.getAlerter().playItem(chat, null, chat.getInvitedBy());
		} else {
			String invitedBy = ImageUtils.emptyToNull(data.optString("invited_by", ""));
			chat.setInvitedBy(invitedBy);
			chat.setInvitedOn(1000L * data.optLong("invited_on"));
		}

		service.dispatch(new Event(55));
		updateTimestamp(data);
		return "{\"status\":\"success\"}";
	}

	private void updateTimestamp(JSONObject data) {
		// optLong gives 0 when cts is missing, so such a payload sets the stored timestamp to 0
		// before location state is synced.
		long stamp = data.optLong("cts");
		service.getConversation().setTimestamp(stamp);
		service.syncLocationState();
	}

	/*-------------------------------[Status updates]---------------------*/

	/**
	 * Updates the subscribers list and the users count from the polling response.
	 */
	public final void updateSubscribers(@Nullable AdhocChat chat, @NonNull JSONObject pollResult) {
		JSONArray array = pollResult.optJSONArray("subscribers");
		// The subscriber list is stored only when both chat and array are present: on the chat,
		// and in channel preferences under the chat's name, the key that leaving clears.
		if (chat != null && array != null) {
			List<String> contacts = JsonUtils.toStringList(array, 5);
			chat.setWaitlist(contacts);

			final AccountPreferences prefs = AppState.getChannelInfo();
			final String name = chat.getName();
			prefs.setStringList(name != null ? name : "", contacts);
		}

		if (chat != null) {
			updateUsersCount(chat, pollResult);
			applyUpdate(chat, pollResult, false, false);
		}

		if (service.getConversation().isEmptyRoster()) {
			service.syncLocationState();
		}
	}

	public final void sendStatuses(final SortedObjectList histories)
	{
		HistoryQueue queue = service.getMessageView();
		if (queue == null) return;
		for (int i = 0; i < histories.size(); i++)
		{
			// Each element is cast to AdhocChat, so any other element type throws
			// ClassCastException.
			AdhocChat chat = (AdhocChat) histories.get(i);

			String invitedBy = chat.getInvitedBy();
			// History entries are added only for chats another user invited this account to, using
			// the stored inviter and invitation time.
			if (!ContactNames.namesEqual(invitedBy, service.getAccountId())) {
				queue.addChannelMembers(chat, null, null, BaseChannelUser.createUser(invitedBy), chat.getInvitedOn());
			}
		}
	}

	/**
	 * Handles the "conversation_update" push notification.
	 */
	public final void handleUpdate(final boolean fromUI, PacketParser parser, JSONObject root) {
		final BooleanHolder flag = new BooleanHolder();
		final ChatEntry entry = service.resolveSender(fromUI, parser, root, "conversation_update", flag);
		if (!flag.getFlag() || entry == null || entry.getKind() != ChatEntry.KIND_ADHOC) return;

		AdhocChat chat = (AdhocChat)entry;
		String[] newUsers;
		String[] usersLeft;

		boolean dirty = updateUsersCount(chat, root);
		// showMessage true lets a rename carried by this push reach the history.
		dirty |= applyUpdate(chat, root, false, true);
		if (dirty) service.updateListing(true, chat);

		newUsers = JsonUtils.toStringArray(root.opt("new_users"), 5);
		if (newUsers != null) {
			String[] userNames = getUserNames(newUsers);

			if (chat.addPermissions(newUsers)) {
				service.requestSync(chat);
			}

			HistoryQueue queue = service.getMessageView();
			if (queue != null) {
				String invitedBy = ImageUtils.emptyToNull(root.optString("invited_by", ""));
				// When this account invited the new users their membership is set directly;
				// otherwise it is added with the inviter and a time of 0.
				if (ContactNames.namesEqual(service.getAccountId(), invitedBy)) {
					queue.setChannelMembers(chat, newUsers, userNames);
				} else {
					queue.addChannelMembers(chat, newUsers, userNames, BaseChannelUser.createUser(invitedBy), 0L);
				}
			}
		}

		JSONArray leftArr = root.optJSONArray("users_left");
		if (leftArr != null)
			usersLeft = JsonUtils.toStringArray(leftArr, 5);
		else
			usersLeft = null;

		if (usersLeft != null) {
			// The raw JSON array, not the converted strings, goes to both stores, and |= makes the
			// permission set update even when the user store already reported a change.
			boolean lost = chat.getUserStore().update(null, null, leftArr,
				service.getConversation(), chat);
			lost |= chat.getPermissionSet().update(null, null, leftArr,
				service.getConversation(), chat);

			if (lost) {
				service.requestSync(chat);
			}

			HistoryQueue queue = service.getMessageView();
			if (queue != null)
				queue.setChannelTitles(chat, usersLeft, getUserNames(usersLeft));
		}

		updateTimestamp(root);
	}

	/**
	 * Applies the conversation attributes and optionally reports a rename to the history.
	 */
	private boolean applyUpdate(final AdhocChat chat, JSONObject root, boolean fromUi, final boolean showMessage) {
		// A change always refreshes the conversation list, but the listing is updated here only
		// when fromUi is true; other callers update it from the returned flag.
		final boolean dirty = chat.updateFromJson(root);
		if (dirty) {
			if (fromUi) service.updateListing(true, chat);
			service.getConversation().refresh();
		}
		if (!showMessage) return dirty;
		final HistoryQueue queue = service.getMessageView();
		if (queue == null) return dirty;

		// A rename by this account removes the channel entry from history under the alias; a
		// rename by another user adds an info entry crediting them.
		String changed = root.optString("renamed_by", "");
		if (!ImageUtils.isEmpty(changed)) {
			if (ContactNames.namesEqual(changed, service.getAccountId())) {
				queue.removeChannel(chat, chat.getAlias());
			} else {
				queue.addChannelInfo(chat, chat.getAlias(), BaseChannelUser.createUser(changed));
			}
		}
		return dirty;
	}

	/**
	 * Updates the number of participants from the response.
	 */
	private boolean updateUsersCount(AdhocChat chat, JSONObject root) {
		// The -1 default makes a missing users_count change nothing, while 0 is accepted: a chat
		// counting 3 and a response of 4 becomes 4 and returns true, and a response of 3 returns
		// false.
		int count = root.optInt("users_count", -1);
		if (count >= 0 && count != chat.getUsersCount()) {
			chat.setUsersCount(count);
			return true;
		}
		return false;
	}
}
