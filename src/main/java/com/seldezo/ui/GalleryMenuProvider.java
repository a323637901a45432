/*
 * Builds the options menu shown over the gallery's current image and keeps it current while it is
 * open. getItemCount rebuilds the shared list of menu ids from the current page's message, the
 * session state and the contact. The click, enablement and binding callbacks all read that list by
 * position, so it must be rebuilt before them. Save, delete and report call back into the
 * activity, while rating works through thumb buttons. onReady registers an event listener that
 * refreshes the menu, and onDismissed removes it and clears the activity's reference to the
 * dialog.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibnux.banten.R;

import app.channel.Channel2;
import app.channel.ChatEntry;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.core2.AppState;
import app.core2.ImageUtils;
import events.Event;
import app.history2.RemoteMedia;
import app.icons.IconTint;
import app.icons.Icons;
import app.message.MessageAction;
import app.request.ItemGroup;
import app.request.RecipientSet;
import app.util2.Counter;
import app.language.TextFormatter;

import java.text.NumberFormat;
import java.util.ArrayList;

final class GalleryMenuProvider extends MenuDialogController {

    final GalleryActivity activity;

    /**
     * Menu ids in display order. The constructor supplies the list, and getItemCount clears and
     * refills it in place.
     */
    final ArrayList<Counter> items;
    /**
     * Its initialized state decides whether rating and reporting are possible; getItemCount reads
     * the client from AppState instead of this field.
     */
    final SessionManager session;

    /**
     * Listener registered in onReady and removed in onDismissed; it is null before the first and
     * after the second.
     */
    private EventListener menuCallbacks;

    @Override
    public final int getItemCount() {
        // Clearing first keeps repeated calls from piling up duplicate ids.
        this.items.clear();
        SessionManager sessionManager = AppState.getClient();
        RemoteMedia message = null;
        // The message comes from the tag of the current page layout; with no page or no tag it
        // stays null and every item that needs a message is left out.
        SlidingFrameLayout currentPageLayout = GalleryActivity.getCurrentPageLayout(this.activity);
        if (currentPageLayout != null) {
            ImageMessageRow imageMessageRow = (ImageMessageRow) GalleryActivity.getCurrentPageLayout(this.activity).getTag();
            if (imageMessageRow != null) {
                message = imageMessageRow.getMessage();
            }
        }
        ChannelUser author = message != null ? message.getAuthor() : null;
        // Rating needs a reviewed message, a session whose isSignedIn2 is false, and a hidden
        // contact.
        boolean canRate = message != null && sessionManager != null && !sessionManager.isSignedIn2() && message.isReviewed() && GalleryActivity.getContact(this.activity) != null && GalleryActivity.getContact(this.activity).isHidden();
        // Delete is offered only with a session whose user-state flow value is false and a contact
        // whose history does not contain DELETE.
        boolean canDelete = (sessionManager == null || sessionManager.getUserState().getFlow().getValue().booleanValue() || GalleryActivity.getContact(this.activity) == null || GalleryActivity.getContact(this.activity).getHistory().contains(MessageAction.DELETE)) ? false : true;
        // Reporting needs a live message in a Channel2 contact, with a known author whose name is
        // not the current account id.
        boolean canReport = sessionManager != null && !sessionManager.isSignedIn2() && message != null && message.isLive() && (GalleryActivity.getContact(this.activity) instanceof Channel2) && author != null && !author.hasName(sessionManager.getAccountId());
        if (canRate) {
            MenuBuilder.addItem(R.id.menu_rate_message, this.items);
        }
        // Save is always listed, so the count is at least 1; with rate and delete allowed but not
        // report, the list is rate, save, delete and the count is 3.
        MenuBuilder.addItem(R.id.menu_save_message, this.items);
        if (canDelete) {
            MenuBuilder.addItem(R.id.menu_delete_message, this.items);
        }
        if (canReport) {
            MenuBuilder.addItem(R.id.menu_report_message, this.items);
        }
        return this.items.size();
    }

    @Override
    public final void onItemClick(View view, int position) {
        if (position < 0 || position >= this.items.size()) {
            return;
        }
        // Rate has no branch here; votes go through the thumb buttons set up in bindItemView.
        int id = this.items.get(position).getValue();
        if (id == R.id.menu_save_message) {
            GalleryActivity.saveCurrentImage(this.activity);
        } else if (id == R.id.menu_delete_message) {
            // Delete and report share one activity call, and its flag is true only for report.
            GalleryActivity.removeCurrentItem(this.activity, false);
        } else if (id == R.id.menu_report_message) {
            GalleryActivity.removeCurrentItem(this.activity, true);
        }
    }

    @Override
    public final boolean isItemEnabled(int position) {
        // With no current page, every item is disabled.
        if (GalleryActivity.getCurrentPageLayout(this.activity) == null || position < 0 || position >= this.items.size()) {
            return false;
        }
        int id = this.items.get(position).getValue();
        // Rate and report need the info overlay visible and an initialized session, save needs the
        // info visible and no export running, and delete is always enabled.
        if (id == R.id.menu_rate_message) {
            return GalleryActivity.isInfoVisibleOf(this.activity) && this.session.isInitialized();
        }
        if (id == R.id.menu_save_message) {
            return GalleryActivity.isInfoVisibleOf(this.activity) && !GalleryActivity.isExportingOf(this.activity);
        }
        if (id == R.id.menu_delete_message) {
            return true;
        }
        return id == R.id.menu_report_message && GalleryActivity.isInfoVisibleOf(this.activity) && this.session.isInitialized();
    }

    @Override
    public final void bindItemView(View view, int itemPosition) {
        TextFormatter languageManager = AppState.getLanguageManager();
        ImageView imageView = (ImageView) view.findViewById(R.id.info_icon);
        TextView nameText = (TextView) view.findViewById(R.id.name_text);
        TextView infoText = (TextView) view.findViewById(R.id.info_text);
        View separator1 = view.findViewById(R.id.separator1);
        View separator2 = view.findViewById(R.id.separator2);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.button1);
        ImageButton imageButton2 = (ImageButton) view.findViewById(R.id.button2);
        boolean itemEnabled = isItemEnabled(itemPosition);
        IconTint defaultTint = IconTint.DEFAULT;
        String name = null;
        String info = null;
        String icon = null;
        String upIcon = null;
        String downIcon = null;
        IconTint upTint = defaultTint;
        IconTint downTint = defaultTint;
        boolean upEnabled = false;
        boolean downEnabled = false;
        boolean rateAvailable = false;
        GalleryClickListener upListener = null;
        GalleryCloseClickListener downListener = null;
        // A position outside the list keeps every default: blank texts, no icon, and hidden,
        // disabled buttons.
        if (itemPosition >= 0 && itemPosition < this.items.size()) {
            int id = this.items.get(itemPosition).getValue();
            if (id == R.id.menu_rate_message) {
                name = languageManager.lookupString("menu_rate_image");
                rateAvailable = this.session.isInitialized();
                RemoteMedia currentItem = GalleryActivity.getCurrentItem(this.activity);
                // The thumb buttons and vote text appear only for a current item in a hidden
                // Channel2 contact; otherwise the rate row shows just its name and icon.
                if (currentItem != null && (GalleryActivity.getContact(this.activity) instanceof Channel2) && GalleryActivity.getContact(this.activity).isHidden()) {
                    upIcon = "ic_thumb_up";
                    downIcon = "ic_thumb_down";
                    boolean initialized = this.session.isInitialized();
                    int limitedCount;
                    if (initialized) {
                        limitedCount = ((Channel2) GalleryActivity.getContact(this.activity)).getLimitedCount();
                        // Below 1 uses the no-votes text and exactly 1 the single-vote text.
                        // Otherwise %count% is replaced by the count formatted for the default
                        // locale, e.g. 1234 reads 1,234 in an English locale.
                        if (limitedCount < 1) {
                            info = languageManager.lookupString("menu_rate_no_votes");
                        } else if (limitedCount == 1) {
                            info = languageManager.lookupString("menu_rate_one_vote");
                        } else {
                            info = languageManager.lookupString("menu_rate_many_votes").replace("%count%", NumberFormat.getInstance().format(limitedCount));
                        }
                    } else {
                        // Without an initialized session the count counts as zero and no vote text
                        // is shown.
                        limitedCount = 0;
                    }
                    int transferredBytes = currentItem.getTransferredBytes();
                    // Each button is enabled only when the session is initialized and either
                    // transferredBytes is non-zero or there is at least one vote.
                    upEnabled = initialized && (transferredBytes != 0 || limitedCount > 0);
                    downEnabled = initialized && (transferredBytes != 0 || limitedCount > 0);
                    // Tints follow the sign of transferredBytes: 1 gives a green up and a default
                    // down, -1 a default up and a red down, and 0 leaves both default.
                    upTint = transferredBytes < 1 ? defaultTint : IconTint.GREEN;
                    downTint = transferredBytes <= -1 ? IconTint.RED : defaultTint;
                    // Only enabled buttons get listeners; null clears any listener left on a
                    // recycled row.
                    upListener = upEnabled ? new GalleryClickListener(this, 0) : null;
                    downListener = downEnabled ? new GalleryCloseClickListener(this) : null;
                }
                icon = "ic_rate_message";
            } else if (id == R.id.menu_save_message) {
                name = languageManager.lookupString("menu_save_image");
                icon = "ic_save";
            } else if (id == R.id.menu_delete_message) {
                name = languageManager.lookupString("menu_delete_image");
                icon = "ic_delete";
            } else if (id == R.id.menu_report_message) {
                name = languageManager.lookupString("menu_delete_and_report_image");
                icon = "ic_flag";
            }
        }
        nameText.setText(name);
        infoText.setText(info);
        // 8 and 0 are View.GONE and View.VISIBLE, so an empty info line takes no space.
        infoText.setVisibility(ImageUtils.isEmpty(info) ? 8 : 0);
        imageView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        Icons.setDrawable(imageView, icon);
        // The icon stays enabled on a rate row with an initialized session, even when the row
        // itself is disabled.
        imageView.setEnabled(itemEnabled || rateAvailable);
        imageButton.setVisibility(upIcon != null ? View.VISIBLE : View.GONE);
        separator1.setVisibility(upIcon != null ? View.VISIBLE : View.GONE);
        imageButton.setEnabled(upEnabled);
        Icons.setDrawableForStyle(imageButton, upIcon, upTint);
        imageButton.setOnClickListener(upListener);
        // Clickable follows enabled, so a disabled thumb button takes no taps.
        imageButton.setClickable(upEnabled);
        imageButton2.setVisibility(downIcon != null ? View.VISIBLE : View.GONE);
        separator2.setVisibility(downIcon != null ? View.VISIBLE : View.GONE);
        imageButton2.setEnabled(downEnabled);
        Icons.setDrawableForStyle(imageButton2, downIcon, downTint);
        imageButton2.setOnClickListener(downListener);
        imageButton2.setClickable(downEnabled);
        view.setEnabled(itemEnabled);
    }

    @Override
    public final void onDismissed() {
        GalleryActivity.clearMenuDialog(this.activity);
        SeldezoBaseApplication.removeEventListener(this.menuCallbacks);
        this.menuCallbacks = null;
    }

    @Override
    public final void onReady() {
        EventListener callbacks = new EventListener() {
            // Refreshes the menu when an event that may change its items arrives
            @Override
            public final void showItem(@NonNull Event event) {
                // Types 0, 1, 42, 54, 100 and 21 to 24 always refresh. Type 7 refreshes only if
                // the current item is reviewed and the event's recipients include the contact.
                // Type 103 refreshes only if the event's entry is the same as the contact, and
                // type 43 only if the event marks the current item. Every other type is ignored.
                int type = event.getType();
                if (type != 0 && type != 1) {
                    if (type == 7) {
                        RemoteMedia currentItem = GalleryActivity.getCurrentItem(GalleryMenuProvider.this.activity);
                        // Only types 7 and 43 cast the event itself, to RecipientSet and ItemGroup
                        // respectively.
                        if (currentItem != null && currentItem.isReviewed() && GalleryActivity.getContact(GalleryMenuProvider.this.activity) != null
                                && ((RecipientSet) event).contains(GalleryActivity.getContact(GalleryMenuProvider.this.activity))) {
                            GalleryMenuProvider.this.refresh();
                        }
                        return;
                    }
                    if (type != 54 && type != 100) {
                        if (type == 103) {
                            if (GalleryActivity.getContact(GalleryMenuProvider.this.activity) != null
                                    && GalleryActivity.getContact(GalleryMenuProvider.this.activity).isSameAs((ChatEntry) event.getData())) {
                                GalleryMenuProvider.this.refresh();
                            }
                            return;
                        }
                        if (type != 42) {
                            if (type == 43) {
                                RemoteMedia currentItem = GalleryActivity.getCurrentItem(GalleryMenuProvider.this.activity);
                                if (currentItem != null && ((ItemGroup) event).containsMarked(currentItem)) {
                                    GalleryMenuProvider.this.refresh();
                                }
                                return;
                            }
                            switch (type) {
                                case 21:
                                case 22:
                                case 23:
                                case 24:
                                    break;
                                default:
                                    return;
                            }
                        }
                    }
                }
                GalleryMenuProvider.this.refresh();
            }

            @Override
            public final void setLoading(boolean value) {
                // The remaining callbacks pass this listener and their value straight to
                // EventDispatcher.
                EventDispatcher.onFlagChanged(this, value);
            }

            @Override
            public final void reload() {
                EventDispatcher.onStart(this);
            }

            @Override
            public final void dismiss() {
                EventDispatcher.onReset(this);
            }

            @Override
            public final void showContent() {
                EventDispatcher.onResume(this);
            }

            @Override
            public final void close2() {
                EventDispatcher.onStop(this);
            }

            @Override
            public final void showMessage(String text) {
                EventDispatcher.onNameChanged(this, text);
            }
        };
        this.menuCallbacks = callbacks;
        SeldezoBaseApplication.addEventListener(callbacks);
    }

    GalleryMenuProvider(GalleryActivity galleryActivity, ArrayList<Counter> arrayList, SessionManager sessionManager) {
        super(true, true);
        this.activity = galleryActivity;
        this.items = arrayList;
        this.session = sessionManager;
    }
}
