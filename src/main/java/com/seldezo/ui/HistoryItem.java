/*
 * Builds and binds one row of a conversation history list for a single history entry. The
 * constructor takes the entry, its conversation contact, a display-name provider and a header
 * label from an ItemContext. createView inflates or reuses a row and sets the text, status icons,
 * image, pin, votes, flag count and action button through a long instanceof chain. It then
 * resolves who the profile picture stands for through bindProfileClick and finishes by reapplying
 * the checked state and list mode through setChecked and setMode. The static build*History methods
 * pick localized text keys for channel events, and getNameComparator orders rows, strings and
 * entries by lower-cased id. locationLinks and overrideContact are reset and refilled on every
 * bind, so getLocationLinks and getContact describe the row as last bound.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.ibnux.banten.R;

import androidx.annotation.Nullable;
import androidx.annotation.NonNull;
import app.calls.Call;
import app.calls.CallChannel;
import app.calls.CallQueue;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import app.chat.SessionManager;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.ContactNames;
import app.core.BaseComparator;
import app.core.DeviceInfo;
import app.core.ServerClock;
import app.history2.BaseDownloadTask;
import app.history2.BaseItem;
import app.history2.CachedItem;
import app.history2.CallHistoryEntry;
import app.history2.CallRecordEntry;
import app.history2.ChannelItem;
import app.history2.ContactHistoryEntry;
import app.history2.DownloadTask;
import app.history2.FlaggedItem;
import app.history2.HistoryQueue;
import app.history2.LargeItem;
import app.history2.LocalMedia;
import app.history2.MediaEntry;
import app.history2.MessageHistoryEntry;
import app.history2.RemoteMedia;
import app.history2.SavedPlace;
import app.history2.SavedTrack;
import app.history2.SmallItem;
import app.history2.TitledItem;
import app.history4.DisplayNameProvider;
import app.history4.HistoryActions;
import app.history4.HistoryButtonAction;
import app.history4.HistoryButtonType;
import app.history4.HistoryItemTextInfo;
import app.history4.HistoryTextFactory;
import app.history4.ItemContext;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import app.sort.LinkParser;
import app.sort.ParsedLink;
import app.ui.NamedItem;

import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class HistoryItem extends ModeListItem {
	/**
	 * Created on the first call to getNameComparator and reused by every later call.
	 */
	private static BaseComparator nameComparator;
	/**
	 * Selection state is held on the item rather than on the view, so a recycled view gets it back
	 * when createView ends with setChecked.
	 */
	private boolean checked;
	/**
	 * Receives profile, button and playback callbacks; onProfileClick and onActionClick do nothing
	 * when it is null.
	 */
	private HistoryActions listener;
	/**
	 * Links found in the body of the last bound entry. createView clears this at the start of each
	 * bind and refills it only for DownloadTask alerts or from the text info of images and tracks.
	 */
	private List<ParsedLink> locationLinks;
	/**
	 * When true and a listener is set, each createView call first calls listener.onClose.
	 */
	private final boolean notifyBound;
	@NonNull
	private final DisplayNameProvider formatter;
	@Nullable
	private final String headerText;
	@NonNull
	private final ItemContext factory;
	@Nullable
	private BaseItem message;
	@Nullable
	private Contact contact;
	/**
	 * Author or target contact resolved by bindProfileClick. While it is set, getContact returns
	 * it instead of the conversation contact.
	 */
	private ChatUser overrideContact;

	/**
	 * For a private contact, the click opens a text to userName under the contact's name.
	 * Otherwise an incoming message shows the conversation contact's info, and any other message
	 * shows info for a fresh ChatUser built from userName. For example, clicking the picture of
	 * your own outgoing message in a group passes your account id and shows that user.
	 */
	public static void onProfileClick(HistoryItem item, Contact contact, String userName, BaseItem message) {
		HistoryActions listener = item.listener;
		if (listener != null) {
			if (contact.isPrivate())
				listener.textTo(userName, contact.getName());
			else if (message.isIncomingMessage()) {
				listener.showContactInfo(contact, contact.getName());
			}
			else
				listener.showContactInfo(new ChatUser(userName), userName);
		}
	}

	/**
	 * Passes the button action and its URL, both captured when the row was bound, to the listener
	 * if one is set.
	 */
	public static void onActionClick(HistoryItem item, HistoryButtonAction action, String data) {
		HistoryActions listener = item.listener;
		if (listener != null)
			listener.onButtonClick(action, data);
	}

	/**
	 * formatter must be assigned before headerText, because the header label is read from it using
	 * the entry and contact taken from the factory.
	 */
	public HistoryItem(@NonNull ItemContext factory, HistoryActions listener, boolean notifyBound) {
		message = factory.getItem();
		contact = factory.getContact();
		this.listener = listener;
		this.notifyBound = notifyBound;
		formatter = factory.getDisplayNames();
		headerText = formatter.getHeader(message, contact).getLabel();
		this.factory = factory;
	}
	
	@Override
	public final int getViewType() {
		return 1;
	}

	@Override
	@SuppressLint("InflateParams")
	public final View createView(final View convertView, final ViewGroup parent) {
		IconTint redIconTint = IconTint.RED;
		// Stops icon loads started by an earlier bind of a recycled view, so their results cannot
		// land on this row.
		cancelTileIcons();
		cancelPendingIcon();
		HistoryActions listener = this.listener;
		if (listener != null) {
			if (notifyBound) {
				listener.onClose();
			}
		}

		SessionManager client = AppState.getClient();
		// Chooses circular profile pictures and decides whether the status icon goes in the info
		// area or over the profile picture.
		boolean aero = client.isInitialized2();
		boolean prevUsed = client.isPaused();

		// Takes the Context from the parent when there is one, and otherwise from the recycled
		// view.
		Context context = parent == null ? (convertView == null ? null : convertView.getContext()) : parent.getContext();
		boolean landscape = SeldezoBaseApplication.isLandscape();

		View view = convertView;
		if (view == null && context != null) {
			// Inflates with a null root, so layout params come from the list. A recycled view
			// keeps whichever orientation layout it was first inflated with.
			view = LayoutInflater.from(context).inflate(landscape ? R.layout.history_landscape : R.layout.history_portrait, null);

			// Text views are set up only for freshly inflated rows. name_text gets true and every
			// other listed view gets false.
			ContactTileBinder.setTextViewById(view, R.id.name_text, true);
			ContactTileBinder.setTextViewById(view, R.id.name_votes_up, false);
			ContactTileBinder.setTextViewById(view, R.id.name_votes_down, false);
			ContactTileBinder.setTextViewById(view, R.id.info_more, false);
			ContactTileBinder.setTextViewById(view, R.id.label, false);
			ContactTileBinder.setTextViewById(view, R.id.desc, false);
			ContactTileBinder.setTextViewById(view, R.id.text, false);
			ContactTileBinder.setTextViewById(view, R.id.info_text, false);
			ContactTileBinder.setTextViewById(view, R.id.info_more, false);
		}

		if (view == null)
			return null;

		TextFormatter textFormatter = AppState.getLanguageManager();
		HistoryQueue queue = client.getHistoryQueue();
		// Every later lookup assumes the inflated layout contains these ids; a missing one fails
		// when it is first dereferenced.
		ProfileImageView profileImage = findProfileImage(view);
		View profileImageParent = view.findViewById(R.id.thumbnail_parent);
		View pictureParent = view.findViewById(R.id.picture_parent);
		HistoryImageView pictureView = pictureParent.findViewById(R.id.picture);
		LinearLayout infoParent = view.findViewById(R.id.info_parent);
		TextView nameText = view.findViewById(R.id.name_text);
		TextView nameMore = view.findViewById(R.id.name_more);
		TextView labelText = view.findViewById(R.id.label);
		TextView descText = view.findViewById(R.id.desc);
		TextView text = view.findViewById(R.id.text);
		TextView data = view.findViewById(R.id.data);
		TextView moreText = view.findViewById(R.id.more);
		TextView infoText = infoParent.findViewById(R.id.info_text);
		TextView votesUp = view.findViewById(R.id.name_votes_up);
		TextView votesDown = view.findViewById(R.id.name_votes_down);
		TextView infoMore = infoParent.findViewById(R.id.info_more);
		ImageView infoExtra = infoParent.findViewById(R.id.info_extra);
		ImageView pin = view.findViewById(R.id.pin);
		Button button = view.findViewById(R.id.info_button);

		// The text column's right edge is reconnected on each bind because a recycled view keeps
		// the constraints from its previous bind. Tablets stop the text at the guideline, and
		// phones stretch it to the parent edge.
		if (landscape) {
			ConstraintLayout messageConstraints = view.findViewById(R.id.message_constraints);
			ConstraintSet constraintSet = new ConstraintSet();
			constraintSet.clone(messageConstraints);
			if (DeviceInfo.isTablet()) {
				constraintSet.connect(R.id.text, ConstraintSet.RIGHT, R.id.guideline, ConstraintSet.LEFT);
				constraintSet.connect(R.id.text, ConstraintSet.END, R.id.guideline, ConstraintSet.START);
			} else {
				constraintSet.connect(R.id.text, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
				constraintSet.connect(R.id.text, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
			}
			constraintSet.applyTo(messageConstraints);
		}

		// Clears the picture, tiles, status and foreground left from the row this view last
		// showed.
		if (profileImage != null) {
			profileImage.setCircular(aero);
			profileImage.clearTiles();
			profileImage.setImageDrawable(null);
			profileImage.setStatusDrawable(null, 0.0F);
			profileImage.setForegroundDrawable(null);
		}
		// Tells the history queue this entry is on screen.
		if (queue != null)
			queue.markVisible(message);
		IconTint iconTint = IconTint.DEFAULT;
		// Server time converted to local time. Branches below may replace it with a downloading,
		// failed or camera/library text.
		String timeString = ServerClock.formatTime(ServerClock.toLocalTime(message.getTimestamp()));
		boolean availableOnServer = message.isAvailableOnServer();
		// asset status 1 is a download in progress, 3 is a failed download
		boolean downloading = message.getAssetStatus() == 1;
		boolean failed = message.getAssetStatus() == 3;
		// Passed to HistoryQueue.getLimitForType to get the retry limit that decides when a send
		// counts as failed.
		int itemType = message.getType();
		// Vote counts are shown only when the client allows voting, the conversation has voting
		// enabled, and the entry has neither an owner name nor a caption.
		boolean canVote = !client.isVotingDisabled() && contact != null && contact.isVotingEnabled()
			&& ImageUtils.isEmpty(message.getOwnerName()) && ImageUtils.isEmpty(message.getCaption());
		// True for an outgoing message in a one-to-one conversation with the signed-in account
		// itself. The sent and uploading status icons are suppressed in that case.
		boolean hideNotification = !message.isIncomingMessage() && contact != null && contact.getType() == ChatEntry.KIND_USER
			&& ChatEntry.sameUser(contact.getName(), AppState.getClient().getAccountId());

		// Cleared here so links from a previous entry never outlive this bind.
		locationLinks = null;
		BaseItem item = message;

		// Each of these stays null unless a branch sets it, and null hides the matching view
		// further down.
		CharSequence primaryText = null;
		CharSequence infoTextValue;
		CharSequence dataText = null;
		SpannableStringBuilder labelTextValue = null;
		SpannableStringBuilder descTextValue = null;
		String nameMoreValue = null;
		String moreTextValue = null;
		HistoryItemTextInfo textInfo = null;
		boolean isAudio = false;
		boolean multiline = false;
		boolean showImage = false;
		boolean showPin = false;
		boolean showError = false;
		int votesCount = 0;
		int votesMore = 0;
		int votesUpCount = 0;
		String icon;

		// Audio entries. Both subtypes show a duration, or live text, beside the name unless a
		// download is running or failed. For an incoming entry that is neither downloading nor
		// failed, status 6 shows the downloading icon and every other status shows the incoming
		// icon.
		if (item instanceof BaseDownloadTask) {
			primaryText = formatter.getSender(item, contact).getText();
			if (canVote) {
				votesCount = message.getVotesUp();
				votesMore = message.getVotesDown();
			}
			isAudio = true;
			if (message instanceof MessageHistoryEntry) {
				int messageState = message.getStatus();
				if (downloading) {
					timeString = textFormatter.lookupString("history_downloading");
				} else if (!failed) {
					nameMoreValue = message.isLive() ? textFormatter.lookupString("history_receiving") : ServerClock.formatDuration(message.getDuration(), true);
				} else {
					timeString = textFormatter.lookupString("history_failed_download");
				}
				if (downloading) {
					icon = "ic_message_downloading";
				} else if (failed) {
					icon = null;
					showError = true;
				} else {
					icon = messageState != 6 ? "ic_message_incoming" : "ic_message_downloading";
				}
			} else if (message instanceof CachedItem) {
				// An outgoing entry held on the server shows an error when its status is 1 or its
				// attempts reached the type's limit. For example, with a limit of 3 and 3 attempts
				// the error shows, while 2 attempts with status 6 shows the uploading icon unless
				// hideNotification is set.
				int messageState = message.getStatus();
				String statusIcon = null;
				if (availableOnServer) {
					if (messageState == 1 || message.getAttemptCount() >= HistoryQueue.getLimitForType(itemType)) {
						showError = true;
					} else if (!hideNotification) {
						if (messageState == 6) {
							statusIcon = "ic_message_uploading";
						} else if (messageState == 2) {
							statusIcon = "ic_message_sent";
						}
					}
				}
				if (downloading) {
					timeString = textFormatter.lookupString("history_downloading");
				} else if (!failed) {
					nameMoreValue = message.isLive() ? textFormatter.lookupString("history_recording") : ServerClock.formatDuration(message.getDuration(), true);
				} else {
					timeString = textFormatter.lookupString("history_failed_download");
				}
				// A server status icon takes priority. Without one, a running download shows the
				// downloading icon, a failed one shows only the error, and otherwise the outgoing
				// icon is used.
				if (statusIcon == null) {
					if (!downloading) {
						if (failed) {
							icon = null;
							showError = true;
						} else {
							icon = "ic_message_outgoing";
						}
					} else {
						icon = "ic_message_downloading";
					}
				} else {
					icon = statusIcon;
				}
			} else {
				icon = null;
			}
			// Holds the possibly replaced time string, so a failed download reads as the failure
			// text in the info line.
			infoTextValue = timeString;
		}
		else if (item instanceof RemoteMedia) {
			// For images, recording holds the entry's incoming flag.
			boolean recording = item.isIncomingMessage();
			RemoteMedia img = (RemoteMedia) message;
			int messageState = message.getStatus();
			primaryText = formatter.getSender(message, contact).getText();
			if (canVote) {
				votesCount = message.getVotesUp();
				votesMore = message.getVotesDown();
			}
			boolean imageRequested = false;
			// Status 5 skips the fetch and shows a centered ic_cancel placeholder instead of the
			// image.
			if (queue != null && messageState != 5) {
				pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The id check avoids refetching when the recycled view already holds this image.
				// setCurrentImage marks the view with the id before the asynchronous fetch starts.
				if (!pictureView.hasLoadedImage(message.getId(), true)) {
					pictureView.setCurrentImage(message.getId(), true);
					queue.fetchMedia(img, pictureView, true, true);
				}
				pictureParent.setContentDescription(AppState.getLanguageManager().lookupString("menu_open_image"));
				imageRequested = true;
			}
			if (!imageRequested) {
				pictureView.reset();
				pictureView.setScaleType(ImageView.ScaleType.CENTER);
				Icons.setDrawable(pictureView, "ic_cancel");
				pictureParent.setContentDescription("");
			}
			String statusIcon = null;
			// A running download or a failure overrides everything else. Below the retry limit, an
			// incoming image not marked direction 1 shows downloading, an outgoing image not
			// marked direction 1 shows uploading, and direction 1 shows sent for status 2 or
			// uploaded for any status other than 3 and 4. Past the limit, the error shows unless
			// the image is incoming with direction 1.
			if (messageState != 5) {
				int direction = message.getDirection();
				if (downloading) {
					statusIcon = "ic_message_downloading";
				} else if (failed) {
					showError = true;
				} else if (messageState != 1 && message.getAttemptCount() < HistoryQueue.getLimitForType(itemType)) {
					if (recording) {
						if (direction != 1) {
							statusIcon = "ic_message_downloading";
						}
					} else if (direction != 1) {
						statusIcon = "ic_message_uploading";
					} else if (!hideNotification) {
						if (messageState == 2) {
							statusIcon = "ic_message_sent";
						} else if (messageState != 3 && messageState != 4) {
							statusIcon = "ic_message_uploaded";
						}
					}
				} else if (!recording || direction != 1) {
					showError = true;
				}
			}
			// Any case still without an icon falls back to the plain incoming or outgoing arrow.
			if (statusIcon == null) {
				statusIcon = !recording ? "ic_message_outgoing" : "ic_message_incoming";
			}

			if (downloading) {
				timeString = textFormatter.lookupString("history_downloading");
			} else if (failed) {
				timeString = textFormatter.lookupString("history_failed_download");
			} else if (!ImageUtils.isEmpty(img.getMediaUrl())) {
				String sample;

				if (isCameraSource(img.getMediaUrl())) {
					sample = textFormatter.lookupString("history_image_time_from_camera");
				} else {
					sample = textFormatter.lookupString("history_image_time_from_library");
				}

				timeString = sample.replace("%time%", timeString);
			}

			// Review status under channel images. Result 0 shows the review text for outgoing
			// images, or for incoming ones that carry a review id. Result 3 shows expired, and
			// results 1 and 2 show the approval or decline text. When the moderator's name equals
			// the signed-in account, the "by you" keys are used.
			if (contact instanceof Channel2) {
				int resultCode = img.getResultCode();
				boolean isAdmin = contact.getRole() == 3;

				// Approval results (1, 2) are only shown to admins; a status is shown once the image is visible to others
				boolean renderChannelImageStatus = (isAdmin || (resultCode != 1 && resultCode != 2))
					&& ((recording && ((Channel2) contact).isImageStatusVisible())
						|| (!recording && (messageState == 2 || messageState == 3 || messageState == 4)));

				if (renderChannelImageStatus) {
					if (resultCode == 0) {
						if (!recording || !ImageUtils.isEmpty(img.getReviewId())) {
							descTextValue = new SpannableStringBuilder(textFormatter.lookupString("img_status_review"));
						}
					} else if (resultCode != 1 && resultCode != 2) {
						if (resultCode == 3) {
							descTextValue = new SpannableStringBuilder(textFormatter.lookupString("img_status_expired"));
						}
					} else if (isAdmin) {
						boolean approved = resultCode == 1;
						String adminFullName = img.getModeratorName();

						if (!ImageUtils.isEmpty(adminFullName)) {
							descTextValue = ChatEntry.sameUser(adminFullName, client.getAccountId())
								? ContactTileBinder.getFormattedText(approved ? "img_status_approved_by_you" : "img_status_declined_by_you", null, null, null, -1L, null)
								: ContactTileBinder.getFormattedText(approved ? "img_status_approved_by_moderator" : "img_status_declined_by_moderator", null, null, adminFullName, -1L, null);
						} else if (!approved) {
							// Declined by system
							descTextValue = new SpannableStringBuilder(textFormatter.lookupString("img_status_declined"));
						}
					}
				}
			}

			// Builds the body text, its links and the optional action button for the image
			// caption.
			textInfo = HistoryTextFactory.buildTextInfo(contact.getName(), contact.isPrivate(), img.getText(), recording, textFormatter);
			infoTextValue = timeString;
			multiline = true;
			showImage = true;
			icon = statusIcon;
		}
		else if (item instanceof DownloadTask) {
			// For alerts, recording holds the entry's incoming flag.
			boolean recording = item.isIncomingMessage();
			DownloadTask alert = (DownloadTask) message;
			int messageState = message.getStatus();
			primaryText = formatter.getSender(message, contact).getText();
			// The flag count is shown only in Channel2 conversations and stays 0 everywhere else.
			votesUpCount = contact instanceof Channel2 ? alert.getFlagCount() : 0;
			String statusIcon = null;
			// Unlike images and places, alert status icons are computed only while the entry is
			// still available on the server.
			if (availableOnServer && messageState != 5) {
				if (messageState != 1 && message.getAttemptCount() < HistoryQueue.getLimitForType(itemType)) {
					if (!recording && !hideNotification) {
						if (messageState == 0) {
							statusIcon = "ic_message_uploading";
						} else if (messageState == 2) {
							statusIcon = "ic_message_sent";
						}
					}
				} else if (!recording) {
					showError = true;
				}
			}
			if (statusIcon == null) {
				icon = !recording ? "ic_message_outgoing" : "ic_message_incoming";
			} else {
				icon = statusIcon;
			}
			String alertText = alert.getText();
			// An empty alert text falls back to the default call alert text. Otherwise the parsed
			// links are stored in locationLinks within the same expression and used to linkify the
			// text.
			dataText = ImageUtils.isEmpty(alertText) ? textFormatter.lookupString("default_call_alert_text")
				: Clickify.linkify(alertText, locationLinks = LinkParser.parse(alert.getText()));
			multiline = true;
			infoTextValue = timeString;
		}
		else if (item instanceof ChannelItem) {
			// Flag 3 chooses between the add and remove wording and icon for this moderation
			// event. The caption is passed as the affected user's name.
			icon = (item.getFlag(3) != 0) ? "ic_block_user" : "ic_unblock_user";
			ChannelUser admin = message.getAuthor();
			// The time argument is the type times 1000, so a type of 30 gives 30000. A type of 0
			// gives 0, and the builder then uses the text without a duration because it tests time
			// > 0.
			descTextValue = buildBlockedHistory(message.getCaption(), admin != null ? admin.getName() : null, message.isIncomingMessage(), (message.getFlag(3) != 0), message.getType() * 1000L);
			infoTextValue = timeString;
		}
		else if (item instanceof FlaggedItem) {
			icon = (item.getFlag(3) != 0) ? "ic_add_moderator" : "ic_remove_moderator";
			ChannelUser admin = message.getAuthor();
			descTextValue = buildModeratorHistory(message.getCaption(), admin != null ? admin.getName() : null, message.isIncomingMessage(), (message.getFlag(3) != 0));
			infoTextValue = timeString;
		}
		else if (item instanceof LargeItem) {
			icon = (item.getFlag(3) != 0) ? "ic_add_administrator" : "ic_remove_administrator";
			ChannelUser admin = message.getAuthor();
			descTextValue = buildAdminHistory(message.getCaption(), admin != null ? admin.getName() : null, message.isIncomingMessage(), (message.getFlag(3) != 0));
			infoTextValue = timeString;
		}
		else if (item instanceof SmallItem) {
			icon = (item.getFlag(3) != 0) ? "ic_trust_user" : "ic_untrust_user";
			ChannelUser admin = message.getAuthor();
			descTextValue = buildTrustHistory(message.getCaption(), admin != null ? admin.getName() : null, message.isIncomingMessage(), (message.getFlag(3) != 0));
			infoTextValue = timeString;
		}
		else if (item instanceof MediaEntry) {
			icon = (item.getFlag(3) != 0) ? "ic_gag_user" : "ic_ungag_user";
			ChannelUser admin = message.getAuthor();
			// Uses the same time rule as blocking: the type times 1000, and 0 selects the wording
			// without a duration.
			descTextValue = buildGaggedHistory(message.getCaption(), admin != null ? admin.getName() : null, message.isIncomingMessage(), (message.getFlag(3) != 0), message.getType() * 1000L);
			infoTextValue = timeString;
		}
		else if (item instanceof LocalMedia) {
			ChannelUser admin = item.getAuthor();
			descTextValue = buildKickedHistory(message.getCaption(), admin != null ? admin.getName() : null, message.isIncomingMessage());
			icon = "ic_kick_user";
			infoTextValue = timeString;
		}
		else if (item instanceof SavedPlace) {
			// Location rows set the pin icon and later show it by setting showPin.
			Icons.setDrawable(pin, "ic_user_list_location");
			boolean recording = message.isIncomingMessage();
			SavedPlace place = (SavedPlace) message;
			int messageState = message.getStatus();
			primaryText = formatter.getSender(message, contact).getText();
			votesUpCount = contact instanceof Channel2 ? place.getFlagCount() : 0;
			String statusIcon = null;
			if (messageState != 5) {
				if (messageState != 1 && message.getAttemptCount() < HistoryQueue.getLimitForType(itemType)) {
					if (!recording && !hideNotification) {
						if (messageState == 0) {
							statusIcon = "ic_message_uploading";
						} else if (messageState == 2) {
							statusIcon = "ic_message_sent";
						}
					}
				} else if (!recording) {
					showError = true;
				}
			}
			if (statusIcon == null) {
				icon = !recording ? "ic_message_outgoing" : "ic_message_incoming";
			} else {
				icon = statusIcon;
			}
			// A named place puts its text in the data line. An unnamed one puts it in the more
			// line, and an empty text falls back to the default location wording in whichever line
			// applies. For example, hasName false with text "" gives a more line with the default
			// wording and no data line.
			boolean hasName = place.hasName();
			String name;
			if (place.hasName()) {
				name = place.getText();
				moreTextValue = null;
			} else {
				moreTextValue = place.getText();
				name = null;
			}
			if (hasName && ImageUtils.isEmpty(name)) {
				dataText = AppState.getLanguageManager().lookupString("send_location_default");
			} else {
				if (!hasName && ImageUtils.isEmpty(moreTextValue)) {
					moreTextValue = AppState.getLanguageManager().lookupString("send_location_default");
				}
				dataText = name;
			}
			multiline = true;
			showPin = true;
			infoTextValue = timeString;
		}
		else if (item instanceof MessageHistoryEntry) {
			MessageHistoryEntry invite = (MessageHistoryEntry) item;
			// Joined invitations get the accept icon and all others the decline icon. The invited
			// users come from the display-name provider.
			icon = invite.isJoined() ? "ic_accept_contact" : "ic_decline_contact";
			ChannelUser user = message.getAuthor();
			List<NamedItem> users = formatter.getInvitedUsers(invite);
			descTextValue = buildInvitedHistory(user != null ? user.getName() : null, users, message.isIncomingMessage(), invite.isJoined());
			infoTextValue = timeString;
		}
		else if (item instanceof TitledItem) {
			ChannelUser admin = item.getAuthor();
			descTextValue = buildRenameHistory(admin != null ? admin.getName() : null, ((TitledItem) message).getLabel(), message.isIncomingMessage());
			icon = "ic_rename_adhoc";
			infoTextValue = timeString;
		}
		else if (item instanceof SavedTrack) {
			boolean recording = item.isIncomingMessage();
			SavedTrack track = (SavedTrack) message;
			// Binding a track row also marks its text as seen through the client, so redrawing the
			// row has that side effect.
			client.markTextSeen(contact, track);
			int messageState = message.getStatus();
			primaryText = formatter.getSender(message, contact).getText();
			votesUpCount = contact instanceof Channel2 ? track.getFlagCount() : 0;
			if (canVote) {
				votesCount = message.getVotesUp();
				votesMore = message.getVotesDown();
			}
			String statusIcon = null;
			if (messageState != 5) {
				if (messageState != 1 && message.getAttemptCount() < HistoryQueue.getLimitForType(itemType)) {
					if (!recording && !hideNotification) {
						if (messageState == 0) {
							statusIcon = "ic_message_uploading";
						} else if (messageState == 2) {
							statusIcon = "ic_message_sent";
						}
					}
				} else if (!recording) {
					showError = true;
				}
			}
			if (statusIcon == null) {
				icon = !recording ? "ic_message_outgoing" : "ic_message_incoming";
			} else {
				icon = statusIcon;
			}
			textInfo = HistoryTextFactory.buildTextInfo(contact.getName(), contact.isPrivate(), track.getText(), recording, textFormatter);
			multiline = true;
			infoTextValue = timeString;
		}
		else {
			infoTextValue = timeString;
			if (item instanceof CallRecordEntry) {
				icon = item.isIncomingMessage() ? "ic_message_incoming" : "ic_message_outgoing";
				ChannelUser admin = message.getAuthor();
				labelTextValue = ContactTileBinder.formatRequestHistory(admin != null ? admin.getName() : null, ((CallRecordEntry) message).getRequestStatus(), message.isIncomingMessage(), ((CallRecordEntry) message).getRequestResult());
				iconTint = redIconTint;
			} else {
				if (item instanceof ContactHistoryEntry) {
					labelTextValue = ContactTileBinder.formatSystemText(item.getSystemText());
				} else if (item instanceof CallHistoryEntry) {
					CallQueue calls;
					if (contact instanceof CallChannel) {
						calls = ((CallChannel) contact).getCallStore();
					} else {
						calls = null;
					}
					Call call = null;
					// Locks the call store while iterating so the search sees a consistent list,
					// and takes the first call whose id equals this entry's call id.
					if (calls != null) synchronized (calls) {
						Iterator<Call> iterator = calls.iterator();
						while (iterator.hasNext()) {
							Call candidate = iterator.next();
							if (matchesUser(this, candidate)) {
								call = candidate;
								break;
							}
						}
					}
					// Status 1 on the matched call is passed on as the free-agents flag; with no
					// match it is false.
					boolean hasFreeAgents = (call != null) && (call.getStatus() == 1);
					// item type of a finished call
					if (itemType == 524288) {
						primaryText = formatter.getCallTitle(message).getText();
						long duration = message.getCallDuration();
						// A positive duration picks the started-and-ended text and passes the
						// duration. Otherwise, and for calls of any other type, the started text
						// is used with -1 as the duration.
						infoTextValue = ContactTileBinder.getHistoryText(duration > 0L ? "history_call_started_and_ended" : "history_call_started", message.getTimestamp(), duration, false, hasFreeAgents);
					} else {
						primaryText = formatter.getCallTitle(message).getText();
						infoTextValue = ContactTileBinder.getHistoryText("history_call_started", message.getTimestamp(), -1L, true, hasFreeAgents);
					}
				}
				icon = null;
			}
		}

		CharSequence bodyText;
		// Only image and track rows have text info; for all others the body view is hidden.
		if (textInfo != null) {
			bodyText = textInfo.getText();
			locationLinks = textInfo.getLinks();
		} else {
			bodyText = null;
		}
		// Runs before bindProfileImageView so that overrideContact, which getContact and
		// shouldShowIcon read, already matches this entry. The click target is the thumbnail
		// parent when the layout has one.
		bindProfileClick((profileImageParent != null) ? profileImageParent : profileImage);
		bindProfileImageView(view, profileImage, aero, prevUsed, client,
				AppState.getConfig().getDisplayOption().getValue(), headerText);

		// In aero mode the info area shows the error or the status icon, with the error winning.
		// Otherwise the info area shows only the error, and the status icon is drawn over the
		// profile picture.
		if (aero) {
			infoExtra.setVisibility((showError || (icon != null)) ? View.VISIBLE : View.GONE);
			Icons.setDrawableForStyle(infoExtra, (showError ? "ic_error" : icon), (showError ? redIconTint : iconTint));
		} else {
			infoExtra.setVisibility(showError ? View.VISIBLE : View.GONE);
			Icons.setDrawableForStyle(infoExtra, (showError ? "ic_error" : null), redIconTint);
			Icons.setDrawableForStyle(profileImage, icon, iconTint);
		}

		// Empty text is still set when hiding, so a recycled view never keeps the previous row's
		// text.
		nameText.setText((primaryText == null) ? "" : primaryText.subSequence(0, primaryText.length()));
		nameText.setVisibility((primaryText != null) ? View.VISIBLE : View.GONE);

		labelText.setText((labelTextValue == null) ? "" : labelTextValue.subSequence(0, labelTextValue.length()));
		labelText.setVisibility((labelTextValue != null) ? View.VISIBLE : View.GONE);

		descText.setText((descTextValue == null) ? "" : descTextValue.subSequence(0, descTextValue.length()));
		descText.setVisibility((descTextValue != null) ? View.VISIBLE : View.GONE);

		nameMore.setText((nameMoreValue == null) ? "" : nameMoreValue);
		nameMore.setVisibility((nameMoreValue != null) ? View.VISIBLE : View.GONE);

		text.setText((bodyText == null) ? "" : bodyText);
		text.setVisibility((bodyText != null) ? View.VISIBLE : View.GONE);

		// Multiline rows allow up to 100 lines without ellipsis. Single-line rows cut at the end
		// with an ellipsis.
		text.setMaxLines(multiline ? 100 : 1);
		text.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
		data.setText((dataText == null) ? "" : dataText);
		data.setVisibility((dataText != null) ? View.VISIBLE : View.GONE);

		data.setMaxLines(multiline ? 100 : 1);
		data.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
		moreText.setText((moreTextValue == null) ? "" : moreTextValue);
		moreText.setVisibility((moreTextValue != null) ? View.VISIBLE : View.GONE);
		moreText.setMaxLines(multiline ? 100 : 1);
		moreText.setEllipsize(multiline ? null : TextUtils.TruncateAt.END);
		infoText.setText(infoTextValue);

		if (view instanceof LinearLayoutEx) {
			LinearLayoutEx history = (LinearLayoutEx)view;
			// The red unread marker appears only for audio, image or location rows that are unread
			// and not downloading or failed.
			history.setTopRightDrawable((isAudio || showImage || showPin) && !message.isRead() && !downloading && !failed
				? Icons.getDrawableForStyle("contact_notification", redIconTint)
				: null);
		}

		pictureView.setVisibility(showImage ? View.VISIBLE : View.GONE);
		if (!showImage) {
			pictureView.reset();
			pictureParent.setContentDescription("");
		}
		pin.setVisibility(showPin ? View.VISIBLE : View.GONE);
		// Counts are formatted for the default locale, and a count of 0 hides its view.
		votesUp.setVisibility((votesCount > 0) ? View.VISIBLE : View.GONE);
		if (votesCount > 0) {
			Icons.setTextDrawableForSize(votesUp, "ic_thumb_up", IconTint.GREEN, ContactTileBinder.getListItemTextSize());
			votesUp.setText(NumberFormat.getInstance().format(votesCount));
		}
		votesDown.setVisibility((votesMore > 0) ? View.VISIBLE : View.GONE);
		if (votesMore > 0) {
			Icons.setTextDrawableForSize(votesDown, "ic_thumb_down", redIconTint, ContactTileBinder.getListItemTextSize());
			votesDown.setText(NumberFormat.getInstance().format(votesMore));
		}
		// The flag icon and count appear only for a positive flag count, which only Channel2 rows
		// can have.
		infoMore.setVisibility((votesUpCount > 0) ? View.VISIBLE : View.GONE);
		infoMore.setCompoundDrawables(((votesUpCount > 0) ? ContactTileBinder.getFlagIconDrawable() : null), null, null, null);
		if (votesUpCount > 0)
			infoMore.setText(NumberFormat.getInstance().format(votesUpCount));

		// The button is shown only when the text info supplies button text. The click handler
		// captures the action and URL read at this bind.
		String buttonText = textInfo != null ? textInfo.getButtonText() : null;
		HistoryButtonAction buttonAction = textInfo != null ? textInfo.getButtonType() : null;
		String buttonActionUrl = textInfo != null ? textInfo.getButtonUrl() : null;
		button.setOnClickListener((buttonText == null) ? null : v -> onActionClick(this, buttonAction, buttonActionUrl));
		button.setVisibility((buttonText != null) ? View.VISIBLE : View.GONE);
		button.setEnabled(textInfo != null && textInfo.getButtonEnabled());
		button.setText(buttonText);
		button.setFocusable(false);

		pictureParent.setVisibility(showImage ? View.VISIBLE : View.GONE);

		// Reapplies the stored selection and the current list mode, since both depend on views
		// this bind may have reused.
		setChecked(checked, view);
		setMode(getMode(), view);
		return view;
	}

	@Override
	public final boolean isEnabled() {
		return true;
	}

	@Override
	public final boolean matches(@Nullable ModeListItem item) {
		if (!(item instanceof HistoryItem))
			return false;
		BaseItem t = message;
		if (t != null) {
			BaseItem v = ((HistoryItem)item).message;
			return (v != null) && t.hasId(v.getId());
		}
		return false;
	}

	/**
	 * Returns an empty string when there is no entry, so callers never receive null from this
	 * method.
	 */
	public final String getMessageId() {
		BaseItem m = message;
		return (m != null) ? m.getId() : "";
	}

	public final boolean isChecked() {
		return checked;
	}

	@Override
	public final void setMode(@NonNull HistoryButtonType mode, View view) {
		HistoryButtonType none = HistoryButtonType.NONE;
		super.setMode(mode, view);
		if (view == null)
			return;

		SeekBar seek = (SeekBar)view.findViewById(R.id.seek);
		TextView infoMore = (TextView)view.findViewById(R.id.info_more);

		// Playback controls apply only to audio entries.
		boolean isAudio = message instanceof BaseDownloadTask;
		boolean downloading = (message != null) && (message.getAssetStatus() == 1);
		boolean failed = (message != null) && (message.getAssetStatus() == 3);
		boolean active = false;
		boolean radioActive = false;
		boolean live = false;
		// Asks the listener whether the audio can be played, then whether it can be called. The
		// seek bar is tagged with the entry before bindSeekBar, so the listener can read which
		// entry it drives.
		if (isAudio) {
			active = listener.isMessageable(message);
			if (active) {
				radioActive = listener.isCallable(message);
				live = (message instanceof BaseDownloadTask) && message.isLive();
				if (seek != null) {
					seek.setTag(message);
					listener.bindSeekBar(seek, infoMore);
				}
			}
		}
		// Inactive rows drop the tag so a recycled seek bar no longer points at an old entry. Live
		// audio keeps the bar hidden even while active.
		if (seek != null) {
			if (!active)
				seek.setTag(null);
			seek.setVisibility(active && !live ? View.VISIBLE : View.GONE);
		}
		if (infoMore != null)
			infoMore.setSelected(radioActive);

		// Active audio rows get the theme's view background; all others have none.
		view.setBackgroundDrawable(active ? UiUtils.getThemeDrawable(view.getContext(), R.attr.viewBackground) : null);

		SlidingLinearLayout checkParent = (SlidingLinearLayout)view.findViewById(R.id.check_parent);
		View thumbParent = view.findViewById(R.id.thumbnail_parent);
		if (thumbParent != null) {
			// The thumbnail is clickable only outside selection modes, and only when
			// bindProfileClick left a listener on it.
			thumbParent.setClickable((mode == none) && thumbParent.hasOnClickListeners());
		}
		if (checkParent != null) {
			// In any selection mode the check is hidden for rows that cannot be selected.
			// INVISIBLE rather than GONE keeps the row layout aligned.
			if (mode != none) {
				// only finished audio messages can be shared
				boolean allowChecking = mode == HistoryButtonType.DELETE
					|| (mode == HistoryButtonType.SHARE && (message instanceof BaseDownloadTask) && !downloading && !failed);
				View check = checkParent.findViewById(R.id.check);
				check.setVisibility(allowChecking ? View.VISIBLE : View.INVISIBLE);
			}
			// Slides the check column in for any mode other than NONE and out for NONE.
			checkParent.animateShow(mode != none, false, null);
		}
	}

	@Override
	protected final ProfileImageView findProfileImage(View view) {
		return view.findViewById(R.id.thumbnail);
	}

	@Override
	protected final boolean isSingleIconMode() {
		return factory.isRecentlyCalled();
	}

	@Override
	protected final boolean shouldShowIcon(boolean iconMode) {
		boolean displayIcon = iconMode ||
			((overrideContact != null) && (overrideContact.getPeer() != null) && overrideContact.getPeer().isDirty());
		return displayIcon;
	}

	@Override
	protected final Contact getContact() {
		ChatUser user = overrideContact;
		return (user != null) ? user : contact;
	}

	/**
	 * Decides whose profile the picture opens. Outgoing entries use the signed-in account id.
	 * Incoming entries use the author's name, falling back to the sender name or to a lone invited
	 * user depending on the type. Moderation events use the target name. For example, an incoming
	 * alert outside a Channel2 conversation uses the sender name even when an author is present.
	 */
	protected final void bindProfileClick(View profileImageParent) {
		Contact c = contact;
		BaseItem t = message;
		View.OnClickListener onClickListener = null;
		overrideContact = null;

		SessionManager client = AppState.getClient();
		// With no client, the method returns before touching the view, so the view keeps whatever
		// click settings it already had.
		if (client == null)
			return;

		boolean canClickOnProfile;
		String toDescription;

		if ((c != null) && (t != null)) {
			canClickOnProfile = true;
			String effectiveId;
			if (t instanceof CachedItem) {
				effectiveId = client.getAccountId();
			} else if (t instanceof RemoteMedia) {
				if (t.isIncomingMessage()) {
					ChannelUser u = t.getAuthor();
					if (u != null) {
						effectiveId = u.getName();
					} else {
						effectiveId = t.getSenderName();
					}
				} else {
					effectiveId = client.getAccountId();
				}
			} else if (t instanceof DownloadTask) {
				if (t.isIncomingMessage()) {
					ChannelUser u;
					if ((c instanceof Channel2) && (u = t.getAuthor()) != null) {
						effectiveId = u.getName();
					} else {
						effectiveId = null;
					}
					if (effectiveId == null) {
						effectiveId = t.getSenderName();
					}
				} else {
					effectiveId = client.getAccountId();
				}
			} else if ((t instanceof LargeItem) || (t instanceof FlaggedItem) || (t instanceof SmallItem)
					|| (t instanceof ChannelItem) || (t instanceof MediaEntry) || (t instanceof LocalMedia)) {
				effectiveId = t.getTargetName();
				canClickOnProfile = !ImageUtils.isEmpty(effectiveId);
			} else if (t instanceof SavedPlace) {
				if (t.isIncomingMessage()) {
					ChannelUser u = t.getAuthor();
					if (u != null) {
						effectiveId = u.getName();
					} else {
						effectiveId = t.getSenderName();
					}
				} else {
					effectiveId = client.getAccountId();
				}
			} else if ((t instanceof MessageHistoryEntry) || (t instanceof TitledItem)) {
				if (t.isIncomingMessage()) {
					ChannelUser u = t.getAuthor();
					if (u != null) {
						effectiveId = u.getName();
					} else {
						String[] ids;
						// a single invited user stands for the invitation
						if ((t instanceof MessageHistoryEntry) && (ids = ((MessageHistoryEntry) t).getUserNames()) != null && (ids.length == 1))
							effectiveId = ids[0];
						else
							effectiveId = null;
					}
				} else {
					effectiveId = client.getAccountId();
				}
			} else if (t instanceof SavedTrack) {
				if (t.isIncomingMessage()) {
					ChannelUser u;
					if ((c instanceof Channel2) && (u = t.getAuthor()) != null) {
						effectiveId = u.getName();
					} else {
						effectiveId = null;
					}
					if (effectiveId == null) {
						effectiveId = t.getSenderName();
					}
				} else {
					effectiveId = client.getAccountId();
				}
			} else if (t instanceof CallRecordEntry) {
				if (t.isIncomingMessage()) {
					ChannelUser u;
					if ((c instanceof Channel2) && (u = t.getAuthor()) != null) {
						effectiveId = u.getName();
					} else {
						effectiveId = null;
					}
					if (effectiveId == null) {
						effectiveId = t.getSenderName();
					}
				} else {
					effectiveId = client.getAccountId();
				}
			} else if (t instanceof CallHistoryEntry) {
				if (t.isIncomingMessage()) {
					ChannelUser u = t.getAuthor();
					if (u != null) {
						effectiveId = u.getName();
					} else {
						effectiveId = null;
					}
				} else {
					effectiveId = client.getAccountId();
				}
				// Call entries are clickable only when an id was found, so an incoming call
				// without an author gets no click.
				canClickOnProfile = !ImageUtils.isEmpty(effectiveId);
			} else {
				effectiveId = null;
				canClickOnProfile = false;
			}

			// The click listener is set even when the id is empty, but a contact is resolved only
			// for a non-empty id. An empty id leaves overrideContact null, so the conversation
			// contact is used.
			if (canClickOnProfile) {
				if (!ImageUtils.isEmpty(effectiveId))
					overrideContact = ContactTileBinder.getOrCreateContact(effectiveId);
				String profileId = effectiveId;
				onClickListener = v -> onProfileClick(this, c, profileId, t);
				toDescription = AppState.getLanguageManager().lookupString("details_profile");
			} else {
				toDescription = null;
			}
		} else {
			toDescription = null;
			canClickOnProfile = false;
		}

		// Applied on every path, so a row that cannot be clicked clears the listener and
		// description left from an earlier bind.
		profileImageParent.setOnClickListener(onClickListener);
		profileImageParent.setFocusable(false);
		profileImageParent.setClickable(canClickOnProfile);
		profileImageParent.setContentDescription(toDescription);
	}

	/**
	 * Stores the state even without a view, so the next createView applies it through its final
	 * setChecked call.
	 */
	public final void setChecked(boolean checked, View view) {
		this.checked = checked;
		if (view != null) {
			CheckBox check = (CheckBox)view.findViewById(R.id.check);
			if (check != null)
				check.setChecked(this.checked);
		}
	}

	/**
	 * Reflects only the most recent createView and is null when that bind found no links.
	 */
	protected final List<ParsedLink> getLocationLinks() {
		return locationLinks;
	}

	/**
	 * May be null, as matches and getMessageId allow.
	 */
	public final BaseItem getMessage() {
		return message;
	}
	
	/**
	 * Picks the text key from direction, join state, whether an actor is known and the number of
	 * users. For example, incoming, added, with actor "x" and two users gives
	 * history_adhoc_users_invited_by_user. When added is true but the user list is null, the keys
	 * without a user list are used. A not-added incoming entry uses the left keys, and any
	 * outgoing entry uses the by-you keys.
	 */
	public static SpannableStringBuilder buildInvitedHistory(String actor, List<NamedItem> users, boolean incoming, boolean added) {
		if (incoming) {
			if (added) {
				if (actor != null) {
					if (users == null)
						return ContactTileBinder.getFormattedText("history_adhoc_invited_by_user", null, null, actor, -1L, null);
					return ContactTileBinder.getFormattedText((users.size() == 1) ? "history_adhoc_user_invited_by_user" : "history_adhoc_users_invited_by_user", null, users, actor, -1L, null);
				}
				if (users == null)
					return ContactTileBinder.getFormattedText("history_adhoc_invited", null, null, null, -1L, null);
				return ContactTileBinder.getFormattedText((users.size() == 1) ? "history_adhoc_user_invited" : "history_adhoc_users_invited", null, users, null, -1L, null);
			}
			return ContactTileBinder.getFormattedText((users.size() == 1) ? "history_adhoc_user_left" : "history_adhoc_users_left", null, users, null, -1L, null);
		}
		return ContactTileBinder.getFormattedText((users.size() == 1) ? "history_adhoc_user_invited_by_you" : "history_adhoc_users_invited_by_you", null, users, null, -1L, null);
	}
	
	/**
	 * An empty name means the name was reset, and a non-empty one is passed in as the new name.
	 * Incoming entries pick the by-user wording when an actor is known, and outgoing entries
	 * always use the by-you wording.
	 */
	public static SpannableStringBuilder buildRenameHistory(String actor, String name, boolean incoming) {
		if (incoming) {
			if (ImageUtils.isEmpty(name))
				return actor == null
					? ContactTileBinder.getFormattedText("history_adhoc_name_reset", null, null, null, -1L, null)
					: ContactTileBinder.getFormattedText("history_adhoc_name_reset_by_user", null, null, actor, -1L, null);
			return actor == null
				? ContactTileBinder.getFormattedText("history_adhoc_renamed", null, null, null, -1L, name)
				: ContactTileBinder.getFormattedText("history_adhoc_renamed_by_user", null, null, actor, -1L, name);
		} else {
			return ImageUtils.isEmpty(name)
				? ContactTileBinder.getFormattedText("history_adhoc_name_reset_by_you", null, null, null, -1L, null)
				: ContactTileBinder.getFormattedText("history_adhoc_renamed_by_you", null, null, null, -1L, name);
		}
	}
	
	/**
	 * Only the exact lower-case string "camera" counts; null and any other value return false.
	 */
	public static boolean isCameraSource(String source) {
		return (source != null) && source.equals("camera");
	}

	/**
	 * Incoming events about the signed-in account use first-person texts. Names are compared with
	 * ContactNames.namesEqual.
	 */
	public static SpannableStringBuilder buildAdminHistory(String user, String admin, boolean incoming, boolean add) {
		if (incoming) {
			// Throws NullPointerException when no application instance is set, before the
			// signed-in account id is read.
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
			// When the event is about the signed-in account, the first-person text is used; a
			// removal then never names the admin.
			if (ContactNames.namesEqual(ClientHolder.getClient().getAccountId(), user)) {
				if (add)
					return admin != null
						? ContactTileBinder.getFormattedText("history_admin_add_by", null, null, admin, -1L, null)
						: ContactTileBinder.getFormattedText("history_admin_add", null, null, null, -1L, null);
				return ContactTileBinder.getFormattedText("history_admin_rem", null, null, null, -1L, null);
			}
			if (add)
				return admin != null
					? ContactTileBinder.getFormattedText("history_user_admin_add_by", user, null, admin, -1L, null)
					: ContactTileBinder.getFormattedText("history_user_admin_add", user, null, null, -1L, null);
			return admin != null
				? ContactTileBinder.getFormattedText("history_user_admin_rem_by", user, null, admin, -1L, null)
				: ContactTileBinder.getFormattedText("history_user_admin_rem", user, null, null, -1L, null);
		}
		return (add)
			? ContactTileBinder.getFormattedText("history_user_admin_add_you", user, null, null, -1L, null)
			: ContactTileBinder.getFormattedText("history_user_admin_rem_you", user, null, null, -1L, null);
	}
	
	/**
	 * Returns null when the signed-in account is unblocked, and createView then hides the
	 * description line. A positive time picks the duration keys and passes the time; 0 or less
	 * uses the plain keys with -1.
	 */
	public static SpannableStringBuilder buildBlockedHistory(String user, String admin, boolean incoming, boolean add, long time) {
		if (incoming) {
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
			// The account match is checked first, so an event about yourself never uses the keys
			// that name another user.
			if (ContactNames.namesEqual(ClientHolder.getClient().getAccountId(), user)) {
				if (add)
					return time > 0L
						? ContactTileBinder.getFormattedText("history_blocked_duration", null, null, null, time, null)
						: ContactTileBinder.getFormattedText("history_blocked", null, null, null, -1L, null);
				return null;
			}
			if (add) {
				if (admin != null)
					return time > 0L
						? ContactTileBinder.getFormattedText("history_user_blocked_by_moderator_duration", user, null, admin, time, null)
						: ContactTileBinder.getFormattedText("history_user_blocked_by_moderator", user, null, admin, -1L, null);
				return time > 0L
					? ContactTileBinder.getFormattedText("history_user_blocked_duration", user, null, null, time, null)
					: ContactTileBinder.getFormattedText("history_user_blocked", user, null, null, -1L, null);
			}
			return admin != null
				? ContactTileBinder.getFormattedText("history_user_unblocked_by_moderator", user, null, admin, -1L, null)
				: ContactTileBinder.getFormattedText("history_user_unblocked", user, null, null, -1L, null);
		}
		return (add)
			? (time > 0L ? ContactTileBinder.getFormattedText("history_user_blocked_by_you_duration", user, null, null, time, null) : ContactTileBinder.getFormattedText("history_user_blocked_by_you", user, null, null, -1L, null))
			: ContactTileBinder.getFormattedText("history_user_unblocked_by_you", user, null, null, -1L, null);
	}
	
	/**
	 * Follows the same rules as blocking, except that the signed-in account's own un-gag still has
	 * a text, naming the admin when one is known.
	 */
	public static SpannableStringBuilder buildGaggedHistory(String user, String admin, boolean incoming, boolean add, long time) {
		if (incoming) {
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
			if (ContactNames.namesEqual(ClientHolder.getClient().getAccountId(), user)) {
				if (add)
					return time > 0L
						? ContactTileBinder.getFormattedText("history_gagged_duration", null, null, null, time, null)
						: ContactTileBinder.getFormattedText("history_gagged", null, null, null, -1L, null);
				return admin != null
					? ContactTileBinder.getFormattedText("history_ungagged_by", null, null, admin, -1L, null)
					: ContactTileBinder.getFormattedText("history_ungagged", null, null, null, -1L, null);
			}
			if (add) {
				if (admin != null)
					return time > 0L
						? ContactTileBinder.getFormattedText("history_user_gagged_by_moderator_duration", user, null, admin, time, null)
						: ContactTileBinder.getFormattedText("history_user_gagged_by_moderator", user, null, admin, -1L, null);
				return time > 0L
					? ContactTileBinder.getFormattedText("history_user_gagged_duration", user, null, null, time, null)
					: ContactTileBinder.getFormattedText("history_user_gagged", user, null, null, -1L, null);
			}
			return admin != null
				? ContactTileBinder.getFormattedText("history_user_ungagged_by_moderator", user, null, admin, -1L, null)
				: ContactTileBinder.getFormattedText("history_user_ungagged", user, null, null, -1L, null);
		}
		return (add)
			? (time > 0L ? ContactTileBinder.getFormattedText("history_user_gagged_by_you_duration", user, null, null, time, null) : ContactTileBinder.getFormattedText("history_user_gagged_by_you", user, null, null, -1L, null))
			: ContactTileBinder.getFormattedText("history_user_ungagged_by_you", user, null, null, -1L, null);
	}
	
	/**
	 * Kicking has no add or remove variants. Incoming texts name the moderator only when one is
	 * known, and the signed-in account's own kick uses the first-person text.
	 */
	public static SpannableStringBuilder buildKickedHistory(String user, String admin, boolean incoming) {
		if (incoming) {
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
			if (ContactNames.namesEqual(ClientHolder.getClient().getAccountId(), user))
				return ContactTileBinder.getFormattedText("history_kicked", null, null, null, -1L, null);
			return admin != null
				? ContactTileBinder.getFormattedText("history_user_kicked_by_moderator", user, null, admin, -1L, null)
				: ContactTileBinder.getFormattedText("history_user_kicked", user, null, null, -1L, null);
		}
		return ContactTileBinder.getFormattedText("history_user_kicked_by_you", user, null, null, -1L, null);
	}
	
	/**
	 * Uses the same structure as buildAdminHistory, with the moderator keys.
	 */
	public static SpannableStringBuilder buildModeratorHistory(String user, String admin, boolean incoming, boolean add) {
		if (incoming) {
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
			if (ContactNames.namesEqual(ClientHolder.getClient().getAccountId(), user)) {
				if (add)
					return admin != null
						? ContactTileBinder.getFormattedText("history_mod_add_by", null, null, admin, -1L, null)
						: ContactTileBinder.getFormattedText("history_mod_add", null, null, null, -1L, null);
				return ContactTileBinder.getFormattedText("history_mod_rem", null, null, null, -1L, null);
			}
			if (add)
				return admin != null
					? ContactTileBinder.getFormattedText("history_user_mod_add_by", user, null, admin, -1L, null)
					: ContactTileBinder.getFormattedText("history_user_mod_add", user, null, null, -1L, null);
			return admin != null
				? ContactTileBinder.getFormattedText("history_user_mod_rem_by", user, null, admin, -1L, null)
				: ContactTileBinder.getFormattedText("history_user_mod_rem", user, null, null, -1L, null);
		}
		return (add)
			? ContactTileBinder.getFormattedText("history_user_mod_add_you", user, null, null, -1L, null)
			: ContactTileBinder.getFormattedText("history_user_mod_rem_you", user, null, null, -1L, null);
	}
	
	/**
	 * Uses the same structure as buildAdminHistory, with the trust keys and the _mod wording for
	 * the acting admin.
	 */
	public static SpannableStringBuilder buildTrustHistory(String user, String admin, boolean incoming, boolean add) {
		if (incoming) {
			Objects.requireNonNull(SeldezoBaseApplication.getInstance());
			if (ContactNames.namesEqual(ClientHolder.getClient().getAccountId(), user)) {
				if (add)
					return admin != null
						? ContactTileBinder.getFormattedText("history_trust_add_mod", null, null, admin, -1L, null)
						: ContactTileBinder.getFormattedText("history_trust_add", null, null, null, -1L, null);
				return ContactTileBinder.getFormattedText("history_trust_rem", null, null, null, -1L, null);
			}
			if (add)
				return admin != null
					? ContactTileBinder.getFormattedText("history_user_trust_add_mod", user, null, admin, -1L, null)
					: ContactTileBinder.getFormattedText("history_user_trust_add", user, null, null, -1L, null);
			return admin != null
				? ContactTileBinder.getFormattedText("history_user_trust_rem_mod", user, null, admin, -1L, null)
				: ContactTileBinder.getFormattedText("history_user_trust_rem", user, null, null, -1L, null);
		}
		return (add)
			? ContactTileBinder.getFormattedText("history_user_trust_add_you", user, null, null, -1L, null)
			: ContactTileBinder.getFormattedText("history_user_trust_rem_you", user, null, null, -1L, null);
	}

	/**
	 * Rows, strings and entries are keys and are compared by lower-cased id; a missing id counts
	 * as empty. Any key sorts after null or any other object, and two non-keys are equal. For
	 * example, compare("abc", null) returns 1, and a row with id "B" against the string "a"
	 * compares "b" with "a" and is positive.
	 */
	public static BaseComparator getNameComparator() {
		BaseComparator res = nameComparator;
		if (res == null) {
			res = new BaseComparator() {
				@Override
				public final int compare(Object lhs, Object rhs) {
					String lhsId = "";
					boolean lhsIsTrue = false;
					if (lhs != null) {
						if (lhs instanceof HistoryItem) {
							HistoryItem li = (HistoryItem)lhs;
							lhsId = li.getMessageId();
							lhsIsTrue = true;
							if (lhsId == null)
								lhsId = "";
						}
						else if (lhs instanceof String) {
							lhsId = (String)lhs;
							lhsIsTrue = true;
						}
						else if (lhs instanceof BaseItem) {
							BaseItem bi = (BaseItem)lhs;
							lhsId = bi.getId();
							lhsIsTrue = true;
						}
					}
					else
						lhsId = "";
					String rhsId = "";
					boolean rhsIsTrue = false;
					if (rhs != null) {
						if (rhs instanceof HistoryItem) {
							HistoryItem ri = (HistoryItem)rhs;
							rhsId = ri.getMessageId();
							rhsIsTrue = true;
							if (rhsId == null)
								rhsId = "";
						}
						else if (rhs instanceof String) {
							rhsId = (String)rhs;
							rhsIsTrue = true;
						}
						else if (rhs instanceof BaseItem) {
							BaseItem bi = (BaseItem)rhs;
							rhsId = bi.getId();
							rhsIsTrue = true;
						}
					}
					else
						rhsId = "";
					// When only one side is a key, the key side is the greater, whichever argument
					// it is.
					if (lhsIsTrue == rhsIsTrue) {
						if (lhsIsTrue)
							return ImageUtils.toLowerCaseChars(lhsId == null ? "" : lhsId).compareTo(ImageUtils.toLowerCaseChars(rhsId == null ? "" : rhsId));
						return 0;
					}
					return lhsIsTrue ? 1 : -1;
				}
			};
			nameComparator = res;
		}
		return res;
	}

	/**
	 * True when the call's id and the entry's call id are equal under ==. The result is boxed, and
	 * createView uses the first call for which it holds.
	 */
	public static Boolean matchesUser(HistoryItem historyItem, Call call) {
		return call.getId() == historyItem.message.getCallId();
	}
}
