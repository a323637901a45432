package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.channel.Channel2;
import app.channel.ChatEntry;
import app.chat.AbuseReporter;
import app.chat.AppServices;
import app.chat.ImageReviewTask;
import app.chat.Log2;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.contacts.model.ContactNames;
import app.core.BaseTask;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.core2.ImageUtils;
import events.Event;
import app.history2.BaseItem;
import app.history2.ConnectedObserver;
import app.history2.HistoryQueue;
import app.history2.ItemRunnable;
import app.history2.MediaPage;
import app.history2.RemoteMedia;
import app.icons.DrawableProvider;
import app.icons.FileNode;
import app.language.TextFormatter;
import app.messages.ChatItem;
import app.messages.RecentsManager;
import app.profile2.TaskQueue;
import app.request.BinaryPayload;
import app.request.RecipientSet;
import app.request.ItemGroup;
import app.request.LoginRequest;
import app.request.UploadPayload;
import app.settings2.SettingEntry;
import app.ui.AppGlobals;
import app.ui.PermissionHelper;
import app.util2.BooleanHolder;
import app.util2.Counter;
import app.util2.StringHolder;

import com.ibnux.banten.R;
import com.seldezo.ui.viewpager.ViewPagerVertical;
import com.seldezo.ui.viewpager.ViewPagerVerticalEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-screen vertical pager over a contact's image history, or over a single recents image when
 * no history is available. Page position p shows adapter item items.get(size - p - 1), so
 * positions run in reverse of list order throughout this class.
 */
@SuppressLint("Registered")
public class GalleryActivity extends SeldezoActivity implements GalleryImageView.Listener, View.OnClickListener, ImageReviewTask.ImageReviewListener {

	// --------------------------------------------------------------------------
	// region Flags

	public static final int NO_FLAGS = 0;

	// --------------------------------------------------------------------------
	// region Public Events

	@Override
	public final void onImageError(GalleryImageView galleryImageView, String imageId) {
		SessionManager session = AppState.getClient();
		// Any missing piece makes this a no-op; the event can arrive after the page has been
		// recycled or the activity torn down.
		if ((session == null) || (pager == null) || (galleryImageView == null) || (imageId == null)) {
			return;
		}
		ViewParent parent = galleryImageView.getParent();
		if (!(parent instanceof View)) {
			return;
		}
		View page = (View)parent;
		Object tag = page.getTag();
		if (!(tag instanceof ImageMessageRow)) {
			return;
		}
		// Only the current page can turn on the info overlay and mark its image read; other pages
		// only get their header refreshed below.
		if (parent == currentPageLayout) {
			ImageMessageRow holder = (ImageMessageRow)tag;
			ChatItem chatItem = holder.getHistoryItem();
			if (chatItem != null) {
				if (imageId.equals(chatItem.getHid())) {
					setInfoVisible(true);
				}
			} else {
				RemoteMedia media = holder.getMessage();
				if ((media != null) && imageId.equals(media.getId())) {
					setInfoVisible(true);
					if (!media.isRead()) {
						View current = currentPageLayout;
						markImageRead(current, (GalleryImageView)current.findViewById(R.id.info_icon), media,
							session.getHistory());
					}
				}
			}
		}
		((ImageMessageRow)tag).bindContact(page);
	}

	@Override
	public final void onImageDeactivated(GalleryImageView galleryImageView) {
		// Zooming out reapplies gallery changes that updateGallery skipped while zoomed.
		// jumpToLast is false so the user stays on this page.
		isZoomed = false;
		overlaysShown = false;
		setOverlaysVisible(true, isStarted());
		updateGallery(false);
	}

	@Override
	public final void onImageActivated(GalleryImageView galleryImageView) {
		// Overlays are hidden while zoomed; a tap can bring them back, which sets overlaysShown.
		isZoomed = true;
		overlaysShown = false;
		setOverlaysVisible(false, isStarted());
	}

	@Override
	public final void onImageStateUpdated(GalleryImageView galleryImageView) {
		// Panning a zoomed image hides overlays that a tap brought up; unzoomed moves leave them
		// alone.
		if (isZoomed && overlaysShown) {
			overlaysShown = false;
			setOverlaysVisible(false, true);
		}
	}

	@Override
	public final void onImageTapped(GalleryImageView galleryImageView) {
		ViewGroup group = currentPageLayout;
		if (group == null) {
			return;
		}
		// Toggle the overlays depending on whether the info overlay is currently shown
		overlaysShown = !((1 < group.getChildCount()) && (group.getChildAt(1).getVisibility() == View.VISIBLE));
		setOverlaysVisible(overlaysShown, true);
	}

	// --------------------------------------------------------------------------
	// region Private Fields

	// Root control of this activity
	private SlidingFrameLayout rootLayout;

	// Toolbar control
	private Toolbar toolbar;

	// Connection state
	private SettingEntry<Boolean> connectedObservable;

	// The recents item to be shown
	private ChatItem recentImage;

	// This activity may have been launched from a list of recents
	private boolean isRecentsLaunch;

	// Recents item is loading now
	private boolean isRecentLoading;

	// ID of the item to be shown
	private String historyId;

	// Indicates if the contact history is shown
	private boolean hasHistoryId;

	// Current recipient
	private ChatEntry initialContact;

	// Resolved current recipient
	private ChatEntry contact;

	// False when the contact history needs to be reloaded
	private boolean isHistoryCurrent = true;

	// False when the loaded pages need to be rebound
	private boolean areItemsCurrent = true;

	// Image gallery control
	private ViewPagerVerticalEx pager;

	// Recycling views
	private ArrayList<View> recycledViews;

	// Pager data
	private ItemPagerAdapter pagerAdapter;

	// Current page
	private SlidingFrameLayout currentPageLayout;

	// Indicates if the info overlay is visible
	private boolean isInfoVisible;

	// Indicates if the current image is zoomed in
	private boolean isZoomed;

	// Indicates if the overlays were shown by a tap while zoomed in
	private boolean overlaysShown;

	// Set when the page selection has been processed
	private boolean isPageSelectionHandled;

	// Empty gallery label
	private TextView emptyView;

	// Menu: dialog
	private MenuDialogController menuController;

	// Indicates if an image is being saved for export
	private boolean isExporting;

	// Indicates if an abuse report is being sent
	private boolean isSending;

	// Bitmap cache for this activity
	private final TaskQueue bitmapCache = new TaskQueue();

	// IDs of images being approved or declined (value is 1 or 2 to mark that action type)
	private final HashMap<String, Counter> pendingApprovals = new HashMap<>();

	// --------------------------------------------------------------------------
	// region Page Management

