/*
 * Checks that a VerticalSeekBar turns the height of a touch into progress, counting up from the
 * bottom, and reports the drag to its change listener as start, each progress value, then stop.
 * The bar is laid out by hand at 40 by 200 pixels, with no activity around it.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {

    private static void touch(VerticalSeekBar bar, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // x stays at 10 on every event, so only y can move the progress.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    @Test
    public void dragUpRaisesTheProgressAndReportsTheDrag() {
        final List<String> calls = new ArrayList<>();
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication(), null);
        bar.setMax(100);
        // The 200-pixel height fixes the scale the expected values follow: progress = 100 * (200 -
        // y) / 200, so y = 150 gives 25 and y = 50 gives 75.
        bar.layout(0, 0, 40, 200);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                calls.add("progress " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                calls.add("start");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                calls.add("stop");
            }
        });

        // The bottom is 0 and the top the max, whatever the width.
        touch(bar, MotionEvent.ACTION_DOWN, 150);
        touch(bar, MotionEvent.ACTION_MOVE, 50);
        // Releasing above the top, where y = -20 would give 110 by that formula, must clamp to the
        // max of 100. The up event still reports that value before stop.
        touch(bar, MotionEvent.ACTION_UP, -20);

        assertEquals("[start, progress 25, progress 75, progress 100, stop]", calls.toString());
        assertEquals(100, bar.getProgress());
    }
}
