/*
 * Drives a ShutterButton with synthetic touches inside a Robolectric activity, and the listener
 * appends each callback to calls in the order it arrives. That lets each test compare the whole
 * sequence as one string. A press must report focus true, and a release must report the click
 * before focus false. If the button is disabled mid-press, the release gives only focus false.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShutterButtonTest {

    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * list.
     */
    private final List<String> calls = new ArrayList<>();

    private final ShutterButton.ShutterListener listener = new ShutterButton.ShutterListener() {
        @Override
        public void onShutterButtonClick() {
            calls.add("click");
        }

        @Override
        public void onShutterButtonFocus(boolean pressed) {
            calls.add("focus " + pressed);
        }
    };

    /** The click is posted, so the button must be on screen. */
    private ShutterButton shownButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShutterButton button = new ShutterButton(activity, null);
        activity.setContentView(button);
        shadowOf(Looper.getMainLooper()).idle();
        button.setOnShutterButtonListener(listener);
        return button;
    }

    private static void touch(ShutterButton button, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; the looper is idled afterwards so that
        // callbacks the button posted, such as the click, have run before the assertions.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pressGivesFocusAndReleaseGivesClick() {
        ShutterButton button = shownButton();

        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals("[focus true]", calls.toString());
        touch(button, MotionEvent.ACTION_UP);
        // The order matters: on release the click is reported first, and then the press ends with
        // focus false.
        assertEquals("[focus true, click, focus false]", calls.toString());
    }

    @Test
    public void disabledShutterOnlyEndsThePress() {
        ShutterButton button = shownButton();

        touch(button, MotionEvent.ACTION_DOWN);
        // The panels disable the shutter while a capture runs.
        button.setEnabled(false);
        touch(button, MotionEvent.ACTION_UP);
        // Disabling drops the click but not the end of the press, so a listener that tracked focus
        // true still sees focus false.
        assertEquals("[focus true, focus false]", calls.toString());
    }
}
