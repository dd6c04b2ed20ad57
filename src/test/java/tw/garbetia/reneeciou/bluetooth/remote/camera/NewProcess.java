package tw.garbetia.reneeciou.bluetooth.remote.camera;

import java.lang.reflect.Field;
import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;

/** What a new process starts without: the previous test's Bluetooth manager and MainActivity's listeners. */
public final class NewProcess {
    public static void reset() throws Exception {
        Field instance = BluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : new String[]{"bluetoothListeners", "activityListeners"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
    }
}
