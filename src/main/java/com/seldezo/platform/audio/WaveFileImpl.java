/*
 * Reads WAVE audio through a native decoder reached by an integer handle, opened from a file path
 * or from an app asset's file descriptor. Opening stores sample size, rate and channel count.
 * readPcm and readBytes then return 16- or 8-bit data, or null when nothing is open or the native
 * read throws. close resets the format, frees the handle and clears the path; until then a nonzero
 * handle blocks any reopen. Every public method synchronizes on the instance, so reads cannot
 * interleave with a close.
 */
package com.seldezo.platform.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.seldezo.client.core.LogKt;
import com.seldezo.ui.SeldezoBaseApplication;

import java.io.FileDescriptor;

public class WaveFileImpl extends AudioFile {
    private int bitsPerSample;
    private int channelCount;
    /**
     * 0 means nothing is open; every read and open checks it first.
     */
    private int handle;
    /**
     * Set only by openFile, and used to name the file when closing fails.
     */
    private String path;
    private int sampleRate;

    private native void nativeClose(int handle);

    private native int nativeGetChannels(int handle);

    private native int nativeGetDuration(int handle);

    private native int nativeGetSampleRate(int handle);

    private native int nativeGetSampleSize(int handle);

    private native int nativeOpenFile(String name);

    private native int nativeOpenResource(Object fileDescriptor, long offset, long length);

    private native short[] nativeRead16BitData(int handle, int count);

    private native byte[] nativeRead8BitData(int handle, int count);

    private class WaveException extends Exception {
        WaveException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * A null asset throws WaveException, which openAsset catches and logs; a null file descriptor
     * returns false without opening.
     */
    private boolean openDescriptor(AssetFileDescriptor afd) throws WaveException {
        if (afd == null) {
            throw new WaveException("Null asset");
        }
        FileDescriptor fd = afd.getFileDescriptor();
        if (fd == null) {
            return false;
        }
        // Offset and length are passed on because an asset descriptor can cover just a region of a
        // larger file.
        long startOffset = afd.getStartOffset();
        long length = afd.getLength();
        try {
            this.handle = nativeOpenResource(fd, startOffset, length);
            if (this.handle != 0) {
                this.bitsPerSample = nativeGetSampleSize(this.handle);
                this.sampleRate = nativeGetSampleRate(this.handle);
                this.channelCount = nativeGetChannels(this.handle);
                nativeGetDuration(this.handle);
            }
            // Success here needs only a nonzero handle; the format values are stored as reported.
            return this.handle != 0;
        } catch (Throwable ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("(WAVE) Failed to open raw resource (");
            sb.append(0);
            sb.append("; ");
            sb.append(ex.getClass().getName());
            sb.append("; ");
            sb.append(ex.getMessage());
            sb.append(")");
            LogKt.logWarning(sb.toString());
            // If the failure came after a handle was opened, close releases it before false is
            // returned.
            if (this.handle != 0) {
                close();
                return false;
            }
            return false;
        }
    }

    @Override
    public synchronized short[] readPcm(int count) {
        if (this.handle != 0) {
            try {
                // count goes straight to the native reader, and any Throwable it raises becomes a
                // null result.
                return nativeRead16BitData(this.handle, count);
            } catch (Throwable th) {
                return null;
            }
        }
        return null;
    }

    @Override
    public synchronized byte[] readBytes(int count) {
        if (this.handle != 0) {
            try {
                return nativeRead8BitData(this.handle, count);
            } catch (Throwable th) {
                return null;
            }
        }
        return null;
    }

    @Override
    public synchronized void close() {
        // Closing an object with no handle only clears the path.
        if (this.handle != 0) {
            this.bitsPerSample = 0;
            this.sampleRate = 0;
            this.channelCount = 0;
            try {
                nativeClose(this.handle);
            } catch (Throwable ex) {
                StringBuilder sb = new StringBuilder();
                sb.append("(WAVE) Failed to close stream (");
                Object str = this.path;
                if (str == null) {
                    str = 0;
                }
                sb.append(str);
                sb.append("; ");
                sb.append(ex.getClass().getName());
                sb.append("; ");
                sb.append(ex.getMessage());
                sb.append(")");
                LogKt.logWarning(sb.toString());
            }
            // Set to 0 even when the native close throws, so the object can be opened again.
            this.handle = 0;
        }
        this.path = null;
    }

    @Override
    public synchronized int getChannelCount() {
        return this.channelCount;
    }

    @Override
    public synchronized int getSampleRate() {
        return this.sampleRate;
    }

    @Override
    public synchronized int getSampleSize() {
        return this.bitsPerSample;
    }

    public synchronized boolean openAsset(Context context, String name) {
        AssetFileDescriptor afd;
        // context must be non-null, but the asset is read through the application instance, and an
        // already open handle makes this return false.
        if (context != null && name != null && this.handle == 0) {
            try {
                afd = SeldezoBaseApplication.getInstance().getAssets().openFd(name);
            } catch (Throwable ex) {
                // A failure to open, such as an unknown asset name, is logged and reported as
                // false.
                LogKt.logWarning("(WAVE) Failed to open asset file (" + name + "; " + ex.getClass().getName() + "; " + ex.getMessage() + ")");
                return false;
            }
            try {
                return openDescriptor(afd);
            } catch (Throwable ex2) {
                LogKt.logWarning("(WAVE) Failed to open asset file (" + name + "; " + ex2.getClass().getName() + "; " + ex2.getMessage() + ")");
                return false;
            }
        }
        return false;
    }

    public synchronized boolean openFile(String fileName) {
        if (this.handle == 0 && fileName != null && fileName.length() > 0) {
            // Recorded before opening so a later close failure can name the file.
            this.path = fileName;
            try {
                this.handle = nativeOpenFile(fileName);
                if (this.handle != 0) {
                    this.bitsPerSample = nativeGetSampleSize(this.handle);
                    this.sampleRate = nativeGetSampleRate(this.handle);
                    this.channelCount = nativeGetChannels(this.handle);
                    nativeGetDuration(this.handle);
                }
                // Only 8- and 16-bit samples with a valid rate and channel count are supported
                boolean supported = (this.handle == 0 || !(this.bitsPerSample == 8 || this.bitsPerSample == 16) || this.sampleRate <= 0 || this.channelCount <= 0) ? false : true;
                // For example, a 24-bit file opens a handle but fails the check, so it is closed
                // here and openFile returns false.
                if (!supported && this.handle != 0) {
                    close();
                }
                return supported;
            } catch (Throwable ex) {
                LogKt.logWarning("(WAVE) Failed to open file (" + fileName + "; " + ex.getClass().getName() + "; " + ex.getMessage() + ")");
                if (this.handle != 0) {
                    close();
                    return false;
                }
                return false;
            }
        }
        return false;
    }
}
