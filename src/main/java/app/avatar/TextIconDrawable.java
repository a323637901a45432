/*
 * Draws an avatar tile into a rectangle or oval: an optional background fill, an optional named
 * icon from Icons.cache scaled to fit, and an optional text line sized from the smaller side and
 * centred. Setters only store state in fields. Paints are built lazily on the first draw, and
 * setters that affect the icon drop the cached drawable so the next draw fetches it again. draw
 * passes the bounds to drawContent. Callers may also call drawContent directly with an offset and
 * with a flag that forces the icon to be fetched on every call.
 */
package app.avatar;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import app.icons.Icons;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class TextIconDrawable extends Drawable
{
    private TextPaint textPaint;
    private Paint paint;
    private Drawable cachedDrawable;
    private int textColor;
    private boolean circle;
    private int backgroundColor;
    private int alpha;
    private Typeface typeface;
    private int style;
    /**
     * Side length the cached icon was fetched for: 0 means not fetched yet, and -1 means the last
     * fetch returned null. The -1 marker blocks retries until setIconName or setTextColor resets
     * it.
     */
    private int cachedSize;
    private String iconName;
    private CharSequence text;
    private ColorFilter colorFilter;

    public TextIconDrawable()
    {
        // textPaint is still null here, so only the alpha field is set to fully opaque.
        setAlpha(255);
    }


    // Applies the style, faking bold and italic where the typeface does not provide them
    private static void applyTypeface(@Nullable TextPaint tp, Typeface face, int style) {
        if (tp == null) {
            return;
        }

        if (style > 0) {
            Typeface actual;
            if (face == null) {
                actual = Typeface.defaultFromStyle(style);
            } else {
                actual = Typeface.create(face, style);
            }

            tp.setTypeface(actual);
            // Requested style bits that the resolved typeface lacks are simulated: BOLD_ITALIC
            // resolved to a bold-only face gives fake 2, so only the -0.25 skew is applied.
            int fake = style & ~(actual != null ? actual.getStyle() : 0);
            tp.setFakeBoldText((fake & Typeface.BOLD) != 0);
            tp.setTextSkewX((fake & Typeface.ITALIC) != 0 ? -0.25f : 0);
        } else {
            tp.setFakeBoldText(false);
            tp.setTextSkewX(0);
            tp.setTypeface(face);
        }
    }

    @Override
    public int getIntrinsicWidth()
    {
        // A zero intrinsic size leaves the drawn size entirely to the bounds the caller sets.
        return 0;
    }

    @Override
    public int getIntrinsicHeight()
    {
        return 0;
    }

    public void drawContent(@NonNull Canvas canvas, float x, float y, float right, float bottom, boolean translatePaint, int translationX, int translationY )
    {
        float w = right - x;
        float h = bottom - y;
        canvas.save();
        canvas.translate(x, y);
        // Everything drawn below, including the shifted icon and text, is clipped to the w by h
        // area.
        canvas.clipRect(0, 0, w, h);

        // Background color
        if( backgroundColor != 0)
        {
            // The background paint is created once; later colour changes reach it through
            // setBackgroundColor.
            if (paint == null)
            {
                paint = new Paint( Paint.ANTI_ALIAS_FLAG );
                paint.setDither(true);
                paint.setAntiAlias(true);
                
                if( paint != null )
                    paint.setColor(backgroundColor);
            }
            
            if( circle )
                canvas.drawOval(new RectF(0, 0, w, h), paint);
            else
                canvas.drawRect(0, 0, w, h, paint);
        }
        
        // Nothing more to draw in a degenerate area
        if( w <= 0.1f || h <= 0.1f )
        {
            canvas.restore();
            return;
        }

        // Offset the content by a percentage of the smaller side
        float minSize = Math.min( w, h );
        // Example: a 200 by 100 area with translationX 10 shifts the icon and text right by 10
        // pixels.
        canvas.translate(minSize * translationX / 100.0f, minSize * translationY / 100.0f);

        // Draw the named icon, if defined; a cached size of -1 marks an icon that could not be loaded
        if( iconName != null && cachedSize != -1)
        {
            int size;
            // With translatePaint set, size is 0 and the cache is dropped just below, so the icon
            // is fetched anew on every call.
            if (translatePaint)
            {
                size = 0;
            }
            else
            {
                size = (int) Math.min( w, h );
            }

            // If the smaller side differs from the one at the last fetch, the cached icon is
            // dropped and fetched again at the new size.
            boolean changed = size != cachedSize;
            if (translatePaint || changed)
            {
                cachedDrawable = null;
                cachedSize = 0;
            }

            if( cachedDrawable == null )
            {
                // Alpha and colour filter are applied only at fetch time, so the cached icon keeps
                // them until it is fetched again.
                cachedDrawable = Icons.cache.getDrawableNoCache( iconName, null, 0, textColor );
                if( cachedDrawable == null )
                {
                    cachedSize = -1;
                }
                else
                {
                    cachedSize = size;
                    cachedDrawable.setAlpha(alpha);
                    cachedDrawable.setColorFilter(colorFilter);
                }
            }

            if( cachedDrawable != null )
            {
                int intW = cachedDrawable.getIntrinsicWidth();
                int intH = cachedDrawable.getIntrinsicHeight();

                int rW, rH;
                // An icon that reports no intrinsic size is stretched over the whole area.
                if (intW < 1 || intH < 1)
                {
                    rW = (int) w;
                    rH = (int) h;
                }
                else
                {
                    // Fits the icon inside the area while keeping its aspect ratio: a 20 by 10
                    // icon in a 100 by 100 area scales by 5 to 100 by 50 and is moved 25 down to
                    // centre it.
                    float scale = Math.min( w / intW, h / intH );
                    rW = (int) (intW * scale);
                    rH = (int) (intH * scale);
                }

                canvas.save();
                canvas.translate((w - rW) / 2f, (h - rH) / 2f);

                cachedDrawable.setBounds( 0, 0, rW, rH );
                cachedDrawable.draw(canvas);

                canvas.restore();
            }
        }

        // Text overlay, if defined
        if (text != null)
        {
            // The text paint is configured once; later alpha, filter, colour and typeface changes
            // reach it through their setters.
            if (textPaint == null)
            {
                textPaint = new TextPaint( Paint.ANTI_ALIAS_FLAG );
                textPaint.setDither(true);
                textPaint.setAntiAlias(true);
                applyTypeface( textPaint, typeface, style );
                if (textPaint != null)
                {
                    textPaint.setColor(textColor);
                }

                if (textPaint != null)
                {
                    textPaint.setAlpha(alpha);
                }

                if (textPaint != null)
                {
                    textPaint.setColorFilter(colorFilter);
                }
            }

            // Reset to the reference size 10 on each draw, so the measurement below does not build
            // on the previous final size.
            textPaint.setTextSize(10f);

            // Scale the text size from a reference size of 10 to the smaller side
            float largestSize = Math.min(w, h) / 2.8f;
            float measureSize = textPaint.getTextSize() + textPaint.getFontMetrics().descent;

            // The size at 10 plus its descent is scaled by the smaller side divided by 2.8. For a
            // 140 by 140 area and a descent of 2.5 at size 10, measureSize is 12.5 and finalSize
            // is 62.5.
            float finalSize = measureSize * largestSize / textPaint.getTextSize();

            textPaint.setTextSize(finalSize);
            textPaint.setTextAlign(Paint.Align.CENTER);

            Rect bounds = new Rect();
            String textStr = text.toString();
            textPaint.getTextBounds(textStr, 0, textStr.length(), bounds);
            // Places the baseline so the middle of the glyph bounds sits at h/2: bounds from -40
            // to 0 in a 100 high area give a baseline at 70.
            float textY = h / 2 - (bounds.top + bounds.bottom) / 2f;

            canvas.drawText(textStr, 0, textStr.length(), w / 2, textY, textPaint);
        }

        canvas.restore();
    }

    @Override
    public void setAlpha(int value)
    {
        alpha = value;
        if (textPaint != null)
            textPaint.setAlpha(value);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        colorFilter = cf;
        if (textPaint != null)
            textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity()
    {
        // Reported as translucent because a zero background colour or the corners outside a circle
        // leave pixels undrawn.
        return PixelFormat.TRANSLUCENT;
    }
    
    @Override
    public int getAlpha()
    {
        return alpha;
    }

    public void setText(@Nullable CharSequence value)
    {
        text = value;
    }
    
    public void setBackgroundColor( int color )
    {
        // A colour of 0 turns the background fill off entirely.
        backgroundColor = color;
        if( paint != null )
            paint.setColor(backgroundColor);
    }
    
    public void setTextColor( int color )
    {
        textColor = color;
        if (textPaint != null)
        {
            textPaint.setColor(textColor);
        }
        // The icon is fetched with the text colour, so changing the colour drops the cached icon
        // and clears the failed-fetch marker.
        cachedDrawable = null;
        cachedSize = 0;
    }

    @Override
    public boolean isStateful()
    {
        return false;
    }
    

    public void setIconName(@Nullable String name )
    {
    	// Null and the empty string count as the same name. An unchanged name keeps the cached
    	// icon and any failed-fetch marker.
    	String currentName = iconName != null ? iconName : "";
        if( currentName.compareTo( name != null ? name : "" ) == 0 ) return;
    	
    	iconName = name;
    	cachedDrawable = null;
    	cachedSize = 0;
    }

    public void setTypeface(Typeface font )
    {
        typeface = font;
        // Text is always drawn bold after this call. If textPaint does not exist yet,
        // applyTypeface returns early and the style is applied when the paint is created.
        style = Typeface.BOLD;
        applyTypeface(textPaint, font, style);
    }

    public void setCircle(boolean value)
    {
        circle = value;
    }
    
    @Override
    public void draw(@NonNull Canvas canvas)
    {
        Rect bounds = getBounds();
        // Draws at the bounds with no offset, and the icon stays cached for each size.
        drawContent( canvas, bounds.left, bounds.top, bounds.right, bounds.bottom, false, 0, 0);
    }
}
