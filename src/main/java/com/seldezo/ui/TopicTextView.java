/*
 * A text view that paints its own rounded "chip" behind the text: a filled rounded rectangle in
 * the background colour, an optional 1dp border, and then the normal view drawing on top. The
 * corner radius, background colour and text colour come from the TopicTextView styleable at
 * indexes 1, 0 and 2. Without attributes they default to a radius of -1 and black.
 */
package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.ibnux.banten.R;

public class TopicTextView extends TextViewUpperCase {
    private int backgroundColor;
    private int borderColor;
    private int cornerRadius;

    public TopicTextView(Context context) {
        super(context);
        cornerRadius = -1;
        backgroundColor = Color.BLACK;
        initAttributes(context, null, 0);
    }

    public TopicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cornerRadius = -1;
        backgroundColor = Color.BLACK;
        initAttributes(context, attrs, 0);
    }

    public TopicTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerRadius = -1;
        backgroundColor = Color.BLACK;
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Clears the will-not-draw flag so that the overridden draw paints the chip.
        setWillNotDraw(false);
        setWillNotCacheDrawing(false);

        if (attrs == null) {
            return;
        }

        // The constructors set the defaults first, so a missing attribute keeps the same radius
        // and colour as a view built without attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopicTextView, defStyleAttr, 0);
        if (a == null) {
            return;
        }

        cornerRadius = a.getDimensionPixelSize(1, -1);
        backgroundColor = a.getColor(0, Color.BLACK);
        int textColor = a.getColor(2, Color.WHITE);
        setTextColor(textColor);
        a.recycle();
    }

    public void setBorderColor(int color) {
        if (borderColor == color) {
            return;
        }
        borderColor = color;
        invalidate();
    }

    @Override
    public final void draw(Canvas canvas) {
        // A new Paint and RectF are made on each draw; the rectangle covers the full view bounds.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(backgroundColor);
        paint.setStyle(Paint.Style.FILL);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        int cr = cornerRadius;
        canvas.drawRoundRect(rect, cr, cr, paint);

        // A border colour of 0 means no border; this is also the initial value, since the field is
        // never set in the constructors.
        if (borderColor != 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(borderColor);
            float borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            paint.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so insetting by half its width keeps the whole
            // border inside the view. At density 2 the border is 2px wide and the inset is 1px.
            borderWidth /= 2;
            rect.inset(borderWidth, borderWidth);
            canvas.drawRoundRect(rect, cr, cr, paint);
        }

        // super.draw runs last, so the view's own background drawable, if any, and the text are
        // painted over the chip.
        super.draw(canvas);
    }
}
