package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils.CollectionUtils;

/**
 * <p>Adapter of camera menu list
 */
public class CameraMenuAdapter extends RecyclerView.Adapter {

    private List<CameraItemInfo> items;
    private OnCameraMenuItemClickListener listener;
    private int selectedPosition = -1; //-1: no item selected; else: the selected item's position
    /**
     * Angle applied to rotatable items at bind time and in animateRotation.
     */
    private int iconRotation = 90;


    /**
     * <p>Class constructor
     */
    public CameraMenuAdapter(List<CameraItemInfo> list) {
        items = list;
    }

    /**
     * <p>Get items' information
     */
    public List<CameraItemInfo> getItems() {
        return items;
    }

    /**
     * <p>Set icons' current rotation degree
     */
    public void setIconRotation(int rotation) {
        iconRotation = rotation;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_camera_menu_item_recycler_view, parent, false);
        return new CameraMenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!CollectionUtils.isEmpty(items)
                && CollectionUtils.isValidIndex(items, position)) {
            ((CameraMenuViewHolder) holder).bind(items.get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * <p>Set the specified item as selected
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    /**
     * <p>Get selected item's position
     *
     * @return position  The camera menu item's position (if no item is selected, return -1)
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * <p>Function to set a listener for receiving camera menu's item click events.
     *
     * @param listener A class that implements CameraMenuAdapter.OnCameraMenuItemClickListener.
     */
    public void setListener(OnCameraMenuItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * <p>OnCameraMenuItemClickListener interface, implement to work with CameraMenuAdapter
     */
    public interface OnCameraMenuItemClickListener {

        /**
         * This method will be called when a camera menu item is clicked within the CameraMenuAdapter.
         *
         * @param list     The adapter's items
         * @param view     The selected view within the CameraMenuAdapter.
         * @param position The position of the view in the adapter
         */
        void onItemClick(List<CameraItemInfo> list, View view, int position);
    }

    /**
     * ViewHolder of camera menu
     */
    public class CameraMenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private RelativeLayout containerView;
        private CustomTextView nameView;
        private boolean rotatable;
        private RotatableImageView iconView;
        private int itemType;

        /**
         * Class constructor
         *
         * @param itemView The view of recycler view's item
         */
        CameraMenuViewHolder(View itemView) {
            super(itemView);
            containerView = itemView.findViewById(R.id.camera_menu_item_container);
            nameView = itemView.findViewById(R.id.camera_menu_item_name);
            iconView = itemView.findViewById(R.id.camera_menu_item_icon);
            itemView.setOnClickListener(this);
        }

        /**
         * Bind the data to view
         *
         * @param item     The data to bind
         * @param position The menu item's position
         */
        void bind(CameraItemInfo item, int position) {
            // Kept on the holder because animateRotation needs them after bind.
            rotatable = item.rotatable;
            itemType = item.style;
            // Style 0 fills the text view and 1 the image view, each hiding the other. Any other
            // style leaves both as a recycled holder last had them.
            switch (itemType) {
                case 0: // text item
                    nameView.setText(item.name);
                    if (rotatable) {
                        // Rotated without animation so a freshly bound row shows the current angle
                        // at once.
                        nameView.rotateTo(iconRotation, false);
                    }
                    nameView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.GONE);
                    nameView.setEnabled(item.selectable);
                    containerView.setEnabled(item.selectable);
                    break;
                case 1: // image item
                    iconView.setImageResource(item.resourceId);
                    if (rotatable) {
                        iconView.rotateTo(iconRotation, false);
                    }
                    iconView.setVisibility(View.VISIBLE);
                    nameView.setVisibility(View.GONE);
                    iconView.setEnabled(item.selectable);
                    containerView.setEnabled(item.selectable);
            }
            // Only background types 3 and 4 set a background. Others keep whatever the view
            // already has.
            switch (item.backgroundType) {
                case 3:
                    containerView.setBackgroundResource(R.drawable.st_button_camera_control_panel);
                    break;
                case 4:
                    containerView.setBackgroundResource(R.drawable.st_button_camera_control_subpanel);
                    break;
            }
            // Selection is decided by the position passed at bind time.
            containerView.setSelected(selectedPosition == position);
        }

        /**
         * <p>Set item as selected
         *
         * @param selected If the item view should be set as selected
         */
        public void setSelected(boolean selected) {
            containerView.setSelected(selected);
        }

        /**
         * <p>Apply rotated icons
         *
         * @param withAnimation If should apply the animation
         */
        public void animateRotation(boolean withAnimation) {
            switch (itemType) {
                case 0:
                    if (rotatable) {
                        nameView.rotateTo(iconRotation, withAnimation);
                    }
                    break;
                case 1:
                    if (rotatable) {
                        iconView.rotateTo(iconRotation, withAnimation);
                    }
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            // Taps are ignored while RotatableImageView.rotationLocked is set. The listener
            // receives the container view, not the tapped view v.
            if (!RotatableImageView.rotationLocked && listener != null) {
                listener.onItemClick(items, containerView, getAdapterPosition());
            }
        }
    }
}
