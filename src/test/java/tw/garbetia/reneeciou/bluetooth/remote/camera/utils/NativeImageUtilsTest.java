/*
 * Exercises NativeImageUtils under Robolectric along three paths. The saved-picture path rotates
 * and mirrors an image and then takes its bitmap once. The thumbnail path scales an image and then
 * crops it. The frame path has the camera side encode NV21 or bitmap frames to WebP, and the
 * shutter side decode them after a text marker at a requested size and orientation; bad input
 * gives null. The helpers write pixel arrays into ARGB_8888 bitmaps and read them back, so exact
 * results can be compared as arrays and lossy WebP results per channel.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeImageUtilsTest {

    private static Bitmap bitmap(int width, int height, int... pixels) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals the width, so the pixels are read row by row with no padding, and the
        // array must hold at least width * height values.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** A frame as the camera sends it: marker, then the encoded image. */
    private static byte[] framed(byte[] image) {
        byte[] marker = "reneeciou".getBytes();
        // copyOf zero-pads the marker to the full length and arraycopy then fills the tail with
        // the image. The marker is 9 bytes, which is why the decode calls use offset 9 and length
        // data.length - 9.
        byte[] data = Arrays.copyOf(marker, marker.length + image.length);
        System.arraycopy(image, 0, data, marker.length, image.length);
        return data;
    }

    private static void assertColor(String where, int expected, int actual) {
        // lossy WebP: each channel within 48 of the sent colour
        for (int shift = 0; shift < 24; shift += 8) {
            // Shifts 0, 8 and 16 compare blue, green and red; alpha is never checked.
            int diff = Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff));
            assertTrue(where + ": " + Integer.toHexString(actual), diff < 48);
        }
    }

    @Test
    public void savedPictureIsRotatedAndMirrored() {
        // StorageUtils.writeFile: rotate by the capture rotation, mirror front-camera shots
        // 1 2 3
        // 4 5 6  (opaque grey levels)
        int[] p = new int[7];
        for (int i = 1; i < p.length; i++) {
            p[i] = Color.rgb(i, i, i);
        }
        NativeImageUtils image = new NativeImageUtils(bitmap(3, 2, p[1], p[2], p[3], p[4], p[5], p[6]));
        // Rotating turns the 3x2 image into 2x3 with rows 4 1 / 5 2 / 6 3. Flipping then swaps
        // each row to 1 4 / 2 5 / 3 6, which is the expected array.
        image.rotate(90);
        image.flipHorizontal();
        Bitmap saved = image.takeBitmap();

        assertEquals(2, saved.getWidth());
        assertEquals(3, saved.getHeight());
        // rotated clockwise: 4 1 / 5 2 / 6 3, then mirrored
        assertArrayEquals(new int[] {p[1], p[4], p[2], p[5], p[3], p[6]}, pixels(saved));
        // takeBitmap hands the bitmap over once; a second call gives null.
        assertNull(image.takeBitmap());
    }

    @Test
    public void galleryThumbnailIsScaledAndCroppedToCentre() {
        // CameraPanelFragment.generateCircleBitmap: scale, then crop the centred square
        // 12x4: red columns 0-1 and 10-11, blue between; scaled to 6x2 that is r b b b b r
        int[] colors = new int[12 * 4];
        for (int i = 0; i < colors.length; i++) {
            // i % 12 is the column, so every row has the same red edges.
            colors[i] = i % 12 < 2 || i % 12 >= 10 ? Color.RED : Color.BLUE;
        }
        int b = Color.BLUE;
        NativeImageUtils image = new NativeImageUtils(bitmap(12, 4, colors));
        image.scale(6, 2);
        // The arguments are left, top, right and bottom: (2, 0, 4, 2) keeps the middle two of the
        // six scaled columns, so both red edge columns are cut away.
        image.crop((6 - 2) / 2, 0, (6 + 2) / 2, 2);
        Bitmap thumb = image.takeBitmap();

        assertEquals(2, thumb.getWidth());
        assertEquals(2, thumb.getHeight());
        assertArrayEquals(new int[] {b, b, b, b}, pixels(thumb));
    }

    @Test
    public void previewFrameIsEncodedAndDecodedAtSizeAndOrientation() {
        // NV21, 64x48: red left half, blue right half
        int width = 64, height = 48;
        // NV21 is a full Y plane followed by interleaved V/U pairs at half resolution both ways:
        // 64 * 48 * 3 / 2 = 4608 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 100);
        for (int i = width * height; i < nv21.length; i += 2) {
            // Within a chroma row, byte offset b belongs to the pair covering pixel columns b and
            // b + 1. Offsets below 32 therefore cover pixel columns 0-31, the left half.
            boolean left = (i - width * height) % width < width / 2;
            // With Y at 100, a high V and low U give red, and a low V and high U give blue.
            nv21[i] = (byte) (left ? 240 : 110);      // V
            nv21[i + 1] = (byte) (left ? 100 : 230);  // U
        }
        // The Android ImageFormat constant is converted into the format value that yuvToWebp takes
        // as its last argument.
        int format = NativeImageUtils.mapImageFormat(ImageFormat.NV21);

        // camera side: scaled to 32x24 and rotated 90 degrees
        byte[] webp = NativeImageUtils.yuvToWebp(nv21, width, height, 32, 24, 90, format);
        // A WebP file is a RIFF container whose bytes 8-11 read "WEBP".
        assertEquals("WEBP", new String(webp, 8, 4));

        // shutter side: decoded after the marker; the left half is now on top
        byte[] data = framed(webp);
        // A null bitmap asks for a new one, and the final 0 keeps the decoded orientation. The
        // 32x24 target rotated by 90 comes back 24 wide and 32 tall.
        Bitmap frame = NativeImageUtils.webpToBitmap(null, data, 9, data.length - 9, 0, 0);
        assertEquals(24, frame.getWidth());
        assertEquals(32, frame.getHeight());
        assertTrue(Color.red(frame.getPixel(12, 4)) > 200 && Color.blue(frame.getPixel(12, 4)) < 80);
        assertTrue(Color.blue(frame.getPixel(12, 28)) > 200 && Color.red(frame.getPixel(12, 28)) < 80);

        // front camera: the next frame is flipped (1 = vertical) into the same bitmap
        Bitmap next = NativeImageUtils.webpToBitmap(frame, data, 9, data.length - 9, 0, 1);
        assertSame(frame, next);
        assertTrue(Color.blue(next.getPixel(12, 4)) > 200 && Color.red(next.getPixel(12, 4)) < 80);
    }

    @Test
    public void bitmapFrameIsEncodedAndDecoded() {
        // the camera's bitmap path (bitmapToWebp): 40x30, green top half, white bottom half
        int[] colors = new int[40 * 30];
        Arrays.fill(colors, 0, 40 * 15, Color.GREEN);
        Arrays.fill(colors, 40 * 15, colors.length, Color.WHITE);
        // The 40x30 source is scaled to 20x16 and rotated 270, so the decoded frame is 16x20.
        byte[] webp = NativeImageUtils.bitmapToWebp(bitmap(40, 30, colors), 20, 16, 270);

        byte[] data = framed(webp);
        // The final 2 asks for the horizontal flip described below.
        Bitmap frame = NativeImageUtils.webpToBitmap(null, data, 9, data.length - 9, 0, 2);
        assertEquals(16, frame.getWidth());
        assertEquals(20, frame.getHeight());
        // rotated 270 puts the top on the left, the horizontal flip puts it back on the right
        assertColor("right", Color.GREEN, frame.getPixel(13, 10));
        assertColor("left", Color.WHITE, frame.getPixel(2, 10));
    }

    @Test
    public void badFramesGiveNull() {
        // too short for its size: the camera marks the frame failed
        assertNull(NativeImageUtils.yuvToWebp(new byte[100], 64, 48, 32, 24, 0, 0));
        // not WebP: the shutter keeps the surface as it was
        byte[] data = framed("noise".getBytes());
        assertNull(NativeImageUtils.webpToBitmap(null, data, 9, data.length - 9, 0, 0));
        // a picture that failed to decode is not saved
        assertNull(new NativeImageUtils(null).takeBitmap());
    }
}
