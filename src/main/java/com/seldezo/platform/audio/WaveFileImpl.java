/*
 * Reads WAVE audio through a native library, keeping an integer handle that is 0 whenever nothing
 * is open. openFile or openAsset opens a source once and caches its sample size, rate and channel
 * count; readPcm and readEncoded then pull 16-bit or 8-bit data. clear closes the handle and
 * resets the cached format so the object can be opened again. Every public method synchronizes on
 * the instance, so opening, reading and closing never interleave.
 */
package com.seldezo.platform.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import app.chat.Log2;

import com.seldezo.ui.SeldezoBaseApplication;

import java.io.FileDescriptor;

public class WaveFileImpl extends AudioInputSource {

    /**
     * Thrown only by openDescriptor for a null descriptor; openAsset catches and logs it.
     */
    private static final class NullAssetException extends Exception {
        NullAssetException() {
            super("Null asset");
        }
    }

    private int handle;
    private String path;

    private int sampleSize;
    private int channels;
    private int sampleRate;
    private boolean openDescriptor(AssetFileDescriptor descriptor) throws NullAssetException {
        if (descriptor == null) {
            throw new NullAssetException();
        }
        FileDescriptor fd = descriptor.getFileDescriptor();
        if (fd == null) {
            return false;
        }
        // Offset and length locate the asset's bytes inside the file behind the descriptor, so the
        // native side reads only that region.
        final long off = descriptor.getStartOffset();
        final long len = descriptor.getLength();
        try {
            handle = nativeOpenResource(fd, off, len);
            if (handle != 0) {
                sampleSize = nativeGetSampleSize(handle);
                sampleRate = nativeGetSampleRate(handle);
                channels = nativeGetChannels(handle);
                nativeGetDuration(handle);
            }
            // Any non-zero handle succeeds; unlike openFile, the sample size, rate and channels
            // are not checked here.
            return handle != 0;
        } catch (Throwable ex) {
            Log2.logException("(WAVE) Failed to open raw resource 0", ex);
        }
        // Reached only after an exception; closes a handle the native open may already have
        // returned.
        if (handle != 0) { clear(); }
        return false;
    }

    public final synchronized boolean openAsset(Context context, String asset) {
        // Refuses to reopen while a handle is held, so clear must run first.
        if ((context == null) || (asset == null) || (handle != 0)) {
            return false; // invalid data or already open
        }
        AssetFileDescriptor descriptor;
        try {
            // The asset is opened from the application instance's assets, so the context argument
            // is only checked for null.
            Context appContext = SeldezoBaseApplication.getInstance();
            descriptor = appContext.getAssets().openFd(asset);
        } catch (Throwable ex) {
            Log2.logException("(WAVE) Failed to open asset file " + asset, ex);
            return false;
        }
        try {
            return openDescriptor(descriptor);
        } catch (Throwable ex) {
            Log2.logException("(WAVE) Failed to open asset file " + asset, ex);
            return false;
        }
    }

    @Override
    public final synchronized int getSampleRate() {
        return channels;
    }

    @Override
    public final synchronized int getBufferSize() {
        return sampleRate;
    }

    @Override
    public final synchronized int getAvailable() {
        return sampleSize;
    }

    public final synchronized boolean openFile(String path) {
        if ((handle != 0) || (path == null) || (path.length() <= 0)) {
            return false;
        }
        // Stored before opening so clear can name the file in its failure log.
        this.path = path;
        try {
            handle = nativeOpenFile(path);
            if (handle != 0) {
                this.sampleSize = nativeGetSampleSize(handle);
                this.sampleRate = nativeGetSampleRate(handle);
                this.channels = nativeGetChannels(handle);
                nativeGetDuration(handle);
            }
            // Accepts only 8- or 16-bit samples with a positive rate and channel count; for
            // example a 24-bit file opens a handle, fails here, and is closed by clear before
            // false is returned.
            if (handle != 0 && (sampleSize == 8 || sampleSize == 16) && sampleRate > 0 && channels > 0) {
                return true;
            }
        } catch (Throwable ex) {
            Log2.logException("(WAVE) Failed to open file " + path, ex);
        }
        if (handle != 0) { clear(); }
        return false;
    }

    @Override
    public final synchronized short[] readPcm(int size) {
        // Returns null when nothing is open or the native read throws; readEncoded behaves the
        // same way.
        if (handle == 0) {
            return null;
        }
        short[] data = null;
        try {
            data = nativeRead16BitData(handle, size);
        } catch (Throwable ex) {
            data = null;
        }
        return data;
    }

    @Override
    public final synchronized byte[] readEncoded(int size) {
        if (handle == 0) {
            return null;
        }
        byte[] data = null;
        try {
            data = nativeRead8BitData(handle, size);
        } catch (Throwable ex) {
            data = null;
        }
        return data;
    }

    @Override
    public final synchronized void clear() {
        if (handle != 0) {
            sampleSize = 0;
            sampleRate = 0;
            channels = 0;
            try {
                nativeClose(handle);
            } catch (Throwable ex) {
                Log2.logException("(WAVE) Failed to close stream " + ((path == null) ? 0 : path), ex);
            }
            // Reset even if the native close threw, so later opens are not refused.
            handle = 0;
        }
        // Cleared even when no handle was open.
        path = null;
    }

    private native int nativeOpenFile(String path);
    private native int nativeOpenResource(Object fd, long off, long len);
    private native void nativeClose(int handle);
    private native int nativeGetSampleSize(int handle);
    private native int nativeGetSampleRate(int handle);
    private native int nativeGetChannels(int handle);
    private native int nativeGetDuration(int handle);
    private native short[] nativeRead16BitData(int handle, int size);
    private native byte[] nativeRead8BitData(int handle, int size);
}
