package com.google.firebase.analytics.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.a.d;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConnectorTest {
    private final d events = new d();

    @Before
    public void forgetSharedConnector() throws Exception {
        Field shared = b.class.getDeclaredField("b_3");
        shared.setAccessible(true);
        shared.set(null, null);
    }

    private a_2 connector(boolean dataCollectionDefault) {
        FirebaseApp app = new FirebaseApp(FirebaseApp.DEFAULT_APP_NAME, dataCollectionDefault);
        return b.a(app, RuntimeEnvironment.getApplication(), events);
    }

    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppMeasurement")) {
            if (item.msg.startsWith("Logging event")) {
                lines.add(item.msg.replaceAll(", params=.*", ""));
            }
        }
        return lines;
    }

    @Test
    public void eventPassingTheChecksIsLoggedAndOneFailingIsDropped() {
        a_2 connector = connector(true);
        Bundle params = new Bundle();
        params.putString("message_id", "42");
        connector.a("fcm", "notification_open", params);
        connector.a("app", "notification_open", params);      // origin not served
        connector.a("fcm", "2nd_open", null);                   // name must start with a letter
        connector.a("fcm", "fiam_impression", null);            // another origin's event
        assertEquals(List.of("Logging event: origin=fcm, name=notification_open"), logged());
    }

    @Test
    public void oneListenerPerOriginAndOnlyFiamOrCrashGetOne() {
        a_2 connector = connector(true);
        List<String> seen = new ArrayList<>();
        assertNotNull(connector.a("crash", (name, params) -> seen.add(name)));
        assertNull("second listener for crash", connector.a("crash", (name, params) -> seen.add("second " + name)));
        assertNotNull(connector.a("fiam", (name, params) -> { }));
        assertNull("fcm has no handler", connector.a("fcm", (name, params) -> seen.add("fcm " + name)));
        assertNull("unknown origin", connector.a("app", (name, params) -> seen.add("app " + name)));
        connector.a("fcm", "notification_open", null);
        assertEquals(List.of("notification_open"), seen);
    }

    @Test
    public void dataCollectionEventReachesAppMeasurement() {
        a_2 connector = connector(false);
        connector.a("fcm", "notification_open", null);
        assertEquals("collection off by default", List.of(), logged());
        events.a(new com.google.firebase.a.a<>(com.google.firebase.a_2.class, new com.google.firebase.a_2(true)));
        connector.a("fcm", "notification_open", null);
        assertEquals(1, logged().size());
        events.a(new com.google.firebase.a.a<>(com.google.firebase.a_2.class, new com.google.firebase.a_2(false)));
        connector.a("fcm", "notification_open", null);
        assertEquals(1, logged().size());
    }
}