	/**
	 * Updates visibility states of items in all loaded pages.
	 * @param selectIndex Selected index
	 */
	private void onPageSelected(int selectIndex) {
		// Set first, even on the early returns below, so updateGallery can tell that the pager's
		// own selection callback already ran.
		isPageSelectionHandled = true;
		if (pager == null) {
			return;
		}
		ItemPagerAdapter adapter = (ItemPagerAdapter)pager.getAdapter();
		if (adapter == null) {
			return;
		}
		List<Object> data = adapter.items;
		if (data == null) {
			return;
		}
		SessionManager session = AppState.getClient();
		if (session == null) {
			return;
		}

		// Update images and marked status
		for (int i = 0, ii = pager.getChildCount(); i < ii; i++) {
			// Every pager child is expected to carry a ImageMessageRow tag set in
			// instantiateItem.
			ImageMessageRow tag = ((ImageMessageRow)pager.getChildAt(i).getTag());
			View view = tag.getAnchorView();
			if (view == null) {
				continue;
			}
			GalleryImageView thumbnail = (GalleryImageView)view.findViewById(R.id.info_icon);
			if (thumbnail == null) {
				continue;
			}
			int order = tag.getPosition();
			// A position outside the data means the page is stale (the list shrank), so its image
			// is dropped.
			if ((order < 0) || (order >= data.size())) {
				thumbnail.reset();
				continue;
			}

			// Reverse mapping: with 5 items, page 0 shows items[4] and page 4 shows items[0].
			Object dataItem = data.get(data.size() - order - 1);
			String historyId = null;
			if (dataItem instanceof RemoteMedia) {
				HistoryQueue queue = session.getHistory();
				RemoteMedia media = (RemoteMedia)dataItem;
				if (queue == null) {
					thumbnail.reset();
				} else {
					historyId = media.getId();
					// Get normal size image
					boolean reloadNormal = !thumbnail.isCurrentKey(historyId);
					thumbnail.setCurrentImage(historyId, true);
					// Pages next to the current one keep only a thumbnail and lose any zoom, so
					// swiping back starts unzoomed.
					if (order != selectIndex) {
						thumbnail.setActive(false);
						thumbnail.resetZoom();
						tag.setHighlighted(false);
					} else {
						queue.addFinished(media);
						// The full-size image is fetched only for the selected page, and only once
						// per bound image unless it was never requested.
						if ((reloadNormal || !tag.isPendingUpdate()) && !thumbnail.hasLoadedImage(historyId, true)) {
							queue.fetchMedia(media, thumbnail, true, true);
						}
						markImageRead(thumbnail, thumbnail, media, queue);
						// thumbnail.setActive is called at the end
					}
					// Get thumbnail size image
					if ((reloadNormal || !tag.isPendingUpdate()) && !thumbnail.hasLoadedImage(historyId, false)) {
						queue.fetchMedia(media, thumbnail, false, true);
					}
				}
			} else if (dataItem instanceof ChatItem) {
				RecentsManager recentsManager = session.getRecents();
				ChatItem chatItem = (ChatItem)dataItem;
				historyId = chatItem.getHid();
				// Get normal size image
				boolean reloadNormal = !thumbnail.isCurrentKey(historyId);
				thumbnail.setCurrentImage(historyId, true);
				if (order != selectIndex) {
					thumbnail.setActive(false);
					thumbnail.resetZoom();
					tag.setHighlighted(false);
				} else if ((reloadNormal || !tag.isPendingUpdate()) && !thumbnail.hasLoadedImage(historyId, true)) {
					recentsManager.loadImage(chatItem, (GalleryImageView)view.findViewById(R.id.info_icon), null, true);
				}
				// Get thumbnail size image
				if ((reloadNormal || !tag.isPendingUpdate()) && !thumbnail.hasLoadedImage(historyId, false)) {
					recentsManager.loadImage(chatItem, (GalleryImageView)view.findViewById(R.id.info_icon), null, false);
				}
			} else {
				thumbnail.reset();
			}

			// The selected page becomes currentPageLayout; every other page has its overlay child
			// shown again.
			if (order == selectIndex) {
				currentPageLayout = (SlidingFrameLayout)view;
				thumbnail.setActive(true);
				setInfoVisible(thumbnail.hasLoadedImage(historyId, true));
			} else {
				((SlidingFrameLayout)view).animateChildVisibility(1, true, isStarted() ? 5 : 1, null);
			}
			tag.updateAdminBadge(view);
		}
	}

	/**
	 * Reloads all items in the collection.
	 */
	private void refreshContactHistory() {
		// Marking the history stale makes updateGallery rebuild the whole item list instead of
		// just rebinding pages.
		isHistoryCurrent = false;
		updateGallery(true);
	}

	/**
	 * Rebinds the loaded pages.
	 */
	private void refreshGalleryItems() {
		// With the history still current, updateGallery takes the cheaper path that only rebinds
		// headers of loaded pages.
		areItemsCurrent = false;
		updateGallery(true);
	}

	/**
	 * Handles the result of an approve or decline request.
	 * @param mediaId  Media ID
	 * @param approved Indicates if the image was approved
	 * @param success  Indicates if the request succeeded
	 */
	private void handleApprovalResult(String mediaId, boolean approved, boolean success) {
		if (mediaId == null) {
			return;
		}
		// Approval callbacks may arrive on a worker thread; the method reruns itself on the UI
		// thread before touching views or the map.
		if (getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
			final GalleryActivity activity = this;
			runOnUiThread(() -> activity.handleApprovalResult(mediaId, approved, success));
			return;
		}
		// The pending entry is removed before the isActive check so a finished activity does not
		// keep an approval marked busy.
		pendingApprovals.remove(mediaId);
		if (!isAlive()) {
			return;
		}
		updateBusyState();
		if (success) {
			return;
		}
		// On failure only the page whose message ID matches is refreshed, to drop its busy look; a
		// null message ID never matches a non-null mediaId.
		for (int i = 0, ii = pager.getChildCount(); i < ii; i++) {
			ImageMessageRow tag = ((ImageMessageRow)pager.getChildAt(i).getTag());
			RemoteMedia media = tag.getMessage();
			if (media != null) {
				String currentId = media.getId();
				if (currentId == null) {
					currentId = "";
				}
				if (currentId.equals(mediaId)) {
					tag.updateAdminBadge(tag.getAnchorView());
					break;
				}
			}
		}
		TextFormatter texts = AppState.getLanguageManager();
		showToastText(texts.lookupString(approved ? "toast_image_approve_failure" : "toast_image_decline_failure"));
	}

	/**
	 * Accepts/declines current image.
	 * @param approved True to approve, false to decline.
	 */
	private void sendApproval(boolean approved) {
		SessionManager session = AppState.getClient();
		if ((currentPageLayout == null) || (session == null)) {
			return;
		}
		ImageMessageRow tag = (ImageMessageRow)currentPageLayout.getTag();
		if (tag == null) {
			return;
		}
		RemoteMedia media = tag.getMessage();
		// Only images whose approval state is 0 can be approved or declined.
		if ((media == null) || (media.getResultCode() != 0)) {
			return;
		}
		if (pendingApprovals.containsKey(media.getId())) { // Already busy
			return;
		}
		// The stored 1 (approve) or 2 (decline) is what compareOrder returns for the page, so it
		// can show which action is pending.
		pendingApprovals.put(media.getId(), new Counter(approved ? 1 : 2));
		updateBusyState();
		tag.updateAdminBadge(currentPageLayout);
		session.approveImage(media, approved, this);
	}

	// --------------------------------------------------------------------------
	// region Control management

	/**
	 * Updates visibility for the control over the current image.
	 * @param visible Indicates if the control must be visible.
	 */
	private void setInfoVisible(boolean visible) {
		// The menu dialog is refreshed only on a real change, since setInfoVisible runs on every
		// page selection and image load.
		if (isInfoVisible == visible) {
			return;
		}
		isInfoVisible = visible;
		refreshMenuDialog();
	}

	/**
	 * Marks the shown image as read.
	 * @param page         Current page.
	 * @param thumbnail    Source image view.
	 * @param media        Current remote media record.
	 * @param queue        History queue.
	 */
	private void markImageRead(View page, GalleryImageView thumbnail, RemoteMedia media, HistoryQueue queue) {
		SessionManager session = AppState.getClient();
		if (session == null) {
			return;
		}

		// Reading an image is reported once: an item already marked read is skipped.
		if (media.isRead() || (queue == null) || (page == null) || (thumbnail == null)) {
			return;
		}
		// A hidden image still counts as read when its status is 1 or its sequence is
		// Integer.MAX_VALUE; otherwise it must be visible.
		if (!thumbnail.hasImage() && (media.getStatus() != 1) && (media.getSequence() != Integer.MAX_VALUE)) {
			return;
		}
		// The local mark comes before the server report, so repeat calls for the same image stop
		// at the isMarkedRead check.
		queue.markRead(media);
		session.sendImageRead(contact, media);
	}

	/**
	 * Show or hide gallery overlays.
	 * @param showOverlays True: show the overlays
	 * @param animate      True: animate transition
	 */
	private void setOverlaysVisible(boolean showOverlays, boolean animate) {
		if (rootLayout != null) {
			// Child 2 of the root is the overlay layer; child 1 of the page is its info overlay.
			// Both are toggled together.
			rootLayout.animateChildVisibility(2, showOverlays, animate ? 3 : 1, null);
		}
		if (currentPageLayout != null) {
			currentPageLayout.animateChildVisibility(1, showOverlays, animate ? 5 : 1, null);
		}
	}

