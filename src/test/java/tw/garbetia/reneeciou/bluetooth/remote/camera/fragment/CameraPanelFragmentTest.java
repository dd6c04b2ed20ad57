package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.MainActivity;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;

/** The camera-side screen as MainActivity opens it in camera mode, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CameraPanelFragmentTest {
    private Application app;
    private SharedPreferences prefs;
    private MainActivity activity;
    private CameraPanelFragment panel;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Field instance = BluetoothManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : new String[]{"bluetoothListeners", "activityListeners"}) {
            Field field = MainActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            ((List<?>) field.get(null)).clear();
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        for (int quality = 0; quality <= 8; quality++) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(60, quality,
                    MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 8000000, 30, 1280, 720,
                    MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dcim.mkdirs();
        // StorageUtils resolves its folder once per process
        Field cameraDir = StorageUtils.class.getDeclaredField("cameraDir");
        cameraDir.setAccessible(true);
        dcim = new File((String) cameraDir.get(null));
        dcim.mkdirs();
        ShadowStatFs.registerStats(dcim, 100000, 100000, 100000);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("wizard_first_run", false).putString("app_version_info", "1.5.1")
                .putLong("use_warning", System.currentTimeMillis()).putBoolean("panel_camera_only", true).commit();
    }

    private CameraPanelFragment open() throws InterruptedException {
        ((BtCamApp) app).onCreate();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idleFor(700);
        panel = (CameraPanelFragment) activity.getSupportFragmentManager().findFragmentByTag("camera_frag");
        assertNotNull(panel);
        // Robolectric draws no hardware layer, so the platform's "surface ready" is given by hand.
        android.view.TextureView preview = (android.view.TextureView)
                ((android.view.ViewGroup) activity.findViewById(R.id.preview_container)).getChildAt(0);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(null, preview.getWidth(), preview.getHeight());
        waitFor("the preview", () -> panel.cameraController.getCameraState() == 2 && ((RecyclerView) activity.findViewById(R.id.first_top_camera_control_panel)).getAdapter() != null);
        return panel;
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
            idleFor(20);
        }
    }

    @Test
    public void previewStartsInLandscapeLayout() throws Exception {
        open();
        assertTrue(panel.isVisible());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_shutter).getVisibility());
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idleFor(50);
    }

    private int state() {
        return panel.cameraController.getCameraState();
    }

    @Test
    public void portraitPreferenceShowsThePortraitLayout() throws Exception {
        prefs.edit().putBoolean("use_portrait_mode", true).commit();
        open();
        assertEquals(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                activity.findViewById(R.id.bottom_camera_control_panel).getLayoutParams().width);
    }

    @Test
    public void switchesCameraAndTogglesVideoMode() throws Exception {
        open();
        click(R.id.camera_switch);
        waitFor("the front camera", () -> panel.cameraController.getCameraId() == 1 && state() == 2);
        click(R.id.switch_video);
        waitFor("video mode", () -> panel.cameraController.isInVideoMode() && state() == 2);
        idleFor(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mic_indicator).getVisibility());
        assertNotNull(activity.findViewById(R.id.mic_indicator).getParent());
    }

    @Test
    public void shutterStartsTheCaptureWithProgressShown() throws Exception {
        open();
        ShutterButton shutter = activity.findViewById(R.id.button_shutter);
        shutter.setPressed(true); // half press focuses
        shutter.setPressed(false);
        shutter.performClick();
        // Robolectric's camera never delivers the JPEG, so the capture stays in state 6
        waitFor("the capture", () -> state() == 6);
        assertFalse(activity.findViewById(R.id.gallery).isEnabled());
        assertNotNull(activity.findViewById(R.id.image_shutter).getAnimation());
    }

    @Test
    public void recordsVideoWithPauseResumeAndReadout() throws Exception {
        open();
        click(R.id.switch_video);
        waitFor("video mode", () -> panel.cameraController.isInVideoMode() && state() == 2);
        activity.findViewById(R.id.button_shutter).performClick();
        waitFor("recording", () -> state() == 7);
        idleFor(500);
        TextView readout = activity.findViewById(R.id.video_recording_info);
        assertEquals(View.VISIBLE, readout.getVisibility());
        assertTrue(readout.getText().toString().startsWith("00:00:0"));
        click(R.id.camera_switch);
        waitFor("pause", () -> state() == 8);
        click(R.id.camera_switch);
        waitFor("resume", () -> state() == 7);
        activity.findViewById(R.id.button_shutter).performClick();
        waitFor("stop", () -> state() == 2);
        idleFor(100);
        assertEquals(View.GONE, readout.getVisibility());
    }

    @Test
    public void selfTimerCountsDownThenSnaps() throws Exception {
        open();
        panel.cameraController.setTimerMode(1);
        activity.findViewById(R.id.button_shutter).performClick();
        TextView countdown = activity.findViewById(R.id.shutter_timer);
        assertEquals("3", countdown.getText().toString());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        idleFor(3100);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        waitFor("the capture", () -> state() == 6);
    }

    @Test
    public void backOffersExitAndSettingsPanelOpensAndCloses() throws Exception {
        open();
        activity.onBackPressed();
        idleFor(50);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_confirm_dialog).getVisibility());
        assertEquals(app.getString(R.string.dialog_msg_app_exit),
                ((TextView) activity.findViewById(R.id.confirm_dialog_content)).getText().toString());
        click(R.id.confirm_dialog_cancel_button);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_confirm_dialog).getVisibility());

        click(R.id.camera_settings);
        assertEquals(7, panel.activePanel);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_settings_dialog).getVisibility());
        activity.onBackPressed();
        idleFor(50);
        assertEquals(0, panel.activePanel);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.camera_settings_dialog).getVisibility());
    }

    @Test
    public void remoteCommandIsAppliedAndShown() throws Exception {
        open();
        Field field = MainActivity.class.getDeclaredField("bluetoothListeners");
        field.setAccessible(true);
        for (Object listener : (List<?>) field.get(null)) {
            ((MainActivity.BluetoothListener) listener).onDataReceived(new byte[]{'t', 'm', 'r', 2});
        }
        waitFor("the timer mode", () -> panel.cameraController.getTimerMode() == 2);
        idleFor(50);
        assertEquals(2, ((CameraMenuAdapter) ((RecyclerView) activity.findViewById(R.id.camera_timer_panel))
                .getAdapter()).getSelectedPosition());
    }
}
