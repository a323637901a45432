/*
 * Builds a custom toolbar from a layout, installs it as the activity's action bar, and switches a
 * flipper between four pages: a profile header, a strip for the active incoming or outgoing
 * message, a search field, and a plain title. refresh() picks the page from the bound search state
 * and the group manager's outgoing and active incoming messages, and stores that message's
 * contact, session, user and display name in fields. onIncomingClick later reads those fields to
 * open the talk screen. Calls to refresh from another thread are re-sent as handler message 1, and
 * message 2 re-sends itself every 50 ms to update the message strip's time text. After clear(),
 * refresh and most setters return early.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.drew.lang.annotations.NotNull;
import com.ibnux.banten.R;

import androidx.annotation.Nullable;
import app.icons.FileNode;
import app.icons.IconTint;
import app.icons.Icons;
import app.chat.ChatProvider;
import app.chat.IncomingMessage;
import app.chat.MessageManager;
import app.chat.OutgoingMessage;
import app.chat.SessionManager;
import app.channel.Channel2;
import app.contacts.model.ChannelUser;
import app.contacts.model.Contact;
import app.contacts.model.ContactChannel;
import app.core.ServerClock;
import app.core.StringUtils;
import app.core2.AppState;
import app.core2.ImageUtils;
import app.history4.DisplayNameProviderImpl;
import app.language.TextFormatter;
import app.ui.AppGlobals;
import app.ui.NamedItem;
import app.ui.ScreenId;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import io.reactivex.rxjava3.subjects.Subject;
import view.events.AttachListener;
import threading.CameraHandler;
import threading.ThreadUtils;
import threading.UiThreadHost;

import java.util.Objects;

/**
 * Acts as the search field's text watcher and pre-IME listener, the root view's attach listener,
 * and the UiThreadHost given to its own CameraHandler.
 */
public final class ActionBarController implements UiThreadHost, TextWatcher, ClearButtonEditText.PreImeListener, AttachListener {

    /**
     * Supplied by a screen that uses the toolbar search field: it gives the hint and length limit
     * and receives each text change while bound.
     */
    public interface SearchState {

        String getHint();

        int getMaxLength();

        void onQueryChanged(String query);

    }

    /**
     * The thread that built the controller; refresh compares against it and re-sends itself
     * through the handler when called from any other thread.
     */
    private final long threadId = Thread.currentThread().getId();
    private SeldezoActivity activity;
    private ViewFlipper flipper;
    private TextView titleText;
    private TextView simpleTitle;
    private View titleSpace;
    private View header;
    private TextView subtitleText;
    private ProfileImageView profileImage;
    private View incomingView;
    private TextView incomingName;
    private TextView incomingInfo;
    private ImageView incomingImage;
    private ClearButtonEditText searchEdit;
    /**
     * While non-null, refresh always chooses the search page and skips all message logic.
     */
    private SearchState searchListener;
    private CameraHandler handler;
    private Contact contact;
    private ChannelUser session;
    private NamedItem author;
    /**
     * User of the message shown by the last refresh; onIncomingClick compares its name with the
     * signed-in user's.
     */
    private ChannelUser pendingMessage;
    private String displayName;
    private boolean incoming;
    /**
     * True while the 50 ms message-2 ticker is scheduled; it prevents a second ticker from
     * starting and lets refresh cancel the running one.
     */
    private boolean updatingInfo;
    private Drawable mutedIcon;
    /**
     * In-animation resource of the last page switch, or 0 if none; a later switch back to the
     * header reverses direction when this was the from-bottom animation.
     */
    private int inAnimRes;
    private View twoLineView;
    private TextView oneLineTitle;
    private View progressView;
    /**
     * A BehaviorSubject, so each new subscriber first receives the latest value: true when the
     * last refresh chose the message page, false otherwise.
     */
    private final io.reactivex.rxjava3.subjects.BehaviorSubject visibilitySubject = io.reactivex.rxjava3.subjects.BehaviorSubject.create();
    /**
     * Starts true, so refresh shows page 3 until setHeaderInfo or showTitle with non-empty text
     * clears it.
     */
    private boolean titleOnly = true;

