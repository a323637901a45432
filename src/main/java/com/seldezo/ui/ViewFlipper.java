/*
 * A ViewFlipper that can remember, per page, which child had focus and give it back when that page
 * is shown again. Focus memory is off until initFocusMap creates the map; setDisplayedChild then
 * saves the leaving page's focused child, and requestFocus restores it. Page changes are also
 * reported to an optional TabListener.
 */
package com.seldezo.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import androidx.annotation.Nullable;

public class ViewFlipper extends android.widget.ViewFlipper {
	// Constructor
    public ViewFlipper(Context context) {
        super(context);
    }

	// Constructor
    public ViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void initFocusMap() {
        // Calling this more than once keeps the existing map.
        if(focusedChildren == null) {
            focusedChildren = new HashMap<View, View>();
        }
    }
	
    @Override
    protected final void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        }
        catch(IllegalArgumentException ex) {
            // Stop the flip timer when detaching fails.
            stopFlipping();
        }
        // Saved entries are dropped on detach so the map holds no views of a detached layout.
        if(focusedChildren != null) {
            focusedChildren.clear();
        }
    }

    // Restores focus to the child that last had it on the displayed page.
    @Override
    public final boolean requestFocus(int direction, Rect rect) {
        if(focusedChildren != null) {
            boolean result = false;
            // Restoring is tried only for a request without a rectangle; if no child was saved or
            // it refuses focus, the normal focus search runs.
            if(rect == null) {
                View current = this.getChildAt(getDisplayedChild());
                if(current != null) {
                    View focused = focusedChildren.get(current);
                    if(focused != null) {
                        result = focused.requestFocus();
                    }
                }
            }
            return result || super.requestFocus(direction, rect);
        }
        return super.requestFocus(direction, rect);
    }

	// Change the displayed child
    @Override
    public void setDisplayedChild(int index) {
        // Before switching, the old page's focused child is saved, keyed by the page view. A page
        // with no focused child stores null.
        // Out-of-range indices wrap the same way the base class wraps them.
        if(index >= this.getChildCount()) {
            // With three children, index 3 becomes 0 and index -1 becomes 2.
            index = 0;
        } else if(index < 0) {
            index = this.getChildCount() - 1;
        }
        int oldIndex = this.getDisplayedChild();
        if(this.focusedChildren != null) {
            if(index != oldIndex) {
                View current = this.getChildAt(this.getDisplayedChild());
                if(current instanceof ViewGroup) {
                    focusedChildren.put(current, ((ViewGroup)current).getFocusedChild());
                }
            }
        }

        // onHide and onShow fire before the switch, even when the index does not change.
        if(this.listener != null) {
            this.listener.onHide(oldIndex);
            this.listener.onShow(index);
        }

		try {
			super.setDisplayedChild(index);
		}
		catch(Throwable t1) {
		}

        // onDisable and onEnable fire only if the flipper now shows the requested page; any error
        // from the base switch is caught, and this check alone decides whether they run.
        if(this.getDisplayedChild() == index) {
            if(this.listener != null) {
                this.listener.onDisable(oldIndex);
                this.listener.onEnable(index);
            }
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        try {
            super.onAttachedToWindow();
        }
        catch(IllegalArgumentException ex) {
        }
    }

	private TabListener listener;
	public void setEvents(@Nullable TabListener listener) {
		this.listener = listener;
	}

    private HashMap<View, View> focusedChildren;
}
