/*
 * A rounded frame layout that, in toggle mode, takes clicks itself to show or hide the child with
 * id profile_toolbar, optionally hiding it again 3000 ms later, and then passes each click on to
 * the caller's listener. The caller's listener is held weakly, and the one actually installed on
 * the view is this layout in toggle mode or the caller's listener otherwise. Delayed changes go
 * through a single ProfileLayoutUpdater that is cancelled before every new animation and on
 * detach.
 */
package com.seldezo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ibnux.banten.R;

import java.lang.ref.WeakReference;

public class ProfileFrameLayout extends RoundedFrameLayout implements View.OnClickListener {
   /**
    * Weak, so the caller must keep its own reference to the listener or its clicks stop being
    * forwarded.
    */
   private WeakReference<View.OnClickListener> clickListener;
   private boolean toggleOnClick;
   private boolean autoHide;
   /**
    * Changes only when the toolbar view is actually found and animated.
    */
   private boolean toolbarVisible;
   /**
    * At most one delayed change is pending at a time; cancelAutoHide removes it.
    */
   private ProfileLayoutUpdater hideRunnable = null;

   /**
    * Shows or hides the toolbar at once, cancelling any pending delayed change.
    */
   public static void setToolbarVisible(ProfileFrameLayout layout, boolean visible) {
      layout.animateToolbar(visible, 0L);
   }

   public ProfileFrameLayout(Context context) {
      super(context);
   }

   public ProfileFrameLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ProfileFrameLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs);
   }

   /**
    * Does nothing when the mode is unchanged. Otherwise it swaps the installed listener and
    * cancels any pending change, then shows the toolbar at once when leaving toggle mode, or
    * schedules a hide after 3000 ms when entering it with autoHide set.
    */
   public final void setToggleOnClick(boolean toggle) {
      boolean oldAutoHide = this.autoHide;
      boolean oldToggle = this.toggleOnClick;
      if (oldToggle == toggle) {
         return;
      }

      if (oldToggle != toggle) {
         this.toggleOnClick = toggle;
         View.OnClickListener listener;
         if (this.toggleOnClick) {
            listener = this;
         } else {
            if (this.clickListener != null) {
               listener = this.clickListener.get();
            } else {
               listener = null;
            }
         }

         super.setOnClickListener(listener);
      }

      this.autoHide = oldAutoHide;
      this.cancelAutoHide();
      if (!this.toggleOnClick) {
         this.animateToolbar(true, 0L);
      }

      if (this.toggleOnClick && oldAutoHide) {
         this.animateToolbar(false, 3000L);
      }

   }

   /**
    * Each attach shows the toolbar and reinstalls the listener, since onDetachedFromWindow removes
    * it.
    */
   protected final void onAttachedToWindow() {
      super.onAttachedToWindow();
      this.animateToolbar(true, 0L);
      if (this.toggleOnClick && this.autoHide) {
         this.animateToolbar(false, 3000L);
      }

      View.OnClickListener listener;
      if (this.toggleOnClick) {
         listener = this;
      } else {
         if (this.clickListener != null) {
            listener = this.clickListener.get();
         } else {
            listener = null;
         }
      }

      super.setOnClickListener(listener);
   }

   protected final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      super.setOnClickListener(null);
      this.cancelAutoHide();
   }

   /**
    * Records the caller's listener weakly; in toggle mode this layout stays installed and forwards
    * clicks to it from onClick.
    */
   public void setOnClickListener(View.OnClickListener listener) {
      if (listener != null) {
         this.clickListener = new WeakReference<>(listener);
      } else {
         this.clickListener = null;
      }

      View.OnClickListener l;
      if (this.toggleOnClick) {
         l = this;
      } else {
         l = listener;
      }

      super.setOnClickListener(l);
   }

   /**
    * Flips the toolbar, e.g. visible becomes hidden; if it ends up visible with autoHide set, a
    * hide is scheduled after 3000 ms. The caller's listener runs after the toggle, and only in
    * toggle mode.
    */
   public final void onClick(View view) {
      if (this.toggleOnClick) {
         this.cancelAutoHide();
         this.animateToolbar(!this.toolbarVisible, 0L);
         if (this.toolbarVisible && this.autoHide) {
            this.animateToolbar(false, 3000L);
         }

         if (this.clickListener != null) {
            View.OnClickListener listener = this.clickListener.get();
            if (listener != null) {
               listener.onClick(view);
            }
         }
      }

   }

   /**
    * A positive delay only posts a ProfileLayoutUpdater, leaving toolbarVisible unchanged for now;
    * zero animates at once, and if no toolbar child exists nothing changes.
    */
   private void animateToolbar(boolean show, long delay) {
      this.cancelAutoHide();
      if (delay > 0L) {
         this.hideRunnable = new ProfileLayoutUpdater(this, show);
         this.postDelayed(this.hideRunnable, delay);
      } else {
         SlidingLinearLayout toolbar = (SlidingLinearLayout)this.findViewById(R.id.profile_toolbar);
         if (toolbar != null) {
            this.toolbarVisible = show;
            toolbar.animateShow(show, true, null);
         }
      }

   }

   private void cancelAutoHide() {
      if (this.hideRunnable != null) {
         this.removeCallbacks(this.hideRunnable);
         this.hideRunnable = null;
      }

   }
}
