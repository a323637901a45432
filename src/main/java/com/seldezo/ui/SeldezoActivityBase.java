/*
 * A base activity that keeps its own lifecycle flags (created, finishing, started, resumed, busy
 * count) and reports start, stop, resume, pause, busy and multi-window changes to the injected
 * appStateManager. It holds one current dialog reference and one popup toast; showing a new toast
 * takes over or dismisses the previous one, and toast code called off the main looper re-queues
 * itself through uiHandler. Permission requests go through requestPermissions, which stores a
 * single pending callback; onRequestPermissionsResult hands that callback the granted and denied
 * sets. onCreate applies the bar colors and registers the settings listeners and a finish
 * broadcast receiver, and onDestroy removes them. Subclasses react through the empty hook methods
 * for grants, orientation, animation and busy changes.
 */
package com.seldezo.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.ibnux.banten.R;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.LayoutInflaterCompat;

import accounts.Account2;

import animations.Animations;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.media.MediaSink;

import app.buttons.KeyEventListener;

import app.chat.DispatchAction;

import com.seldezo.onboarding.view.OnboardingActionClickListener;

import app.ui.AccountSetObserver;
import app.ui.AccountSettings;
import app.ui.AppGlobals;
import app.ui.ColorIds;
import app.ui.Logger;
import app.ui.PermissionHelper;
import app.ui.ViewIds;

import app.contacts.model.ContactList;

import dagger.hilt.android.AndroidEntryPoint;

import events.Event;

import app.fontscale.FontScaleHelper;

import kotlin.jvm.functions.Function0;

import app.icons.IconTint;
import app.icons.Icons;

import javax.inject.Inject;
import javax.inject.Provider;

import kotlin.Unit;

import app.language.TextFormatter;

import presence.DispatchRunnable;

import app.di2.StorageQualifier;

import app.settings2.AppSettings;

import app.tracker.ActivityTracker;

import app.core.DeviceCompat;
import app.core.Scheduler;
import app.core.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

@AndroidEntryPoint
@SuppressLint({"Registered", "ObsoleteSdkInt"})
public class SeldezoActivityBase extends ViewModelBaseActivity implements EventListener {
    public static final int defaultFlags = 0;
    @Inject
    protected ItemListener activityListeners;
    @Inject
    protected StateCallbacks idleTimer;
    @Inject
    @StorageQualifier
    protected Scheduler uiHandler;
    @Inject
    protected ItemListener2 activityTracker;
    @Inject
    protected ActivityTracker appStateManager;
    @Inject
    protected Logger log;
    @Inject
    protected TextFormatter textFormatter;
    @Inject
    protected AppSettings settings;
    @Inject
    protected Provider<AccountSettings> contactsProvider;
    @Inject
    protected Provider<MediaSink> audioManagerProvider;
    @Inject
    protected Provider<KeyEventListener> keyEventProvider;
    @Inject
    protected Provider<ContactList> networkProvider;
    @Inject
    protected Provider<Account2> sessionProvider;
    @Inject
    protected ConnectionController startupHelper;
    // Callbacks run by every onResume, in the set's iteration order, and cleared in onDestroy; the
    // field is raw, so onResume casts it to HashSet<Function0> to read it.
    protected HashSet resumeActions = new HashSet<>();
    // The dialog that dismissDialogs and dismissCurrentDialog close; showProgress and
    // isProgressShowing compare the progress helper's dialog against it.
    protected Dialog currentDialog;
    // Set only when the helper produced a dialog; hideProgress sets it back to null.
    private ProgressDialogHelper progressDialog;
    // Starts at -1, so the first stream type read from MediaSink always differs;
    // updateVolumeStream compares against it to skip repeated setVolumeControlStream calls.
    private int audioStreamType = -1;
    // Make appStateManager get one start per stop and one resume per pause, whatever the number of
    // lifecycle calls.
    private boolean startHandled;
    private boolean resumeHandled;
    // Nesting depth of setBusy(true) calls; listeners are told only when it moves between 0 and 1.
    private int busyCount;
    private boolean created;
    // Set once onActivityCreated was reported; onDestroy clears it and then posts a
    // DispatchRunnable.
    private boolean filePickerInitialized;
    private boolean resumed;
    private boolean started;
    // Set by finish(); from then on isAlive returns false.
    private boolean finishing;
    private boolean lifecycleRegistered;
    // Changed only through setNightMode; recreateOnThemeChange compares it with the setting, and
    // updateTaskDescription picks the task color from it.
    private boolean nightMode;
    private boolean portrait = true;
    // Font scale at the last onCreate, onResume or configuration change; recreateOnFontBoostChange
    // checks the current scale against it.
    private float fontScale;
    private boolean animationsEnabled;
    // Callbacks and popup of the toast on screen; the popup is held weakly, so this field does not
    // keep it reachable.
    private ToastCallbacks currentToast;
    private WeakReference<PopupWindow> toastWindow;
    // A single pending callback: a later request replaces an earlier one that has not been
    // answered yet. The time comes from elapsedRealtime, and 0 means no request was made yet.
    private AccountSetObserver pendingPermissionCallback;
    private long permissionRequestTime;
    private BroadcastReceiver finishReceiver;
    private DeferredActionCallback settingsObserver;
    private DispatchAction themeObserver;

    // Second step of the split request set up in requestPermissions. Once the fine location result
    // is in, background location is requested if isGpsEnabled() is true and the activity is alive,
    // and the same callback is stored again so the next result reaches it. Otherwise the callback
    // gets the first result at once, with background location added to a copy of the denied set;
    // the passed-in set is left untouched.
    public static void handleBackgroundLocationPermission(
            final SeldezoActivityBase activity,
            final PermissionHelper permissions,
            final AccountSetObserver callback,
            final Set<String> granted,
            final Set<String> denied) {

        if (permissions.isGpsEnabled() && activity.isAlive()) {
            activity.pendingPermissionCallback = callback;
            activity.permissionRequestTime = SystemClock.elapsedRealtime();
            permissions.requestPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            return;
        }
        if (callback != null) {
            HashSet<String> newDenied = new HashSet<>(denied);
            newDenied.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            callback.onChanged(granted, newDenied);
        }
    }

    // Recreates a live activity whose nightMode flag differs from the current booleanEntryAlias
    // value, and logs the class name first.
    public static void recreateOnThemeChange(SeldezoActivityBase activity) {
        if (activity.isAlive() && activity.nightMode != activity.settings.booleanEntryAlias().getValue()) {
            activity.log.warn("(THEME) Recreate " + activity.getClass().getSimpleName());
            activity.recreate();
        }
    }

