/*
 * Builds the per-contact options popup for the talk screen: a volume slider for a user, and for
 * channels a mute-untrusted toggle plus images, alerts and text-message spinners. onShow reads the
 * session and the current contact to decide which rows are visible, then fills them. The spinner,
 * click and seek-bar callbacks turn user changes into tasks posted on a SessionManager. Listeners
 * are detached during programmatic updates so those updates do not come back as user changes. View
 * fields are null after release or when no content view was given, and onShow, onItemSelected and
 * onProgressChanged return early when popupContent is null.
 */
package com.seldezo.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.ibnux.banten.R;

import java.text.NumberFormat;
import java.util.Objects;

import app.channel.Channel2;
import app.channel.ChatUser;
import app.chat.ActionTask;
import app.chat.ChatProvider;
import app.chat.ContactLookupTask;
import app.chat.QuadCallTask;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.core2.AppState;
import events.Event;
import app.language.TextFormatter;
import app.messaging.MessagingContext;
import app.profile.AlertsOptions;
import app.profile.YesNoOptions;
import app.profile2.ChannelSettings;
import app.request.RecipientSet;

public abstract class TalkOptionsMenu extends BasePopupMenu {

    /**
     * These option sets translate between spinner positions and setting values through toIndex and
     * toValue. They also supply the item text through getCount and getDescription.
     */
    private final YesNoOptions imageOptions = new YesNoOptions();
    private final AlertsOptions alertOptions = new AlertsOptions();
    private final YesNoOptions textOptions = new YesNoOptions();
    private View volumeView;
    private TextView volumeLabel;
    private TextView volumeValue;
    private SeekBar volumeSeek;
    private View muteUntrustedView;
    private LinearLayout imagesAlertsLayout;
    private View imagesView;
    private TextView imagesLabel;
    private Spinner imagesSpinner;
    private View alertsView;
    private TextView alertsLabel;
    private Spinner alertsSpinner;
    private View textsView;
    private TextView textsLabel;
    private Spinner textsSpinner;

    /**
     * Looks up every row of the popup. With a null content view, all view fields stay null.
     */
    public TalkOptionsMenu(View container, View content, ImageButton more) {
        super(container, content, more);
        if (content == null) {
            return;
        }

        volumeView = content.findViewById(R.id.volume);
        volumeLabel = volumeView.findViewById(R.id.volume_label);
        volumeValue = volumeView.findViewById(R.id.volume_value);
        volumeSeek = volumeView.findViewById(R.id.volume_seek);
        muteUntrustedView = content.findViewById(R.id.mute_untrusted);
        imagesAlertsLayout = content.findViewById(R.id.images_alerts);
        imagesView = imagesAlertsLayout.findViewById(R.id.images);
        imagesLabel = imagesView.findViewById(R.id.images_label);
        imagesSpinner = imagesView.findViewById(R.id.images_spin);
        alertsView = imagesAlertsLayout.findViewById(R.id.alerts);
        alertsLabel = alertsView.findViewById(R.id.alerts_label);
        alertsSpinner = alertsView.findViewById(R.id.alerts_spin);
        textsView = imagesAlertsLayout.findViewById(R.id.texts);
        textsLabel = textsView.findViewById(R.id.texts_label);
        textsSpinner = textsView.findViewById(R.id.texts_spin);
        // If any row is missing, the menu is released and construction fails. A constructed menu
        // with content therefore holds every view.
        if (volumeView == null
            || volumeLabel == null
            || volumeValue == null
            || volumeSeek == null
            || imagesAlertsLayout == null
            || muteUntrustedView == null
            || imagesView == null
            || imagesLabel == null
            || imagesSpinner == null
            || alertsView == null
            || alertsLabel == null
            || alertsSpinner == null
            || textsView == null
            || textsLabel == null
            || textsSpinner == null) {
            release();
            throw new RuntimeException("can't init talk screen options menu");
        }
        volumeSeek.setVisibility(View.VISIBLE);
        // The seek bar spans 0 to 80, with 40 meaning 0 dB. onShow stores the level plus 40 and
        // onProgressChanged subtracts 40, so progress 25 means -15 dB.
        volumeSeek.setMax(80);
        volumeSeek.setProgress(40);

        // Clicks on the mute row reach this menu's onClick, which toggles the setting for the
        // channel.
        if (muteUntrustedView != null) {
            muteUntrustedView.setOnClickListener(this);
            muteUntrustedView.setFocusable(true);
            muteUntrustedView.setClickable(true);
        }
    }

