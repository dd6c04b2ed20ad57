// Stand-in for the analytics connector interface com.google.firebase.analytics.connector.a_2 (no registry
// serves it): logging an event for an SDK origin and registering one listener per origin. The class b
// beside it in src/main implements it.
package com.google.firebase.analytics.connector;

import android.os.Bundle;

public interface a_2 {
    /** Handle returned for a registered listener. */
    interface a_3 {
    }

    /** Told of the analytics events that reach the handler registered for its origin. */
    interface b {
        void a(String eventName, Bundle params);
    }

    void a(String origin, String eventName, Bundle bundle);

    a_3 a(String origin, b listener);
}