	/**
	 * Resolves the contact from the contact list.
	 */
	private void resolveContact() {
		SessionManager session = AppState.getClient();
		if (session == null) {
			return;
		}

		// If the contact is not in the current contact list, the contact passed in the intent is
		// used as is.
		ChatEntry resolved = session.getContacts().resolve(initialContact);
		if (resolved == null) {
			resolved = initialContact;
		}
		contact = resolved;
	}

	/**
	 * Updates pager collection.
	 * @param jumpToLast True: scroll to the last item if the last item was shown
	 */
	private void updateGallery(boolean jumpToLast) {
		SessionManager session = AppState.getClient();
		if (session == null) {
			return;
		}

		// While the recents item is being looked up in history, nothing is shown; the lookup
		// callback calls applyRefresh when done.
		if (isRecentLoading) {
			return;
		}

		if (pager == null) { // Not started yet
			return;
		}
		// The adapter is null until the first full update and after any disconnected update.
		ItemPagerAdapter oldAdapter = (ItemPagerAdapter)pager.getAdapter();

		// Going offline with items shown always clears the pager, even in the background.
		boolean disconnected = !connectedObservable.getValue();
		boolean clearItems = disconnected && (oldAdapter != null);
		// Otherwise work is done only when something is stale and the activity is in the
		// foreground; onResume catches up later.
		if (!clearItems && ((isHistoryCurrent && areItemsCurrent) || !isStarted())) {
			return;
		}

		// The history is current, only rebind the loaded pages
		if (!clearItems && isHistoryCurrent && (oldAdapter != null)) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				ImageMessageRow tag = ((ImageMessageRow)pager.getChildAt(i).getTag());
				View child = tag.getAnchorView();
				if (child == null) {
					continue;
				}
				tag.resetButtons();

				View photosView = child.findViewById(R.id.contact_parent);
				if (photosView instanceof ViewGroup) {
					ViewGroup container = (ViewGroup)photosView;
					tag.createView(container.getChildAt(0), null);
				}

				tag.bindContact(child);
			}

