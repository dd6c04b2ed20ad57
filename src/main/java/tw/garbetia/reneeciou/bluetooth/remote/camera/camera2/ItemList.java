package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import java.util.ArrayList;

class ItemList extends ArrayList<BluetoothDeviceInfo> {
    // Entries are compared by address, not by identity
    @Override
    public boolean contains(Object obj) {
        BluetoothDeviceInfo candidate = (BluetoothDeviceInfo) obj;
        // Scans an array copy of the list, taken once before the loop.
        Object[] listCopy = toArray();
        int len = size();
        int i;
        // A non-null candidate matches on address, passing null entries. A null one matches only
        // a null entry.
        if (candidate != null) {
            for (i = 0; i < len; i++) {
                if (listCopy[i] != null && candidate.address.equals(((BluetoothDeviceInfo) listCopy[i]).address)) {
                    return true;
                }
            }
            return false;
        }
        for (i = 0; i < len; i++) {
            if (listCopy[i] == null) {
                return true;
            }
        }
        return false;
    }
}
