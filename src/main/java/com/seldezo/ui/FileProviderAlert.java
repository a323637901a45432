/*
 * A content provider that answers every file request with one bundled sound asset,
 * snd/silence.wav. The uri and mode are ignored. delete, update, insert and query change nothing
 * and return zero or null. getType always reports the wav MIME type, and failures to open the
 * asset are logged and give null.
 */
package com.seldezo.ui;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.chat.Log2;

public class FileProviderAlert extends ContentProvider {
    /**
     * Row count returned by delete and update, meaning nothing was affected.
     */
    public static final int NO_RESULT = 0;

    // ========================================================================
    // Defaults

    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return NO_RESULT;
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return NO_RESULT;
    }

    @Nullable
    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public final boolean onCreate() {
        // Needs no setup, so it reports a successful load immediately.
        return true;
    }

    @Nullable
    @Override
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // No table data is offered, so every query yields a null cursor.
        return null;
    }

    // ========================================================================
    // Alert sound access

    @Override
    public final ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) {
        try {
            SeldezoBaseApplication app = SeldezoBaseApplication.getInstance();
            // Any uri maps to this one asset; on failure the error is logged and the method falls
            // through to return null.
            AssetFileDescriptor fd = app.getAssets().openFd("snd/silence.wav");
            return fd.getParcelFileDescriptor();
        } catch (Throwable ex) {
            Log2.logException("Failed to open asset file", ex);
        }
        return null;
    }

    @Nullable
    @Override
    public final AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode) {
        try {
            // Returns the asset with its offset and length, so readers get only the sound data.
            return SeldezoBaseApplication.getInstance().getAssets().openFd("snd/silence.wav");
        } catch (Throwable ex) {
            Log2.logException("Failed to open asset file", ex);
        }
        return null;
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        // Looks up the platform MIME type for the wav extension, and falls back to a generic
        // binary type if the table has no entry.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav");
        return type != null ? type : "application/octet-stream";
    }
}
