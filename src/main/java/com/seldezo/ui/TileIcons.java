/*
 * Builds avatar tiles for single contacts, channels and ad hoc group chats, and tracks which
 * images it holds through acquire/release reference counts. render calls loadEntry, which asks
 * ContactTileBinder for an icon with this object as host and optional listener. When no icon comes
 * back, it falls back to an initials or placeholder drawable, then redraws the result as a square,
 * optionally circular bitmap of the registered size with a circle cleared at the bottom-right
 * corner. For type 4 chats it draws the members' images into one shared tile and keeps one image
 * per member. Loaded images (onLoaded) and profile changes (onProfileUpdated) are posted to the UI
 * runner, which reloads the entry and notifies the registered ContactUpdateListener; register must
 * supply the size before render, and release cancels the outstanding tokens and drops every held
 * image.
 */
package com.seldezo.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.ImageView;

import com.ibnux.banten.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.avatar.AvatarRenderer;
import app.avatar.ContactUpdateListener;
import app.avatar.TextIconDrawable;
import app.channel.AdhocChat;
import app.channel.ChatEntry;
import app.channel.ChatUser;
import contacts.ContactList;
import app.channel.NewsBot;
import app.chat.IconSizeUtils;
import app.contacts.model.Contact;
import app.core2.AppState;
import app.core2.ImageHolder;
import app.core2.ImageUtils;
import app.icons.DrawableProvider;
import app.profile.ProfileIconColors;
import app.profile2.ImageHost;
import app.profile2.LoadCallback;
import app.profile2.Peer;
import app.profile2.ReferencedResource;
import app.ui.AppGlobals;
import app.util2.BooleanHolder;
import app.util2.StringUtils;

import java.util.List;

/**
 * All state lives in instance fields; the two asynchronous callbacks post their work to the UI
 * runner before they read or change it.
 */
public final class TileIcons implements ImageHost, LoadCallback, AvatarRenderer {
    /**
     * Image for currentItem; this object owns one reference to it, which is released before the
     * field is replaced or cleared.
     */
    private ReferencedResource currentImage;
    private boolean circular;
    private float borderWidth;
    private float borderInset;
    /**
     * Title of the last built image, or for a group the member titles joined with "; ". It decides
     * whether the listener hears of a change and whether a group tile can be reused.
     */
    private String currentKey;
    /**
     * One flag holder per request handed to requestTileIcon; release sets every flag to true.
     */
    private BooleanHolder[] tokens;
    /**
     * Index i holds the image of member cachedItems[i]. Both arrays are filled only for type 4
     * chats and are replaced together at the end of loadEntry.
     */
    private ReferencedResource[] cachedImages;
    private ChatEntry[] cachedItems;
    private ChatEntry currentItem;
    @Nullable
    private ContactUpdateListener callback;
    /**
     * Edge length in pixels of every tile, set by register. A value below 1 makes
     * createBlankBitmap return null.
     */
    private int imageSize;

    /**
     * Runs on the UI runner for each image that finishes loading. onLoaded acquired the image
     * before posting, and the release at the end balances that reference on every path except the
     * early return, which releases it directly. For types 0, 1 and 3 the image replaces
     * currentImage; for type 4 it fills the slot of the matching member, and in both cases the
     * entry is rebuilt without new requests.
     */
    public static void applyLoadedImage(final TileIcons owner, final ReferencedResource image, Object options,
                                        String profileKey, int type)
    {
        // With no current item there is nothing to update, so only the reference taken in onLoaded
        // is dropped.
        if (owner.currentItem == null) {
            image.release();
            return;
        }

        boolean isBot = false;
        boolean circular = false;
        float borderWidth = 0.0F;
        float borderOffset = 0.0F;
        // options is the RenderOptions given to requestTileIcon, so the image is restyled exactly
        // as it was requested. Any other object leaves the plain, square, borderless defaults.
        if (options instanceof RenderOptions) {
            RenderOptions renderOptions = (RenderOptions) options;
            isBot = renderOptions.isBot();
            circular = renderOptions.isCircular();
            borderWidth = renderOptions.getBorderWidth();
            borderOffset = renderOptions.getBorderOffset();
        }
        int currentType = owner.currentItem.getType();
        if ((currentType == 0) || (currentType == 1) || (currentType == 3)) {
            // A result for an earlier contact or a different type is ignored, because both the
            // name and the type must match the current item.
            if ((owner.currentItem.matchesName(profileKey)) && (currentType == type)) {
                if (owner.currentImage != null) {
                    owner.currentImage.release();
                }
                // The acquire below takes this object's own reference in both branches, whether
                // the field holds a freshly drawn thumbnail or the loaded image itself.
                if ((circular) || (borderWidth > 0.0F)) {
                    owner.currentImage = new ReferencedResource(new ImageHolder(entryToThumbnail(image, owner.imageSize, circular, borderWidth, borderOffset)), image.getName(), image.getSize());
                } else {
                    owner.currentImage = image;
                }
                owner.currentImage.acquire();
                owner.currentKey = image.getTitle();
                // force is true, so the listener is told even if the key did not change. With
                // requestImages false, loadEntry finds the just-stored currentImage and reuses it
                // when the style matches.
                owner.reloadEntry(false, isBot, circular, borderWidth, borderOffset, true);
            }
        } else if ((currentType == 4) && (owner.cachedItems != null)) {
            // A linear search stops at the first member whose name and type match.
            int i = 0;
            while (i < owner.cachedItems.length) {
                ChatEntry item = owner.cachedItems[i];
                if ((item.matchesName(profileKey)) && (item.getType() == type)) {
                    // The slot is written only when it exists, so a stale index into a shorter
                    // array is skipped.
                    if ((i >= 0) && (owner.cachedImages != null) && (owner.cachedImages.length > i)) {
                        if (owner.cachedImages[i] != null) {
                            owner.cachedImages[i].release();
                        }
                        // The slot needs its own reference, because the final release drops the
                        // one taken in onLoaded.
                        image.acquire();
                        owner.cachedImages[i] = image;
                    }
                    // force is false, so the listener is called only if the joined member key
                    // changes. Since no requests are made, loadEntry takes this member's image
                    // from cachedImages.
                    owner.reloadEntry(false, isBot, circular, borderWidth, borderOffset, false);
                    break;
                }
                i++;
            }
        }
        image.release();
    }

