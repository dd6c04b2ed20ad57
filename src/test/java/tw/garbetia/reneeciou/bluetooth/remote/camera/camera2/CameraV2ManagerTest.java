package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;

/**
 * CameraV2Manager as CameraPanelFragment creates it when "use_camera2_api" is on.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraV2ManagerTest {

    private final CameraV1ManagerTest.Events events = new CameraV1ManagerTest.Events();

    @Before
    public void addBackCamera() {
        BtCamApp app = BtCamApp.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics sc = Shadow.extract(chars);
        sc.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        sc.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        sc.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-3, 2));
        sc.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, new Range<>(100, 800));
        sc.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE, CameraMetadata.CONTROL_AF_MODE_AUTO});
        sc.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        CameraManager manager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", chars);
    }

    @Test(timeout = 20000)
    public void openReadsCapabilitiesAndStoresSettingsPerMode() {
        CameraV2Manager camera = new CameraV2Manager(events);
        camera.openCamera();
        camera.activateParameters2();
        assertEquals(0, camera.getCameraId());
        assertEquals(1, camera.getTimerDelay()); // number of cameras
        assertTrue(camera.isAutoFocusSupported());
        assertEquals(-3, camera.getMinExposure());
        assertEquals(2, camera.getMaxExposure());
        assertEquals(Arrays.asList("auto", "off", "on", "torch"), camera.getFlashModes());
        assertEquals(Arrays.asList("auto", "100", "200", "400", "800"), camera.getIsoValues());
        assertEquals(Arrays.asList("auto", "continuous-picture"), camera.getFocusModeList());

        // flash and focus mode are kept per camera and per photo/video mode
        assertTrue(camera.setFlashMode(2));
        assertTrue(camera.setFocusMode("continuous-picture"));
        assertEquals(2, BtCamApp.getPreferences().getInt("camera_flash_mode0_camera", -1));
        assertEquals("continuous-picture", BtCamApp.getPreferences().getString("camera_focus_mode0_camera", null));
        assertTrue(camera.setIsoValue("200"));
        String params = camera.buildParamString();
        assertTrue(params, params.contains(";flash-mode=2;"));
        camera.releaseCamera2();

        CameraV2Manager again = new CameraV2Manager(events);
        again.openCamera();
        assertEquals(2, again.getFlashMode2());
        assertEquals("continuous-picture", again.getFocusMode2());
        assertEquals("200", again.getIsoValue());
        again.releaseCamera2();
    }

    /** The session's onConfigured may come before the preview waits for it: each open must still return. */
    @Test
    public void previewSessionOpensEveryTime() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            CameraV2Manager camera = new CameraV2Manager(events);
            camera.openCamera();
            camera.activateParameters2();
            // as CameraPanelFragment sets the preview up
            camera.setJpegQuality(ImageFormat.YUV_420_888);
            camera.setMeteringArea(640, 480);
            camera.setPictureSize(1280, 720);
            camera.setPreviewTexture2(new SurfaceTexture(0));
            // on its own thread, as the panel's camera thread starts it
            Thread preview = new Thread(camera::startPreview2);
            preview.setDaemon(true);
            preview.start();
            preview.join(5000);
            assertFalse("preview " + i + " still waits for its session", preview.isAlive());
            assertEquals(2, camera.getCameraState());
            camera.releaseCamera2();
        }
    }
}
