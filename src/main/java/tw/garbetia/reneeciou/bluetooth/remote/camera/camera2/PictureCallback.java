/*
 * Shares one lazily created main-looper Handler across the process; the synchronized getInstance
 * makes concurrent first calls get the same object.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.os.Handler;
import android.os.Looper;

/**
 * Process-wide handler on the main looper, for work posted from any thread onto the UI thread.
 */
public class PictureCallback {
    private static Handler instance;

    public static synchronized Handler getInstance() {
        if (instance == null)
            instance = new Handler(Looper.getMainLooper());
        return instance;
    }
}
