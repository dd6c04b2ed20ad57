/*
 * Wraps one shared AppMeasurement instance behind a lazily created singleton, forwards events to
 * its logEventInternal, and keeps at most one handler per origin in a concurrent map. Creation
 * uses double-checked locking on the class monitor. Only the first call's app and context shape
 * the instance, and later calls return it unchanged.
 */
package com.google.firebase.analytics.connector;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.internal.o;
import com.google.android.gms.measurement.AppMeasurement;
import com.google.android.gms.measurement.b.aw;
import com.google.android.gms.measurement.b.m;
import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d;
import com.google.firebase.analytics.connector.internal.c;
import com.google.firebase.analytics.connector.internal.e;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class b implements a_2 {
    /**
     * Volatile so that the unlocked read in the double-checked pattern sees a fully constructed
     * instance.
     */
    private static volatile a_2 b_3;
    private final AppMeasurement c;
    /**
     * Maps each origin to its handler. Entries are added only after a handler is built, so stored
     * values are never null.
     */
    final Map<String, Object> a;

    private b(AppMeasurement appMeasurement) {
        o.a(appMeasurement);
        this.c = appMeasurement;
        this.a = new ConcurrentHashMap<>();
    }

    public static a_2 a(FirebaseApp firebaseApp, Context context, d subscriber) {
        o.a(firebaseApp);
        o.a(context);
        o.a(subscriber);
        o.a(context.getApplicationContext());
        // The second null test inside the lock stops two racing first callers from each building
        // an instance.
        if (b_3 == null) {
            synchronized (com.google.firebase.analytics.connector.b.class) {
                if (b_3 == null) {
                    // The bundle holds at most the data-collection flag and stays empty when
                    // firebaseApp.d() is false.
                    Bundle bundle = new Bundle(1);
                    if (firebaseApp.d()) {
                        // Pass the event's flag on to the shared AppMeasurement instance
                        subscriber.a(com.google.firebase.a_2.class, Runnable::run, event -> {
                            boolean enabled = event.b().a;
                            // Takes the same class lock as creation, so this write is serialized
                            // with the creation block.
                            synchronized (com.google.firebase.analytics.connector.b.class) {
                                ((com.google.firebase.analytics.connector.b) b_3).c.a(enabled);
                            }
                        });
                        bundle.putBoolean("dataCollectionDefaultEnabled", firebaseApp.isDataCollectionDefaultEnabled());
                    }
                    b_3 = new com.google.firebase.analytics.connector.b(aw.a(context, m.a(bundle)).i());
                }
            }
        }
        return b_3;
    }

    private final boolean a(String origin) {
        // True only for a non-empty origin that already has a stored handler.
        return !origin.isEmpty() && this.a.containsKey(origin) && this.a.get(origin) != null;
    }

    @Override
    public void a(String origin, String eventName, Bundle bundle) {
        // A null bundle becomes an empty one, so the checks and the logging call never receive
        // null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        // The event is logged only when all three checks pass; otherwise it is dropped with no
        // signal to the caller.
        if (com.google.firebase.analytics.connector.internal.b.a(origin)) {
            if (com.google.firebase.analytics.connector.internal.b.a(eventName, bundle)) {
                if (com.google.firebase.analytics.connector.internal.b.a(origin, eventName, bundle)) {
                    this.c.logEventInternal(origin, eventName, bundle);
                }
            }
        }
    }

    @Override
    public a_2.a_3 a(String origin, a_2.b listener) {
        Object handler;
        o.a(listener);
        if (!com.google.firebase.analytics.connector.internal.b.a(origin)) {
            return null;
        }
        // A second registration for the same origin returns null and keeps the first handler.
        if (a(origin)) {
            return null;
        }
        AppMeasurement measurement = this.c;
        // Only "fiam" and "crash" get a handler. Any other origin that passes the check returns
        // null, and nothing is stored.
        if ("fiam".equals(origin)) {
            handler = new c(measurement, listener);
        } else {
            handler = "crash".equals(origin) ? new e(measurement, listener) : null;
        }
        if (handler == null) {
            return null;
        }
        this.a.put(origin, handler);
        // The returned handle is an empty anonymous object; callers only test it against null.
        return new a_2.a_3() {
        };
    }
}
