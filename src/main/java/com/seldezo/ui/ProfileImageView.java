package com.seldezo.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

import androidx.annotation.Nullable;
import app.avatar.TextIconDrawable;
import app.chat.IconSizeUtils;
import app.core.StringUtils;
import app.icons.DrawableProvider;
import app.icons.FileNode;
import app.icons.Icons;
import app.profile2.ReferencedResource;
import com.ibnux.banten.R;

import java.util.Arrays;

/**
 * A view that combines up to four images into a collage, optionally drawn as a circle with a status icon in the bottom-right corner.
 * <p>
 * With a single tile, this view displays the image the same way as Android's ImageView does.
 * Each collage tile is a reference-counted {@link FileNode} that stays acquired while the view holds it.
 */
public class ProfileImageView extends AppCompatImageView
{
	public final static int DEFAULT_INDEX = 0;

	/**
	 * Initializes an instance of the view from code.
	 * @param context The parent context.
	 */
	public ProfileImageView(Context context)
	{
		this(context, null, 0);
	}

	/**
	 * Initializes an instance of the view from XML.
	 * @param context The context.
	 * @param attrs   Attributes from the XML element.
	 */
	public ProfileImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Initializes an instance of the view.
	 * @param context      The context.
	 * @param attrs        Attributes from the XML element.
	 * @param defStyleAttr Default style.
	 */
	public ProfileImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		// onDraw must run even with no background or image drawable, because it draws the tiles.
		setWillNotDraw(false);
		setWillNotCacheDrawing(false);
		// invalidateSafely() invalidates directly only on this constructing thread and posts from
		// any other.
		threadId = Thread.currentThread().getId();
		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProfileImageView, defStyleAttr, 0);
			if (a != null)
			{
				backColor = a.getColor(R.styleable.ProfileImageView_profileImageViewBackColor, 0);
				spacerColor = a.getColor(R.styleable.ProfileImageView_profileImageViewSpacerColor, 0);
				spacerWidth = a.getDimension(R.styleable.ProfileImageView_profileImageViewSpacerWidth, 0);
				circular = a.getBoolean(R.styleable.ProfileImageView_profileImageViewCircular, false);
				retainCaches = a.getBoolean(R.styleable.ProfileImageView_retainCaches, false);
				a.recycle();
			}
		}
		// A negative spacer width from XML is treated as zero.
		if (spacerWidth < 0)
			spacerWidth = 0;
	}

	/**
	 * Gets a value indicating if the view is attached to a window.
	 * @return A value indicating if the view is attached to a window.
	 */
	public final boolean isBound()
	{
		return attached;
	}

	/**
	 * Sets the icon drawn in the bottom-right corner.
	 * @param statusDrawable The status drawable.
	 * @param statusDrawableOffset The extra radius of the transparent circle cut out around the icon.
	 */
	public void setStatusDrawable(Drawable statusDrawable, float statusDrawableOffset)
	{
		if (statusDrawable == this.statusDrawable)
			return;

		int oldLen = 0;
		if (this.statusDrawable != null)
			oldLen = Math.max(this.statusDrawable.getIntrinsicWidth(), this.statusDrawable.getIntrinsicHeight());

		int len = 0;
		if (statusDrawable != null)
			len = Math.max(statusDrawable.getIntrinsicWidth(), statusDrawable.getIntrinsicHeight());

		this.statusDrawable = statusDrawable;
		// Only the cleared circle in the cache depends on the status icon, so a new icon of the
		// same size and offset keeps the cache. The icon itself is drawn over the cache on every
		// frame.
		if (oldLen != len || Math.abs(this.statusDrawableOffset - statusDrawableOffset) > 0.01)
		{
			cacheValid = false;
		}
		this.statusDrawableOffset = statusDrawableOffset;
		invalidate();
	}

	/**
	 * Sets the drawable drawn over the tiles.
	 * @param value The foreground drawable.
	 */
	public void setForegroundDrawable(@Nullable Drawable value)
	{
		if (value == foregroundDrawable)
			return;
		foregroundDrawable = value;
		cacheValid = false;
		invalidate();
	}

	@Override
	public void setBackgroundColor(int color)
	{
		cacheValid = false;
		super.setBackgroundColor(color);
	}

	@Override
	public void setBackgroundDrawable(Drawable background)
	{
		cacheValid = false;
		super.setBackgroundDrawable(background);
	}

	/**
	 * Determines whether the view draws a circle instead of a rectangle.
	 * @param value A value indicating whether the view draws a circle instead of a rectangle.
	 */
	public void setCircular(boolean value)
	{
		if (value == circular)
			return;

		circular = value;
		cacheValid = false;
		invalidateSafely();
	}

	/**
	 * Sets the image drawable shown when the collage draws nothing.
	 * @param value The drawable to set.
	 */
	@Override
	public void setImageDrawable(Drawable value)
	{
		if (Icons.isTintable(value))
		{
			Icons.clearTint(this);
		}

		cacheValid = false;
		super.setImageDrawable(value);
	}

	/**
	 * Replaces the collage with a single tile.
	 * @param root The image reference.
	 * @param key  A unique identifier for the image.
	 */
	public void setOnlyTileIcon(FileNode root, String key)
	{
		synchronized (this)
		{
			Arrays.fill(tileKeys, null);
			if (tiles != null)
			{
				for (FileNode tile : tiles)
				{
					if (tile != null)
						tile.release();
				}
				if (tiles.length != 1)
					tiles = new FileNode[1];
			}
			else
			{
				tiles = new FileNode[1];
			}
			// Each stored tile holds exactly one acquired reference, released when it is replaced
			// or cleared.
			if (root != null)
				root.addRef();
			tiles[0] = root;
			tileKeys[0] = key;
		}
		cacheValid = false;
		invalidateSafely();
	}

	/**
	 * Sets the image drawable for a given index in the collage.
	 * @param index The index to set the image at.
	 * @param root       The image reference.
	 * @param key		 A unique identifier for the image.
	 */
	public void setTileIcon(int index, FileNode root, String key)
	{
		// An out-of-range index, or having no tiles, changes nothing, yet the cache is still
		// invalidated.
		synchronized (this)
		{
			if (tiles != null && index >= 0 && index < tiles.length)
			{
				if (tiles[index] != null)
					tiles[index].release();
				if (root != null)
					root.addRef();
				tiles[index] = root;
				tileKeys[index] = key;
			}
		}
		cacheValid = false;
		invalidateSafely();
	}

	/**
	 * Sets the image reference for a given index in the collage.
	 * @param index The index to set the image reference at.
	 * @param root The image reference.
	 */
	public final void replaceTileIcon(int index, FileNode root)
	{
		boolean changed = false;
		synchronized (this)
		{
			if ((tiles != null) && (index >= 0) && (index < tiles.length))
			{
				if (tiles[index] != null)
					tiles[index].release();
				tiles[index] = root;
				if (root != null)
					root.addRef();
				changed = true;
			}
		}
		if (changed)
		{
			cacheValid = false;
			invalidateSafely();
		}
	}

	/**
	 * Replaces the image reference of the tile with a given key.
	 * @param key The image key.
	 * @param root The image reference.
	 * @return The index of the replaced tile or -1.
	 */
	public final int updateTileIcon(String key, FileNode root)
	{
		if (StringUtils.isNullOrEmpty(key))
			return -1;
		int idx = -1;
		synchronized (this)
		{
			if (tiles != null)
			{
				// Only the first tile with a matching key is replaced. A null or empty key returns
				// -1 without changes.
				for (int i = 0; i < tileKeys.length && idx < 0; i++)
				{
					if (tileKeys[i] != null && tileKeys[i].equals(key))
					{
						if (tiles[i] != null)
							tiles[i].release();
						tiles[i] = root;
						if (root != null)
							root.addRef();
						idx = i;
					}
				}
			}
		}
		if (idx >= 0)
		{
			cacheValid = false;
			invalidateSafely();
		}
		return idx;
	}

	/**
	 * Gets the stored key for a given image index in the collage.
	 * @param index The index to get the image key at.
	 * @return The key for a given index.
	 */
	@Override
	public final Object getTag(int index)
	{
		if (index < 0)
			return null;
		synchronized (this)
		{
			if ((tiles == null) || (index >= tiles.length))
				return super.getTag(index);
			return tileKeys[index];
		}
	}

	/**
	 * Checks if the collage has a given key.
	 * @param tag The key to check.
	 * @return A value indicating if the collage has a given key.
	 */
	public final boolean hasOnlyTileKey(String tag)
	{
		if (tag == null)
			return false;
		synchronized (this)
		{
			return ((tiles != null) && (tiles.length > 0) && (tileKeys[0] != null) && tileKeys[0].equals(tag));
		}
	}

	/**
	 * Gets the index of the given key in the collage.
	 * @param tag The key to look for.
	 * @return The index of the image key.
	 */
	public final int indexOfTile(String tag)
	{
		if (tag == null)
			return -1;
		synchronized (this)
		{
			if (tileKeys == null)
				return -1;
			for (int i = 0; i < tileKeys.length; i++)
			{
				if ((tileKeys[i] != null) && tileKeys[i].equals(tag))
					return i;
			}
			return -1;
		}
	}

	/**
	 * Gets the icon for a given key in the collage and acquires a reference to it.
	 * @param tag The key to look for.
	 * @return The icon attributes.
	 */
	public final FileNode getIcon(String tag)
	{
		synchronized (this)
		{
			if (tiles == null)
				return null;
			for (int i = 0; i < tiles.length; i++)
			{
				FileNode root = tiles[i];
				String t = tileKeys[i];
				// A null tag matches a tile whose key is null. The returned tile is acquired, and
				// the caller must release it.
				if ((root != null) && (((t == null) && (tag == null)) || ((t != null) && t.equals(tag))))
				{
					root.addRef();
					return root;
				}
			}
			return null;
		}
	}

	/**
	 * Gets a value indicating if the collage has tiles.
	 * @return A value indicating if the collage has tiles.
	 */
	public final boolean hasTiles()
	{
		synchronized (this)
		{
			return tiles != null;
		}
	}

	/**
	 * Sets the collage count, clamped to the range from 1 to 4.
	 * @param count The collage size to set.
	 */
	public void setTileCount(int count)
	{
		// Releases every tile and clears all keys. It neither invalidates the cache nor redraws,
		// so the tiles are expected to be filled afterwards.
		if (count < 1)
			count = 1;
		else if (count > 4)
			count = 4;
		synchronized (this)
		{
			if (tiles != null)
			{
				for (int i = 0; i < tiles.length; i++)
				{
					if (tiles[i] != null)
						tiles[i].release();
					tiles[i] = null;
				}
				if (tiles.length != count)
					tiles = new FileNode[count];
				Arrays.fill(tileKeys, null);
			}
			else
				tiles = new FileNode[count];
		}
	}

	/**
	 * Releases and removes all tiles.
	 */
	public final void clearTiles()
	{
		boolean changed = false;
		synchronized (this)
		{
			if (tiles != null)
			{
				for (FileNode tile : tiles)
				{
					if (tile != null)
						tile.release();
				}
				// With tiles null, drawTiles draws no tiles and onDraw falls back to the ImageView
				// drawable.
				tiles = null;
				Arrays.fill(tileKeys, null);
				changed = true;
			}
		}
		if (changed)
		{
			cacheValid = false;
			invalidateSafely();
		}
	}

	/**
	 * Cleans up the view.
	 */
	public final void reset()
	{
		cacheValid = false;
		recycleCache();
		clearTiles();
		statusDrawable = null;
		foregroundDrawable = null;
	}

	/**
	 * Clips drawing to the view's bounds.
	 */
	@Override
	public final void draw(Canvas canvas)
	{
		canvas.save();
		// Keeps drawing within the view's bounds, including the background circle, which uses the
		// full width and height.
		canvas.clipRect(0, 0, getWidth(), getHeight());
		super.draw(canvas);
		canvas.restore();
	}

	/**
	 * Marks the view as attached.
	 */
	@Override
	protected final void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		attached = true;
	}

	/**
	 * Cleans up the view unless caches are retained.
	 */
	@Override
	protected final void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		attached = false;
		// When caches are retained, the tiles and the cached bitmap survive detaching and are
		// reused on reattach.
		if (retainCaches)
			return;
		cacheValid = false;
		recycleCache();
		clearTiles();
		statusDrawable = null;
		foregroundDrawable = null;
	}

	/**
	 * Renders the view.
	 */
	@Override
	protected final void onDraw(Canvas canvas)
	{
		// start rendering
		int statusWidth = 0;
		int statusHeight = 0;
		if (statusDrawable != null)
		{
			statusWidth = statusDrawable.getIntrinsicWidth();
			statusHeight = statusDrawable.getIntrinsicHeight();
		}
		int statusLen = Math.max(statusWidth, statusHeight);

		// The cache path is needed for circular clipping through a BitmapShader and for the
		// transparent cut-out around the status icon. The cache bitmap is a len x len square.
		if ((statusLen > 0) || circular)
		{
			// Render through a cached bitmap

			// Draw areas
			int left = getPaddingLeft();
			int top = getPaddingTop();
			int width = getWidth() - left - getPaddingRight();
			int height = getHeight() - top - getPaddingBottom();
			int len = Math.min(width, height);
			if (len < 1)
				return;

			// Render cache bitmap
			if (!cacheValid || ((cacheBitmap != null) && (cacheBitmap.getWidth() != len)))
				recycleCache();
			if (cachePaint == null)
			{
				cachePaint = new Paint();
				cachePaint.setAntiAlias(true);
			}
			if (cacheBitmap == null)
			{
				cacheBitmap = Bitmap.createBitmap(len, len, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(cacheBitmap);
				// Padding is already excluded from the cache, so tiles are drawn with zero
				// padding. With nothing drawn, the ImageView drawable fills the cache instead.
				if (!drawTiles(c, len, len, 0, 0, 0, 0))
					super.onDraw(c);
				c.setBitmap(null);
				// Clear circle around status icon
				Bitmap tmp = cacheBitmap;
				float radius = statusLen;
				float x1 = statusDrawableOffset;
				if ((tmp != null) && !tmp.isRecycled() && (radius >= 1))
				{
					Canvas c1 = new Canvas(tmp);
					Paint p = new Paint();
					p.setAntiAlias(true);
					p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
					// Clears a circle centred in the bottom-right statusLen square, with a radius
					// of half statusLen plus the offset. For len 100, statusLen 24 and offset 2
					// the centre is (88, 88) and the radius 14.
					c1.drawCircle(tmp.getWidth() - radius + radius / 2, tmp.getHeight() - radius + radius / 2, radius / 2 + x1, p);
					c1.setBitmap(null);
				}
				// Bitmap 1:1
				Shader shader = new BitmapShader(cacheBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				cachePaint.setShader(shader);
				// The cache is marked valid only after a rebuild. Any setter that clears
				// cacheValid makes the next draw recycle and rebuild it.
				cacheValid = true;
			}

			int id = canvas.save();
			canvas.translate(left, top);
			if (circular)
				canvas.drawCircle(width / 2f, height / 2f, len / 2f, cachePaint);
			else
				canvas.drawRect(0, 0, width, height, cachePaint);
			if (statusLen > 0)
			{
				canvas.translate(width - (float)statusLen/2 - statusWidth/2f,
					height - (float)statusLen/2 - statusHeight/2f);
				// The status drawable is drawn with its own bounds, which this view never sets.
				statusDrawable.draw(canvas);
			}
			canvas.restoreToCount(id);
		}
		else
		{
			if (!drawTiles(canvas, getWidth(), getHeight(), getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()))
				super.onDraw(canvas);
		}
	}

	/**
	 * Draws the collage tiles on a canvas.
	 * @return A value indicating whether anything was drawn.
	 */
	private boolean drawTiles(Canvas canvas, int width, int height, int leftPadding, int topPadding, int rightPadding, int bottomPadding)
	{
		int id = canvas.save();

		// Tiles are copied and acquired under the lock so drawing runs without holding it while
		// other threads replace or release tiles; each copy is released once drawing ends.
		FileNode[] tiles_;
		synchronized (this)
		{
			if (tiles != null)
			{
				tiles_ = new FileNode[tiles.length];
				for (int i = 0; i < tiles.length; i++)
				{
					FileNode r = tiles[i];
					if (r != null)
						r.addRef();
					tiles_[i] = r;
				}
			}
			else
				tiles_ = null;
		}

		ScaleType s = getScaleType();
		int b = backColor;
		float w = spacerWidth;
		int l = spacerColor;
		boolean c = circular;
		boolean isRendered = false;
		if (tiles_ != null)
		{
			int id1 = canvas.save();

			int drawWidth = width - leftPadding - rightPadding;
			int drawHeight = height - topPadding - bottomPadding;

			// Adjust to square
			int canvasWidth;
			int canvasHeight;
			int canvasLeft;
			int canvasTop;
			// A single tile with CENTER_CROP fills the whole padded area. Every other case is
			// drawn into a centred square.
			if ((tiles_.length == 1) && (s == ScaleType.CENTER_CROP))
			{
				canvasWidth = drawWidth;
				canvasHeight = drawHeight;
				canvasLeft = 0;
				canvasTop = 0;
			}
			else
			{
				canvasWidth = Math.min(drawWidth, drawHeight);
				canvasHeight = canvasWidth;
				canvasLeft = (drawWidth - canvasWidth) / 2;
				canvasTop = (drawHeight - canvasHeight) / 2;
			}
			if ((canvasWidth >= 1) && (canvasHeight >= 1))
			{
				float dw = canvasWidth/2f;
				float dh = canvasHeight/2f;

				canvas.translate(canvasLeft, canvasTop);

				// Render tiles
				final int count = tiles_.length;
				Paint paintMain = new Paint();
				paintMain.setFilterBitmap(true);
				paintMain.setDither(true);
				paintMain.setAntiAlias(true);
				RectF rectf = new RectF();
				int iconSizeLevel = 0;
				boolean rounded = false;
				for (int i = 0; i < count; i++)
				{
					int offsetX, offsetY;
					if (tiles_.length == 1)
					{
						rectf.set(leftPadding, topPadding, leftPadding + canvasWidth, topPadding + canvasHeight);
						offsetX = 0;
						offsetY = 0;
					}
					else
					{
						float dMin, dMax;
						// Two tiles split into left and right halves. Three put tile 0 on the left
						// at full height and tiles 1 and 2 on the right, top and bottom. Four form
						// a 2x2 grid in reading order. The spacer leaves w/2 on each side of the
						// centre lines.
						if ((i == 1) || (i == 3) || ((i == 2) && (tiles_.length == 3)))
						{
							// Right column
							dMin = leftPadding + dw + w/2;
							dMax = leftPadding + canvasWidth;
							// These offsets point toward the centre and are passed to text icons
							// only when circular.
							offsetX = (tiles_.length > 2) ? -10 : 0;
						}
						else
						{
							// Left column
							dMin = leftPadding;
							dMax = leftPadding + dw - w/2;
							offsetX = (tiles_.length > 3) ? 10 : 5;
						}
						float dMin1, dMax1;
						if (i == 0)
						{
							dMin1 = topPadding;
							if (tiles_.length <= 3)
							{
								dMax1 = topPadding + canvasHeight;
								offsetY = 0;
							}
							else
							{
								dMax1 = dMin1 + dh - w/2;
								offsetY = 10;
							}
						}
						else if (i != 1)
						{
							// Bottom row
							dMin1 = topPadding + dh + w/2;
							dMax1 = topPadding + canvasHeight;
							offsetY = -10;
						}
						else
						{
							dMin1 = topPadding;
							if (tiles_.length <= 2)
							{
								dMax1 = topPadding + canvasHeight;
								offsetY = 0;
							}
							else
							{
								dMax1 = dMin1 + dh - w/2;
								offsetY = 10;
							}
						}
						rectf.set(dMin, dMin1, dMax, dMax1);
					}

					// Background
					if (b != 0)
					{
						paintMain.setColor(b);
						if (c)
						{
							canvas.drawCircle((float)width/2f, (float)height/2f, (float)Math.min(width, height)/2f, paintMain);
						}
						else
							canvas.drawRect(rectf, paintMain);
						isRendered = true;
					}

					FileNode root = tiles_[i];
					Drawable drawable = null;
					DrawableProvider provider;
					if ((root != null) && ((provider = root.getMetadata()) != null))
						drawable = provider.get();
					if (drawable != null)
					{
						// Draw main bitmap
						float width1 = rectf.width();
						float height1 = rectf.height();
						if (drawable instanceof BitmapDrawable)
						{
							Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
							if ((bitmap != null) && !bitmap.isRecycled())
							{
								int bitmapWidth = bitmap.getWidth();
								int bitmapHeight = bitmap.getHeight();
								if ((bitmapWidth > 0) && (bitmapHeight > 0) && (canvasWidth > 0) && (canvasHeight > 0))
								{
									Rect bitmapRect = new Rect();
									if (s == ScaleType.FIT_CENTER)
									{
										// Fit example: a 100x50 rect and a 200x200 bitmap give
										// scale 0.25 and dest 50x50, so the rect is inset by (25,
										// 0).
										float scale = Math.min(width1/(float)bitmapWidth, height1/(float)bitmapHeight);
										int destWidth = (int)(bitmapWidth*scale);
										int destHeight = (int)(bitmapHeight*scale);
										rectf.inset((int)((width1 - destWidth)/2f), (int)((height1 - destHeight)/2f));
										bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
									}
									else
									{
										float scale = Math.max(width1/(float)bitmapWidth, height1/(float)bitmapHeight);
										int destWidth = (int)(bitmapWidth*scale);
										int destHeight = (int)(bitmapHeight*scale);
										// Crop example: a 100x50 rect and a 200x200 bitmap give
										// scale 0.5 and dest 100x100, so dy is 50 and the source
										// rect is (0, 50, 200, 150).
										int dx = (int)(((destWidth - width1)/2f)/scale);
										int dy = (int)(((destHeight - height1)/2f)/scale);
										bitmapRect.set(dx, dy, (int)(width1/scale) + dx, (int)(height1/scale) + dy);
									}

									// A failing drawBitmap is ignored, and the tile still counts
									// as rendered.
									try
									{
										canvas.drawBitmap(bitmap, bitmapRect, rectf, paintMain);
									}
									catch (Throwable t)
									{
									}

									isRendered = true;
								}
							}
						}
						else if (drawable instanceof TextIconDrawable)
						{
							if (iconSizeLevel == 0)
							{
								// The size level is computed once per draw from the whole collage
								// size and shared by all text tiles.
								iconSizeLevel = IconSizeUtils.getIconSizeLevel((float)canvasWidth, (float)canvasHeight);
								rounded = (iconSizeLevel == 1) ||
										(iconSizeLevel == 2) ||
										(iconSizeLevel == 3);
							}
							TextIconDrawable text = (TextIconDrawable) drawable;
							text.drawContent(canvas, rectf.left, rectf.top, rectf.right, rectf.bottom, rounded, c ? offsetX : 0, c ? offsetY : 0);
						}
						else
						{
							int intrinsicWidth = drawable.getIntrinsicWidth();
							int intrinsicHeight = drawable.getIntrinsicHeight();

							int id2 = canvas.save();
							float width2;
							float height2;
							if ((intrinsicWidth >= 1) && (intrinsicHeight >= 1))
							{
								float f;
								if (s == ScaleType.FIT_CENTER)
								{
									f = Math.min(width1/(float)intrinsicWidth, height1/(float)intrinsicHeight);
								}
								else
								{
									// Only cropping clips to the tile, since a scaled-up drawable
									// would spill past it.
									canvas.clipRect(rectf);
									f = Math.max(width1/(float)intrinsicWidth, height1/(float)intrinsicHeight);
								}
								width2 = (float)intrinsicWidth*f;
								height2 = (float)intrinsicHeight*f;
							}
							else
							{
								width2 = width1;
								height2 = height1;
							}
							drawable.setBounds(0, 0, (int)width2, (int)height2);
							canvas.translate(rectf.left + (width1 - width2)/2f, rectf.top + (height1 - height2)/2f);
							drawable.draw(canvas);
							canvas.restoreToCount(id2);

							isRendered = true;
						}
					}
				}
				if ((l != 0) && (count > 1))
				{
					paintMain.setColor(l);
					paintMain.setStrokeWidth(w);
					canvas.drawLine(leftPadding + dw, topPadding, leftPadding + dw, topPadding + canvasHeight, paintMain);
					if (count > 2)
					{
						// With four tiles the horizontal spacer crosses the full width; with three
						// it covers only the right column.
						float d = (count >= 4) ? leftPadding : (leftPadding + dw);
						canvas.drawLine(d, topPadding + dh, leftPadding + canvasWidth, topPadding + dh, paintMain);
					}
					isRendered = true;
				}

				canvas.restoreToCount(id1);
			}
		}

		// The foreground is drawn only over rendered content, centred at its intrinsic size when
		// it has one.
		if (isRendered && (foregroundDrawable != null))
		{
			int width1 = foregroundDrawable.getIntrinsicWidth();
			int height1 = foregroundDrawable.getIntrinsicHeight();
			if ((width1 > 0) && (height1 > 0))
			{
				int d1 = leftPadding + (width - leftPadding - rightPadding - width1)/2;
				int d2 = topPadding + (height - topPadding - bottomPadding - height1)/2;
				foregroundDrawable.setBounds(d1, d2, width1 + d1, height1 + d2);
			}
			else
				foregroundDrawable.setBounds(leftPadding, topPadding, width - rightPadding, height - bottomPadding);
			foregroundDrawable.draw(canvas);
		}

		if (tiles_ != null)
		{
			for (FileNode root : tiles_)
			{
				if (root != null)
					root.release();
			}
		}

		// end rendering
		canvas.restoreToCount(id);

		return isRendered;
	}

	/**
	 * Deallocates Bitmap.
	 */
	private void recycleCache()
	{
		if (cacheBitmap != null)
		{
			if (!cacheBitmap.isRecycled())
			{
				try
				{
					cacheBitmap.recycle();
				}
				catch (Throwable i)
				{
				}
			}
			cacheBitmap = null;
		}
	}

	/**
	 * Updates the UI in a thread-safe way.
	 */
	public final void invalidateSafely()
	{
		if (threadId == Thread.currentThread().getId())
		{
			invalidate();
			ViewParent vp = this.getParent();
			if (vp instanceof View)
				((View)vp).invalidate();
		}
		else
			post(new MultiTaskRunnable(this, 3));
	}

	/**
	 * Always four slots, matching the largest tile count, whatever the length of tiles.
	 */
	private final String[] tileKeys = new String[4];

	private Drawable statusDrawable;
	private Drawable foregroundDrawable;
	private float statusDrawableOffset;
	/**
	 * Null or 1 to 4 entries; guarded by this object's lock.
	 */
	private FileNode[] tiles;
	private int backColor;
	private int spacerColor;
	private float spacerWidth;
	private boolean circular;
	private boolean cacheValid;
	private Paint cachePaint;
	private Bitmap cacheBitmap;
	private boolean attached;
	private boolean retainCaches;
	private long threadId;
}