    // Recreates a live activity when FontScaleHelper reports that the scale no longer matches the
    // fontScale saved at the last onCreate, onResume or configuration change.
    public static void recreateOnFontBoostChange(SeldezoActivityBase activity) {
        if (activity.isAlive() && FontScaleHelper.isScaleChanged(activity, activity.fontScale)) {
            activity.log.warn("(FONTBOOST) Recreate " + activity.getClass().getSimpleName());
            activity.recreate();
        }
    }

    // On API 27 and above it calls setTurnScreenOn and setShowWhenLocked, each in its own try so
    // that one failing does not skip the other; setShowWhenLocked receives active, while
    // showWhenLocked only feeds the flag set. On all versions it then adds the DeviceCompat window
    // flags when active is true and clears them otherwise. It does nothing without a window.
    @TargetApi(Build.VERSION_CODES.O_MR1)
    public final void applyWindowFlags(boolean active, boolean turnScreenOn, boolean showWhenLocked) {
        Window w = getWindow();
        if (w == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            try {
                setTurnScreenOn(turnScreenOn);
            } catch (Throwable ex) {
                log.error("Failed to turn the screen on", ex);
            }
            try {
                setShowWhenLocked(active);
            } catch (Throwable ex) {
                log.error("Failed to show when locked", ex);
            }
        }

        int flags = DeviceCompat.getWindowFlags(turnScreenOn, showWhenLocked);
        if (active) {
            w.addFlags(flags);
        } else {
            w.clearFlags(flags);
        }
    }

    // Replaces any dialog that dismissDialogs may close with a two-button alert built from the
    // text keys shown. The alert is stored in currentDialog before its buttons are added and
    // before show, so a later dialog or dismissDialogs can close it. Nothing is shown once
    // finishing or not alive.
    protected void showMicPermissionError() {
        if (!isAlive() || isFinishing()) {
            return;
        }

        dismissDialogs();

        String title = textFormatter.lookupString("mic_permission_error");
        String message = textFormatter.lookupString("mic_permission_error_info");

        final BaseDialog d = new BaseDialog(true, true);
        d.setMessage(message);
        currentDialog = d.create(this, title, null, false);
        d.addPositiveButton(textFormatter.lookupString("mic_permission_error_app_manager"), new MicPermissionClickListener(this, d));
        d.addNegativeButton(textFormatter.lookupString("button_close"), null, new AlertDismissListener(d));
        d.show();
        AdapterUtils.markDialogTagged(d.dialog);
    }

    // Same layout as showMicPermissionError, built on a CallbackDialog so that closeCallback,
    // which may be null, runs when the dialog's onDismissed fires.
    @SuppressLint("InflateParams")
    protected final void showPermissionError(String title, String message, @Nullable final Function0<Unit> closeCallback) {
        if (!isAlive() || isFinishing()) {
            return;
        }

        dismissDialogs();

        BaseDialog d = new CallbackDialog(closeCallback);
        d.setMessage(message);
        currentDialog = d.create(this, title, null, false);
        d.addPositiveButton(textFormatter.lookupString("mic_permission_error_app_manager"), new AlertDialogClickListener(this, d));
        d.addNegativeButton(textFormatter.lookupString("button_close"), null, new DialogConfirmListener2(d));
        d.show();
        AdapterUtils.markDialogTagged(d.dialog);
    }

    // Text, icon and duration all come from callbacks; a getDuration of 0 or less falls back to
    // 4000 ms.
    public final void showToastInfo(ToastCallbacks callbacks) {
        dismissToast();
        showToastInternal(null, null, 0, callbacks);
    }

    // Errors are shown like any other toast text.
    public final void showError(CharSequence message) {
        showToastText(message);
    }

    // Dismisses the current toast and shows message for 4000 ms through showToastMessage, which
    // dismisses again with no further effect.
    public final void showToastText(CharSequence message) {
        dismissToast();
        showToastMessage(message);
    }

    // Builds the toast view from R.layout.toast and hands it to showToastPopup. Text and icon from
    // ca win over the arguments. The duration is ca's positive value, else the argument, else 4000
    // ms. Example: argument 0 with ca.getDuration() 0 gives 4000; ca.getDuration() 1500 gives 1500
    // whatever the argument.
    @SuppressLint("InflateParams")
    private void showToastInternal(final CharSequence text, final Drawable icon, final int duration, final ToastCallbacks callAttached) {
        // Не показываем тост, если окно не активно
        if (!isAlive()) {
            return;
        }

        // Обрабатываем UI в главном потоке
        if (getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            // Queues the same call through uiHandler with no delay and returns; the queued call
            // runs all checks again from the top.
            uiHandler.postDelayed(() -> showToastInternal(text, icon, duration, callAttached), 0);
            return;
        }

        int d = duration;
        ToastCallbacks ca = callAttached;
        if (ca != null) {
            int cd = ca.getDuration();
            if (cd > 0) {
                d = cd;
            }
        }

        if (d < 1) {
            d = 4000;
        }

        // Without a decor view, or a content view attached to a window, there is nothing to anchor
        // the popup to, so no toast is shown.
        View view = getWindow().peekDecorView();
        if (view == null) {
            return;
        }

        view = view.findViewById(android.R.id.content);
        if (view == null || view.getWindowToken() == null) {
            return;
        }

        CharSequence t = text;
        Drawable i = icon;
        if (ca != null) {
            t = ca.getText();
            i = ca.getIcon();
        }

        // An inflate failure is swallowed and treated like a null result: no toast is shown.
        LinearLayoutEx content = null;
        try {
            content = (LinearLayoutEx) getLayoutInflater().inflate(R.layout.toast, null);
        } catch (Throwable ex) {
        }
        if (content == null) {
            return;
        }

        // Plain text toasts get a ToastInfo, so that the view tag and ToastAttachEvents have
        // callbacks to work with from here on.
        if (ca == null) {
            ca = new ToastInfo(t, i, d);
        }

        fillToastViews(content, t, i);
        // The tag holds the callbacks weakly; ToastViewListener reads it back to route events to
        // handleKey.
        content.setTag(new WeakReference(ca));

        // The previous popup is taken out of the fields but not dismissed here. ToastAttachEvents
        // dismisses it 100 ms after the new view attaches, so the old toast stays up until just
        // after the new one appears. Clearing the fields first also keeps the dismissToast call in
        // showToastPopup from closing it.
        WeakReference<PopupWindow> previous = toastWindow;
        ToastCallbacks previousCallbacks = currentToast;
        toastWindow = null;
        currentToast = null;
        content.setAttachEvents(new ToastAttachEvents(this, previous, previousCallbacks, ca));
        showToastPopup(content, d, ca);
    }

