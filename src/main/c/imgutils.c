/*
 * libimgutils: the native side of utils/NativeImageUtils.
 *
 * - An instance keeps a copy of one bitmap's pixels here (32-bit ARGB, as Bitmap.getPixels gives
 *   them), reached from Java through a direct ByteBuffer over a StoredBitmap. The transforms
 *   (rotate, scale, crop, flip) act on that copy in place; restore hands it back as a new Bitmap.
 * - Preview frames travel to the remote as WebP: jniYw encodes camera YUV data, jniBw a Bitmap,
 *   each scaled to the given size and then rotated; jniWb decodes a received frame back into a
 *   Bitmap, rotated and then flipped.
 *
 * Pixels are moved through the Java methods of android.graphics.Bitmap (getPixels, setPixels,
 * createBitmap), a band of rows at a time.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include <webp/decode.h>
#include <webp/encode.h>

/* WebP quality of the frames sent to the remote (the Java bitmap path recompresses at 75 too) */
#define FRAME_QUALITY 75.0f

/* Pixels moved per getPixels/setPixels call */
#define CHUNK_PIXELS (1 << 18)

/* Format codes of NativeImageUtils.mapImageFormat */
#define FORMAT_NV21        0
#define FORMAT_YV12        1
#define FORMAT_YUY2        2
#define FORMAT_NV16        3
#define FORMAT_YUV_420_888 4

/* flipType values the shutter passes to jniWb */
#define FLIP_VERTICAL   1
#define FLIP_HORIZONTAL 2

typedef struct {
    int width;
    int height;
    uint32_t *pixels;
} StoredBitmap;

/* ------------------------------------------------------------------------------------------ */
/* Bitmap access through JNI                                                                  */
/* ------------------------------------------------------------------------------------------ */

static int bitmap_int(JNIEnv *env, jobject bitmap, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "()I");
    (*env)->DeleteLocalRef(env, cls);
    return mid == NULL ? -1 : (*env)->CallIntMethod(env, bitmap, mid);
}

static jboolean bitmap_bool(JNIEnv *env, jobject bitmap, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, "()Z");
    (*env)->DeleteLocalRef(env, cls);
    return mid == NULL ? JNI_FALSE : (*env)->CallBooleanMethod(env, bitmap, mid);
}

/* Moves the pixels between the Bitmap and buf, in bands of rows: getPixels when reading,
 * setPixels otherwise. Returns 0 when a Java exception is pending. */
static int transfer_pixels(JNIEnv *env, jobject bitmap, uint32_t *buf, int width, int height,
                           int reading) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID mid = (*env)->GetMethodID(env, cls, reading ? "getPixels" : "setPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (mid == NULL) {
        return 0;
    }

    int rows = CHUNK_PIXELS / width;
    if (rows < 1) {
        rows = 1;
    }
    if (rows > height) {
        rows = height;
    }
    jintArray band = (*env)->NewIntArray(env, rows * width);
    if (band == NULL) {
        return 0;
    }

    int ok = 1;
    for (int y = 0; y < height && ok; y += rows) {
        int n = height - y < rows ? height - y : rows;
        jint *row = (jint *) (buf + (size_t) y * width);
        if (!reading) {
            (*env)->SetIntArrayRegion(env, band, 0, n * width, row);
        }
        (*env)->CallVoidMethod(env, bitmap, mid, band, 0, width, 0, y, width, n);
        if ((*env)->ExceptionCheck(env)) {
            ok = 0;
        } else if (reading) {
            (*env)->GetIntArrayRegion(env, band, 0, n * width, row);
        }
    }
    (*env)->DeleteLocalRef(env, band);
    return ok;
}

