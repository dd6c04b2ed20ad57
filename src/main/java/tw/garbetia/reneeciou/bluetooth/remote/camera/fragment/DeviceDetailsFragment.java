/*
 * Shows the details of one Bluetooth device, passed in the "data" argument as a
 * BluetoothDeviceInfo, as a single HTML-formatted block in one TextView. onCreate reads that
 * argument and fills the two class-name tables. onCreateView, which runs after onCreate, turns the
 * device fields into text, builds the HTML and sets it. Each shown string resource is looked up
 * with its own fallback, so a Resources.NotFoundException there logs the error and uses an English
 * literal instead of failing. The host activity, captured in onAttach, is told in onResume to make
 * its panel visible, and onDetach releases it.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothDeviceInfo;

/**
 * The fragment lifecycle runs onAttach, then onCreate, then onCreateView, then onResume, and the
 * code relies on that order: the device data and class tables are set in onCreate and are only
 * read in onCreateView.
 */
public class DeviceDetailsFragment extends BaseFragment {

    /**
     * Set from the "data" argument in onCreate(). If it stays null, every field below is shown as unknown
     * and only the title rows appear.
     */
    private BluetoothDeviceInfo deviceInfo = null;
    /**
     * The host activity, cast in onAttach. The host must implement CameraPanelController, or that
     * cast throws a ClassCastException when the fragment is attached.
     */
    private CameraPanelController listener = null;

    // major and minor device class names, keyed by the values of android.bluetooth.BluetoothClass
    private SparseArray<Object> majorClassNames, minorClassNames;

    /**
     * Html.fromHtml(String, int) exists from API 24 (N), so older devices use the one-argument
     * form. FROM_HTML_MODE_LEGACY keeps the older line-break handling, so the <b> and <br> markup
     * built in onCreateView renders the same on both paths.
     */
    private Spanned parseHtml(String htmlString) {

        final Spanned s;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            s = Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        }
        else {
            s = Html.fromHtml(htmlString);
        }

