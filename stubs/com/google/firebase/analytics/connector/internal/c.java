// Stand-in for the connector's in-app-messaging ("fiam") handler
// com.google.firebase.analytics.connector.internal.c (no registry serves it): hands the listener the events
// the AppMeasurement logs for other origins, leaving out fiam's own.
package com.google.firebase.analytics.connector.internal;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.connector.a_2;

public class c {
    public c(AppMeasurement appMeasurement, a_2.b listener) {
        appMeasurement.registerOnMeasurementEventListener((origin, name, params, timestampMillis) -> {
            if (!"fiam".equals(origin)) {
                listener.a(name, params);
            }
        });
    }
}