/* Copies the Bitmap's pixels into a new buffer, or returns NULL. */
static uint32_t *read_bitmap(JNIEnv *env, jobject bitmap, int *width, int *height) {
    int w = bitmap_int(env, bitmap, "getWidth");
    int h = bitmap_int(env, bitmap, "getHeight");
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0) {
        return NULL;
    }
    uint32_t *pixels = malloc((size_t) w * h * sizeof(uint32_t));
    if (pixels == NULL) {
        return NULL;
    }
    if (!transfer_pixels(env, bitmap, pixels, w, h, 1)) {
        free(pixels);
        return NULL;
    }
    *width = w;
    *height = h;
    return pixels;
}

/* A new mutable ARGB_8888 Bitmap holding the pixels, or NULL. */
static jobject new_bitmap(JNIEnv *env, uint32_t *pixels, int width, int height) {
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    if (bitmapClass == NULL || configClass == NULL) {
        return NULL;
    }
    jfieldID argbField = (*env)->GetStaticFieldID(env, configClass, "ARGB_8888",
                                                  "Landroid/graphics/Bitmap$Config;");
    jmethodID create = (*env)->GetStaticMethodID(env, bitmapClass, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    if (argbField == NULL || create == NULL) {
        return NULL;
    }
    jobject config = (*env)->GetStaticObjectField(env, configClass, argbField);
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, create, width, height, config);
    (*env)->DeleteLocalRef(env, config);
    (*env)->DeleteLocalRef(env, configClass);
    (*env)->DeleteLocalRef(env, bitmapClass);
    if (bitmap == NULL || (*env)->ExceptionCheck(env)) {
        return NULL;
    }
    if (!transfer_pixels(env, bitmap, pixels, width, height, 0)) {
        return NULL;
    }
    return bitmap;
}

/* ------------------------------------------------------------------------------------------ */
/* Pixel transforms (32-bit ARGB buffers)                                                     */
/* ------------------------------------------------------------------------------------------ */

/* Rotates clockwise by a multiple of 90 degrees; other angles leave the pixels as they are.
 * Returns 0 when out of memory. */
static int rotate_pixels(uint32_t **pixels, int *width, int *height, int degree_cw) {
    int w = *width, h = *height;
    uint32_t *src = *pixels;
    int deg = ((degree_cw % 360) + 360) % 360;
    if (deg != 90 && deg != 180 && deg != 270) {
        return 1;
    }
    if (deg == 180) {
        size_t n = (size_t) w * h;
        for (size_t i = 0; i < n / 2; i++) {
            uint32_t t = src[i];
            src[i] = src[n - 1 - i];
            src[n - 1 - i] = t;
        }
        return 1;
    }
    uint32_t *dst = malloc((size_t) w * h * sizeof(uint32_t));
    if (dst == NULL) {
        return 0;
    }
    /* The rotated image is h wide and w high. */
    for (int y = 0; y < h; y++) {
        const uint32_t *row = src + (size_t) y * w;
        for (int x = 0; x < w; x++) {
            if (deg == 90) {
                dst[(size_t) x * h + (h - 1 - y)] = row[x];
            } else {
                dst[(size_t) (w - 1 - x) * h + y] = row[x];
            }
        }
    }
    free(src);
    *pixels = dst;
    *width = h;
    *height = w;
    return 1;
}

static void flip_horizontal(uint32_t *pixels, int width, int height) {
    for (int y = 0; y < height; y++) {
        uint32_t *row = pixels + (size_t) y * width;
        for (int l = 0, r = width - 1; l < r; l++, r--) {
            uint32_t t = row[l];
            row[l] = row[r];
            row[r] = t;
        }
    }
}

static void flip_vertical(uint32_t *pixels, int width, int height) {
    for (int t = 0, b = height - 1; t < b; t++, b--) {
        uint32_t *top = pixels + (size_t) t * width;
        uint32_t *bottom = pixels + (size_t) b * width;
        for (int x = 0; x < width; x++) {
            uint32_t p = top[x];
            top[x] = bottom[x];
            bottom[x] = p;
        }
    }
}

