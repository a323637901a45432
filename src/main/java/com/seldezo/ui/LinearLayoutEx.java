/*
 * A LinearLayout that paints optional corner images and a top strip over its children, caps its
 * measured width, and reports attach, size, layout and on-screen events to listeners. When it sits
 * directly in a ListViewEx, is attached and has a visibility listener, it registers as that list's
 * scroll observer. Each draw then either retries that registration or re-checks whether the row's
 * vertical center lies inside the list on screen. The listener is told only when the row comes
 * into view. Detaching unregisters the view and drops its touch, attach-independent size, layout
 * and visibility listeners, so they must be set again after reattaching.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

import com.ibnux.banten.R;
import androidx.annotation.Nullable;
import view.events.AttachListener;
import view.events.LayoutListener;
import view.events.SizeListener;
import view.events.VisibilityListener;
import view.events.ViewEventRegistry;

public class LinearLayoutEx extends LinearLayout implements ViewEventRegistry {
	/**
	 * True between onAttachedToWindow and onDetachedFromWindow; together with a visibility
	 * listener it decides whether the view should observe its list's scrolling.
	 */
	private boolean attached;
    /**
     * Whether this view is currently a scroll observer of its ListViewEx parent; it only changes
     * when the parent really is a ListViewEx.
     */
    private boolean registered;
    /**
     * Last result of checkVisibility; the listener fires only on a change from false to true, so
     * resetting this lets the next appearance notify again.
     */
    private boolean onScreen;

    @Nullable
	private Drawable topForegroundDrawable;
	/**
	 * Strip height in pixels; the strip is drawn only when this is above zero and the drawable is
	 * set.
	 */
	private int topForegroundHeight;
    private Drawable topLeftDrawable;
    /**
     * Length in pixels that the longer side of the corner image is scaled to; zero keeps the
     * intrinsic size. The same holds for the other two sizes.
     */
    private float topLeftSize;
    private float topLeftPadding = 0.0f;
    private Drawable topRightDrawable;
    private float topRightSize;
    private float topRightPadding = 0.0f;
    private Drawable bottomLeftDrawable;
    private float bottomLeftSize;
    private float bottomLeftPadding = 0.0f;
    /**
     * Width cap in pixels applied in onMeasure; -1 or any value not above zero disables it.
     */
    protected int maxWidth = -1;
    
    /**
     * Gets the first look at every touch event; a true result consumes it before the children see
     * it.
     */
    private View.OnTouchListener touchListener;

    /**
     * Non-null only while a listener is set; onSizeChanged-style callbacks aside, its presence
     * gates scroll registration and visibility checks.
     */
    private WeakReference<VisibilityListener> visibilityEvents;
    private VisibilityListener visibilityListener;
    /**
     * Held weakly, so a listener with no other owner can be collected and attach events then stop
     * silently.
     */
    private WeakReference<AttachListener> attachEvents;
    private SizeListener sizeEvents;
    private LayoutListener layoutEvents;

    public LinearLayoutEx(Context context) {
        super(context);
    }

    /**
     * Wanted state is attached plus a visibility listener; the parent is touched only when that
     * differs from the current state. With a parent that is not a ListViewEx nothing changes, so
     * draw() keeps retrying on every frame.
     */
    private void updateParentRegistration() {
        boolean attached = this.attached && visibilityEvents != null;
        if (attached != registered) {
            ViewParent p = getParent();
            if (p instanceof ListViewEx) {
                registered = attached;
                if (registered) {
                    ((ListViewEx) p).addScrollObserver(this);
                    // Checking at once lets a row that is already in view report without waiting
                    // for a scroll.
                    checkVisibility();
                } else {
                    ((ListViewEx) p).removeScrollObserver(this);
                }
            }
        }
    }

    // position: 1 - top left, 2 - top right, 3 - bottom left, 4 - bottom right
    private void drawCorner(Drawable d, int position, Canvas canvas, float padding, float max) {
        if (d == null) {
            return;
        }

        // A drawable with no intrinsic size, such as a plain color, cannot be placed in a corner,
        // so it is stretched over the whole canvas instead.
        int dw = d.getIntrinsicWidth();
        int dh = d.getIntrinsicHeight();
        if ((dw <= 0) || (dh <= 0)) {
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            return;
        }

        float w = dw;
        float h = dh;
        // Scaling keeps the aspect ratio and fits the longer side to max: a 40x20 image with max
        // 30 gives m = 40, w = 30, h = 15.
        if (max > 0.0f) {
            float m = Math.max(dw, dh);
            w = w * max / m;
            h = h * max / m;
        }

        // Saving and restoring around the translate makes the next corner and later drawing start
        // from the original origin again.
        canvas.save();
        // Each case moves the origin so the image's box sits padding pixels in from the chosen
        // corner; position 2 on a 200-wide canvas with w = 30 and padding 4 translates x to 166.
        // Any other position value leaves the origin unpadded at the top left.
        switch (position) {
            case 1: {
                canvas.translate(padding, padding);
                break;
            }
            case 2: {
                canvas.translate(canvas.getWidth() - w - padding, padding);
                break;
            }
            case 3: {
                canvas.translate(padding, canvas.getHeight() - h - padding);
                break;
            }
            case 4: {
                canvas.translate(canvas.getWidth() - w - padding, canvas.getHeight() - h - padding);
                break;
            }
        }

        // Bitmaps are drawn straight from source to destination rectangle with a filtering,
        // dithering paint so the scaling is smoothed; other drawables are bounded to the scaled
        // size and draw themselves.
        Bitmap b = null;
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable)d;
            b = bd.getBitmap();
        }
        if (b == null) {
            d.setBounds(0, 0, (int)w, (int)h);
            d.draw(canvas);
        } else {
            Paint paint = new Paint();
            paint.setFilterBitmap(true);
            paint.setDither(true);
            paint.setAntiAlias(true);
            Rect src = new Rect(0, 0, dw, dh);
            RectF dest = new RectF(0, 0, w, h);
		    canvas.drawBitmap(b, src , dest, paint);
        }
		canvas.restore();
	}

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Without attributes every decoration stays unset and maxWidth keeps -1.
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearLayoutEx, defStyle, 0);
        topLeftDrawable = a.getDrawable(R.styleable.LinearLayoutEx_linearLayoutExTopLeft);
        topRightDrawable = a.getDrawable(R.styleable.LinearLayoutEx_linearLayoutExTopRight);
        bottomLeftDrawable = a.getDrawable(R.styleable.LinearLayoutEx_linearLayoutExBottomLeft);
        topLeftSize = a.getDimension(R.styleable.LinearLayoutEx_linearLayoutExTopLeftSize, 0.0f);
        topRightSize = a.getDimension(R.styleable.LinearLayoutEx_linearLayoutExTopRightSize, 0.0f);
        bottomLeftSize = a.getDimension(R.styleable.LinearLayoutEx_linearLayoutExBottomLeftSize, 0.0f);
        topLeftPadding = a.getDimension(R.styleable.LinearLayoutEx_linearLayoutExTopLeftPadding, 0.0f);
        topRightPadding = a.getDimension(R.styleable.LinearLayoutEx_linearLayoutExTopRightPadding, 0.0f);
        bottomLeftPadding = a.getDimension(R.styleable.LinearLayoutEx_linearLayoutExBottomLeftPadding, 0.0f);
        maxWidth = a.getDimensionPixelSize(R.styleable.LinearLayoutEx_linearLayoutExMaxWidth, -1);
		topForegroundDrawable = a.getDrawable(R.styleable.LinearLayoutEx_linearLayoutExTopForegroundDrawable);
		topForegroundHeight = a.getDimensionPixelSize(R.styleable.LinearLayoutEx_linearLayoutExTopForegroundHeight, 0);
        a.recycle();

        // Turning off the will-not-draw flag puts the view on the full draw path whenever at least
        // one decoration is configured.
        if (
            (topLeftDrawable != null) ||
            (topRightDrawable != null) ||
            (bottomLeftDrawable != null) ||
			((topForegroundDrawable != null) && (topForegroundHeight > 0))) {
            setWillNotDraw(false);
        }
    }

    /**
     * Walks the subtree depth first, setting each descendant's enabled state; the view passed in
     * is not changed itself.
     */
    private void setChildrenEnabled(View v, boolean value) {
        if (!(v instanceof ViewGroup)) {
            return;
        }

        for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
            View c = ((ViewGroup)v).getChildAt(i);
            c.setEnabled(value);
            if (!(c instanceof FrameLayoutEx)) {
                // A FrameLayoutEx child manages its own children
                setChildrenEnabled(c, value);
            }
        }
    }

    /**
     * Visible means the row's vertical center on screen lies between the list's top and bottom,
     * both inclusive. A list that is not VISIBLE, a list of zero height, or a row under two pixels
     * tall (center 0) counts as not visible. Example: list at y = 100 with height 500 and a
     * 100-tall row at y = 560 gives center 610, past 600, so not visible.
     */
    public final void checkVisibility() {
        if (visibilityEvents != null) {
            ViewParent p = getParent();
            if (p instanceof ListViewEx) {
                boolean visible = false;
                if (((ListViewEx)p).getVisibility() == View.VISIBLE) {
                    int[] packLocation = new int[2];
                    int[] listLocation = new int[2];
                    getLocationOnScreen(packLocation);
                    ((View)p).getLocationOnScreen(listLocation);
                    int listHeight = ((View)p).getHeight();
                    int packCenter = getHeight() / 2;
                    if ((listHeight > 0) && (packCenter > 0)) {
                        if (((listHeight + listLocation[1]) >= (packLocation[1] + packCenter)) &&
                            ((packLocation[1] + packCenter) >= listLocation[1])) {
                            visible = true;
                        }
                    }
                }
                // Becoming invisible only clears onScreen; the listener hears about appearances
                // alone.
                if (onScreen != visible) {
                    onScreen = visible;
                    if (onScreen) {
                        VisibilityListener l = visibilityEvents.get();
                        if (l != null) {
                            l.onVisibilityChanged(this);
                        }
                    }
                }
            }
        }
    }

	@Override
	protected final void dispatchDraw(Canvas canvas) {
        try {
            super.dispatchDraw(canvas);
        } catch (Throwable ex) {
        }
        // Overlays are painted after the children so they appear above them, in the order top
        // left, top right, bottom left, then the strip.
        drawCorner(topLeftDrawable, 1, canvas, topLeftPadding, topLeftSize);
        drawCorner(topRightDrawable, 2, canvas, topRightPadding, topRightSize);
        drawCorner(bottomLeftDrawable, 3, canvas, bottomLeftPadding, bottomLeftSize);
		if ((topForegroundHeight > 0) && (topForegroundDrawable != null)) {
			// The strip spans the full width from the top edge.
			topForegroundDrawable.setBounds(0, 0, getWidth(), topForegroundHeight);
			topForegroundDrawable.draw(canvas);
		}
	}

	@Override
	protected final void dispatchSetPressed(boolean pressed) {
		// Pressed state reaches only children that opted to duplicate their parent's state; super
		// is not called, so other children keep their own state.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.isDuplicateParentStateEnabled()) {
				child.setPressed(pressed);
			}
		}
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            if (touchListener.onTouch(this, ev)) {
                return true;
            }
        }
        try {
            return super.dispatchTouchEvent(ev);
        } catch (Throwable ex) {
            return false;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        // Until registration succeeds, every frame retries it; once registered, scroll-driven
        // redraws re-check visibility.
        super.draw(canvas);
        if (!registered) {
            updateParentRegistration();
        } else {
            checkVisibility();
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Resetting here lets the first check after attaching notify, even if the row was on
        // screen before it was detached.
        onScreen = false;
        updateParentRegistration();
        if (attachEvents != null) {
            AttachListener l = attachEvents.get();
            if (l != null) {
                l.onViewAttached(this);
            }
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        updateParentRegistration();
        onScreen = false;

        touchListener = null;

        if (attachEvents != null) {
            AttachListener l = attachEvents.get();
            if (l != null) {
                l.onViewDetached(this);
            }
        }
        // Listeners are dropped after the detach callback, so owners must set them again whenever
        // the view is attached anew.
        sizeEvents = null;
        layoutEvents = null;
        visibilityEvents = null;
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (layoutEvents == null) {
            return;
        }
        // The listener receives the bounds relative to the parent after the children have been
        // laid out.
        layoutEvents.onLayoutChanged(this, l, t, r, b);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the size is lowered and the mode kept: a 1080 EXACTLY spec with maxWidth 600
        // becomes 600 EXACTLY; a spec already within the cap is left alone.
        if ((maxWidth > 0) && (View.MeasureSpec.getSize(widthMeasureSpec) > maxWidth)) {
            int curMode = View.MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, curMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeEvents == null) {
            return;
        }
        sizeEvents.onSizeChanged(this, w, h);
    }

    public void setBottomLeftDrawable(Drawable value) {
        bottomLeftDrawable = value;
        invalidate();
    }

    public void setBottomLeftPadding(float value) {
        bottomLeftPadding = value;
        invalidate();
    }

	@Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The enabled state cascades through all descendants, stopping below any FrameLayoutEx.
        setChildrenEnabled(this, enabled);
    }

    public void setTopLeftDrawable(Drawable value) {
        topLeftDrawable = value;
        invalidate();
    }

    public void setTopLeftPadding(float value) {
        topLeftPadding = value;
        invalidate();
    }

    public void setTopRightDrawable(Drawable value) {
        topRightDrawable = value;
        invalidate();
    }

    public void setTopRightPadding(float value) {
        topRightPadding = value;
        invalidate();
    }

    public LinearLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public LinearLayoutEx(Context context, AttributeSet attrs, int defStyle) {
        // defStyle reaches only attribute reading; the superclass gets the two-argument
        // constructor.
        super(context, attrs);
        readAttributes(context, attrs, defStyle);
    }

    @Override
    public void setVisibilityEvents(@Nullable VisibilityListener value) {
        // The view also holds it: the adapter's row listeners have no other owner, and a weak
        // reference alone lost them at the next garbage collection.
        visibilityEvents = value != null ? new WeakReference<VisibilityListener>(value) : null;
        visibilityListener = value;
        // Clearing onScreen lets a newly set listener hear about the row the next time it is seen.
        // Drawing is switched on because draw() drives registration and visibility checks; passing
        // null makes updateParentRegistration unregister.
        onScreen = false;
        if (value != null) {
            setWillNotDraw(false);
        }
        updateParentRegistration();
    }

    @Override
    public void setAttachEvents(@Nullable AttachListener value) {
        this.attachEvents = value != null ? new WeakReference<AttachListener>(value) : null;
    }

    @Override
    public void setSizeEvents(@Nullable SizeListener value) {
        this.sizeEvents = value;
    }

    @Override
    public void setLayoutEvents(@Nullable LayoutListener value) {
        this.layoutEvents = value;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    public void setDispatchTouchEventListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

}
