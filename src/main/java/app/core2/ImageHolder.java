/*
 * Holds one Drawable built from an image file, raw image bytes, a Bitmap or a ready Drawable. File
 * and byte sources are fully decoded as ARGB_8888, passed through applyRotation, then wrapped in a
 * BitmapDrawable with the app's resources. Any decode failure is logged and leaves the drawable
 * null. refresh releases the image, after which get returns null.
 */
package app.core2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.chat.Log2;
import app.icons.DrawableProvider;
import app.ui.AppGlobals;

import com.seldezo.ui.BitmapUtils;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;

public final class ImageHolder implements DrawableProvider
{
	public ImageHolder(String path, int mode)
	{
		if (ImageUtils.isEmpty(path))
			return;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// The stream is closed in finally so the file handle is released even if decoding
			// throws; the outer catch then logs the error.
			FileInputStream s = new FileInputStream(path);
			Bitmap bmp;
			try
			{
				bmp = BitmapFactory.decodeStream(s, null, options);
			}
			finally
			{
				s.close();
			}
			bmp = applyRotation(bmp, mode);
			if (bmp != null)
				drawable = new BitmapDrawable(AppGlobals.getAppContext().getResources(), bmp);
			else
				Log2.logError("Failed to load image file (bitmap factory returned null bitmap)");
		}
		catch (Throwable ex)
		{
			Log2.logException("Failed to load image file", ex);
		}
	}

	public ImageHolder(byte[] data, int mode)
	{
		if ((data == null) || (data.length <= 0))
			return;
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			ByteArrayInputStream s = new ByteArrayInputStream(data);
			Bitmap bmp = BitmapFactory.decodeStream(s, null, options);
			bmp = applyRotation(bmp, mode);
			if (bmp != null)
				drawable = new BitmapDrawable(AppGlobals.getAppContext().getResources(), bmp);
			else
				Log2.logError("Failed to load image data (bitmap factory could returns null bitmap)");
		}
		catch (Throwable ex)
		{
			Log2.logException("Failed to load image data", ex);
		}
	}

	/**
	 * The holder takes over the bitmap: refresh later recycles it, so callers must not keep
	 * drawing it.
	 */
	public ImageHolder(Bitmap bmp)
	{
		if (bmp != null)
			drawable = new BitmapDrawable(AppGlobals.getAppContext().getResources(), bmp);
	}

	public ImageHolder(Drawable drawable)
	{
		this.drawable = drawable;
	}

	@Override
	public final boolean isRasterized()
	{
		// True for any drawable that is not a BitmapDrawable, and for a BitmapDrawable only while
		// it still has a bitmap; false once refresh has run.
		return drawable != null && (!(drawable instanceof BitmapDrawable) || (((BitmapDrawable)drawable).getBitmap() != null));
	}

	@Override
	public final Drawable get()
	{
		return drawable;
	}

	@Override
	public final void refresh()
	{
		Drawable s = drawable;
		if (s != null)
		{
			// Detaches the callback and recycles the bitmap before dropping the reference.
			s.setCallback(null);
			if (drawable instanceof BitmapDrawable)
			{
				Bitmap bmp = ((BitmapDrawable)drawable).getBitmap();
				if (bmp != null)
					bmp.recycle();
			}
			drawable = null;
		}
	}

	private Bitmap applyRotation(Bitmap bmp, int mode)
	{
		// Tints only when mode is nonzero and the top-left pixel is 0. When tint returns a new
		// bitmap the source is recycled; otherwise the original is returned.
		if ((bmp != null) && (mode != 0) && (bmp.getPixel(0, 0) == 0))
		{
			if (mode != 0)
			{
				if (bmp.getPixel(0, 0) == 0)
				{
					Bitmap newBmp = BitmapUtils.tint(bmp, mode);
					if (newBmp != null)
					{
						bmp.recycle();
						bmp = newBmp;
					}
				}
			}
		}
		return bmp;
	}

	// variables

	private Drawable drawable;
}
