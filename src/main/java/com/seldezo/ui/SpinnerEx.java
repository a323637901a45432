/*
 * A spinner that can hand its touches to a separate "expanded" button view and lets a listener
 * veto or observe selection changes. When a touch goes down within the horizontal span of that
 * button on screen, the button receives the down, moves, up and cancel, with coordinates rewritten
 * to its centre, or to a point outside it once the finger drifts past the slop. Only if the button
 * does not consume an event does the spinner handle it itself. Detaching from the window clears
 * the listener and all tap state, so both must be set again after reattaching.
 */
package com.seldezo.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatSpinner;

public class SpinnerEx extends AppCompatSpinner {
    private View tapExpanded;
    private int[] tapLoc;
    private boolean tapDown;
    private int tapSlop;

    public SpinnerEx(Context context) {
        super(context);
    }

    public SpinnerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface SelectionListener {
        boolean onInterceptSelection(SpinnerEx spinner, int position);
        void onItemSelected(SpinnerEx spinner, int position);
    }

    private SelectionListener selectionListener;

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        selectionListener = null;
        tapExpanded = null;
        tapDown = false;
        tapLoc = null;
    }


    @Override
    @SuppressLint("ClickableViewAccessibility")
    public final boolean onTouchEvent(MotionEvent event) {
        // Only the horizontal position is compared: raw X is in screen coordinates, so the
        // button's on-screen location is fetched on every event to match it. The vertical position
        // is ignored.
        if (tapExpanded != null) {
            int x = (int)event.getRawX();

            if (tapLoc == null) {
                tapLoc = new int[2];
            }

            tapExpanded.getLocationOnScreen(tapLoc);

            int action = event.getAction();
            boolean inside;
            boolean handle = false;
            boolean inExpanded = false;
            boolean dirty = false;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // A down counts only if x lies in [left, left + width). With left 100 and
                    // width 40, x from 100 to 139 starts a redirected gesture.
                    inExpanded = (x >= tapLoc[0]) && (x < tapLoc[0] + tapExpanded.getWidth());
                    if (inExpanded) {
                        handle = true;
                        tapDown = true;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    // Up and move widen the span by tapSlop on each side, so a small drift still
                    // counts as inside. With no captured down, handle stays false and the result
                    // is unused.
                    inExpanded = !tapDown || ((x >= tapLoc[0] - tapSlop) && (x < tapLoc[0] + tapExpanded.getWidth() + tapSlop));
                    handle = tapDown;
                    dirty = true;
                    if (action == MotionEvent.ACTION_UP) {
                        tapDown = false;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    handle = tapDown;
                    tapDown = false;
                    // A cancel is always delivered at the button's centre so that it clears its
                    // pressed state.
                    inExpanded = true;
                    break;
            }

            if (handle) {
                // Only up and move set dirty; a down or a cancel is always delivered as inside.
                inside = dirty ? inExpanded : true;
                float origX = event.getX();
                float origY = event.getY();
                if (inside) {
                    event.setLocation(tapExpanded.getWidth() / 2, tapExpanded.getHeight() / 2);
                }
                else {
                    // A point twice the slop beyond the top-left corner keeps the pointer outside
                    // the button's bounds, so a release there does not count as a click.
                    event.setLocation(-2 * tapSlop, -2 * tapSlop);
                }
                if (tapExpanded.dispatchTouchEvent(event)) {
                    return true;
                }
                // setLocation changes the shared event, so the original coordinates are put back
                // before the spinner handles it.
                event.setLocation(origX, origY);
            }
        }
        return super.onTouchEvent(event);
    }

    public void setExpandedButton(View button) {
        if (button != null) {
            // The slop is read from the button's context; passing null turns redirection off and
            // leaves the old slop in place.
            tapSlop = ViewConfiguration.get(button.getContext()).getScaledTouchSlop();
        }
        tapExpanded = button;
    }

    @Override
    public void setSelection(int position) {
        SelectionListener ev = selectionListener;
        if (ev != null) {
            // A listener returning true cancels the selection and skips onItemSelected.
            if (ev.onInterceptSelection(this, position)) {
                return;
            }
        }
        super.setSelection(position);
        if (ev != null) {
            ev.onItemSelected(this, position);
        }
    }

    /**
     * Selects without asking onInterceptSelection, but still notifies onItemSelected afterwards.
     */
    public void setSelectionEx(int position) {
        super.setSelection(position);
        SelectionListener ev = selectionListener;
        if (ev != null) {
            ev.onItemSelected(this, position);
        }
    }

    public static void setEventsSafe(SpinnerEx spinner, SelectionListener events) {
        if (spinner == null) {
            return;
        }
        spinner.setEvents(events);
    }

    public void setEvents(SelectionListener events) {
        selectionListener = events;
    }
}