    /**
     * Cuts a transparent circle into the bottom-right corner. For example, with a 100 px bitmap,
     * borderWidth 20 and borderOffset 2, the radius is 10, the centre is (90, 90) and a circle of
     * radius 12 is cleared. A width below 1 leaves the bitmap unchanged.
     */
    public static void cutCornerCircle(Bitmap bitmap, float borderWidth, float borderOffset) {
        if ((bitmap.isRecycled()) || (borderWidth < 1.0F)) {
            return;
        }
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        float radius = borderWidth / 2.0F;
        canvas.drawCircle(bitmap.getWidth() - borderWidth + radius, bitmap.getHeight() - borderWidth + radius, radius + borderOffset, paint);
        // Detaches the canvas from the bitmap once drawing is done.
        canvas.setBitmap(null);
    }

    @Nullable
    private static Rect centerCropRect(int size, int width, int height) {
        if ((size < 1) || (width < 1) || (height < 1)) {
            return null;
        }
        float scale = size;
        int cropSize = (int) (scale / Math.max(scale / width, scale / height));
        int x = (width - cropSize) / 2;
        int y = (height - cropSize) / 2;
        return new Rect(x, y, x + cropSize, cropSize + y);
    }

    @Nullable
    public static Bitmap createThumbnail(Bitmap bitmap, int size, boolean circular, float borderWidth, float borderOffset) {
        if ((bitmap == null) || (bitmap.isRecycled()) || (size < 1)) {
            return null;
        }
        Bitmap result = createBlankBitmap(size);
        if (result == null) {
            return null;
        }
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAntiAlias(true);
        if (!circular) {
            canvas.drawBitmap(bitmap, centerCropRect(size, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, size, size), paint);
            canvas.setBitmap(null);
            cutCornerCircle(result, borderWidth, borderOffset);
            return result;
        }
        Bitmap scaled = null;
        // The shader maps the bitmap 1:1 from the origin, so the source must already be size x
        // size for the circle to show the whole cropped square.
        if ((bitmap.getWidth() != size) || (bitmap.getHeight() != size)) {
            scaled = createBlankBitmap(size);
            if (scaled == null) {
                return null;
            }
            Canvas scaledCanvas = new Canvas(scaled);
            scaledCanvas.drawBitmap(bitmap, centerCropRect(size, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, size, size), paint);
            scaledCanvas.setBitmap(null);
            bitmap = scaled;
        }
        float radius = size / 2.0F;
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setShader(null);
        canvas.setBitmap(null);
        // Only the intermediate bitmap is recycled, never the caller's.
        recycleBitmap(scaled);
        cutCornerCircle(result, borderWidth, borderOffset);
        return result;
    }