    /**
     * Used as the callback of the alert change posted in onItemSelected, with level being the
     * alert level before that change. The spinner is moved back and a toast is shown only if the
     * popup still has content and still shows the same contact. Otherwise the result is dropped.
     */
    public static void revertAlertSetting(TalkOptionsMenu menu, Contact contact, int level) {
        if (menu.popupContent != null && contact == menu.currentItem) {
            menu.setSpinnerSelection(menu.alertsSpinner, menu.alertOptions.toIndex(level));
            String text = AppState.getLanguageManager().lookupString("toast_set_channel_alert_failed");
            // the only implementation of this menu is the one created by DetailsScreen
            ((DetailsScreen.OptionsMenu) menu).activity.showToastText(text);
        }
    }

    /**
     * Re-attaches this menu as the spinner's selection listener unless the menu has been released
     * in the meantime. setSpinnerSelection detaches the listener while it selects
     * programmatically.
     */
    public static void restoreSpinnerListener(TalkOptionsMenu menu, Spinner spinner) {
        if (menu.popupContent != null) {
            spinner.setOnItemSelectedListener(menu);
        }
    }

    /**
     * Clears every view reference after the superclass release. The constructor also calls this
     * before it throws.
     */
    @Override
    public final void release() {
        super.release();

        volumeView = null;
        volumeLabel = null;
        volumeValue = null;
        volumeSeek = null;
        imagesAlertsLayout = null;
        muteUntrustedView = null;
        imagesView = null;
        imagesLabel = null;
        imagesSpinner = null;
        alertsView = null;
        alertsLabel = null;
        alertsSpinner = null;
        textsView = null;
        textsLabel = null;
        textsSpinner = null;
    }

    /**
     * Listeners come off before each setAdapter, so swapping adapters cannot fire onItemSelected
     * and post a change. onShow refills any spinner adapter holding fewer than one item, so the
     * option texts are rebuilt from getDescription. A visible popup is refreshed straight away.
     */
    @Override
    public final void updateContentDescriptions() {
        super.updateContentDescriptions();
        if (popupContent != null) {
            imagesSpinner.setOnItemSelectedListener(null);
            imagesSpinner.setAdapter(createAdapter());
            alertsSpinner.setOnItemSelectedListener(null);
            alertsSpinner.setAdapter(createAdapter());
            textsSpinner.setOnItemSelectedListener(null);
            textsSpinner.setAdapter(createAdapter());
        }
        if (isVisible()) {
            refresh();
        }
    }

