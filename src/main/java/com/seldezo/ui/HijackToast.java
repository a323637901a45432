/*
 * Shows a custom toast. While the toast is up, reflection swaps its internal message handler for a
 * CameraHandler built around this object, and the original handler is kept in a field.
 * handleMessage passes each message to the kept handler, and runOnUiThread runs its task. Both do
 * this inside a try that logs any Throwable instead of letting it escape. After each one, the
 * toast's internal view is checked, and once it is null the original handler is put back. If
 * swapping fails, the toast is still shown in the normal way.
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.MainThread;

import app.ui.AppGlobals;
import app.ui.ViewIds;
import app.core.StringUtils;
import com.ibnux.banten.R;
import threading.CameraHandler;
import threading.UiThreadHost;

import java.lang.reflect.Field;

public final class HijackToast extends Toast implements UiThreadHost {

    /**
     * Holds the toast's original internal handler while it is swapped out, and null otherwise. A
     * non-null value also stops show from swapping twice.
     */
    private Handler handler;

    /**
     * Reads the internal view field. A null view, or any reflection failure, is taken as the toast
     * being gone and puts the original handler back.
     */
    private void restoreHijack() {
        View view = null;
        try {
            Field mTNField = Toast.class.getDeclaredField("mTN");
            mTNField.setAccessible(true);
            Object mTN = mTNField.get(this);
            if (mTN != null) {
                Field mViewField = mTN.getClass().getDeclaredField("mView");
                mViewField.setAccessible(true);
                view = (View)mViewField.get(mTN);
            }
        } catch (Throwable e) {
        }

        if (view == null) {
            this.reverseHijack();
        }
    }

    /**
     * Puts h in place of the internal handler and returns the handler it replaced. Returns null
     * when the internal object is absent or reflection fails, which callers treat as no swap
     * having happened.
     */
    @SuppressLint("SoonBlockedPrivateApi")
    private static Handler hijackHandler(Toast toast, Handler h) {
        try {
            Field mTNField = Toast.class.getDeclaredField("mTN");
            mTNField.setAccessible(true);
            Object mTN = mTNField.get(toast);
            if (mTN == null) {
                return null;
            } else {
                Field mHandlerField = mTN.getClass().getDeclaredField("mHandler");
                mHandlerField.setAccessible(true);
                Handler prev = (Handler)mHandlerField.get(mTN);
                mHandlerField.set(mTN, h);
                return prev;
            }
        } catch (Throwable e) {
            return null;
        }
    }

    @SuppressLint("InflateParams")
    @MainThread
    public static void makeAndShow(@NonNull Context context, @Nullable CharSequence msg, boolean longMsg) {
        // The toast is built on the application context, while the layout is inflated with the
        // given context.
        HijackToast to = new HijackToast(context.getApplicationContext());
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        try {
            view = inflater.inflate(R.layout.toast, null);
        } catch (Throwable e) {
            AppGlobals.getLogSink().error("Can't create toast notification", e);
            // An inflation failure is logged and nothing is shown.
            return;
        }

        if (view == null) {
            AppGlobals.getLogSink().error("Can't create toast notification (null view)", null);
        } else {
            TextView text = (TextView)view.findViewById(ViewIds.text);
            ImageView icon = (ImageView)view.findViewById(ViewIds.icon);
            if (text != null) {
                // A null or empty message hides the label instead of showing an empty line.
                text.setVisibility(StringUtils.isNullOrEmpty(msg) ? View.GONE : View.VISIBLE);
                text.setText(msg);
                // Keeps the label's vertical gravity bits and replaces any horizontal gravity with
                // center.
                text.setGravity(text.getGravity() & ~Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_HORIZONTAL);
            }

            if (icon != null) {
                // The icon is hidden and cleared because this toast shows text only.
                icon.setVisibility(View.GONE);
                icon.setImageDrawable(null);
            }

            to.setView(view);
            to.setDuration(longMsg ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            to.setGravity(Gravity.BOTTOM, 0, 0);
            to.show();
        }
    }

    private void reverseHijack() {
        if (this.handler != null) {
            AppGlobals.getLogSink().info("(TOAST) Reversing toast hijack");
            // Restoring the saved handler and clearing the field lets a later show swap again.
            hijackHandler(this, this.handler);
            this.handler = null;
        }
    }

    @Override
    public final void handleMessage(Message msg) {
        Handler h = this.handler;
        // After the handler has been put back, messages that still arrive here are dropped.
        if (h == null) {
            return;
        }

        try {
            h.handleMessage(msg);
        } catch (Throwable e) {
            AppGlobals.getLogSink().error("(TOAST) Failed to show a toast", e);
        }

        // The view is checked after every message, so the original handler comes back as soon as
        // the view is gone.
        this.restoreHijack();
    }

    @Override
    public final void runOnUiThread(Runnable r) {
        try {
            r.run();
        } catch (Throwable e) {
            AppGlobals.getLogSink().error("(TOAST) Failed to show a toast", e);
        }

        this.restoreHijack();
    }

    @Override
    public final void show() {
        if (this.handler == null) {
            // If the swap fails, the field stays null, the error is logged, and the next show
            // tries again.
            this.handler = hijackHandler(this, new CameraHandler(this, true));
            if (this.handler != null) {
                AppGlobals.getLogSink().info("(TOAST) Hijacked a toast");
            } else {
                AppGlobals.getLogSink().error("(TOAST) Failed to hijack a toast", null);
            }
        }

        try {
            super.show();
        } catch (Throwable e) {
            // When show itself throws, the handler is restored at once rather than waiting for a
            // message.
            AppGlobals.getLogSink().error("(TOAST) Can't show a toast", e);
            this.reverseHijack();
        }
    }

    public HijackToast(Context context) {
        super(context);
    }

    @MainThread
    public static void showAdaptive(@NonNull Context context, @Nullable CharSequence msg) {
        // An 81-character message gets LENGTH_LONG, while an 80-character or null message gets
        // LENGTH_SHORT.
        makeAndShow(context, msg, msg != null && (msg.length() > 80));
    }
}
