/*
 * Wraps a native image library loaded as "imgutils". An instance stores one bitmap in a
 * native-side ByteBuffer when constructed; rotate, scale, crop and the flips work on that buffer,
 * and takeBitmap turns it back into a Bitmap and frees it. After takeBitmap, or if storing
 * returned null, every edit is a no-op and a further takeBitmap returns null. finalize frees a
 * buffer that was never taken, and the static methods convert between bitmaps, WebP bytes and YUV
 * frames without touching any instance.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.utils;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

public class NativeImageUtils {
    //---------------------------------------------------------------------
    // Instance Variables (private)
    //---------------------------------------------------------------------
    private ByteBuffer buffer  = null;

    //---------------------------------------------------------------------
    // Public Methods
    //---------------------------------------------------------------------

    public NativeImageUtils(Bitmap bitmap) {
        storeBitmap(bitmap);
    }

    /**
     * synchronized on the class, so decodes from different threads run one at a time.
     */
    public static synchronized Bitmap webpToBitmap(Bitmap bm, byte[] data, int offset, int length, int degree_cw, int flip_type) {
        return jniWb(bm, data, offset, length, degree_cw, flip_type);
    }

    //---------------------------------------------------------------------
    // Private Methods
    //---------------------------------------------------------------------

    private void storeBitmap(Bitmap bitmap) {
        // A second store frees the earlier native buffer first, so that buffer is not left
        // allocated.
        if (buffer != null) {
            freeBitmap();
        }
        buffer = jniStoreBitmap(bitmap);
    }

    public static byte[] bitmapToWebp(Bitmap bm, int out_w, int out_h, int degree_cw) {
        return jniBw(bm, out_w, out_h, degree_cw);
    }

    public static byte[] yuvToWebp(byte[] originalImgData, int width, int height, int out_w, int out_h, int degree_cw, int format) {
        return jniYw(originalImgData, width, height, out_w, out_h, degree_cw, format);
    }

    /**
     * Maps an Android {@link ImageFormat} value to the format code used by the native library.
     * @return the native format code, or -1 for unsupported formats.
     */
    public static int mapImageFormat(int androidImageFormat) {
        switch (androidImageFormat) {
            case ImageFormat.NV21:
                return 0;
            case ImageFormat.YV12:
                return 1;
            case ImageFormat.YUY2:
                return 2;
            case ImageFormat.NV16:
                return 3;
            case ImageFormat.YUV_420_888:
                return 4;
            default:
                return -1;
        }
    }

    private Bitmap restoreBitmap() {
        if (buffer == null) {
            return null;
        }

        return jniRestoreBitmap(buffer);
    }

    private void freeBitmap() {
        if (buffer == null) {
            return;
        }
        jniFreeBitmap(buffer);
        // Clearing the field marks the buffer as released, so later frees, edits and finalize skip
        // it.
        buffer = null;
    }

    //---------------------------------------------------------------------
    // Native Methods
    //---------------------------------------------------------------------

    private static native ByteBuffer jniStoreBitmap(Bitmap bitmap);

    private static native Bitmap jniRestoreBitmap(ByteBuffer buffer);

    private static native void jniFreeBitmap(ByteBuffer buffer);

    private static native byte[] jniBw(Bitmap bm, int out_w, int out_h, int degree_cw);

    private static native byte[] jniYw(byte[] originalImgData, int width, int height, int out_w, int out_h, int degree_cw, int format);

    private static native Bitmap jniWb(Bitmap bm, byte[] data, int offset, int length, int degree_cw, int flip_type);

    private static native void jniRotateBitmap(ByteBuffer buffer, int degree_cw);

    private static native void jniScaleBitmap(ByteBuffer buffer, int scale_w, int scale_h);

    private static native void jniCropBitmap(ByteBuffer buffer, int x, int y, int right, int bottom);

    private static native void jniFlipBitmapVertical(ByteBuffer buffer);

    private static native void jniFlipBitmapHorizontal(ByteBuffer buffer);

    static {
        // Runs when the class is first initialized; if the library cannot be found,
        // UnsatisfiedLinkError is thrown and the class cannot be used.
        System.loadLibrary("imgutils");
    }

    public Bitmap takeBitmap() {
        // The restore runs before the free because restoring reads the buffer; afterwards the
        // instance holds nothing.
        Bitmap bitmap = restoreBitmap();
        freeBitmap();
        return bitmap;
    }

    public void rotate(int degree_cw) {
        if (buffer == null) {
            return;
        }
        jniRotateBitmap(buffer, degree_cw);
    }

    public void scale(int scale_w, int scale_h) {
        if (buffer == null) {
            return;
        }
        jniScaleBitmap(buffer, scale_w, scale_h);
    }

    public void crop(int x, int y, int right, int bottom) {
        if (buffer == null) {
            return;
        }
        jniCropBitmap(buffer, x, y, right, bottom);
    }

    public void flipHorizontal() {
        if (buffer == null) {
            return;
        }
        jniFlipBitmapHorizontal(buffer);
    }

    public void flipVertical() {
        if (buffer == null) {
            return;
        }
        jniFlipBitmapVertical(buffer);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Finalizing an instance whose bitmap was already taken does nothing.
        if (buffer == null) {
            return;
        }
        freeBitmap();
    }
}