    /**
     * The layout is inflated with a null parent, which is why the InflateParams lint check is
     * suppressed.
     */
    @SuppressLint("InflateParams")
    public ActionBarController(SeldezoActivity activity) {
        this.activity = activity;
        handler = new CameraHandler(this);
        LinearLayoutEx view;
        try {
            view = (LinearLayoutEx)activity.getLayoutInflater().inflate(R.layout.toolbar_view, null);
            flipper = view.findViewById(R.id.actionbar_flipper);
            simpleTitle = view.findViewById(R.id.actionbar_title_simple);
            titleSpace = view.findViewById(R.id.actionbar_title_space);
            header = view.findViewById(R.id.actionbar_header);
            titleText = header.findViewById(R.id.actionbar_title_text);
            subtitleText = header.findViewById(R.id.actionbar_subtitle_text);
            profileImage = header.findViewById(R.id.actionbar_profile);
            // Flipper child 1 is the message page, matching the page numbers used in refresh.
            incomingView = flipper.getChildAt(1);
            incomingName = incomingView.findViewById(R.id.actionbar_incoming_name);
            incomingInfo = incomingView.findViewById(R.id.actionbar_incoming_info);
            incomingImage = incomingView.findViewById(R.id.actionbar_incoming_image);
            searchEdit = flipper.findViewById(R.id.actionbar_search);
            progressView = view.findViewById(R.id.actionbar_progress);
            twoLineView = view.findViewById(R.id.actionbar_two_line);
            oneLineTitle = view.findViewById(R.id.actionbar_one_line_title);

            // Any missing view counts as a bad layout, so the rest of the class can use these
            // views without further checks once construction succeeds.
            if (titleText == null || subtitleText == null || incomingView == null || incomingName == null || incomingInfo == null ||
                    incomingImage == null || searchEdit == null || profileImage == null || titleSpace == null || progressView == null
                    || oneLineTitle == null || twoLineView == null || simpleTitle == null) {
                throw new Exception("bad layout");
            }
        } catch (Throwable ignored) {
            // On failure flipper is null, so isAttached returns false, refresh returns at once,
            // and the custom view is never installed.
            flipper = null;
            titleText = null;
            subtitleText = null;
            incomingView = null;
            incomingName = null;
            incomingInfo = null;
            incomingImage = null;
            searchEdit = null;
            profileImage = null;
            progressView = null;
            return;
        }

        // Attach events let onViewAttached turn off child clipping on whatever parent the toolbar
        // view is added to.
        view.setAttachEvents(this);
        titleText.setText(activity.getTitle());

        // Tapping the message page leads to onIncomingClick.
        incomingView.setOnClickListener(new PrimaryClickListener(this));
        searchEdit.addTextChangedListener(this);
        searchEdit.setEvents(this);
        searchEdit.setClearButtonDrawable(Icons.getDrawable("ic_clear_text"));

        activity.actionBarSetCustomView(view);
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null) {
            // Mask 24 covers DISPLAY_SHOW_TITLE (8) and DISPLAY_SHOW_CUSTOM (16); the value 16
            // turns on the custom view and turns off the built-in title.
            ab.setDisplayOptions(16, 24);
        }
        if (searchEdit != null) {
            // No search state is bound during construction, so the hint starts null; startSearch
            // sets it later.
            searchEdit.setHint(searchListener != null ? searchListener.getHint() : null);
        }
    }

    /**
     * Opens the conversation for the message shown in the strip, using the contact, session,
     * pending user and display name saved by the last refresh. Only a type-1 contact with a
     * session, for a client that is not restricted, gets the detailed cases; every other path that
     * reaches the end opens the talk screen with no user and no display name.
     */
    public static void onIncomingClick(ActionBarController controller) {
        SeldezoActivity activity = controller.activity;
        if (activity == null) {
            return;
        }
        SessionManager client = ChatProvider.getChat();
        // A contact missing from the conversation list opens its profile instead of a talk screen.
        if (client.getConversation().find(controller.contact) == null) {
            MainActivity.openContactProfile(activity, controller.contact);
            return;
        }
        // The cast to Channel2 below relies on type 1 meaning a channel contact.
        if (controller.contact != null && !client.isRestricted() && controller.contact.getType() == 1
                && controller.session != null) {
            Channel2 channel = (Channel2) controller.contact;
            boolean replyAllowed = channel.isReplyAllowed();
            // Direct session example: the pending user's name matches the signed-in user and
            // replies are allowed, so the talk screen gets the session's name as user and no
            // display name.
            if (controller.session.isDirect()) {
                ChannelUser pending = controller.pendingMessage;
                // A message from the signed-in user never passes that user as a target; without
                // reply permission only the display name is passed.
                if (pending != null && pending.hasName(client.getUserName())) {
                    if (replyAllowed) {
                        controller.openMessages(controller.session, null);
                        return;
                    }
                    controller.openMessages(null, controller.displayName);
                    return;
                }
                // A message from someone else is opened with that sender only when replies are
                // allowed; otherwise control falls through to the bare open at the end.
                if (replyAllowed) {
                    controller.openMessages(controller.pendingMessage, controller.displayName);
                    return;
                }
            } else if (replyAllowed && (channel.isModerated() && !controller.session.isModerator()
                    || controller.contact.sameAs(AppState.getLazyContacts().getChannel().getContact()))) {
                controller.openMessages(controller.session, controller.displayName);
                return;
            }
        }
        // Fallback that opens the contact's talk screen with no user and no display name.
        controller.openMessages(null, null);
    }

    /**
     * Emits on every refresh, even when the value has not changed.
     */
    public Subject<Boolean> getVisibilitySubject() {
        return visibilitySubject;
    }

    public boolean hasSearchListener() {
        return searchListener != null;
    }

    public void setTitleDescription(CharSequence contentDescription) {
        if (titleText == null) {
            return;
        }
        titleText.setContentDescription(contentDescription);
    }

    public void setHeaderInfo(@NotNull ToolbarHeader toolbarHeader) {
        if (titleText == null) {
            return;
        }
        // Clearing titleOnly makes refresh show the header page (0).
        titleOnly = false;
        Function0<Unit> profileAction = toolbarHeader.getProfileAction();
        // A null action removes any earlier listener, so reused controllers do not keep stale
        // click handlers.
        header.setOnClickListener(profileAction != null ? new ClickDispatcher3(profileAction, 0) : null);
        Function0<Unit> longPressAction = toolbarHeader.getLongPressAction();
        header.setOnLongClickListener(longPressAction != null ? new LongClickAction(longPressAction) : null);

        // An empty second line uses the single-line title view; otherwise the two-line view shows
        // both title and subtitle.
        if (StringUtils.isNullOrEmpty(toolbarHeader.getTitle2())) {
            twoLineView.setVisibility(View.GONE);
            oneLineTitle.setVisibility(View.VISIBLE);
            oneLineTitle.setText(toolbarHeader.getTitle());
        } else {
            twoLineView.setVisibility(View.VISIBLE);
            oneLineTitle.setVisibility(View.GONE);
            titleText.setText(toolbarHeader.getTitle());
            subtitleText.setText(toolbarHeader.getTitle2());
        }
        FileNode profileImageNode = toolbarHeader.getProfileImage();
        profileImage.setOnlyTileIcon(profileImageNode, null);
        // The controller releases the node it got from the header once it has been passed to the
        // profile view.
        if (profileImageNode != null) {
            profileImageNode.release();
        }
        Drawable statusDrawable = toolbarHeader.getStatusDrawable();
        // The status icon offset is the spacing dimension minus one twelfth of the side status
        // icon size; for example, a 24-pixel icon takes 2 off the spacing.
        profileImage.setStatusDrawable(statusDrawable, UiUtils.getDimension(R.dimen.contact_profile_side_status_icon_spacing) - ContactTileBinder.getSideStatusIconSize() / 12f);

        // INVISIBLE rather than GONE keeps the simple title's space in the layout.
        simpleTitle.setVisibility(View.INVISIBLE);
        header.setVisibility(View.VISIBLE);

        // Applies the page change right away.
        refresh();
    }

    public void showTitle(CharSequence text) {
        if (simpleTitle == null) {
            return;
        }
        // Only null or empty text makes titleOnly true and so selects page 3; any other text
        // leaves refresh on page 0.
        titleOnly = StringUtils.isNullOrEmpty(text);
        simpleTitle.setText(text);
        simpleTitle.setVisibility(View.VISIBLE);
        header.setVisibility(View.INVISIBLE);

        profileImage.setOnlyTileIcon(null, null);

        refresh();
    }

    public void setTitleSpaceHidden(boolean hide) {
        if (titleSpace != null) {
            titleSpace.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Detaches the controller. Pending refresh and ticker messages are removed before the handler
     * is dropped, so none run afterward. With flipper null, refresh returns early and isAttached
     * is false.
     */
    public void clear() {
        contact = null;
        session = null;
        pendingMessage = null;
        displayName = null;
        updatingInfo = false;
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
        }
        flipper = null;
        titleText = null;
        incomingName = null;
        incomingInfo = null;
        if (searchEdit != null) {
            // The search field no longer reaches this controller, so later edits call no stale
            // search state.
            searchEdit.removeTextChangedListener(this);
            searchEdit.setEvents(null);
            searchEdit = null;
        }
        activity = null;
        searchListener = null;
        mutedIcon = null;
        incomingView = null;
    }

    /**
     * False after clear() or after a failed construction.
     */
    public boolean isAttached() {
        return flipper != null;
    }

    public void setProgressVisible(boolean visible) {
        if (progressView == null) {
            return;
        }
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides which flipper page to show and fills the message page. Priority: search page (2)
     * when a search state is bound; otherwise the active incoming message, then the outgoing
     * message (page 1); otherwise the header (0) or simple title (3). It also saves the shown
     * message's details for onIncomingClick and the ticker, and animates the switch.
     */
    public void refresh() {
        SeldezoActivity activity = this.activity;
        if ((activity == null) || !activity.isAlive() || (flipper == null)) {
            return;
        }
        // Off-thread calls post message 1 and stop; handleMessage then calls refresh again on the
        // controller's own thread.
        if (threadId != Thread.currentThread().getId()) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(1));
            }
            return;
        }
        SessionManager client = AppState.getClient();
        if (client == null) {
            return;
        }

        // flipper pages: 0 header, 1 message info, 2 search, 3 simple title
        int child = titleOnly ? 3 : 0;
        MessageManager messages = client.getGroupManager();
        OutgoingMessage outgoing = messages.getOutgoing();
        IncomingMessage incomingMessage = messages.getActiveIncoming();
        ContactChannel currentChannel = AppState.getLazyContacts().getChannel();
        Contact currentContact = currentChannel.getContact();

        CharSequence incomingNameText = "";
        String incomingInfoText = "";
        Contact messageContact = null;
        String messageDisplayName = null;
        ChannelUser messageUser = null;
        ChannelUser messageSession = null;
        NamedItem author = null;
        Drawable icon = null;
        boolean incoming = false;

        // Search mode leaves every message field null, so onIncomingClick finds no contact.
        if (searchListener != null) {
            // the search field replaces all other content
            child = 2;
        } else {
            boolean show = false;
            // An outgoing message is shown only if it has a contact.
            if (outgoing != null) {
                messageContact = outgoing.getContact();
                if (messageContact != null) {
                    messageDisplayName = ImageUtils.emptyToNull(outgoing.getSubchannel());
                    messageUser = outgoing.getUser();
                    show = true;
                    // In MainActivity with a current contact, an outgoing message that matches the
                    // current channel's sender (and its own sender) is hidden unless the activity
                    // supports night mode.
                    if (currentContact != null && (activity instanceof MainActivity)
                            && messages.matchesSenderOf(messageContact, messageDisplayName, messageUser, null, currentChannel)) {
                        boolean matchesSender = messages.matchesSender(
                                messageContact, messageDisplayName, messageUser, null,
                                outgoing.getContact(), outgoing.getSubchannel(), outgoing.getUser());
                        if (matchesSender && !activity.supportsNightMode()) {
                            show = false;
                        }
                    }
                }
            }
            // A hidden message clears its details, so a later incoming message starts fresh.
            if (!show) {
                messageContact = null;
                messageDisplayName = null;
                messageUser = null;
            } else {
                if ((AppState.getClient() != null) && (messageContact != null)) {
                    if (messageContact instanceof Channel2) {
                        incomingNameText = ContactTileBinder.getDisplayNameOrEmpty(messageContact);
                    } else {
                        incomingNameText = ContactTileBinder.getDisplayNameOrEmpty(messageContact);
                    }
                }
                incomingInfoText = getStatusText();
                child = 1;
            }

            // The incoming message is evaluated after the outgoing one and overwrites its contact,
            // user and texts, so when both are shown the incoming one fills the strip.
            if (incomingMessage != null) {
                messageContact = incomingMessage.getContact();
                if (messageContact != null) {
                    messageSession = incomingMessage.getChannel2();
                    messageDisplayName = ImageUtils.emptyToNull(incomingMessage.getSubchannel());
                    messageUser = incomingMessage.getUser();
                    // Hidden when in MainActivity, matching the current channel's sender, matching
                    // the outgoing message's sender (or with no outgoing message), and without
                    // night mode support; otherwise shown.
                    show = !(currentContact != null && (activity instanceof MainActivity)
                            && messages.matchesSenderOf(messageContact, messageDisplayName, messageUser, messageSession, currentChannel)
                            && (outgoing == null || messages.matchesSender(
                                    messageContact, messageDisplayName, messageUser, messageSession,
                                    outgoing.getContact(), outgoing.getSubchannel(), outgoing.getUser()))
                            && !activity.supportsNightMode());
                }
                // without a contact the previous decision is kept
                boolean haveMute;
                if (!show) {
                    messageContact = null;
                    messageDisplayName = null;
                    messageUser = null;
                    messageSession = null;
                    haveMute = false;
                } else {
                    haveMute = incomingMessage.isMuted();
                }
                // For an incoming message the strip shows the secondary label as its name and the
                // author's playback line as info, plus the muted icon when muted.
                if (show) {
                    DisplayNameProviderImpl names = new DisplayNameProviderImpl(
                            client.getConversation(), AppState.getLanguageManager(), client.getCurrentUser(),
                            AppGlobals.getDisplayNames(), AppState.getConfig());
                    incomingNameText = names.getSecondaryLabel(incomingMessage.getItem(), messageContact).getText();
                    author = names.getPrimaryLabel(incomingMessage.getItem(), messageContact);
                    incomingInfoText = formatAuthor(author);
                    if (haveMute) {
                        icon = mutedIcon;
                        // The red muted icon is built once and cached in mutedIcon for later
                        // refreshes.
                        if (icon == null && activity != null) {
                            icon = Icons.getDrawableForStyle("ic_muted_users", IconTint.RED);
                            if (icon != null) {
                                int size = UiUtils.getDimensionPixelSize(R.dimen.list_item_text);
                                // setCompoundDrawables draws a drawable only within its set
                                // bounds, so a square of the list text size is set here.
                                icon.setBounds(0, 0, size, size);
                            }
                            mutedIcon = icon;
                        }
                    }
                    child = 1;
                    incoming = true;
                }
            }
        }
        // Saved for onIncomingClick and for the message-2 ticker, which reformats text from author
        // and incoming.
        contact = messageContact;
        session = messageSession;
        this.author = author;
        pendingMessage = messageUser;
        displayName = messageDisplayName;
        this.incoming = incoming;
        if (child == 1) {
            if (incomingName != null) {
                incomingName.setText(incomingNameText);
                // Empty text hides the view with INVISIBLE, keeping the strip's layout stable.
                incomingName.setVisibility((incomingNameText != null) && (incomingNameText.length() > 0)
                        ? View.VISIBLE
                        : View.INVISIBLE);
            }
            if (incomingInfo != null) {
                incomingInfo.setText(incomingInfoText);
                incomingInfo.setCompoundDrawables(null, null, icon, null);
                incomingInfo.setVisibility((incomingInfoText != null) && (incomingInfoText.length() > 0)
                        ? View.VISIBLE
                        : View.INVISIBLE);
            }
            Icons.setDrawableForStyle(incomingImage, incoming ? "ic_message_incoming" : "ic_message_outgoing", IconTint.DEFAULT_SECONDARY);

            // Emitted on every refresh, not only when the page changes.
            visibilitySubject.onNext(true);
        } else {
            visibilitySubject.onNext(false);
        }

        // A null handler (after clear) skips page switching entirely.
        if (handler != null) {
            int current = flipper.getDisplayedChild();
            if ((flipper != null) && (current != child)) {
                Animation inAnim = null;
                Animation outAnim = null;
                int inAnimRes2 = 0;
                // A switch while the activity is not resumed is instant, and inAnimRes is reset to
                // 0.
                if (activity.isResumed()) {
                    int outAnimRes = R.anim.ani_out_to_top;
                    inAnimRes2 = R.anim.ani_in_from_bottom;

                    // Default: the new page enters from the bottom and the old leaves at the top.
                    // Example: the outgoing strip (page 1) enters from the bottom; returning to
                    // page 0 then reverses this, leaving to the bottom and entering from the top.
                    if (child == 0 && current != 3) {
                        if (this.inAnimRes == R.anim.ani_in_from_bottom) {
                            outAnimRes = R.anim.ani_out_to_bottom;
                            inAnimRes2 = R.anim.ani_in_from_top;
                        }
                    } else if (child == 1) {
                        // this.incoming already holds this refresh's value, so an incoming strip
                        // enters from the top.
                        if (this.incoming) {
                            outAnimRes = R.anim.ani_out_to_bottom;
                            inAnimRes2 = R.anim.ani_in_from_top;
                        }
                    } else if (child == 2) {
                        outAnimRes = R.anim.ani_out_to_bottom;
                        inAnimRes2 = R.anim.ani_in_from_top;
                    } else {
                        // Page 3, and page 0 when leaving page 3, get resource 0. A zero id fails
                        // to load, so the catch leaves both animations null and the switch is
                        // instant.
                        outAnimRes = 0;
                        inAnimRes2 = 0;
                    }
                    try {
                        inAnim = AnimationUtils.loadAnimation(activity, inAnimRes2);
                        Animation out = AnimationUtils.loadAnimation(activity, outAnimRes);
                        inAnim.setDuration(200);
                        out.setDuration(200);
                        inAnim.setInterpolator(new DecelerateInterpolator());
                        out.setInterpolator(new DecelerateInterpolator());
                        outAnim = out;
                    } catch (Throwable ignored) {
                        // On failure outAnim was never assigned, so both animations stay null.
                        inAnim = null;
                    }
                }
                // Saved before the switch so the next refresh can pick the reverse direction.
                inAnimRes = inAnimRes2;
                flipper.setInAnimation(inAnim);
                flipper.setOutAnimation(outAnim);
                flipper.setDisplayedChild(child);
                if (child == 1) {
                    // Entering the message page starts one 50 ms ticker; leaving it removes the
                    // queued tick.
                    if (!updatingInfo) {
                        handler.sendMessageDelayed(handler.obtainMessage(2), 50);
                        updatingInfo = true;
                    }
                } else {
                    if (updatingInfo) {
                        updatingInfo = false;
                        handler.removeMessages(2);
                    }
                }
            }
        }
    }

    /**
     * Returns the active incoming message's playback position, formatted by ServerClock, only
     * while that message is playing, or an empty string. With an author, the position is wrapped
     * by the localized format with the label first and the time second. It requires the
     * application instance and throws NullPointerException when it is absent.
     */
    private String formatAuthor(@Nullable NamedItem author) {
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        String text = "";
        IncomingMessage current = ClientHolder.getClient().getGroupManager().getActiveIncoming();
        if ((current != null) && current.isPlaying()) {
            text = ServerClock.formatDuration(current.getPlaybackPosition(), true);
            if (author != null) {
                TextFormatter lng = AppState.getLanguageManager();
                text = String.format(lng.lookupString("recents_channel_author_format"), author.getLabel(), text);
            }
        }
        return text;
    }

    /**
     * Returns the localized connecting text while the outgoing message is paused, its formatted
     * elapsed time otherwise, and an empty string when there is none. Like formatAuthor, it throws
     * if the application instance is missing.
     */
    private String getStatusText() {
        Objects.requireNonNull(SeldezoBaseApplication.getInstance());
        String s = "";
        OutgoingMessage current = ClientHolder.getClient().getGroupManager().getOutgoing();
        if (current != null) {
            TextFormatter lng = AppState.getLanguageManager();
            if (current.isPaused()) {
                s = lng.lookupString("status_channel_connecting");
            } else {
                s = ServerClock.formatDuration(current.getElapsedMs(), true);
            }
        }
        return s;
    }

    /**
     * Does nothing after clear() or when the last refresh left no contact. Otherwise it opens the
     * talk screen for the contact's id, passing the display name and the given user's name, or
     * null when no user is given.
     */
    private void openMessages(ChannelUser pendingMessages, String displayName) {
        if (activity == null) {
            return;
        }
        if (contact != null) {
            MainActivity.openTalkScreen(contact.getId(), displayName, pendingMessages != null ? pendingMessages.getName() : null, ScreenId.MessageManager);
        }
    }

    /**
     * Precondition: the listener is non-null, since its max length is read at once. The listener
     * is stored and refresh called before the text is set, so the search page is showing and
     * setText reports the query to the listener through afterTextChanged. The hint is not changed
     * here.
     */
    public void bind(@NotNull String query, @NotNull SearchState listener) {
        if (searchEdit == null) {
            return;
        }
        searchListener = listener;
        searchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(searchListener.getMaxLength())});
        refresh();
        searchEdit.setText(query);
        // Puts the cursor after the restored query.
        searchEdit.setSelection(query.length());
    }

    /**
     * Starts search with a listener or ends it with null, and returns false only when the toolbar
     * has no search field. Ending search makes refresh leave page 2 and hides the keyboard.
     */
    public boolean startSearch(SearchState listener) {
        if (this.searchEdit == null) {
            return false;
        }
        searchListener = listener;
        refresh();
        // Clearing happens after the new listener is stored, so that listener receives an empty
        // query; with null, no listener is called.
        searchEdit.setText("");
        if (searchListener != null) {
            if (searchEdit != null) {
                searchEdit.setHint((searchListener != null) ? searchListener.getHint() : null);
            }
            searchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(searchListener.getMaxLength())});
            searchEdit.requestFocus();
            KeyboardUtils.showKeyboard(searchEdit);
        } else {
            KeyboardUtils.hideViewKeyboard(searchEdit);
        }
        return true;
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Uses this controller as the host for ThreadUtils.
        ThreadUtils.runOnUiThread(ActionBarController.this, runnable);
    }

    @Override
    public void handleMessage(Message msg) {
        // 1 is a refresh re-sent from another thread; 2 is the message-strip ticker.
        if (msg.what == 1) {
            refresh();
        } else if (msg.what == 2) {
            // The ticker stops by itself once clear() drops the handler or refresh clears
            // updatingInfo.
            if ((incomingInfo != null) && (handler != null) && (updatingInfo)) {
                String sr;
                // Uses the incoming flag and author from the last refresh, so text follows the
                // playback or elapsed time without a full refresh.
                if (incoming) {
                    sr = formatAuthor(author);
                } else {
                    sr = getStatusText();
                }
                incomingInfo.setText(sr);
                handler.sendMessageDelayed(handler.obtainMessage(2), 50);
            }
        }
    }

    @Override
    public boolean onPreImeKey(int keyCode, KeyEvent e) {
        // Key events before the IME are never consumed here.
        return false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Forwards the full current text after each edit, including programmatic setText calls.
        if (searchListener != null) {
            searchListener.onQueryChanged(s.toString());
        }
    }

    @Override
    public void onViewAttached(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewParent p = view.getParent();
        // Turns off child clipping on the parent so content may draw beyond the parent's
        // children's bounds; it does nothing if the parent is not a ViewGroup.
        if (!(p instanceof ViewGroup)) {
            return;
        }
        ((ViewGroup)p).setClipChildren(false);
    }

    @Override
    public void onViewDetached(@Nullable View view) {
    }
}