/* Bilinear resize to newWidth x newHeight; returns the new buffer or NULL. */
static uint32_t *scale_pixels(const uint32_t *src, int w, int h, int newWidth, int newHeight) {
    uint32_t *dst = malloc((size_t) newWidth * newHeight * sizeof(uint32_t));
    if (dst == NULL) {
        return NULL;
    }
    for (int y = 0; y < newHeight; y++) {
        float fy = (y + 0.5f) * h / newHeight - 0.5f;
        if (fy < 0) {
            fy = 0;
        }
        int y0 = (int) fy;
        int y1 = y0 + 1 < h ? y0 + 1 : h - 1;
        float dy = fy - y0;
        for (int x = 0; x < newWidth; x++) {
            float fx = (x + 0.5f) * w / newWidth - 0.5f;
            if (fx < 0) {
                fx = 0;
            }
            int x0 = (int) fx;
            int x1 = x0 + 1 < w ? x0 + 1 : w - 1;
            float dx = fx - x0;
            uint32_t p00 = src[(size_t) y0 * w + x0], p01 = src[(size_t) y0 * w + x1];
            uint32_t p10 = src[(size_t) y1 * w + x0], p11 = src[(size_t) y1 * w + x1];
            uint32_t out = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                float top = ((p00 >> shift) & 0xff) * (1 - dx) + ((p01 >> shift) & 0xff) * dx;
                float bottom = ((p10 >> shift) & 0xff) * (1 - dx) + ((p11 >> shift) & 0xff) * dx;
                out |= (uint32_t) (top * (1 - dy) + bottom * dy + 0.5f) << shift;
            }
            dst[(size_t) y * newWidth + x] = out;
        }
    }
    return dst;
}

/* ------------------------------------------------------------------------------------------ */
/* YUV and WebP                                                                               */
/* ------------------------------------------------------------------------------------------ */

static uint32_t yuv_to_argb(int y, int u, int v) {
    /* JFIF (full range BT.601), as the camera's preview data is */
    u -= 128;
    v -= 128;
    int r = y + ((91881 * v) >> 16);
    int g = y - ((22554 * u + 46802 * v) >> 16);
    int b = y + ((116130 * u) >> 16);
    r = r < 0 ? 0 : r > 255 ? 255 : r;
    g = g < 0 ? 0 : g > 255 ? 255 : g;
    b = b < 0 ? 0 : b > 255 ? 255 : b;
    return 0xff000000u | (uint32_t) r << 16 | (uint32_t) g << 8 | (uint32_t) b;
}

static int align16(int v) {
    return (v + 15) & ~15;
}

/* Bytes a w x h image of the format needs, or -1 for an unknown format. */
static long yuv_size(int format, int w, int h) {
    long ystride, uvstride;
    switch (format) {
        case FORMAT_NV21:
            /* last chroma pair at row (h-1)/2, column ((w-1)/2)*2 */
            return (long) w * h + (long) ((h - 1) / 2) * w + ((w - 1) / 2) * 2 + 2;
        case FORMAT_YV12:
            ystride = align16(w);
            uvstride = align16((int) ystride / 2);
            return ystride * h + uvstride * (h / 2) + (long) ((h - 1) / 2) * uvstride + (w - 1) / 2 + 1;
        case FORMAT_YUY2:
            return (long) (h - 1) * w * 2 + ((w - 1) / 2) * 4 + 4;
        case FORMAT_NV16:
            return (long) w * h + (long) (h - 1) * w + ((w - 1) / 2) * 2 + 2;
        case FORMAT_YUV_420_888:
            /* the camera hands over plane 0 only: the luma */
            return (long) w * h;
        default:
            return -1;
    }
}