    // Hides the text view for null or empty text and the icon view for a null icon. The text is
    // left-aligned when an icon view exists and an icon is given, and centered otherwise; the mask
    // replaces only the horizontal gravity bits and keeps the vertical ones.
    @SuppressLint("RtlHardcoded")
    public static void fillToastViews(View view, CharSequence text, Drawable icon) {
        TextView textView = view.findViewById(ViewIds.text);
        ImageView imageView = view.findViewById(ViewIds.icon);
        if (textView != null) {
            textView.setVisibility(StringUtils.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);
            textView.setText(text);
            textView.setGravity(textView.getGravity() & ~Gravity.HORIZONTAL_GRAVITY_MASK | ((imageView != null && icon != null) ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL));
        }

        if (imageView != null) {
            imageView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
            imageView.setImageDrawable(icon);
        }
    }

    // Errors from dismiss are swallowed, and ca is told even when the popup is absent or was
    // already collected.
    private static void dismissToastWindow(WeakReference<PopupWindow> ref, ToastCallbacks ca) {
        PopupWindow d = (ref != null) ? ref.get() : null;
        if (d != null) {
            try {
                d.dismiss();
            } catch (Throwable ex) {
            }
        }
        if (ca != null) {
            ca.dismissToastCallback();
        }
    }

    // A fixed 4000 ms toast with no icon and no callbacks.
    public final void showToastMessage(final CharSequence message) {
        dismissToast();
        showToastInternal(message, null, 4000, null);
    }

    // Shows an arbitrary view for 1000 ms without callbacks; the previous toast is dismissed
    // inside showToastPopup, after the new popup is up.
    public final void showToastView(View view) {
        showToastPopup(view, 1000, null);
    }

    // Shows view in a PopupWindow at the bottom center of the content view and posts a PendingTask
    // on uiHandler after duration ms. Whatever happens in the try, the previous toast is dismissed
    // afterwards and the fields point at the new popup, or at null when showing failed; callbacks
    // are recorded in both cases.
    private void showToastPopup(final View view, final int duration, final ToastCallbacks callbacks) {
        if (getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
            uiHandler.postDelayed(() -> showToastPopup(view, duration, callbacks), 0);
            return;
        }

        if (!isAlive() || isFinishing()) {
            return;
        }

        WeakReference<PopupWindow> activeRef = null;
        View parent = getWindow().peekDecorView();
        if (parent != null && !isFinishing() && isAlive()) {
            parent = parent.findViewById(android.R.id.content);
            if (parent != null) {
                try {
                    view.setOnClickListener(new ActivityClickListener5(this));
                    PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    popup.setAnimationStyle(android.R.style.Animation_Toast);
                    popup.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    // Reads currentToast when the popup is dismissed, not the callbacks it was
                    // shown with, and then clears that field.
                    popup.setOnDismissListener(() -> {
                        if (currentToast != null) {
                            currentToast.dismissToastCallback();
                        }
                        currentToast = null;
                    });
                    activeRef = new WeakReference<>(popup);

                    uiHandler.postDelayed(new PendingTask(popup, 2), duration);
                } catch (Throwable ex) {
                    // A failure while creating or showing the popup is only logged, and activeRef
                    // stays null.
                    log.info("Can't show popup (" + ex.getClass().getName() + "; " + ex.getMessage() + ")");
                }
            }
        }

        // The fields still hold the toast shown before this call, so that is the one dismissed
        // here; the new popup is stored only afterwards.
        dismissToast();
        toastWindow = activeRef;
        currentToast = callbacks;
        if (callbacks != null) {
            // The listener captures the popup that is current at attach time. On the main thread
            // it shows the toast again for 4000 ms with the current callbacks; from other threads
            // it posts an ActivityTask built from this listener and returns without comparing the
            // popups.
            callbacks.attachToast(new ToastRefreshListener() {
                private final WeakReference<PopupWindow> popupRef = toastWindow;

                @Override
                public final void onToastRefresh() {
                    if (toastWindow == null || popupRef == null) {
                        return;
                    }

                    if (getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
                        uiHandler.post(new ActivityTask(this, 0));
                        return;
                    }

                    // The toast is shown again only while this popup is still the current one
                    if (toastWindow.get() == popupRef.get()) {
                        showToastWithDelay(SeldezoActivityBase.this, 4000, currentToast);
                    }
                }
            });
        }
    }

    // Forgets dlg without dismissing it, and only when it is the current dialog; any other dialog
    // leaves the field as it is.
    protected final void clearDialog(Dialog dlg) {
        if (currentDialog != null && dlg == currentDialog) {
            currentDialog = null;
        }
    }

    // True from the first onCreate until finish() is called or super.onDestroy has returned.
    @Override
    public final boolean isAlive() {
        return created && !finishing;
    }

    public final boolean isBusy() {
        return busyCount > 0;
    }

    // Counts nested busy requests. Example: true, true, false leaves busyCount at 1 and fires only
    // the start notifications of the first call; another false brings it to 0 and fires
    // onBusyEnded, onBusyChanged and updateState. A false while the count is 0 is ignored, so the
    // count never goes negative.
    public final void setBusy(boolean value) {
        if (busyCount > 0 && !value) {
            busyCount--;
            if (busyCount == 0) {
                appStateManager.onBusyEnded(this);
                onBusyChanged();
                appStateManager.updateState();
            }
        } else if (value) {
            busyCount++;
            if (busyCount == 1) {
                appStateManager.onBusyStarted(this);
                onBusyChanged();
                appStateManager.updateState();
            }
        }
    }

    public final boolean isStarted() {
        return started;
    }

    public final boolean isInForeground() {
        return resumed;
    }

    // False when there is no current dialog or it has been hidden, even if the field still holds
    // it.
    public final boolean isDialogShowing() {
        return currentDialog != null && currentDialog.isShowing();
    }

    @Override
    @Nullable
    public final Dialog getCurrentDialog() {
        return currentDialog;
    }

    @Override
    public final void setCurrentDialog(Dialog value) {
        currentDialog = value;
    }

    // A dialog built by a subclass becomes the current one, which dismissDialog closes.
    public final void setDialog(Dialog value) {
        setCurrentDialog(value);
    }

