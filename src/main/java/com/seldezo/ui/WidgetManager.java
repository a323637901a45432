/*
 * Keeps every home-screen widget of the app's widget provider in step with the chat session. A
 * single process-wide instance holds one ContactRenderable per widget id; refreshAll computes the
 * talk state shared by all widgets into fields, and updateWidget renders one widget from that
 * state into RemoteViews and pushes it. Clicks come back as broadcasts carrying the widget id,
 * which handleIntent turns into opening a chat, starting or ending a talk, or sending an image.
 * Widget contact choices are saved as JSON in the account's channel info by saveWidgetContacts and
 * restored by refreshWidgetIds.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.ibnux.banten.R;

import accounts.AccountPreferences;
import app.buttons.ButtonOrigin;
import app.channel.ChatEntry;
import app.chat.AppServices;
import app.chat.ArgsRunnable;
import app.chat.ChatProvider;
import app.chat.Log2;
import app.chat.MessageManager;
import app.chat.OutgoingMessage;
import app.chat.SessionManager;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.ContactChannel;
import app.core2.AppState;
import app.core2.ImageHolder;
import app.core2.ImageUtils;
import events.Event;
import app.icons.IconTint;
import app.icons.Icons;
import app.language.TextFormatter;
import app.message.CallManager;
import app.profile2.ReferencedResource;
import app.request.RecipientSet;
import app.ui.AppGlobals;
import app.ui.ScreenId;
import app.util2.BooleanHolder;
import app.util2.StringHolder;
import app.util2.StringUtils;

import java.util.concurrent.ConcurrentHashMap;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public final class WidgetManager implements EventListener {
    /**
     * Shared talk state written by refreshAll and read by every updateWidget call; true while the
     * session is online or reconnecting.
     */
    private boolean online = false;
    /**
     * True only when the session has busy state enabled and is signing in, disconnecting or
     * reconnecting; it selects the work background and suppresses avatars.
     */
    private boolean busy = false;
    /**
     * Base talk-status line: the "status_offline" text when offline and empty otherwise;
     * updateWidget may replace it per widget.
     */
    private String statusText = "";
    /**
     * Contact currently heard from, kept only while a talk is being received or sent, otherwise
     * null.
     */
    private Contact activeContact;
    /**
     * Contact of the outgoing talk, cleared together with activeContact when neither receiving nor
     * sending holds.
     */
    private Contact selectedContact;
    /**
     * Lazily created 1x1 bitmap shared by every widget wherever no avatar or icon is available.
     */
    private Bitmap placeholderBitmap;
    /**
     * Picker tab passed as the TAB extra of each widget's contact-pick intent; changed through
     * setTab.
     */
    private String tabName = "RECENTS";
    /**
     * Per-contact-type icon cache; entries are only ever added, so each type is drawn once for the
     * life of the manager.
     */
    private final HashMap<Integer, Bitmap> iconCache = new HashMap<Integer, Bitmap>();
    /**
     * One render state per widget id; a ConcurrentHashMap lets the loops below iterate while ids
     * are added or removed.
     */
    private final ConcurrentHashMap<Integer, ContactRenderable> widgetStates = new ConcurrentHashMap<>();
    /**
     * Text colours read from resources in the constructor; the inactive one is the default for
     * both name and status.
     */
    private int normalTextColor;
    private int secondaryTextColor;
    private int inactiveTextColor;

    /**
     * Private so instances come only from getInstance. If any colour lookup throws, all three
     * colours fall back to white at decreasing opacity. It then scans existing widget ids,
     * subscribes to app events and, if the app is already initialized, unsubscribes again at once
     * through registerIfReady.
     */
    @SuppressLint("UseSparseArrays")
	private WidgetManager(Context context) {
        try {
            normalTextColor = ContextCompat.getColor(context, R.color.widget_normal_text);
            secondaryTextColor = ContextCompat.getColor(context, R.color.widget_secondary_text);
            inactiveTextColor = ContextCompat.getColor(context, R.color.widget_inactive_text);
        } catch (Throwable t) {
            // Fallback on hardcoded values if we can't read from resources
            normalTextColor = 0xDEffffff;
            secondaryTextColor = 0x8affffff;
            inactiveTextColor = 0x42ffffff;
        }

        refreshWidgetIds(context);
        SeldezoBaseApplication.addEventListener(this);
        registerIfReady();
    }

    /**
     * With an unread count of zero the limits are 320 px and 100 KiB, otherwise 1280 px and 300
     * KiB. The byte limit also stays 15360 bytes below the configured upload limit, so a limit of
     * 50000 gives min(102400, 34640) = 34640.
     */
    public static void requestWidgetImage(WidgetManager widgetManager, Context context, Contact contact, String subchannel, ChannelUser fromUser) {
        String draft = ClientHolder.getClient().getDraft();

        int unreadCount = ClientHolder.getClient().getUnreadCount();
        boolean lowQuality = unreadCount == 0;
        int maxSide = lowQuality ? 320 : 1280;
        int maxSize = Math.min((lowQuality ? 100 * 1024 : 300 * 1024), AppState.getConfig().getMaxUploadBytes() - 15360);
        AppGlobals.getUiManager().showPictureOptions(context, new SendImageMenuItem(widgetManager, maxSide, draft, maxSize, contact, subchannel, fromUser), false);
    }

    /**
     * Returns the cached icon for a contact type, drawing it on first use at the widget icon size
     * from the icon key TileIcons gives for that type.
     */
    private Bitmap getIconBitmap(int contactType) {
        Bitmap icon = iconCache.get(contactType);
        if (icon != null) {
            return icon;
        }
        int size = getIconSize();
        icon = TileIcons.drawableToThumbnail(
            Icons.getDrawableForSize(
                TileIcons.keyForType(contactType),
                null,
                size),
            size,
            true,
            0.0f,
            0.0f);
        iconCache.put(contactType, icon);
        return icon;
    }

    /**
     * Event callback that retries the one-time refresh, which does nothing until the app reports
     * it is initialized.
     */
    @Override
    public final void reload() {
        registerIfReady();
    }

    /**
     * Double-checked lazy singleton: the volatile read avoids locking once created, and the second
     * null check under the lock stops two first callers from both constructing. Only the first
     * caller's context is used; later contexts are ignored.
     */
    public static WidgetManager getInstance(Context context) {
        WidgetManager result = instance;
        if (result == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    Log2.logInfo("(WIDGET) Starting up the manager");
                    instance = new WidgetManager(context);
                }
                result = instance;
            }
        }
        return result;
    }

    private static volatile WidgetManager instance;

    private static final Object instanceLock = new Object();

    private void showToast(CharSequence text) {
        Objects.toString(text);
        Svc.showToast(text, null);
    }

    /**
     * Runs its body at most once per process: it waits for app initialization, then clears the
     * static flag, stops listening for events, rescans ids and redraws every widget.
     */
    private void registerIfReady() {
        if (!registered) {
            return;
        }
        if (!SeldezoBaseApplication.getInstance().isAppInitialized()) {
            return;
        }
        // Cleared first so any later call, including one made during the refresh below, returns at
        // the first check.
        registered = false;

        SeldezoBaseApplication.removeEventListener(this);

        // Ids are rescanned before refreshAll so widgets added while waiting get states and are
        // drawn too.
        refreshWidgetIds(SeldezoBaseApplication.getInstance());
        refreshAll(SeldezoBaseApplication.getInstance());
    }

    /**
     * Derives the widget's size class and keyguard flag from the launcher's options, then redraws
     * it. Ids without a state are ignored, so addWidget must come first.
     */
    @SuppressLint("InlinedApi")
	public final void updateWidgetOptions(Context context, int widgetId) {
        ContactRenderable widgetState = widgetStates.get(widgetId);
        if (widgetState == null) {
            return;
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Bundle options = null;
        try {
            options = appWidgetManager.getAppWidgetOptions(widgetId);
        } catch (Throwable t) {
            // falls back to the defaults below
        }
        if (options != null) {
            // rough number of cells covered by the minimum width
            int w = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 1024);
            // Worked numbers: a 250 dp minimum width gives (250+32)/80 = 3, 110 gives 1, and the
            // missing-option default of 1024 gives 13. updateWidget hides the profile below 2,
            // allows the picture button above 2 and the open button above 3 or on the keyguard.
            widgetState.state = (w + 32) / 80;
            // has category 'keyguard'
            widgetState.selected = options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, 0) ==
                AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        } else {
            // defaults if we can't get info from the launcher
            widgetState.state = 4;
            widgetState.selected = false;
        }

        updateWidget(context, widgetState);
    }

    /**
     * Builds the whole layout anew on each call and pushes it with updateAppWidget, so every view
     * state must be set each time. It reads the shared fields from refreshAll plus the widget's
     * own state; with no session, or with the app not yet initialized, only the two buttons are
     * hidden.
     */
    public final void updateWidget(Context context, ContactRenderable state) {
        SessionManager session = AppState.getClient();
        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget);
        // The camera and launch icons are set on every path, before the session check.
        Bitmap cameraLogo = Icons.cache.getBitmap("ic_camera", IconTint.DARK, UiUtils.getDimensionPixelSize(R.dimen.button_icon_size));
        v.setImageViewBitmap(R.id.send_picture, cameraLogo);
        Bitmap appLogo = Icons.cache.getBitmap("ic_launch_app", IconTint.DARK, UiUtils.getDimensionPixelSize(R.dimen.button_icon_size));
        v.setImageViewBitmap(R.id.open_seldezo, appLogo);

        ReferencedResource referencedBitmap = null;

        if (session != null && SeldezoBaseApplication.getInstance().isAppInitialized()) {
            TextFormatter tf = AppState.getLanguageManager();
            Intent intent = new Intent(context, WidgetProvider.class);
            intent.setAction("com.seldezo.OPEN");
            intent.putExtra("com.seldezo.WIDGET_ID", state.index);
            // A fresh request code for each PendingIntent keeps those of different widgets apart,
            // since intents differing only in the widget-id extra would otherwise match and
            // FLAG_UPDATE_CURRENT would overwrite one widget's extras with another's.
            // FLAG_IMMUTABLE is added from API 23.
            PendingIntent openSeldezoActivity = PendingIntent.getBroadcast(context, AppServices.getProxy().nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT |
                ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0));
            // Until the online branch replaces them, both the profile and talk areas just send the
            // OPEN broadcast.
            PendingIntent profileAction = openSeldezoActivity;
            PendingIntent talkAction = openSeldezoActivity;
            PendingIntent sendPicture = null;
            PendingIntent openTab = null;
            boolean showProgress = false;
            boolean showSendPicture = false;
            boolean showOpenSeldezo = false;
            int background;
            String name;
            String description = "";
            String status = "";
            String talkStatus = "";
            Bitmap avatarImage = null;

            // The widget's own contact, else the selected one (getSource), which a widget with no
            // contact of its own shows as "auto" and talks to.
            Contact widgetContact = state.getSource();
            OutgoingMessage message = session.getMessageManager().getOutgoingMessage();
            // True only when the outgoing message targets this widget's contact. It is saved in
            // state.visible, which handleIntent reads to choose between starting and ending a talk
            // on TOGGLE.
            boolean isMessage = ((message != null) && (widgetContact != null) && (widgetContact.sameAs(message.getContact())));
            state.visible = isMessage;
            // Paused matters only while sending, where it selects "wait" over "talk_now".
            boolean paused = ((isMessage) && message.isPaused());
            // Holds session.isReconnecting(); while it is true the widget is drawn as online, even
            // during sign-in.
            boolean anyContacts = session.isReconnecting();
            int nameColor = inactiveTextColor;
            int statusColor = inactiveTextColor;

            Bitmap iconBitmap = null;
            // Busy picks the work background, which a sending or receiving state can still replace
            // below.
            if (busy) {
                background = R.drawable.widget_normal_bk_work;
            } else {
                background = R.drawable.widget_normal_bk;
            }
            // Signing in without reconnecting shows only the "signing_in" name and the progress
            // bar; the profile and talk areas stay on OPEN and the other buttons get no click
            // action.
            if ((session.isSigningIn()) && (!anyContacts)) {
                name = tf.getString("signing_in");
                showProgress = true;
            } else {
                if ((session.isOnline()) || (anyContacts)) {
                    // The picture button needs a widget more than two cells wide, the shared
                    // online flag, a contact, a true result from checkImageSendAllowed with the
                    // allowed flag set, and the image-message config switch.
                    if ((state.state > 2) && (online)) {
                        if (widgetContact != null) {
                            BooleanHolder allowed = new BooleanHolder();
                            showSendPicture = ((SeldezoActivity.checkImageSendAllowed(widgetContact, allowed, new StringHolder(), false)) && (allowed.getFlag()));
                            showSendPicture = ((showSendPicture) && AppState.getConfig().allowImageMessageEntry().getValue());
                        } else {
                            showSendPicture = false;
                        }
                    }
                    Intent pickIntent = new Intent(context, com.seldezo.sdk.Activity.class);
                    pickIntent.setAction(Intent.ACTION_PICK);
                    pickIntent.putExtra("com.seldezo.WIDGET_ID", state.index);
                    pickIntent.putExtra(Intent.EXTRA_TITLE, tf.getString("select_widget_contact"));
                    pickIntent.putExtra("TAB", tabName);
                    pickIntent.putExtra("TABS", "RECENTS,USERS,CHANNELS");
                    pickIntent.putExtra("THEME", "SELDEZO");
                    PendingIntent openPickActivity = PendingIntent.getActivity(context, AppServices.getProxy().nextRequestCode(), pickIntent, PendingIntent.FLAG_UPDATE_CURRENT |
                        ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0));
                    intent = new Intent(context, WidgetProvider.class);
                    intent.setAction("com.seldezo.ptt.TOGGLE");
                    intent.putExtra("com.seldezo.WIDGET_ID", state.index);
                    PendingIntent openSeldezoPtt = PendingIntent.getBroadcast(context, AppServices.getProxy().nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0));

                    intent = new Intent(context, WidgetProvider.class);
                    intent.setAction("com.seldezo.picture.SEND");
                    intent.putExtra("com.seldezo.WIDGET_ID", state.index);
                    sendPicture = PendingIntent.getBroadcast(context, AppServices.getProxy().nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT |
                        ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0));

                    // activeContact and selectedContact come from refreshAll and are null unless a
                    // talk is in progress.
                    Contact active = activeContact;
                    boolean receiving = (active != null) && (active.sameAs(widgetContact));
                    Contact selected = selectedContact;
                    boolean sending = (selected != null) && (selected.sameAs(widgetContact));
                    talkStatus = statusText;
                    // Precedence: this widget sending beats this widget receiving, which beats
                    // someone else talking. Only the sending case and the someone-else case change
                    // the status text.
                    if (sending) {
                        talkStatus = tf.getString(paused ? "wait" : "talk_now");
                        background = R.drawable.widget_sending_bk;
                    } else {
                        if (receiving) {
                            background = R.drawable.widget_receiving_bk;
                        } else {
                            if (active != null) {
                                String at = tf.getString("is_talking");
                                // If the localized text has a %contact% placeholder, the talker's
                                // name replaces it; otherwise the name is prefixed with a space,
                                // so "is talking" becomes "Name is talking".
                                if (at.indexOf("%contact%") >= 0) {
                                    talkStatus = StringUtils.replaceAll(at, "%contact%", ContactTileBinder.getDisplayName(active, null));
                                } else {
                                    talkStatus = ContactTileBinder.getDisplayName(active, null) + " " + at;
                                }
                            }
                        }
                    }
                    description = tf.getString("select_widget_contact");
                    if (widgetContact != null) {
                        name = ContactTileBinder.getDisplayName(widgetContact, null);
                        // A widget without its own contact follows the selected one and is marked
                        // "auto".
                        if (state.getContact() == null) {
                            status = tf.getString("auto");
                        }
                    } else {
                        // With nothing to show, the name reads "not_selected" and the type-0 icon
                        // is used, which also skips the avatar lookup below.
                        name = tf.getString("not_selected");
                        status = tf.getString("auto");
                        iconBitmap = getIconBitmap(0);
                    }
                    // Full colours are used only when online and the contact is available;
                    // otherwise name and status keep the inactive colour.
                    if ((online) && (widgetContact != null) && (widgetContact.isAvailable())) {
                        nameColor = normalTextColor;
                        statusColor = secondaryTextColor;
                    }
                    // The avatar is tried only when no icon was chosen and the session is not
                    // busy. The renderable is released after the update, and a recycled bitmap is
                    // treated as missing.
                    if (iconBitmap == null && !busy) {
                        referencedBitmap = state.createRenderable(getIconSize());
                        if (referencedBitmap != null) {
                            ImageHolder image = referencedBitmap.getResource();
                            if (image != null) {
                                Drawable backgroundDrawable = image.get();
                                if (backgroundDrawable instanceof BitmapDrawable) {
                                    avatarImage = ((BitmapDrawable) backgroundDrawable).getBitmap();
                                    if ((avatarImage != null) && (avatarImage.isRecycled())) {
                                        avatarImage = null;
                                    }
                                }
                            }
                        }

                    }
                    // Fallback is the icon for the contact's type, or type 0 when there is no
                    // contact.
                    if ((iconBitmap == null) && (avatarImage == null)) {
                        iconBitmap = getIconBitmap(widgetContact != null ? widgetContact.getType() : 0);
                    }
                    // Online wiring: the profile opens the picker, the talk area toggles the talk,
                    // and the open button sends OPEN.
                    showOpenSeldezo = true;
                    profileAction = openPickActivity;
                    talkAction = openSeldezoPtt;
                    openTab = openSeldezoActivity;
                } else {
                    // Offline: a flat square in the disabled text colour and the "status_offline"
                    // name; the send and open buttons get no click action.
                    iconBitmap = Icons.cache.getColorBitmap(getIconSize(), ContextCompat.getColor(context, R.color.text_primary_disabled_dark));
                    name = tf.getString("status_offline");
                }
            }
            // the talk state takes precedence over the contact line
            if (!ImageUtils.isEmpty(talkStatus)) {
                status = talkStatus;
            }
            v.setTextViewText(R.id.name, name);
            v.setTextViewText(R.id.status, status);
            v.setTextColor(R.id.name, nameColor);
            v.setTextColor(R.id.status, statusColor);
            // The status line is hidden whenever its text is empty.
            v.setViewVisibility(R.id.status, ImageUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
            v.setViewVisibility(R.id.send_picture, showSendPicture ? View.VISIBLE : View.GONE);
            v.setViewVisibility(R.id.open_seldezo, showOpenSeldezo ? View.VISIBLE : View.GONE);
            v.setContentDescription(R.id.profile_wrapper, description);
            // Both image views need a bitmap, so a single 1x1 placeholder is created once and
            // reused by every widget for whichever image is missing.
            if (avatarImage == null) {
                avatarImage = placeholderBitmap;
                if (avatarImage == null) {
                    avatarImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    placeholderBitmap = avatarImage;
                }
            }
            v.setImageViewBitmap(R.id.profile1, avatarImage);
            if (iconBitmap == null) {
                iconBitmap = placeholderBitmap;
                if (iconBitmap == null) {
                    iconBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                    placeholderBitmap = iconBitmap;
                }
            }
            v.setImageViewBitmap(R.id.profile2, iconBitmap);
            v.setViewVisibility(R.id.progress, showProgress ? View.VISIBLE : View.GONE);
            // The background is applied through a named setter call, which is how RemoteViews
            // passes a resource id to a view method.
            v.setInt(R.id.widget_root, "setBackgroundResource", background);
            v.setOnClickPendingIntent(R.id.profile_wrapper, profileAction);
            v.setOnClickPendingIntent(R.id.talk_group, talkAction);
            // sendPicture and openTab may be null here, leaving those buttons without a click
            // action.
            v.setOnClickPendingIntent(R.id.send_picture, sendPicture);
            v.setOnClickPendingIntent(R.id.open_seldezo, openTab);
            // Widgets under two cells wide show only the talk area, without the profile.
            v.setViewVisibility(R.id.profile_wrapper, state.state < 2 ? View.GONE : View.VISIBLE);
            // Overrides the earlier open_seldezo visibility: the button needs more than 3 cells or a
            // keyguard host, as well as the open action.
            v.setViewVisibility(R.id.open_seldezo, (openTab != null && (state.state > 3 || state.selected)) ? View.VISIBLE : View.GONE);
        } else {
            state.visible = false;
            v.setViewVisibility(R.id.send_picture, View.GONE);
            v.setViewVisibility(R.id.open_seldezo, View.GONE);
        }

        // Failures to push the views are swallowed, so the bitmap release below still runs.
        try {
            AppWidgetManager.getInstance(context).updateAppWidget(state.index, v);
        } catch (Throwable ignore) {
            ignore.toString();
        }

        // Released only after the views are pushed, while the avatar bitmap was still in use.
        if (referencedBitmap != null) {
            referencedBitmap.release();
        }
    }

    /**
     * Creates a state only for unknown ids, keeping any existing contact choice, then always
     * re-reads the widget's options and redraws it.
     */
    public final void addWidget(Context context, int widgetId) {
        if (!widgetStates.containsKey(widgetId)) {
            ContactRenderable state = new ContactRenderable(widgetId, this);
            widgetStates.put(widgetId, state);
        }
        updateWidgetOptions(context, widgetId);
    }

    /**
     * Handles the three widget broadcasts; any other action, or a missing widget id (-1), is
     * ignored. When the background service is not created, it broadcasts a start request first and
     * then carries on with the action.
     */
    public final void handleIntent(Context context, Intent intent) {
        if ((!"com.seldezo.ptt.TOGGLE".equals(intent.getAction())) &&
            (!"com.seldezo.picture.SEND".equals(intent.getAction())) &&
            (!"com.seldezo.OPEN".equals(intent.getAction()))) {
            return;
        }
        int widgetId = intent.getIntExtra("com.seldezo.WIDGET_ID", -1);
        if (widgetId == -1) {
            return;
        }
        ScreenId sourceScreen = ScreenId.Widget;

        SessionManager session = AppState.getClient();
        if (!Svc.isCreated()) {
            Intent starter = new Intent("com.seldezo.intent.start");
            starter.putExtra("com.seldezo.WIDGET_ID", widgetId);
            starter.setPackage(context.getPackageName());
            try {
                context.sendBroadcast(starter);
            } catch (Throwable t) {
                Log2.logException("(WIDGET) Failed to start the service", t);
            }
        }

        ContactRenderable state = widgetStates.get(widgetId);
        ChannelUser fromUser = null;
        Contact contact = null;
        if (state != null) {
            contact = state.getContact();
        }
        if ((session != null) && (state != null)) {
            ChatEntry chatEntry;
            String subchannel = null;
            // An auto widget resolves its chat from the selected channel, bringing along the
            // subchannel and channel user for opening or sending.
            if (contact == null) {
                ContactChannel channel = AppState.getLazyContacts().getChannel();
                chatEntry = session.getConversation().get(channel.getContact());
                subchannel = channel.getSubchannel();
                fromUser = channel.getChannelUser();
            } else {
                chatEntry = session.getConversation().get(contact);
            }
            if (chatEntry == null) {
                if (contact != null) {
                    contact.toString();
                }
            }

            // OPEN works in any connection state: it opens the chat's talk screen, or the main
            // screen when no chat is found.
            if (intent.getAction().equals("com.seldezo.OPEN")) {
                if (chatEntry != null) {
                    MainActivity.openTalkScreen(chatEntry.getId(), subchannel, fromUser != null ? fromUser.getName() : null, sourceScreen);
                } else {
                    AppGlobals.getUiManager().openMainScreen(true, true);
                }
                return;
            }

            // Talk and picture actions need a chat and an online or reconnecting session;
            // otherwise the session shows its error alert.
            if ((chatEntry != null) && ((session.isOnline()) || (session.isReconnecting()))) {
                if (intent.getAction().equals("com.seldezo.ptt.TOGGLE")) {
                    // state.visible, set by the last render, says whether this widget's contact
                    // already has the outgoing message; if so, the tap ends it.
                    if (!state.visible) {
                        Log2.logInfo("Message begin (widget)");
                        CallManager messaging = AppState.getMessaging();
                        if (messaging != null) {
                            messaging.startFrom(ButtonOrigin.HomeScreenWidget, null, chatEntry, null, null);
                        }
                    } else {
                        Log2.logInfo("Message end (widget)");
                        CallManager messaging2 = AppState.getMessaging();
                        if (messaging2 != null) {
                            messaging2.end();
                        }
                    }
                    return;
                }
                if (intent.getAction().equals("com.seldezo.picture.SEND")) {
                    chatEntry.toString();
                    BooleanHolder reply = new BooleanHolder();
                    StringHolder message = new StringHolder();
                    // Sending goes ahead only if the check returns true and sets the allowed flag;
                    // otherwise any text the check produced is shown as a toast.
                    if ((SeldezoActivity.checkImageSendAllowed(chatEntry, reply, message, false)) && (reply.getFlag())) {
                        final ChatEntry target = chatEntry;

                        // The second callback shows the toast_image_send_sign_in text, with %name%
                        // replaced by the chat's display name, only when a session exists, the app
                        // is initialized, sign-in is not running and the service is created.
                        ChatProvider.getChat().sendImage(chatEntry, SeldezoBaseApplication.getInstance(), new ArgsRunnable(this, context, chatEntry, subchannel, fromUser), () -> {
                            SessionManager session2 = AppState.getClient();
                            if ((session2 != null) && (SeldezoBaseApplication.getInstance().isAppInitialized()) && (!session2.isSigningIn()) && (Svc.isCreated())) {
                                String message2 = AppState.getLanguageManager().getString("toast_image_send_sign_in").replace("%name%", ContactTileBinder.getDisplayName(target, null));
                                showToast(message2);
                            }
                        });
                    } else {
                        if (message.getText() != null) {
                            showToast(message.getText());
                        }
                    }
                }
                return;
            }
            session.showErrorAlert();
        } else {
            // Without a session or a known widget, a widget with a contact opens its talk screen
            // directly, and an auto widget opens the main screen only for OPEN and only once the
            // app is ready.
            if (contact != null) {
                MainActivity.openTalkScreen(contact.getId(), null, null, sourceScreen);
            } else {
                if ((intent.getAction().equals("com.seldezo.OPEN")) && (AppState.isReady())) {
                    AppGlobals.getUiManager().openMainScreen(true, true);
                }
            }
        }
    }

    /**
     * Static and starting true; registerIfReady clears it on its single run, so the deferred
     * refresh happens once per process.
     */
    private static boolean registered = true;

    /**
     * A partial recipient set triggers a full rescan of ids. A complete one redraws only widgets
     * whose own contact is in it, after refreshing that contact. Auto widgets are skipped here;
     * updateEmptyWidgets redraws those.
     */
    public final void onAccountEvent(Context context, RecipientSet recipients) {
        if (recipients.isPartial()) {
            refreshWidgetIds(context);
            return;
        }
        for (ContactRenderable state : widgetStates.values()) {
            Contact contact = state.getContact();
            if (contact == null) {
                continue;
            }
            if (recipients.contains(contact)) {
                contact.toString();
                state.refreshContact();
                updateWidget(context, state);
            } else {
                continue;
            }
        }
    }

    /**
     * Compares case-insensitively, treating a null current tab as empty, so "recents" after
     * "RECENTS" does nothing. Any change redraws all widgets so their pick intents carry the new
     * tab.
     */
    public final void setTab(Context context, String newTabName) {
        String tabName = this.tabName;
        String currentTabName = tabName == null ? "" : tabName;
        if (currentTabName.equalsIgnoreCase(newTabName)) {
            return;
        }
        this.tabName = newTabName;
        refreshAll(context);
    }

    /**
     * Redraws only auto widgets, whose shown contact follows the selection.
     */
    public final void updateEmptyWidgets(Context context) {
        for (ContactRenderable state : widgetStates.values()) {
            if (state.getContact() == null) {
                updateWidget(context, state);
            }
        }
    }

    /**
     * Redraws from the last shared state without recomputing it; refreshAll recomputes that state
     * first.
     */
    public final void updateAllWidgets(Context context) {
        for (ContactRenderable state : widgetStates.values()) {
            updateWidget(context, state);
        }
    }

    /**
     * Re-reads the provider's widget ids and rebuilds their states; if the lookup fails, nothing
     * changes. Without a session, each id just gets a state. Otherwise, while online or
     * reconnecting with a registered current user, each id's saved contact is looked up under the
     * JSON key written by saveWidgetContacts.
     */
    public final void refreshWidgetIds(Context context) {
        int[] ids = null;
        try {
            ComponentName widget = new ComponentName(context, "com.seldezo.ui.WidgetProvider");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ids = appWidgetManager.getAppWidgetIds(widget);
        } catch (Throwable ignore) {
        }
        if (ids == null) {
            return;
        }
        SessionManager session = AppState.getClient();
        if (session == null) {
            for (int i : ids) {
                addWidget(context, i);
            }
            return;
        }
        boolean connected = session.isOnline();
        for (int i : ids) {
            ChatEntry chat = null;
            if ((connected) || (session.isReconnecting())) {
                addWidget(context, i);
                if (session.getCurrentUser().isRegistered()) {
                    AccountPreferences channelInfo = AppState.getChannelInfo();
                    JSONObject json = channelInfo.getJsonObject();
                    if (json != null) {
                        JSONObject o = json.optJSONObject(String.valueOf(i));
                        if (o != null) {
                            String name = o.optString("contact_name");
                            int contactType = o.optInt("contact_type", -1);
                            // Types 1 and 3 are looked up as channels by name; any other type,
                            // including the -1 default, is looked up as a contact by name and
                            // type.
                            boolean channelLookup = (contactType == 1) || (contactType == 3);
                            if (!channelLookup) {
                                chat = session.getConversation().findContact(name, contactType);
                            } else {
                                chat = session.getConversation().findChannel(name);
                            }
                        }
                    }
                }
            }
            // A found chat becomes the widget's contact. Otherwise the old state is dropped, its
            // renderer released and a fresh auto state added, so being offline or unregistered
            // also drops any contact chosen earlier.
            if (chat != null) {
                setWidgetContact(context, i, chat);
            } else {
                ContactRenderable state = widgetStates.remove(i);
                if (state != null) {
                    state.releaseRenderer();
                }
                addWidget(context, i);
            }
        }
    }

    /**
     * Forgets a deleted widget and releases its renderer; unknown ids are ignored.
     */
    public final void removeWidget(int widgetId) {
        ContactRenderable state = widgetStates.remove(widgetId);
        if (state != null) {
            state.releaseRenderer();
        }
    }

    /**
     * Rewrites the whole saved map for a registered user, with one entry per widget that has its
     * own contact, keyed by the widget id as text. For example, widget 12 with a type-2 contact is
     * stored under "12" with contact_name and contact_type 2. Auto widgets get no entry and are
     * restored as auto.
     */
    public final void saveWidgetContacts() {
        if (!ClientHolder.getClient().getCurrentUser().isRegistered()) {
            return;
        }
        AccountPreferences channelInfo = AppState.getChannelInfo();
        JSONObject json = new JSONObject();
        for (ContactRenderable state : widgetStates.values()) {
            JSONObject value = new JSONObject();
            Contact contact = state.getContact();
            if (contact != null) {
                try {
                    value.put("contact_name", contact.getName());
                    value.put("contact_type", contact.getType());
                    json.put(String.valueOf(state.index), value);
                } catch (JSONException ignored) {
                }
            }
        }
        channelInfo.setJson(json);
    }

    /**
     * Ignored for ids without a state, so addWidget must have run first; otherwise the contact is
     * stored and the widget redrawn.
     */
    public final void setWidgetContact(Context context, int widgetId, Contact contact) {
        ContactRenderable widgetState = widgetStates.get(widgetId);
        if (widgetState == null) {
            return;
        }
        widgetState.setContact(contact);
        updateWidget(context, widgetState);
    }

    /**
     * Recomputes the state shared by all widgets, then redraws each one. A null context does
     * nothing, and without a session everything is reset to offline.
     */
    public final void refreshAll(Context context) {
        if (context == null) {
            return;
        }

        SessionManager session = AppState.getClient();
        if (session == null) {
            online = false;
            busy = false;
            statusText = "";
            activeContact = null;
            selectedContact = null;
        } else {
            MessageManager ic = session.getMessageManager();
            TextFormatter tf = AppState.getLanguageManager();
            online = ((session.isOnline()) || (session.isReconnecting()));
            // busy needs the busy-state option plus signing in, disconnecting or reconnecting.
            busy = (session.isBusyStateEnabled()) && ((session.isSigningIn()) || (session.isDisconnecting()) || (session.isReconnecting()));
            if (!online) {
                statusText = tf.getString("status_offline");
                activeContact = null;
                selectedContact = null;
            } else {
                activeContact = ic.getIncomingContact();
                selectedContact = ic.getOutgoingContact();
                // If neither receiving (isReceiving with an incoming contact) nor sending
                // (connecting or sending with an outgoing contact) holds, both contacts are
                // cleared; if either holds, both are kept.
                boolean receiving = (ic.isReceiving()) && (activeContact != null);
                boolean connecting = (ic.isConnecting()) || (ic.isSending());
                boolean sending = (connecting) && (selectedContact != null);
                if ((!receiving) && (!sending)) {
                    activeContact = null;
                    selectedContact = null;
                }
                // When online, the base status is empty; per-widget talk text comes from
                // updateWidget.
                statusText = "";
            }
        }

        for (ContactRenderable state : widgetStates.values()) {
            updateWidget(context, state);
        }
    }

    /**
     * Static bridge to the private showToast.
     */
    static void postToast(WidgetManager widgetManager, CharSequence text) {
        widgetManager.showToast(text);
    }

    /**
     * Widget icon size in pixels, used for type icons, avatar renderables and the offline square.
     */
    private int getIconSize() {
        return UiUtils.getDimensionPixelSize(R.dimen.widget_icon_size);
    }

    /**
     * The EventListener methods below only forward to EventDispatcher with this manager as the
     * source.
     */
    @Override
    public final void setLoading(boolean loading) {
        EventDispatcher.onFlagChanged(this, loading);
    }

    @Override
    public final void showContent() {
        EventDispatcher.onResume(this);
    }

    @Override
    public final void dismiss() {
        EventDispatcher.onReset(this);
    }

    @Override
    public final void close2() {
        EventDispatcher.onStop(this);
    }

    @Override
    public final void showMessage(String message) {
        EventDispatcher.onNameChanged(this, message);
    }

    @Override
    public final void showItem(Event event) {
        EventDispatcher.onItemChanged(this, event);
    }
}
