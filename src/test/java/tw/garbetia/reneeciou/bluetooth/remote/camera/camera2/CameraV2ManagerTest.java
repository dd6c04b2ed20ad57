/*
 * Robolectric tests run CameraV2Manager against one shadowed back camera that the setup method
 * registers before every test. The first test checks that capabilities are read from the camera's
 * characteristics, and that settings saved to preferences come back in a new manager. The second
 * repeats preview start-up to catch a hang. The last swaps in StillSession, so the zoom crop and
 * focus region of a restarted preview can be read from the still request. Each test releases its
 * camera before it ends.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.util.Range;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;

/**
 * CameraV2Manager as CameraPanelFragment creates it when "use_camera2_api" is on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraV2ManagerTest {

    /** A session that keeps the still requests it is given. */
    @Implements(CameraCaptureSessionImpl.class)
    public static class StillSession extends ShadowCameraCaptureSessionImpl {
        /**
         * Static, because the test reads it from the class after takePicture. It holds the last
         * request passed to capture and is overwritten by each capture.
         */
        static CaptureRequest still;

        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // Keeps the request, never invokes the callback, and returns 1 as the sequence id.
            still = request;
            return 1;
        }

        /**
         * An empty body, so stopping the repeating request on this session does nothing.
         */
        @Implementation
        protected void stopRepeating() {
        }
    }

    /**
     * One listener from the Camera1 test is shared by every manager created in this class.
     */
    private final CameraV1ManagerTest.Events events = new CameraV1ManagerTest.Events();

    @Before
    public void addBackCamera() {
        BtCamApp app = BtCamApp.getInstance();
        // Without the permission and the two features, the manager would not see a usable camera
        // with autofocus.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(chars);
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The test expects these bounds back unchanged as the min and max exposure, -3 and 2.
        sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-3, 2));
        // From 100 to 800 the test expects "auto" followed by the doubling steps 100, 200, 400,
        // 800.
        sc.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 800));
        sc.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_AUTO});
        // With the 2x max digital zoom set below, this 4000 by 3000 array gives the crop checked
        // in the last test.
        sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        sc.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 2f);
        sc.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Registered as "0", which getCameraId reports as the integer 0.
        shadowOf(manager).addCamera("0", chars);
    }

    @Test(timeout = 20000)
    public void openReadsCapabilitiesAndStoresSettingsPerMode() {
        CameraV2Manager camera = new CameraV2Manager(events);
        camera.openCamera();
        camera.activateParameters();
        assertEquals(0, camera.getCameraId());
        assertEquals(1, camera.getCameraCount()); // number of cameras
        assertTrue(camera.isAutoFocusSupported());
        assertEquals(-3, camera.getMinExposure());
        assertEquals(2, camera.getMaxExposure());
        // FLASH_INFO_AVAILABLE set to true is what gives these four modes.
        assertEquals(Arrays.asList("auto", "off", "on", "torch"), camera.getFlashModes());
        assertEquals(Arrays.asList("auto", "100", "200", "400", "800"), camera.getIsoValues());
        assertEquals(Arrays.asList("auto", "continuous-picture"), camera.getFocusModeList());

        // flash and focus mode are kept per camera and per photo/video mode
        assertTrue(camera.setFlashMode(2));
        assertTrue(camera.setFocusMode("continuous-picture"));
        // The key asserted here contains the camera id 0 and the "camera" mode; the flash index 2
        // is stored as given.
        assertEquals(2, BtCamApp.getPreferences().getInt("camera_flash_mode0_camera", -1));
        assertEquals("continuous-picture", BtCamApp.getPreferences().getString("camera_focus_mode0_camera", null));
        assertTrue(camera.setIsoValue("200"));
        String params = camera.buildParamString();
        // The flash setting goes into the parameter string as its index, not its name.
        assertTrue(params, params.contains(";flash-mode=2;"));
        camera.releaseCamera();

        // A fresh manager must read flash, focus and ISO back from preferences, so these settings
        // survive the release.
        CameraV2Manager again = new CameraV2Manager(events);
        again.openCamera();
        assertEquals(2, again.getFlashMode());
        assertEquals("continuous-picture", again.getFocusMode());
        assertEquals("200", again.getIsoValue());
        again.releaseCamera();
    }

    /** The session's onConfigured may come before the preview waits for it: each open must still return. */
    @Test
    public void previewSessionOpensEveryTime() throws InterruptedException {
        // Twenty rounds, because the session callback racing the wait would not show on every run.
        for (int i = 0; i < 20; i++) {
            CameraV2Manager camera = openForPreview();
            assertTrue("preview " + i + " still waits for its session", startPreview(camera));
            assertEquals(2, camera.getCameraState());
            camera.releaseCamera();
        }
    }

    // opened and set up as CameraPanelFragment sets the preview up
    private CameraV2Manager openForPreview() {
        CameraV2Manager camera = new CameraV2Manager(events);
        camera.openCamera();
        camera.activateParameters();
        camera.setPreviewFormat(ImageFormat.YUV_420_888);
        camera.setPreviewSize(640, 480);
        camera.setPictureSize(1280, 720);
        camera.setPreviewTexture(new SurfaceTexture(0));
        return camera;
    }

    // on its own thread, as the panel's camera thread starts it; true once it has returned
    private static boolean startPreview(CameraV2Manager camera) throws InterruptedException {
        Thread preview = new Thread(camera::startPreview);
        preview.setDaemon(true);
        preview.start();
        // Waits at most 5 s; a thread still alive means startPreview blocked. The thread is a
        // daemon, so a stuck one cannot keep the JVM running.
        preview.join(5000);
        return !preview.isAlive();
    }

    @Test(timeout = 20000)
    @Config(shadows = StillSession.class)
    public void restartedZoomedPreviewFocusesAndShootsWithItsSettings() throws InterruptedException {
        CameraV2Manager camera = openForPreview();
        assertTrue(startPreview(camera));
        camera.stopPreview();
        assertTrue(startPreview(camera));
        // Reads the private builder by reflection; it must hold only the new session's two
        // targets, not those of the stopped preview.
        CaptureRequest.Builder builder = ReflectionHelpers.getField(camera, "captureRequestBuilder");
        // the texture and the frame reader of the new session only
        assertEquals(2, builder.build().getTargets().size());

        assertTrue(camera.setZoomValue(camera.getMaxZoom()));
        // A centred half of the 4000 by 3000 array: width 2000 and height 1500, offset by (1000,
        // 750).
        Rect crop = new Rect(1000, 750, 3000, 2250);
        assertEquals(crop, builder.get(CaptureRequest.SCALER_CROP_REGION));
        // a tap in the middle of the zoomed preview focuses in the middle of the crop
        assertTrue(camera.setFocusAreas(Collections.singletonList(
                new CameraParameters.CameraArea(new Rect(-100, -100, 100, 100), 1000))));
        // The tap spans -100 to 100 around 0 in area coordinates, so it maps to the crop's centre,
        // (2000, 1500), within 10 pixels.
        Rect focus = builder.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect();
        assertEquals(2000, focus.centerX(), 10);
        assertEquals(1500, focus.centerY(), 10);

        camera.takePicture(0, 90, null);
        // The still captured through StillSession must carry the same crop and focus rectangle as
        // the preview builder.
        assertEquals(crop, StillSession.still.get(CaptureRequest.SCALER_CROP_REGION));
        assertEquals(focus, StillSession.still.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect());
        camera.releaseCamera();
    }
}
