package app.core2;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import app.core.BaseTask;
import app.ui.AppGlobals;
import app.util2.DelayMillis;
import app.util2.ListUtils;
import app.util2.SortedObjectList;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.seldezo.ui.SeldezoBaseApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * General utility methods.
 */
public final class ImageUtils {
    public static String saveFileToGallery(Context context, String fileName, long timestamp) {
        if (context == null)
            return null;
        if (fileName == null)
            return null;

        FileUtils f = new FileUtils(fileName, 0);
        if(!f.isOpen())
            return null;

        // Empty files and short reads return null, so only complete file contents go to the
        // gallery.
        int length = f.length();
        if(length < 1) {
            f.close();
            return null;
        }

        byte[] buffer = ListUtils.newByteArray(length);
        boolean haveAllData = f.read(buffer, 0, buffer.length) == length;
        f.close();
        if(!haveAllData)
            return null;

        // A separate, downscaled decode (sides down toward 640) is used only for thumbnails. It
        // may be null, and it is recycled after the insert.
        Bitmap bitmap = decodeFileBitmap(fileName);
        String res = insertImageToGallery(context, buffer, bitmap, timestamp);
        if (bitmap != null)
            bitmap.recycle();
        return res;
    }

    /**
     * Stores the bitmap in the gallery as a JPEG; the stored image's URI, or null.
     */
    public static String exportToGallery(Context context, Bitmap bitmap, long timestamp) {
        if (context == null || bitmap == null)
            return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
            return null;
        return insertImageToGallery(context, out.toByteArray(), bitmap, timestamp);
    }

    private static String insertImageToGallery(Context context, byte[] data, Bitmap bitmap, long timestamp) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return null;
        if (data.length == 0)
            return null;

