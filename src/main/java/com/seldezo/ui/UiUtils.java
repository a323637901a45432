/*
 * Static helpers for the app's Android UI: launching system settings and in-app pickers, tearing
 * down view trees, reading theme attributes and assets, building two-line styled text, and small
 * view, window and power queries. Many helpers swallow exceptions and return null, 0 or false
 * instead of throwing. Location-send and file-pick requests keep their callbacks on lazily created
 * static stacks. The launch method pushes a callback and pops it again if the activity could not
 * be started, and the matching pop method hands callbacks back newest first. Reflection lookups
 * for optional View and AudioTrack methods run once and are cached in static fields.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.chat.Log2;
import app.chat.ReleaseTask;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.DeviceInfo2;
import app.ui.AppGlobals;
import app.messages.IntervalTable;
import app.messages.ChatItem;
import app.core.ServerClock;
import app.util2.ListUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Stack;

@SuppressLint("InlinedApi")
public final class UiUtils {
    /**
     * sendLocation calls setPending(true) before launching and setPending(false) only if the
     * launch fails; after a successful launch the callback waits on the stack until
     * popSendLocationCallback removes it.
     */
    public interface PendingCallback {
        void setPending(boolean p);
    }

    /**
     * Turns the screen on with a bright wake lock that causes wakeup, then hands the lock to a
     * ReleaseTask posted to run 50 ms later; ON_AFTER_RELEASE keeps the screen lit a while after
     * release. A null text still builds a tag, ending in the string null. Failures are logged and
     * otherwise ignored.
     */
    @SuppressLint("WakelockTimeout")
    public static void unlockScreen(@Nullable String text) {
        Log2.logInfo("Unlock the screen");
        PowerManager pm = (PowerManager) SeldezoBaseApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            Log2.logError("Can't acquire screen lock (no pm)");
            return;
        }
        try {
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    DeviceInfo2.getPackageName() + ":" + text);
            wakeLock.acquire();
            SeldezoBaseApplication.getInstance().postDelayed(new ReleaseTask(wakeLock, 2), 50);
        } catch (Throwable ignored) {
            Log2.logError("Can't acquire screen lock");
        }
    }


    /**
     * Asks the system to exempt this app from battery optimizations; the package URI names the app
     * itself.
     */
    @SuppressLint("BatteryLife")
    public static void openBatterySettings(@NonNull Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        SeldezoBaseApplication.tryStartActivity(activity, intent);
    }


    /**
     * Walks the tree depth first and sets the listener on every Button and ImageButton found,
     * descending into other ViewGroups; a null listener clears existing ones, and a null group
     * does nothing.
     */
    static public void setClickListenerOnButtons(@Nullable ViewGroup vg, @Nullable View.OnClickListener listener)
    {
        if (vg == null)
            return;
        for (int i = 0; i < vg.getChildCount(); i++)
        {
            View v = vg.getChildAt(i);
            if (v instanceof Button || v instanceof ImageButton)
                v.setOnClickListener(listener);
            else if (v instanceof ViewGroup)
                setClickListenerOnButtons((ViewGroup)v, listener);
        }
    }


    /**
     * Callbacks of launches started by sendLocation, newest on top; created on first use.
     */
    static private Stack<PendingCallback> sendLocationCallbacks;

    /**
     * Pushes the callback and marks it pending before launching; if the launch fails the push is
     * undone and the callback is told it is no longer pending. The contact must be non-null since
     * its id is read.
     */
    static public void sendLocation(Context context, Contact to, PendingCallback callback) {
        Stack<PendingCallback> stack = sendLocationCallbacks;
        if (stack == null) {
            stack = new Stack<PendingCallback>();
            sendLocationCallbacks = stack;
        }
        stack.add(callback);
        callback.setPending(true);
        Intent intent = new Intent(context, SendLocationActivity.class);
        intent.putExtra("contactId", to.getId());
        boolean launched = SeldezoBaseApplication.tryStartActivity(context, intent);
        if (!launched) {
            callback.setPending(false);
            stack.pop();
        }
    }

    /**
     * Returns the most recently pushed callback, or null when none is waiting.
     */
    static public PendingCallback popSendLocationCallback() {
        Stack<PendingCallback> stack = sendLocationCallbacks;
        if (stack == null || stack.isEmpty())
            return null;
        return stack.pop();
    }


    /**
     * Launches the map picker only with a contact and either a history id or a recent item; the
     * history id wins when both are given, and the recent item is then not sent. Contact and
     * recent item travel as JSON strings.
     */
    static public void pickMapLocation(Context context, Contact contact, String historyId, ChatItem recent, boolean allowDefaultFallback) {
        if (contact == null)
            return;
        Intent intent = new Intent(context, PickMapActivity.class);
        if (historyId != null)
            intent.putExtra("historyId", historyId);
        else {
            if (recent == null)
                return;
            intent.putExtra("recent", recent.toJson().toString());
        }
        intent.putExtra("contact", contact.toJson().toString());
        intent.putExtra("allowDefaultFallback", allowDefaultFallback);
        SeldezoBaseApplication.tryStartActivity(context, intent);
    }


    /**
     * Cached reflective lookup of View.getLayerType; the flag below records that the lookup ran,
     * so a failed lookup is not retried.
     */
    static private Method getLayerTypeMethod;
    static private boolean layerTypeLookedUp;

    /**
     * Returns 0, the value of View.LAYER_TYPE_NONE, when the method cannot be found or the call
     * fails.
     */
    static public int getLayerType(View view) {
        if (!layerTypeLookedUp) {
            try {
                getLayerTypeMethod = View.class.getMethod("getLayerType");
            } catch (Throwable ignored) {
            }
            layerTypeLookedUp = true;
        }
        if (getLayerTypeMethod == null)
            return 0;
        try {
            return (Integer)getLayerTypeMethod.invoke(view);
        }
        catch (Throwable ignored) {
            return 0;
        }
    }


    /**
     * Prefers AudioTrack.setVolume, found once by reflection, and falls back to setStereoVolume
     * with the same value on both channels when the method is missing or its call throws; the
     * return after a successful call keeps both from running.
     */
    static public void setTrackVolume(AudioTrack trackObj, float volume) {
        if (!setVolumeLookedUp) {
            try {
                setVolumeMethod = AudioTrack.class.getMethod("setVolume", float.class);
            } catch (Throwable ignored) {
            }
            setVolumeLookedUp = true;
        }
        if (setVolumeMethod != null) {
            try {
                setVolumeMethod.invoke(trackObj, volume);
                return;
            } catch (Throwable ignored) {
            }
        }
        trackObj.setStereoVolume(volume, volume);
    }

    /**
     * Reflection cache for setTrackVolume, filled on its first call and shared by every later
     * call.
     */
    static private Method setVolumeMethod;
    static private boolean setVolumeLookedUp;


    /**
     * Clears the tree under the content view only if the window's decor view already exists;
     * peekDecorView does not create it.
     */
    static public void clearActivityViews(Activity activity) {
        if (activity == null)
            return;
        View view = activity.getWindow().peekDecorView();
        if (view == null)
            return;
        view = view.findViewById(android.R.id.content);
        if (view == null)
            return;
        clearView(view);
    }

    /**
     * Takes the view out of its parent group; a view without one is left as it is.
     */
    static public void removeFromParent(@Nullable View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Recursively drops tags, backgrounds, listeners, text, images and adapters from each view.
     * Children are cleared before their group removes them, a ViewPager only loses its adapter and
     * is not descended into, and a Spinner keeps its item-click listener and adapter.
     */
    static public void clearView(View view) {
        if (view == null)
            return;
        view.setTag(null);
        Drawable drawable = view.getBackground();
        if (drawable != null) {
            // Dropping the callback and unscheduling stop the old background from calling back
            // into this view.
            view.setBackgroundDrawable(null);
            drawable.setCallback(null);
            view.unscheduleDrawable(drawable);
        }
        view.setOnFocusChangeListener(null);
        // AdapterView throws on setOnClickListener, hence the try.
        try {
            view.setOnClickListener(null);
        }
        catch (Throwable ignored) {
        }
        if (view instanceof CompoundButton)
            ((CompoundButton)view).setOnCheckedChangeListener(null);
        if (view instanceof AdapterView<?>) {
            // Spinner throws when given an item-click listener, so it is left out here.
            if (!(view instanceof Spinner)) {
                ((AdapterView<?>) view).setOnItemClickListener(null);
                view.setOnCreateContextMenuListener(null);
            }
        }
        else {
            try {
                view.setOnTouchListener(null);
            }
            catch (Throwable ignored) {
            }
        }
        if (view instanceof TextView) {
            try {
                ((TextView)view).setText(null);
            }
            catch (Throwable ignored) {
            }
            try {
                ((TextView)view).setOnEditorActionListener(null);
            }
            catch (Throwable ignored) {
            }
        }
        if (view instanceof HistoryImageView)
            ((HistoryImageView)view).reset();
        if (view instanceof ImageView) {
            ImageView iv = (ImageView)view;
            drawable = iv.getDrawable();
            if (drawable != null) {
                iv.setImageDrawable(null);
                drawable.setCallback(null);
            }
            if (view instanceof ProfileImageView) {
                ProfileImageView piv = (ProfileImageView)view;
                piv.clearTiles();
                piv.setStatusDrawable(null, 0f);
                piv.setForegroundDrawable(null);
            }
        }
        if (view instanceof ViewGroup) {
            // A ViewPager's pages come from its adapter, so clearing the adapter is its whole
            // teardown; its children are not visited.
            if (view instanceof ViewPager) {
                ((ViewPager)view).setAdapter(null);
                return;
            }
            ViewGroup vg = (ViewGroup)view;
            // Children are cleared first, while still attached, and only removed afterwards below.
            for (int i = 0; i < vg.getChildCount(); i++)
                clearView(vg.getChildAt(i));
            if (view instanceof ListView) {
                try {
                    ((ListView) view).setOnItemClickListener(null);
                }
                catch (Throwable ignored) {
                }
                try {
                    view.setOnCreateContextMenuListener(null);
                }
                catch (Throwable ignored) {
                }
                try {
                    view.setOnLongClickListener(null);
                }
                catch (Throwable ignored) {
                }
                if (view instanceof ListViewEx)
                    ((ListViewEx) view).clearHeaders();
            }
            // AdapterView does not support removeAllViews, so its adapter is detached instead;
            // TabWidget keeps its children.
            if (view instanceof AdapterView<?>) {
                if (!(view instanceof Spinner))
                    ((AdapterView<?>) view).setAdapter(null);
            }
            else if (!(view instanceof TabWidget))
                ((ViewGroup) view).removeAllViews();
        }
    }


    /**
     * Resolves one theme attribute at index 0 of a one-element array and recycles the TypedArray
     * before returning; null when the attribute is absent or resolving it throws.
     */
    static public ColorStateList getThemeColorStateList(Context context, int attr) {
        int[] attribs = new int[] { attr };
        try {
            TypedArray a = context.obtainStyledAttributes(attribs);
            if (a != null) {
                ColorStateList cl = a.getColorStateList(0);
                a.recycle();
                return cl;
            }
        }
        catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Same lookup as getThemeColorStateList, but the drawable gets bounds of its intrinsic size,
     * for example 0,0,24,24 for a 24-pixel icon, so it can be drawn without a further setBounds.
     */
    static public Drawable getThemeDrawable(Context context, int attr) {
        int[] attribs = new int[]{attr};
        try {
            TypedArray a = context.obtainStyledAttributes(attribs);
            if (a != null) {
                Drawable drawable = a.getDrawable(0);
                a.recycle();
                if (drawable != null) {
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return drawable;
                }
            }
        }
        catch (Throwable ignored) {
        }
        return null;
    }


    /**
     * Does nothing below API 19, where the immersive sticky flag does not exist, or before the
     * window has a decor view. The layout flags let content extend behind the hidden bars.
     */
    static public void hideSystemUi(Activity activity) {
        if (Build.VERSION.SDK_INT < 19)
            return;
        View view = activity.getWindow().peekDecorView();
        if (view == null)
            return;
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }


    /**
     * A null text is stored as an empty string. Returns false when the clipboard service is
     * missing or setting it throws, logging the exception class and message in the latter case.
     */
    static public boolean copyToClipboard(final String text) {
        try {
            ClipboardManager cm = (ClipboardManager) SeldezoBaseApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null)
                return false;
            cm.setText(text == null ? "" : text);
            return true;
        }
        catch (Throwable ex) {
            Log2.logError("Can't set clipboard text (" + ex.getClass().getName() + "; " + ex.getMessage() + ")");
        }
        return false;
    }


    /**
     * Sets the decor view tag to Boolean true; does nothing if the dialog, its window or its decor
     * view is missing. clearView resets tags to null.
     */
    static public void markDialogTagged(Dialog dialog) {
        if (dialog == null)
            return;
        Window dialodWindow = dialog.getWindow();
        if (dialodWindow == null)
            return;
        View view = dialodWindow.peekDecorView();
        if (view == null)
            return;
        view.setTag(true);
    }


    /**
     * Skips setLayoutParams when the width is already equal, since that call requests a new
     * layout; views without layout params are left alone.
     */
    static public void setWidth(View view, int width) {
        if (view == null)
            return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null)
            return;
        if (params.width == width)
            return;
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Only views with LinearLayout params change; the weight is zeroed so the width is taken from
     * MATCH_PARENT rather than shared out by weight.
     */
    static public void setFullWidth(View view) {
        if (view == null)
            return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof LinearLayout.LayoutParams))
            return;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams)params).weight = 0;
        view.setLayoutParams(params);
    }


    /**
     * Opens the system details page of the named package in a new task that leaves no history
     * entry and stays out of recents; returns whether tryStartActivity reported a launch.
     */
    static public boolean openAppSettings(@NonNull Activity activity, @NonNull String thirdPartyPackageName) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + thirdPartyPackageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return SeldezoBaseApplication.tryStartActivity(activity, intent);
    }


    static public boolean openOwnAppSettings(@NonNull Activity activity) {
        return openAppSettings(activity, activity.getPackageName());
    }


    /**
     * Opens the screen where the user grants this app permission to draw over other apps.
     */
    static public void openOverlaySettings(@NonNull Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        SeldezoBaseApplication.tryStartActivity(activity, intent);
    }


    /**
     * Returns null for a null menu, a missing item, or a lookup that throws.
     */
    static public MenuItem findMenuItem(Menu menu, int id) {
        if (menu == null)
            return null;
        try {
            return menu.findItem(id);
        }
        catch (Throwable ignored) {
        }
        return null;
    }


    static public String getMapsUrl(double lat, double lng) {
        return "https://www.google.com/maps/place/" + lat + "+" + lng + "/@" + lat + "," + lng + ",15z";
    }


    /**
     * Null when the camera is null or getParameters throws.
     */
    static public Camera.Parameters getCameraParameters(Camera camera) {
        if (camera == null)
            return null;
        try {
            return camera.getParameters();
        }
        catch (Throwable ignored) {
        }
        return null;
    }


    /**
     * False when the package manager lookup throws.
     */
    static public boolean hasSystemFeature2(String feature) {
        try {
            return SeldezoBaseApplication.getInstance().getPackageManager().hasSystemFeature(feature);
        }
        catch (Throwable ignored) {
        }
        return false;
    }


    static public boolean isVisible(View view) {
        return (view != null) && view.getVisibility() == View.VISIBLE;
    }


    /**
     * Treats a missing PowerManager as screen off; below API 20 it asks isScreenOn, otherwise
     * isInteractive.
     */
    static public boolean isScreenOff() {
        PowerManager pm = (PowerManager) SeldezoBaseApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        if (pm == null)
            return true;
        if (Build.VERSION.SDK_INT < 20)
            return !pm.isScreenOn();
        return !pm.isInteractive();
    }


    /**
     * Returns null for a zero past time. When the interval table yields a non-negative value for
     * the elapsed time, that value is formatted as a duration; otherwise the past time is
     * converted to server time and shown as date followed by time.
     */
    static public String formatTimeDifference(long pastTime, long futureTime) {
        if (pastTime == 0)
            return null;
        long diff = IntervalTable.nextIntervalStart(futureTime - pastTime);
        if (diff > -1)
            return AppState.getLanguageManager().formatDuration(diff);
        pastTime = ServerClock.toServerTime(pastTime);
        return ServerClock.formatDate(pastTime) + " " + ServerClock.formatTime(pastTime);
    }


    /**
     * Compares screen coordinates against the view's on-screen rectangle with strict inequalities,
     * so edges do not count: a view at 10,20 sized 100 by 50 accepts x strictly between 10 and 110
     * and y strictly between 20 and 70. The margin widens each side and is zero here.
     */
    static public boolean isPointInView(float x, float y, View view) {
        final int margin = 0;
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int left = loc[0] - margin;
        int top = loc[1] - margin;
        int right = left + view.getWidth() + margin * 2;
        int bottom = top + view.getHeight() + margin * 2;
        return x > left && x < right
                && y > top && y < bottom;
    }


    /**
     * Null when the adapter or item is not of the expected type; otherwise the contact held by the
     * row binder.
     */
    static public Contact getContactAt(AdapterView<?> adapterView, int position) {
        ContactRowBinder item = getItemAt(adapterView, position);
        return (item == null) ? null : item.item;
    }

    /**
     * Returns null unless the adapter is an ItemListAdapter and the item at the position is a
     * ContactRowBinder.
     */
    static public ContactRowBinder getItemAt(AdapterView<?> adapterView, int position) {
        ItemListAdapter adapter = AdapterUtils.getAdapterOf(adapterView);
        if (adapter == null)
            return null;
        Object item = adapter.getItem(position);
        if (!(item instanceof ContactRowBinder))
            return null;
        return (ContactRowBinder)item;
    }


    /**
     * Measures the view as wrap_content bounded by the parent's current size: each dimension gets
     * AT_MOST the parent's width or height, or UNSPECIFIED when the parent is not a View or has
     * size 0 because it is not laid out yet. Only measure runs; the view's own layout params are
     * not changed.
     */
    static public void measureWrapContent(View view) {
        if (view == null)
            return;
        ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewParent parent = view.getParent();
        int mw;
        int mh;
        if (p.width > 0)
            mw = View.MeasureSpec.makeMeasureSpec(p.width, View.MeasureSpec.EXACTLY);
        else {
            int w = (parent instanceof View) ? ((View)parent).getWidth() : 0;
            if (w > 0)
                mw = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
            else
                mw = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        if (p.height > 0)
            mh = View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY);
        else {
            int h = (parent instanceof View) ? ((View)parent).getHeight() : 0;
            if (h > 0)
                mh = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);
            else
                mh = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(mw, mh);
    }


    /**
     * Applies crossfade rotation on API 18 and later; NoSuchFieldError is caught in case the
     * rotationAnimation field is absent at run time.
     */
    static public void setCrossfadeRotation(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT < 18)
                return;
            Window wnd = activity.getWindow();
            WindowManager.LayoutParams p = wnd.getAttributes();
            p.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE;
            wnd.setAttributes(p);
        }
        catch (NoSuchFieldError ignored) {
        }
    }


    /**
     * Reads a dimension in pixels as a float; id 0, missing resources or a failed lookup give 0.
     */
    static public float getDimension(int id) {
        if (id == 0)
            return 0;
        Resources res = SeldezoBaseApplication.getInstance().getResources();
        if (res == null)
            return 0;
        try {
            return res.getDimension(id);
        }
        catch (Throwable ignored) {
            return 0f;
        }
    }


    /**
     * Unlike getDimension this uses the AppGlobals context and has no id 0 shortcut, but a failed
     * lookup still yields 0.
     */
    static public int getDimensionPixelSize(int id) {
        Resources res = AppGlobals.getAppContext().getResources();
        if (res == null) {
            return 0;
        }
        try {
            return res.getDimensionPixelSize(id);
        } catch (Throwable ignored) {
            return 0;
        }
    }


    /**
     * Null for a null field or null text; otherwise the text as a plain String without spans.
     */
    @Nullable
    static public String getTextOrNull(@Nullable EditText editText) {
        if (editText == null)
            return null;
        Editable e =  editText.getText();
        return e != null ? e.toString() : null;
    }


    /**
     * Callbacks of pending file picks, newest on top; created on the first pickFile call.
     */
    static private Stack<FilePickCallback> filePickCallbacks;

    /**
     * A null callback starts nothing. Non-activity contexts need FLAG_ACTIVITY_NEW_TASK to start
     * an activity, so they also get a separate task; both cases suppress the transition animation.
     * A failed launch pops the callback again and clears it.
     */
    static public void pickFile(Context context, FilePickCallback callback) {
        if (callback == null)
            return;
        Stack<FilePickCallback> stack = filePickCallbacks;
        if (stack == null) {
            stack = new Stack<FilePickCallback>();
            filePickCallbacks = stack;
        }
        stack.add(callback);
        Intent intent = new Intent(context, FilePickActivity.class);
        if (context instanceof Activity)
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        else
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        boolean launched = SeldezoBaseApplication.tryStartActivity(context, intent);
        if (!launched) {
            stack.pop();
            callback.clear();
        }
    }

    /**
     * The path names a file on this device that can be read.
     */
    static public boolean isValidFile(@Nullable String path) {
        // Empty strings are rejected before touching the file system; canRead is false for missing
        // files.
        return path != null && !path.isEmpty() && new java.io.File(path).canRead();
    }

    /**
     * Returns callbacks in reverse order of pickFile calls, or null when none wait.
     */
    static public FilePickCallback popFilePickCallback() {
        Stack<FilePickCallback> stack = filePickCallbacks;
        if (stack == null || stack.isEmpty())
            return null;
        return stack.pop();
    }


    /**
     * Reads up to limit characters of a UTF-8 asset, limit 0 or less meaning no limit; returns
     * null when available() reports 0 or any step throws. Example: limit 5 on a file with a byte
     * order mark then hello world skips the mark, takes h and e, then reads llo in one block,
     * giving hello.
     */
    static public String readAssetText(String fileName, int limit) {
        InputStream st = null;
        try {
            st = SeldezoBaseApplication.getInstance().getAssets().open(fileName);
            int size = st.available();
            if (size > 0) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(st, "UTF-8"));
                final int blockSize = 512;
                StringBuilder sb = new StringBuilder();
                int count = (limit > 0) ? limit : Integer.MAX_VALUE;
                // The first character is skipped when it is a byte order mark; the first three
                // characters are otherwise kept within the limit.
                if (size > 2) {
                    int ch1 = reader.read();
                    int ch2 = reader.read();
                    int ch3 = reader.read();
                    if (ch1 != 0xFEFF && count > 0) {
                        sb.append((char) ch1);
                        count -= 1;
                    }
                    if (ch2 >= 0 && count > 0) {
                        sb.append((char) ch2);
                        count -= 1;
                    }
                    if (ch3 >= 0 && count > 0) {
                        sb.append((char) ch3);
                        count -= 1;
                    }
                }
                if (count > 0) {
                    // The buffer never exceeds 512 characters or the remaining count, so a limit
                    // of 5 allocates only 5.
                    int blockSize2 = count < blockSize ? count : blockSize;
                    char[] tmp = ListUtils.newCharArray(blockSize2);
                    while (count > 0) {
                        int read = reader.read(tmp, 0, (blockSize2 > count ? count : blockSize2));
                        // Stops at end of stream, where read returns -1.
                        if (read <= 0)
                            break;
                        sb.append(tmp, 0, read);
                        count -= read;
                    }
                }
                return sb.toString();
            }
        }
        catch (Throwable ignored) {
        }
        finally {
            if (st != null) {
                try {
                    st.close();
                }
                catch (Throwable ignored) {
                }
            }
        }
        return null;
    }


    /**
     * The newline and second line get the color, for example text1 ab and text2 cde color
     * characters 2 through 5. A color whose alpha byte is zero, such as 0x00FF0000, leaves the
     * text uncolored. Both texts must be non-null since their lengths are read.
     */
    static public CharSequence joinWithColoredSecondLine(CharSequence text1, CharSequence text2, int color) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(text1).append("\n").append(text2);
        if ((color & 0xFF000000) != 0)
            sb.setSpan(new ForegroundColorSpan(color), text1.length(), text1.length() + 1 + text2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return sb.subSequence(0, sb.length());
    }


    /**
     * Null texts become empty. With a sample TextView the second line copies its colors at alpha
     * 200 and is drawn at 80 percent of its text size, e.g. 20 px becomes 16 px; without one it is
     * only scaled by 0.8 relative to the surrounding text. A styling failure leaves the text
     * unstyled.
     */
    static public CharSequence joinWithSmallSecondLine(TextView dummyTextView, CharSequence text1, CharSequence text2) {

        if (text1 == null)
            text1 = "";
        if (text2 == null)
            text2 = "";
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(text1).append("\n").append(text2);
        String delimiter = "\n";
        int delimiterLength = delimiter.length();
        if (dummyTextView != null) {
            try {
                ColorStateList color = dummyTextView.getTextColors().withAlpha(200);
                Object span = new TextAppearanceSpan("", Typeface.NORMAL, (int)(dummyTextView.getTextSize() * 0.8f), color, color);
                sb.setSpan(span, text1.length(), text1.length() + delimiterLength + text2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            catch (Throwable ignored) {
            }
        }
        else
            sb.setSpan(new RelativeSizeSpan(0.8f), text1.length(), text1.length() + delimiterLength + text2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return sb.subSequence(0, sb.length());
    }


    /**
     * view.animate() returns the view's shared animator, so listener and interpolator are cleared
     * to keep them out of the next animation. Cancelling first lets an attached listener, such as
     * fadeView's, run its cancel callback before removal.
     */
    static public void cancelAnimation(@Nullable View view) {
        if (view == null)
            return;
        ViewPropertyAnimator a = view.animate();
        if (a == null)
            return;
        a.cancel();
        a.setListener(null);
        a.setInterpolator(null);
    }


    static public void fadeView(@Nullable final View view, boolean show) {
        if (view == null)
            return;

        // Does nothing when the view is already in the requested state; a GONE view counts as
        // hidden, so hiding it is a no-op and showing it fades it in.
        if ((view.getVisibility() == View.VISIBLE) == show)
            return;

        ViewPropertyAnimator a = view.animate();
        if (a == null)
            return;

        // Starts fully transparent when showing or fully opaque when hiding, so the fade always
        // covers the full alpha range.
        view.setAlpha(show ? 0f : 1f);
        Animator.AnimatorListener listener = null;
        if (show)
            view.setVisibility(View.VISIBLE);
        else {
            // Hiding ends with INVISIBLE, not GONE, whether the fade finishes or is cancelled, so
            // the view keeps its layout space.
            listener = new Animator.AnimatorListener() {
                @Override
                public final void onAnimationCancel(Animator animation) {
                    onAnimationEnd(animation);
                }
                @Override
                public final void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.INVISIBLE);
                }
                @Override
                public final void onAnimationRepeat(Animator animation) {
                }
                @Override
                public final void onAnimationStart(Animator animation) {
                }
            };
        }
        // Showing passes a null listener, which replaces any hide listener left on the shared
        // animator by an earlier fade. The fade lasts 200 ms and decelerates.
        a.alpha(show ? 1f : 0f).setInterpolator(new DecelerateInterpolator()).setDuration((int)200f).setListener(listener);
    }


    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null when the chain ends
     * at a context that is neither.
     */
    static public Activity getActivity(View view) {
        if (view == null)
            return null;
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }


    /**
     * Returns left, top, width and height of the drawn image, using only the matrix scale and
     * assuming the image is centred in the view. Example: a 100 by 50 drawable at scale 2 in a 300
     * by 200 view gives width 200, height 100, left 50 and top 50.
     */
    static public int[] getDrawnImageBounds(ImageView imageView) {
        if (imageView == null || imageView.getDrawable() == null)
            return null;
        int[] bounds = new int[4];
        float[] values = new float[9];
        Matrix m = imageView.getImageMatrix();
        m.postRotate(0);
        m.getValues(values);
        float sx = values[Matrix.MSCALE_X];
        float sy = values[Matrix.MSCALE_Y];
        Drawable d = imageView.getDrawable();
        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        int scaledWidth = Math.round(width * sx);
        int scaledHeight = Math.round(height * sy);
        bounds[2] = scaledWidth;
        bounds[3] = scaledHeight;
        int width2 = imageView.getWidth();
        int height2 = (imageView.getHeight() - scaledHeight) / 2;
        bounds[0] = (width2 - scaledWidth) / 2;
        bounds[1] = height2;
        return bounds;
    }


    /**
     * False when no configuration is available; square or undefined orientations also count as not
     * landscape.
     */
    static public boolean isLandscape() {
        Configuration c = SeldezoBaseApplication.getInstance().getResources().getConfiguration();
        if (c == null)
            return false;
        return c.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
