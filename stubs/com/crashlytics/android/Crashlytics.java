package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics crash-reporting kit (no registry serves it). It has no server
 * behind it: once started by Fabric it only notes that crash reporting is on.
 */
public class Crashlytics extends Kit {
    @Override
    protected String getName() {
        return "Crashlytics";
    }
}