    // Closes the current dialog; subclasses may do more when it goes.
    public void dismissDialog() {
        dismissCurrentDialog();
    }

    protected final boolean isPortrait() {
        return portrait;
    }

    public final boolean isAnimationsEnabled() {
        return animationsEnabled;
    }

    // Checked in onStart, and only there for screens that also use the file picker, to decide
    // whether startupHelper is started.
    protected boolean usesSignin() {
        return this instanceof SigninActivity;
    }

    // Gates every appStateManager lifecycle report in onCreate, onStart and onResume.
    protected boolean usesFilePicker() {
        return this instanceof FilePickActivity;
    }

    // Unregisters this activity and tears down the toast, dialogs and settings listeners before
    // super.onDestroy. created turns false only after super returns, so isAlive stays true during
    // super.onDestroy unless finish was called. A file-picker screen then has a DispatchRunnable
    // posted 100 ms later.
    @Override
    protected void onDestroy() {
        activityListeners.onItemRemoved(this);

        dismissToast();
        dismissDialogs();
        if (settingsObserver != null) {
            settings.intEntryAAlias().removeListener(settingsObserver);
            settingsObserver = null;
        }
        if (themeObserver != null) {
            settings.booleanEntryAlias().removeListener(themeObserver);
            themeObserver = null;
        }
        resumeActions.clear();
        super.onDestroy();
        created = false;
        unregisterFinishReceiver();
        if (filePickerInitialized) {
            filePickerInitialized = false;
            uiHandler.postDelayed(new DispatchRunnable(this, 3), 100);
        }
        // A leftover busy count is reset in one step, however many setBusy(true) calls were
        // unbalanced; onBusyChanged and onBusyEnded run, updateState does not.
        if (busyCount > 0) {
            busyCount = 0;
            onBusyChanged();
            appStateManager.onBusyEnded(this);
        }
    }

    // Decides in onCreate whether themeObserver is registered on the booleanEntryAlias setting.
    protected boolean hasAccountsUi() {
        return this instanceof AccountsActivity;
    }

    // Reports the start only for file-picker screens, and only once until onStop. onBusyChanged
    // runs when the activity is busy and appStateManager's started count reads 1 right after this
    // start. Screens that also use sign-in start startupHelper with false.
    @Override
    public void onStart() {
        super.onStart();
        started = true;
        if (!startHandled && usesFilePicker()) {
            startHandled = true;
            appStateManager.onActivityStarted(this);
            if (busyCount > 0 && appStateManager.getStartedCount() == 1) {
                onBusyChanged();
            }
            if (usesSignin()) {
                startupHelper.start(this, false);
            }
        }
    }

    // Mirrors onStart: the stop is reported only if the start was, and onBusyChanged runs when the
    // activity is busy and the started count has dropped to 0.
    @Override
    public void onStop() {
        super.onStop();
        started = false;
        if (startHandled) {
            startHandled = false;
            appStateManager.onActivityStopped(this);
            if (busyCount > 0 && appStateManager.getStartedCount() == 0) {
                onBusyChanged();
            }
        }
    }

    // Adds this activity to activityListeners at most once per instance; it returns true after any
    // call.
    protected final boolean ensureLifecycleRegistered() {
        if (!lifecycleRegistered) {
            lifecycleRegistered = true;
            activityListeners.onItemAdded(this);
        }
        return lifecycleRegistered;
    }

    // The view factory is installed before super.onCreate, because a LayoutInflater accepts one
    // factory only and super may install its own.
    @Override
    @SuppressLint("PrivateResource")
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LayoutInflaterCompat.setFactory2(inflater, new ViewFactory(this));

        super.onCreate(savedInstanceState);

        fontScale = FontScaleHelper.getFontScale(this);
        // The null checks on the observers keep repeated onCreate calls from adding a listener
        // twice.
        if (settingsObserver == null) {
            settingsObserver = new DeferredActionCallback(this, 1);
            settings.intEntryAAlias().addListener(settingsObserver);
        }