			areItemsCurrent = true;
			return;
		}

		// Scroll to the last item if nothing was shown or the last item was shown
		boolean scrollToLast = (oldAdapter == null) || (jumpToLast && !((currentPageLayout != null) && isZoomed)
			&& (pager.getCurrentItem() == oldAdapter.getCount() - 1));

		boolean isHistoryEnabled = session.isHistoryEnabled();
		boolean isHistoryAllowed = session.isHistoryAllowed();
		int newSelectedIndex = -1;
		ItemPagerAdapter newAdapter;
		HistoryQueue queue = null;
		boolean isBusy = false;
		List newItems = null;
		if (!disconnected && (contact != null)) {
			newAdapter = pagerAdapter;
			// Save the current selected image, so it would be possible to show it
			int count;
			int index;
			if (oldAdapter != null) {
				count = oldAdapter.getCount();
				index = pager.getCurrentItem();
			} else {
				count = -1;
				index = -1;
			}
			// History pages are loaded only when the activity was opened for history and history
			// is both enabled and allowed.
			if (hasHistoryId && isHistoryEnabled && isHistoryAllowed) {
				queue = session.getHistory();
				if (queue != null) {
					isBusy = queue.isLoading();
					if (!isBusy) {
						String centerItemId = historyId;
						// Without a requested ID, the page is centered on the image currently
						// shown, found through the reversed index.
						if ((centerItemId == null) && (oldAdapter != null) && (index >= 0) && (index < count)) {
							Object oldItem = oldAdapter.items.get(count - index - 1);
							if (oldItem instanceof RemoteMedia) {
								centerItemId = ((RemoteMedia)oldItem).getId();
							}
						}
						// Asks for a page of up to 8 items around centerItemId.
						MediaPage page = queue.getPage(contact, Integer.MAX_VALUE, 8, centerItemId, null);
						if (page != null) {
							newItems = page.getItems();
							newSelectedIndex = page.getSelectedIndex();
							// If the queue did not pick an item, the old page position is
							// converted to a list index in the new list. Example: 8 new items and
							// old page 3 give index 4.
							if ((newSelectedIndex < 0) && ((centerItemId != null) || !scrollToLast) && (index >= 0)) {
								newSelectedIndex = newItems.size() - index - 1;
							}
						}
					}
				}
			}
			// The recents image stands in when history gives nothing, so a recents launch always
			// has one page.
			if ((recentImage != null) && ((newItems == null) || (newItems.isEmpty()))) {
				ArrayList<Object> recentItems = new ArrayList<>();
				recentItems.add(recentImage);
				newItems = recentItems;
			}

			// Don't reset a zoomed page
			if ((currentPageLayout != null) && isZoomed && (newSelectedIndex >= 0)) {
				return;
			}
			pagerAdapter.items = newItems;
		} else {
			pagerAdapter.items = null;
			newAdapter = null;
		}

		// Clear cache
		bitmapCache.cancelAll();

		// Cache images of visible pages
		if (pager != null) {
			for (int i = 0; i < pager.getChildCount(); i++) {
				View child = ((ImageMessageRow)pager.getChildAt(i).getTag()).getAnchorView();
				if (child == null) {
					continue;
				}
				GalleryImageView galleryImageView = ((GalleryImageView)child.findViewById(R.id.info_icon));
				String id = galleryImageView.getCurrentKey();

				// Cache thumbnails
				FileNode bitmap = galleryImageView.getImage(false);
				if (bitmap != null) {
					bitmapCache.insertTask(id, false, bitmap);
					// The image from getImage is released once handed to the cache, as findTask
					// results are released in loadImage.
					bitmap.release();
				}

				// Cache full-size images
				FileNode fullBitmap = galleryImageView.getImage(true);
				if (fullBitmap != null) {
					bitmapCache.insertTask(id, true, fullBitmap);
					fullBitmap.release();
				}
			}
		}

		if (oldAdapter != null) {
			pager.setCurrentItem(pager.getCurrentItem(), false);
		}

		int count = newAdapter != null ? newAdapter.getCount() : 0;
		int startAt;
		if (newSelectedIndex >= 0) {
			// newSelectedIndex is a list index; the page is counted from the end. Example: 8 items
			// and index 2 give page 5.
			startAt = count - newSelectedIndex - 1;
		} else {
			startAt = count - 1;
		}
		// Cleared before setAdapter so instantiateItem can set the new current page and no old
		// zoom blocks swipes.
		currentPageLayout = null;
		isZoomed = false;
		overlaysShown = false;
		pager.setAdapter(newAdapter);
		if (count > 0) {
			// Update selection if pager doesn't trigger the selection event
			isPageSelectionHandled = false;
			pager.setCurrentItem(startAt, false);
			if (!isPageSelectionHandled) {
				onPageSelected(startAt);
			}

			// Jump to last if no specific history item is requested
			if ((historyId == null) && scrollToLast) {
				final int lastIndex = count - 1;
				SeldezoBaseApplication.getInstance().postDelayed(() -> pager.setCurrentItem(lastIndex, isStarted()), 25);
			}
		}
		// The cache only serves page creation during the adapter swap and is emptied right after.
		bitmapCache.cancelAll();

		// Update empty gallery status
		final boolean showEmptyText = newItems == null || newItems.size() == 0;
		String emptyText;
		if (showEmptyText) {
			// A recents-only gallery shows no empty-gallery text.
			if (!hasHistoryId) {
				emptyText = "";
			} else {
				TextFormatter texts = AppState.getLanguageManager();
				if (!isHistoryEnabled) { // History is disabled
					emptyText = texts.lookupString("details_history_disabled");
				} else if (!isHistoryAllowed) { // History is unavailable
					emptyText = !AppGlobals.getPermissions().isStorageGranted() ? texts.lookupString("details_history_unavailable_permission")
						: texts.lookupString("details_history_unavailable");
				} else if (queue == null) { // No history
					emptyText = texts.lookupString("details_history_error");
				} else if (isBusy) { // Images are loading
					emptyText = texts.lookupString("details_history_loading");
				} else { // No images
					emptyText = texts.lookupString("details_history_no_images");
				}
			}
		} else {
			// Once items are shown the requested ID is dropped, so later updates center on
			// whatever page is current.
			historyId = null;
			emptyText = "";
		}
		pager.setVisibility(showEmptyText ? View.GONE : View.VISIBLE);
		emptyView.setVisibility(showEmptyText ? View.VISIBLE : View.GONE);
		emptyView.setText(emptyText);
		isHistoryCurrent = true;
		areItemsCurrent = true;
	}

	/**
	 * Updates opened drop-down menu.
	 */
	private void refreshMenuDialog() {
		if (menuController == null) {
			return;
		}
		menuController.refresh();
	}

	/**
	 * Updates the busy indicator.
	 */
	private void updateBusyState() {
		// Runs again on the UI thread when called from elsewhere.
		if (getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
			runOnUiThread(new ActivityTask(this, 2));
			return;
		}
		if (!isAlive()) {
			return;
		}
		// Busy while any approval, export or abuse report is in progress.
		setBusy(!pendingApprovals.isEmpty() || isExporting || isSending);
	}

	/**
	 * Exports the image to the device gallery on a background thread.
	 * @param image      Image to export
	 * @param time       Item time
	 * @param serverTime Item server time, preferred when set
	 */
	private void exportImage(FileNode image, long time, long serverTime) {
		// The extra reference keeps the image alive on the worker thread and is always released
		// after the export attempt.
		image.addRef();
		isExporting = true;
		updateBusyState();
		new BaseTask("export image") {
			@Override
			protected final void runTask() {
				String path = image.getPath();
				// Server time is preferred; the local item time is used when server time is 0 or
				// less.
				long timestamp = serverTime;
				if (timestamp <= 0L) {
					timestamp = time;
				}
				String error;
				if (!ImageUtils.isEmpty(path)) {
					try {
						String url = ImageUtils.saveFileToGallery(GalleryActivity.this, path, timestamp);
						if (!ImageUtils.isEmpty(url)) {
							Log2.logInfo("GALLERY: Exported image file (" + url + ")");
							error = null;
						} else {
							error = "file export returned empty url";
						}
					} catch (Throwable e) {
						error = e.getClass().getName() + "; " + e.getMessage();
					}
				} else {
					error = "unknown";
				}
				// Fall back to exporting the decoded bitmap
				if (error != null) {
					DrawableProvider provider = image.getMetadata();
					if (provider != null) {
						Drawable drawable = provider.get();
						if (drawable instanceof BitmapDrawable) {
							Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
							String bitmapError = null;
							if (bitmap != null) {
								try {
									String url = ImageUtils.saveBitmapToGallery(GalleryActivity.this, bitmap, timestamp);
									if (!ImageUtils.isEmpty(url)) {
										Log2.logInfo("GALLERY: Exported image bitmap (" + url + ")");
									} else {
										bitmapError = "bitmap export returned empty url";
									}
								} catch (Throwable e) {
									bitmapError = e.getClass().getName() + "; " + e.getMessage();
								}
							} else {
								bitmapError = "image doesn't store a bitmap";
							}
							error = bitmapError;
						} else {
							error = "image doesn't store a drawable";
						}
					} else {
						error = "image stores null object";
					}
				}
				image.release();
				String message;
				if (error != null) {
					Log2.logError("GALLERY: Failed to export an image (" + error + ")");
					message = AppState.getLanguageManager().getString("toast_image_save_failure");
				} else {
					message = AppState.getLanguageManager().getString("toast_image_save_success");
				}
				// The result goes back through the main handler so the toast and busy state are
				// updated off the worker thread.
				SeldezoBaseApplication.getInstance().postDelayed(new UiActionRunnable(new ExportCallback(GalleryActivity.this), message, 0), 0);
			}
		}.startTask();
	}

	/**
	 * The gallery an image export reports back to (UiActionRunnable kind 0).
	 */
	static final class ExportCallback {
		final GalleryActivity gallery;

		ExportCallback(GalleryActivity gallery) {
			this.gallery = gallery;
		}
	}

	// --------------------------------------------------------------------------
	// region Methods called from inner classes

	public static void refreshAndInvalidateMenu(GalleryActivity activity) {
		activity.refreshContactHistory();
		activity.invalidateOptionsMenu();
	}

	public static void applyBusyStateNow(GalleryActivity activity) {
		activity.updateBusyState();
	}

	public static void saveImageIfPermitted(GalleryActivity activity, PermissionHelper permissions,
		FileNode bitmap, long time, long serverTime, boolean permissionRequested) {
		if (activity.isAlive()) {
			if (permissions.isStorageGranted()) {
				activity.exportImage(bitmap, time, serverTime);
			} else if (permissionRequested) {
				activity.showPermissionError(AppState.getLanguageManager().getString("storage_permission_error"),
					AppState.getLanguageManager().getString("storage_permission_error_info_save_image"), null);
			}
		}
		// Releases the reference taken before the permission request, whether or not the export
		// ran.
		bitmap.release();
	}

	static void saveCurrentImage(GalleryActivity activity) {
		if (activity.pager == null) {
			return;
		}
		View view = activity.currentPageLayout;
		// Saving needs a current page with its info overlay visible, and only one export at a
		// time.
		if ((view == null) || !activity.isInfoVisible || activity.isExporting) {
			return;
		}
		ImageMessageRow tag = (ImageMessageRow)view.getTag();
		if (tag == null) {
			return;
		}
		GalleryImageView thumbnail = (GalleryImageView)activity.currentPageLayout.findViewById(R.id.info_icon);
		// The full-size image is preferred; the thumbnail is used when the full image is not
		// loaded.
		FileNode image = thumbnail.getImage(true);
		if (image == null) {
			image = thumbnail.getImage(false);
		}
		if (image == null) {
			Log2.logError("GALLERY: Failed to save the image (image unavailable)");
			return;
		}
		RemoteMedia media = tag.getMessage();
		long serverTime;
		long time;
		if (media != null) {
			time = media.getTimestamp();
			serverTime = media.getServerTime();
		} else {
			ChatItem chatItem = tag.getHistoryItem();
			if (chatItem != null) {
				time = chatItem.getTime();
				serverTime = chatItem.getSortTime();
			} else {
				time = 0L;
				serverTime = 0L;
			}
		}
		PermissionHelper permissions = AppGlobals.getPermissions();
		if (permissions.isAtMostApi30() && !permissions.isStorageGranted()) {
			// The extra reference lives as long as the permission callback, which releases it.
			image.addRef();
			boolean requested = permissions.requestStorage(activity);
			activity.setPermissionCallback(new SaveImagePermissionCallback(activity, permissions, image, time, serverTime, requested));
		} else {
			activity.exportImage(image, time, serverTime);
		}
		// Releases the reference from getImage; exportImage and the callback hold their own.
		image.release();
	}

	static void applyInfoVisible(GalleryActivity activity, boolean isInfoVisible) {
		activity.setInfoVisible(isInfoVisible);
	}

	static void applyMarkRead(GalleryActivity activity, View root, GalleryImageView thumbnail, RemoteMedia media, HistoryQueue queue) {
		activity.markImageRead(root, thumbnail, media, queue);
	}

	static void applyOverlays(GalleryActivity activity) {
		activity.setOverlaysVisible(true, true);
	}

	static void applyRefresh(GalleryActivity target) {
		target.updateGallery(true);
	}

	static void applyMenuUpdate(GalleryActivity target) {
		target.refreshMenuDialog();
	}

	static void applyBusyState(GalleryActivity target) {
		target.updateBusyState();
	}

	static ChatEntry getContact(GalleryActivity activity) {
		return activity.contact;
	}

	static TaskQueue getBitmapCache(GalleryActivity activity) {
		return activity.bitmapCache;
	}

	static boolean isInfoVisibleOf(GalleryActivity activity) {
		return activity.isInfoVisible;
	}

	static ViewPagerVerticalEx getPager(GalleryActivity activity) {
		return activity.pager;
	}

	static ChatItem getRecentImage(GalleryActivity activity) {
		return activity.recentImage;
	}

	static HashMap getPendingApprovals(GalleryActivity activity) {
		return activity.pendingApprovals;
	}

	static boolean isExportingOf(GalleryActivity activity) {
		return activity.isExporting;
	}

	static boolean isZoomedOf(GalleryActivity activity) {
		return activity.isZoomed;
	}

	static SlidingFrameLayout getCurrentPageLayout(GalleryActivity activity) {
		return activity.currentPageLayout;
	}

	static ArrayList getRecycledViews(GalleryActivity activity) {
		return activity.recycledViews;
	}

	/**
	 * Returns null when the history queue is unavailable, even if the page holds media.
	 */
	static RemoteMedia getCurrentItem(GalleryActivity activity) {
		SessionManager session = AppState.getClient();
		if ((activity.currentPageLayout == null) || (session == null)) {
			return null;
		}
		HistoryQueue queue = session.getHistory();
		if (queue == null) {
			return null;
		}

		ImageMessageRow tag = (ImageMessageRow)activity.currentPageLayout.getTag();
		return tag == null ? null : tag.getMessage();
	}

	static void removeCurrentItem(GalleryActivity activity, boolean report) {
		SessionManager session = AppState.getClient();
		if (session == null) {
			return;
		}

		// Deleting is skipped when deletes are restricted; a report can still be sent below.
		if (!session.getSettings().getDeleteRestricted().getValue() && (activity.pager != null)
			&& (activity.currentPageLayout != null)) {
			ImageMessageRow tag = (ImageMessageRow)activity.currentPageLayout.getTag();
			if (tag != null) {
				BaseItem media = tag.getMessage();
				if (media != null) {
					HistoryQueue queue = session.getHistory();
					if (queue != null) {
						queue.delete(media);
						session.getRecents().deleteItem(activity.contact, media.getId());
					}
				} else {
					ChatItem chatItem = tag.getHistoryItem();
					if (chatItem != null) {
						// A recents item is the only page, so the activity closes after deleting
						// it.
						session.getRecents().deleteItem(activity.contact, chatItem.getHid());
						activity.finish();
					}
				}
			}
		}

		// Also report abuse in a channel
		if (report && !session.isOfflineMode() && (activity.contact instanceof Channel2)) {
			ImageMessageRow tag = activity.currentPageLayout == null ? null : (ImageMessageRow)activity.currentPageLayout.getTag();
			SessionManager reportSession = AppState.getClient();
			if (tag == null || reportSession == null) {
				return;
			}

			String messageId;
			ChannelUser sender;
			RemoteMedia media = tag.getMessage();
			if (media != null && media.isIncomingMessage()) { // History item
				messageId = media.getId();
				sender = media.getAuthor();
			} else { // Recents item
				ChatItem chatItem = tag.getHistoryItem();
				if (chatItem == null || !chatItem.isIncoming()) {
					return;
				}
				messageId = chatItem.getHid();
				sender = chatItem.getAuthor();
			}
			if (messageId == null || sender == null) {
				return;
			}

			// See if need to hide
			if (((Channel2)activity.contact).hidesReportedImages()) {
				// In channels that hide reported images, the report also declines the image.
				activity.sendApproval(false);
			}

			// Send report
			AbuseReporter reporter = new GalleryCallback(activity, reportSession);
			activity.isSending = true;
			activity.updateBusyState();
			reporter.reportImage(sender.getName(), activity.contact.getName(), messageId);
		}
	}

	static void voteCurrentItem(GalleryActivity activity, boolean upVote) {
		SessionManager session = AppState.getClient();
		if ((session == null) || (activity.currentPageLayout == null) || (activity.contact == null) || !activity.contact.canVote()) {
			return;
		}

		ImageMessageRow tag = (ImageMessageRow)activity.currentPageLayout.getTag();
		if (tag == null) {
			return;
		}
		RemoteMedia media = tag.getMessage();
		if (media == null) {
			return;
		}
		// Voting toggles. Up on a vote of 0 or less gives 1, and up on 1 gives 0; down on 0 or
		// more gives -1, and down on -1 gives 0.
		session.voteImage((Channel2)activity.contact, media, upVote ? (media.getTransferredBytes() <= 0 ? 1 : 0) : (media.getTransferredBytes() >= 0 ? -1 : 0));
	}

	static void setHistoryId(GalleryActivity activity, String historyId) {
		activity.historyId = historyId;
	}

	static void clearRecentLoading(GalleryActivity activity) {
		activity.isRecentLoading = false;
	}

	static void clearMenuDialog(GalleryActivity activity) {
		activity.menuController = null;
	}

	static void clearSending(GalleryActivity activity) {
		activity.isSending = false;
	}

	static void clearExporting(GalleryActivity activity) {
		activity.isExporting = false;
	}

	static void clearZoomed(GalleryActivity activity) {
		activity.isZoomed = false;
	}

	static void clearOverlaysShown(GalleryActivity activity) {
		activity.overlaysShown = false;
	}

	static void markHasHistory(GalleryActivity activity) {
		activity.hasHistoryId = true;
	}

	static void setCurrentPageLayout(GalleryActivity activity, SlidingFrameLayout layout) {
		activity.currentPageLayout = layout;
	}

	static void setRecycledViews(GalleryActivity activity, ArrayList views) {
		activity.recycledViews = views;
	}

	static void onPageSelectedUpdate(GalleryActivity activity, int position) {
		activity.onPageSelected(position);
	}

	// --------------------------------------------------------------------------
	// region Public Methods

	@Override
	@SuppressLint({"InlinedApi", "InflateParams"})
	public final void onCreate(Bundle savedInstanceState) {
		// The root and toolbar are found before super.onCreate because onBeforeCreate reads the
		// toolbar.
		rootLayout = (SlidingFrameLayout)LayoutInflater.from(this).inflate(R.layout.activity_gallery, null);
		toolbar = (Toolbar)rootLayout.findViewById(R.id.toolbar);
		super.onCreate(savedInstanceState);

		setContentView(rootLayout);
		Intent intent = getIntent();
		String contactJson = intent.getStringExtra("contact");
		if (contactJson != null) {
			try {
				JSONObject contactObject = new JSONObject(contactJson);
				initialContact = ChatEntry.fromJson(contactObject);
			} catch (JSONException e) {
				// Ignore
			}
		}
		SessionManager session = AppState.getClient();
		// Without a parsable contact or a session there is nothing to show.
		if ((initialContact == null) || (session == null)) {
			finish();
			return;
		}

		connectedObservable = AppState.getNetwork().observeConnected();
		connectedObservable.addListener(new ConnectedObserver(this, 1));

		// A restored page ID takes precedence over the one in the intent.
		if ((savedInstanceState != null) && savedInstanceState.containsKey("historyId")) {
			historyId = savedInstanceState.getString("historyId");
			hasHistoryId = true;
		} else if (intent.hasExtra("historyId")) {
			historyId = ImageUtils.toLowerCase(intent.getStringExtra("historyId"));
			hasHistoryId = true;
		}

		// Image opened from the recents list
		String message = intent.getStringExtra("recent");
		if (!ImageUtils.isEmpty(message)) {
			isRecentsLaunch = true;
			try {
				recentImage = ChatItem.fromJson(new JSONObject(message));
			} catch (JSONException e) {
				AppGlobals.getLogSink().error("(GALLERY) Unable to load image from recents", e);
			}
			if (recentImage == null) {
				AppGlobals.getLogSink().error("(GALLERY) Unable to load image from recents. Bad JSON", null);
			} else {
				// Look up the matching history item before showing the gallery
				HistoryQueue queue = session.getHistory();
				if (queue != null) {
					// Gallery updates wait for this lookup. If the recents item is in history, the
					// gallery opens on that history item.
					isRecentLoading = true;
					queue.addCallbackTask(recentImage.getHid(), new ItemRunnable() {
						@Override
						public final void handle(@Nullable BaseItem item) {
							// The callback can run after the activity is finished; it is then
							// ignored.
							if (!GalleryActivity.this.isAlive()) {
								return;
							}
							clearRecentLoading(GalleryActivity.this);
							if (item instanceof RemoteMedia) {
								markHasHistory(GalleryActivity.this);
								setHistoryId(GalleryActivity.this, item.getId());
							}
							applyRefresh(GalleryActivity.this);
						}
					}, SeldezoBaseApplication.getInstance());
				}
			}
		}

		isExporting = false;
		resolveContact();
		pager = (ViewPagerVerticalEx)findViewById(R.id.pager);
		emptyView = (TextView)findViewById(R.id.empty);

		// Initialize adapter
		ItemPagerAdapter adapter = new ItemPagerAdapter() {

			// Shows a cached image or requests it from the history.
			private void loadImage(@NonNull RemoteMedia media, @NonNull String id, @NonNull GalleryImageView galleryImageView, boolean isNormalSize, @NonNull HistoryQueue queue) {
				// Uses an image kept during an adapter swap when there is one, and fetches it
				// otherwise.
				FileNode bitmap = getBitmapCache(GalleryActivity.this).findTask(id, isNormalSize);
				if (bitmap != null) {
					galleryImageView.setImage(id, isNormalSize, bitmap);
					bitmap.release();
				} else {
					queue.fetchMedia(media, galleryImageView, isNormalSize, true);
				}
			}

			@Override
			public final void destroyItem(ViewGroup container, Object object) {
				if (object instanceof ImageMessageRow) {
					View child = ((ImageMessageRow)object).getAnchorView();
					if (child != null) {
						// Removal is delayed so the page can finish leaving the screen before
						// RecycleViewRunnable recycles it.
						SeldezoBaseApplication.getInstance().postDelayed(new RecycleViewRunnable(GalleryActivity.this, container, child, object), 100);
					}
				}
			}

			@Override
			public final int getItemPosition(Object object) {
				if (object instanceof ImageMessageRow) {
					// Each holder reports its own bound position, so pages keep their place when
					// the pager asks.
					return ((ImageMessageRow)object).getPosition();
				}
				return -1;
			}

			@Override
			@SuppressLint("InflateParams")
			public final Object instantiateItem(ViewGroup container, int position) {
				if ((items == null) || (position < 0) || (position >= items.size())) {
					return null;
				}
				View view = null;
				ImageMessageRow tag = null;
				if ((getRecycledViews(GalleryActivity.this) != null) && !getRecycledViews(GalleryActivity.this).isEmpty()) {
					// The most recently recycled view is reused first; a fresh one is inflated
					// only when none is left.
					view = (View)getRecycledViews(GalleryActivity.this).remove(getRecycledViews(GalleryActivity.this).size() - 1);
					tag = ((ImageMessageRow)view.getTag());
				}
				if (tag == null) {
					view = GalleryActivity.this.getLayoutInflater().inflate(R.layout.gallery, null);
					View photosView = view.findViewById(R.id.contact_parent);
					if (photosView instanceof ViewGroup) {
						View header = LayoutInflater.from(getPager(GalleryActivity.this).getContext())
							.inflate(GalleryActivity.this.isPortrait() ? R.layout.history_gallery_portrait : R.layout.history_gallery_landscape, null);
						ContactTileBinder.configureTextViews(view);
						((ViewGroup)photosView).addView(header, -1, -2);
					}
					tag = new ImageMessageRow(GalleryActivity.this.isNightMode()) {

						@Override
						public final int compareOrder(ImageMessageRow data) {
							// Returns the pending approval action, 1 or 2, for the page's image,
							// and -1 when none is pending or the activity is inactive.
							if (!GalleryActivity.this.isAlive() || (data == null)) {
								return -1;
							}
							RemoteMedia media = data.getMessage();
							if (media == null) {
								return -1;
							}
							String currentId = media.getId();
							Counter counter = (Counter)getPendingApprovals(GalleryActivity.this).get(currentId == null ? "" : currentId);
							if (counter != null) {
								return counter.getValue();
							} else {
								return -1;
							}
						}

						@Override
						public final boolean shouldAnimate(View child) {
							return GalleryActivity.this.isAlive() && (child != null) && (child == getCurrentPageLayout(GalleryActivity.this));
						}

					};
					view.setTag(tag);
					GalleryActivity activity = GalleryActivity.this;
					RoundedFrameLayout buttonsView = (RoundedFrameLayout)view.findViewById(R.id.buttons);
					View approveButton = buttonsView.findViewById(R.id.approve);
					View declineButton = buttonsView.findViewById(R.id.decline);
					ViewGroup.LayoutParams params = buttonsView.getLayoutParams();
					int horizontalMargins = 0;
					if (params instanceof LinearLayout.LayoutParams) {
						horizontalMargins = ((LinearLayout.LayoutParams)params).leftMargin + ((LinearLayout.LayoutParams)params).rightMargin;
					}
					// The approve and decline buttons together are at most twice the profile
					// picture size, minus the buttons view's own horizontal margins.
					buttonsView.setMaxWidth(SeldezoActivity.getProfilePictureSize() * 2 - horizontalMargins);
					MenuItemHelper.setMenuItem(approveButton, "ic_accept", "", activity);
					MenuItemHelper.setMenuItem(declineButton, "ic_cancel", "", activity);
					View menuButton = view.findViewById(R.id.menu);
					// All pages share the activity as click listener; onClick filters clicks to
					// the current page.
					menuButton.setOnClickListener(activity);
				}

				((SlidingFrameLayout)view).setChildVisibility(1, true);
				GalleryImageView thumbnail = ((GalleryImageView)view.findViewById(R.id.info_icon));
				tag.setAnchor(view, position);
				thumbnail.reset();
				// Same reverse mapping as onPageSelected: page position p shows items[size - p -
				// 1].
				Object item = items.get(items.size() - position - 1);
				thumbnail.setEvents(GalleryActivity.this);
				if (item == null) {
					tag.setItem(view, null, null);
				} else {
					int selectId = getPager(GalleryActivity.this).getCurrentItem();
					if (item instanceof RemoteMedia) {
						HistoryQueue queue = session.getHistory();
						if (queue != null) {
							final RemoteMedia media = (RemoteMedia)item;
							tag.setItem(view, media, null);
							String mediaId = media.getId();
							if (mediaId == null) {
								mediaId = "";
							}
							// Only the selected page loads its full image, marks it read and
							// becomes active; other pages load just the thumbnail.
							if (position == selectId) {
								queue.addFinished(media);
								GalleryActivity.setCurrentPageLayout(GalleryActivity.this, (SlidingFrameLayout)view);
								thumbnail.setCurrentImage(mediaId, true);
								if (!thumbnail.hasLoadedImage(mediaId, true)) {
									loadImage(media, mediaId, thumbnail, true, queue);
								}
								GalleryActivity.applyInfoVisible(GalleryActivity.this, thumbnail.hasLoadedImage(mediaId, true));
								GalleryActivity.applyMarkRead(GalleryActivity.this, view, thumbnail, media, queue);
								thumbnail.setActive(true);
								tag.setHighlighted(true);
							} else {
								thumbnail.setCurrentImage(mediaId, false);
							}
							loadImage(media, mediaId, thumbnail, false, queue);
							tag.markPending();
						} else {
							tag.setItem(view, null, null);
						}
					} else if (item == getRecentImage(GalleryActivity.this)) {
						RecentsManager recentsManager = session.getRecents();
						final ChatItem chatItem = (ChatItem)item;
						tag.setItem(view, null, chatItem);
						String historyId = getRecentImage(GalleryActivity.this).getHid();
						if (position == selectId) {
							GalleryActivity.setCurrentPageLayout(GalleryActivity.this, (SlidingFrameLayout)view);
							thumbnail.setCurrentImage(historyId, true);
							if (!thumbnail.hasLoadedImage(historyId, true)) {
								FileNode bitmap = getBitmapCache(GalleryActivity.this).findTask(historyId, true);
								if (bitmap != null) {
									thumbnail.setImage(historyId, true, bitmap);
									bitmap.release();
								} else {
									recentsManager.loadImage(chatItem, thumbnail, null, true);
								}
							}
							GalleryActivity.applyInfoVisible(GalleryActivity.this, thumbnail.hasLoadedImage(historyId, true));
							thumbnail.setActive(true);
							tag.setHighlighted(true);
						} else {
							thumbnail.setCurrentImage(historyId, false);
						}
						FileNode bitmap = getBitmapCache(GalleryActivity.this).findTask(historyId, false);
						if (bitmap != null) {
							thumbnail.setImage(historyId, false, bitmap);
							bitmap.release();
						} else {
							recentsManager.loadImage(chatItem, thumbnail, null, false);
						}
						tag.markPending();
					} else {
						tag.setItem(view, null, null);
					}
				}
				container.addView(view, -1, null);
				return tag;
			}

			@Override
			public final boolean isViewFromObject(View view, Object object) {
				if ((view == null) || !(object instanceof ImageMessageRow)) {
					return false;
				}
				Object tag = view.getTag();
				if (!(tag instanceof ImageMessageRow)) {
					return false;
				}
				// Views and holders are matched by bound position, which stays right while a
				// recycled view is rebound.
				return ((ImageMessageRow)tag).getPosition() == ((ImageMessageRow)object).getPosition();
			}

			@Override
			public final int getCount() {
				return items == null ? 0 : items.size();
			}

			// Item changes are applied by setting a new adapter in updateGallery, so change
			// notifications are ignored.
			@Override
			public final void notifyDataSetChanged() {
				// Do not call super.notifyDataSetChanged()
			}
		};

		// Update states of items on page change
		pager.setOnPageChangeListener(new ViewPagerVertical.OnPageChangeListener() {

			@Override
			public final void onPageSelected(int position) {
				isZoomed = false;
				overlaysShown = false;
				onPageSelectedUpdate(GalleryActivity.this, position);
				applyOverlays(GalleryActivity.this);
			}

			@Override
			public final void onPageScrollStateChanged(int state) {
			}

			@Override
			public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

		});
		// Block page swipes while the current image is zoomed in
		pager.setEvents(new ViewPagerVerticalEx.TouchEventListener() {

			@Override
			public final boolean onInterceptScroll(ViewPagerVerticalEx pager, View swipedView) {
				// Swipes are blocked only while the current page is zoomed in.
				return (getCurrentPageLayout(GalleryActivity.this) != null) && isZoomedOf(GalleryActivity.this);
			}

			@Override
			public final boolean onInterceptTouch(MotionEvent event) {
				return false;
			}

		});
		pagerAdapter = adapter;
		pager.setVertical(true);
		// The pager starts empty; onResume fills it through updateGallery.
		pager.setAdapter(null);
		pager.setOffscreenPageLimit(1);
		pager.setCurrentItem(0, false);
		onLoaded();
		SeldezoBaseApplication.getInstance().trackContactView(contact.getName(), contact instanceof Channel2);
	}

	@Override
	public void onClick(View view) {
		if (currentPageLayout == null) {
			return;
		}

		// Find the tapped button
		int id = view.getId();
		// Every page has buttons with the same IDs; this check accepts only the button that
		// belongs to the current page.
		if ((id == 0) || (id == View.NO_ID) || (currentPageLayout.findViewById(id) != view)) {
			return;
		}

		// Process button click
		if (id == R.id.menu) {
			// Only one menu dialog at a time; clearMenuDialog resets the controller when it
			// closes.
			if (menuController == null) {
				SessionManager session = AppState.getClient();
				if (session == null) {
					return;
				}
				ArrayList menuItems = new ArrayList<>();
				menuController = new GalleryMenuProvider(this, menuItems, session);
				Dialog dialog = menuController.createDialog(this, null);
				if (dialog != null) {
					dialog.show();
				}
			}
		} else if (id == R.id.approve) {
			sendApproval(true);
		} else if (id == R.id.decline) {
			sendApproval(false);
		}
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public final void onDestroy() {
		// Getting rid of view references
		rootLayout = null;
		toolbar = null;
		if (pager != null) {
			pager.setAdapter(null);
			pager.setOnPageChangeListener(null);
			pager.setOnTouchListener(null);
			pager.setEvents(null);
			pager = null;
		}
		if (recycledViews != null) {
			for (View view : recycledViews) {
				((ImageMessageRow)view.getTag()).reset();
				UiUtils.clearView(view);
			}
			recycledViews.clear();
			recycledViews = null;
		}
		if (pagerAdapter != null) {
			pagerAdapter.items = null;
		}
		currentPageLayout = null;
		emptyView = null;
		isZoomed = false;
		overlaysShown = false;

		// Remove observers
		if (connectedObservable != null) {
			connectedObservable.release();
			connectedObservable = null;
		}

		// Drops any images still held in the cache.
		bitmapCache.cancelAll();

		super.onDestroy();
	}

	@Override
	protected final void onAnimationsChanged() {
		refreshContactHistory();
	}

	@Override
	protected final void onOrientationChanged2() {
		// Replace the page headers with the layout for the current orientation
		ItemPagerAdapter adapter = pagerAdapter;
		if ((adapter == null) || (pager == null)) {
			return;
		}
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageMessageRow tag = (ImageMessageRow)pager.getChildAt(i).getTag();
			View view = tag.getAnchorView();
			if (view == null) {
				continue;
			}
			View photosView = view.findViewById(R.id.contact_parent);
			if (photosView instanceof ViewGroup) {
				ViewGroup group = (ViewGroup)photosView;
				// Headers are inflated per orientation, so the old header is unbound and replaced
				// and its holder rebound.
				UiUtils.clearView(group.getChildAt(0));
				group.removeAllViews();
				View header = LayoutInflater.from(pager.getContext())
					.inflate(isPortrait() ? R.layout.history_gallery_portrait : R.layout.history_gallery_landscape, null);
				ContactTileBinder.configureTextViews(header);
				tag.createView(header, null);
				group.addView(header, -1, -2);
			}
		}
	}

	@Override
	protected final void onLoaded() {
		setTitle(ContactTileBinder.getDisplayNameOrEmpty(contact));
		// Both flags are set to stale so the next updateGallery rebuilds the list from scratch.
		isHistoryCurrent = false;
		areItemsCurrent = false;
		if (recycledViews != null) {
			for (View view : recycledViews) {
				((ImageMessageRow)view.getTag()).resetButtons();
			}
		}
		if (pager != null) {
			for (int i = 0, ii = pager.getChildCount(); i < ii; i++) {
				((ImageMessageRow)pager.getChildAt(i).getTag()).resetButtons();
			}
		}
		supportInvalidateOptionsMenu();
	}

	@Override
	public final boolean onCreateOptionsMenu(@NonNull Menu menu) {
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(@NonNull Menu menu) {
		menu.clear();
		SessionManager session = AppState.getClient();
		if ((session == null) || (contact == null) || !SeldezoActivity.checkImageSendAllowed(contact, null, null, false)) {
			return true;
		}

		// Disable if not connected
		if (!session.isOfflineMode() && ((connectedObservable == null) || !connectedObservable.getValue())) {
			return true;
		}

		// Disable if can't send photos
		BooleanHolder allowed = new BooleanHolder();
		if (!SeldezoActivity.checkImageSendAllowed(contact, allowed, null, false) || !allowed.getFlag()) {
			return true;
		}
		int order = 0;
		if (DeviceInfo2.hasCamera()) {
			MenuItem item = menu.add(0, R.id.menu_send_camera_photo, order++, AppState.getLanguageManager().lookupString("menu_send_image_camera"));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			addAppBarButton(item, false, "ic_camera");
		}
		MenuItem item = menu.add(0, R.id.menu_send_library_photo, order, AppState.getLanguageManager().lookupString("menu_send_image_library"));
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		addAppBarButton(item, false, "ic_folder");
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// Home menu item, navigates back to the previous activity in the application's task
			finish();
			return true;
		}
		if ((itemId != R.id.menu_send_camera_photo) && (itemId != R.id.menu_send_library_photo)) {
			return false;
		}
		BooleanHolder allowed = new BooleanHolder();
		StringHolder error = new StringHolder();
		if (SeldezoActivity.checkImageSendAllowed(contact, allowed, error, false) && allowed.getFlag()) {
			if (itemId == R.id.menu_send_camera_photo) {
				sendImage(contact, AttachmentSource.CAMERA, null, null);
			} else {
				sendImage(contact, AttachmentSource.BROWSE, null, null);
			}
		} else if (error.getText() != null) {
			showToastText(error.getText());
		}
		return true;
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Track page view
		if (contact != null) {
			if (isRecentsLaunch) {
				AppServices.getLogger().trackScreen("/Recents/Picture", null);
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("/Details/");
				sb.append(contact.getTypeName());
				sb.append("/Gallery");
				AppServices.getLogger().trackScreen(sb.toString(), null);
			}
		}

		// While the recents lookup runs, the gallery is filled by its callback instead.
		if (!isRecentLoading) {
			updateGallery(true);
		}
	}

	@Override
	protected final void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pagerAdapter == null) {
			return;
		}
		List<Object> items = pagerAdapter.items;
		if (items == null) {
			return;
		}
		int count = items.size();
		if (count <= 0) {
			return;
		}
		ViewPagerVertical pagerView = pager;
		if (pagerView == null) {
			return;
		}
		int index = pagerView.getCurrentItem();
		if ((index < 0) || (index >= count)) {
			return;
		}
		// Only history items are saved; a recents item is rebuilt from the intent on restore.
		Object item = items.get(count - index - 1);
		if (item instanceof RemoteMedia) {
			RemoteMedia media = (RemoteMedia)item;
			outState.putString("historyId", media.getId());
		}
	}

	// --------------------------------------------------------------------------
	// region Abstract Methods

	@Override
	protected final void onBeforeCreate() {
		setSupportActionBar(toolbar);
	}

	// --------------------------------------------------------------------------
	// region Overrides

	@Override
	public final int getSelectedIndex() {
		return isNightMode() ? R.style.White_NoActionBar : R.style.Black_NoActionBar;
	}

	@Override
	public final void showItem(@NonNull Event item) {
		super.showItem(item);
		switch (item.getType()) {

			case 0:
			case 1:
			case 21:
			case 22:
			case 23:
			case 24:
				supportInvalidateOptionsMenu();
				refreshMenuDialog();
				break;

			case 6:
				refreshMenuDialog();
				break;

			// Contact changed
			case 7: {
				resolveContact();
				if (contact != null) {
					// A history change rebuilds the list; any other contact change only rebinds
					// page headers.
					if (((RecipientSet)item).isAll()) {
						refreshContactHistory();
					} else {
						refreshGalleryItems();
					}
				}
				if (((RecipientSet)item).contains(contact)) {
					supportInvalidateOptionsMenu();
					setTitle(ContactTileBinder.getDisplayNameOrEmpty(contact));
				}
				break;
			}

			// History items changed
			case 43: {
				if ((hasHistoryId) && (contact != null)) {
					ItemGroup group = (ItemGroup)item;
					Object[] added = group.pinned;
					Object[] changed = group.starred;
					Object[] deleted = group.items;
					boolean reloadGallery = false;
					boolean needRefreshOnly = false;
					if (added != null) {
						// Added or changed images for this contact rebuild the list; deletions
						// alone only rebind the loaded pages.
						for (int i = 0; (i < added.length) && !reloadGallery; i++) {
							BaseItem e = (BaseItem)added[i];
							if (e.isFromContact(contact) && (e instanceof RemoteMedia)) {
								reloadGallery = true;
							}
						}
					}
					if ((changed != null) && !reloadGallery) {
						for (int i = 0; (i < changed.length) && !reloadGallery; i++) {
							BaseItem e = (BaseItem)changed[i];
							if (e.isFromContact(contact) && (e instanceof RemoteMedia)) {
								reloadGallery = true;
							}
						}
					}
					if ((deleted != null) && !reloadGallery) {
						for (int i = 0; (i < deleted.length) && !needRefreshOnly; i++) {
							BaseItem e = (BaseItem)deleted[i];
							if (e.isFromContact(contact) && (e instanceof RemoteMedia)) {
								needRefreshOnly = true;
							}
						}
					}
					if (reloadGallery) {
						refreshContactHistory();
					} else if (needRefreshOnly) {
						refreshGalleryItems();
					}
				}
				break;
			}

			// History image received: update the page showing it
			case 44: {
				if (!hasHistoryId) {
					return;
				}
				UploadPayload result = (UploadPayload)item;
				BaseItem record = result.getOwner();
				if (record == null) {
					return;
				}
				byte[] data = result.getData();
				boolean isFull = result.isCompressed();
				String ext = result.getName();
				// While the history is stale, received images are ignored, since the pages will be
				// rebuilt anyway.
				if (!isHistoryCurrent || (pager == null)) {
					return;
				}
				String mediaId = record.getId();
				if (mediaId == null) {
					return;
				}
				for (int i = 0; i < pager.getChildCount(); i++) {
					View child = pager.getChildAt(i);
					ImageMessageRow holder = (ImageMessageRow)child.getTag();
					if (holder == null) {
						continue;
					}
					GalleryImageView thumbnail = ((GalleryImageView)child.findViewById(R.id.info_icon));
					if (thumbnail == null) {
						continue;
					}
					String id = thumbnail.getCurrentKey();
					if (id == null) {
						id = "";
					}
					// Only the page currently bound to this media ID takes the data.
					if (!mediaId.equals(id)) {
						continue;
					}
					thumbnail.onData(record.getId(), data, isFull, ext);
					break;
				}
				break;
			}

			// Recents image received: update the page showing it
			case 57: {
				if (recentImage == null) {
					return;
				}
				BinaryPayload result = (BinaryPayload)item;
				ChatItem chatItem = result.getOwner();
				if (chatItem == null) {
					return;
				}
				byte[] data = result.getData();
				boolean isFull = result.isCompressed();
				String ext = result.getName();
				// Received images are dropped while the history is stale, as for history images.
				if (!isHistoryCurrent || (pager == null)) {
					return;
				}
				String itemId = chatItem.getHid();
				if (itemId == null) {
					return;
				}
				for (int i = 0; i < pager.getChildCount(); i++) {
					View child = pager.getChildAt(i);
					ImageMessageRow holder = (ImageMessageRow)child.getTag();
					if (holder == null) {
						continue;
					}
					GalleryImageView thumbnail = ((GalleryImageView)child.findViewById(R.id.info_icon));
					if (thumbnail == null) {
						continue;
					}
					String id = thumbnail.getCurrentKey();
					if (id == null) {
						id = "";
					}
					if (!itemId.equals(id)) {
						continue;
					}
					thumbnail.onData(chatItem.getHid(), data, isFull, ext);
					break;
				}
				break;
			}

			// User changed
			case 85: {
				LoginRequest result = (LoginRequest)item;

				// Does it belong to the current contact?
				if ((contact == null) || (contact.getType() != ChatEntry.KIND_CHANNEL) ||
					!ContactNames.namesEqual(result.getUsername(), contact.getName())) {
					return;
				}

				refreshGalleryItems();
				break;
			}
		}
	}

	@Override
	public final void dismissDialogs() {
		super.dismissDialogs();
		if (menuController != null) {
			menuController.dismiss();
			menuController = null;
		}
	}

	@Override
	public final void onApproveResult(String mediaId, boolean approved) {
		handleApprovalResult(mediaId, approved, true);
	}

	@Override
	public final void onDeclineResult(String mediaId, boolean approved) {
		// Handled as a failed request: the page is refreshed and a failure toast is shown.
		handleApprovalResult(mediaId, approved, false);
	}
}
