// Stand-in for Play services' com.google.android.gms.measurement.AppMeasurement (no registry serves it):
// the collection switch and the internal event logging the analytics connector calls, plus the event
// listeners its per-origin handlers register. A logged event is written to the log and handed to the
// registered listeners; while collection is off, events are dropped.
package com.google.android.gms.measurement;

import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppMeasurement {
    private static final String TAG = "AppMeasurement";

    /** Told of every event this instance logs. */
    public interface OnEventListener {
        void onEvent(String origin, String name, Bundle params, long timestampMillis);
    }

    private final List<OnEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean collectionEnabled;

    public AppMeasurement(boolean collectionEnabled) {
        this.collectionEnabled = collectionEnabled;
    }

    /** Switches measurement collection on or off. */
    public void a(boolean enabled) {
        collectionEnabled = enabled;
        Log.v(TAG, "Measurement collection " + (enabled ? "enabled" : "disabled"));
    }

    public void logEventInternal(String origin, String name, Bundle params) {
        if (!collectionEnabled) {
            Log.v(TAG, "Collection disabled, event dropped: " + name);
            return;
        }
        long now = System.currentTimeMillis();
        Log.i(TAG, "Logging event: origin=" + origin + ", name=" + name + ", params=" + params);
        for (OnEventListener listener : listeners) {
            listener.onEvent(origin, name, params, now);
        }
    }

    public void registerOnMeasurementEventListener(OnEventListener listener) {
        listeners.add(listener);
    }
}