    @Nullable
    public static Bitmap drawableToThumbnail(Drawable drawable, int size, boolean circular, float borderWidth, float borderOffset) {
        if (drawable == null) {
            return null;
        }
        if ((drawable instanceof BitmapDrawable)) {
            return createThumbnail(((BitmapDrawable) drawable).getBitmap(), size, circular, borderWidth, borderOffset);
        }
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Adds the anti-alias flag to every paint the drawable uses on this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG));
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Rect rect;
        // Drawables without an intrinsic size simply fill the square.
        if ((width <= 0) || (height <= 0)) {
            rect = new Rect(0, 0, size, size);
        } else if ((size < 1) || (width < 1) || (height < 1)) {
            rect = new Rect(0, 0, size, size);
        } else {
            // Scales so the shorter side equals size, centres the result and lets the longer side
            // overflow. For example, 200x100 into 64 gives 128x64 at Rect(-32, 0, 96, 64).
            int min = Math.min(width, height);
            width = width * size / min;
            height = height * size / min;
            rect = new Rect((size - width) / 2, (size - height) / 2, width + (size - width) / 2, height + (size - height) / 2);
        }
        drawable.setBounds(rect);
        drawable.draw(canvas);
        canvas.setBitmap(null);
        Bitmap thumbnail = createThumbnail(bitmap, size, circular, borderWidth, borderOffset);
        recycleBitmap(bitmap);
        return thumbnail;
    }

    @Nullable
    public static Bitmap entryToThumbnail(ReferencedResource entry, int size, boolean circular, float borderWidth, float borderOffset) {
        if ((entry == null) || (!entry.isDirectory())) {
            return null;
        }
        ImageHolder image = entry.getResource();
        if (image == null) {
            return null;
        }
        if (image.get() == null) {
            return null;
        }
        return drawableToThumbnail(image.get(), size, circular, borderWidth, borderOffset);
    }

    @NonNull
    public static ReferencedResource createPlaceholderEntry(int background, int foreground, @NonNull String styleName, boolean circular) {
        TextIconDrawable drawable = new TextIconDrawable();
        drawable.setCircle(circular);
        drawable.setTextColor(foreground);
        drawable.setBackgroundColor(background);
        drawable.setIconName(styleName);
        ImageHolder holder = new ImageHolder(drawable);
        ReferencedResource resource = new ReferencedResource(holder, styleName, SystemClock.elapsedRealtime());
        resource.acquire();
        return resource;
    }

    /**
     * Null-safe and ignores anything recycle throws.
     */
    private static void recycleBitmap(Bitmap bitmap) {
        if ((bitmap != null) && (!bitmap.isRecycled())) {
            try {
                bitmap.recycle();
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    @Nullable
    private ReferencedResource loadEntry(Contact contact, BooleanHolder keyChanged, boolean listen, boolean requestImages, boolean isBot, boolean circular, float borderWidth, float borderOffset) {
        // A null contact gets the default avatar, which is not stored in any field, and
        // currentItem stays unchanged.
        if (contact == null) {
            ReferencedResource resource = createDefaultEntry(null, isBot);
            if ((circular) || (borderWidth > 0.0F)) {
                Bitmap bitmap = entryToThumbnail(resource, imageSize, circular, borderWidth, borderOffset);
                ReferencedResource thumbnail = new ReferencedResource(new ImageHolder(bitmap), resource.getName(), resource.getSize());
                thumbnail.acquire();
                resource.release();
                resource = thumbnail;
            }
            return resource;
        }
        // Switching to another contact drops the old key, image and member caches, so none of the
        // previous contact's images can be reused for the new one.
        if ((currentItem != null) && (!currentItem.equals(contact))) {
            currentKey = null;
            if (currentImage != null) {
                currentImage.release();
                currentImage = null;
            }
            cachedItems = null;
            releaseEntries(cachedImages);
            cachedImages = null;
        }
        // The cast requires every contact passed here to be a ChatEntry.
        currentItem = ((ChatEntry) contact);
        int type = contact.getType();
        // Border changes within 0.01 are ignored, so for example 2.0 and 2.005 count as the same
        // style.
        boolean borderChanged = (Math.abs(borderWidth - this.borderWidth) > 0.01D) || (Math.abs(borderOffset - this.borderInset) > 0.01D);
        ReferencedResource resource;
        String key;
        BooleanHolder[] tokenArray;
        ReferencedResource[] images;
        ChatEntry[] items;
        // Types 0, 1 and 3 show a single image.
        if ((type == 0) || (type == 1) || (type == 3)) {
            tokenArray = new BooleanHolder[]{new BooleanHolder()};
            BooleanHolder cancelled = new BooleanHolder();
            if (requestImages) {
                resource = ContactTileBinder.requestTileIcon(contact, tokenArray[0], listen ? this : null, new RenderOptions(isBot, circular, borderWidth, borderOffset), this, cancelled, isBot);
            } else {
                cancelled.setFlag(true);
                resource = null;
            }
            // When the request is skipped or reports cancellation, the current image is reused as
            // long as the shape and border are unchanged. key stays null on this path, so
            // currentKey is cleared below and keyChanged is set if a key had been stored.
            if ((resource == null) && (cancelled.getFlag()) && (currentImage != null) && (currentImage.isDirectory()) && (circular == this.circular) && (!borderChanged)) {
                resource = currentImage;
                resource.acquire();
                key = null;
            } else {
                // When no image is available, an initials or placeholder avatar is used instead.
                if (resource == null) {
                    resource = createDefaultEntry(contact, isBot);
                }
                key = resource.getTitle();
                int entryWidth = 0;
                int entryHeight = 0;
                ImageHolder imageHolder = resource.getResource();
                if (imageHolder != null) {
                    Drawable drawable = imageHolder.get();
                    if (drawable != null) {
                        entryWidth = drawable.getIntrinsicWidth();
                        entryHeight = drawable.getIntrinsicHeight();
                    }
                }
                // The image is redrawn when the tile is circular or bordered, or when its
                // intrinsic size differs from imageSize. For example, a 128x128 drawable with
                // imageSize 96 is rebuilt at 96x96.
                if ((circular) || (borderWidth > 0.0F) || (imageSize != entryWidth) || (imageSize != entryHeight)) {
                    Bitmap bitmap = entryToThumbnail(resource, imageSize, circular, borderWidth, borderOffset);
                    ReferencedResource thumbnail = new ReferencedResource(new ImageHolder(bitmap), resource.getName(), resource.getSize());
                    thumbnail.acquire();
                    // Ownership moves from the source to the thumbnail: the thumbnail is acquired
                    // first, then the source is released.
                    resource.release();
                    resource = thumbnail;
                }
            }
            items = null;
            images = null;
        } else if (type == 4) {
            AdhocChat adhocChat = (AdhocChat) contact;
            // The main screen supplies the member list, the user's own name, the account and the
            // selection state; with no main screen the group falls back to its default avatar.
            ContactProvider contactProvider = AppState.getMainScreen();
            List<ChatUser> users = null;
            if (contactProvider != null) {
                users = contactProvider.getContacts(adhocChat);
            }
            ReferencedResource combined;
            if ((users != null) && (!users.isEmpty())) {
                int count = users.size();
                tokenArray = new BooleanHolder[count];
                int imageCount = users.size();
                images = new ReferencedResource[imageCount];
                items = new ChatEntry[users.size()];
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    tokenArray[i] = new BooleanHolder();
                    ChatUser user = users.get(i);
                    // The member whose name matches the provider's is marked as the current,
                    // online user and gets the account as its peer.
                    if (user.matchesName(contactProvider.getName())) {
                        user.setCurrentUser(true);
                        user.setOnline(true);
                        user.updatePeer((Peer) contactProvider.getAccount());
                    } else {
                        Peer peer = null;
                        // Other members keep the peer found on the matching entry of the previous
                        // member list, or get null.
                        if (cachedItems != null) {
                            for (ChatEntry item : cachedItems) {
                                if ((item != null) && (item.isSameContact(user))) {
                                    peer = item.getPeer();
                                    break;
                                }
                            }
                        }
                        user.updatePeer(peer);
                    }
                    items[i] = user;
                    ReferencedResource handle = null;
                    // Images are requested only for members that have one, or whenever the
                    // provider reports isSelected.
                    if ((user.hasImage()) || (contactProvider.isSelected())) {
                        BooleanHolder cancelled = new BooleanHolder();
                        if (requestImages) {
                            handle = ContactTileBinder.requestTileIcon(user, tokenArray[i], listen ? this : null, new RenderOptions(isBot, circular, borderWidth, borderOffset), this, cancelled, isBot);
                        }
                        // When nothing was requested or the request was cancelled, the member's
                        // previously cached image is reused with a new reference, so it stays
                        // valid after the old cache is released at the end.
                        if ((handle == null) && ((!requestImages) || (cancelled.getFlag())) && (cachedItems != null) && (cachedImages != null)) {
                            for (int cached = 0; cached < cachedItems.length; cached++) {
                                ChatEntry item = cachedItems[cached];
                                if ((item != null) && (item.isSameContact(user))) {
                                    if (cached < cachedImages.length) {
                                        handle = cachedImages[cached];
                                        if (handle != null) {
                                            handle.acquire();
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (handle == null) {
                        handle = createDefaultEntry(user, isBot);
                    }
                    images[i] = handle;
                    // The key joins the member titles, for example "A; B; C", so it changes
                    // whenever any member's image title changes.
                    if (i > 0) {
                        builder.append("; ");
                    }
                    builder.append(handle.getTitle());
                }
                key = builder.toString();
                // An unchanged key with the same shape and border reuses the existing combined
                // tile instead of redrawing it.
                if ((currentImage != null) && (currentImage.isDirectory()) && (StringUtils.compareText(key, currentKey) == 0) && (circular == this.circular) && (!borderChanged)) {
                    combined = currentImage;
                    combined.acquire();
                } else {
                    // A null bitmap, for example when imageSize is below 1, leaves combined null,
                    // and the group default is used instead.
                    Bitmap tile = createBlankBitmap(imageSize);
                    if (tile != null) {
                        // Members' images are laid out as a grid of up to four parts
                        Canvas canvas = new Canvas(tile);
                        ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                        // Gap in pixels drawn between neighbouring parts of the grid.
                        float spacing = UiUtils.getDimensionPixelSize(R.dimen.contact_profile_tile_spacing);
                        int save = canvas.save();
                        int tileWidth = imageSize + 0 - 0;
                        int tileHeight = imageSize - 0 - 0;
                        int offsetLeft;
                        int offsetTop;
                        // tileWidth and tileHeight both start at imageSize, so the square branch
                        // computes offsets of 0.
                        if ((imageCount == 1) && (scaleType == ImageView.ScaleType.CENTER_CROP)) {
                            offsetLeft = 0;
                            offsetTop = 0;
                        } else {
                            int min = Math.min(tileWidth, tileHeight);
                            offsetLeft = (tileWidth - min) / 2;
                            offsetTop = (tileHeight - min) / 2;
                            tileWidth = min;
                            tileHeight = tileWidth;
                        }
                        if ((tileWidth >= 1) && (tileHeight >= 1)) {
                            float halfWidth = tileWidth / 2.0F;
                            float halfHeight = tileHeight / 2.0F;
                            canvas.translate(offsetLeft, offsetTop);
                            RectF bounds = new RectF();
                            Paint paint = new Paint();
                            paint.setFilterBitmap(true);
                            paint.setDither(true);
                            paint.setAntiAlias(true);
                            int sizeLevel = 0;
                            boolean compact = false;
                            // With two members each takes one half at full height. With three,
                            // part 0 takes the left half and parts 1 and 2 the top-right and
                            // bottom-right quarters. With four, the parts fill the quarters in
                            // reading order. For example, a 100 px tile with 4 px spacing puts the
                            // left column at 0..48 and the right at 52..100.
                            for (int part = 0; part < imageCount; part++) {
                                int shiftX;
                                int shiftY;
                                if (imageCount == 1) {
                                    bounds.set(0, 0, tileWidth + 0, tileHeight + 0);
                                    shiftY = 0;
                                    shiftX = 0;
                                } else {
                                    float halfSpacing = spacing / 2.0F;
                                    float left;
                                    float right;
                                    // Column choice: parts 1 and 3, and part 2 when there are
                                    // exactly three members, go right. shiftX is +5 or +10 on the
                                    // left and -5 or -10 on the right, and it is passed to text
                                    // icons only when circular.
                                    if ((part != 1) && (part != 3) && ((part != 2) || (imageCount != 3))) {
                                        left = 0;
                                        shiftX = imageCount > 3 ? 10 : 5;
                                        right = left + halfWidth - halfSpacing;
                                    } else {
                                        left = 0 + halfWidth + halfSpacing;
                                        right = tileWidth + 0;
                                        shiftX = imageCount > 3 ? -10 : -5;
                                    }
                                    float top;
                                    float bottom;
                                    // Row choice: part 0 spans the full height when there are up
                                    // to three members; any part other than 0 and 1 goes to the
                                    // bottom row. shiftY is +10 in the top row and -10 in the
                                    // bottom row.
                                    if (part == 0) {
                                        top = 0;
                                        if (imageCount <= 3) {
                                            bottom = tileHeight + 0;
                                            shiftY = 0;
                                        } else {
                                            bottom = top + halfHeight - halfSpacing;
                                            shiftY = 10;
                                        }
                                    } else if (part != 1) {
                                        top = 0 + halfHeight + halfSpacing;
                                        bottom = tileHeight + 0;
                                        shiftY = -10;
                                    } else {
                                        top = 0;
                                        if (imageCount <= 2) {
                                            bottom = tileHeight + 0;
                                            shiftY = 0;
                                        } else {
                                            bottom = top + halfHeight - halfSpacing;
                                            shiftY = 10;
                                        }
                                    }
                                    bounds.set(left, top, right, bottom);
                                }
                                ReferencedResource partImage = images[part];
                                DrawableProvider drawableProvider;
                                Drawable drawable;
                                // A part's drawable comes from its resource metadata, which is
                                // cast to ImageHolder; without one the part stays empty.
                                if ((partImage != null) && ((drawableProvider = partImage.getMetadata()) != null)) {
                                    drawable = ((ImageHolder) drawableProvider).get();
                                } else {
                                    drawable = null;
                                }
                                if (drawable != null) {
                                    float width = bounds.width();
                                    float height = bounds.height();
                                    if ((drawable instanceof BitmapDrawable)) {
                                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                        if ((bitmap != null)
                                                && (!bitmap.isRecycled())) {
                                            int bitmapWidth = bitmap.getWidth();
                                            int bitmapHeight = bitmap.getHeight();
                                            // Centre crop into the part. For example, bounds of
                                            // 48x100 and a 200x200 bitmap give scale max(0.24,
                                            // 0.5) = 0.5, x = (100 - 48) / 2 / 0.5 = 52 and y = 0,
                                            // so the source rect is (52, 0, 148, 200).
                                            if ((bitmapWidth > 0) && (bitmapHeight > 0) && (tileWidth > 0) && (tileHeight > 0)) {
                                                Rect rect = new Rect();
                                                if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                                                    float scale = Math.min(width / bitmapWidth, height / bitmapHeight);
                                                    bounds.inset((int) ((width - (int) (bitmapWidth * scale)) / 2.0F),
                                                            (int) ((height - (int) (scale * bitmapHeight)) / 2.0F));
                                                    rect.set(0, 0, bitmapWidth, bitmapHeight);
                                                } else {
                                                    float scale = Math.max(width / bitmapWidth, height / bitmapHeight);
                                                    int x = (int) (((int) (bitmapWidth * scale) - width) / 2.0F / scale);
                                                    int y = (int) (((int) (bitmapHeight * scale) - height) / 2.0F / scale);
                                                    rect.set(x, y, (int) (width / scale) + x, (int) (height / scale) + y);
                                                }

                                                // A failed draw leaves only this part blank.
                                                try {
                                                    canvas.drawBitmap(bitmap, rect, bounds, paint);
                                                } catch (Throwable ignored) {
                                                }
                                            }
                                        }
                                    } else {
                                        if ((drawable instanceof TextIconDrawable)) {
                                            // The size level is computed once per tile from the
                                            // whole tile size; levels 1 to 3 make every text icon
                                            // draw in compact form.
                                            if (sizeLevel == 0) {
                                                sizeLevel = IconSizeUtils.getIconSizeLevel((float) tileWidth,
                                                        (float) tileHeight);
                                                compact = (sizeLevel == 1) || (sizeLevel == 2) || (sizeLevel == 3);
                                            }
                                            ((TextIconDrawable) drawable)
                                                    .drawContent(canvas, bounds.left,
                                                            bounds.top,
                                                            bounds.right,
                                                            bounds.bottom, compact,
                                                            circular ? shiftX : 0,
                                                            circular ? shiftY : 0);
                                        } else {
                                            // Any other drawable is scaled to cover its part,
                                            // clipped to the part's bounds and centred. The saved
                                            // state is restored afterwards, so the clip and
                                            // translation do not leak into the next part.
                                            int intrinsicWidth = drawable.getIntrinsicWidth();
                                            int intrinsicHeight = drawable.getIntrinsicHeight();
                                            int partSave = canvas.save();
                                            float drawWidth;
                                            float drawHeight;
                                            if ((intrinsicWidth < 1) || (intrinsicHeight < 1)) {
                                                drawWidth = width;
                                                drawHeight = height;
                                            } else {
                                                float scale;
                                                if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                                                    scale = Math.min(width / intrinsicWidth, height / intrinsicHeight);
                                                } else {
                                                    canvas.clipRect(bounds);
                                                    scale = Math.max(width / intrinsicWidth, height / intrinsicHeight);
                                                }
                                                drawWidth = intrinsicWidth * scale;
                                                drawHeight = scale * intrinsicHeight;
                                            }
                                            drawable.setBounds(0, 0, (int) drawWidth, (int) drawHeight);
                                            canvas.translate((width - drawWidth) / 2.0F
                                                            + bounds.left,
                                                    (height - drawHeight) / 2.0F
                                                            + bounds.top);
                                            drawable.draw(canvas);
                                            canvas.restoreToCount(partSave);
                                        }
                                    }
                                }
                            }
                            // Undoes the initial translation.
                            canvas.restoreToCount(save);
                        }
                        canvas.setBitmap(null);
                        String adhocName = "adhoc " + contact.getName();
                        // A circular tile is redrawn through createThumbnail, which also cuts the
                        // corner, and the square original is recycled; a square tile has its
                        // corner cut in place.
                        if (circular) {
                            Bitmap thumbnail = createThumbnail(tile, imageSize, true, borderWidth, borderOffset);
                            combined = new ReferencedResource(new ImageHolder(thumbnail), adhocName, SystemClock.elapsedRealtime());
                            combined.acquire();
                            recycleBitmap(tile);
                        } else {
                            cutCornerCircle(tile, borderWidth, borderOffset);
                            combined = new ReferencedResource(new ImageHolder(tile), adhocName, SystemClock.elapsedRealtime());
                            combined.acquire();
                        }
                    } else {
                        combined = null;
                    }
                }
            } else {
                key = null;
                combined = null;
                items = null;
                tokenArray = null;
                images = null;
            }
            // With no members or no tile, the group gets its placeholder avatar, and that avatar's
            // title becomes the key.
            if (combined == null) {
                combined = createDefaultEntry(contact, isBot);
                key = combined.getTitle();
                if ((circular) || (borderWidth > 0.0F)) {
                    Bitmap bitmap = entryToThumbnail(combined, imageSize, circular, borderWidth, borderOffset);
                    resource = new ReferencedResource(new ImageHolder(bitmap), combined.getName(), combined.getSize());
                    resource.acquire();
                    combined.release();
                } else {
                    resource = combined;
                }
            } else {
                resource = combined;
            }
        } else {
            items = null;
            tokenArray = null;
            key = null;
            resource = null;
            images = null;
        }
        // Old member images are released only after the new set is built, so references taken from
        // them above stay valid.
        releaseEntries(cachedImages);
        cachedImages = images;
        cachedItems = items;
        tokens = tokenArray;
        // Compares the new key with the stored one; any difference, including null against
        // non-null, updates currentKey and raises keyChanged.
        if (StringUtils.compareText(key, currentKey) != 0) {
            currentKey = key;
            if (keyChanged != null) {
                keyChanged.setFlag(true);
            }
        }
        // In the reuse paths resource is the same object as currentImage, and it was acquired
        // before this release, so its count does not reach zero here.
        if (currentImage != null) {
            currentImage.release();
        }
        currentImage = resource;
        this.circular = circular;
        this.borderWidth = borderWidth;
        borderInset = borderOffset;
        // A second reference is taken for the caller, on top of the one held by currentImage.
        if (resource != null) {
            resource.acquire();
        }
        return resource;
    }

    @NonNull
    public static ReferencedResource createAvatarEntry(@Nullable String name, @Nullable String profileKey, int type, boolean isBot, boolean circular) {
        if ((!ImageUtils.isEmpty(name)) && (type == 0)) {
            boolean empty = ImageUtils.isEmpty(name);
            TextIconDrawable drawable = null;
            String label;
            if (!empty) {
                String trimmed = name.trim();
                if (trimmed.length() >= 1) {
                    char first = '\000';
                    char second = '\000';
                    boolean wordStart = true;
                    for (int i = 0; (i < trimmed.length()) && (second == 0); i++) {
                        char c = trimmed.charAt(i);
                        if (Character.isWhitespace(c)) {
                            wordStart = true;
                        } else {
                            if ((Character.isLetter(c)) && (wordStart)) {
                                if (first == 0) {
                                    first = Character.toUpperCase(c);
                                } else {
                                    second = Character.toUpperCase(c);
                                }
                            }
                            wordStart = false;
                        }
                    }
                    if (first != 0) {
                        if (second == 0) {
                            label = String.valueOf(first);
                        } else {
                            label = String.valueOf(new char[]{first, Character.toUpperCase(second)});
                        }
                    } else {
                        label = null;
                    }
                } else {
                    label = null;
                }
            } else {
                label = null;
            }
            if (label != null) {
                drawable = new TextIconDrawable();
                drawable.setCircle(circular);
                drawable.setTextColor(ProfileIconColors.getForegroundColor(profileKey, isBot));
                drawable.setBackgroundColor(ProfileIconColors.getBackgroundColor(profileKey, isBot));
                drawable.setTypeface(Typeface.SANS_SERIF);
                drawable.setText(label);
            }
            if (drawable != null) {
                ImageHolder holder = new ImageHolder(drawable);
                ReferencedResource resource = new ReferencedResource(holder, label, SystemClock.elapsedRealtime());
                resource.acquire();
                return resource;
            }
        }
        String styleName = keyForType(type);
        return createPlaceholderEntry(ProfileIconColors.getBackgroundColor(profileKey, isBot), ProfileIconColors.getForegroundColor(profileKey, isBot), styleName, circular);
    }

    @NonNull
    public static ReferencedResource createDefaultEntry(@Nullable Contact contact, boolean isBot) {
        int type = contact != null ? contact.getType() : 0;
        String chatName = contact != null ? contact.getName() : null;
        String displayName;
        if (contact != null && (type == 0)) {
            displayName = AppGlobals.getDisplayNames().formatContactName(contact, null, false);
        } else {
            displayName = chatName;
        }
        return createAvatarEntry(displayName, chatName, type, isBot, false);
    }

    @NonNull
    public static ReferencedResource createProfileEntry(boolean isBot, @Nullable Contact contact) {
        String name = contact == null ? null : contact.getName();
        ProfileStyle style;
        if (ContactList.isEchoName(name)) {
            style = new ProfileStyle("profile_echo", ProfileIconColors.getEchoBackgroundColor(isBot), ProfileIconColors.getEchoForegroundColor(isBot));
        } else if ((name != null) && (name.equals(NewsBot.INSTANCE.getName()))) {
            style = new ProfileStyle("profile_seldezo", ProfileIconColors.getNewsBotBackgroundColor(isBot), ProfileIconColors.getNewsBotForegroundColor(isBot));
        } else {
            style = new ProfileStyle("profile_echo", ProfileIconColors.getEchoBackgroundColor(isBot), ProfileIconColors.getEchoForegroundColor(isBot));
        }
        return createPlaceholderEntry(style.backgroundColor, style.foregroundColor, style.styleName, false);
    }

    /**
     * Rebuilds the current item's image without registering as a listener. With force, changed is
     * null, so the listener is always called; otherwise it is called only when loadEntry reports a
     * new key. The caller's reference from loadEntry is released afterwards.
     */
    private void reloadEntry(boolean requestImages, boolean isBot, boolean circular, float borderWidth, float borderOffset, boolean force) {
        BooleanHolder changed;
        if (force) {
            changed = null;
        } else {
            changed = new BooleanHolder();
        }
        ReferencedResource resource = loadEntry(currentItem, changed, false, requestImages, isBot, circular, borderWidth, borderOffset);
        // A null result, such as for an unsupported type, notifies no one.
        if (resource == null) {
            return;
        }
        if ((changed == null) || (changed.getFlag())) {
            ContactUpdateListener listener = callback;
            if (listener != null) {
                listener.onContactUpdate(resource, currentItem);
            }
        }
        resource.release();
    }

    /**
     * Null arrays and null slots are skipped.
     */
    private static void releaseEntries(ReferencedResource[] resources) {
        if (resources == null) {
            return;
        }
        for (ReferencedResource resource : resources) {
            if (resource != null) {
                resource.release();
            }
        }
    }

    @Override
    public final void onLoaded(@Nullable Object options, int type, @NonNull String key, @NonNull ReferencedResource resource) {
        resource.acquire();
        AppState.getUiRunner().postWithPriority(() -> applyLoadedImage(this, resource, options, key, type), 0);
    }

    @Override
    public final void reset() {
        if (currentImage != null) {
            currentImage.release();
            currentImage = null;
        }
        releaseEntries(cachedImages);
        cachedImages = null;
    }

    @Override
    public final void register(@NonNull ContactUpdateListener callback, int imageSize) {
        this.callback = callback;
        this.imageSize = imageSize;
    }

    @Override
    public final void release() {
        BooleanHolder[] entries = tokens;
        tokens = null;
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                BooleanHolder entry = entries[i];
                if (entry != null) {
                    entries[i] = null;
                    entry.setFlag(true);
                }
            }
        }
        reset();
        callback = null;
    }

    @Nullable
    private static Bitmap createBlankBitmap(int size) {
        if (size < 1) {
            return null;
        }
        try {
            return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } catch (Throwable ignored) {
        }
        return null;
    }

    @NonNull
    public static String keyForType(int type) {
        switch (type) {
            case 1:
            case 3:
                return "profile_channel";
            case 4:
                return "profile_adhoc";
        }
        return "profile_user";
    }

    @Override
    public final int getSize() {
        return imageSize;
    }

    @Override
    public final void onProfileUpdated(Object options, String key, int type, @NonNull Peer peer) {
        AppState.getUiRunner().postWithPriority(() -> {
            if (currentItem == null) {
                return;
            }
            boolean isBot = false;
            boolean circular = false;
            float borderWidth = 0.0F;
            float borderOffset = 0.0F;
            if (options instanceof RenderOptions) {
                RenderOptions renderOptions = (RenderOptions) options;
                isBot = renderOptions.isBot();
                circular = renderOptions.isCircular();
                borderWidth = renderOptions.getBorderWidth();
                borderOffset = renderOptions.getBorderOffset();
            }
            int currentType = currentItem.getType();
            if ((currentType == 0) || (currentType == 1)) {
                if ((currentItem.matchesName(key)) && (currentType == type) && (currentItem.updatePeer(peer))) {
                    reloadEntry(true, isBot, circular, borderWidth, borderOffset, false);
                }
            } else if (currentType == 4) {
                ChatEntry[] items = cachedItems;
                if ((items != null) && (type == 0)) {
                    for (ChatEntry entry : items) {
                        if ((entry.matchesName(key)) && (entry.getType() == type)) {
                            if (entry.updatePeer(peer)) {
                                reloadEntry(true, isBot, circular, borderWidth, borderOffset, false);
                            }
                            return;
                        }
                    }
                }
            }
        }, 0);
    }

    @Override
    public final void onProfileError(@Nullable Object options, String key, int type) {}

    @Override
    public final void onFailed(Object options, int type, @NonNull String key) {}

    @Override
    @Nullable
    public final ReferencedResource render(Contact contact, boolean isBot, boolean circular, float borderWidth, float borderOffset) {
        return loadEntry(contact, null, true, true, isBot, circular, borderWidth, borderOffset);
    }

    /**
     * Style name and colours chosen by createProfileEntry.
     */
    private static final class ProfileStyle {
        @NonNull
        String styleName;
        int backgroundColor;
        int foregroundColor;

        ProfileStyle(@NonNull String styleName, int backgroundColor, int foregroundColor) {
            this.styleName = styleName;
            this.backgroundColor = backgroundColor;
            this.foregroundColor = foregroundColor;
        }
    }

    /**
     * Passed through requestTileIcon as options and returned in the callbacks, so late results are
     * restyled with the shape and border they were requested with.
     */
    private static final class RenderOptions {
        private final boolean isBot;
        private final boolean circular;
        private final float borderWidth;
        private final float borderOffset;

        public RenderOptions(boolean isBot, boolean circular, float borderWidth, float borderOffset) {
            this.isBot = isBot;
            this.circular = circular;
            this.borderWidth = borderWidth;
            this.borderOffset = borderOffset;
        }

        public final boolean isBot() {
            return this.isBot;
        }

        public final boolean isCircular() {
            return this.circular;
        }

        public final float getBorderOffset() {
            return this.borderOffset;
        }

        public final float getBorderWidth() {
            return this.borderWidth;
        }
    }
}