static uint32_t yuv_pixel(const uint8_t *d, int format, int w, int h, int x, int y) {
    long ystride, uvstride, ysize, uvsize, base;
    switch (format) {
        case FORMAT_NV21:
            base = (long) w * h + (long) (y / 2) * w + (x / 2) * 2;
            return yuv_to_argb(d[(long) y * w + x], d[base + 1], d[base]);
        case FORMAT_YV12:
            /* Y (stride align16(w)), then Cr, then Cb (stride align16(ystride / 2)) */
            ystride = align16(w);
            uvstride = align16((int) ystride / 2);
            ysize = ystride * h;
            uvsize = uvstride * (h / 2);
            base = (long) (y / 2) * uvstride + x / 2;
            return yuv_to_argb(d[(long) y * ystride + x], d[ysize + uvsize + base], d[ysize + base]);
        case FORMAT_YUY2:
            base = (long) y * w * 2 + (x / 2) * 4;
            return yuv_to_argb(d[base + (x & 1) * 2], d[base + 1], d[base + 3]);
        case FORMAT_NV16:
            base = (long) w * h + (long) y * w + (x / 2) * 2;
            return yuv_to_argb(d[(long) y * w + x], d[base], d[base + 1]);
        default:
            return yuv_to_argb(d[(long) y * w + x], 128, 128);
    }
}

/* Encodes ARGB pixels as a WebP byte[], or returns NULL. */
static jbyteArray encode_webp(JNIEnv *env, const uint32_t *pixels, int width, int height) {
    size_t n = (size_t) width * height;
    uint8_t *rgb = malloc(n * 3);
    if (rgb == NULL) {
        return NULL;
    }
    for (size_t i = 0; i < n; i++) {
        rgb[i * 3] = (uint8_t) (pixels[i] >> 16);
        rgb[i * 3 + 1] = (uint8_t) (pixels[i] >> 8);
        rgb[i * 3 + 2] = (uint8_t) pixels[i];
    }
    uint8_t *webp = NULL;
    size_t size = WebPEncodeRGB(rgb, width, height, width * 3, FRAME_QUALITY, &webp);
    free(rgb);
    if (size == 0) {
        return NULL;
    }
    jbyteArray out = (*env)->NewByteArray(env, (jsize) size);
    if (out != NULL) {
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) size, (const jbyte *) webp);
    }
    WebPFree(webp);
    return out;
}

/* ------------------------------------------------------------------------------------------ */
/* Native methods of NativeImageUtils                                                         */
/* ------------------------------------------------------------------------------------------ */

#define NIU(name) Java_tw_garbetia_reneeciou_bluetooth_remote_camera_utils_NativeImageUtils_##name

