/*
 * Shows a modal progress dialog with a message, an optional button and an icon that can replace
 * the spinner. showProgress inflates the progress layout, creates the dialog through create and
 * shows it. setIcon and setMessage later update the live dialog by finding views in its window's
 * decor view. Any failure while showing is logged, and showProgress then returns null instead of
 * throwing.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import com.ibnux.banten.R;
import app.chat.Log2;
import app.ui.ViewIds;

public class ProgressDialogHelper extends BaseDialog {

    /**
     * Handed to the owner once the progress closes (ViewRefreshTask: the panel behind it shows).
     */
    protected boolean payload = true;

    public ProgressDialogHelper() {
        super(false);
    }

    @Nullable
    private <T extends View> T findDialogView(int id) {
        Dialog d = this.dialog;
        if (d == null)
            return null;
        Window wnd = d.getWindow();
        if (wnd == null)
            return null;
        View root = wnd.peekDecorView();
        if (root == null)
            return null;
        return root.findViewById(id);
    }

    public void onDismiss() {
    }

    @SuppressLint("InflateParams")
    public final Dialog showProgress(Context context, CharSequence message, CharSequence finishButton1String, boolean isCancelableValue, boolean isFinishButtonEnabled, @Nullable Drawable icon) {
        Dialog result = null;
        boolean fav = false;
        try {
            // setCancelable(false) is applied whatever isCancelableValue is. That flag instead
            // sets positiveEnabled and decides whether a positive button is added.
            positiveEnabled = isCancelableValue;
            Context c = context;
            boolean isCancelable = isCancelableValue;
            setCancelable(false);
            CharSequence str = message;
            LayoutInflater inflater = LayoutInflater.from(c);
            View v = inflater.inflate(R.layout.dialog_progress, null);
            TextView tv = v.findViewById(ViewIds.message);
            if (tv != null)
                tv.setText(str);
            // The context must be a SeldezoActivityBase. Any other context throws
            // ClassCastException, which the catch turns into a logged null result.
            Dialog dialog = create((SeldezoActivityBase)c, null, v, fav);
            if (dialog != null) {
                if (isCancelable)
                    addPositiveButton(finishButton1String, new ConfirmClickListener(this));
                setIcon(icon);
                dialog.show();
            }
            // isFinishButtonEnabled is only applied when a button was requested, and then sets
            // whether the button starts enabled.
            if (isCancelable)
                setPositiveEnabled(isFinishButtonEnabled);
            result = dialog;
        } catch (Throwable t) {
            Log2.logException("Unable to show progress dialog", t);
        }
        return result;
    }

    @Override
    public final void setIcon(@Nullable Drawable icon) {
        ImageView iconView = findDialogView(ViewIds.icon);
        View progressView = findDialogView(ViewIds.progress);
        if (iconView != null) {
            // A non-null icon replaces the spinner, and a null icon brings the spinner back.
            // INVISIBLE keeps the hidden view's space in the layout.
            iconView.setVisibility((icon != null) ? View.VISIBLE : View.INVISIBLE);
            iconView.setImageDrawable(icon);
        }
        if (progressView != null)
            progressView.setVisibility((icon != null) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public final void setMessage(CharSequence message) {
        TextView tv = findDialogView(ViewIds.message);
        if (tv != null)
            tv.setText(message);
    }
    /**
     * A shortcut with no button and no icon, so only the spinner and message show.
     */
    public final Dialog showSimpleProgress(Context context, CharSequence message) {
        return showProgress(context, message, null, false, false, null);
    }
}
