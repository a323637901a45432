/*
 * Binds contact list tiles and builds the localized text shown beside them. Static helpers pick
 * menu labels, display names, status icons and subtitles, and build spanned history and system
 * lines by filling placeholders in language strings. The instance part fills a ProfileImageView
 * for the contact returned by getContact. It tags the parent view with that contact's id, requests
 * profile data and pictures, and keeps one BooleanHolder flag per requested tile in tileRequests.
 * Results come back through onLoaded, onProfileUpdated, onUserReady and onResourceReady, and each
 * of these drops any result whose view tag no longer matches the bound contact. The protected
 * hooks return fixed defaults here, such as a null contact and no image view, so tiles are only
 * filled where they are overridden.
 */
package com.seldezo.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.account.Account2;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.channel.AdhocChat;
import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.channel.NewsBot;
import app.chat.SessionManager;
import contacts.ContactList;
import app.contacts.model.Contact;
import app.contacts.model.ContactNames;
import app.contacts.model.GroupInfo;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.ui.AppGlobals;
import app.ui.NamedItem;
import app.history2.BaseItem;
import app.icons.IconTint;
import app.icons.Icons;
import app.icons.SharedDispatch;
import app.language.TextFormatter;
import app.util2.BooleanHolder;
import app.profile2.ImageHost;
import app.profile2.Peer;
import app.profile2.PictureCache;
import app.profile2.ProfileCache;
import app.profile2.ReferencedResource;
import app.profile2.LoadCallback;
import app.avatar.StoredItem;
import app.core.BaseComparator;
import app.core.ServerClock;
import app.core.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactTileBinder implements LoadCallback, ImageHost, IconQueue.LoadCallback {
	/**
	 * One flag per tile request made by the current binding. For adhoc contacts (type 4) the index
	 * matches the tile index in the ProfileImageView; for other types it is a one-element array.
	 * An entry is set to null once its tile has its picture or its request is cancelled.
	 */
	protected BooleanHolder[] tileRequests;
	/**
	 * Request flag that cancelPendingIcon sets to true and then clears; the group branch of
	 * onResourceReady calls it before placing an icon.
	 */
	protected BooleanHolder pendingRequest;

	/**
	 * Chooses how bindProfileImageView fetches an unpinned contact's profile: false requests
	 * photos directly, true queues the request on the ProfileCache with its own flag.
	 */
	protected boolean usesLazyLoad() {
		return false;
	}

	/**
	 * Called by onUserReady after a non-adhoc profile update whose fileCacheId is 0, 1 or 3.
	 */
	protected void onTileDetached(View v) {
	}

	public final void onIconCancelled(@Nullable Object userInfo, String forId, int forType) {
	}

	/**
	 * Gates both the profile request in bindProfileImageView and the whole of onUserReady.
	 */
	protected boolean isIconEnabled() {
		return true;
	}

	/**
	 * Receives the showSpeaker flag from bindProfileImageView; when false, the non-adhoc branch
	 * skips picture lookup and uses the default entry.
	 */
	protected boolean shouldShowIcon(boolean allowIcon) {
		return true;
	}

	/**
	 * The contact being bound. Every callback compares its id with the parent view's tag, so a
	 * result for a recycled view is ignored.
	 */
	protected Contact getContact() {
        return null;
    }

	/**
	 * Locates the image view inside a tile's parent for onUserReady and for the non-group path of
	 * onResourceReady.
	 */
	protected ProfileImageView findProfileImage(View parent) {
		return null;
	}

	/**
	 * Returns true if only one tile icon should be used.
	 */
	protected boolean isSingleIconMode() {
		return false;
	}

	/**
	 * Only type 4 gets the adhoc wording. A null contact is treated as type 1, so it gets the
	 * channel strings, as does every other type.
	 */
	public static String getConnectMenuText(Contact contact, boolean connect) {
		int type = (contact != null) ? contact.getType() : 1;
		TextFormatter tf = AppState.getLanguageManager();
		if (type == 4) {
			return tf.getString(connect ? "menu_connect_adhoc" : "menu_disconnect_adhoc"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return tf.getString(connect ? "menu_connect_channel" : "menu_disconnect_channel"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Types 1 and 3 share the channel default name, and any type other than 0, 1, 3 or 4 yields
	 * null.
	 */
	public static String getDefaultName(int contactType) {
		TextFormatter tf = AppState.getLanguageManager();
		switch (contactType) {
			case 0:
				return tf.getString("user_def_name"); //$NON-NLS-1$
			case 1:
			case 3:
				return tf.getString("channel_def_name"); //$NON-NLS-1$
			case 4:
				return tf.getString("adhoc_def_name"); //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * Returns null when there is no contact or no session. The formatted name is used when the
	 * session prefers display names, the contact is not a user (type 0), is pinned or has an
	 * alias; otherwise the raw name is returned.
	 */
	public static String getDisplayName(Contact contact, @Nullable String channelName) {
		if (contact == null) {
			return null;
		}
		SessionManager session = AppState.getClient();
		if (session == null) {
			return null;
		}
        return(session.useDisplayNames() || contact.getType() != 0 || contact.isPinned() || !ImageUtils.isEmpty(contact.getAlias())) ? AppGlobals.getDisplayNames().formatContactName(contact, channelName, true) : contact.getName();
	}

    /**
     * A null contact counts as type 0 and gets the user strings. Here connect=true selects the
     * mute wording and false the unmute wording.
     */
    public static String getMuteMenuText(Contact contact, boolean connect) {
        int type = (contact != null) ? contact.getType() : 0;
		TextFormatter tf = AppState.getLanguageManager();
        if (type == 0) {
			return tf.getString(connect ? "menu_mute_user" : "menu_unmute_user"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (type == 4) {
			return tf.getString(connect ? "menu_mute_adhoc" : "menu_unmute_adhoc"); //$NON-NLS-1$ //$NON-NLS-2$
        }
		return tf.getString(connect ? "menu_mute_channel" : "menu_unmute_channel"); //$NON-NLS-1$ //$NON-NLS-2$
    }

	/**
	 * Same as createStatusIcon with size 1.
	 */
	@NonNull
	public static Icons.ThemedIcon getStatusIcon(Contact contact, int presence) {
		return createStatusIcon(contact, presence, 1);
	}

	/**
	 * Chooses an icon name and tint from contact type and presence. A user (type 0) stays grey
	 * "awaiting authorization" unless isGuest() is true, it is pinned and it is not blocked; only
	 * then does presence pick the icon. For example, presence 2 gives green online, or blue
	 * gateway online when isGateway() is true. For types 1, 3 and 4, presence 0 or 6 means
	 * offline. For example, a password-protected type 1 channel with presence 2 gets the teal
	 * online_password icon. A null contact or unknown type falls back to grey.
	 */
	@NonNull
	public static Icons.ThemedIcon createStatusIcon(@Nullable Contact contact, int presence, int size) {
		final IconTint COLOR_ORANGE = IconTint.ORANGE;
		final IconTint COLOR_TEAL = IconTint.TEAL;
		final IconTint COLOR_GREEN = IconTint.GREEN;
		final IconTint COLOR_GRAY = IconTint.GREY;

		if (contact == null) {
			return new Icons.ThemedIcon("ic_status_user_awaiting_authorization", SharedDispatch.dispatch(COLOR_GRAY, size)); //$NON-NLS-1$
		}

		int contactType = contact.getType();
		switch (contactType) {
			case 0: {
				if (!contact.isGuest()) {
					return new Icons.ThemedIcon("ic_status_user_awaiting_authorization", SharedDispatch.dispatch(COLOR_GRAY, size));
				}
				if (!contact.isPinned() || contact.isBlockedByMe()) {
					return new Icons.ThemedIcon("ic_status_user_awaiting_authorization", SharedDispatch.dispatch(COLOR_GRAY, size));
				}
				switch (presence) {
					case 1: // STANDBY
						return new Icons.ThemedIcon("ic_status_user_standby", SharedDispatch.dispatch(COLOR_GREEN, size));
					case 2: // ONLINE
						// The cast assumes that type 0 contacts reaching this point are ChatEntry
						// instances.
						if (((ChatEntry) contact).isGateway()) {
							return new Icons.ThemedIcon("ic_status_gateway_online", SharedDispatch.dispatch(IconTint.BLUE, size));
						}
						return new Icons.ThemedIcon("ic_status_user_online", SharedDispatch.dispatch(COLOR_GREEN, size));
					case 3: // BUSY
						return new Icons.ThemedIcon("ic_status_user_busy", SharedDispatch.dispatch(COLOR_ORANGE, size));
					case 4: // AWAY
						return new Icons.ThemedIcon("ic_status_user_away", SharedDispatch.dispatch(COLOR_ORANGE, size));
					case 5:
						return new Icons.ThemedIcon("ic_status_user_headphones", SharedDispatch.dispatch(COLOR_GREEN, size));
					default:
						return new Icons.ThemedIcon("ic_status_user_offline", SharedDispatch.dispatch(COLOR_GRAY, size));
				}
			}
			case 1:
			case 3:
			case 4: {
				// Types 1, 3 and 4 are cast to Channel2, but only type 1 reaches the password
				// check.
				Channel2 c = (Channel2)contact;
				if ((presence == 0) || (presence == 6)) {
					if (contactType == 3) {
						return new Icons.ThemedIcon("ic_status_channel_offline", SharedDispatch.dispatch(COLOR_GRAY, size));
					}
					if (contactType == 4) {
						return new Icons.ThemedIcon("ic_status_adhoc_offline", SharedDispatch.dispatch(COLOR_GRAY, size));
					}
					if (c.isPasswordProtected()) {
						return new Icons.ThemedIcon("ic_status_channel_offline_password", SharedDispatch.dispatch(COLOR_GRAY, size));
					}
					return new Icons.ThemedIcon("ic_status_channel_offline", SharedDispatch.dispatch(COLOR_GRAY, size));
				}
				if (contactType == 3) {
					return new Icons.ThemedIcon("ic_status_group_online", SharedDispatch.dispatch(COLOR_GREEN, size));
				}
				if (contactType == 4) {
					return new Icons.ThemedIcon("ic_status_adhoc_online", SharedDispatch.dispatch(COLOR_GREEN, size));
				}
				if (c.isPasswordProtected()) {
					return new Icons.ThemedIcon("ic_status_channel_online_password", SharedDispatch.dispatch(COLOR_TEAL, size));
				}
				return new Icons.ThemedIcon("ic_status_channel_online", SharedDispatch.dispatch(COLOR_TEAL, size));
			}
			default:
				return new Icons.ThemedIcon("ic_status_user_awaiting_authorization", SharedDispatch.dispatch(COLOR_GRAY, size));
		}
	}

	/**
	 * The config flag picks the White or Black style variant. A new span is created on each call
	 * because an Android span object can mark only one range, and setting it again moves it.
	 */
	public static TextAppearanceSpan getPaleTextSpan() {
		boolean dark = AppGlobals.getConfig().booleanEntryAlias().getValue().booleanValue();
		return new TextAppearanceSpan(AppGlobals.getAppContext(), dark ? R.style.PaleTextStyle_White : R.style.PaleTextStyle_Black);
	}

	public static TextAppearanceSpan getGreenTextSpan() {
		boolean dark = AppGlobals.getConfig().booleanEntryAlias().getValue().booleanValue();
		return new TextAppearanceSpan(AppGlobals.getAppContext(), dark ? R.style.GreenTextStyle_White : R.style.GreenTextStyle_Black);
	}

	/**
	 * contact must not be null. A locked contact always shows the echo hint. For a user with
	 * neither hide flag set, the pending note is used when status is neither 0 nor 1, and
	 * registered takes the value of isGuest(). If no note was found, a non-pinned row in
	 * CHANNEL_USERS mode with both flags false gets no subtitle at all. Every other case gets the
	 * formatted status text.
	 */
	public static String getContactSubtitle(Contact contact, boolean hideStatus, boolean hideDescription, int status, ContactRowBinder.ListMode mode) {
		TextFormatter lm = AppState.getLanguageManager();
		if (contact.isLocked()) {
			return lm.getString("echo_hint"); //$NON-NLS-1$
		}
		String subtitle = null;
		boolean registered = true;
		boolean pinned = contact.isPinned();
		if (contact.getType() == 0) {
			if ((!hideStatus) && (!hideDescription)) {
				ChatUser u = (ChatUser)contact;
				registered = u.isGuest();
				if (registered && (status != 0) && (status != 1)) {
					subtitle = u.getPendingNote(); // contact description
				}
			}
		}

		if (ImageUtils.isEmpty(subtitle)) {
			if ((mode == ContactRowBinder.ListMode.CHANNEL_USERS) && (!pinned) && (!hideStatus) && (!hideDescription)) {
				return null;
			}
			subtitle = lm.formatContactStatus(contact.getType(), status, registered, pinned, true, hideStatus, hideDescription);
		}
		return subtitle;
	}

	/**
	 * Removes extra font padding and sets line spacing to multiplier 1 with no extra spacing. A
	 * null view is ignored, so layouts without a given id pass through.
	 */
	public static void setupTextView(TextView textView, boolean setEllipsize) {
		if (textView == null) {
			return;
		}
		textView.setIncludeFontPadding(false);
		textView.setLineSpacing(0, 1);
		if (setEllipsize) {
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}

	/**
	 * Applies the same text setup to every known row id. Ids missing from the layout resolve to
	 * null and are skipped.
	 */
	public static void configureTextViews(View parent) {
		setTextViewById(parent, R.id.name_text, true);
		setTextViewById(parent, R.id.name_votes_up, false);
		setTextViewById(parent, R.id.name_votes_down, false);
		setTextViewById(parent, R.id.name_more, true);
		setTextViewById(parent, R.id.name_title, true);
		setTextViewById(parent, R.id.name_pending, false);
		setTextViewById(parent, R.id.desc, false);
		setTextViewById(parent, R.id.text, false);
		setTextViewById(parent, R.id.data, false);
		setTextViewById(parent, R.id.more, false);
		setTextViewById(parent, R.id.info_text, true);
		setTextViewById(parent, R.id.info_more, false);
		setTextViewById(parent, R.id.desc, true);
	}

	/**
	 * The id must belong to a TextView or be absent; a different view type fails the cast.
	 */
	public static void setTextViewById(View parent, int id, boolean setEllipsize) {
		if (parent == null) {
			return;
		}
		setupTextView((TextView) parent.findViewById(id), setEllipsize);
	}

	/**
	 * startAlarm=true describes an alarm from the contact, so the contact's name fills %user%.
	 * false uses the "by you" keys with no name. The disconnected keys apply only when the alarm
	 * has ended. For example, startAlarm=true, alarm=false and DISCONNECT select
	 * history_emergency_user_disconnected. Start time -1 skips %time% replacement, and
	 * moreStyled=true makes the name bold.
	 */
	public static SpannableStringBuilder getEmergencyText(String contactName, boolean alarm, boolean startAlarm, @Nullable BaseItem.ConnectionState connectionState) {
		String format;
		boolean disconnected = connectionState == BaseItem.ConnectionState.DISCONNECT;
		String contact = null;
		if (startAlarm) {
			contact = contactName;
			if (alarm) {
				format = "history_emergency_initiated";
			} else {
				format = disconnected ? "history_emergency_user_disconnected" : "history_emergency_ended";
			}
		} else {
			if (alarm) {
				format = "history_emergency_initiated_by_you";
			} else {
				format = disconnected ? "history_emergency_you_disconnected" : "history_emergency_ended_by_you";
			}
		}
		return formatMessage(format, contact, null, null, -1, null, true);
	}

	/**
	 * The emergency history row's text, as getEmergencyText builds it.
	 */
	public static SpannableStringBuilder formatRequestHistory(String contactName, boolean alarm, boolean startAlarm, @Nullable BaseItem.ConnectionState connectionState) {
		return getEmergencyText(contactName, alarm, startAlarm, connectionState);
	}

	/**
	 * Creates a formatted contact name.
	 * @param contact Contact.
	 * @param incoming true for an incoming message, false for an outgoing message.
	 */
	@NonNull
	public static String getContactName(@Nullable Contact contact, boolean incoming) {
		// Outgoing messages always get the localized "you" label, whatever contact is passed.
		if (!incoming) {
			TextFormatter lm = AppState.getLanguageManager();
			return lm.getString("contacts_you"); //$NON-NLS-1$
		}
		return (contact != null) ? getDisplayNameOrEmpty(contact) : "";
	}

	/**
	 * Maps the possible null from getDisplayName to an empty string, so the result is never null.
	 */
	@NonNull
	public static String getDisplayNameOrEmpty(@Nullable Contact contact) {
		String name = getDisplayName(contact, null);
		return (name != null) ? name : "";
	}

	/**
	 * Returns the profile name of the contact unless it matches the excluded name, falling back to the user name.
	 */
	public static String getProfileName(Contact contact, String excludedName) {
		String result = null;
		if (contact != null) {
			StoredItem profile = contact.getProfileInfo();
			if (profile != null) {
				// The profile's getHash value is the preferred name unless it equals excludedName;
				// a null excludedName is compared as "". For example, hash "Ann" with excludedName
				// "Ann" falls back to profile.getName().
				String fullName = profile.getHash();
				if ((fullName == null) || !fullName.equals((excludedName == null) ? "" : excludedName)) {
					result = fullName;
				}
				if (ImageUtils.isEmpty(result)) {
					result = profile.getName();
				}
			}
		}
		return (result != null) ? result : "";
	}

	/**
	 * Returns null when the language string is missing. The template is split on %time%. The first
	 * part plus the formatted start time are styled secondary. With an end time and a second part,
	 * the second part plus the end time are styled pale. Otherwise the rest of the template
	 * follows, with a green active, yellow pending or pale unknown suffix. Example: "Call %time% -
	 * %time%" with both times gives "Call 10:00" in secondary style, then " - 10:05" in pale.
	 */
	public static CharSequence getHistoryText(@NonNull String langId, long startTime, long endTime, boolean active, boolean waiting) {
		TextFormatter lm = AppState.getLanguageManager();
		String text = lm.getString(langId);
		if (StringUtils.isNullOrEmpty(text)) {
			return null;
		}
		String[] parts = text.split("%time%"); //$NON-NLS-1$
		if (parts.length == 0) {
			return null;
		}
		int len = parts[0].length();
		SpannableStringBuilder result = new SpannableStringBuilder(text.substring(0, len));
		String textTime = ServerClock.formatTime(ServerClock.toLocalTime(startTime));
		// 6 is the length of the "%time%" token being replaced.
		TextSpan tr = new TextSpan(len, 6, textTime);
		result.append(tr.getText());
		result.setSpan(getSecondaryTextSpan(), 0, result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		if ((endTime > 0) && (parts.length > 1)) {
			int spanStart = result.length();
			result.append(parts[1]);
			len += tr.getLength();
			len += parts[1].length();
			textTime = ServerClock.formatTime(ServerClock.toLocalTime(endTime));
			tr = new TextSpan(len, 6, textTime);
			result.append(tr.getText());
			result.setSpan(getPaleTextSpan(), spanStart, result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		} else {
			// Skips the six characters of the first %time% token and appends the rest of the
			// template unstyled.
			result.append(text.subSequence(len + 6, text.length()));
			if (active) {
				len = result.length();
				result.append(lm.getString("history_call_active")); //$NON-NLS-1$
				result.setSpan(getGreenTextSpan(), len, result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			} else {
				if (waiting) {
					len = result.length();
					result.append(lm.getString("history_call_pending")); //$NON-NLS-1$
					boolean dark = AppGlobals.getConfig().booleanEntryAlias().getValue().booleanValue();
					result.setSpan(new TextAppearanceSpan(AppGlobals.getAppContext(), dark ? R.style.YellowTextStyle_White : R.style.YellowTextStyle_Black), len, result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				} else {
					len = result.length();
					result.append(lm.getString("history_call_unknown")); //$NON-NLS-1$
					result.setSpan(getPaleTextSpan(), len, result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
		}
		// SpannableStringBuilder.subSequence returns a new spanned copy, so the caller does not
		// share the builder.
		return result.subSequence(0, result.length());
	}

	/**
	 * Sets pendingRequest to true at once and resets it to false only when a picture request is
	 * actually sent. Returns null without a session or contact, for types other than 0, 1 and 3,
	 * or when nothing was sent. Echo and news bot contacts get their built-in entry. Other
	 * non-temporary contacts, except the user's own entry, are queued on the ProfileCache if
	 * pinned. Unpinned contacts request photos only when there is no stored profile or its
	 * timestamp is below 1. A picture is sent only when the timestamp is above 1 and the
	 * PictureCache is running.
	 */
	public static ReferencedResource requestTileIcon(Contact contact, BooleanHolder chatPendingRequest, ImageHost host, Object hostData, LoadCallback callback, BooleanHolder pendingRequest, boolean allowDefaultIcon) {
		if (pendingRequest != null) {
			pendingRequest.setFlag(true);
		}
		SessionManager session = AppState.getClient();
		if (session == null) {
			return null;
		}
		if (contact == null) {
			return null;
		}
		int type = contact.getType();
		switch (type) {
			case 0:
			case 1:
			case 3:
				break;
			default:
				return null;
		}

		if (hasBuiltInIcon(contact)) {
			return TileIcons.createProfileEntry(allowDefaultIcon, contact);
		}

		// The signed-in account's own id, not the contact's; it goes with every profile and
		// picture request.
		String contactId = ((Account2)session.getAccount()).getId();
		StoredItem storedItem = contact.getProfileInfo();
		if (!contact.isTemporary()) {
			boolean iconUnavailable = ((type == 0) && contact.matchesName(session.getUsername()));
			if (!iconUnavailable) {
				if (contact.isPinned()) {
					ProfileCache cache = session.getProfileCache();
					cache.enqueueRequest(contact.getName(), contactId, type, host, hostData, chatPendingRequest);
				} else if ((storedItem == null) || (storedItem.getTimestamp() < 1)) {
					storedItem = session.getPhotos().request(contact.getName(), contactId, type, true, host, hostData, false);
				}
				// A request with no answer yet leaves the contact's own settings (as the binder's own load does).
				if (storedItem != null) {
					((ChatEntry) contact).updatePeer((Peer) storedItem);
				}
			}
		}

		if ((storedItem != null) && ((storedItem.getTimestamp() > 1))) {
			PictureCache pc = (PictureCache)session.getRequestSender();
			if (pc.isRunning()) {
				if (pendingRequest != null) {
					pendingRequest.setFlag(false);
				}
				return pc.sendWithHandler(storedItem, contactId, callback, hostData, chatPendingRequest);
			}
		}

		return null;
	}

	/**
	 * moreStyled=false, so filled values get the contact TextAppearanceSpan instead of bold.
	 */
	public static SpannableStringBuilder getFormattedText(String langId, String user, @Nullable List<NamedItem> moderators, String subject, long time, String text) {
		TextFormatter lm = AppState.getLanguageManager();
		return formatMessage(langId, user, moderators, subject, time, text, false);
	}

	/**
	 * A system entry's text (a contact entry's display name) as a row's label.
	 */
	public static SpannableStringBuilder formatSystemText(@Nullable String text) {
		return new SpannableStringBuilder(text != null ? text : "");
	}

	/**
	 * The text argument is a language key that is looked up first; the result is laid out as
	 * single-line text.
	 */
	public static SpannableStringBuilder formatMessage(String text, String contactName, @Nullable List receiverNames, String subject, long startTime, String message, boolean moreStyled) {
		TextFormatter lm = AppState.getLanguageManager();
		return buildFormattedText(false, lm.getString(text), contactName, receiverNames, null, null, subject, startTime, message, moreStyled);
	}

	/**
	 * The text is used as given, not looked up. contactName fills %contact% and channelName fills
	 * %channel%, in bold, using the multiline style rules.
	 */
	public static SpannableStringBuilder formatChannelText(String text, @Nullable String contactName, @Nullable String channelName) {
		return buildFormattedText(true, text, null, null, contactName, channelName, null, -1, null, true);
	}

	/**
	 * The name fills the %name% placeholder of the shift-end string.
	 */
	public static SpannableStringBuilder getShiftEndText(String name) {
		return formatMessage("history_shift_end", null, null, null, -1, name, true);
	}

	/**
	 * Only the first occurrence of each placeholder is handled. %time% is replaced directly. The
	 * other placeholders are recorded as TextSpan ranges (start, length, replacement), sorted by
	 * start, then stitched: literal text between ranges is copied and each replacement is styled.
	 * Positions are taken after %user% has been shortened, so all ranges refer to the same text.
	 */
	private static SpannableStringBuilder buildFormattedText(boolean multiline, String text, String contactName, @Nullable List<NamedItem> receiverNames, @Nullable String quote, @Nullable String preview, String subject, long startTime, String message, boolean moreStyled) {
		TextFormatter lm = AppState.getLanguageManager();
		if (startTime >= 0) {
			text = text.replace("%time%", lm.formatRelativeTime(startTime, 1, false, true, false)); //$NON-NLS-1$
		}
		List<TextSpan> ranges = new ArrayList<>();
		// %user% becomes one placeholder space per name, with ", " between names, and each range
		// covers one space. For example, contact "A" and receiver "B" give sb " ,  ", with ranges
		// at pos and pos+3, so the output reads "A, B".
		int pos = text.indexOf("%user%"); //$NON-NLS-1$
		if (pos >= 0) {
			StringBuilder sb = new StringBuilder();
			if (!ImageUtils.isEmpty(contactName)) {
				sb.append(" ");  //$NON-NLS-1$
				ranges.add(new TextSpan(pos, 1, AppGlobals.getDisplayNames().formatName(contactName, null, true)));
			}
			if (receiverNames != null) {
				for (NamedItem receiverName : receiverNames) {
					if (sb.length() > 0) {
						sb.append(", "); //$NON-NLS-1$
					}
					sb.append(" ");  //$NON-NLS-1$
					ranges.add(new TextSpan(pos + sb.length() - 1, 1, receiverName.getLabel()));
				}
			}
			text = text.substring(0, pos) + sb + text.substring(pos + 6);
		}

		// The first pair of '#' marks, hashes included, is replaced by the text between them; a
		// single '#' stays as it is.
		pos = text.indexOf('#');
		if (pos >= 0) {
			int end = text.indexOf('#', pos + 1);
			if (end > pos) {
				ranges.add(new TextSpan(pos, end - pos + 1, text.substring(pos + 1, end)));
			}
		}

		pos = text.indexOf("%contact%"); //$NON-NLS-1$
		if (pos >= 0) {
			ranges.add(new TextSpan(pos, 9, ((quote != null) ? quote : "")));
		}

		pos = text.indexOf("%channel%"); //$NON-NLS-1$
		if (pos >= 0) {
			ranges.add(new TextSpan(pos, 9, preview != null ? preview : ""));
		}

		pos = text.indexOf("%moderator%"); //$NON-NLS-1$
		if (pos >= 0) {
			String moderatorName = (subject != null) ? AppGlobals.getDisplayNames().formatName(subject, null, true) : null;
			ranges.add(new TextSpan(pos, 11, (moderatorName != null) ? moderatorName : "")); //$NON-NLS-1$
		}

		pos = text.indexOf("%name%");  //$NON-NLS-1$
		if (pos >= 0) {
			ranges.add(new TextSpan(pos, 6, (message != null) ? message : "")); //$NON-NLS-1$
		}

		SpannableStringBuilder result = new SpannableStringBuilder();
		if (!ranges.isEmpty()) {
			// The comparator is created once and kept as TextSpan's shared instance for later
			// calls.
			BaseComparator c = TextSpan.getSharedInstance();
			if (c == null) {
				c = new ItemOrderComparator();
				TextSpan.setSharedInstance(c);
			}
			Collections.sort(ranges, c);
			for (int i = 0; i < ranges.size(); i++) {
				TextSpan r = ranges.get(i);
				if (i == 0) {
					result.append(text.substring(0, r.getStart()));
				} else {
					TextSpan prev = ranges.get(i - 1);
					// Literal text is copied only when this range starts after the previous one
					// ends.
					if (r.getStart() > prev.getStart() + prev.getLength()) {
						result.append(text.substring(prev.getStart() + prev.getLength(), r.getStart()));
					}
				}
				int styleStart = result.length();
				result.append(r.getText());
				// Bold when moreStyled is true. Otherwise multiline text always uses the Black
				// contact style, while single-line text picks White or Black from the config flag.
				if (moreStyled) {
					result.setSpan(new StyleSpan(Typeface.BOLD), styleStart, result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				} else {
					int res;
					if (multiline) {
						res = R.style.TextView_Black_Contact;
					} else {
						res = AppState.getConfig().booleanEntryAlias().getValue().booleanValue() ? R.style.TextView_White_Contact : R.style.TextView_Black_Contact;
					}
					TextAppearanceSpan ss = multiline ? new TextAppearanceSpan(AppGlobals.getAppContext(), res) : new TextAppearanceSpan(SeldezoBaseApplication.getInstance(), res);
					result.setSpan(ss, styleStart, result.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				}
			}
			// Appends whatever follows the last range.
			TextSpan r = ranges.get(ranges.size() - 1);
			result.append(text.substring(r.getStart() + r.getLength()));
		} else {
			result.append(text);
		}
		return result;
	}

	/**
	 * Passes a null profile image, so single-icon mode shows the contact's default entry.
	 */
	protected void bindProfileImage(View parent, ProfileImageView iv, boolean showIcons, boolean showSpeaker, SessionManager session, ContactRowBinder.ListMode listMode, boolean showBadges) {
		bindProfileImageView(parent, iv, showIcons, showSpeaker, session, showBadges, null);
	}

	/**
	 * Tags the parent with the contact id before anything else, because the callbacks use that tag
	 * to reject stale results. Without a contact or view, outstanding requests are cancelled; with
	 * icons hidden, the view is also cleared. Single-icon mode shows one entry built from
	 * profileImage or the default. Adhoc contacts get one tile per member; other types get one
	 * tile, filled from the built-in icon, a sent picture request or the default entry.
	 */
	protected final void bindProfileImageView(View parent, ProfileImageView iv, boolean showIcons, boolean showSpeaker, SessionManager session, boolean showBadges, @Nullable String profileImage) {
		Contact contact = getContact();
		parent.setTag((contact != null) ? contact.getId() : null);
		if ((contact == null) || (iv == null)) {
			cancelTileIcons();
			return;
		}
		if (!showIcons) {
            cancelTileIcons();
            iv.clearTiles();
			iv.setStatusDrawable(null, 0);
			iv.setForegroundDrawable(null);
            return;
		}
		ReferencedResource f;
		if (isSingleIconMode()) {
			cancelTileIcons();
			if (profileImage == null) {
				f = TileIcons.createDefaultEntry(contact, showBadges);
			} else {
				f = TileIcons.createAvatarEntry(profileImage, contact.getName(), contact.getType(), showBadges, false);
			}
			iv.setOnlyTileIcon(f, contact.getId());
			// The local reference is released right after it is handed to the view, as is done for
			// every icon below.
			f.release();
			return;
		}
		int type = contact.getType();
		String contactId = ((Account2)session.getAccount()).getId();
		ReferencedResource icon;

		// Members come from the main screen provider. Each gets a fresh flag, and the user's own
		// entry is marked selected and authorized and given the account's profile. Only pinned
		// members, or all members when showSpeaker is set, are requested. With no members the code
		// falls through to the single default entry.
		if (type == 4) {
			ContactProvider cp = AppState.getMainScreen();
			List<ChatUser> users = (cp != null) ? cp.getUsers((AdhocChat)contact) : null;
			if ((users != null) && (!users.isEmpty())) {
				iv.setTileCount(users.size());
				tileRequests = new BooleanHolder[users.size()];
				for (int i = 0; i < tileRequests.length; i++) {
					tileRequests[i] = new BooleanHolder();
					ChatUser u = users.get(i);
					if (u.matchesName(session.getUsername())) {
						u.setSelected(true);
						u.setAuthorized(true);
						u.updatePeer((Peer) ((Account2)session.getAccount()).getProfile());
					}
					if (u.isPinned() || showSpeaker) {
						// This binder acts as both host and callback, and the parent view is
						// passed as host data for the replies.
						f = requestTileIcon(u, tileRequests[i], this, parent, this, null, showBadges);
					} else {
						f = null;
					}
					if (f == null) {
						f = TileIcons.createDefaultEntry(u, showBadges);
					}
					iv.setTileIcon(i, f, u.getId());
					f.release();
				}
				iv.invalidateSafely();
				return;
			}
			icon = null;
		} else {
			cancelTileIcons();
			if (!ImageUtils.isEmpty(contact.getName()) && ((type == 0) || (type == 1) || (type == 3))) {
				StoredItem item = contact.getProfileInfo();
				BooleanHolder h;
				// Profiles are fetched only for non-temporary, unpinned contacts while icons are
				// enabled.
				if (!contact.isTemporary() && isIconEnabled() && !contact.isPinned()) {
					if (!usesLazyLoad()) {
						// immediate icon load
						item = ((item == null) || (item.getTimestamp() < 1)) ? session.getPhotos().request(contact.getName(), contactId, type, true, this, parent, usesLazyLoad()) : item;
						h = null;
					} else {
						// lazy load
						ProfileCache cache = session.getProfileCache();
						String name = contact.getName();
						h = new BooleanHolder(false);
						cache.enqueueRequest(name, contactId, type, this, parent, h);
					}
					if (item != null) {
						((ChatEntry) contact).updatePeer((Peer) item);
					}
				} else {
					h = null;
				}
				// The built-in icon comes first. A missing or clean profile leaves icon null, so
				// the default entry is used. A dirty profile sends a picture request guarded by h;
				// if nothing is returned yet, the icon already on the view for this id is kept.
				if (shouldShowIcon(showSpeaker)) {
                    if (hasBuiltInIcon(contact)) {
                        icon = TileIcons.createProfileEntry(showBadges, contact);
                    } else if ((item == null) || (!item.isDirty())) {
                        icon = null;
                    } else {
                        if (h == null) {
                            h = new BooleanHolder(false);
                        }
						PictureCache pc = (PictureCache) session.getRequestSender();
                        icon = pc.sendWithHandler(item, contactId, this, parent, h);
						if (icon == null) {
							icon = (ReferencedResource) iv.getIcon(contact.getId());
						}
                    }
					// May hold a null element when no flag was created; cancelTileIcons skips null
					// elements.
					tileRequests = new BooleanHolder[]{h};
				} else {
					icon = null;
				}
			} else {
				icon = null;
			}
		}

		if (icon == null) {
			icon = TileIcons.createDefaultEntry(contact, showBadges);
		}

        iv.setOnlyTileIcon(icon, contact.getId());
		iv.setForegroundDrawable(null);
		icon.release();
	}

	@Override
	public void onContactReady(app.contacts.Contact source, View parent, ReferencedResource icon) {
	}

	@Override
	public final void onUserReady(int fileCacheId, String contactId, View view, Peer peer) {
		SessionManager session = AppState.getClient();
		if (session == null) {
			return;
		}
        if (!isIconEnabled()) {
            return;
        }

		ProfileImageView iv = findProfileImage(view);
		if (iv == null) {
			return;
		}

		Contact contact = getContact();
		if ((contact == null) || (peer == null) || (view == null) || (!contact.hasSameId((String)view.getTag()))) {
			return;
		}

		ReferencedResource f;
		String ownContactId = session.getAccount().getId();
		if (contact.getType() == 4) {
			if (session.isPictureLoadEnabled() && (fileCacheId == 0)) {
				int viewIndex = iv.indexOfTile(ChatEntry.buildId(contactId, fileCacheId));
				if ((viewIndex >= 0) && (tileRequests != null) && (viewIndex < tileRequests.length)) {
						PictureCache pc = (PictureCache)session.getRequestSender();
						f = pc.sendWithHandler(peer, ownContactId, this, view, tileRequests[viewIndex]);
						if (f != null) {
							iv.replaceTileIcon(viewIndex, f);
                            tileRequests[viewIndex] = null;
							f.release();
                        }
					}
                }
		} else {
			if (!contact.hasType(fileCacheId, contactId)) {
				return;
			}

			((ChatEntry) contact).updatePeer(peer);
			if (peer.isDirty() && session.isPictureLoadEnabled()) {
				tileRequests = new BooleanHolder[]{new BooleanHolder(false)};
				PictureCache pc = (PictureCache)session.getRequestSender();
				f = pc.sendWithHandler(peer, ownContactId, this, view, tileRequests[0]);
				if (f != null) {
					iv.setOnlyTileIcon(f, ChatEntry.buildId(contactId, fileCacheId));
					tileRequests = null;
					f.release();
				}
			}

			if ((fileCacheId == 1) || (fileCacheId == 3) || (fileCacheId == 0)) {
				onTileDetached(view);
			}
		}
	}

	/**
	 * Marks the flag cancelled and drops it, so a second call does nothing.
	 */
	protected final void cancelPendingIcon() {
		if (pendingRequest != null) {
			pendingRequest.setFlag(true);
			pendingRequest = null;
		}
	}

	/**
	 * Sets each remaining flag to true, then drops the array. Rebinds call this before replacing
	 * tiles, so replies to old requests can be recognised as cancelled.
	 */
	protected final void cancelTileIcons() {
        if (tileRequests == null) {
            return;
        }
        for (int i = 0; i < tileRequests.length; i++) {
            BooleanHolder h = tileRequests[i];
			if (h != null) {
				tileRequests[i] = null;
                h.setFlag(true);
            }
        }
		tileRequests = null;
    }

	@Override
	public final void onResourceReady(int fileCacheId, String contactId, View parent, ReferencedResource icon) {
		Contact contact = getContact();
		if ((contact == null) || (parent == null) || (!contact.hasSameId((String)parent.getTag()))) {
			return;
		}

		GroupInfo groupUser = null;
		if (contact instanceof ChatUser) {
			ChannelUser channelUser = ((ChatUser)contact).getLinkedEntry();
			if (channelUser != null) {
				groupUser = channelUser.getProfile();
			}
		} else if (contact instanceof Channel2) {
			groupUser = ((Channel2)contact).getController();
		}

		if (groupUser != null) {
			if ((fileCacheId == 1) || (fileCacheId == 3)) {
				cancelPendingIcon();
				ProfileImageView iv = findProfileImageView(parent);
				if ((iv == null) || (!iv.isBound())) {
					return;
				}
				iv.setOnlyTileIcon(icon, ChatEntry.buildId(contactId, fileCacheId));
			}
			return;
		}
        ProfileImageView iv = findProfileImage(parent);
        if ((iv == null) || (!iv.isBound())) {
            return;
        }
		if (contact.getType() == 4) {
			if (fileCacheId == 0) {
				int viewIndex = iv.updateTileIcon(ChatEntry.buildId(contactId, fileCacheId), icon);
				if ((viewIndex >= 0) && (tileRequests != null) && (viewIndex < tileRequests.length) && (tileRequests[viewIndex] != null)) {
					BooleanHolder h = tileRequests[viewIndex];
					tileRequests[viewIndex] = null;
					h.setFlag(true);
				}
			}
		} else {
            cancelTileIcons();
			iv.setOnlyTileIcon(icon, ChatEntry.buildId(contactId, fileCacheId));
		}
	}

    @Override
    public final void onFailed(@Nullable Object userInfo, int forType, @NonNull String forId) {
    }

	@Override
	public final void onLoaded(@Nullable Object userInfo, int forType, @NonNull String forId, @NonNull ReferencedResource resource) {
		if (userInfo != null) {
			IconQueue.LoadTask task = IconQueue.obtain();
			task.initResource(forType, forId, this, userInfo, resource);
			SeldezoBaseApplication.getInstance().post(task, 0);
		}
	}

	@Override
	public final void onProfileError(@Nullable Object userInfo, String forId, int forType) {
	}

	@Override
	public final void onProfileUpdated(@Nullable Object userInfo, String forId, int forType, @NonNull Peer peer) {
		if ((userInfo != null) && (forId != null)) {
			IconQueue.LoadTask task = IconQueue.obtain();
			task.initUser(forType, forId, this, userInfo, peer);
			SeldezoBaseApplication.getInstance().post(task, 0);
		}
	}

	/**
	 * Returns null without a session or with an empty id. Known users come from the contact list.
	 * For the signed-in user's own name, one shared placeholder is reused and refreshed with the
	 * account profile on each call. Any other unknown id gets a new, unselected ChatUser each
	 * time, which is not stored.
	 */
	protected static ChatUser getOrCreateContact(String id) {
		SessionManager session = AppState.getClient();
		if (session == null) {
			return null;
		}
		if (ImageUtils.isEmpty(id)) {
			return null;
		}
		ChatUser adhocContact = session.getContacts().findUser(id);
		if (adhocContact == null) {
			if (ContactNames.namesEqual(id, session.getUsername())) {
				adhocContact = placeholderContact;
				if (adhocContact == null) {
					adhocContact = new ChatUser(id);
					adhocContact.setSelected(false);
					placeholderContact = adhocContact;
				}
				adhocContact.updatePeer((Peer) session.getAccount().getProfile());
			} else {
				adhocContact = new ChatUser(id);
				adhocContact.setSelected(false);
			}
		}
		return adhocContact;
	}

	/**
	 * Static, so one placeholder is shared by all binders; it is created on first use.
	 */
	private static ChatUser placeholderContact;

	/**
	 * Roles are checked in order: owner, administrator, moderator. For example, bits that mark
	 * both owner and moderator give "ic_owner". Untrusted is shown only when the channel ignores
	 * untrusted users.
	 */
	public static String getRoleIconName(int roleBits, Channel2 channel2) {
		if (ChannelUser.isOwner(roleBits)) {
			return "ic_owner";
		}
		if (ChannelUser.isAdministrator(roleBits)) {
			return "ic_administrator";
		}
		if (ChannelUser.isModerator(roleBits)) {
			return "ic_moderator";
		}
		if (channel2 != null && channel2.isIgnoreUntrusted() && !ChannelUser.isTrusted(roleBits)) {
			return "ic_untrusted";
		}
		return null;
	}

	public static int getStatusIconSize(boolean small) {
		return UiUtils.getDimensionPixelSize(small ? R.dimen.contact_status_icon_size_small : R.dimen.contact_status_icon_size_large);
	}

	/**
	 * Same White or Black choice as the other spans, but created with the application instance as
	 * its context.
	 */
	public static TextAppearanceSpan getSecondaryTextSpan() {
		return new TextAppearanceSpan(SeldezoBaseApplication.getInstance(),
				AppState.getConfig().booleanEntryAlias().getValue().booleanValue() ? R.style.TextView_White_Contact_Secondary
				: R.style.TextView_Black_Contact_Secondary);
	}

	public static int getSideStatusIconSize() {
		return UiUtils.getDimensionPixelSize(R.dimen.contact_profile_side_status_icon_size);
	}

	public static int getListItemTextSize() {
		return UiUtils.getDimensionPixelSize(R.dimen.list_item_text);
	}

	/**
	 * The echo user and the news bot have their own pictures (TileIcons.createProfileEntry).
	 */
	private static boolean hasBuiltInIcon(Contact contact) {
		String name = contact.getName();
		// The news bot's name is compared only when name is not null.
		return ContactList.isEchoName(name) || ((name != null) && name.equals(NewsBot.INSTANCE.getName()));
	}

	public static Drawable getPersonIcon() {
		return Icons.getDrawableForSize("ic_person", IconTint.DEFAULT_SECONDARY, getListItemTextSize());
	}

	/**
	 * The flag shown beside the count of a message's content reports.
	 */
	public static Drawable getFlagIconDrawable() {
		return Icons.getDrawableForSize("ic_flag", IconTint.RED, getListItemTextSize());
	}

	/**
	 * Used only by the group-info path of onResourceReady, separately from findProfileImage.
	 */
	protected ProfileImageView findProfileImageView(View view) {
		return null;
	}
}