static StoredBitmap *stored(JNIEnv *env, jobject buffer) {
    return buffer == NULL ? NULL : (StoredBitmap *) (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT jobject JNICALL NIU(jniStoreBitmap)(JNIEnv *env, jclass clazz, jobject bitmap) {
    if (bitmap == NULL) {
        return NULL;
    }
    StoredBitmap *sb = malloc(sizeof(StoredBitmap));
    if (sb == NULL) {
        return NULL;
    }
    sb->pixels = read_bitmap(env, bitmap, &sb->width, &sb->height);
    if (sb->pixels == NULL) {
        free(sb);
        return NULL;
    }
    return (*env)->NewDirectByteBuffer(env, sb, sizeof(StoredBitmap));
}

JNIEXPORT jobject JNICALL NIU(jniRestoreBitmap)(JNIEnv *env, jclass clazz, jobject buffer) {
    StoredBitmap *sb = stored(env, buffer);
    if (sb == NULL || sb->pixels == NULL) {
        return NULL;
    }
    return new_bitmap(env, sb->pixels, sb->width, sb->height);
}

JNIEXPORT void JNICALL NIU(jniFreeBitmap)(JNIEnv *env, jclass clazz, jobject buffer) {
    StoredBitmap *sb = stored(env, buffer);
    if (sb == NULL) {
        return;
    }
    free(sb->pixels);
    free(sb);
}

JNIEXPORT void JNICALL NIU(jniRotateBitmap)(JNIEnv *env, jclass clazz, jobject buffer, jint degree_cw) {
    StoredBitmap *sb = stored(env, buffer);
    if (sb == NULL || sb->pixels == NULL) {
        return;
    }
    rotate_pixels(&sb->pixels, &sb->width, &sb->height, degree_cw);
}

JNIEXPORT void JNICALL NIU(jniScaleBitmap)(JNIEnv *env, jclass clazz, jobject buffer,
                                          jint scale_w, jint scale_h) {
    StoredBitmap *sb = stored(env, buffer);
    if (sb == NULL || sb->pixels == NULL || scale_w <= 0 || scale_h <= 0) {
        return;
    }
    uint32_t *scaled = scale_pixels(sb->pixels, sb->width, sb->height, scale_w, scale_h);
    if (scaled == NULL) {
        return;
    }
    free(sb->pixels);
    sb->pixels = scaled;
    sb->width = scale_w;
    sb->height = scale_h;
}

/* Keeps the rectangle from (x, y) up to but not including (right, bottom), within the image. */
JNIEXPORT void JNICALL NIU(jniCropBitmap)(JNIEnv *env, jclass clazz, jobject buffer,
                                         jint x, jint y, jint right, jint bottom) {
    StoredBitmap *sb = stored(env, buffer);
    if (sb == NULL || sb->pixels == NULL) {
        return;
    }
    if (x < 0) x = 0;
    if (y < 0) y = 0;
    if (right > sb->width) right = sb->width;
    if (bottom > sb->height) bottom = sb->height;
    int w = right - x, h = bottom - y;
    if (w <= 0 || h <= 0) {
        return;
    }
    uint32_t *cropped = malloc((size_t) w * h * sizeof(uint32_t));
    if (cropped == NULL) {
        return;
    }
    for (int row = 0; row < h; row++) {
        memcpy(cropped + (size_t) row * w, sb->pixels + (size_t) (y + row) * sb->width + x,
               (size_t) w * sizeof(uint32_t));
    }
    free(sb->pixels);
    sb->pixels = cropped;
    sb->width = w;
    sb->height = h;
}

JNIEXPORT void JNICALL NIU(jniFlipBitmapVertical)(JNIEnv *env, jclass clazz, jobject buffer) {
    StoredBitmap *sb = stored(env, buffer);
    if (sb != NULL && sb->pixels != NULL) {
        flip_vertical(sb->pixels, sb->width, sb->height);
    }
}

JNIEXPORT void JNICALL NIU(jniFlipBitmapHorizontal)(JNIEnv *env, jclass clazz, jobject buffer) {
    StoredBitmap *sb = stored(env, buffer);
    if (sb != NULL && sb->pixels != NULL) {
        flip_horizontal(sb->pixels, sb->width, sb->height);
    }
}

/* yuvToWebp, as the camera side calls it: (data, width, height, outWidth, outHeight, rotation,
 * format code). The frame is scaled to outWidth x outHeight, rotated clockwise and encoded. */
JNIEXPORT jbyteArray JNICALL NIU(jniYw)(JNIEnv *env, jclass clazz, jbyteArray data,
                                       jint width, jint height, jint outWidth, jint outHeight,
                                       jint rotation, jint format) {
    if (data == NULL || width <= 0 || height <= 0 || outWidth <= 0 || outHeight <= 0) {
        return NULL;
    }
    long need = yuv_size(format, width, height);
    if (need < 0 || (*env)->GetArrayLength(env, data) < need) {
        return NULL;
    }
    uint32_t *pixels = malloc((size_t) outWidth * outHeight * sizeof(uint32_t));
    if (pixels == NULL) {
        return NULL;
    }
    uint8_t *yuv = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (yuv == NULL) {
        free(pixels);
        return NULL;
    }
    for (int y = 0; y < outHeight; y++) {
        int sy = (int) (((long) y * 2 + 1) * height / (outHeight * 2L));
        for (int x = 0; x < outWidth; x++) {
            int sx = (int) (((long) x * 2 + 1) * width / (outWidth * 2L));
            pixels[(size_t) y * outWidth + x] = yuv_pixel(yuv, format, width, height, sx, sy);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, data, yuv, JNI_ABORT);

    int w = outWidth, h = outHeight;
    jbyteArray out = NULL;
    if (rotate_pixels(&pixels, &w, &h, rotation)) {
        out = encode_webp(env, pixels, w, h);
    }
    free(pixels);
    return out;
}

/* bitmapToWebp, as the camera side calls it: (bitmap, outWidth, outHeight, rotation). The
 * bitmap is scaled to outWidth x outHeight, rotated clockwise and encoded. */
JNIEXPORT jbyteArray JNICALL NIU(jniBw)(JNIEnv *env, jclass clazz, jobject bitmap,
                                       jint outWidth, jint outHeight, jint rotation) {
    if (bitmap == NULL || outWidth <= 0 || outHeight <= 0) {
        return NULL;
    }
    int w, h;
    uint32_t *pixels = read_bitmap(env, bitmap, &w, &h);
    if (pixels == NULL) {
        return NULL;
    }
    if (w != outWidth || h != outHeight) {
        uint32_t *scaled = scale_pixels(pixels, w, h, outWidth, outHeight);
        free(pixels);
        if (scaled == NULL) {
            return NULL;
        }
        pixels = scaled;
        w = outWidth;
        h = outHeight;
    }
    jbyteArray out = NULL;
    if (rotate_pixels(&pixels, &w, &h, rotation)) {
        out = encode_webp(env, pixels, w, h);
    }
    free(pixels);
    return out;
}

/* webpToBitmap, as the shutter side calls it: (previous bitmap, data, offset, length, rotation,
 * flipType). Decodes the WebP frame at data[offset, offset + length), rotates it clockwise, flips
 * it (1 vertical, 2 horizontal) and returns it in the previous bitmap when that one is mutable
 * and of the same size, else in a new one; NULL when the frame does not decode. */
JNIEXPORT jobject JNICALL NIU(jniWb)(JNIEnv *env, jclass clazz, jobject bitmap, jbyteArray data,
                                    jint offset, jint length, jint rotation, jint flipType) {
    if (data == NULL || offset < 0 || length <= 0
            || (*env)->GetArrayLength(env, data) - offset < length) {
        return NULL;
    }
    uint8_t *webp = malloc((size_t) length);
    if (webp == NULL) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, data, offset, length, (jbyte *) webp);
    int w, h;
    uint8_t *rgba = WebPDecodeRGBA(webp, (size_t) length, &w, &h);
    free(webp);
    if (rgba == NULL) {
        return NULL;
    }
    size_t n = (size_t) w * h;
    uint32_t *pixels = malloc(n * sizeof(uint32_t));
    if (pixels == NULL) {
        WebPFree(rgba);
        return NULL;
    }
    for (size_t i = 0; i < n; i++) {
        const uint8_t *p = rgba + i * 4;
        pixels[i] = (uint32_t) p[3] << 24 | (uint32_t) p[0] << 16 | (uint32_t) p[1] << 8 | p[2];
    }
    WebPFree(rgba);

    jobject result = NULL;
    if (rotate_pixels(&pixels, &w, &h, rotation)) {
        if (flipType == FLIP_VERTICAL) {
            flip_vertical(pixels, w, h);
        } else if (flipType == FLIP_HORIZONTAL) {
            flip_horizontal(pixels, w, h);
        }
        if (bitmap != NULL && !bitmap_bool(env, bitmap, "isRecycled")
                && bitmap_bool(env, bitmap, "isMutable")
                && bitmap_int(env, bitmap, "getWidth") == w
                && bitmap_int(env, bitmap, "getHeight") == h
                && !(*env)->ExceptionCheck(env)) {
            if (transfer_pixels(env, bitmap, pixels, w, h, 0)) {
                result = bitmap;
            }
        } else if (!(*env)->ExceptionCheck(env)) {
            result = new_bitmap(env, pixels, w, h);
        }
    }
    free(pixels);
    return result;
}
