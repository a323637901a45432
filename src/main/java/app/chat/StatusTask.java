/*
 * Applies one server status payload to the matching user or channel entry in the contact list. It
 * then handles the follow-ups: logging, authorization and invites, role and settings changes,
 * listing refreshes, and retries of pending items when an entry's locations change. Instances are
 * recycled through a static pool. obtain fills a task with the controller, its current user and
 * the controller's current draft value as a session marker. run compares that marker with the
 * controller before applying anything, then clears the fields and offers the task back to the
 * pool. A task must not be kept or run again after run, because a later obtain may hand the same
 * object out.
 */
package app.chat;

import accounts.Account2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.util2.SortedObjectList;
import com.seldezo.platform.audio.AgcSettings;
import app.channel.AdhocChat;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import contacts.ContactList;
import app.channel.InviteCode;
import app.channel.InvitedChannel;
import app.crypto.Key;
import app.request.ContactRequest;
import app.request.MessageEntry;
import app.history2.HistoryQueue;
import app.contacts.model.Contact;
import app.contacts.model.RoleFlag;
import app.ui.ProxyEndpoint;
import app.connection.MessageEncoder;
import app.core.ServerClock;
import app.core2.AppState;
import app.core2.ArrayList2;
import app.core2.ImageUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class StatusTask implements Runnable {
	
	/**
	 * Set by obtain and nulled at the end of run. sessionId holds the controller's draft value
	 * from obtain time.
	 */
	private SessionManager controller;
	private Account2 connection;
	private String sessionId;

	/**
	 * Shared free list of finished tasks, guarded by synchronizing on the list itself.
	 */
	private static final ArrayList2 pool = new ArrayList2();
	
	/**
	 * Tasks already handed out are not affected and can still return to the pool when they finish.
	 */
	public static void clearPool() {
		synchronized (pool) {
			pool.clear();
		}
	}
	
	@NonNull
	private String joinNonEmpty(@NonNull String success, @NonNull String... failure) {
		StringBuilder builder = new StringBuilder(success);
		for (String s : failure) {
			if (!ImageUtils.isEmpty(s)) {
				builder.append("; ").append(s);
			}
		}
		return builder.toString();
	}
	
	@Nullable
	private String detailsOrNull(@Nullable String details) {
		return ImageUtils.isEmpty(details) ? null : "details: " + details;
	}
	
	@NonNull
	private String keyPrefix(@Nullable String key) {
		return "key: " + (ImageUtils.isEmpty(key) ? "none" : key.substring(0, Math.min(key.length(), 16)));
	}
	
	/**
	 * Takes the last pooled task if there is one, otherwise allocates a new one. The task has left
	 * the pool before its fields are filled, so no other caller can obtain it meanwhile.
	 */
	public static StatusTask obtain(SessionManager controller, JSONObject payload) {
		StatusTask result = null;
		synchronized (pool) {
			if (!pool.isEmpty()) {
				result = (StatusTask) pool.get(pool.size() - 1);
				pool.remove(pool.size() - 1);
			}
		}
		if (result == null) {
			result = new StatusTask();
		}
		result.controller = controller;
		result.connection = controller.getCurrentUser();
		result.sessionId = controller.getDraft();
		result.payload = payload;
		return result;
	}
	
	/**
	 * payload is the status JSON to apply. verbose is recomputed on each run and decides whether
	 * per-entry status lines are logged.
	 */
	private JSONObject payload;
	private boolean verbose;
		
	/**
	 * Private, so instances come only from obtain.
	 */
	private StatusTask() {
	}

	@Override
	public final void run() {
		JSONObject payload = this.payload;
		String sessionId = controller.getDraft();
		// A null payload, a null current draft, or a draft that changed since obtain marks the
		// task as stale. In that case only the cleanup at the end runs.
		if (payload == null || sessionId == null || !sessionId.equals(this.sessionId)) {
			// Ignore obsolete task
		} else {
			final ContactList contacts = controller.getContactList();
			final HistoryQueue messageView = controller.getMessageView();
			
			// Detailed logging only happens for lists of at most 500 entries: 500 logs, 501 does
			// not.
			verbose = contacts.getCount() <= 500;
			
			// A missing users_online gives -1 and marks the payload as a user status. Channels are
			// then looked up by name and users by username.
			boolean isChannel = payload.optInt("users_online", -1) >= 0;

			final String nameOrUsername = payload.optString(isChannel ? "name" : "username");
			
			ChatEntry entry = isChannel ? contacts.findChannelOrConversation(nameOrUsername) : contacts.findUser(nameOrUsername);
			
			// This id is used after the branches for deactivation. The channel branch may force
			// its own copy to 0 on a bad key, which leaves this value unchanged.
			int status = MessageEncoder.statusToId(payload.optString("status"));

			ArrayList<ProxyEndpoint> locations = null;
			JSONArray jarr = payload.optJSONArray("location");
			// Locations are only collected for a non-zero status. Unusable endpoints are dropped,
			// and the list stays null when none survive, so null means no locations.
			if (status != 0 && jarr != null) {
				for (int i = 0; i < jarr.length(); i++) {
					ProxyEndpoint ep = new ProxyEndpoint(jarr.optString(i), false);
					if (ep.isUsable()) {
						if (locations == null) {
							locations = new ArrayList<ProxyEndpoint>();
						}
						locations.add(ep);
					}						
				}
			}
			
			int codecs = 0;
			// codec may be a single string or an array of strings, and each id is ORed into one
			// mask; for example, ids 1 and 4 give 5. Any other type leaves the mask at 0.
			Object jcodecs = payload.opt("codec");
			if (jcodecs != null) {
				if (jcodecs instanceof String) {
					codecs |= MessageEncoder.codecToId((String)jcodecs);
				} else if (jcodecs instanceof JSONArray) {
					jarr = (JSONArray) jcodecs;
					for (int i = 0; i < jarr.length(); i++) {
						codecs |= MessageEncoder.codecToId(jarr.optString(i));
					}
				}
			}
			
			int cr = payload.optInt("cr", 0);
			
			// Computed before setLocations below, so it reflects the change this payload brings.
			// It is false when no entry was found.
			boolean locationsChanged = 
				entry != null && 
				!ProxyEndpoint.sameEndpoints(locations, entry.getLocations());
			// Stored locations are replaced when new ones arrived or the stored status is still 0.
			// Otherwise a payload without locations keeps the old ones.
			if (entry != null && (locations != null || entry.getStatus() == 0)) {
				entry.setLocations(locations);
			}
			
			if (!isChannel) {
				if (entry != null) {
					ChatUser user = (ChatUser)entry;
					ContactList contactList = controller.getContactList();
					
					// Read before setStatus so the old and new values can be compared further
					// down.
					int oldStatus = user.getStatus();
					
					String statusValue = payload.optString("status");
					int statusValueInt = MessageEncoder.statusToId(statusValue);

					Key key = null;
					
					String keyValue = payload.optString("public_key");
					// A non-empty public_key replaces the stored key. If isAlgorithm rejects it,
					// the stored key is set to null rather than kept.
					if (keyValue.length() > 0) {
						key = AppServices.getProxy().newKey();
						if (!key.isAlgorithm(keyValue)) {
							Log2.logError("(STATUS) Failed to deserialize public key for " + user);
							key = null;
						}
						user.setPublicKey(key);
					}
					
					if (verbose) {
						String details = joinNonEmpty("(STATUS) " + user + ": " + statusValue, keyPrefix(keyValue), detailsOrNull(payload.optString("details")));
						Log2.logInfo(details);
					}
		
					// Captured before setAuthorized(true) so the first status after authorization
					// can be told apart.
					boolean wasAuthorized = user.isAuthorized();
					
					int platforms = 0;
					Object jplatforms = payload.opt("platform");
					// Parsed like codec, except that any non-string value is cast to JSONArray.
					if (jplatforms != null) {
						if (jplatforms instanceof String) {
							platforms |= MessageEncoder.platformToId((String)jplatforms);
						} else {
							jarr = (JSONArray) jplatforms;
							for (int i = 0; i < jarr.length(); i++) {
								platforms |= MessageEncoder.platformToId(jarr.optString(i));
							}
						}
					}

					String altLocation = payload.optString("alt_location");
					final ProxyEndpoint altEndpoint;
					if (!ImageUtils.isEmpty(altLocation)) {
						altEndpoint = new ProxyEndpoint(altLocation, false);
					} else {
						altEndpoint = null;
					}
					
					int version = payload.optInt("v", 0);
			
					// Any status for a user already in the list marks that user authorized.
					user.setAuthorized(true);
			
					// Invite and authorization follow-ups are skipped for a blocked account. The
					// status fields below are still applied.
					if (!connection.isBlocked()) {
						InviteCode code = contactList.findContactInvite(user.getName());
						if (code != null) {
							Log2.logInfo("(STATUS) User " + user.getName() + " confirmed invitation " + code.getCode());
							// Only protocol version 2 or later reports the confirmed invite with
							// an incoming invite-list command. Below that, only the log line is
							// written.
							if (Sessions.getProtocolVersion() > 1) {
								InviteListCommand.incomingContactInviteList(controller, null, new ArrayList2(code)).schedule(null, null);
							}
						}
						if (!wasAuthorized) {
							Log2.logInfo("(STATUS) User " + user.getName() + " accepted authorization request");
							contactList.save();					
							
							// Protocol versions below 2 subscribe to a newly authorized user
							// explicitly.
							if (Sessions.getProtocolVersion() < 2) {
								new SubscribeTask2(controller, user, 0).schedule(null, null);
							}
						}
					}
					
					user.setStatus(statusValueInt);
					
					// An alt_location that does not give a usable endpoint is stored as null.
					user.setAltLocation(altEndpoint != null && altEndpoint.isUsable() ? altEndpoint : null);
					
					user.setPlatforms(platforms);
					
					user.setVersion(version);
					
					user.setStatusMessage(payload.optString("status_message"));

					// Only a non-zero status updates these values, so a drop to 0 keeps the last
					// ones. A missing images key gives 0, false gives 1 and true gives 2.
					if (statusValueInt != 0) {
						int imageState = payload.has("images") ? (payload.optBoolean("images") ? 2 : 1) : 0;
						long statusFlags = payload.optLong("f", 0);
						long statusDataFlags = payload.optLong("df", 0);
						user.setImagesMode(imageState);
						user.setFlags(statusFlags);
						user.setExtra(statusDataFlags);

						String name = user.getName();
						// A null user name is stored in the cache under the empty string.
						AppState.getStatusCache().update(
							name == null ? "" : name,
							user.getKind(),
							imageState,
							statusFlags,
							statusDataFlags
						);
					}
	
					// The callback is posted only when both the locations and the status changed.
					// wasOnline is true for any old status other than 0 and 1.
					if (locationsChanged) {
						if (oldStatus != statusValueInt) {
							final SessionManager sessionManager = controller;
							final boolean wasOnline = oldStatus != 0 && oldStatus != 1;
							sessionManager.postTask(() -> SessionManager.onContactLocationChanged(sessionManager, wasOnline, user));
						}
					}

					boolean userUpdated = false;
					
					if (payload.has("profile_ts")) {
						// A present but non-numeric profile_ts is stored as -1. A disabled user
						// then needs a ContactTask.
						user.setSyncStamp(payload.optLong("profile_ts", -1L));
						if (!user.isEnabled()) {
							userUpdated = true;
						}
					}

					// A drop to status 0 on a work account also schedules that refresh.
					if (controller.isSignedIn2() && oldStatus != 0 && statusValueInt == 0) {
						Log2.logInfo("(STATUS) " + user + " ended a shift");
						userUpdated = true;
					}

					if (userUpdated) {
						// Only one ContactTask is posted, even when both the profile stamp and the
						// shift end ask for it.
						controller.postTask(new ContactTask(controller, user, null, 2));
					}

					// Only a key that parsed in this payload triggers handleStoppedCommands. An
					// absent or rejected key skips it.
					if (key != null) {
						controller.handleStoppedCommands(user, true);
					}

					controller.updateListing(false, user);
					
					if (!connection.isBlocked()) {
						// When a user moves from status 0 or 1 to any other status, queued channel
						// invites for that user are removed from the list and each is sent as a
						// ChannelInviteRequest. Version 2 or later also sends notifications for
						// the whole batch.
						if (oldStatus == 0 || oldStatus == 1) {
							if (statusValueInt != 0 && statusValueInt != 1) {
								SortedObjectList channels = contactList.removeOutgoing(user.getName());
								if (channels != null) {
									for (int i = 0; i < channels.size(); i++) {
										InvitedChannel ch = (InvitedChannel) channels.get(i);
										new ChannelInviteRequest(controller, user, ch.getChannelName(), ch.getPasswordHash()).schedule(null, null);
									}
									if (Sessions.getProtocolVersion() > 1) {
										controller.sendNotifications(null, channels);
									}
								}
							}
						}						

						if (!wasAuthorized) {
							// Below protocol 2, a user authorized by this status is saved again
							// here, after the status fields were applied.
							if (Sessions.getProtocolVersion() < 2) {
								contactList.save();					
							}
						}			
					}
				} else {
					// Authorization request
					if (!connection.isBlocked()) {
						ContactList contactList = controller.getContactList();
						// Requests from declined or blocked names are only logged.
						boolean isDeclined = contactList.isDeclined(nameOrUsername);
						if (!isDeclined && !contactList.isBlocked(nameOrUsername)) {
							Log2.logInfo("(STATUS) Authorization request for user " + nameOrUsername);
							// ts is in seconds: 100 becomes 100000 ms plus the server offset. A
							// missing ts reads as 0 and falls back to the device clock.
							long timestamp = payload.optLong("ts") * 1000;
							if (timestamp != 0) {
								timestamp += ServerClock.getServerOffset();
							} else {
								timestamp = System.currentTimeMillis();
							}
							
							String invite = payload.optString("invite");
							InviteCode code = null;
							ArrayList2 knownCodes = null;
							if (!ImageUtils.isEmpty(invite)) {
								// knownCodes is allocated only for version 2 or later, so below
								// that findContactRequest receives null.
								if (Sessions.getProtocolVersion() > 1) {
									knownCodes = new ArrayList2();
								}
								code = contactList.findContactRequest(invite, knownCodes);
							}
							
							if (code != null) {
								Log2.logInfo("(STATUS) Incoming contact invite " + invite + " from user " + nameOrUsername);
								ChatUser user = contactList.findUser(nameOrUsername);
								boolean isKnownUser = user != null;
								// An already authorized user, or any known user under version 2 or
								// later, is set to null so the subscribe and refresh steps below
								// are skipped. Only an unauthorized known user below version 2 is
								// authorized and saved here.
								if (user != null) {
									if (user.isAuthorized() || Sessions.getProtocolVersion() > 1) {
										user = null;
									} else {
										user.setAuthorized(true);
										contactList.save();										
									}
								} else {
									// A new user is added through the controller under version 2
									// or later, or directly to the list below that. Either way,
									// the last event for the name is sent.
									if (Sessions.getProtocolVersion() > 1) {
										Log2.logInfo("(SMART) Adding authorized user " + nameOrUsername);
										user = controller.addContact(nameOrUsername, true, null, false, false, null);
									} else {
										Log2.logInfo("Adding authorized user " + nameOrUsername);
										user = new ChatUser(nameOrUsername);
										contactList.addUser(user);
									}
									controller.sendLastEventFor(nameOrUsername);
								}

								if (Sessions.getProtocolVersion() > 1) {
									final String sessionNow = controller.getDraft();
									final InviteListCommand command = InviteListCommand.outgoingContactInviteList(
										controller, 
										code.isSingleUse() ? new ArrayList2(code) : null, 
										knownCodes
									);
									// The callback uses the controller captured here, because
									// run() clears the task's field once it finishes.
									final SessionManager sessionController = controller;
									command.schedule(null, () -> {
										// The failure is logged only if the controller is still
										// initialized and its draft still equals the value taken
										// when the command was built. A failure arriving after the
										// session changed stays silent.
										if (command.getFailure() != null && sessionController.isInitialized() && sessionNow.equals(sessionController.getDraft())) {
											Log2.logError("(SMART) Failed to edit out user invitation (" + command.getFailure() + ")");
										}
									});
								}

								if (user != null) {
									if (Sessions.getProtocolVersion() < 2) {
										new SubscribeTask2(controller, user, 0).schedule(null, null);
									}

									controller.getMessageStore().refresh();
									// A user already in the list is refreshed in the listing,
									// while a newly added one is announced with sendUserAction.
									if (isKnownUser) {
										controller.updateListing(true, user);
									} else {
										controller.sendUserAction(user);
									}
								}
							} else {
								// Without a matching invite, the request is passed on as a
								// ContactRequest with the timestamp computed above.
								ContactRequest r = new ContactRequest(nameOrUsername, timestamp);
								controller.onMessageReceived(r);
							}
						} else {
							Log2.logInfo("(STATUS) Ignoring authorization request for " + (isDeclined ? "declined user " : "blocked user ") + nameOrUsername);
						}
					}
				}

				// Checked after every user payload, whether or not the user was found.
				if (contacts.isLocationSyncNeeded()) {
					controller.postTask(controller::syncLocationState);
				}
			} else { // Is channel?
				if (entry != null) {
					Channel2 channel = (Channel2)entry;
						
					ContactList contactList = controller.getContactList();
					HistoryQueue channelHistory = controller.getMessageView();
					
					int oldStatus = channel.getStatus();
					
					String statusValue = payload.optString("status");
					int statusValueInt = MessageEncoder.statusToId(statusValue);

					boolean profileTs = payload.has("profile_ts");
					long profileTsValue = payload.optLong("profile_ts", -1L);
					
					// Below protocol 2, status 2 for a non-adhoc channel not marked connected
					// leads to an unsubscribe, and the rest of this branch is skipped.
					if (statusValueInt == 2 && 
						!channel.isConnected() &&
						channel.getKind() != ChatEntry.KIND_ADHOC &&
						Sessions.getProtocolVersion() < 2) {
						Log2.logError("(STATUS) Unexpected status for " + channel + ": " + statusValue + "; unsubscribing");
						new UnsubscribeRequest2(controller, channel).schedule(null, null);
					} else {
						int oldRoles = channel.getRoleBits();
						int usersOnline = payload.optInt("users_online", -1);
						payload.optInt("users_readonly", -1);		
						int role = payload.optInt("role", -1);

						Key key = null;
						
						String keyValue = payload.optString("public_key");
						if (keyValue.length() > 0) {
							key = AppServices.getProxy().newKey();
							if (!key.isAlgorithm(keyValue)) {
								Log2.logError("(STATUS) Failed to deserialize public channel key for " + channel);
								key = null;
								// A key that fails to parse makes the rest of this branch treat
								// the payload as status 0 with 0 users.
								statusValueInt = 0;
								usersOnline = 0;
							}
							channel.setPublicKey(key);
						}
						
						if (verbose) {
							// The suffix shows read only or status only from the role bits, with
							// read only taking precedence. A missing role (-1) adds nothing.
							String roleStatus = role < 0 ? "" : ((RoleFlag.ROLE_RONLY.getMask() & role) != 0 ? " (read only)" : ((RoleFlag.ROLE_SONLY.getMask() & role) != 0 ? " (status only)" : ""));
							String details = joinNonEmpty("(STATUS) " + channel + ": " + statusValue + roleStatus, "users: " + usersOnline, keyPrefix(keyValue), detailsOrNull(payload.optString("details")));
							Log2.logInfo(details);
						}
						
						// A connected status is dropped when no key is stored and none arrived, so
						// the channel keeps its previous state.
						if (statusValueInt == 2 && channel.getPublicKey() == null && key == null) {
							// We're connected but we don't have channel's public key. 
							String details = "(STATUS) Ignoring status because there's no public channel key for " + channel;
							Log2.logError(details);
						} else {
							boolean requestListing = false;
							// Unless listing is suspended, a refresh is requested when the channel
							// moves from 6 to 2, and always for kind 3 and adhoc channels. Later
							// steps may overwrite this value.
							if (!controller.isListingSuspended()) {
								requestListing = 
									(
										oldStatus == 6 &&
										statusValueInt == 2
									) ||
									(
										channel.getKind() == 3 ||
										channel.getKind() == ChatEntry.KIND_ADHOC
									);
							}
	
							// For status 0, the error field chooses the notice. The notice goes to
							// the chat only when no contact is selected or the selected one is
							// this channel.
							if (statusValueInt == 0) {
								Contact currentMediaContact = controller.getSelection().getContact();
								String errorType = payload.optString("error");
								if ("blocked".equals(errorType)) {
									if (oldStatus == 2) {
										// duration is in seconds: 60 becomes 60000 ms.
										long blockDuration = payload.optLong("duration") * 1000;
										if (channelHistory != null) {
											channelHistory.addMemberLeft(channel, null, controller.getAccountId(), true, blockDuration);
										}
										if (currentMediaContact == null || channel.matches(currentMediaContact)) {
											controller.addEntry(new MessageEntry(16, channel, null, null, blockDuration));
										}
										Log2.logInfo("Admin blocked us in " + channel);
									} else if (oldStatus == 6) {
										if (currentMediaContact == null || channel.matches(currentMediaContact)) {
											// release is in seconds: 100 becomes 100000, from
											// which ServerClock.getDeviceTime() is subtracted. A
											// missing or zero release gives 0.
											long duration = payload.optLong("release") * 1000;
											duration = duration > 0 ? duration - ServerClock.getDeviceTime() : 0;
											controller.addEntry(new MessageEntry(37, channel, null, null, duration));
										}										
									}
								} else if ("kicked".equals(errorType)) {
									if (oldStatus == 2) {
										if (channelHistory != null) {
											channelHistory.removeMember(channel, null, controller.getAccountId());
										}
										if (currentMediaContact == null || channel.matches(currentMediaContact)) {
											controller.addEntry(new MessageEntry(35, channel, null, null, 0));
										}
										Log2.logInfo("Admin kicked us from " + channel);
									}
								}
							}
							
							channel.setStatus(statusValueInt);
							
							if (statusValueInt != 0) {
								// Image mode defaults to 1. Adhoc channels always get 2, and other
								// channels map img values open, premod and admin to 2, 3 and 4,
								// ignoring case.
								int imageState = 1;
								if (channel.getKind() == ChatEntry.KIND_ADHOC) {
									imageState = 2;
								} else {
									String imagesValue = payload.optString("img");
									if (imagesValue.equalsIgnoreCase("open")) {
										imageState = 2;
									} else if (imagesValue.equalsIgnoreCase("premod")) {
										imageState = 3;
									} else if (imagesValue.equalsIgnoreCase("admin")) {
										imageState = 4;
									}
								}
								channel.setImagesMode(imageState);
								
								if (!connection.isBlocked()) {
									if (payload.has("votes")) {
										// A present but non-integer votes value is stored as
										// Integer.MIN_VALUE.
										channel.setVotes(payload.optInt("votes", Integer.MIN_VALUE));
									}
								}
								
								// mts is in seconds, and a missing value stores 0.
								channel.setRestrictUntil(payload.optLong("mts") * 1000);
							}
							
							if (statusValueInt != 0) {
								// Any non-zero status clears the connecting and connect-failed
								// flags and takes the new online count.
								channel.setConnecting(false);
								channel.setOnlineCount(usersOnline);
								channel.setConnectFailed(false);
								if (channel.getKind() == ChatEntry.KIND_ADHOC) {
									controller.getEventHandler().updateSubscribers((AdhocChat)channel, payload);
								}
							} else {
								// An unexpected disconnect is reported only under version < 2
								// on a work account, and only when the channel was connected or a
								// connect was requested.
								controller.getGroupManager().onChannelOffline(channel);
								controller.handleStoppedCommands(channel, false);
								if (controller.isSignedIn2() && 
									(channel.isConnected() || channel.isConnectRequested()) && Sessions.getProtocolVersion() < 2) {
									controller.onUnexpectedDisconnect(channel);
								}
							}
							
							int flags = payload.optInt("channel_options", -1);
							// A missing channel_options (-1) leaves the flags unchanged.
							if (flags >= 0) {
								channel.applyFlags(flags);
							}
							
							if (role >= 0) {
								// Role bits are applied to the current account. Owner and trusted
								// are only ever added, admin is added or removed, and moderator is
								// kept only when admin is not also set.
								channel.cleanRoles(role);
								
								if ((RoleFlag.ROLE_OWNER.getMask() & role) != 0) {
									channel.setOwner(controller.getAccountId());
								}
								
								if ((RoleFlag.ROLE_ADMIN.getMask() & role) != 0) {
									channel.addAdmin(controller.getAccountId());
								} else {
									channel.removeAdminUser(controller.getAccountId());
								}

								if ((RoleFlag.ROLE_MODER.getMask() & role) != 0 && (RoleFlag.ROLE_ADMIN.getMask() & role) == 0) {
									channel.addModerator(controller.getAccountId());
								} else {
									channel.removeModeratorUser(controller.getAccountId());
								}
								
								if ((RoleFlag.ROLE_TRUST.getMask() & role) != 0) {
									channel.addTrustedUser(controller.getAccountId());
								}

								// onRolesGained fires only when the channel stays at status 2 and
								// the account goes from none of moderator, admin and owner to at
								// least one of them. For example, old roles 0 and a new role with
								// the admin bit set.
								if (statusValueInt == 2 && 
									statusValueInt == oldStatus &&
									(((RoleFlag.ROLE_MODER.getMask() | RoleFlag.ROLE_ADMIN.getMask() | RoleFlag.ROLE_OWNER.getMask()) & oldRoles) == 0) &&
									(((RoleFlag.ROLE_MODER.getMask() | RoleFlag.ROLE_ADMIN.getMask() | RoleFlag.ROLE_OWNER.getMask()) & role) != 0)) {
										controller.onRolesGained(channel.getName());
								}
							}

							if (profileTs) {
								channel.setSyncStamp(profileTsValue);
								if (!channel.isEnabled()) {
									controller.postTask(new ContactTask(controller, channel, null, 2));
								}
							}							

							if (key != null) {
								controller.handleStoppedCommands(channel, true);
							}
							
							if (statusValueInt == 0 && payload.has("error")) {
								// For status 0 with an error, handleChannelError's result replaces
								// the earlier listing decision.
								requestListing = controller.handleChannelError(channel, payload.optString("error"), payload, false, null);
							}

							// channel_closed forces a listing refresh whatever was decided before.
							// It also adds a notice unless the channel was removed from the list.
							if (payload.optString("error").equalsIgnoreCase("channel_closed")) {
								if (!contactList.isRemoved(channel.getName())) {
									controller.addEntry(new MessageEntry(14, channel, null, null, 0));
								}
								
								if (!(channel instanceof AdhocChat) && Sessions.getProtocolVersion() < 2) {
									channel.setConnected(false);
									contactList.save();
								}
							
								requestListing = true;
							}
	
							String listHash = payload.optString("listhash");
							JSONArray connectedList = payload.optJSONArray("connected");
							JSONArray disconnectedList = payload.optJSONArray("disconnected");
							
							// If either update returns true, a member sync is requested below. For
							// adhoc chats, the permission set receives the connected and
							// disconnected arrays in the reverse order.
							boolean needMembers = channel.getUserStore()
								.update(		
									listHash,
									connectedList, 
									disconnectedList, 
									contactList, 
									channel); 
							
							if (channel instanceof AdhocChat) {
								AdhocChat adhoc = (AdhocChat)channel;
								needMembers |= adhoc.getPermissionSet()
									.update(
										null, 
										disconnectedList, 
										connectedList, 
										contactList, 
										channel);
							}
							
							if (channel.getController() != null) {
								JSONObject settings = payload.optJSONObject("client_settings");
								// These settings apply only to channels with a controller. Without
								// a settings object, no_disconnect defaults to whether the kind is
								// 3, text and location permissions default to true, and the other
								// flags default to false.
								channel.setNoDisconnect(settings == null ? channel.getKind() == 3 : settings.optBoolean("no_disconnect", channel.getKind() == 3));
								channel.setHidePowerButton(settings != null && settings.optBoolean("hide_power_button", false));
								channel.setListenOnly(settings != null && settings.optBoolean("listen_only", false));
								channel.setAllowAlerts(settings != null && settings.optBoolean("allow_alerts", false));
								channel.setAllowTextMessages(settings == null || settings.optBoolean("allow_text_messages", true));
								channel.setAllowLocations(settings == null || settings.optBoolean("allow_locations", true));
							}

							{
								JSONObject channelSettings = payload.optJSONObject("settings");
								if (channelSettings != null) {
									// A missing maxVoiceMessageDuration stores 0.
									channel.setMaxVoiceMessageDuration(channelSettings.has("maxVoiceMessageDuration") ? channelSettings.optInt("maxVoiceMessageDuration", 0) : 0);
									JSONObject codec = channelSettings.optJSONObject("codec");
									if (codec != null) {
										// Each missing codec field gets the default passed to
										// optInt here.
										AgcSettings settings = new AgcSettings();
										settings.setSampleRate(codec.optInt("sampleRate", 8000));
										settings.setMaxGain(codec.optInt("bitrate", -1));
										settings.setTargetDb(codec.optInt("frameSize", 60));
										settings.setMode(codec.optInt("framesPerPacket", 2));
										channel.setAudioSink(settings);
									}
									
									channel.setPriorityMode(channelSettings.optBoolean("priorityTalk", false));
								}
							}

							if (channel.getDispatchState() != null) {
								JSONArray calls = payload.optJSONArray("calls");
								if (calls != null) {
									AppState.getLazyRepo().getDispatcher().updateCalls(channel, calls);
								}
							}

							// Uses the final requestListing value and runs before the member sync
							// and the status notification.
							controller.updateListing(requestListing, channel);
							
							if (needMembers) {
								controller.requestSync(channel);
							}
							
							channel.notifyStatusChanged();
							
							// For adhoc chats and protocol 2 or later, the connected flag follows
							// the status: true exactly when the status is 2. Only a change is
							// saved, and adhoc chats are saved to their own store.
							if (channel instanceof AdhocChat || Sessions.getProtocolVersion() >= 2) {
								boolean isConnected = statusValueInt == 2;
								if (channel.isConnected() != isConnected) {
									channel.setConnected(!channel.isConnected());
									if (channel instanceof AdhocChat) {
										contactList.saveAdhocs();
									} else {
										contactList.save();
									}
								}
							}
						}
					}
				} else {
					Log2.logError("(STATUS) Status for an unknown channel " + nameOrUsername);
				}
			}
			
			if (entry != null) {
				// Applies to users and channels alike. Any status other than 1 deactivates an
				// active entry, and this payload's codecs and cr replace the stored ones.
				if (status != 1 && entry.isActive()) {
					entry.deactivate();
				}
				
				entry.setCodecs(codecs);
				entry.setCr(cr);
				
				// Pending items are retried only when the locations changed to a non-empty list
				// and a message view exists. The retry counters are reset first.
				if (locationsChanged && 
					locations != null && !locations.isEmpty() &&
					messageView != null) {
					messageView.resetRetries(entry);
					SortedObjectList items = entry.getPendingItems();
					if (items != null) {
						messageView.retryItems(items);
						Log2.logInfo("(RETRY) " + entry + " signed in with locations [" + locations + "], retrying items: " + items.size());
					}
				}
			}
		}

		// Fields are cleared so a pooled task holds no controller or payload. When the pool
		// already has 20 tasks, this one is not added and becomes garbage.
		this.sessionId = null;
		this.payload = null;
		controller = null;
		connection = null;

		synchronized (pool) {
			if (pool.size() < 20) {
				pool.add(this);
			}
		}
	}
	
	/**
	 * Logs only while the task still holds its controller and that controller is initialized with
	 * the given draft value. After run has finished, the field is null and nothing is logged.
	 */
	public static void logInviteEditFailure(StatusTask task, InviteListCommand command, String sessionId) {
		SessionManager controller = task.controller;
		if (controller != null && command.getFailure() != null && controller.isInitialized() && sessionId.equals(controller.getDraft())) {
			Log2.logError("(SMART) Failed to edit out user invitation (" + command.getFailure() + ")");
		}
	}
}
