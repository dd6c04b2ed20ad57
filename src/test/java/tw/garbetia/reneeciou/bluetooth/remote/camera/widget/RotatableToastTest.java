/*
 * Checks, in a Robolectric activity, that a RotatableToast starts hidden and then shows its
 * message turned a quarter with its content sized to fill the toast's area sideways. It also
 * checks that the toast hides itself once its timeout has run on the main looper.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import tw.garbetia.reneeciou.bluetooth.remote.camera.R;

@RunWith(RobolectricTestRunner.class)
public class RotatableToastTest {

    @Test
    public void toastShowsTurnedMessageAndHidesAfterTimeout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RotatableToast toast = new RotatableToast(activity);
        assertFalse(toast.isShowing());

        toast.setMessage("Saved");
        toast.setTimeout(2000);
        toast.setOrientation(90);
        toast.show();
        // Runs the tasks queued on the main looper before the checks, so any work that show()
        // posted has already taken effect.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(toast.isShowing());
        View layout = activity.findViewById(R.id.rotate_toast);
        View container = activity.findViewById(R.id.message_container);
        assertEquals("Saved", ((TextView) activity.findViewById(R.id.message)).getText().toString());
        // Turned a quarter, the content is laid out sideways over the same area.
        assertEquals(90f, container.getRotation(), 0f);
        // With a 90-degree turn, the container's width must match the layout's height and its
        // height the layout's width; a 480 by 800 layout, for example, needs an 800 by 480
        // container.
        assertEquals(layout.getHeight(), container.getWidth());
        assertEquals(layout.getWidth(), container.getHeight());

        // The looper's clock is advanced by exactly the 2000 ms set as the timeout, which must be
        // enough for the toast to hide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(toast.isShowing());
    }
}
