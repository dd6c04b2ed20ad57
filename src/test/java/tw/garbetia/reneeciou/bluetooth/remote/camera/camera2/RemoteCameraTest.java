/*
 * Checks the settings sync between two RemoteCamera objects. One is filled the way the camera
 * phone fills it and flattened with fillParams and buildParamString. The other reads that string
 * through applySyncData and must report the same values. A second test checks that shutter-screen
 * settings written through one RemoteCamera are read back by a fresh one, so they outlive the
 * object that set them.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;


@RunWith(RobolectricTestRunner.class)
public class RemoteCameraTest {

    @Test
    public void shutterReadsBackTheSettingsTheCameraSideSends() {
        // the camera phone's parameters, flattened by CameraParameters.fillParams/buildParamString
        RemoteCamera camera = new RemoteCamera();
        camera.setCameraId(1);
        camera.setCameraState(2);
        camera.setVideoMode(true);
        camera.setFlashModes(Arrays.asList("off", "torch"));
        camera.setFlashMode(1);
        camera.setMinExposure(-6);
        camera.setMaxExposure(6);
        camera.setExposureValue(-2);
        camera.setIsoValues(Arrays.asList("auto", "ISO400"));
        camera.setIsoValue("ISO400");
        camera.setPictureSizes(Arrays.asList(new CameraParameters.CameraSize(1920, 1080), new CameraParameters.CameraSize(640, 480)));
        camera.setPictureSize(640, 480);
        camera.setFocusModes(Arrays.asList("auto", "macro"));
        camera.setFocusMode("macro");
        camera.setZoomSupported(true);
        camera.setMaxZoom(30);
        camera.setZoomValue(12);
        camera.setRecordAudio(false);
        camera.setVideoSnapshotSupported(true);
        // The location parameter carries the GPS state, and the shutter side reads it back as
        // gpsState 3.
        camera.putParam("location", "3");
        camera.fillParams();

        RemoteCamera shutter = new RemoteCamera();
        // A new RemoteCamera is unsynced until applySyncData has read a parameter string.
        assertFalse(shutter.isSynced());
        shutter.applySyncData(camera.buildParamString());
        assertTrue(shutter.isSynced());
        // The sender's SDK level travels inside the string, and both objects run on the same
        // Robolectric SDK here, so the two values must match.
        assertEquals(Build.VERSION.SDK_INT, shutter.getRemoteSdkVersion());
        assertEquals(3, shutter.gpsState);
        assertEquals(1, shutter.getCameraId());
        assertEquals(2, shutter.getCameraState());
        assertTrue(shutter.isInVideoMode());
        assertEquals("[off, torch]", shutter.getFlashModes().toString());
        assertEquals(1, shutter.getFlashMode());
        assertTrue(shutter.hasExposureRange());
        assertEquals(-2, shutter.getExposureValue());
        assertEquals("ISO400", shutter.getIsoValue());
        assertEquals("[1920x1080, 640x480]", shutter.getPictureSizes().toString());
        assertEquals("640x480", shutter.getPictureSize().toString());
        assertEquals("macro", shutter.getFocusMode());
        // Macro, which the camera side set, gives index 3, while a mode it never offered, such as
        // manual, gives 0 rather than failing.
        assertEquals(3, shutter.getFocusModeIndex(shutter.getFocusMode()));
        assertEquals(0, shutter.getFocusModeIndex("manual"));
        assertEquals(12, shutter.getZoomValue());
        assertEquals(30, shutter.getMaxZoom());
        assertFalse(shutter.isRecordAudio());
        assertTrue(shutter.isVideoSnapshotSupported());
        // White balances were never set on the camera side, so the shutter reports null, not an
        // empty list.
        assertNull(shutter.getWhiteBalances());

        // what a later sync leaves out is cleared; a stopped preview ends the sync
        shutter.applySyncData(";camera-id=0;camera-state=2;");
        // Only the camera id and state arrive here, so flash modes go back to null, the picture
        // size to 0x0 and video mode to false.
        assertNull(shutter.getFlashModes());
        assertEquals("0x0", shutter.getPictureSize().toString());
        assertFalse(shutter.isInVideoMode());
        shutter.markPreviewStopped();
        assertFalse(shutter.isSynced());
    }

    @Test
    public void shutterScreenSettingsLastToTheNextSession() {
        RemoteCamera shutter = new RemoteCamera();
        assertFalse(shutter.hasShutterLockedDegree());
        // These setters keep their values beyond this instance, since the separate object made
        // below reads them back.
        shutter.setShutterLockedDegree(180);
        shutter.setShutterScreenGrid(true);
        shutter.setShutterScreenOffset(90);

        RemoteCamera next = new RemoteCamera();
        // next shares no reference with shutter, yet it sees 180 and the grid flag.
        assertEquals(180, next.getShutterLockedDegree());
        assertTrue(next.isShutterScreenGrid());
        // the rotation fix turns the drawn frames
        assertEquals(90, next.getSensorOrientation());
    }
}
