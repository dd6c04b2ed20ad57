/*
 * Carries one discovery result between components as a Parcelable: writeToParcel writes the five
 * fields in a fixed order, and the private Parcel constructor reads them back in that same order,
 * so the two must change together.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One discovered device: the device, its class, the signal strength of the discovery reply, its
 * address (ItemList compares entries by it) and the UUID strings known for it.
 */
public class BluetoothDeviceInfo implements Parcelable {
    public BluetoothDevice device;
    public BluetoothClass deviceClass;
    public short rssi;
    public String address;
    public ArrayList<String> uuids;

    public BluetoothDeviceInfo(BluetoothDevice device, BluetoothClass deviceClass, short rssi) {
        this.device = device;
        this.deviceClass = deviceClass;
        this.rssi = rssi;
        // A null device leaves the address null.
        this.address = device != null ? device.getAddress() : null;
    }

    private BluetoothDeviceInfo(Parcel in) {
        // The reads mirror writeToParcel field for field; a field added to one side must be added
        // to the other at the same position.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        deviceClass = in.readParcelable(BluetoothClass.class.getClassLoader());
        // rssi travels as an int and is cast back to short on reading.
        rssi = (short) in.readInt();
        address = in.readString();
        // A null uuids list is written as null and comes back as null, not as an empty list.
        uuids = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeParcelable(deviceClass, flags);
        dest.writeInt(rssi);
        dest.writeString(address);
        dest.writeStringList(uuids);
    }

    @Override
    public int describeContents() {
        // No file descriptors are inside, so there are no special content flags.
        return 0;
    }

    public static final Creator<BluetoothDeviceInfo> CREATOR = new Creator<BluetoothDeviceInfo>() {
        @Override
        public BluetoothDeviceInfo createFromParcel(Parcel in) {
            return new BluetoothDeviceInfo(in);
        }

        @Override
        public BluetoothDeviceInfo[] newArray(int size) {
            return new BluetoothDeviceInfo[size];
        }
    };
}
