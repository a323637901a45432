/*
 * A FrameLayout that clamps its measured size between optional minimum and maximum pixel bounds
 * and can force itself square. The bounds come from XML attributes or from the setters, and each
 * setter schedules a new layout. onMeasure first measures normally. It then re-measures with
 * EXACTLY specs in a fixed order: width clamp, then height clamp, then square. Each pass starts
 * from the sizes the previous pass produced.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ibnux.banten.R;

public class ConstrainedFrameLayout extends FrameLayout {
    public ConstrainedFrameLayout(Context context) {
        super(context);
        readAttributes(context, null, 0);
    }

    public ConstrainedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ConstrainedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private boolean square;
    private int minWidth;
    private int minHeight;
    /**
     * Integer.MAX_VALUE means no upper bound, and onMeasure relies on it to detect that no limit
     * was set.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Enables this layout's own drawing, which a FrameLayout otherwise skips.
        setWillNotDraw(false);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConstrainedFrameLayout, defStyle, 0);
            square = a.getBoolean(R.styleable.ConstrainedFrameLayout_constrainedFrameLayoutSquare, false);
            minWidth = a.getDimensionPixelSize(R.styleable.ConstrainedFrameLayout_constrainedFrameLayoutMinWidth, 0);
            minHeight = a.getDimensionPixelSize(R.styleable.ConstrainedFrameLayout_constrainedFrameLayoutMinHeight, 0);
            maxWidth = a.getDimensionPixelSize(R.styleable.ConstrainedFrameLayout_constrainedFrameLayoutMaxWidth, Integer.MAX_VALUE);
            maxHeight = a.getDimensionPixelSize(R.styleable.ConstrainedFrameLayout_constrainedFrameLayoutMaxHeight, Integer.MAX_VALUE);
            a.recycle();
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(-1, -1);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if ((width == -1) || (height == -1)) {
            return;
        }
        // With no square flag and no bounds, the normal measurement stands and no extra passes
        // run.
        if (!square && (maxWidth == Integer.MAX_VALUE) && (maxHeight == Integer.MAX_VALUE) && (minWidth <= 0) && (minHeight <= 0)) {
            return;
        }

        int newWidth = width;

        // Clamps width into the range [minWidth, maxWidth]. For example, with a measured width of
        // 500, max 400 and min 100, width is forced to exactly 400. The re-measure can change the
        // height, because children lay out again at the new width.
        newWidth = Math.max(Math.min(newWidth, maxWidth), minWidth);
        if (newWidth != width) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }

        // Height is clamped the same way, keeping the width spec from the previous step so that a
        // forced width survives.
        int newHeight = Math.max(Math.min(height, maxHeight), minHeight);
        if (newHeight != height) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            width = getMeasuredWidth();
            height = getMeasuredHeight();
        }

        if (square) {
            // Square mode shrinks to the smaller side, so 400x300 becomes 300x300; this can undo
            // an earlier minimum.
            int side = Math.min(width, height);
            if ((width != side) || (height != side)) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    public void setMaxHeight(int value) {
        // A new layout is requested only when the value actually changes.
        if (maxHeight != value) {
            maxHeight = value;
            requestLayout();
        }
    }

    public void setMaxWidth(int value) {
        if (maxWidth != value) {
            maxWidth = value;
            requestLayout();
        }
    }

    @Override
    public void setMinimumHeight(int value) {
        // Stores the value for the clamp in onMeasure, and also passes it to the view's own
        // minimum used by the superclass measurement.
        minHeight = value;
        super.setMinimumHeight(value);
    }

    @Override
    public void setMinimumWidth(int value) {
        minWidth = value;
        super.setMinimumWidth(value);
    }
}