        return s;
    }

    /**
     * Called from onCreate, so both tables exist before onCreateView looks them up. Each minor key
     * carries its major bits, so keys stay distinct across majors: 0x0804 is ROBOT under TOY
     * (0x0800), and 0x0104 is DESKTOP under COMPUTER (0x0100). Each UNCATEGORIZED minor entry uses
     * the same key as its major value. IMAGING, MISC, NETWORKING, PERIPHERAL and UNCATEGORIZED
     * majors have no minor entries, so for those devices the minor row falls back to the unknown
     * text.
     */
    private void initClassNames() {
        majorClassNames = new SparseArray<>();
        majorClassNames.put(0x0400, "AUDIO VIDEO");         // BluetoothClass.Device.Major.AUDIO_VIDEO
        majorClassNames.put(0x0100, "COMPUTER");            // BluetoothClass.Device.Major.COMPUTER
        majorClassNames.put(0x0900, "HEALTH");              // BluetoothClass.Device.Major.HEALTH
        majorClassNames.put(0x0600, "IMAGING");             // BluetoothClass.Device.Major.IMAGING
        majorClassNames.put(0x0000, "MISC");                // BluetoothClass.Device.Major.MISC
        majorClassNames.put(0x0300, "NETWORKING");          // BluetoothClass.Device.Major.NETWORKING
        majorClassNames.put(0x0500, "PERIPHERAL");          // BluetoothClass.Device.Major.PERIPHERAL
        majorClassNames.put(0x0200, "PHONE");               // BluetoothClass.Device.Major.PHONE
        majorClassNames.put(0x0800, "TOY");                 // BluetoothClass.Device.Major.TOY
        majorClassNames.put(0x1F00, "UNCATEGORIZED");       // BluetoothClass.Device.Major.UNCATEGORIZED
        majorClassNames.put(0x0700, "WEARABLE");            // BluetoothClass.Device.Major.WEARABLE

        minorClassNames = new SparseArray<>();
        minorClassNames.put(0x0434, "CAMCORDER");           // BluetoothClass.Device.AUDIO_VIDEO_CAMCORDER
        minorClassNames.put(0x0420, "CAR AUDIO");           // BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
        minorClassNames.put(0x0408, "HANDSFREE");           // BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE
        minorClassNames.put(0x0418, "HEADPHONES");          // BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES
        minorClassNames.put(0x0428, "HIFI_AUDIO");          // BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO
        minorClassNames.put(0x0414, "LOUDSPEAKER");         // BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER
        minorClassNames.put(0x0410, "MICROPHONE");          // BluetoothClass.Device.AUDIO_VIDEO_MICROPHONE
        minorClassNames.put(0x041C, "PORTABLE AUDIO");      // BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO
        minorClassNames.put(0x0424, "SET TOP BOX");         // BluetoothClass.Device.AUDIO_VIDEO_SET_TOP_BOX
        minorClassNames.put(0x0400, "UNCATEGORIZED");       // BluetoothClass.Device.AUDIO_VIDEO_UNCATEGORIZED
        minorClassNames.put(0x042C, "VCR");                 // BluetoothClass.Device.AUDIO_VIDEO_VCR
        minorClassNames.put(0x0430, "VIDEO CAMERA");        // BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CAMERA
        minorClassNames.put(0x0440, "VIDEO CONFERENCING");  // BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING
        minorClassNames.put(0x043C, "VIDEO DISPLAY AND LOUDSPEAKER");   // BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER
        minorClassNames.put(0x0448, "VIDEO_GAMING_TOY");    // BluetoothClass.Device.AUDIO_VIDEO_VIDEO_GAMING_TOY
        minorClassNames.put(0x0438, "VIDEO MONITOR");       // BluetoothClass.Device.AUDIO_VIDEO_VIDEO_MONITOR
        minorClassNames.put(0x0404, "WEARABLE HEADSET");    // BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET

        minorClassNames.put(0x0104, "DESKTOP");             // BluetoothClass.Device.COMPUTER_DESKTOP
        minorClassNames.put(0x0110, "HANDHELD PC PDA");     // BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA
        minorClassNames.put(0x010C, "LAPTOP");              // BluetoothClass.Device.COMPUTER_LAPTOP
        minorClassNames.put(0x0114, "PALM SIZE PC PDA");    // BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA
        minorClassNames.put(0x0108, "SERVER");              // BluetoothClass.Device.COMPUTER_SERVER
        minorClassNames.put(0x0100, "UNCATEGORIZED");       // BluetoothClass.Device.COMPUTER_UNCATEGORIZED
        minorClassNames.put(0x0118, "WEARABLE");            // BluetoothClass.Device.COMPUTER_WEARABLE

        minorClassNames.put(0x0904, "BLOOD PRESSURE");      // BluetoothClass.Device.HEALTH_BLOOD_PRESSURE
        minorClassNames.put(0x091C, "DATA DISPLAY");        // BluetoothClass.Device.HEALTH_DATA_DISPLAY
        minorClassNames.put(0x0910, "GLUCOSE");             // BluetoothClass.Device.HEALTH_GLUCOSE
        minorClassNames.put(0x0914, "PULSE OXIMETER ");     // BluetoothClass.Device.HEALTH_PULSE_OXIMETER
        minorClassNames.put(0x0918, "PULSE RATE");          // BluetoothClass.Device.HEALTH_PULSE_RATE
        minorClassNames.put(0x0908, "THERMOMETER");         // BluetoothClass.Device.HEALTH_THERMOMETER
        minorClassNames.put(0x0900, "UNCATEGORIZED");       // BluetoothClass.Device.HEALTH_UNCATEGORIZED
        minorClassNames.put(0x090C, "WEIGHING");            // BluetoothClass.Device.HEALTH_WEIGHING

        minorClassNames.put(0x0204, "CELLULAR");            // BluetoothClass.Device.PHONE_CELLULAR
        minorClassNames.put(0x0208, "CORDLESS");            // BluetoothClass.Device.PHONE_CORDLESS
        minorClassNames.put(0x0214, "ISDN");                // BluetoothClass.Device.PHONE_ISDN
        minorClassNames.put(0x0210, "MODEM OR GATEWAY");    // BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY
        minorClassNames.put(0x020C, "SMART");               // BluetoothClass.Device.PHONE_SMART
        minorClassNames.put(0x0200, "UNCATEGORIZED");       // BluetoothClass.Device.PHONE_UNCATEGORIZED

        minorClassNames.put(0x0810, "CONTROLLER");          // BluetoothClass.Device.TOY_CONTROLLER
        minorClassNames.put(0x080C, "DOLL ACTION FIGURE");  // BluetoothClass.Device.TOY_DOLL_ACTION_FIGURE
        minorClassNames.put(0x0814, "GAME");                // BluetoothClass.Device.TOY_GAME
        minorClassNames.put(0x0804, "ROBOT");               // BluetoothClass.Device.TOY_ROBOT
        minorClassNames.put(0x0800, "UNCATEGORIZED");       // BluetoothClass.Device.TOY_UNCATEGORIZED
        minorClassNames.put(0x0808, "VEHICLE");             // BluetoothClass.Device.TOY_VEHICLE

        minorClassNames.put(0x0714, "GLASSES");             // BluetoothClass.Device.WEARABLE_GLASSES
        minorClassNames.put(0x0710, "HELMET");              // BluetoothClass.Device.WEARABLE_HELMET
        minorClassNames.put(0x070C, "JACKET");              // BluetoothClass.Device.WEARABLE_JACKET
        minorClassNames.put(0x0708, "PAGER");               // BluetoothClass.Device.WEARABLE_PAGER
        minorClassNames.put(0x0700, "UNCATEGORIZED");       // BluetoothClass.Device.WEARABLE_UNCATEGORIZED
        minorClassNames.put(0x0704, "WRIST WATCH");         // BluetoothClass.Device.WEARABLE_WRIST_WATCH
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Strings come from the resources returned by BtCamApp.getAppResources(), not from the
        // fragment's own context.
        Resources r = BtCamApp.getAppResources();

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_device_details, container, false);
        TextView deviceInfoText = rootView.findViewById(R.id.device_info);

        // This localized "unknown" text is the default for most fields below. It is also the
        // fallback value for both class-name lookups.
        String unknown;
        try {
            unknown = r.getString(R.string.text_unknown);
        }
        catch (Resources.NotFoundException rnfe) {
            unknown = "unknown";
            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
        }

        // The name alone defaults to "N/A", shown when there is no device info, no device, or
        // getName() returns null.
        String deviceName = "N/A";
        String deviceAddress = unknown;

        String deviceBondState = unknown;
        String deviceType = unknown;
        String deviceTypeStr = unknown;
        String rssi = unknown;
        // It stays null unless the device info carries a UUID list, and while it is null the UUIDs
        // row is left out entirely. An empty list still prints the title with nothing after it.
        StringBuilder uuids = null;

        BluetoothClass deviceClass = null;
        // -1 means the device type was never read. That happens with no device info, no device, or
        // an API level below 18, and then both the type row and the class rows are skipped.
        int type = -1;

        if (this.deviceInfo != null) {
            // An RSSI of 0 is shown as unknown. Any other value gets a unit, so -62 becomes "-62
            // dBm".
            rssi = this.deviceInfo.rssi == 0 ? unknown : this.deviceInfo.rssi + " dBm";
            final BluetoothDevice device = this.deviceInfo.device;

            if (device != null) {
                final String name = device.getName();
                if (name != null) {
                    deviceName = name;
                }

                final String address = device.getAddress();
                if (address != null) {
                    deviceAddress = address;
                }

                // A bond state other than the three handled cases leaves the unknown text in
                // place.
                switch (device.getBondState()) {
                    case BluetoothDevice.BOND_BONDED:
                        try {
                            deviceBondState = r.getString(R.string.text_paired);
                        }
                        catch (Resources.NotFoundException rnfe) {
                            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
                            deviceBondState = "paired";
                        }
                        break;

                    case BluetoothDevice.BOND_BONDING:
                        try {
                            deviceBondState = r.getString(R.string.text_pairing);
                        }
                        catch (Resources.NotFoundException rnfe) {
                            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
                            deviceBondState = "pairing";
                        }
                        break;

                    case BluetoothDevice.BOND_NONE:
                        try {
                            deviceBondState = r.getString(R.string.text_unpaired);
                        }
                        catch (Resources.NotFoundException rnfe) {
                            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
                            deviceBondState = "unpaired";
                        }
                        break;
                }

                // BluetoothDevice.getType() exists from API 18 (JELLY_BEAN_MR2), so on older
                // devices type stays -1.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    type = this.deviceInfo.device.getType();
                    // DEVICE_TYPE_UNKNOWN (0) matches no case. type is then 0, not -1, so the type
                    // row still prints, reading "unknown (unknown)" with the localized unknown
                    // text.
                    switch (type) {
                        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
                            deviceType = "BR/EDR";
                            try {
                                deviceTypeStr = r.getString(R.string.text_view_device_type_classic);
                            }
                            catch (Resources.NotFoundException rnfe) {
                                deviceTypeStr = "classic";
                                Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
                            }
                            break;

                        case BluetoothDevice.DEVICE_TYPE_DUAL:
                            deviceType = "BR/EDR/LE";
                            try {
                                deviceTypeStr = r.getString(R.string.text_view_device_type_dual);
                            }
                            catch (Resources.NotFoundException rnfe) {
                                deviceTypeStr = "dual mode";
                                Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
                            }
                            break;

                        case BluetoothDevice.DEVICE_TYPE_LE:
                            deviceType = "LE";
                            try {
                                deviceTypeStr = r.getString(R.string.text_view_device_type_le);
                            }
                            catch (Resources.NotFoundException rnfe) {
                                deviceTypeStr = "low energy";
                                Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
                            }
                            break;
                    }
                }
            }

            // The class is copied even when device is null, but the class rows only appear once
            // type has been read, which requires a device.
            deviceClass = this.deviceInfo.deviceClass;

            final List<String> listUuids = this.deviceInfo.uuids;
            if (listUuids != null) {
                // Every element is cast to String and put after a <br>, so the list starts on a
                // new line below its title. For two UUIDs a and b, the value is "<br>a<br>b".
                final Object[] array = listUuids.toArray();
                uuids = new StringBuilder();
                for (Object o : array) {
                    uuids.append("<br>").append((String) o);
                }
            }
        }

        // Row titles are looked up whether or not there is device info, so the rows below always
        // have a label.
        String deviceNameTitle;
        try {
            deviceNameTitle = r.getString(R.string.text_view_device_name);
        }
        catch (Resources.NotFoundException rnfe) {
            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
            deviceNameTitle = "Device name:";
        }

        String addressTitle;
        try {
            addressTitle = r.getString(R.string.text_view_address);
        }
        catch (Resources.NotFoundException rnfe) {
            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
            addressTitle = "Address:";
        }

        String rssiTitle;
        try {
            rssiTitle = r.getString(R.string.text_view_rssi);
        }
        catch (Resources.NotFoundException rnfe) {
            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
            rssiTitle = "RSSI:";
        }

        String bondStateTitle;
        try {
            bondStateTitle = r.getString(R.string.text_view_bond_state);
        }
        catch (Resources.NotFoundException rnfe) {
            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
            bondStateTitle = "Bond state:";
        }

        String deviceTypeTitle;
        try {
            deviceTypeTitle = r.getString(R.string.text_view_device_type);
        }
        catch (Resources.NotFoundException rnfe) {
            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
            deviceTypeTitle = "Device type:";
        }

        String majorClassTitle;
        try {
            majorClassTitle = r.getString(R.string.text_view_major_class);
        }
        catch (Resources.NotFoundException rnfe) {
            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
            majorClassTitle = "Major class:";
        }

        String minorClassTitle;
        try {
            minorClassTitle = r.getString(R.string.text_view_minor_class);
        }
        catch (Resources.NotFoundException rnfe) {
            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
            minorClassTitle = "Minor class:";
        }

        String uuidsTitle;
        try {
            uuidsTitle = r.getString(R.string.text_view_uuids);
        }
        catch (Resources.NotFoundException rnfe) {
            Log.e("DeviceDetailsFrag", "onCreateView(): Resources.NotFoundException caught: ", rnfe);
            uuidsTitle = "UUIDs:";
        }

        // Each row is a bold title, a space, the value and two line breaks. Name, address, RSSI
        // and bond state are always written, even when their values are defaults.
        final StringBuilder sb = new StringBuilder();
        sb.append("<b>").append(deviceNameTitle).append("</b> ").append(deviceName).append("<br><br>")
            .append("<b>").append(addressTitle).append("</b> ").append(deviceAddress).append("<br><br>")
            .append("<b>").append(rssiTitle).append("</b> ").append(rssi).append("<br><br>")
            .append("<b>").append(bondStateTitle).append("</b> ").append(deviceBondState).append("<br><br>");

        // The type row shows the localized description first and the technical name in
        // parentheses, for example "dual mode (BR/EDR/LE)" when the fallback strings are used.
        if (type != -1) {
            sb.append("<b>").append(deviceTypeTitle).append("</b> ").append(deviceTypeStr).append(" (")
                .append(deviceType).append(")<br><br>");
        }

        // Class rows are shown only when a class is present and the type was read, and never for
        // LE-only devices.
        if (deviceClass != null && type != -1 && type != BluetoothDevice.DEVICE_TYPE_LE) {
            // Major and minor names are looked up with different masks of the same class value.
            // For a class of 0x0434, getMajorDeviceClass() gives 0x0434 & 0x1F00 = 0x0400 ("AUDIO
            // VIDEO"), and getDeviceClass() keeps the major bits too, so the minor key is the full
            // 0x0434 ("CAMCORDER"). A key missing from either map shows the unknown text.
            sb.append("<b>").append(majorClassTitle).append("</b> ").append(majorClassNames.get(deviceClass.getMajorDeviceClass(), unknown))
                .append("<br><br>");
            sb.append("<b>").append(minorClassTitle).append("</b> ").append(minorClassNames.get(deviceClass.getDeviceClass(), unknown))
                .append("<br><br>");
        }

        // The UUID row comes last and has no trailing breaks.
        if (uuids != null) {
            sb.append("<b>").append(uuidsTitle).append("</b> ").append(uuids);
        }

        // All of the HTML is parsed once through parseHtml and set as the single text of the view.
        deviceInfoText.setText(parseHtml(sb.toString()));

        return rootView;
    }

    /**
     * Runs before onCreate, so the listener is set by the time onResume uses it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        listener = (CameraPanelController) context;
    }

    /**
     * If there are no arguments, or no "data" entry, deviceInfo stays null and onCreateView shows
     * only default values. initClassNames runs here so both tables are filled before onCreateView
     * reads them.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Bundle args = getArguments();
        if (args != null) {
            this.deviceInfo = args.getParcelable("data");
        }
        initClassNames();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once listener is null, onResume() skips the panel call.
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // The panel is made visible before super.onResume() runs. This is skipped once onDetach() has cleared
        // the listener.
        if (listener != null) {
            listener.setPanelVisible(true);
        }
        super.onResume();
    }
}
