/*
 * Hosts a single SurfaceView and scales it to cover the whole container while keeping the
 * preview's aspect ratio, centering it and letting the excess on one axis extend past the edges.
 * setPreviewSize stores the size and requests a layout. onMeasure then derives the height from the
 * width and the size's long-to-short ratio, and onLayout positions the child. Until a size is set,
 * the child exactly fills the view.
 */
package com.seldezo.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.chat.Log2;

/** 
 * This view augments a SurfaceView by making it scale up as much as possible whilst keeping the aspect ratio.
 */
public class CameraSurfaceView extends ViewGroup {
	
    /**
     * Becomes true once a layout has used previewSize. From then on, onLayout refits the child
     * only when the frame changes.
     */
    private boolean layoutDone;
    private SurfaceView surfaceView;
    private Point previewSize;

    public CameraSurfaceView(Context context) {
        super(context);
        layoutDone = false;
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        layoutDone = false;
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        if ((changed || !layoutDone) && (getChildCount() > 0)) {
            View child = getChildAt(0);
            int actualWidth = (r - l);
            int actualHeight = (b - t);
            int previewWidth = actualWidth;
            int previewHeight = actualHeight;
            if (previewSize != null) {
            	layoutDone = true;
            	// The preview's y is used as the width and its x as the height.
            	previewWidth = previewSize.y;
            	previewHeight = previewSize.x;
            }
            if ((previewWidth <= 0) || (previewHeight <= 0)) {
            	child.layout(0, 0, 0, 0);
            }
            else if (actualWidth * previewHeight < actualHeight * previewWidth) {
            	int w = (actualHeight * previewWidth) / previewHeight;
            	int x0 = (actualWidth - w) / 2;
            	child.layout(x0, 0, (actualWidth + w) / 2, actualHeight);
            }
            else {
            	int h = (actualWidth * previewHeight) / previewWidth;
            	int y0 = (actualHeight - h) / 2;
            	child.layout(0, y0, actualWidth, (actualHeight + h) / 2);
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dimension starts from the parent's constraints. With a preview size, the height
        // becomes width times long side over short side: width 900 with 640x480 gives 1200.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (previewSize != null) {
            float ratio = 0;
            if (previewSize.x >= previewSize.y) {
                ratio = (float)previewSize.x / previewSize.y;
            } 
            else {
                ratio = (float)previewSize.y / previewSize.x;
            }
            height = (int)(width * ratio);
        }
        setMeasuredDimension(width, height);
    }
    
    public void setPreviewSize(Point previewSize) {
    	// A null size is ignored and the earlier size is kept.
    	if (previewSize != null) {
    		this.previewSize = previewSize;
			Log2.logInfo("requestLayout: " + previewSize);
			requestLayout();
    	}
    }
    
    public final SurfaceView getSurfaceView() {
    	return surfaceView;
    }

}
