/*
 * Logs analytics events through one FirebaseAnalytics instance shared in a static field.
 * setAnalytics must run before any log method: each one calls logEvent on that field, and a null
 * field throws NullPointerException.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsEvents {

    private static FirebaseAnalytics analytics = null;

    public static void setAnalytics(FirebaseAnalytics analytics) {
        AnalyticsEvents.analytics = analytics;
    }

    public static void logAppOpen() {
        analytics.logEvent("app_open", null);
    }

    /**
     * Buttons and options both log the same select_content event and differ only in the
     * content_type parameter, "button" or "option".
     */
    public static void logButtonSelect(String id, String name) {
        logSelectContent("select_content", id, name, "button");
    }

    public static void logOptionSelect(String id, String name) {
        logSelectContent("select_content", id, name, "option");
    }

    private static void logSelectContent(String eventName, String contentId, String contentName, String contentType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        analytics.logEvent(eventName, bundle);
    }
}