        // n comes from the global config, not from the injected settings; it picks the light or
        // dark status bar, navigation bar and up icon colors below.
        boolean n = AppGlobals.getConfig().booleanEntryAlias().getValue();
        if (hasAccountsUi() && themeObserver == null) {
            themeObserver = new DispatchAction(this, 1);
            settings.booleanEntryAlias().addListener(themeObserver);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int statusBarColor = ContextCompat.getColor(this, n ? ColorIds.system_bar_light : ColorIds.system_bar_dark);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window w = getWindow();
                if (w != null) {
                    // Each window call has its own try; failures are ignored and the rest of the
                    // setup continues.
                    try {
                        w.setStatusBarColor(statusBarColor);
                    } catch (Throwable ignored) {
                    }
                    try {
                        View view = findViewById(android.R.id.content);
                        if (view != null) {
                            int v = view.getSystemUiVisibility();
                            // The 0x2000 visibility bit is set when n is true and cleared
                            // otherwise; all other bits are kept.
                            if (n) {
                                v = v | 0x2000;
                            } else {
                                v = v & ~0x2000;
                            }
                            view.setSystemUiVisibility(v);
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }

            // From API 26 the navigation bar color and the 0x10 visibility bit are applied the
            // same way, but without a try.
            if (Build.VERSION.SDK_INT >= 26) {
                int navigationBarColor = ContextCompat.getColor(this, n ? ColorIds.navigation_bar_light : ColorIds.navigation_bar_dark);
                if (Build.VERSION.SDK_INT >= 26) {
                    Window w = getWindow();
                    if (w != null) {
                        w.setNavigationBarColor(navigationBarColor);
                        View view = findViewById(android.R.id.content);
                        if (view != null) {
                            int v = view.getSystemUiVisibility();
                            if (n) {
                                v = v | 0x00000010;
                            } else {
                                v = v & ~0x00000010;
                            }
                            view.setSystemUiVisibility(v);
                        }
                    }
                }
            }
        }

        // The appcompat back arrow is tinted and used as the up indicator only when an action bar
        // exists.
        final Drawable homeIcon = ContextCompat.getDrawable(this, androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        final int homeIconTint = ContextCompat.getColor(this, n ? ColorIds.ic_appbar_light : ColorIds.ic_appbar_dark);
        if (homeIcon != null) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                homeIcon.setColorFilter(homeIconTint, PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(homeIcon);
            }
        }

        updateTaskDescription();
        Resources r = getResources();
        // Only a landscape orientation counts as not portrait; undefined or square values leave
        // portrait true.
        portrait = true;
        if (r != null) {
            Configuration c = r.getConfiguration();
            if (c != null) {
                portrait = c.orientation != Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        // Baseline for the comparison in onResume that calls onAnimationsChanged.
        animationsEnabled = Animations.getInstance().isEnabled();
        // One-time setup guarded by created. It registers the finish receiver (not for
        // MainActivity) and adds the activity to activityListeners. A failed registerReceiver
        // leaves finishReceiver null, so unregisterFinishReceiver skips it.
        if (!created) {
            created = true;
            final SeldezoActivityBase activity = this;
            if (!(activity instanceof MainActivity)) {
                if (finishReceiver == null) {
                    finishReceiver = new ActivityFinishReceiver(activity);
                    IntentFilter filter = new IntentFilter(getFinishAction());
                    try {
                        SeldezoActivityBase.this.registerReceiver(finishReceiver, filter);
                    } catch (Throwable _e) {
                        finishReceiver = null;
                    }
                }
            }
            ensureLifecycleRegistered();
        }
        // File-picker screens report creation once and let the volume keys control MediaSink's
        // call stream type.
        if (!filePickerInitialized && usesFilePicker() && isAlive()) {
            filePickerInitialized = true;
            appStateManager.onActivityCreated(this);
            MediaSink audioManager = audioManagerProvider.get();
            if (audioManager != null) {
                audioStreamType = audioManager.getCallStreamType();
                setVolumeControlStream(audioStreamType);
            }
        }
        // Multi-window mode exists only from API 24; older devices report false.
        appStateManager.setMultiWindowMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? isInMultiWindowMode() : false);
    }

    // Splits the result into granted and denied sets over the shorter of the two arrays. Results
    // other than granted or denied land in neither set. The on...Granted hook of each granted
    // permission is called. The pending callback is cleared before it runs, so a callback that
    // makes a new request, as handleBackgroundLocationPermission does, can store its own pending
    // callback.
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        HashSet<String> granted = new HashSet<>();
        HashSet<String> denied = new HashSet<>();
        if (permissions != null && grantResults != null) {
            AppGlobals.getPermissions();
            for (int i = 0; i < Math.min(permissions.length, grantResults.length); i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                    if (Manifest.permission.CAMERA.equals(permissions[i])) {
                        // camera permission
                    } else if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                        // microphone permission
                    } else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) {
                        onStorageGranted();
                    } else if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])) {
                        onPhoneStateGranted();
                    } else if (Manifest.permission.READ_PHONE_NUMBERS.equals(permissions[i])) {
                        onPhoneNumbersGranted();
                    } else if (Manifest.permission.READ_CONTACTS.equals(permissions[i])) {
                        onContactsGranted();
                    } else if (Manifest.permission.GET_ACCOUNTS.equals(permissions[i])) {
                        onAccountsGranted();
                    } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        onFineLocationGranted();
                    } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i])) {
                        // coarse location permission
                    } else if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equals(permissions[i])) {
                        // background location permission
                    } else if (Manifest.permission.BLUETOOTH_SCAN.equals(permissions[i])) {
                        onBluetoothScanGranted();
                    } else if (Manifest.permission.BLUETOOTH_CONNECT.equals(permissions[i])) {
                        onBluetoothConnectGranted();
                    }
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    denied.add(permissions[i]);
                }
            }
        }
        AccountSetObserver callback = pendingPermissionCallback;
        if (callback != null) {
            pendingPermissionCallback = null;
            callback.onChanged(granted, denied);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void onStorageGranted() {
    }

    protected void onPhoneStateGranted() {
    }

    protected void onPhoneNumbersGranted() {
    }

    protected void onContactsGranted() {
    }

    protected void onAccountsGranted() {
    }

    protected void onFineLocationGranted() {
    }

    protected void onBluetoothScanGranted() {
    }

    protected void onBluetoothConnectGranted() {
    }

    // App bar buttons always get the APPBAR tint, disabled alpha and no layout callback.
    public final void addAppBarButton(MenuItem item, boolean showText, String iconStyle) {
        addActionBarButton(item, showText, true, iconStyle, IconTint.APPBAR, null);
    }

    // Gives the menu item a custom action view, unless it already has one, so a second call for
    // the same item does nothing. The title is shown only when showText is set and the title is
    // non-empty. iconStyle wins over the item's own icon, and with neither the icon view is
    // removed.
    @SuppressLint("InflateParams")
    public final void addActionBarButton(
            MenuItem item,
            boolean showText,
            boolean useDisabledAlpha,
            String iconStyle,
            IconTint iconTint,
            @Nullable LayoutChangeListener layoutCallback) {

        if (item == null || item.getActionView() != null) {
            return;
        }

        CharSequence text = item.getTitle();
        Drawable icon = item.getIcon();
        boolean isEnabled = item.isEnabled();

        LinearLayoutEx layout = (LinearLayoutEx) getLayoutInflater().inflate(R.layout.actionbar_button, null);
        ImageViewEx iconView = layout.findViewById(ViewIds.actionbar_button_icon);
        TextView textView = layout.findViewById(ViewIds.actionbar_button_text);
        if (text != null && text.length() > 0 && showText) {
            textView.setText(text);
        } else {
            layout.removeView(textView);
        }

        if (icon != null || iconStyle != null) {
            // A RotatingDrawable icon is started even when iconStyle replaces it in the view.
            if (icon instanceof RotatingDrawable) {
                ((RotatingDrawable) icon).start();
            }
            if (iconStyle != null) {
                Icons.INSTANCE.setDrawableForStyle(iconView, iconStyle, iconTint);
            } else {
                iconView.setImageDrawable(icon);
            }
            iconView.setApplyDisabledAlpha(useDisabledAlpha);
        } else {
            layout.removeView(iconView);
        }

        // The layout takes the item's id, and uses the title as content description and tooltip;
        // the enabled state read above also sets focus and clicks.
        layout.setId(item.getItemId());
        layout.setOnClickListener(new OnboardingActionClickListener(item, 5));
        layout.setContentDescription(text);
        TooltipCompat.setTooltipText(layout, text);
        layout.setEnabled(isEnabled);
        layout.setFocusable(isEnabled);
        layout.setClickable(isEnabled);

        if (layoutCallback != null) {
            layout.setLayoutEvents(new MenuLayoutListener(layoutCallback, layout, item));
        }

        // Width wraps the content; the height comes from the actionBarButtonWidth attribute.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                AdapterUtils.getAttrDimension(layout.getContext(), R.attr.actionBarButtonWidth)));

        item.setActionView(layout);
    }

    public final void setActionBarVisible(boolean visible) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        if (visible) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    // A failure in super.onResume is logged and the rest still runs. onAnimationsChanged fires
    // only when the global animation setting has flipped since it was last read, and the resume is
    // reported once per pause, for file-picker screens only.
    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Throwable ex) {
            log.error("Can't resume the activity", ex);
        }

        fontScale = FontScaleHelper.getFontScale(this);
        resumed = true;
        if (animationsEnabled != Animations.getInstance().isEnabled()) {
            animationsEnabled = !animationsEnabled;
            onAnimationsChanged();
        }

        // idleTimer.onClear is called here and on every user interaction.
        idleTimer.onClear();
        if (usesFilePicker() && resumed) {
            if (!resumeHandled) {
                resumeHandled = true;
                appStateManager.onActivityResumed(this);
            }
            updateVolumeStream();
        }

        // Callbacks must not add to or remove from resumeActions while this loop runs; the HashSet
        // iterator throws ConcurrentModificationException on such changes.
        for (final Function0 callback : (HashSet<Function0>) resumeActions) {
            callback.invoke();
        }
        activityTracker.onRefresh();
    }

    // The pause is reported 100 ms later through notifyAppPaused, and only if the resume was
    // reported; the queued lambda holds the activity until it runs.
    @Override
    public void onPause() {
        super.onPause();
        final SeldezoActivityBase activity = this;
        resumed = false;
        if (resumeHandled) {
            resumeHandled = false;
            uiHandler.postDelayed(() -> notifyAppPaused(activity), 100);
        }
        activityTracker.onStart();
    }

    // Without a KeyEventListener, or once the activity is not alive, the key counts as unhandled.
    // Ordinals above 2 go to the default handling, whose IllegalStateException is logged and
    // reported as unhandled.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyEventListener listener = keyEventProvider.get();
        if (isAlive() && listener != null) {
            // The first two results consume the key, the third one drops it
            int ordinal = listener.onKeyEvent(event).ordinal();
            if (ordinal != 0 && ordinal != 1) {
                if (ordinal != 2) {
                    try {
                        return super.onKeyDown(keyCode, event);
                    } catch (IllegalStateException e) {
                        log.error("Activity.onKeyDown threw an exception", e);
                        return false;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // Same mapping as onKeyDown, with an extra isAlive check before the default handling.
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        KeyEventListener listener = keyEventProvider.get();
        if (isAlive() && listener != null) {
            int ordinal = listener.onKeyEvent(event).ordinal();
            if (ordinal != 0 && ordinal != 1) {
                if (ordinal != 2 && isAlive()) {
                    try {
                        return super.onKeyUp(keyCode, event);
                    } catch (IllegalStateException e) {
                        log.error("Activity.onKeyUp threw an exception", e);
                        return false;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // Returns true only when a system request was made: before API 23, when not alive, inside the
    // wait window or with nothing missing it returns false. These false cases do not call
    // callback, and the previous pending callback stays in place.
    @SuppressLint("InlinedApi")
    public final boolean requestPermissions(
            boolean useWaitConstraint,
            @NonNull Set<String> requestedPermissions,
            @Nullable AccountSetObserver callback) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !isAlive()) {
            return false;
        }

        PermissionHelper permissions = AppGlobals.getPermissions();

        HashSet<String> filtered = new HashSet<>(requestedPermissions);

        // On API 30 and above, when background location is requested while isGpsEnabled() is
        // false, fine location is asked first instead; the pending callback then runs
        // handleBackgroundLocationPermission once the result arrives. Example: {BACKGROUND}
        // becomes {FINE}.
        boolean needsDelayedRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && filtered.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                && !permissions.isGpsEnabled();
        if (needsDelayedRequest) {
            filtered.add(Manifest.permission.ACCESS_FINE_LOCATION);
            filtered.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }

        // Example: a request at 1,000,000 ms and now at 2,000,000 ms gives 1,000,000 + 3,600,000 >
        // 2,000,000, so nothing is asked.
        Set<String> missing;
        // With the wait constraint nothing is requested within an hour of the previous request
        if (useWaitConstraint && permissionRequestTime != 0L
                && permissionRequestTime + 3600000L > SystemClock.elapsedRealtime()) {
            missing = Collections.emptySet();
        } else {
            missing = permissions.filterMissing(filtered);
        }

        if (missing.isEmpty()) {
            return false;
        }

        // The wrapping lambda passes the original callback on, so it gets the result of the second
        // step.
        pendingPermissionCallback = needsDelayedRequest
                ? (granted, denied) -> handleBackgroundLocationPermission(
                        SeldezoActivityBase.this, permissions, callback, granted, denied)
                : callback;

        // The time is taken before the system call; it feeds the wait window and is read by no
        // other code here.
        permissionRequestTime = SystemClock.elapsedRealtime();

        permissions.requestPermissions(SeldezoActivityBase.this, missing);
        return true;
    }

    // Asks for the camera without the hourly wait. The boolean result is dropped, so when no
    // request is made the observer is not called.
    @SuppressLint("NewApi")
    protected final void requestCameraPermission(@Nullable AccountSetObserver observer) {
        requestPermissions(false, Set.of(Manifest.permission.CAMERA), observer);
    }

    // Like requestCameraPermission, for the microphone.
    @SuppressLint("NewApi")
    protected final void requestRecordAudioPermission(@Nullable AccountSetObserver observer) {
        requestPermissions(false, Set.of(Manifest.permission.RECORD_AUDIO), observer);
    }

    // Like requestCameraPermission, for external storage writes.
    @SuppressLint("NewApi")
    protected final void requestStoragePermission(@Nullable AccountSetObserver observer) {
        requestPermissions(false, Set.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), observer);
    }

    /**
     * The callback the next permission result goes to, for a request made elsewhere.
     */
    public final void setPermissionCallback(@Nullable AccountSetObserver callback) {
        pendingPermissionCallback = callback;
    }

    // A non-null view fills the bar in both directions, centered vertically; null clears the
    // custom view.
    public void actionBarSetCustomView(View view) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            log.info("Can't configure a custom app bar: an app bar is missing in " + getClass().getSimpleName());
            return;
        }

        if (view != null) {
            actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL));
        } else {
            actionBar.setCustomView(null);
        }
    }

    // Later calls do nothing, since the field is cleared after unregistering.
    protected final void unregisterFinishReceiver() {
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }

    // Sends the action that non-MainActivity instances register for in onCreate.
    protected final void broadcastFinish() {
        sendBroadcast(new Intent(getFinishAction()));
    }

    // Example: package a.b gives the action a.b.Finish.
    public final String getFinishAction() {
        return getApplicationContext().getPackageName() + ".Finish";
    }

    // Any Throwable from starting, such as a missing target activity, is logged, the error_unknown
    // text is shown through HijackToast, and false is returned. On success activityTracker.onStop
    // is called.
    protected boolean startActivitySafely(Intent intent, @Nullable Bundle options) {
        try {
            super.startActivity(intent, options);
            activityTracker.onStop();
            return true;
        } catch (Throwable e) {
            log.error("Failed to start an activity [" + intent.toString() + "]", e);
            HijackToast.showAdaptive(SeldezoActivityBase.this, textFormatter.lookupString("error_unknown"));
            return false;
        }
    }

    // Same handling as startActivitySafely; both startActivityForResult overrides route here.
    protected final boolean startActivityForResultWithOptionsSafely(Intent intent, int requestCode, @Nullable Bundle options) {
        try {
            super.startActivityForResult(intent, requestCode, options);
            activityTracker.onStop();
            return true;
        } catch (Throwable e) {
            log.error("Failed to start an activity for result [" + intent.toString() + "]", e);
            HijackToast.showAdaptive(SeldezoActivityBase.this, textFormatter.lookupString("error_unknown"));
            return false;
        }
    }

    // Unlike the options variant, it does not call activityTracker.onStop on success.
    protected boolean startActivityForResultSafely(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
            return true;
        } catch (Throwable e) {
            log.error("Failed to start an activity [" + intent.toString() + "]", e);
            HijackToast.showAdaptive(SeldezoActivityBase.this, textFormatter.lookupString("error_unknown"));
            return false;
        }
    }

    // finishing is set before super.finish, so isAlive is already false for anything super
    // triggers.
    @Override
    public void finish() {
        finishing = true;
        super.finish();
    }

    // Returns early when MediaSink is absent or the stream type is unchanged, so the log line
    // appears only on real changes.
    protected final void updateVolumeStream() {
        MediaSink aud = audioManagerProvider.get();
        if (aud == null) {
            return;
        }
        int s = aud.getCallStreamType();
        if (s == audioStreamType) {
            return;
        }
        audioStreamType = s;
        setVolumeControlStream(audioStreamType);
        log.warn("(AUDIO) Volume stream type is " + aud.getStreamName(audioStreamType));
    }

    @Override
    public void onUserInteraction() {
        idleTimer.onClear();
    }

    // updateState and the log run only when the mode stored in appStateManager differs from the
    // new one.
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (appStateManager.isMultiWindowMode() != isInMultiWindowMode) {
            appStateManager.setMultiWindowMode(isInMultiWindowMode);
            log.info("Multi window mode " + (isInMultiWindowMode ? "active" : "inactive"));
            appStateManager.updateState();
        }
    }

    // From API 29 a task root finishes with its exit transition instead of the default back
    // handling.
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isTaskRoot()) {
            finishAfterTransition();
        } else {
            super.onBackPressed();
        }
    }

    // Only event code 109 is handled here: it re-checks the volume stream.
    @Override
    public void showItem(@NonNull Event item) {
        int code = item.getCode();
        if (code == 109) {
            updateVolumeStream();
        }
    }

    // Texts are updated before the controls are refreshed; nothing runs once the activity is not
    // alive.
    @Override
    public final void onUiRefresh() {
        if (isAlive()) {
            updateTexts();
            onRefreshControls();
        }
    }

    // Hook for subclasses to update their texts; runs from onUiRefresh while alive.
    protected void updateTexts() {
    }

    /**
     * Called once the app has finished starting, for screens that waited for it.
     */
    public void onInitialized() {
    }

    // The client is ready (SeldezoBaseApplication.onSessionReady tells the registered screens).
    @Override
    public void reload() {
        onInitialized();
    }

    // Hook for subclasses; runs from onUiRefresh after updateTexts.
    protected void onRefreshControls() {
    }

    // Renews the task description, which takes its color from nightMode.
    @Override
    public void onAppearanceChanged() {
        updateTaskDescription();
    }

    // While not finishing, a current dialog is kept when its decor view has the tag Boolean.TRUE;
    // a false or non-Boolean tag, or no window or decor view, lets it be dismissed. While
    // finishing it is dismissed in any case. The context menu is closed either way.
    public void dismissDialogs() {
        if (!isFinishing()) {
            boolean preserve = false;
            if (currentDialog != null) {
                Window w = currentDialog.getWindow();
                if (w != null) {
                    View v = w.peekDecorView();
                    if (v != null) {
                        Object tag = v.getTag();
                        if (tag instanceof Boolean) {
                            preserve = (Boolean) tag;
                        }
                    }
                }
            }
            if (!preserve) {
                dismissCurrentDialog();
            }
        } else {
            dismissCurrentDialog();
        }
        closeContextMenu();
    }

    // Shows a progress dialog as the current dialog; while it is shown, a new message replaces
    // the old one.
    public final void showProgress(CharSequence message) {
        // Same test as isProgressShowing; when another dialog has replaced it, a new progress
        // dialog is created instead of updating the old one.
        if (progressDialog != null && progressDialog.dialog != null && progressDialog.dialog == currentDialog) {
            progressDialog.setMessage(message);
            return;
        }
        dismissDialogs();
        ProgressDialogHelper d = new ProgressDialogHelper();
        currentDialog = d.showSimpleProgress(this, message);
        // A null dialog from the helper leaves progressDialog null, so hideProgress and
        // isProgressShowing see no progress.
        progressDialog = (currentDialog != null) ? d : null;
    }

    // The same with a cancel button that runs onCancel; without onCancel it is the plain progress
    // dialog.
    public final void showProgress(CharSequence message, @Nullable Runnable onCancel) {
        if (onCancel == null) {
            showProgress(message);
            return;
        }
        dismissDialogs();
        // onCancel runs from the helper's onDismiss hook.
        ProgressDialogHelper d = new ProgressDialogHelper() {
            @Override
            public void onDismiss() {
                onCancel.run();
            }
        };
        currentDialog = d.showProgress(this, message, textFormatter.lookupString("button_cancel"), true, true, null);
        progressDialog = (currentDialog != null) ? d : null;
    }

    // The dialog is dismissed only while it is still current (see dismissDialog), but
    // progressDialog is cleared either way.
    public final void hideProgress() {
        if (progressDialog != null) {
            dismissDialog(progressDialog);
            progressDialog = null;
        }
    }

    // False once setCurrentDialog has replaced the reference, even if the progress dialog is still
    // on screen.
    public final boolean isProgressShowing() {
        return progressDialog != null && progressDialog.dialog != null && progressDialog.dialog == currentDialog;
    }

    @Nullable
    public final BaseDialog getProgressDialog() {
        return progressDialog;
    }

    // A BaseDialog that is no longer current stays on screen and leaves the field untouched.
    protected final void dismissDialog(BaseDialog dialog) {
        if (dialog == null) {
            return;
        }
        if (currentDialog == dialog.dialog) {
            currentDialog = null;
            dialog.dismiss();
        }
    }

    // An IllegalArgumentException from dismiss, such as for a window no longer attached, is
    // ignored and the field is still cleared; other exceptions propagate and leave it set.
    @Override
    public void dismissCurrentDialog() {
        if (currentDialog == null) {
            return;
        }
        try {
            currentDialog.dismiss();
        } catch (IllegalArgumentException exception) {
        }
        currentDialog = null;
    }

    // fontScale is refreshed on every change; updateOverscroll and then onOrientationChanged2 run
    // only when portrait actually flips.
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        fontScale = FontScaleHelper.getFontScale(this);
        boolean p = true;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            p = false;
        }
        if (p != portrait) {
            portrait = p;
            updateOverscroll();
            onOrientationChanged2();
        }
    }

    /**
     * Lists overscroll by amounts that depend on the orientation; screens with lists set them here.
     */
    protected void updateOverscroll() {
    }

    // Hook for subclasses; runs after updateOverscroll when the orientation flips.
    protected void onOrientationChanged2() {
    }

    // Hook for subclasses; runs from onResume when the global animation setting has changed.
    protected void onAnimationsChanged() {
    }

    // Runs when busy starts or ends, when the started count reaches 1 or 0 while busy, and in
    // onDestroy with a leftover count.
    protected void onBusyChanged() {
    }

    public final boolean isNightMode() {
        return nightMode;
    }

    // Sets only the flag; colors already applied and the task description are not updated here.
    public final void setNightMode(boolean value) {
        nightMode = value;
    }

    // A setting not read yet (null) counts as day mode.
    public final void setNightMode(Boolean value) {
        nightMode = value != null && value;
    }

    // Sets the label and color of the recents entry: night mode uses action_bar_light, day mode
    // action_bar_dark. Errors go to the global log sink, not to log.
    protected final void updateTaskDescription() {
        final String label = AppGlobals.getAppName();
        final int resId = nightMode ? ColorIds.action_bar_light : ColorIds.action_bar_dark;
        final int color = ContextCompat.getColor(this, resId);
        try {
            setTaskDescription(new ActivityManager.TaskDescription(label, null, color));
        } catch (Throwable ex) {
            AppGlobals.getLogSink().error("Failed to set task description", ex);
        }
    }

    // Static entry point that dismisses the activity's current toast.
    public static void onViewClicked(SeldezoActivityBase activity) {
        activity.dismissToast();
    }

    // The fields are cleared before dismissing, so the popup's own dismiss listener finds
    // currentToast null and the callbacks are told through dismissToastWindow instead.
    private void dismissToast() {
        WeakReference<PopupWindow> previous = toastWindow;
        ToastCallbacks previousCallbacks = currentToast;
        toastWindow = null;
        currentToast = null;
        dismissToastWindow(previous, previousCallbacks);
    }

    // Each setContentView variant applies DeviceCompat's window fix once the content is set.
    @Override
    public final void setContentView(@LayoutRes int resId) {
        super.setContentView(resId);
        DeviceCompat.applyRealWearFix(getWindow());
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        DeviceCompat.applyRealWearFix(getWindow());
    }

    @Override
    public final void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        DeviceCompat.applyRealWearFix(getWindow());
    }

    public static void postUiAction(SeldezoActivityBase activity) {
        activity.uiHandler.post(new ActionRunnable(activity, 3));
    }

    // Reports this activity's destruction to appStateManager.
    public static void notifyAppState(SeldezoActivityBase activity) {
        activity.appStateManager.onActivityDestroyed(activity);
    }

    // Run by the delayed task posted in onPause.
    public static void notifyAppPaused(SeldezoActivityBase activity) {
        activity.appStateManager.onActivityPaused(activity);
    }

    // All four start overrides route through the try/catch wrappers, so a failed start returns
    // normally instead of throwing.
    @Override
    public final void startActivity(Intent intent) {
        startActivitySafely(intent, null);
    }

    @Override
    public final void startActivity(Intent intent, @Nullable Bundle options) {
        startActivitySafely(intent, options);
    }

    @Override
    public final void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        startActivityForResultWithOptionsSafely(intent, requestCode, options);
    }

    @Override
    public final void startActivityForResult(Intent intent, int requestCode) {
        startActivityForResultWithOptionsSafely(intent, requestCode, (Bundle) null);
    }

    // Package-level accessors to the toast state for the helper classes.
    static WeakReference<PopupWindow> getToastWindow(SeldezoActivityBase activity) {
        return activity.toastWindow;
    }

    static ToastCallbacks getCurrentToast(SeldezoActivityBase activity) {
        return activity.currentToast;
    }

    // Adds no delay of its own: the duration goes straight to showToastInternal, where 0 means
    // 4000 ms unless the callbacks give a positive value.
    static void showToastWithDelay(SeldezoActivityBase activity, int duration, ToastCallbacks callAttached) {
        activity.showToastInternal(null, null, duration, callAttached);
    }

    // Used by ToastAttachEvents to close the toast it replaced.
    static void dismissToastWindowCallback(WeakReference<PopupWindow> ref, ToastCallbacks ca) {
        dismissToastWindow(ref, ca);
    }

    // Passed to ToastCallbacks.attachToast so the callbacks can ask for the toast to be shown
    // again.
    public interface ToastRefreshListener {
        void onToastRefresh();
    }

    // Supplies a toast's content and duration and hears its events.
    public interface ToastCallbacks {
        CharSequence getText();

        Drawable getIcon();

        /**
         * 0 or less means the caller's duration, or 4000 ms.
         */
        int getDuration();

        /**
         * True makes ToastViewListener show the toast again.
         */
        boolean handleKey(Event item);

        void attachToast(ToastRefreshListener listener);

        /**
         * Called when the toast's popup is dismissed or replaced.
         */
        void dismissToastCallback();
    }
}
