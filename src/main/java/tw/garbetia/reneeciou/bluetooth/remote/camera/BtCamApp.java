/*
 * Application subclass that installs MultiDex, hands Firebase Analytics to AnalyticsEvents and
 * logs an app-open event. It then publishes itself, its Resources and the default
 * SharedPreferences through static getters and loads three flags from those preferences. The
 * static fields stay null until onCreate runs, so the getters return null before that.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

public class BtCamApp extends Application {
    public static boolean panelCameraOnly;
    public static boolean panelVisible;
    private static BtCamApp instance = null;
    private static SharedPreferences preferences = null;
    private static Resources resources = null;
    /**
     * Both first-run flags start true, the same default loadSettings uses when a key is absent.
     */
    public static boolean wizardFirstRun = true;
    public static boolean cameraFirstRun = true;

    public static BtCamApp getInstance() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static Resources getAppResources() {
        return resources;
    }

    private void loadSettings() {
        // Missing keys fall back to false for the panel flag and true for both first-run flags.
        panelCameraOnly = preferences.getBoolean("panel_camera_only", false);
        wizardFirstRun = preferences.getBoolean("wizard_first_run", true);
        cameraFirstRun = preferences.getBoolean("camera_first_run", true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // when onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsEvents.setAnalytics(FirebaseAnalytics.getInstance(this));
        AnalyticsEvents.logAppOpen();

        instance = this;
        resources = instance.getResources();
        // This must come before loadSettings, which reads preferences; in the reverse order that
        // read would throw a NullPointerException.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        loadSettings();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
