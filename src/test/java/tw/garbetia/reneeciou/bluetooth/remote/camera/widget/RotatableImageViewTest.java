/*
 * Draws a RotatableImageView showing red above blue into a bitmap, then reads one pixel from each
 * half to see which way the image faces. An immediate rotation and an animated rotation are
 * checked, the animated one before and after the clock moves past its duration.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RotatableImageViewTest {

    /** A 20x20 image view showing red above blue, drawn into a bitmap. */
    private static int[] topAndBottom(RotatableImageView view) {
        Bitmap out = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));
        // (10, 2) lies in the top half and (10, 17) in the bottom half.
        return new int[] { out.getPixel(10, 2), out.getPixel(10, 17) };
    }

    private static RotatableImageView newView() {
        Bitmap image = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                image.setPixel(x, y, y < 10 ? Color.RED : Color.BLUE);
            }
        }
        RotatableImageView view = new RotatableImageView(RuntimeEnvironment.getApplication(), null);
        // FIT_XY stretches the 20x20 image over the 20x20 view, so view pixels match image pixels
        // one to one.
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setImageBitmap(image);
        view.layout(0, 0, 20, 20);
        return view;
    }

    @Test
    public void rotationTurnsTheImage() {
        RotatableImageView view = newView();
        // With false the rotation is applied at once, without animation.
        view.rotateTo(180, false);
        int[] pixels = topAndBottom(view);
        assertEquals(Color.BLUE, pixels[0]);
        assertEquals(Color.RED, pixels[1]);
    }

    @Test
    public void animatedRotationReachesTheTargetAfterItsDuration() {
        RotatableImageView view = newView();
        // -180 is 180: 180 degrees at 270 per second take 666 ms.
        view.rotateTo(-180, true);
        // Right after the animated rotation starts, red is still on top.
        assertEquals(Color.RED, topAndBottom(view)[0]);
        // Moving the clock 700 ms ahead, past the 666 ms the turn takes, lets the next draw show
        // the finished rotation.
        ShadowSystemClock.advanceBy(Duration.ofMillis(700));
        assertEquals(Color.BLUE, topAndBottom(view)[0]);
    }
}