    /**
     * Recomputes each row's visibility and contents for currentItem, and hides every row not
     * chosen. canShow later reads the visibilities set here.
     */
    @Override
    protected final void onShow() {
        if (popupContent == null) {
            return;
        }

        SessionManager chat = ChatProvider.getChat();
        final boolean initialized = chat.isInitialized();
        boolean showMute = false;
        boolean showImages = false;
        boolean showTexts = false;
        boolean showAlerts = false;
        CharSequence name;
        boolean showVolume = false;
        Channel2 ch = null;

        Contact contact = currentItem;
        if (contact != null) {
            // Channel rows appear only for a kind 1 contact while isSignedIn2 is false. If the
            // session is not initialized, every channel row stays hidden.
            if (!chat.isSignedIn2() && contact.getKind() == 1) {
                ch = (Channel2) contact;
                if (initialized) {
                    // Mute-untrusted needs all three conditions: status 2, an owner, admin or
                    // moderator role, and a protected channel.
                    showMute =
                        ch.getStatus() == 2
                            && ch.isOwnerAdminOrModerator()
                            && ch.isProtected();
                    ChannelSettings settings = (ChannelSettings) ch.getStore();
                    // Without ChannelSettings, the images and texts rows are hidden. Otherwise
                    // each row shows when its flag is nonzero.
                    if (settings == null) {
                        showImages = false;
                        showTexts = false;
                    } else {
                        showImages = settings.getImg() != 0;
                        showTexts = settings.getAllowTextMessages() != 0;
                    }
                    // The alerts row shows for every initialized channel, even one whose alert
                    // level is negative.
                    showAlerts = true;
                }
            }

            // Volume applies to a ChatUser, or to any contact that has a target user. The level is
            // looked up by the target user's name when there is one, and by the contact's name
            // otherwise.
            ChannelUser effective = getTargetUser();
            if (contact instanceof ChatUser || effective != null) {
                MessagingContext contacts = AppState.getContactsStore();
                // The slider is shown only when animated is false, a contacts store exists and
                // that store reports no network. In any other case showVolume stays false.
                boolean volumeAvailable = animated || contacts == null || contacts.isNetworkAvailable();
                if (!volumeAvailable) {
                    showVolume = true;
                    int org = contacts.getUserIdFor(effective != null ? effective.getName() : contact.getName());
                    TextFormatter lm = AppState.getLanguageManager();
                    volumeLabel.setText(
                        contact != null
                            ? contact instanceof Channel2
                            ? getUserVolumeTitle(getTargetUser())
                            : getUserVolumeText(contact.getName())
                            : ""
                    );
                    volumeValue.setText(
                        lm.lookupString("profile_user_volume_db").replace("%value%", NumberFormat.getInstance().format(org))
                    );

                    // Converts the dB value into slider progress; for example, -12 becomes 28.
                    org += 40;
                    SeekBar seek = volumeSeek;
                    if (seek != null) {
                        // The listener is removed so that setProgress is not taken as a user
                        // change and sent on through setMemberLevel. An ActionRunnable2 for the
                        // seek bar is then posted with zero delay.
                        seek.setOnSeekBarChangeListener(null);
                        seek.setProgress(org);
                        SeldezoBaseApplication.getInstance().postDelayed(new ActionRunnable2(this, seek, 1), 0);
                    }
                }
            }
        }

        volumeView.setVisibility(showVolume ? View.VISIBLE : View.GONE);

        // ch is non-null here, because showMute can only be set on the channel path.
        if (showMute) {
            name = "";
            View view = muteUntrustedView;
            if (contact instanceof Channel2 && popupContent != null) {
                TextFormatter lm = AppState.getLanguageManager();
                String text = lm.lookupString("details_menu_mute_untrusted");
                // The %name% placeholder is replaced by the contact's display name, styled as a
                // white or black link depending on the configured flag.
                name = AdapterUtils.createPlaceholderSpan(
                    popupContent.getContext(),
                    text,
                    "%name%",
                    ContactTileBinder.getDisplayNameOrEmpty(contact),
                    AppState.getConfig().booleanEntryAlias().getValue()
                        ? R.style.TextStyle_White_Link
                        : R.style.TextStyle_Black_Link
                );
            }
            MenuItemHelper.setMenuText(view, name);
            MenuItemHelper.setMenuItemChecked(muteUntrustedView, true, ch.isIgnoreUntrusted());
        }
        muteUntrustedView.setVisibility(showMute ? View.VISIBLE : View.GONE);

        if (showImages) {
            name = "";
            TextView view = imagesLabel;
            if (popupContent != null) {
                TextFormatter lm = AppState.getLanguageManager();
                String text = lm.lookupString("profile_channel_enable_images");
                name = AdapterUtils.createPlaceholderSpan(
                    popupContent.getContext(),
                    text,
                    "%name%",
                    ContactTileBinder.getDisplayNameOrEmpty(contact),
                    AppState.getConfig().booleanEntryAlias().getValue()
                        ? R.style.TextStyle_White_Link
                        : R.style.TextStyle_Black_Link
                );
            }
            view.setText(name);

            // An adapter is filled with option descriptions only when it is missing or empty, so
            // repeated onShow calls do not append duplicate items.
            ContactSpinnerAdapter adapter = imagesSpinner.getAdapter() instanceof ContactSpinnerAdapter
                ? (ContactSpinnerAdapter) imagesSpinner.getAdapter()
                : null;
            if (adapter == null || adapter.getCount() < 1) {
                if (adapter == null) {
                    adapter = createAdapter();
                }
                for (int i = 0; i < imageOptions.getCount(); i++) {
                    adapter.addSubtitleItem(imageOptions.getDescription(i), null);
                }
                adapter.setDropDownViewResource(R.layout.spinner_drop_item);
                adapter.enableSubtitles();
                imagesSpinner.setAdapter(adapter);
            }
            // The channel's boolean is mapped to 1 or 0, and that value is then mapped to a
            // spinner position.
            int order = imageOptions.toIndex(ch.isAllowImages() ? 1 : 0);
            setSpinnerSelection(imagesSpinner, order);
            UiUtils.setFullWidth(imagesView);
        }
        imagesView.setVisibility(showImages ? View.VISIBLE : View.GONE);

        if (showAlerts) {
            name = "";
            TextView view = alertsLabel;
            if (popupContent != null) {
                TextFormatter lm = AppState.getLanguageManager();
                String text = lm.lookupString("profile_channel_enable_alerts");
                name = AdapterUtils.createPlaceholderSpan(
                    popupContent.getContext(),
                    text,
                    "%name%",
                    ContactTileBinder.getDisplayNameOrEmpty(contact),
                    AppState.getConfig().booleanEntryAlias().getValue()
                        ? R.style.TextStyle_White_Link
                        : R.style.TextStyle_Black_Link
                );
            }
            view.setText(name);

            // A negative alert level disables the spinner and gives it a new adapter. For -1 only,
            // a QuadCallTask for the channel's name is posted on the session.
            int value = ch.getAlertLevel();
            alertsSpinner.setEnabled(value >= 0);
            if (value < 0) {
                alertsSpinner.setAdapter(createAdapter());
                if (value == -1) {
                    String channelName = ch.getName();
                    chat.postTask(new QuadCallTask(chat, channelName, 0));
                }
            } else {
                ContactSpinnerAdapter adapter = alertsSpinner.getAdapter() instanceof ContactSpinnerAdapter
                    ? (ContactSpinnerAdapter) alertsSpinner.getAdapter()
                    : null;
                if (adapter == null || adapter.getCount() < 1) {
                    if (adapter == null) {
                        adapter = createAdapter();
                    }
                    for (int i = 0; i < alertOptions.getCount(); i++) {
                        adapter.addSubtitleItem(alertOptions.getDescription(i), null);
                    }
                    adapter.setDropDownViewResource(R.layout.spinner_drop_item);
                    adapter.enableSubtitles();
                    alertsSpinner.setAdapter(adapter);
                }
                int order = alertOptions.toIndex(value);
                setSpinnerSelection(alertsSpinner, order);
            }

            UiUtils.setFullWidth(alertsView);
        }
        alertsView.setVisibility(showAlerts ? View.VISIBLE : View.GONE);

        if (showTexts) {
            name = "";
            TextView view = textsLabel;
            if (popupContent != null) {
                TextFormatter lm = AppState.getLanguageManager();
                String text = lm.lookupString("profile_channel_enable_texts");
                name = AdapterUtils.createPlaceholderSpan(
                    popupContent.getContext(),
                    text,
                    "%name%",
                    ContactTileBinder.getDisplayNameOrEmpty(contact),
                    AppState.getConfig().booleanEntryAlias().getValue()
                        ? R.style.TextStyle_White_Link
                        : R.style.TextStyle_Black_Link
                );
            }
            view.setText(name);

            ContactSpinnerAdapter adapter = textsSpinner.getAdapter() instanceof ContactSpinnerAdapter
                ? (ContactSpinnerAdapter) textsSpinner.getAdapter()
                : null;
            if (adapter == null || adapter.getCount() < 1) {
                if (adapter == null) {
                    adapter = createAdapter();
                }
                for (int i = 0; i < textOptions.getCount(); i++) {
                    adapter.addSubtitleItem(textOptions.getDescription(i), null);
                }
                adapter.setDropDownViewResource(R.layout.spinner_drop_item);
                adapter.enableSubtitles();
                textsSpinner.setAdapter(adapter);
            }
            int order = textOptions.toIndex(ch.isAllowTextMessages() ? 1 : 0);
            setSpinnerSelection(textsSpinner, order);
            UiUtils.setFullWidth(textsView);
        }
        textsView.setVisibility(showTexts ? View.VISIBLE : View.GONE);

        // The group container is visible when at least one of its three rows is.
        boolean showDivider = showImages || showAlerts || showTexts;
        imagesAlertsLayout.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects a position without it counting as a user choice. The listener is removed, the
     * selection is made, and then an ActionTask for this spinner is posted with zero delay.
     */
    private void setSpinnerSelection(Spinner spinner, int value) {
        if (spinner != null) {
            spinner.setOnItemSelectedListener(null);
            spinner.setSelection(value);
            SeldezoBaseApplication.getInstance().postDelayed(new ActionTask(this, spinner, 2), 0);
        }
    }

    @Override
    protected final boolean isDropDownUp() {
        return false;
    }

    /**
     * Uses the popup's context when content exists, and the application otherwise.
     */
    private ContactSpinnerAdapter createAdapter() {
        return new ContactSpinnerAdapter(popupContent != null
            ? popupContent.getContext()
            : SeldezoBaseApplication.getInstance());
    }

    /**
     * Only type 7 events are handled. The event is cast to RecipientSet, and the popup refreshes
     * when the current kind 1 contact is in that set. A null currentItem or any other event type
     * is ignored.
     */
    @Override
    protected final void onEvent(Event e) {
        Contact contact = currentItem;
        if (contact == null) {
            return;
        }

        switch (e.getType()) {
            case 7:
                if (contact.getKind() == 1) {
                    RecipientSet contacts = (RecipientSet) e;
                    if (contacts.contains(contact)) {
                        refresh();
                    }
                }
                break;
        }
    }

    /**
     * The check mark flips immediately, before the posted task runs, and the inverted flag is sent
     * for the channel's name. Clicks on other views go to the superclass.
     */
    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.mute_untrusted) {
            Contact contact = currentItem;
            if (contact != null && contact.getKind() == 1) {
                Channel2 ch = (Channel2) currentItem;
                boolean isIgnore = ch.isIgnoreUntrusted();
                MenuItemHelper.setMenuItemChecked(muteUntrustedView, true, !isIgnore);
                // Throws if no application instance exists.
                Objects.requireNonNull(SeldezoBaseApplication.getInstance());
                SessionManager chat = ClientHolder.getClient();
                String name = currentItem.getName();
                boolean s = !isIgnore;
                chat.postTask(() -> SessionManager.setIgnoreUntrusted(chat, name, s));
            }
        } else {
            super.onClick(view);
        }
    }

    /**
     * Ignores a negative position, a null contact, a released menu and any contact that is not a
     * Channel2. Each spinner sends a request only when the chosen value differs from the channel's
     * current one.
     */
    @Override
    public final void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
        String name;
        Contact contact = currentItem;
        if (!(position < 0 || contact == null || popupContent == null)) {
            if (!(contact instanceof Channel2)) {
                return;
            }
            Spinner spinner = imagesSpinner;
            if (adapter == spinner) {
                // Any nonzero option value means images are allowed.
                boolean parsed = imageOptions.toValue(position) != 0;
                if (((Channel2) contact).isAllowImages() != parsed) {
                    SessionManager chat = ChatProvider.getChat();
                    name = contact.getName();
                    chat.postTask(() -> SessionManager.changeImagesFlag(chat, name, parsed));
                }
                return;
            }

            if (adapter == alertsSpinner) {
                // Negative option values and the current level send nothing. Otherwise the old
                // level is captured and passed with the ContactLookupTask, so the task can call
                // revertAlertSetting to put the spinner back to that level.
                int p = alertOptions.toValue(position);
                if (p < 0) {
                    return;
                } else {
                    Channel2 ch = (Channel2) contact;
                    if (ch.getAlertLevel() == p) {
                        return;
                    } else {
                        int errorCode = ch.getAlertLevel();
                        SessionManager client = ChatProvider.getChat();
                        name = contact.getName();
                        SeldezoBaseApplication application = SeldezoBaseApplication.getInstance();
                        Runnable pErrorCode = () -> revertAlertSetting(this, contact, errorCode);
                        client.postTask(new ContactLookupTask(client, name, p, application, pErrorCode));
                        return;
                    }
                }
            }

            if (adapter == textsSpinner) {
                // Any nonzero option value means text messages are allowed.
                boolean parsed = textOptions.toValue(position) != 0;
                if (((Channel2) contact).isAllowTextMessages() != parsed) {
                    SessionManager chat = ChatProvider.getChat();
                    name = contact.getName();
                    chat.postTask(() -> SessionManager.setTextsFlag(chat, name, parsed));
                }
            }
        }
    }

    /**
     * Maps progress to dB as progress minus 40, so 0 to 80 gives -40 to 40. It then updates the
     * label and sets the level under the target user's name if there is one, and under the
     * contact's name otherwise. Nothing is sent when the contact's own name is null, even if a
     * target user exists.
     */
    @Override
    public final void onProgressChanged(SeekBar seek, int progress, boolean flag) {
        if (popupContent == null || seek != volumeSeek) {
            return;
        }
        Contact contact = currentItem;
        if (contact == null) {
            return;
        }

        ChannelUser targetUser = getTargetUser();
        if (contact instanceof ChatUser || targetUser != null) {
            SessionManager chat = ChatProvider.getChat();
            TextFormatter lm = AppState.getLanguageManager();
            int value = progress - 40;
            volumeValue.setText(lm.lookupString("profile_user_volume_db").replace("%value%", NumberFormat.getInstance().format(value)));

            String name = contact.getName();
            if (name != null) {
                chat.setMemberLevel(targetUser != null ? targetUser.getName() : contact.getName(), value);
            }
        }
    }

    /**
     * Reads the visibilities set by onShow. The popup is worth showing if the volume row, the mute
     * row or the group of spinners is visible.
     */
    @Override
    protected final boolean canShow() {
        return imagesAlertsLayout.getVisibility() == View.VISIBLE
            || volumeView.getVisibility() == View.VISIBLE
            || muteUntrustedView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true only when buttons are enabled and a contact is current, and one of two cases
     * holds. In the first, the contacts store reports no network and the contact is either a
     * ChatUser or a channel where firstNonNull of the speaker, selected user and current speaker
     * is non-null. In the second, the session meets onShow's channel condition: isSignedIn2 is
     * false, the contact is kind 1 and the session is initialized.
     */
    @Override
    protected final boolean areButtonsVisible() {
        if (!buttonsEnabled) {
            return false;
        }

        Contact contact = getCurrentItem();
        if (contact == null) {
            return false;
        }

        int kind = contact.getKind();

        SessionManager contacts = ChatProvider.getChat();
        // Only kind 1 contacts consult the media manager's channel user.
        ChannelUser speaker = kind == 1
            ? contacts.getMediaManager().getChannelUser()
            : null;
        ChannelUser secondary = null;
        ChannelUser effective = null;
        boolean channel = contact instanceof Channel2;
        if (channel) {
            // the only implementation of this menu is the one created by DetailsScreen
            secondary = DetailsScreen.getSelectedUser(((DetailsScreen.OptionsMenu) this).owner);
            effective = ((Channel2) contact).getCurrentSpeaker();
        }

        boolean visible = false;
        MessagingContext messages = AppState.getContactsStore();
        boolean enabled = messages == null || messages.isNetworkAvailable();
        if (!enabled) {
            visible = (contact instanceof ChatUser) || (channel && firstNonNull(speaker, secondary, effective) != null);
        }
        if (!visible) {
            visible = (!contacts.isSignedIn2() && kind == 1) && contacts.isInitialized();
        }
        return visible;
    }

}
