/*
 * Draws the layout's children into a reusable offscreen ARGB bitmap, then makes parts of it
 * transparent (rounded corners, the border strips and a circle or diamond caret notch) before
 * copying it onto the real canvas. Corners and caret are cut with a DST_IN paint and small helper
 * bitmaps, and the strips with a CLEAR paint. The constructors read the radius, border width,
 * shadow flag, caret style and caret gravity once. The offscreen bitmap persists between frames,
 * is rebuilt when the view size changes, and is released on detach. If there is nothing to shape,
 * or an allocation fails, plain drawing is used instead.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.annotation.NonNull;
import app.ui.AppGlobals;
import com.ibnux.banten.R;
import app.ui.Logger;

/**
 * A frame layout that draws its content with rounded corners, an optional border with a caret and an optional shadow.
 */
public class RoundedFrameLayout extends ConstrainedFrameLayout {
	
	/**
	 * Creates a new instance of the class.
	 * @param context Context.
	 */
	public RoundedFrameLayout(Context context) {
		super(context);
		readAttributes(context, null, 0);
	}
	
	/**
	 * Creates a new instance of the class based on attributes and style overrides.
	 * @param context Context.
	 * @param attrs Attributes.
	 */
	public RoundedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	/**
	 * Creates a new instance of the class based on attributes and style overrides.
	 * @param context Context.
	 * @param attrs Attributes.
	 * @param defStyle Style.
	 */
	public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}
	
	private int cornerRadius;
	private int borderWidth;
	private boolean shadowEnabled;
	private int caretStyle;
	private int caretGravity;
	
	/**
	 * Runs after the superclass constructor in every constructor. setWillNotDraw(false) makes the
	 * view group call draw, and the software layer keeps the bitmap compositing on the CPU. With
	 * no attributes every field stays 0, including caretGravity, so neither the TOP nor the BOTTOM
	 * gravity branches apply.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedFrameLayout, defStyle, 0);
			cornerRadius = a.getDimensionPixelSize(R.styleable.RoundedFrameLayout_roundedFrameLayoutCornerRadius, 0);
			borderWidth = a.getDimensionPixelSize(R.styleable.RoundedFrameLayout_roundedFrameLayoutBorderWidth, 0);
			shadowEnabled = a.getBoolean(R.styleable.RoundedFrameLayout_roundedFrameLayoutShadow, false);
			caretStyle = a.getInt(R.styleable.RoundedFrameLayout_roundedFrameLayoutCaretStyle, 0);
			caretGravity = a.getInt(R.styleable.RoundedFrameLayout_roundedFrameLayoutCaretGravity, Gravity.BOTTOM);
			a.recycle();
		}
	}
	
	@Override
	public final boolean isAlwaysDrawnWithCacheEnabled() {
		return false;
	}

	private Bitmap offscreenBitmap;

	@Override
	public final void draw(Canvas canvas) {
		final int width = getWidth();
		final int height = getHeight();

		// Whenever borderWidth is below 1 the first two clauses are true, so the test passes only
		// when both borderWidth and cornerRadius are below 1. In that case the content is drawn
		// untouched.
		if ((!shadowEnabled || borderWidth < 1)
			&& (caretStyle == 0 || borderWidth < 1)
			&& borderWidth < 1
			&& cornerRadius < 1) {
			super.draw(canvas);
			return;
		}

		// The working radius is one pixel larger than the attribute. For example, cornerRadius 8
		// gives r = 9 and an 18x18 corner bitmap.
		final int r = cornerRadius + 1;

		Bitmap o = offscreenBitmap;
		
		// A size change makes the cached bitmap unusable, so it is recycled and cleared here to
		// force a new allocation below.
		if (o != null && (width != o.getWidth() || height != o.getHeight())) {
			o.recycle();
			offscreenBitmap = o = null;
		}
		
		if (o == null || o.isRecycled()) {
			try {
				offscreenBitmap = o = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
			catch (Throwable e) {
				Logger logger = AppGlobals.getLogSink();
				logger.error("Failed to create temporary bitmap " + Integer.toString(width) + "x" + Integer.toString(height), e);
			}
		}

		// Allocation failed and was logged, so the content is drawn without shaping rather than
		// not at all.
		if (o == null || o.isRecycled()) {
			super.draw(canvas);
			return;
		}

		Bitmap b = null;
		// Corners are cut only when the view is wider and taller than twice the radius plus
		// border. For example, r = 9 and border 2 require more than 22 pixels in both directions.
		if (r > 1 && width > (r + borderWidth) * 2 && height > (r + borderWidth) * 2) {
			try {
				final int m = r * 2;
				b = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
			}
			catch (Throwable e) {
				Logger logger = AppGlobals.getLogSink();
				logger.error("Failed to create round corner bitmap " + Integer.toString(r * 2) + "x" + Integer.toString(r * 2), e);
			}			
		}
		Bitmap caret = null;
		// The caret bitmap is twice the border width square. It holds the notch shape that
		// drawCaret later splits into halves.
		if (caretStyle != 0 && borderWidth > 0 && width > r * 2 + borderWidth * 2 && height > r * 2 + borderWidth * 2) {
			try {
				final int m = borderWidth * 2;
				caret = Bitmap.createBitmap(m, m, Bitmap.Config.ARGB_8888);
			}
			catch (Throwable e) {
				Logger logger = AppGlobals.getLogSink();
				logger.error("Failed to create caret bitmap " + Integer.toString(r * 2) + "x" + Integer.toString(r * 2), e);
			}			
		}

		final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG);
		mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		// Clears whatever the previous frame left in the reused bitmap before the children draw
		// into it.
		o.eraseColor(0);
		Canvas offscreen = new Canvas(o);
		offscreen.drawPaint(mask);
		try {
			// If the children fail to draw, the method returns without drawing anything at all
			// this frame.
			super.draw(offscreen);
		} catch (Throwable ignored) {
			offscreen.setBitmap(null);
			return;
		}

		final Paint whiteDraw = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteDraw.setColor(0xffffffff);
		final Paint fade = new Paint(Paint.ANTI_ALIAS_FLAG);
		fade.setColor(0xffffffff);
		// DST_IN keeps the destination only where the source is opaque, so the transparent area
		// around each quarter circle clears that corner.
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		// The helper bitmap holds a filled circle of radius r. Each quarter of it is laid with
		// DST_IN into the matching corner, inset by borderWidth, so content outside the arc is
		// removed.
		if (b != null) {
			b.eraseColor(0);
			Canvas offscreenBorders = new Canvas(b);
			offscreenBorders.drawPaint(mask);
			final float rf = (float)r;
			offscreenBorders.drawCircle(rf, rf, rf, whiteDraw);
			offscreenBorders.setBitmap(null);
			Rect src = new Rect(0, 0, r, r);
			RectF dst = new RectF(borderWidth, borderWidth, borderWidth + r, borderWidth + r);
			offscreen.drawBitmap(b, src, dst, fade);
			src.set(r, 0, r * 2, r);
			dst.set(width - r - borderWidth, borderWidth, width - borderWidth, borderWidth + r);
			offscreen.drawBitmap(b, src, dst, fade);
			src.set(0, r, r, r * 2);
			dst.set(borderWidth, height - r - borderWidth, borderWidth + r, height - borderWidth);
			offscreen.drawBitmap(b, src, dst, fade);
			src.set(r, r, r * 2, r * 2);
			dst.set(width - r - borderWidth, height - r - borderWidth, width - borderWidth, height - borderWidth);
			offscreen.drawBitmap(b, src, dst, fade);
			b.recycle();
		}

		// border and caret
		if (borderWidth > 0) {
			if (caret != null) {
				// The caret sits near the horizontal middle, shifted by half the border. For
				// example, width 200 and border 6 give cx = 103. cy is the top edge (0) or the
				// bottom edge (height) depending on gravity.
				int cx = width / 2 + (borderWidth / 2);
				int cy = 0;
				if ((caretGravity & Gravity.TOP) == Gravity.TOP) {
					cy = 0;
				} else if ((caretGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
					cy = height;	
				}
				// The bitmap starts fully white, and the caret shape is then cleared out of it.
				// Under DST_IN the white keeps the content, and the cleared shape removes it, so
				// the shape becomes a notch.
				caret.eraseColor(0xffffffff);
				if (caretStyle == 1) {
					int w = borderWidth;
					int g = caretGravity;
					Canvas c = new Canvas(caret);
					c.drawCircle(w, w, w, mask);
					c.setBitmap(null);
					drawCaret(offscreen, caret, mask, fade, cx, cy, w, g, width, height);
				} else if (caretStyle == 2) {
					int w = borderWidth;
					int g = caretGravity;
					Canvas c = new Canvas(caret);
					Path p = new Path();
					p.moveTo(0, w);
					p.lineTo(w, 0);
					p.lineTo(w * 2, w);
					p.lineTo(w, w * 2);
					p.lineTo(0, w);
					p.close();
					c.drawPath(p, mask);
					c.setBitmap(null);
					drawCaret(offscreen, caret, mask, fade, cx, cy, w, g, width, height);
				}
				caret.recycle();
			} else {
				// Without a caret, the whole border strip on the gravity side is cleared across
				// the full width.
				if ((caretGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
					offscreen.drawRect(0, height - borderWidth, width, height, mask);
				} else {
					offscreen.drawRect(0, 0, width, borderWidth, mask);					
				}
			}
			// Clears the remaining three border strips. The gravity-side strip was already handled
			// by the caret or the full-width clear above.
			if ((caretGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
				offscreen.drawRect(0, 0, width, borderWidth, mask);
				offscreen.drawRect(0, borderWidth, borderWidth, height - borderWidth, mask);
				offscreen.drawRect(width - borderWidth, borderWidth, width, height - borderWidth, mask);
			} else {
				offscreen.drawRect(0, height - borderWidth, width, height, mask);
				offscreen.drawRect(0, borderWidth, borderWidth, height - borderWidth, mask);
				offscreen.drawRect(width - borderWidth, borderWidth, width, height - borderWidth, mask);
			}
		}

		offscreen.setBitmap(null);

		// Shadow
		if (shadowEnabled && borderWidth > 0) {
			final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Each ring darkens by the same alpha step. Border 4 gives step 8, so alphas run 8,
			// 16, 24, 32 over four rounded rectangles that shrink inward from an inset of (4*2)/3
			// = 2. The bottom edge is not raised by that inset. A border wider than 32 makes the
			// step 0.
			int state = 32 / borderWidth;
			final int off = (borderWidth * 2) / 3;
			int color = state;
			for (int i = 0; i < borderWidth; i++) {
				p.setColor(Color.argb(color, 0, 0, 0));
				color += state;
				canvas.drawRoundRect(new RectF(i + off, i + off, width - i - off, height - i), r + borderWidth - i - off, r + borderWidth - i - off, p);
			}
		}

		// Drawn after the shadow so the shaped content sits on top of it.
		canvas.drawBitmap(o, 0, 0, null);	
	}

	/**
	 * Splits the 2w-square caret bitmap into two w-wide columns. For TOP it uses the lower half,
	 * placed from cy down to w; for BOTTOM it uses the upper half, placed in the last w rows. The
	 * left source column lands on [center-0.5w, center+0.5w] and the right one on [center-1.5w,
	 * center-0.5w]. The border row is then cleared on both sides, leaving the gap for the caret.
	 */
	private void drawCaret(@NonNull Canvas offscreen, @NonNull Bitmap caret, @NonNull Paint mask, @NonNull Paint fade, int cx, int cy, int w, int g, int width, int height) {
		final float center = cx;
		final float left = center - w * 0.5f;
		final float right = center + w * 0.5f;
		final float farLeft = center - w * 1.5f;
		if ((g & Gravity.TOP) == Gravity.TOP) {
			Rect src = new Rect(0, w, w, w * 2);
			RectF dst = new RectF(left, cy, right, w);
			offscreen.drawBitmap(caret, src, dst, fade);
			src.set(w, w, w * 2, w * 2);
			dst.set(farLeft, cy, left, w);
			offscreen.drawBitmap(caret, src, dst, fade);
		} else if ((g & Gravity.BOTTOM) == Gravity.BOTTOM) {
			Rect src = new Rect(0, 0, w, w);
			RectF dst = new RectF(left, height - w, right, height);
			offscreen.drawBitmap(caret, src, dst, fade);
			src.set(w, 0, w * 2, w);
			dst.set(farLeft, height - w, left, height);
			offscreen.drawBitmap(caret, src, dst, fade);
		}

		// Border strips beside the caret follow the layout's own gravity and border width
		float topnudge = cy;
		float bottomnudge;
		// The strip height runs from cy to cy plus or minus borderWidth toward the inside of the
		// view. With neither gravity both bounds are 0, so no strip is cleared.
		if ((caretGravity & Gravity.TOP) == Gravity.TOP) {
			bottomnudge = cy + borderWidth;
		} else if ((caretGravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			bottomnudge = cy - borderWidth;
		} else {
			topnudge = 0;
			bottomnudge = 0;
		}

		offscreen.drawRect(0, topnudge, cx - borderWidth * 1.5f, bottomnudge, mask);
		offscreen.drawRect(borderWidth * 0.5f + cx, topnudge, width, bottomnudge, mask);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Releasing the bitmap here means the next draw after reattachment finds a null field and
		// allocates a new one.
		Bitmap o = offscreenBitmap;
		if (o != null) {
			o.recycle();
			offscreenBitmap = null;
		}
	}
}
