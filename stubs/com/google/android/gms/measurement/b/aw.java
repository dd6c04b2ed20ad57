// Stand-in for Play services' measurement service holder com.google.android.gms.measurement.b.aw
// (no registry serves it): built for an app's Context from the start-up options m, it owns the
// AppMeasurement that i() hands out (this stand-in keeps nothing from the Context).
package com.google.android.gms.measurement.b;

import android.content.Context;

import com.google.android.gms.measurement.AppMeasurement;

public final class aw {
    private final AppMeasurement appMeasurement;

    private aw(Context context, m options) {
        this.appMeasurement = new AppMeasurement(options.a);
    }

    public static aw a(Context context, m options) {
        return new aw(context, options);
    }

    public AppMeasurement i() {
        return appMeasurement;
    }
}
