/*
 * Draws one of three short capture effects as a render overlay: a white flash fading from half
 * opacity over 200 ms, a thumbnail shrinking from the canvas centre toward a target rectangle over
 * 400 ms, or a black fade from full opacity over 300 ms. startEffect stores the geometry, then
 * posts a start through the PictureCallback singleton. That start sets animationState and
 * startTime and shows the overlay. Each draw measures the elapsed time, paints the current frame
 * and invalidates to ask for the next one. Once the duration has passed, draw hides the overlay
 * and calls the listener.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.PictureCallback;

public class FlashEffectView extends RenderOverlayItem {

    public interface OnEffectFinishedListener {
        void onEffectFinished();
    }

    private OnEffectFinishedListener listener;
    private Bitmap bitmap;
    private int rotation;
    /**
     * Selects the draw branch: 0 is the white flash, 1 the thumbnail shrink and 2 the black fade.
     * It starts at 0.
     */
    private int animationState;
    /**
     * Uptime in ms when the current effect started. draw measures elapsed time from it.
     */
    private long startTime;
    private RectF sourceRect;
    private RectF targetRect;
    private Matrix matrix;
    private int originX;
    private int originY;
    private int targetWidth;
    private int targetHeight;
    private Paint paint;

    public FlashEffectView() {
        bitmap = null;
        rotation = 0;
        paint = new Paint();
        sourceRect = new RectF();
        targetRect = new RectF();
        matrix = new Matrix();
    }

    /**
     * State changes inside the posted runnable rather than directly, so a new start takes effect
     * only when that handler runs it.
     */
    private void startWhiteFlash() {
        PictureCallback.getInstance().post(new Runnable() {
            @Override
            public void run() {
                animationState = 0;
                startTime = SystemClock.uptimeMillis();
                setVisible(true);
                invalidate();
            }
        });
    }

    private void startBlackFade() {
        PictureCallback.getInstance().post(new Runnable() {
            @Override
            public void run() {
                animationState = 2;
                startTime = SystemClock.uptimeMillis();
                setVisible(true);
                invalidate();
            }
        });
    }

    private void startBitmapZoom(final Bitmap thumbnail) {
        PictureCallback.getInstance().post(new Runnable() {
            @Override
            public void run() {
                bitmap = thumbnail;
                animationState = 1;
                startTime = SystemClock.uptimeMillis();
                setVisible(true);
                invalidate();
            }
        });
    }

    /**
     * Geometry is stored at once, before the posted start runs. The thumbnail is taken only when
     * its shrink starts, so a shrink still running keeps drawing its own. The listener must
     * already be set. An unknown effectId does nothing and never notifies.
     */
    public void startEffect(int effectId, Bitmap thumbnail, int orientation,
                            int originalX, int originalY, int targetW, int targetH) {
        rotation = orientation;
        originX = originalX;
        originY = originalY;
        targetWidth = targetW;
        targetHeight = targetH;

        switch (effectId) {
            case 0: // white flash
                startWhiteFlash();
                break;
            case 1: // shrink thumbnail
                if (thumbnail != null) {
                    startBitmapZoom(thumbnail);
                } else {
                    // A missing thumbnail reports completion at once and from this call. The other
                    // paths report from draw.
                    listener.onEffectFinished();
                }
                break;
            case 2: // black fade
                startBlackFade();
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        long time = SystemClock.uptimeMillis() - startTime;
        final float WHITE_FLASH_MAX = 0.5f;
        final int WHITE_FLASH_DURATION = 200;
        final int BITMAP_ZOOM_DURATION = 400;
        final int BLACK_FADE_DURATION = 300;

        switch (animationState) {
            case 0: // white flash
                if (time > WHITE_FLASH_DURATION) {
                    setVisible(false);
                    listener.onEffectFinished();
                    return;
                }
                // The alpha falls linearly from half opacity. At 0 ms it is (int)(255*0.5)=127,
                // and at 100 ms it is (int)(255*(0.5-0.25))=63.
                int alpha = (int) (255 * (WHITE_FLASH_MAX - ((WHITE_FLASH_MAX * time) /
                        WHITE_FLASH_DURATION)));
                paint.setColor(Color.argb(alpha, 255, 255, 255));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                break;
            case 1: // shrink thumbnail
                // Clearing bitmap after the shrink drops the reference to the thumbnail.
                if (time > BITMAP_ZOOM_DURATION) {
                    setVisible(false);
                    bitmap = null;
                    listener.onEffectFinished();
                    return;
                }
                sourceRect.left = 0;
                sourceRect.top = 0;
                sourceRect.right = bitmap.getWidth();
                sourceRect.bottom = bitmap.getHeight();
                // Worked example with a 1000x2000 canvas, a target at (900,1800) of 100x100, and
                // time 200 so r=0.5. The centre moves from (500,1000) to (725,1425).
                // zoomHorizontal is 1+0.5*(2000/100-1)=10.5, so w=(int)(2000/10.5)/2=95. At r=0
                // the rect is a square as tall as the canvas, and at r=1 it is exactly 100x100.
                float r = (float) time / BITMAP_ZOOM_DURATION;
                int x = canvas.getWidth() / 2;
                int y = canvas.getHeight() / 2;
                int targetCenterX = originX + targetWidth / 2;
                int targetCenterY = originY + targetHeight / 2;
                x = (int) ((1.0f - r) * x + r * targetCenterX);
                y = (int) ((1.0f - r) * y + r * targetCenterY);
                // both zoom factors are based on the canvas height
                float zoomHorizontal = 1.0f + (r * ((float) canvas.getHeight() / targetWidth - 1));
                float zoomVertical = 1.0f + (r * ((float) canvas.getHeight() / targetHeight - 1));
                int w = (int) (canvas.getHeight() / zoomHorizontal) / 2;
                int h = (int) (canvas.getHeight() / zoomVertical) / 2;
                targetRect.left = x - w;
                targetRect.top = y - h;
                targetRect.right = x + w;
                targetRect.bottom = y + h;
                // The bitmap is mapped onto targetRect. preRotate then applies the rotation about
                // the bitmap's own centre before that mapping, because pre-concatenation runs
                // first on each point.
                matrix.setRectToRect(sourceRect, targetRect, Matrix.ScaleToFit.FILL);
                matrix.preRotate(rotation, bitmap.getWidth() / 2.0f,
                        bitmap.getHeight() / 2.0f);
                // reset clears the colour left in the shared Paint by the flash or fade branch.
                paint.reset();
                canvas.drawBitmap(bitmap, matrix, paint);
                break;
            case 2: // black fade
                if (time > BLACK_FADE_DURATION) {
                    setVisible(false);
                    listener.onEffectFinished();
                    return;
                }
                // The alpha falls from fully opaque, for example (int)(255*0.5)=127 at 150 ms.
                alpha = (int) (255 * (1.0f - ((1.0f * time) / BLACK_FADE_DURATION)));
                paint.setColor(Color.argb(alpha, 0, 0, 0));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
                break;
            default:
                // Any other state draws nothing and asks for no further frame.
                return;
        }
        // Requests the next frame, so the effect keeps redrawing until its duration has passed.
        invalidate();
    }

    public void setListener(OnEffectFinishedListener listener) {
        this.listener = listener;
    }
}
