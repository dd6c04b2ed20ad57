package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Fabric kit loader (no registry serves it, no server is reached): with() logs
 * each kit it starts for the application, so a run shows that crash reporting was started.
 */
public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "started " + kit.getName() + " for " + context.getPackageName());
        }
    }
}
