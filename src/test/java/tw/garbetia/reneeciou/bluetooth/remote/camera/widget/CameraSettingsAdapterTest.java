/*
 * Checks how CameraSettingsAdapter renders CameraOption rows in a RecyclerView. A checkbox row
 * takes its checked state from the RemoteCamera it is given and hides the drop-down arrow. A
 * drop-down row shows the arrow, shows "Not supported" as its summary and is disabled. Clicks
 * reach the listener only from enabled rows.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.RemoteCamera;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsAdapterTest {

    @Test
    public void rowsShowTheirKindAndOnlyEnabledRowsReportClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteCamera camera = new RemoteCamera();
        // The checkbox state is read from the camera, so setting record audio here is what makes
        // the box checked.
        camera.setRecordAudio(true);
        List<CameraOption> options = new ArrayList<>();
        // Going by the assertions, option kind 2 renders as the checkbox row and kind 1 as the
        // drop-down row. The second option, built with false, renders disabled.
        options.add(new CameraOption("camera_record_audio", "Record audio", "with sound", 2, true));
        options.add(new CameraOption("camera_video_size", "Video quality", null, 1, false));
        // reset is static and runs before setCurrent; row 0 is then expected to show as selected.
        CameraOption.reset();
        options.get(0).setCurrent(0, "camera_record_audio");
        CameraSettingsAdapter adapter = new CameraSettingsAdapter(camera, options);
        final List<Integer> clicked = new ArrayList<>();
        adapter.setListener(new CameraSettingsAdapter.SettingClickListener() {
            @Override
            public void onItemClick(List<CameraOption> list, View view, int position) {
                clicked.add(position);
            }
        });
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Idling the main looper runs the pending layout, so both rows exist.
        shadowOf(Looper.getMainLooper()).idle();

        View toggle = recycler.getChildAt(0);
        View list = recycler.getChildAt(1);
        CheckBox box = toggle.findViewById(R.id.cso_checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertTrue("checked from the camera settings", box.isChecked());
        assertEquals(View.GONE, toggle.findViewById(R.id.cso_drop_down_image).getVisibility());
        assertTrue(toggle.isSelected());
        assertEquals(View.VISIBLE, list.findViewById(R.id.cso_drop_down_image).getVisibility());
        assertEquals("Not supported", ((TextView) list.findViewById(R.id.cso_item_summary)).getText().toString());
        assertFalse(list.isEnabled());

        // The disabled row's click is not reported, so only position 0 reaches the listener.
        list.performClick();
        toggle.performClick();
        assertEquals("[0]", clicked.toString());
    }
}
