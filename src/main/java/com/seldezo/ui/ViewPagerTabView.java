/*
 * A clickable, focusable tab view that keeps a checked state and merges it into its drawable
 * state. A background set on it also becomes an indicator drawable that follows that state. The
 * tab can fade a flag in and out and, on the home tab, show an icon beside its text.
 */
package com.seldezo.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ibnux.banten.R;

import androidx.annotation.NonNull;

public class ViewPagerTabView extends FrameLayout implements Checkable {
	// Constructor
	public ViewPagerTabView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.init();
	}

	// Constructor
	public ViewPagerTabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.init();
	}

	// Constructor
	public ViewPagerTabView(Context context) {
		super(context);

		this.init();
	}

  	private void init() {
		this.setClickable(true);
		this.setFocusable(true);
	}

	/** Determines if the flag is visible. */
	private boolean flagVisible;

	/**
	 * Determines whether the flag is visible.
	 * @param visible Indicates whether the flag is visible.
	 * @param animated Indicates whether the flag visibility change must be animated.
	 */
	public final void setFlagVisible(boolean visible, boolean animated) {
		// Nothing happens when the flag already has the requested visibility; a change fades over
		// 500 ms when animated, and hiding uses INVISIBLE so the layout does not shift. The layout
		// must contain R.id.flag.
		if(this.flagVisible != visible) {
			this.flagVisible = visible;
			Animation animation = null;
			if(animated) {
				animation = visible ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
				animation.setDuration(500);
			}
			View flag = this.findViewById(R.id.flag);
			flag.setAnimation(animation);
			flag.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

    public final void setIconText(CharSequence text, boolean isHome) {
		ImageView icon = (ImageView)this.findViewById(R.id.icon);
		TextView textView = (TextView)this.findViewById(R.id.text);
		if (icon != null) {
			// The icon shows only on the home tab and only when it has a drawable; missing views
			// are skipped.
			icon.setVisibility(isHome && (icon.getDrawable() != null) ? View.VISIBLE : View.GONE);
		}
		if (textView != null) {
			textView.setText(text);
        }
	}

	private Drawable indicator;

	protected final void drawableStateChanged() {
		super.drawableStateChanged();
		if (this.indicator != null) {
			int[] states = this.getDrawableState();
			this.indicator.setState(states);
			this.invalidate();
		}
	}

	protected final int[] onCreateDrawableState(int extraItemCount) {
		// One extra slot is requested so the checked state can be merged into the array.
		final int[] drawableState = super.onCreateDrawableState(extraItemCount + 1);
		if (this.isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
	
	protected final boolean verifyDrawable(@NonNull Drawable who) {
		// Accepting the indicator lets it invalidate and schedule work on this view.
		return super.verifyDrawable(who) || who == this.indicator;
	}

	public final boolean performClick() {
		boolean handled = super.performClick();
		if (!handled) {
			// Sound effect 0 plays only when no click listener handled the click.
			this.playSoundEffect(0);
		}
		return handled;
	}

	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
		if (d != null) {
			// A previous indicator is detached and unscheduled before the new drawable takes its
			// place; a null drawable keeps the old indicator.
			if (this.indicator != null) {
				this.indicator.setCallback((Drawable.Callback)null);
				this.unscheduleDrawable(this.indicator);
			}

			d.setCallback(this);
			d.setState(this.getDrawableState());
			d.setVisible(this.getVisibility() == View.VISIBLE, false);
			this.indicator = d;
			this.indicator.setState((int[])null);
		}

		this.refreshDrawableState();
	}
	
	private static final int[] CHECKED_STATE_SET = new int[]{16842912};
	
	public final boolean isChecked() {
		return this.checked;
	}

	public final void toggle() {
		this.setChecked(!this.checked);
	}

	public void setChecked(boolean checked) {
		if (this.checked != checked) {
			this.checked = checked;
			// Refreshing only on a real change reruns onCreateDrawableState and
			// drawableStateChanged, which push the checked state to the indicator.
			this.refreshDrawableState();
		}
	}

	private boolean checked;
	
	public interface OnTabCheckedListener {
		void onTabChecked(ViewPagerTabView tabview, boolean checked);
	}
}
