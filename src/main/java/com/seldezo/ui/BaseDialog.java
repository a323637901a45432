/*
 * Wraps an AppCompat AlertDialog and keeps the title, message, icon, cancelable flag and theme in
 * fields, so setters work before the dialog exists and while it is live, and create() applies the
 * stored values to each new dialog. Buttons go straight onto the dialog, or, when the
 * ButtonHandler from HandlerHolder is active, into a list of soft-button items that the handler
 * shows. create() replaces any earlier dialog, and setupListeners() adds a callback to the
 * activity's resumeActions; dismiss() and release() undo that through the stored Disposable and
 * call onDismissed().
 */
package com.seldezo.ui;

import androidx.annotation.NonNull;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;

import app.buttons.ButtonHandler;
import app.buttons.HandlerHolder;
import app.buttons.HardwareSoftButton;
import app.core.DeviceCompat;
import app.core.LightThemeChecker;
import io.reactivex.rxjava3.disposables.Disposable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BaseDialog {

	private static final int POSITIVE = 3;
	private static final int NEGATIVE = 1;

	private boolean lightTheme;
	private int theme;
	/**
	 * Starts true and is stored, so every dialog built by create() gets the last value passed to
	 * setCancelable().
	 */
	private boolean cancelable = true;
	protected boolean cancelOnTouchOutside;
	/**
	 * Gates addPositiveButton and setPositiveEnabled, and negativeEnabled gates the negative pair.
	 * The one-argument boolean constructor leaves both false, so all four calls do nothing for
	 * those dialogs.
	 */
	protected boolean positiveEnabled;
	protected boolean negativeEnabled;

	protected Refreshable refreshTarget;
	protected AlertDialog dialog;
	protected CharSequence title;
	protected CharSequence message;
	protected Drawable icon;
	protected Bundle extras;

	/**
	 * Read once per instance; when it is null or inactive, addButton puts buttons directly on the
	 * AlertDialog.
	 */
	private final ButtonHandler manager = HandlerHolder.getHandler();
	/**
	 * Grows with each button added through the handler path, and the whole list goes to the
	 * handler on every call.
	 */
	private final ArrayList<HardwareSoftButton> pendingItems = new ArrayList<>();
	/**
	 * Raw HashSets: iteration order is unspecified, and adding the same instance twice keeps one
	 * entry.
	 */
	private final HashSet keyListeners = new HashSet();
	private final HashSet dismissListeners = new HashSet();
	private final HashSet shownCallbacks = new HashSet();

	private final Function0<Unit> disposeCallback;
	private Disposable disposable = null;

	public BaseDialog(boolean cancelOnTouchOutside) {
		this.disposeCallback = new DismissDialogAction(this);
		this.cancelOnTouchOutside = cancelOnTouchOutside;
	}

	public BaseDialog(boolean cancelOnTouchOutside, boolean negative) {
		this(cancelOnTouchOutside);
		this.positiveEnabled = true;
		this.negativeEnabled = negative;
	}

	/**
	 * Dialogs tied to a refresh target allow both buttons and outside-touch cancel, and they use a
	 * DelegatingInvoker as the resume callback.
	 */
	public BaseDialog(Refreshable refreshTarget) {
		this.disposeCallback = new DelegatingInvoker(this);
		this.cancelOnTouchOutside = true;
		this.positiveEnabled = true;
		this.negativeEnabled = true;
		this.refreshTarget = refreshTarget;
	}

	public final void addDismissListener(@NonNull DialogInterface.OnDismissListener dismissListener) {
		this.dismissListeners.add(dismissListener);
	}

	private Set getDismissListeners() {
		return this.dismissListeners;
	}

	/**
	 * The multiline label is used only when the hardware handler is active; otherwise the
	 * single-line text goes on the dialog.
	 */
	public final void addNegativeButton(CharSequence negative, CharSequence multiline, DialogInterface.OnClickListener listener) {
		if (this.negativeEnabled) {
			this.addButton(false, negative, multiline, listener);
		}
	}

	/**
	 * Does nothing before create(). singleLine must be non-null whenever multiline is null, or
	 * toString() throws. Example: with singleLine "Cancel", multiline null and an active handler,
	 * this adds an item labelled "Cancel" with kind NEGATIVE.
	 */
	private void addButton(boolean isPositive, CharSequence singleLine, CharSequence multiline, DialogInterface.OnClickListener listener) {
		if (this.dialog == null) {
			return;
		}

		final int which = isPositive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;

		if (this.manager == null || !this.manager.isActive()) {
			this.dialog.setButton(which, singleLine, listener);
			return;
		}

		String label = multiline != null ? multiline.toString() : singleLine.toString();
		HardwareSoftButton item = new HardwareSoftButton(
			isPositive ? POSITIVE : NEGATIVE,
			label, new DialogClickAction(this, listener, which)
		);

		this.pendingItems.add(item);
		this.manager.showPopup(this, this.pendingItems);
	}

	public final void addPositiveButton(CharSequence positiveText, DialogInterface.OnClickListener onClickListener) {
		if (this.positiveEnabled) {
			this.addButton(true, positiveText, null, onClickListener);
		}
	}

	public final void addShowCallback(@NonNull Function0<Unit> callback) {
		this.shownCallbacks.add(callback);
	}

	public final void addKeyListener(@NonNull DialogInterface.OnKeyListener keyListener) {
		this.keyListeners.add(keyListener);
	}

	/**
	 * Returns null both when create() has not run and when showing throws; every Throwable is
	 * swallowed, so callers must check the result.
	 */
	public final Dialog show() {
		if (this.dialog == null) {
			return null;
		}

		try {
			this.dialog.show();
		} catch (Throwable ignored) {
			return null;
		}

		return this.dialog;
	}

	public final Dialog getDialog() {
		return this.dialog;
	}

	/**
	 * Builds a new AlertDialog on every call and dismisses and replaces the previous one. Title, message, icon
	 * and cancelable values set earlier are applied here. The dialog is also registered with the
	 * activity's lifecycle callbacks.
	 */
	public final Dialog create(@NonNull final SeldezoActivityBase activity, CharSequence title, View customView, boolean hasManualTitle) {
		// Tearing down first removes the old dialog's resumeActions entry and runs the dismiss
		// listeners before the field is overwritten.
		this.dismiss();
		this.lightTheme = LightThemeChecker.hasLightTheme(activity);
		// A non-zero setTheme() value wins; otherwise a light screen theme picks Dialog_White and
		// a dark one picks Dialog_Black.
		this.dialog = new AlertDialog(
			activity,
			this.theme != 0 ? this.theme : this.lightTheme ? R.style.Dialog_White : R.style.Dialog_Black
		) {
			@Override
			public final boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
				// The subclass key hooks only see events that AlertDialog's own handling did not
				// consume.
				return super.onKeyDown(keyCode, event) ||
					BaseDialog.this.handleKeyDown(keyCode, event);
			}

			@Override
			public final boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
				return super.onKeyUp(keyCode, event) ||
					BaseDialog.this.handleKeyUp(keyCode, event);
			}

			@Override
			@NonNull
			public final Bundle onSaveInstanceState() {
				Bundle data = super.onSaveInstanceState();
				if (BaseDialog.this.extras != null) {
					data.putAll(BaseDialog.this.extras);
				}
				return data;
			}
		};

		this.dialog.setView(customView);
		this.dialog.setCancelable(this.cancelable);
		if (hasManualTitle) {
			// An empty zero-height view replaces the default title area
			View view = new View(activity);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
			view.setLayoutParams(params);

			this.dialog.setCustomTitle(view);
			this.dialog.setView(customView);
		}

		this.dialog.setVolumeControlStream(activity.getVolumeControlStream());
		this.title = title;
		if (dialog != null) {
			this.dialog.setTitle(title == null ? "" : title);
		}
		if (this.dialog != null) {
			this.dialog.setMessage(this.message);
		}

		this.dialog.setIcon(this.icon);
		// Must come last, because setupListeners() dereferences this.dialog.
		this.setupListeners(activity);
		return this.dialog;
	}

	/**
	 * Clearing the dismiss listener first keeps the DismissListener from setupListeners() out of
	 * this dismissal, and errors from dismissing are ignored. The Disposable runs before the field
	 * is cleared, so dismiss listeners receive the dialog rather than null. A second call with no
	 * dialog does nothing.
	 */
	public final void dismiss() {
		if (this.dialog == null) {
			return;
		}

		this.dialog.setOnDismissListener(null);
		try {
			this.dialog.dismiss();
		} catch (Throwable ignored) {
		}

		this.onDismissed();
		if (this.disposable != null) {
			this.disposable.dispose();
			this.disposable = null;
		}
		this.dialog = null;
	}

	protected void refresh() {
		if (this.refreshTarget == null) {
			return;
		}
		this.refreshTarget.refresh();
	}

	/**
	 * Runs the same teardown as dismiss() but does not close the window itself: it only detaches
	 * the key listener and forgets the dialog.
	 */
	protected final void release() {
		if (this.dialog == null) {
			return;
		}

		this.onDismissed();
		if (this.disposable != null) {
			this.disposable.dispose();
			this.disposable = null;
		}
		this.dialog.setOnKeyListener(null);
		this.dialog = null;
	}

	/**
	 * Enables or disables the negative button.
	 *
	 * @param enabled Whether the button should be enabled.
	 */
	public final void setNegativeEnabled(boolean enabled) {
		// Acts only when negative buttons are allowed for this instance, and does nothing before
		// create().
		if (this.negativeEnabled) {
			this.setButtonEnabled(false, enabled);
		}
	}

	public final void setPositiveEnabled(boolean enabled) {
		if (this.positiveEnabled) {
			this.setButtonEnabled(true, enabled);
		}
	}

	/**
	 * getButton() may return null; that case is skipped.
	 */
	private void setButtonEnabled(boolean positive, boolean enabled) {
		if (this.dialog == null) {
			return;
		}

		View button = this.dialog.getButton(positive ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
		if (button == null) {
			return;
		}

		button.setEnabled(enabled);
	}

	public final void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		if (this.dialog == null) {
			return;
		}

		this.dialog.setCancelable(cancelable);
	}

	/**
	 * This setter and setMessage() store the value for the next create() and also apply it at once
	 * to an existing dialog.
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
		if (this.dialog == null) {
			return;
		}

		this.dialog.setIcon(icon);
	}

	public void setMessage(CharSequence message) {
		this.message = message;
		if (this.dialog != null) {
			this.dialog.setMessage(this.message);
		}
	}

	/**
	 * A dialog style for create() in place of the one it picks from the screen's theme.
	 */
	public final void setTheme(int theme) {
		this.theme = theme;
	}

	public final boolean isLightTheme() {
		return this.lightTheme;
	}

	public final boolean isShowing() {
		return this.dialog != null && this.dialog.isShowing();
	}

	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public void onCreated() { }

	public void onDismissed() { }

	public void onReady() { }

	protected final void setupListeners(final SeldezoActivityBase activity) {
		this.dialog.setOnShowListener(new DialogShowListener(this));
		this.dialog.setOnDismissListener(new DismissListener(this));
		this.dialog.setOnCancelListener(new DialogCancelListener(this));
		this.dialog.setOnKeyListener(
			(dialog, keyCode, event) -> {
				// The first listener that returns true consumes the key. Order within a HashSet is
				// unspecified, so no listener is guaranteed to run before another.
				for (DialogInterface.OnKeyListener listener : (HashSet<DialogInterface.OnKeyListener>) BaseDialog.this.keyListeners) {
					if (listener.onKey(dialog, keyCode, event)) {
						return true;
					}
				}
				return false;
			}
		);
		final Function0<Unit> callback = this.disposeCallback;
		activity.resumeActions.add(callback);
		this.disposable = new Disposable() {
			@Override
			public final void dispose() {
				activity.resumeActions.remove(callback);
				Iterator iterator = BaseDialog.this.getDismissListeners().iterator();

				while (iterator.hasNext()) {
					DialogInterface.OnDismissListener listener = (DialogInterface.OnDismissListener) iterator.next();
					listener.onDismiss(BaseDialog.this.dialog);
				}

			}

			@Override
			public final boolean isDisposed() {
				return false;
			}
		};
		this.dialog.setCanceledOnTouchOutside(this.cancelOnTouchOutside);
		DeviceCompat.applyRealWearFix(this.dialog.getWindow());
	}

	/**
	 * Runs every registered show callback each time it is called. Callbacks are never removed, so
	 * a second call runs them all again.
	 */
	public static void invokeShowCallbacks(BaseDialog dialog) {
		Iterator iterator = dialog.shownCallbacks.iterator();

		while (iterator.hasNext()) {
			Function0 callback = (Function0) iterator.next();
			callback.invoke();
		}

	}

	public final void applyWindowFlags() {
		if (this.dialog == null) {
			return;
		}

		Window window = this.dialog.getWindow();
		if (window == null) {
			return;
		}

		window.addFlags(DeviceCompat.getWindowFlags(true, true));
	}
}
