/*
 * Lists Bluetooth devices in a RecyclerView, one row per BluetoothDeviceInfo. Each row shows an
 * icon chosen from the device's major class, its name, address and signal strength, and an action
 * button. Row taps and long presses go to listeners set on the adapter, which receive the adapter
 * position. The action button instead tells the BluetoothManager singleton that a device was
 * chosen, then asks it to connect to that row's device. A per-holder flag debounces the button: it
 * is cleared on press and set again by a runnable posted through the PictureCallback singleton 700
 * ms later.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothDeviceInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.PictureCallback;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils.CollectionUtils;

/**
 * <p>Adapter of Bluetooth devices
 */
public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<BluetoothDeviceInfo> devices;
    private DeviceAdapter.OnDeviceClickListener listener;
    private DeviceAdapter.OnDeviceLongClickListener longClickListener;


    /**
     * <p>Class constructor
     */
    public DeviceAdapter(List<BluetoothDeviceInfo> list) {
        devices = list;
    }

    /**
     * <p>Get the specified item
     */
    public BluetoothDeviceInfo getItem(int position) {
        // Returns null when the list is empty or the position isn't valid for it, so callers must
        // check the result.
        if (!CollectionUtils.isEmpty(devices)
                && CollectionUtils.isValidIndex(devices, position)) {
            return devices.get(position);
        }
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.adapter_bluetooth_recycler_view, parent, false);
        return new DeviceAdapter.DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions the list does not hold are skipped, leaving the holder with its previous
        // content.
        if (!CollectionUtils.isEmpty(devices)
                && CollectionUtils.isValidIndex(devices, position)) {
            ((DeviceAdapter.DeviceViewHolder) holder).bind(devices.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // Reads the list directly, so the list given to the constructor must not be null.
        return devices.size();
    }

    public void setOnItemClickListener(DeviceAdapter.OnDeviceClickListener listener) {
        this.listener = listener;
    }

    public void setOnItemLongClickListener(DeviceAdapter.OnDeviceLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * ViewHolder of Bluetooth devices
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        View rootView;
        AppCompatImageView iconView;
        TextView nameView;
        TextView addressView;
        TextView rssiView;
        Button actionButton;
        /**
         * Debounce flag shared by the button's click listener and resetClickRunnable. It belongs
         * to the holder, so it stays with the view when the holder is rebound to another device.
         */
        boolean canConnect = true;
        /**
         * A single instance is kept so every delayed post resets the same flag.
         */
        Runnable resetClickRunnable = new Runnable() {
            @Override
            public void run() {
                canConnect = true;
            }
        };

        /**
         * Class constructor
         *
         * @param itemView The view of recycler view's item
         */
        DeviceViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            iconView = itemView.findViewById(R.id.device_image);
            nameView = itemView.findViewById(R.id.device_name);
            addressView = itemView.findViewById(R.id.device_address);
            rssiView = itemView.findViewById(R.id.device_rssi);
            actionButton = itemView.findViewById(R.id.action_button);
            // Row click and long-click handlers are set once here. The button's handler is set per
            // bind because it captures that row's device.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        /**
         * Bind the data to view
         *
         * @param deviceInfo The data to bind
         */
        void bind(BluetoothDeviceInfo deviceInfo) {
            int resourceId;
            String address;
            String name;
            String rssi;
            int actionButtonTextId;
            String unknownText;

            // The fallback text is read on every bind. If the string resource is missing, a
            // literal is used so the row still shows text.
            try {
                unknownText = BtCamApp.getAppResources().getString(R.string.text_unknown);
            } catch (Resources.NotFoundException e) {
                Log.e("BtRVA", "ViewHolder - bind(): " +
                        "Resources.NotFoundException caught", e);
                unknownText = "unknown";
            }

            // These defaults stay when deviceInfo or its device is null: the generic outline icon,
            // an "N/A" name and a button labelled with the unknown string.
            address = unknownText;
            name = "N/A";
            rssi = unknownText;
            resourceId = R.drawable.sp_bluetooth_device_outline;
            actionButtonTextId = R.string.text_unknown;

            if (deviceInfo != null) {
                BluetoothClass btClass = deviceInfo.deviceClass;
                // Only the computer and phone major classes get their own icon. Any other class,
                // or a null class, keeps the generic outline.
                if (btClass != null) {
                    int major = btClass.getMajorDeviceClass();
                    switch (major) {
                        case BluetoothClass.Device.Major.COMPUTER:
                            resourceId = R.drawable.sp_computer_outline;
                            break;
                        case BluetoothClass.Device.Major.PHONE:
                            resourceId = R.drawable.sp_phone_android_outline;
                            break;
                    }
                }
                final BluetoothDevice device = deviceInfo.device;
                if (device != null) {
                    name = device.getName();
                    // getName() may return null, so the default is restored here.
                    if (name == null) {
                        name = "N/A";
                    }

                    address = device.getAddress();
                    if (address == null) {
                        address = unknownText;
                    }
                    // A holder that last showed a row without a device had its button disabled.
                    actionButton.setEnabled(true);
                    // Bonded devices get the connect label. Any other bond state, including one
                    // still in progress, gets the pair label.
                    actionButtonTextId = device.getBondState() == BluetoothDevice.BOND_BONDED ?
                            R.string.button_bt_action_connect :
                            R.string.button_bt_action_pair;

                    // A new listener replaces the one from this holder's previous bind, so the
                    // button acts on the device the row now shows.
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Presses within 700 ms of one that started a connect are ignored.
                            // Only the posted runnable sets the flag back.
                            if (canConnect) {
                                canConnect = false;
                                BluetoothManager manager = BluetoothManager.getInstance();
                                manager.notifyDeviceChosen();
                                manager.connect(device);
                                // allow the button to be used again after a short delay
                                PictureCallback.getInstance().postDelayed(resetClickRunnable, 700);
                            }
                        }
                    });
                } else {
                    // With no device there is nothing to connect to, so the button is disabled and
                    // keeps the unknown label.
                    actionButton.setEnabled(false);
                }
                // An rssi of 0 is shown as unknown. Any other value is shown with a unit, for
                // example -62 becomes "-62 dBm".
                rssi = deviceInfo.rssi == 0 ? unknownText : deviceInfo.rssi + " dBm";
            }
            // Every view is written after the branches, so text from a recycled row never carries
            // over.
            actionButton.setText(actionButtonTextId);
            iconView.setImageResource(resourceId);
            nameView.setText(name);
            addressView.setText(address);
            rssiView.setText(rssi);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getAdapterPosition() returns RecyclerView.NO_POSITION (-1) while a row is being
                // removed, and the listener receives it unchanged.
                listener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so no click follows it. With no listener
            // set, false lets the event continue.
            if (longClickListener != null) {
                longClickListener.onItemLongClick(v, getAdapterPosition());
                return true;
            }
            return false;
        }
    }

    public interface OnDeviceClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnDeviceLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
