/*
 * Draws a white stroked circle, sized by the touch_indicator_radius dimension, at the last touch
 * point.
 */
package com.seldezo.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ibnux.banten.R;
import com.seldezo.ui.UiUtils;

public class TouchIndicatorView extends View {
   /**
    * Starts at -1,-1, so before any touch the circle is centered just outside the top-left corner.
    */
   private int touchX = -1;
   private int touchY = -1;
   private int radius = 0;
   private Paint paint;

   public TouchIndicatorView(Context context) {
      super(context);
      this.initPaint();
   }

   public TouchIndicatorView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initPaint();
   }

   public TouchIndicatorView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.initPaint();
   }

   private void initPaint() {
      this.radius = UiUtils.getDimensionPixelSize(R.dimen.touch_indicator_radius);
      this.paint = new Paint();
      this.paint.setStyle(Paint.Style.STROKE);
      this.paint.setColor(-1);
      this.paint.setAntiAlias(true);
      this.paint.setStrokeWidth(UiUtils.getDimension(R.dimen.touch_indicator_stroke_width));
   }

   @Override
   protected final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.drawCircle(this.touchX, this.touchY, this.radius, this.paint);
   }

   /**
    * Does not call invalidate, so the new position appears only after the view is redrawn.
    */
   public void setCoordinates(int x, int y) {
      this.touchX = x;
      this.touchY = y;
   }
}
