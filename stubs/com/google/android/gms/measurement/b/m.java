// Stand-in for Play services' measurement start-up options com.google.android.gms.measurement.b.m
// (no registry serves it): built from the connector's Bundle; "dataCollectionDefaultEnabled", when
// present, sets whether collection starts on (default: on).
package com.google.android.gms.measurement.b;

import android.os.Bundle;

public final class m {
    final boolean a;

    private m(boolean dataCollectionDefaultEnabled) {
        this.a = dataCollectionDefaultEnabled;
    }

    public static m a(Bundle bundle) {
        return new m(bundle == null || bundle.getBoolean("dataCollectionDefaultEnabled", true));
    }
}
