/*
 * Computes two flags once, at class load: whether MediaStore.MediaColumns itself declares a WIDTH
 * field, and whether the device runs Jelly Bean or later.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.os.Build;
import android.provider.MediaStore;

public class ApiFeatures {
    public static final boolean hasWidthColumn = hasField(MediaStore.MediaColumns.class, "WIDTH");
    public static final boolean isJellyBeanOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN);

    private static boolean hasField(Class<?> cls, String fieldName) {
        try {
            cls.getDeclaredField(fieldName);
            return true;
        } catch (NoSuchFieldException ex) {
            return false;
        }
    }
}
