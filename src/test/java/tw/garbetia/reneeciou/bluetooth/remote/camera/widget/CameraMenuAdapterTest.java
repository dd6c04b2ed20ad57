/*
 * Checks that CameraMenuAdapter binds CameraItemInfo items into a RecyclerView. Item 0 becomes a
 * text row with a line limit and item 1 an icon row. The selected position and the enabled state
 * reach each row, and a click reports its position unless RotatableImageView.rotationLocked is
 * set. A recycled holder hides whichever view its new item does not use. rotationLocked is static,
 * so it is reset after each test.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;

@RunWith(RobolectricTestRunner.class)
public class CameraMenuAdapterTest {

    @After
    public void unlock() {
        // If the flag were left true, clicks in later tests would be ignored.
        RotatableImageView.rotationLocked = false;
    }

    @Test
    public void rowsAreBoundAndTheClickedItemIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<CameraItemInfo> items = new ArrayList<>();
        // Item 0 has no drawable (-1) and is shown as a text row; item 1 has an icon and is shown
        // as an icon row.
        items.add(new CameraItemInfo("Auto", -1, 0, 3, false, true));
        items.add(new CameraItemInfo("flash", R.drawable.ic_flash_on, 1, 4, true, false));
        CameraMenuAdapter adapter = new CameraMenuAdapter(items);
        // Selecting position 1 is expected to mark the icon row as selected.
        adapter.setSelectedPosition(1);
        final List<Integer> clicked = new ArrayList<>();
        adapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {
            @Override
            public void onItemClick(List<CameraItemInfo> list, View view, int position) {
                clicked.add(position);
            }
        });
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Idling the main looper runs the pending layout, so the rows exist as children.
        shadowOf(Looper.getMainLooper()).idle();

        // LinearLayoutManager adds children in adapter order, so child 0 is item 0 and child 1 is
        // item 1.
        View text = recycler.getChildAt(0);
        View image = recycler.getChildAt(1);
        CustomTextView name = text.findViewById(R.id.camera_menu_item_name);
        assertEquals("Auto", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());
        // expanded text collapses back to its line limit
        name.setExpanded(true);
        name.setExpanded(false);
        assertEquals(3, name.getMaxLines());
        assertEquals(View.VISIBLE, image.findViewById(R.id.camera_menu_item_icon).getVisibility());
        // The selected position and the item's selectable flag reach the row.
        assertTrue(image.isSelected() && !image.isEnabled());

        // This click is recorded as position 1. The text click made after locking is dropped,
        // leaving only [1].
        image.performClick();
        // While the preview is being re-laid out after a rotation, taps are ignored.
        RotatableImageView.rotationLocked = true;
        text.performClick();
        assertEquals("[1]", clicked.toString());

        // a recycled holder shows only the view its new item uses
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, 0);
        adapter.bindViewHolder(holder, 1);
        adapter.bindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.camera_menu_item_icon).getVisibility());
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.camera_menu_item_name).getVisibility());
    }
}
