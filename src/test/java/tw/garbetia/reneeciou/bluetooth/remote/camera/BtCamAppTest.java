package tw.garbetia.reneeciou.bluetooth.remote.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BtCamAppTest {

    @Test
    public void startLoadsSettingsAndLogsAppOpen() {
        BtCamApp app = (BtCamApp) RuntimeEnvironment.getApplication();
        assertSame(app, BtCamApp.getInstance());
        assertSame(PreferenceManager.getDefaultSharedPreferences(app), BtCamApp.getPreferences());
        // no stored settings: camera-only off, both first runs pending
        assertFalse(BtCamApp.panelCameraOnly);
        assertTrue(BtCamApp.wizardFirstRun);
        assertTrue(BtCamApp.cameraFirstRun);
        boolean appOpen = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            appOpen |= item.msg.equals("app_open");
        }
        assertTrue("app_open logged", appOpen);
    }
}
