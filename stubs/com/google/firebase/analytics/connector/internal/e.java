// Stand-in for the connector's crash-reporting ("crash") handler
// com.google.firebase.analytics.connector.internal.e (no registry serves it): hands the listener every event
// the AppMeasurement logs, as breadcrumbs for a later crash report.
package com.google.firebase.analytics.connector.internal;

import com.google.android.gms.measurement.AppMeasurement;
import com.google.firebase.analytics.connector.a_2;

public class e {
    public e(AppMeasurement appMeasurement, a_2.b listener) {
        appMeasurement.registerOnMeasurementEventListener((origin, name, params, timestampMillis) -> listener.a(name, params));
    }
}
