/*
 * Draws a white stroked circle over each camera-detected face scoring at least 50. Face rectangles
 * are mapped by faceMatrix into preview pixels and then shifted by offsets that center the preview
 * on the display.
 */
package com.seldezo.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.ibnux.banten.R;
import com.seldezo.ui.UiUtils;
import com.seldezo.ui.SeldezoBaseApplication;

public class FaceIndicatorView extends View {
   private Paint paint;
   private RectF faceRect;
   private Matrix faceMatrix;
   private Camera.Face[] faces;
   private int previewWidth;
   private int previewHeight;
   private int offsetX;
   private int offsetY;
   private boolean mirror;
   private int displayOrientation;

   public FaceIndicatorView(Context context) {
      super(context);
      this.initPaint();
   }

   public FaceIndicatorView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initPaint();
   }

   public FaceIndicatorView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.initPaint();
   }

   private void initPaint() {
      this.faceRect = new RectF();
      this.faceMatrix = new Matrix();
      this.paint = new Paint();
      this.paint.setStyle(Paint.Style.STROKE);
      this.paint.setColor(-1);
      this.paint.setAntiAlias(true);
      this.paint.setStrokeWidth(UiUtils.getDimension(R.dimen.touch_indicator_stroke_width));
   }

   public void setFaces(Camera.Face[] faces) {
      this.faces = faces;
      this.invalidate();
   }

   public void setMirror(boolean mirror) {
      this.mirror = mirror;
   }

   public void setDisplayOrientation(int orientation) {
      this.displayOrientation = orientation;
      this.invalidate();
   }

   /**
    * Example: with a display height of 2400 and a preview height of 2000, offsetY is (2400 - 2000)
    * / 2 = 200.
    */
   public void setPreviewViewHeight(int previewHeight) {
      this.previewHeight = previewHeight;
      this.offsetY = (SeldezoBaseApplication.getInstance().getDisplayMetrics().heightPixels - this.previewHeight) / 2;
   }

   public void setPreviewViewWidth(int previewWidth) {
      this.previewWidth = previewWidth;
      this.offsetX = (SeldezoBaseApplication.getInstance().getDisplayMetrics().widthPixels - this.previewWidth) / 2;
   }

   @Override
   protected final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      // The circle radius is half the width of the mapped rectangle.
      if (this.faces != null && this.faces.length > 0) {
         canvas.save();

         for (Camera.Face face : this.faces) {
            if (face.score >= 50) {
               this.faceRect.set(face.rect);
               this.faceMatrix.mapRect(this.faceRect);
               canvas.drawCircle(this.offsetX + this.faceRect.centerX(), this.offsetY + this.faceRect.centerY(), this.faceRect.width() / 2.0F, this.paint);
            }
         }

         canvas.restore();
      }

   }

   @Override
   public void setVisibility(int visibility) {
      // The matrix is rebuilt only on the change to visible. Mirror, orientation and preview size
      // must therefore be set before showing the view; later changes apply only after it is hidden
      // and shown again. Example: with width 1000, height 2000, no mirror and rotation 0, face
      // point (0,0) maps to (500,1000), and (1000,-1000) maps to (1000,0).
      if (visibility == 0 && visibility != this.getVisibility()) {
         // Maps camera face coordinates (-1000..1000) onto the preview view
         this.faceMatrix.setScale(this.mirror ? -1.0F : 1.0F, 1.0F);
         this.faceMatrix.postRotate(this.displayOrientation);
         this.faceMatrix.postScale(this.previewWidth / 2000.0F, this.previewHeight / 2000.0F);
         this.faceMatrix.postTranslate(this.previewWidth / 2.0F, this.previewHeight / 2.0F);
      }

      super.setVisibility(visibility);
   }
}