        String mimeType = "image/jpeg";
        if (isEmpty(mimeType))
            return null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis());
        if (timestamp > 0L)
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp);

        // Tries the external media store first, then falls back to the internal one. The URI that
        // succeeded is kept for the thumbnail inserts.
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        AppGlobals.getLogSink().debug("(GALLERY) Storing to external");
        Uri dest = writeImageBytes(uri, resolver, data, timestamp);
        if(dest == null) {
            uri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            AppGlobals.getLogSink().debug("(GALLERY) Storing to internal");
            dest = writeImageBytes(uri, resolver, data, timestamp);
        }

        if(dest == null)
            return null;

        // Thumbnails are written only below API 30. The mini thumbnail uses the bitmap's own size,
        // the micro one 50x50.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if ((bitmap != null)) {
                long id = ContentUris.parseId(dest);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if ((w > 0) && (h > 0)) {
                    saveThumbnail(resolver, uri, bitmap, id, w, h, MediaStore.Images.Thumbnails.MINI_KIND);
                    saveThumbnail(resolver, uri, bitmap, id, 50.0f, 50.0f, MediaStore.Images.Thumbnails.MICRO_KIND);
                }
            }
        }

        return dest.toString();
    }

    @SuppressLint("InlinedApi")
    private static Uri writeImageBytes(Uri uri, ContentResolver resolver, byte[] data, long timestamp) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000L);

        if (timestamp > 0L)
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, timestamp);

        Uri dest = null;
        try {
            // The row is inserted before the bytes are written. If no output stream can be opened,
            // the row is deleted again so no empty gallery entry stays behind.
            dest = resolver.insert(uri, values);
            if (dest == null) {
                AppGlobals.getLogSink().info("(GALLERY) Failed to insert (null uri)");
                return null;
            }
        } catch (Throwable err) {
            AppGlobals.getLogSink().error("(GALLERY) Failed to insert", err);
            return null;
        }

        try {
            OutputStream output = resolver.openOutputStream(dest);
            if (output != null) {
                try {
                    output.write(data);
                } catch (Throwable err) {
                    AppGlobals.getLogSink().error("(GALLERY) Failed to store", err);
                    closeQuietly(output);
                    try {
                        resolver.delete(dest, null, null);
                    } catch (Throwable ignored) {
                    }
                    return null;
                } finally {
                    closeQuietly(output);
                }
                // Returns the new URI once the data was written.
                return dest;
            } else {
                AppGlobals.getLogSink().info("(GALLERY) Failed to store");
                try {
                    resolver.delete(dest, null, null);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable err) {
            AppGlobals.getLogSink().error("(GALLERY) Failed to store", err);
            try {
                resolver.delete(dest, null, null);
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    private static boolean saveThumbnail(ContentResolver resolver, Uri uri, Bitmap bitmap,
                                         long id, float w, float h, int kind) {
        Matrix m = new Matrix();
        // Scale factors are target size over source size. Example: 640x480 to 50x50 gives 0.078 by
        // 0.104.
        m.setScale(w / bitmap.getWidth(), h / bitmap.getHeight());
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Thumbnails.KIND, kind);
        values.put(MediaStore.Images.Thumbnails.IMAGE_ID, (int) id);
        values.put(MediaStore.Images.Thumbnails.HEIGHT, scaled.getHeight());
        values.put(MediaStore.Images.Thumbnails.WIDTH, scaled.getWidth());
        OutputStream os = null;
        try {
            Uri thumbUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI.equals(uri)
                    ? MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI
                    : MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
            Uri url = resolver.insert(thumbUri, values);
            if (url == null) {
                AppGlobals.getLogSink().info("Failed to save a thumbnail (empty uri)");
                return false;
            }
            os = resolver.openOutputStream(url);
            if (os == null)
                return false;

            scaled.compress(Bitmap.CompressFormat.JPEG, 100, os);
        } catch (Throwable ex) {
            AppGlobals.getLogSink().error("Failed to save a thumbnail", ex);
            return false;
        } finally {
            // createBitmap can return the source itself when no scaling is needed, so recycling is
            // skipped in that case to keep the caller's bitmap alive.
            if (bitmap != scaled)
                scaled.recycle();
            closeQuietly(os);
        }

        AppGlobals.getLogSink().info("Saved a thumbnail");
        return true;
    }

    /**
     * Compares two string arrays and returns true if they are equal. Arrays with the same strings,
     * but in a different order are considered unequal.
     *
     * @param array1 First string array.
     * @param array2 Second string array.
     * @return True if two arrays contain identical strings in the same order. <b>null</b> strings
     * are treated as empty strings, and a <b>null</b> array as an empty array.
     */
    public static boolean equalStringArrays(String[] array1, String[] array2) {
        // A null array counts as empty, and null items compare equal to "". Example: ["a", null]
        // equals ["a", ""].
        int count1 = array1 != null ? array1.length : 0;
        int count2 = array2 != null ? array2.length : 0;
        if ((count1 == 0) && (count2 == count1))
            return true;
        if (count1 != count2)
            return false;
        for (int i = 0; i < count1; i++) {
            String s1 = array1[i];
            String s2 = array2[i];

            if (s1 == null)
                s1 = "";
            if (s2 == null)
                s2 = "";
            if (!s1.equals(s2))
                return false;
        }
        return true;
    }

    /**
     * Converts a string to lower case character by character.
     *
     * @param s String to adjust.
     * @return Adjusted string, or <b>null</b> if the input string is <b>null</b>.
     */
    public static String toLowerCaseChars(CharSequence s) {
        String result = null;
        if (s != null) {
            char[] chars = ListUtils.newCharArray(s.length());
            for (int i = 0; i < s.length(); i++)
                chars[i] = Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
            result = new String(chars);
        }
        return result;
    }

    /**
     * Converts a string to upper case character by character.
     *
     * @param s String to adjust.
     * @return Adjusted string, or <b>null</b> if the input string is <b>null</b>.
     */
    public static String toUpperCaseChars(CharSequence s) {
        String result = null;
        if (s != null) {
            char[] chars = ListUtils.newCharArray(s.length());
            for (int i = 0; i < s.length(); i++)
                chars[i] = Character.toUpperCase(s.charAt(i));
            result = new String(chars);
        }
        return result;
    }

    public static String toLowerCase(String s) {
        return s != null ? s.toLowerCase(Locale.US) : null;
    }

    public static int safeMax(int a, int b) {
        return ( a > Integer.MAX_VALUE ) ? Integer.MAX_VALUE : Math.max(a, b);
    }

    /**
     * Closes a stream, catching unhandled exceptions.
     *
     * @param s Stream to close.
     */
    public static void closeQuietly(Closeable s) {
        if (s == null)
            return;
        try {
            s.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Fits image dimensions so that the shorter side becomes 160 while the longer side
     * stays within 320.
     *
     * @param width  Image width.
     * @param height Image height.
     * @return Longer side of the fitted dimensions, or 0 if a dimension is not positive.
     */
    public static int getThumbnailLongSide(int width, int height) {
        // Worked values: 100x400 gives 160x640, which is capped to 80x320, so 320. 400x300 gives
        // 213x160, so 213. 1000x100 exceeds the cap, so the width stays 320 and the height becomes
        // 32, giving 320.
        if ((width <= 0) || (height <= 0))
            return 0;
        int w = 320;
        int h;
        if (width <= height) {
            double dh = height;
            double dw = width;
            h = (int) (160 * dh / dw);
            if (h > 320) {
                w = (int) (dw * 320 / dh);
                h = 320;
            }
            else
                w = 160;
        }
        else {
            double dw = width;
            double dh = height;
            int scaled = (int) (160 * dw / dh);
            // In this branch w keeps its initial 320 when the scaled width would exceed 320.
            if (scaled > 320)
                h = (int) (dh * 320 / dw);
            else {
                w = scaled;
                h = 160;
            }
        }
        return Math.max(w, h);
    }

    /**
     * Returns true if a string is <b>null</b> or empty.
     */
    public static boolean isEmpty(CharSequence s) {
        return (s == null) || (s.length() == 0);
    }

    /**
     * If a string sequence is empty, returns <b>null</b>.
     */
    @Nullable
    public static <T extends CharSequence> T emptyToNull(T s) {
        if ((s != null) && (s.length() == 0))
            return null;
        return s;
    }

    /**
     * A null string becomes empty.
     */
    @NonNull
    public static String emptyIfNull(@Nullable String s) {
        return s != null ? s : "";
    }

    /**
     * A <b>null</b> string sequence becomes an empty one.
     */
    @NonNull
    public static CharSequence orEmpty(@Nullable CharSequence s) {
        return (s == null) ? "" : s;
    }

    /**
     * Splits a string by a separator, skipping empty parts. Unlike String.split(), the
     * separator is not a regular expression.
     *
     * @param s  String to split.
     * @param ch Separator to split by.
     * @return Array of substrings, or <b>null</b> if there are none.
     */
    public static String[] splitString(String s, String ch) {
        int count = 0;
        int pos = 0;
        // First pass only counts non-empty parts so the array can be sized exactly. The second
        // pass fills it. Example: "a,,b," split by "," gives ["a", "b"]; an input with no
        // non-empty parts gives null.
        for (int ix = s.indexOf(ch); ix >= pos; ix = s.indexOf(ch, pos)) {
            if (ix > pos)
                count++;
            // Advances by the separator length, so separators longer than one character work.
            pos = ix + ch.length();
        }
        if (pos < s.length())
            count++;
        if (count == 0)
            return null;
        String[] items = new String[count];
        pos = 0;
        int at = 0;
        for (int ix = s.indexOf(ch); ix >= pos; ix = s.indexOf(ch, pos)) {
            if (ix > pos)
                items[at++] = s.substring(pos, ix);
            pos = ix + ch.length();
        }
        if (pos < s.length())
            items[at] = s.substring(pos);
        return items;
    }

    /**
     * Joins an array of strings, skipping empty items.
     *
     * @param items     Items to join.
     * @param separator Separator.
     * @return Resulting string.
     */
    public static String joinStrings(String[] items, String separator) {
        // Returns null for a null or empty array, and also when every item is empty.
        if ((items == null) || (items.length == 0))
            return null;
        StringBuilder sb = null;
        for (String item : items) {
            if (isEmpty(item))
                continue;
            if (sb == null)
                sb = new StringBuilder(item);
            else {
                sb.append(separator);
                sb.append(item);
            }
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * Scales a bitmap proportionally to make its longest dimension equal to a specified size.
     *
     * @param bitmap Bitmap to scale. This source bitmap is not destroyed or recycled.
     * @param size   Target size.
     * @param force  Also scale a bitmap that already fits into the target size.
     * @return Scaled bitmap, the source bitmap if no scaling is done, or <b>null</b> on failure.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size, boolean force) {
        if (bitmap == null)
            return null;
        if (bitmap.isRecycled())
            return null;
        if (size <= 0)
            return null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // The scale comes from the longer side. Example: 1000x500 with size 200 gives 0.2, so
            // the result is 200x100; the + 0.5f rounds to the nearest pixel.
            float scale = (float) size / (float) Math.max(width, height);
            int newWidth = (int) ((float) width * scale + 0.5f);
            int newHeight = (int) ((float) height * scale + 0.5f);
            if ((width <= size) && (height <= size)) {
                // A forced rescale happens only when both sides change. An image that already fits
                // is otherwise returned as the same object.
                if (force && (width != newWidth) && (height != newHeight))
                    return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                return bitmap;
            }
            // Small targets first go through an intermediate bitmap of double the target size.
            boolean singlePass = (size > 180);
            Bitmap n = null;
            // At most two rounds. If the two-step path runs out of memory, the loop retries once
            // in a single pass, then gives up with null.
            while ( true ) {
                Bitmap src = null;
                try {
                    if (!singlePass)
                        src = Bitmap.createScaledBitmap(bitmap, newWidth * 2, newHeight * 2, true);
                    if (src == null)
                        src = bitmap;
                    n = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
                }
                catch (OutOfMemoryError om) {
                    AppGlobals.getLogSink().info("(IMAGE) Out of memory while scaling (single pass: " + singlePass + ")");
                }
                // Recycles only the intermediate bitmap, never the caller's bitmap or the one
                // being returned.
                if ((src != null) && (bitmap != src) && (src != n))
                    src.recycle();
                if (n != null)
                    return n;
                if (singlePass)
                    return null;
                singlePass = true;
            }
        }
        catch (Throwable ex) {
            return null;
        }
    }

    public static BitmapDrawable createDrawable(byte[] data) {
        if (data == null)
            return null;
        // Null or empty data, or any decoding exception, gives null.
        if (data.length == 0)
            return null;
        InputStream ms = null;
        try {
            ms = new ByteArrayInputStream(data);
            return new BitmapDrawable(SeldezoBaseApplication.getInstance().getResources(), ms);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeQuietly(ms);
        }
    }

    @Nullable
    public static Bitmap cropToSquare(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == height)
            return bitmap;
        // Crops the centered square. Example: 300x200 gives d 200, dx 50, dy 0. A square input
        // comes back as the same object, so callers must not recycle both.
        int d = Math.min(width, height);
        int dx = (width - d) / 2;
        int dy = (height - d) / 2;
        try {
            return Bitmap.createBitmap(bitmap, dx, dy, d, d);
        }
        catch (OutOfMemoryError err) {
            AppGlobals.getLogSink().error("Failed to truncate an " + width + "x" + height + " bitmap to " + d + "x" + d, err);
            return null;
        }
    }

    public static byte[] compressToJpeg(Bitmap bitmap, int maxSize) {
        // Limits below 1024 bytes are rejected up front. Integer.MAX_VALUE always gives a single
        // pass at quality 100.
        if ((bitmap == null) || (maxSize < 1024))
            return null;
        ByteArrayOutputStream os = null;
        // Starts at 105 so the first pass encodes at quality 100. Quality then drops by 5 per pass
        // down to 10. If the output is still above maxSize at quality 10, it is returned anyway.
        int q = 105;
        try {
            os = new ByteArrayOutputStream(1024);
            do {
                q -= 5;
                os.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, q, os);
            } while ((os.size() > maxSize) && (q > 10));
            AppGlobals.getLogSink().debug("(IMAGE) Compressed jpeg " + bitmap.getWidth() + "x" + bitmap.getHeight() + " to " + os.size() + " bytes with quality " + q);
            return os.toByteArray();
        }
        catch (OutOfMemoryError err) {
            AppGlobals.getLogSink().info("(IMAGE) Ran out of memory when encoding bitmap as JPEG");
            return null;
        }
    }

    /**
     * Formats an integer number as 0-999, 1K, 1K+, 10K, 10K+, 100K+, 1M+ strings.
     *
     * @param value Numeric value to format.
     * @return Formatted string.
     */
    public static String formatCount(int value) {
        String s;
        // Negative values fall into this branch and print as plain numbers.
        if (value < 1000)
            s = Integer.toString(value);
        else if (value < 1000000) {
            // Examples: 1500 gives "1K+", 2000 gives "2K", 999999 gives "999K+", 1000000 gives
            // "1M".
            int f = value / 1000;
            s = f + "K";
            if ((value - f * 1000) != 0)
                s += "+";
        }
        else {
            int f = value / 1000000;
            s = f + "M";
            if ((value - 1000000 * f) != 0)
                s += "+";
        }
        return s;
    }

    // Set once String.format fails; from then on the value is formatted manually.
    private static boolean formatFailed = false;

    /**
     * Formats a double value as a string with a specified number of fractional digits.
     *
     * @param d     Value to format.
     * @param scale Number of fractional digits.
     * @return Formatted value.
     */
    public static String formatDouble(double d, int scale) {
        if (scale < 0)
            return Double.toString(d);

        if (!formatFailed) {
            try {
                // The format string is built from scale, so scale 3 gives "%.3f". Locale.US keeps
                // the decimal point a dot.
                return String.format(Locale.US, "%." + scale + "f", d);
            }
            catch (Throwable ex) {
                formatFailed = true;
            }
        }
        // Fallback formatting truncates instead of rounding. Example: 2.567 with scale 2 gives
        // "2.56".
        String s = (d < 0) ? "-" : "";
        if (d < 0)
            d = -d;
        int wp = (int) d;
        s += Integer.toString(wp);
        if (scale > 0) {
            s += ".";
            double fp = (d - wp);
            for (int i = 0; i < scale; i++)
                fp *= 10;
            s += Integer.toString((int) fp);
        }
        return s;
    }

    private static Bitmap decodeFileBitmap(String path) {
        if ((path == null))
            return null;
        File file = new File(path);
        Uri uri = Uri.fromFile(file);
        if (uri != null)
            return decodeDownscaled(uri, 640);
        return null;
    }

    /**
     * Wraps a stream so that skip() either skips the full count or stops at end of data. A single
     * skip may move fewer bytes than asked. When it moves none, one byte is read, which either
     * makes progress or reports the end.
     */
    static final class SkippingInputStream extends FilterInputStream {
        public SkippingInputStream(InputStream in) { super(in); }

        @Override
        public final long skip(long n) throws IOException
        {
            long total = 0;

            while (total < n)
            {
                // Loops until the total reaches n, because one underlying skip can return less
                // than asked.
                long skipped = in.skip(n - total);
                if (skipped == 0)
                {
                    int b = read();
                    if (b < 0)
                        break;

                    skipped = 1;
                }

                total += skipped;
            }

            return total;
        }
    }

    public static Bitmap decodeDownscaled(Uri uri, int maxSize) {
        InputStream inputStream = null;
        int scale = 1;
        int width = 0;
        int height = 0;
        try {
            inputStream = openUriStream(uri);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // Bounds-only pass: only the dimensions are filled in. The stream is used up
            // afterwards, so the full decode below opens a new one.
            BitmapFactory.decodeStream(new SkippingInputStream(inputStream), null, options);
            closeQuietly(inputStream);
            inputStream = null;

            width = options.outWidth;
            height = options.outHeight;

            // Doubles the sample size while both sides are still above maxSize, so the smaller
            // side ends at or below maxSize. Example: 3000x2000 with 640 gives 1500x1000, then
            // 750x500, so scale is 4. Unknown bounds (0) leave scale at 1.
            while ((width / scale > maxSize) && (height / scale > maxSize)) {
                scale *= 2;
            }

            BitmapFactory.Options options1 = new BitmapFactory.Options();
            options1.inSampleSize = scale;
            options1.inDither = true;
            options1.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap res = null;
            int retries = 0;
            // Up to 3 decode attempts, each on a freshly opened stream, because a failed decode
            // has consumed the previous one.
            while ((retries < 3) && (res == null)) {
                inputStream = openUriStream(uri);

                if (retries > 0)
                    BaseTask.prepareRetry();

                res = BitmapFactory.decodeStream(inputStream, null, options1);
                if (res == null) {
                    closeQuietly(inputStream);
                    inputStream = null;
                }

                retries++;
            }

            if (res == null)
                throw new Exception("failed to decode");

            AppGlobals.getLogSink().debug("Loaded downscaled image x" + scale + " from " + width + "x" + height + " to " + res.getWidth() + "x" + res.getHeight() + ", retries: " + retries);
            return res;
        }
        catch (Throwable ex) {
            AppGlobals.getLogSink().error("Failed to load downscaled image x" + scale + " from " + width + "x" + height, ex);
            return null;
        }
        finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Stringifies a throwable's stack trace.
     *
     * @param tr Throwable.
     * @return Stack trace as a string.
     */
    public static String stackTraceToString(Throwable tr) {
        StringWriter sw = new StringWriter();
        sw.write(tr.toString());
        sw.write("\n");
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public static Matrix getExifRotationMatrix(Uri uri, DelayMillis lastModifiedDateTime) {
        if (uri == null)
            return null;

        Matrix m = null;
        // Left null for orientation 1, an absent tag or any read error. In those cases no
        // transform is applied.
        InputStream inputStream = null;
        try {
            inputStream = ImageUtils.openUriStream(uri);

            // For file URIs, the file's modification time is taken first. Because of this, the
            // EXIF date below is used only when no file time is available.
            if ("file".equals(uri.getScheme()) && (uri.getPath() != null)) {
                File file = new File(uri.getPath());
                lastModifiedDateTime.set(file.lastModified());
            }

            Metadata metadata = ImageMetadataReader.readMetadata(inputStream);
            if (metadata == null)
                return null;

            ExifDirectoryBase directory = (ExifDirectoryBase)metadata.getFirstDirectoryOfType(ExifDirectoryBase.class);
            if (directory == null)
                return null;

            if (directory.containsTag(ExifDirectoryBase.TAG_ORIENTATION)) {
                int orientation = directory.getInt(ExifDirectoryBase.TAG_ORIENTATION);
                AppGlobals.getLogSink().debug("(IMAGE) EXIF orientation tag: " + orientation);
                switch (orientation) {
                    case 2: // mirror
                        m = new Matrix();
                        m.setScale(-1, 1);
                        break;
                    case 3: // rotate 180
                        m = new Matrix();
                        m.setRotate(180);
                        break;
                    case 4: // rotate 180 and mirror
                        m = new Matrix();
                        m.setRotate(180);
                        // postScale applies the mirror after the rotation. Swapping the order
                        // would mirror along the other axis.
                        m.postScale(-1, 1);
                        break;
                    case 5: // rotate 90 and mirror
                        m = new Matrix();
                        m.setRotate(90);
                        m.postScale(-1, 1);
                        break;
                    case 6: // rotate 90
                        m = new Matrix();
                        m.setRotate(90);
                        break;
                    case 7: // rotate -90 and mirror
                        m = new Matrix();
                        m.setRotate(-90);
                        m.postScale(-1, 1);
                        break;
                    case 8: // rotate -90
                        m = new Matrix();
                        m.setRotate(-90);
                        break;
                }
            }

            // Use the EXIF date when no date is known yet.
            if ((lastModifiedDateTime.get() == 0) && directory.containsTag(ExifDirectoryBase.TAG_DATETIME_ORIGINAL)) {
                Date d = directory.getDate(ExifDirectoryBase.TAG_DATETIME_ORIGINAL);
                if ((d == null) && directory.containsTag(ExifDirectoryBase.TAG_DATETIME))
                    d = directory.getDate(ExifDirectoryBase.TAG_DATETIME);
                if (d != null) {
                    // Try to get time zone info (tag 34858).
                    if (directory.containsTag(34858)) {
                        byte[] t = directory.getByteArray(34858);
                        if ((t != null) && (t.length > 1)) {
                            // Combines the first two bytes in little-endian order into a signed
                            // 16-bit value via the short cast below.
                            int tz = (((int) t[1] & 0xFF) << 8) | ((int) t[0] & 0xFF);
                            d.setTime(d.getTime() - (short) tz * 3600000L);
                        }
                    }
                    lastModifiedDateTime.set(d.getTime());
                }
            }
        }
        catch (Throwable ex) {
            // Any failure is logged, and whatever matrix was built so far (usually null) is
            // returned.
            AppGlobals.getLogSink().error("Failed to read image exit data", ex);
        }
        finally {
            ImageUtils.closeQuietly(inputStream);
        }

        return m;
    }

    /**
     * Returns the smaller display side in landscape orientation and the larger one otherwise.
     * @param context Application context for current dimensions.
     * @return Display side, or 0 if it can't be determined.
     */
    public static int getPortraitDisplayDimension(Context context) {
        if (context == null)
            return 0;
        Configuration config = context.getResources().getConfiguration();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if ((config == null) || (wm == null))
            return 0;
        Display display = wm.getDefaultDisplay();
        if (display == null)
            return 0;
        // Landscape returns the shorter display side and other orientations the longer, so the
        // value matches the long side when held upright.
        boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        return isLandscape ? Math.min(display.getWidth(), display.getHeight()) : Math.max(display.getWidth(), display.getHeight());
    }

    /**
     * Returns the larger display side in landscape orientation and the smaller one otherwise.
     * @param context Application context for current dimensions.
     * @return Display side, or 0 if it can't be determined.
     */
    public static int getLandscapeDisplayDimension(Context context) {
        if (context == null)
            return 0;
        Configuration config = context.getResources().getConfiguration();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if ((config == null) || (wm == null))
            return 0;
        Display display = wm.getDefaultDisplay();
        if (display == null)
            return 0;
        boolean isLandscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        return isLandscape ? Math.max(display.getWidth(), display.getHeight()) : Math.min(display.getWidth(), display.getHeight());
    }

    /**
     * Returns true if external storage is available, false otherwise.
     */
    public static boolean isExternalStorageAvailable() {
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File f = Environment.getExternalStorageDirectory();
                // Requires mounted media, an existing storage directory and storage permission.
                // Any exception gives false.
                return ((f != null) && f.exists() && AppGlobals.getPermissions().isStorageGranted());
            }
        }
        catch (Throwable ex) {
            return false;
        }

        return false;
    }

    /**
     * Splits a string into multiple lines by "\n" characters, skipping empty lines.
     *
     * @param s String to unpack.
     * @return Non-empty lines, or <b>null</b> if there are none.
     */
    @Nullable
    public static SortedObjectList splitLines(@Nullable String s) {
        if (s == null)
            return null;
        // Returns null rather than an empty list when there are no non-empty lines. Example:
        // "\n\na\n" gives ["a"].
        SortedObjectList lines = null;
        int pos = 0;
        final String newLine = "\n";
        int ix = s.indexOf(newLine);
        while (ix >= pos) {
            if (ix > pos) {
                if (lines == null)
                    lines = new ArrayList2();
                lines.add(s.substring(pos, ix));
            }
            pos = ix + 1;
            ix = s.indexOf(newLine, pos);
        }
        if (pos < s.length()) {
            if (lines == null)
                lines = new ArrayList2();
            lines.add(s.substring(pos));
        }
        return lines;
    }

    /**
     * Joins multiple lines into a string. Opposite of splitLines.
     *
     * @param lines Lines to pack.
     * @return Joined string.
     */
    public static String joinLines(SortedObjectList lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            // The length check is enough as a separator rule because splitLines never yields empty
            // lines.
            if (sb.length() != 0)
                sb.append("\n");
            sb.append((String) lines.get(i));
        }
        return sb.toString();
    }

    /**
     * Reads a range of data from a byte array stream. The output buffer must have enough space
     * to fit the range.
     *
     * @param stream Input stream.
     * @param data   Output data buffer.
     * @param offset Start offset.
     * @param count  Number of bytes to read.
     * @return True if the offset and count parameters are valid, and false otherwise.
     */
    public static boolean readRange(ByteArrayInputStream stream, byte[] data, int offset, int count) {
        // Only the offset and count are checked. The buffer must already hold count bytes.
        if ((offset < 0) || (count < 1))
            return false;
        stream.skip(offset);
        stream.read(data, 0, count);
        return true;
    }

    public static String saveBitmapToGallery(Context context, Bitmap bitmap, long timestamp) {
        if (context == null)
            return null;
        if (bitmap == null)
            return null;
        byte[] buffer = ImageUtils.compressToJpeg(bitmap, Integer.MAX_VALUE);
        if (buffer == null)
            return null;
        // The JPEG bytes come from the full-size bitmap. The 640 copy is only for thumbnails and
        // is recycled unless scaleBitmap returned the original.
        Bitmap scaled = ImageUtils.scaleBitmap(bitmap, 640, false);
        String res = insertImageToGallery(context, buffer, scaled, timestamp);
        if ((scaled != null) && (scaled != bitmap))
            scaled.recycle();
        return res;
    }

    public static String saveUriToGallery(Context context, Uri uri, long timestamp) {
        if (uri == null)
            return null;
        InputStream inputStream = null;
        try {
            inputStream = ImageUtils.openUriStream(uri);
            // The whole stream is read to its end. No bytes gives null.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = inputStream.read(chunk)) != -1)
                out.write(chunk, 0, count);
            byte[] buffer = out.toByteArray();
            if (buffer.length < 1)
                return null;

            Bitmap bitmap = ImageUtils.decodeDownscaled(uri, 640);
            String res = insertImageToGallery(context, buffer, bitmap, timestamp);
            if (bitmap != null)
                bitmap.recycle();
            return res;
        }
        catch (IOException err) {
            return null;
        }
        finally {
            ImageUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Safely opens a URI input stream.
     */
    public static InputStream openUriStream(Uri uri) throws FileNotFoundException {
        if (uri == null)
            return null;

        // Non-file schemes go through the content resolver. File URIs are opened directly by path.
        // A null URI or null path gives null.
        if (!"file".equals(uri.getScheme()))
            return SeldezoBaseApplication.getInstance().getContentResolver().openInputStream(uri);

        String path = uri.getPath();
        if (path == null)
            return null;

        return new FileInputStream(path);
    }
}
