/*
 * RenderOverlay hosts renderer items: it sizes them to its own bounds, draws them on its canvas
 * and offers them touches. These tests use native graphics mode so that drawing produces real
 * pixels. They cover a flash that lasts a set time and then hides, a flash asked for while a
 * thumbnail is shrinking, the focus ring moving to the middle, and touches that either go to a
 * renderer or pass through.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderOverlayTest {

    private static int drawCentre(RenderOverlay overlay) {
        // The 40x30 size matches the overlay layout. The black background makes half-transparent
        // white read as a red level of about 127.
        Bitmap out = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.BLACK);
        overlay.draw(new Canvas(out));
        return out.getPixel(20, 15);
    }

    private static boolean touch(RenderOverlay overlay) {
        long now = SystemClock.uptimeMillis();
        // The point (5, 5) lies inside the overlay. The result says whether any renderer consumed
        // the touch.
        return overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    @Test
    public void flashEffectIsDrawnOverTheWholeOverlayUntilItEnds() {
        RenderOverlay overlay = new RenderOverlay(RuntimeEnvironment.getApplication(), null);
        FlashEffectView flash = new FlashEffectView();
        final boolean[] finished = { false };
        flash.setListener(new FlashEffectView.OnEffectFinishedListener() {
            @Override
            public void onEffectFinished() {
                finished[0] = true;
            }
        });
        overlay.addRenderer(flash);
        // Laying out passes the overlay's 40x30 bounds to renderers that were added earlier.
        overlay.layout(0, 0, 40, 30);
        assertEquals(40, flash.getWidth());
        assertEquals(30, flash.getHeight());

        // Effect 0 with no bitmap is the plain flash.
        flash.startEffect(0, null, 0, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Half-transparent white over black.
        assertEquals(127, Color.red(drawCentre(overlay)), 2);

        // After 250 ms the effect is over: nothing is drawn, the listener has fired, and the flash
        // is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(Color.BLACK, drawCentre(overlay));
        assertTrue(finished[0]);
        assertFalse(flash.isVisible());

        // a flash asked for while a thumbnail shrinks leaves the shrink its thumbnail
        flash.startEffect(1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0, 0, 0, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        flash.startEffect(0, null, 0, 0, 0, 0, 0);
        drawCentre(overlay);
        shadowOf(Looper.getMainLooper()).idle();
        // The flash started during the shrink still draws half white.
        assertEquals(127, Color.red(drawCentre(overlay)), 2);
    }

    @Test
    public void focusRingRecentresWhole() {
        RenderOverlay overlay = new RenderOverlay(RuntimeEnvironment.getApplication(), null);
        FocusCircleView ring = new FocusCircleView(RuntimeEnvironment.getApplication());
        overlay.addRenderer(ring);
        overlay.layout(0, 0, 400, 300);
        // The radius is taken from the ring itself, so the probe points stay one radius to the
        // right of each centre.
        int radius = ring.getDiameter() / 2;
        ring.setCenter(100, 100);
        // For a 400x300 overlay the middle is (200, 150).
        ring.recenter();
        Bitmap out = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(out));
        // the circle is drawn round the middle with the ovals, and nothing stays at the tap
        assertEquals(0, Color.alpha(out.getPixel(100 + radius, 100)));
        assertTrue(Color.alpha(out.getPixel(200 + radius, 150)) > 0);
    }

    @Test
    public void touchesGoToRenderersAndOtherwisePassThrough() {
        RenderOverlay overlay = new RenderOverlay(RuntimeEnvironment.getApplication(), null);
        overlay.layout(0, 0, 40, 30);
        // The ring is added after layout, and it consumes no touch.
        overlay.addRenderer(new FocusCircleView(RuntimeEnvironment.getApplication()));
        // The focus ring takes no touches, so they reach the preview below.
        assertFalse(touch(overlay));

        final MotionEvent[] received = { null };
        RenderOverlayItem taker = new RenderOverlayItem() {
            @Override
            public void draw(Canvas canvas) {
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                received[0] = event;
                return true;
            }
        };
        // Added after layout: it gets the bounds at once.
        overlay.addRenderer(taker);
        assertEquals(40, taker.getWidth());
        // addRenderer sets the item's overlay field to the overlay that now hosts it.
        assertSame(overlay, taker.overlay);
        assertTrue(touch(overlay));
        assertEquals(MotionEvent.ACTION_DOWN, received[0].getAction());
    }
}
