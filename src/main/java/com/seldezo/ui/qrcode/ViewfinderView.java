package com.seldezo.ui.qrcode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.google.zxing.ResultPoint;

import com.ibnux.banten.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder
 * rectangle and partial transparency outside it, as well as the laser scanner
 * animation and result points.
 */
public final class ViewfinderView extends View
{
	/**
	 * Alpha for points found since the last frame. Points from the previous frame are drawn at
	 * half this value.
	 */
	private static final int CURRENT_POINT_OPACITY = 0xA0;
	private static final int MAX_RESULT_POINTS = 10;
	private static final int POINT_SIZE = 12;

	/**
	 * The laser alpha advances one step per frame. At 80 ms per frame, a full pulse takes 8 × 80 =
	 * 640 ms.
	 */
	private static final int[] SCAN_ALPHAS = { 0, 64, 128, 192, 255, 192, 128, 64 };
	private static final long ANIMATION_DELAY = 80;

	private DisplayMetrics displayMetrics;

	private final Paint paint;
	private final int maskColor;

	private final int resultPointColor;
	private final int laserColor;

	private final int frameColor;
	private Rect frameRect;
	private float scaleFactor = 1.0f;
	private Point previewSize;
	private int laserAlphaIndex;

	/**
	 * Filled by another thread through addPossibleResultPoint. Every access to the list
	 * synchronizes on the list itself.
	 */
	private ArrayList possibleResultPoints;

	private ArrayList lastResultPoints;

	// This constructor is used when the class is built from an XML resource.
	public ViewfinderView(Context context, AttributeSet attributes)
	{
		super(context, attributes);

		// Initialize these once for performance rather than calling them every
		// time in onDraw().
		displayMetrics = context.getResources().getDisplayMetrics();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		frameColor = resources.getColor(R.color.viewfinder_frame);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		resultPointColor = resources.getColor(R.color.possible_result_points);
		laserAlphaIndex = 0;
		possibleResultPoints = new ArrayList(10);
		lastResultPoints = null;
		resources.getColor(R.color.result_view);
	}

	/**
	 * Adds a possible result point; when more than MAX_RESULT_POINTS are
	 * stored, the oldest ones are dropped.
	 *
	 * @param point found point
	 */
	public final void addPossibleResultPoint(ResultPoint point)
	{
		ArrayList points = possibleResultPoints;
		synchronized (points)
		{
			points.add(point);
			int size = points.size();
			// Once the list is over 10 entries, only the newest 5 are kept. With 11 points, size
			// becomes 11 - 5 = 6, and the first 6 are removed.
			if (size > MAX_RESULT_POINTS)
			{
				// trim it
				size -= MAX_RESULT_POINTS / 2;
				points.subList(0, size).clear();
			}
		}
	}

	@Override
	public final void onDraw(Canvas canvas)
	{
		Rect frame = frameRect;
		Point preview = previewSize;
		// Nothing is drawn until setFrameMetrics supplies both the frame and the preview size.
		// Returning here also skips the repaint scheduled at the end, so the animation does not
		// start on its own.
		if (frame == null || preview == null)
		{
			return;
		}

		// The preview is treated as portrait: the shorter side counts as the width, whatever the
		// preview's orientation.
		int cameraWidth = Math.min(preview.x, preview.y);
		int cameraHeight = Math.max(preview.x, preview.y);
		if (cameraWidth < 1 || cameraHeight < 1)
		{
			return;
		}

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// preview section visible on screen has width and height of self.width x self.width * aspectRatio
		int screenPreviewHeight = (int) ((float) cameraHeight / (float) cameraWidth * (float) width);
		// We're going to make a gap at the top and bottom of the screen to keep proportion
		int gapSize = (height - screenPreviewHeight) / 2;

		// Draw the exterior (i.e. outside the framing rect) darkened
		paint.setColor(maskColor);
		// Frame right and bottom are treated as inclusive, hence the +1 on those edges.
		canvas.drawRect(0, gapSize, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
		canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
		canvas.drawRect(0, frame.bottom + 1, width, height - gapSize - 1, paint);

		// Draw the frame border
		paint.setColor(frameColor);
		canvas.drawRect(frame.left, frame.top, frame.right + 1, frame.top + 2, paint);
		canvas.drawRect(frame.left, frame.top + 2, frame.left + 2, frame.bottom - 1, paint);
		canvas.drawRect(frame.right - 1, frame.top, frame.right + 1, frame.bottom - 1, paint);
		canvas.drawRect(frame.left, frame.bottom - 1, frame.right + 1, frame.bottom + 1, paint);

		// Draw the "laser scanner" line through the middle
		paint.setColor(laserColor);
		paint.setAlpha(SCAN_ALPHAS[laserAlphaIndex]);
		laserAlphaIndex = (laserAlphaIndex + 1) % SCAN_ALPHAS.length;
		int middle = frame.height() / 2 + frame.top;
		canvas.drawRect(frame.left + 2, middle - dpToPx(1), frame.right - 1, middle + dpToPx(2), paint);

		// Draw the points of possible result
		ArrayList points = possibleResultPoints;
		List lastPoints = lastResultPoints;
		// Points arrive rotated 90 degrees. A point's y is measured leftward from the frame's
		// right edge and its x downward from the top, both multiplied by scaleFactor.
		int frameLeft = frame.right;
		int frameTop = frame.top;
		if (points.isEmpty())
		{
			lastResultPoints = null;
		}
		else
		{
			paint.setAlpha(CURRENT_POINT_OPACITY);
			paint.setColor(resultPointColor);
			synchronized (points)
			{
				Iterator<ResultPoint> i = points.iterator();
				while (i.hasNext())
				{
					ResultPoint point = i.next();
					canvas.drawCircle(frameLeft - (int) (point.getY() * scaleFactor),
							frameTop + (int) (point.getX() * scaleFactor), dpToPx(POINT_SIZE / 2), paint);
				}
				// Current points are shown for one frame only. Clearing under the same lock means
				// a point added by another thread is either drawn now or kept for the next frame.
				lastResultPoints = new ArrayList(points);
				possibleResultPoints.clear();
			}
		}

		// Draw the previous result points
		if (lastPoints != null)
		{
			paint.setAlpha(CURRENT_POINT_OPACITY / 2);
			paint.setColor(resultPointColor);
			synchronized (lastPoints)
			{
				Iterator<ResultPoint> i = lastPoints.iterator();
				while (i.hasNext())
				{
					ResultPoint point = i.next();
					canvas.drawCircle(frameLeft - (int) (point.getY() * scaleFactor),
							frameTop + (int) (point.getX() * scaleFactor), dpToPx(POINT_SIZE / 4), paint);
				}
			}
		}
		// Request another update at the animation interval
		postInvalidateDelayed(ANIMATION_DELAY, frame.left - POINT_SIZE / 2, frame.top - POINT_SIZE / 2,
				frame.right + POINT_SIZE / 2, frame.bottom + POINT_SIZE / 2);
	}

	/**
	 * Must be called before anything is drawn. scale converts point coordinates into view pixels.
	 */
	public void setFrameMetrics(Rect frame, float scale, Point camera)
	{
		frameRect = frame;
		scaleFactor = scale;
		previewSize = camera;
	}

	/**
	 * Example: 2 dp at density 3.0 is 6 px.
	 */
	private float dpToPx(float dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}
}
