package com.seldezo.ui.camera.cropping;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a picture with a crop window over it. Unlocked, the window's corners and edges are dragged;
 * locked, the window keeps its place and shape and the picture is dragged under it. The part of
 * the picture inside the window is the result.
 */
public class CropImageView extends ImageView {
    public enum Guidelines { OFF, ON_TOUCH, ON }

    public enum ScaleType { FIT_CENTER, CENTER_INSIDE }

    public enum CropShape { RECTANGLE, OVAL }

    private final CropGeometry geometry = new CropGeometry();
    private final CropImageOptions options = new CropImageOptions();
    private final Matrix imageMatrix = new Matrix();
    private final RectF imageRect = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private Bitmap bitmap;
    private int rotation;
    private float zoom = 1f;
    private float panX;
    private float panY;
    private int aspectX;
    private int aspectY;
    private boolean locked;
    private Guidelines guidelines = Guidelines.ON_TOUCH;
    private float snapRadius;
    private CropHandle handle;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ImageView.ScaleType.MATRIX);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x99000000);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        rotation = 0;
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        super.setImageBitmap(bm);
        layoutImage(true);
    }

    public void clearImage() {
        setImageBitmap(null);
    }

    public boolean hasImage() {
        return bitmap != null;
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        layoutImage(true);
    }

    public void setMinCropResultSize(int width, int height) {
        options.minCropResultWidth = width;
        options.minCropResultHeight = height;
        geometry.applyOptions(options);
    }

    public void setMaxCropResultSize(int width, int height) {
        options.maxCropResultWidth = width;
        options.maxCropResultHeight = height;
        geometry.applyOptions(options);
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSnapRadius(float radius) {
        snapRadius = radius;
    }

    // The picture is always fitted inside the view; the other type is accepted for callers.
    public void setScaleType(ScaleType scaleType) {
        layoutImage(false);
    }

    public void rotateImage(int degrees) {
        rotation = ((rotation + degrees) % 360 + 360) % 360;
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        layoutImage(true);
    }

    /** Zooms the picture about the window's centre; it never gets smaller than fitted. */
    public void zoomBy(float factor) {
        zoom = Math.max(1f, Math.min(8f, zoom * factor));
        layoutImage(false);
    }

    public void moveCropWindow(float dx, float dy) {
        RectF rect = new RectF(geometry.copyCropRect());
        dx = Math.max(imageRect.left - rect.left, Math.min(imageRect.right - rect.right, dx));
        dy = Math.max(imageRect.top - rect.top, Math.min(imageRect.bottom - rect.bottom, dy));
        rect.offset(dx, dy);
        setCropRect(rect);
    }

    public void resizeCropWidth(float delta) {
        resizeCrop(delta, aspectY > 0 ? delta * aspectY / aspectX : 0f);
    }

    public void resizeCropHeight(float delta) {
        resizeCrop(aspectX > 0 ? delta * aspectX / aspectY : 0f, delta);
    }

    /** The picture inside the window, in picture pixels, within the result size limits. */
    public Bitmap getCroppedImage() {
        return bitmap == null ? null : crop(bitmap, geometry.copyCropRect(), imageRect);
    }

    /**
     * Crops another picture of this view's shape: with the window where it is once the view is
     * laid out, else the largest centred window of the aspect ratio.
     */
    public Bitmap cropImage(Bitmap image, CropImageView view) {
        if (image == null) {
            return null;
        }
        if (view.getWidth() > 0 && view.getHeight() > 0 && !view.imageRect.isEmpty()) {
            return crop(image, view.geometry.copyCropRect(), view.imageRect);
        }
        RectF whole = new RectF(0, 0, image.getWidth(), image.getHeight());
        return crop(image, centredWindow(whole, view.aspectX, view.aspectY), whole);
    }

    /** Called by the overlay listener when the window changes; redraws it. */
    public static void onCropWindowChanged(CropImageView view, boolean inProgress) {
        view.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) {
            return;
        }
        RectF rect = geometry.copyCropRect();
        float w = getWidth();
        float h = getHeight();
        canvas.drawRect(0, 0, w, rect.top, shadePaint);
        canvas.drawRect(0, rect.bottom, w, h, shadePaint);
        canvas.drawRect(0, rect.top, rect.left, rect.bottom, shadePaint);
        canvas.drawRect(rect.right, rect.top, w, rect.bottom, shadePaint);
        canvas.drawRect(rect, borderPaint);
        if (guidelines == Guidelines.ON || (guidelines == Guidelines.ON_TOUCH && handle != null)) {
            for (int i = 1; i < 3; i++) {
                float x = rect.left + rect.width() * i / 3f;
                float y = rect.top + rect.height() * i / 3f;
                canvas.drawLine(x, rect.top, x, rect.bottom, borderPaint);
                canvas.drawLine(rect.left, y, rect.right, y, borderPaint);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || bitmap == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float radius = Math.max(snapRadius, 24f * getResources().getDisplayMetrics().density);
                handle = locked ? null : geometry.hitTest(x, y, radius, CropShape.RECTANGLE);
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (handle != null) {
                    handle.move(x, y, imageRect, snapRadius, aspectX > 0 && aspectY > 0 ? (float) aspectX / aspectY : 0f);
                } else if (locked) {
                    // The picture moves under the window but keeps covering it.
                    panX += x - lastX;
                    panY += y - lastY;
                    layoutImage(false);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handle = null;
                invalidate();
                return true;
        }
        return false;
    }

    private void resizeCrop(float dw, float dh) {
        RectF rect = new RectF(geometry.copyCropRect());
        float width = Math.max(geometry.getMinCropWidth(), Math.min(geometry.getMaxCropWidth(), rect.width() + dw));
        float height = Math.max(geometry.getMinCropHeight(), Math.min(geometry.getMaxCropHeight(), rect.height() + dh));
        rect.set(rect.centerX() - width / 2, rect.centerY() - height / 2, rect.centerX() + width / 2, rect.centerY() + height / 2);
        rect.intersect(imageRect);
        setCropRect(rect);
    }

    private void setCropRect(RectF rect) {
        geometry.setCropRect(rect);
        invalidate();
    }

    // Fits the (rotated) picture into the view, applies zoom and pan, and with resetWindow puts
    // the largest window of the aspect ratio in the middle.
    private void layoutImage(boolean resetWindow) {
        int vw = getWidth();
        int vh = getHeight();
        if (bitmap == null || vw == 0 || vh == 0) {
            imageRect.setEmpty();
            return;
        }
        boolean turned = rotation % 180 != 0;
        float bw = turned ? bitmap.getHeight() : bitmap.getWidth();
        float bh = turned ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.min(vw / bw, vh / bh) * zoom;
        RectF window = geometry.copyCropRect();
        float cx = resetWindow || window.isEmpty() ? vw / 2f : window.centerX();
        float cy = resetWindow || window.isEmpty() ? vh / 2f : window.centerY();
        imageMatrix.reset();
        imageMatrix.postRotate(rotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        RectF rotated = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        imageMatrix.mapRect(rotated);
        imageMatrix.postTranslate(-rotated.left, -rotated.top);
        imageMatrix.postScale(scale, scale);
        float left = (vw - bw * scale) / 2f + panX;
        float top = (vh - bh * scale) / 2f + panY;
        if (!resetWindow && !window.isEmpty()) {
            // Keeps the window covered by the picture.
            left = Math.min(Math.max(left, window.right - bw * scale), Math.min(window.left, vw));
            top = Math.min(Math.max(top, window.bottom - bh * scale), Math.min(window.top, vh));
        }
        panX = left - (vw - bw * scale) / 2f;
        panY = top - (vh - bh * scale) / 2f;
        imageMatrix.postTranslate(left, top);
        setImageMatrix(imageMatrix);
        imageRect.set(left, top, left + bw * scale, top + bh * scale);
        geometry.setImageBounds(imageRect.width(), imageRect.height(), bw / imageRect.width(), bh / imageRect.height());
        geometry.applyOptions(options);
        if (resetWindow || window.isEmpty()) {
            RectF fresh = centredWindow(imageRect, aspectX, aspectY);
            fresh.offset(cx - fresh.centerX(), cy - fresh.centerY());
            setCropRect(fresh);
        } else {
            window.intersect(imageRect);
            setCropRect(new RectF(window));
        }
    }

    // The largest window of the aspect ratio (any shape without one) in the middle of bounds.
    private static RectF centredWindow(RectF bounds, int aspectX, int aspectY) {
        float width = bounds.width();
        float height = bounds.height();
        if (aspectX > 0 && aspectY > 0) {
            float ratio = (float) aspectX / aspectY;
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        return new RectF(bounds.centerX() - width / 2, bounds.centerY() - height / 2, bounds.centerX() + width / 2, bounds.centerY() + height / 2);
    }

    // Maps the window from the shown picture area to the picture and cuts it out, turned as shown
    // and scaled into the result limits.
    private Bitmap crop(Bitmap source, RectF window, RectF shown) {
        boolean turned = rotation % 180 != 0 && source == bitmap;
        float bw = turned ? source.getHeight() : source.getWidth();
        float bh = turned ? source.getWidth() : source.getHeight();
        float sx = bw / shown.width();
        float sy = bh / shown.height();
        RectF area = new RectF((window.left - shown.left) * sx, (window.top - shown.top) * sy,
                (window.right - shown.left) * sx, (window.bottom - shown.top) * sy);
        Matrix turn = new Matrix();
        int degrees = source == bitmap ? rotation : 0;
        turn.postRotate(degrees);
        Bitmap upright = degrees == 0 ? source : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), turn, true);
        int x = Math.max(0, Math.round(area.left));
        int y = Math.max(0, Math.round(area.top));
        int w = Math.min(upright.getWidth() - x, Math.round(area.width()));
        int h = Math.min(upright.getHeight() - y, Math.round(area.height()));
        if (w <= 0 || h <= 0) {
            return null;
        }
        float down = Math.min(1f, Math.min(options.maxCropResultWidth / w, options.maxCropResultHeight / h));
        float up = Math.max(1f, Math.max(options.minCropResultWidth / w, options.minCropResultHeight / h));
        float factor = down < 1f ? down : up;
        Matrix size = new Matrix();
        size.postScale(factor, factor);
        return Bitmap.createBitmap(upright, x, y, w, h, size, true);
    }
}
