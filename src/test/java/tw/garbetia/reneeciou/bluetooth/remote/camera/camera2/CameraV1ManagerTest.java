package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;

/**
 * CameraV1Manager as CameraPanelFragment creates it, over Robolectric's camera. The test camera
 * reports capabilities like a phone and answers takePicture with a real JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraV1ManagerTest.PhoneCamera.class)
public class CameraV1ManagerTest {

    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        static boolean stopFails;
        private Camera.Parameters parameters;

        @Implementation
        protected void stopPreview() {
            if (stopFails) throw new RuntimeException("stopPreview failed");
            super.stopPreview();
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            if (parameters == null) {
                parameters = super.getParameters();
                parameters.unflatten("picture-size-values=640x480,1920x1080,1280x720;preview-size-values=1280x720,640x480;"
                        + "video-size-values=1920x1080,1280x720,720x1280;flash-mode-values=auto,on,torch;flash-mode=off;"
                        + "whitebalance-values=auto,daylight,manual;whitebalance=auto;focus-mode-values=infinity,auto,continuous-video,continuous-picture;"
                        + "focus-mode=auto;scene-mode-values=auto,night,hdr,fancy;scene-mode=auto;effect-values=none,mono,weird;effect=none;"
                        + "max-exposure-compensation=2;min-exposure-compensation=-3;exposure-compensation=0;iso=auto;iso-values=auto,100,200;"
                        + "zoom-supported=true;max-zoom=2;zoom-ratios=100,150,200;zoom=0;max-num-focus-areas=1;max-num-metering-areas=1;"
                        + "auto-exposure-lock-supported=true;auto-whitebalance-lock-supported=true;max-num-detected-faces-hw=1;"
                        + "preview-fps-range-values=(15000,30000),(7500,30000),(30000,30000);preview-fps-range=15000,30000;"
                        + "picture-size=640x480;preview-size=640x480");
            }
            return parameters;
        }

        @Implementation
        protected void setParameters(Camera.Parameters p) {
            parameters = p;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // like a phone's camera, the JPEG carries the GPS parameters in its EXIF
            try {
                File file = File.createTempFile("shot", ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                if (parameters.get("gps-latitude") != null) {
                    ExifInterface exif = new ExifInterface(file.getPath());
                    exif.setLatLong(Double.parseDouble(parameters.get("gps-latitude")),
                            Double.parseDouble(parameters.get("gps-longitude")));
                    exif.saveAttributes();
                }
                jpeg.onPictureTaken(Files.readAllBytes(file.toPath()), null);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The system MediaStore as a plain row store; queries list a table's rows newest first. */
    public static class MediaStoreRows extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();
        static final List<Uri> tables = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(p);
            for (int i = rows.size() - 1; i >= 0; i--) {
                if (uri.equals(tables.get(i))) {
                    Object[] row = new Object[p.length];
                    for (int j = 0; j < p.length; j++) row[j] = p[j].equals("_id") ? i + 1 : rows.get(i).get(p[j]);
                    cursor.addRow(row);
                }
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            tables.add(uri);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    public static class Events implements CameraParameters.CameraCallback {
        final List<String> log = new ArrayList<>();
        final CountDownLatch saved = new CountDownLatch(1);
        Uri savedUri;
        CameraParameters.DetectedFace[] faces;

        @Override public void onZoomChange(int zoomValue, boolean stopped) { log.add("zoom " + zoomValue); }
        @Override public void onPictureSaved(Uri uri) { savedUri = uri; saved.countDown(); }
        @Override public void onAutoFocus(boolean success) { log.add("focus " + success); }
        @Override public void onPreviewFrame(byte[] data) { log.add("frame"); }
        @Override public void onFaceDetection(CameraParameters.DetectedFace[] faces) { this.faces = faces; }
        @Override public void onPreviewStopped() { log.add("preview stopped"); }
        @Override public void onCameraReleased() { log.add("released"); }
        @Override public void onPreviewStarted() { log.add("preview started"); }
        @Override public void onPictureCaptured(boolean success) { log.add("captured " + success); }
        @Override public void onShutter() { log.add("shutter"); }
        @Override public void onCameraStateChanged(int state) { log.add("state " + state); }
    }

    private final Events events = new Events();
    private CameraV1Manager camera;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        camera = new CameraV1Manager(events);
    }

    @After
    public void tearDown() {
        PhoneCamera.stopFails = false;
        camera.releaseCamera();
        ShadowCamera.clearCameraInfo();
        ShadowCamcorderProfile.reset();
    }

    private Camera device() {
        return ReflectionHelpers.getField(camera, "camera");
    }

    private Camera.Parameters cameraParameters() {
        return device().getParameters();
    }

    @Test
    public void openReadsCapabilitiesAndStartsPreview() {
        camera.openCamera();
        camera.activateParameters();
        assertEquals(0, camera.getCameraId());
        assertEquals(2, camera.getCameraCount()); // number of cameras
        assertEquals(90, camera.getSensorOrientation());
        assertEquals(Arrays.asList("auto", "on", "torch", "off"), camera.getFlashModes());
        // manual/hdr dropped, auto first, only the photo continuous mode kept
        assertEquals(Arrays.asList("auto", "daylight"), camera.getWhiteBalances());
        assertEquals(Arrays.asList("auto", "infinity", "continuous-picture"), camera.getFocusModeList());
        // known scenes and effects only
        assertEquals(Arrays.asList("auto", "night"), camera.getSceneModes());
        assertEquals(Arrays.asList("none", "mono"), camera.getColorEffects());
        assertEquals(Arrays.asList("auto", "100", "200"), camera.getIsoValues());
        assertEquals(-3, camera.getMinExposure());
        assertEquals(2, camera.getMaxExposure());
        assertTrue(camera.isFocusAreasSupported()); // focus areas
        assertTrue(camera.isMeteringAreasSupported()); // metering areas
        assertTrue(camera.isAutoExposureLockSupported());
        // largest picture size applied when none is stored
        assertEquals("1920x1080", camera.getPictureSize().toString());
        assertEquals("1920x1080", camera.getVideoSizes().get(0).toString());

        camera.setDisplayOrientation(0);
        assertEquals(90, camera.getPreviewOrientation());
        camera.startPreview();
        assertEquals(2, camera.getCameraState());
        camera.stopPreview();
        camera.releaseCamera();
        assertEquals(Arrays.asList("state 2", "preview started", "state 1", "preview stopped", "state 1", "released"),
                events.log);

        // a camera whose preview won't stop is given back all the same
        camera.openCamera();
        Camera held = device();
        PhoneCamera.stopFails = true;
        camera.releaseCamera();
        assertTrue(((ShadowCamera) Shadow.extract(held)).isReleased());
    }

    @Test
    public void settingsAreStoredPerCameraAndApplied() {
        camera.openCamera();
        camera.activateParameters();
        assertTrue(camera.setFlashMode(2));
        assertTrue(camera.setWhiteBalance("daylight"));
        assertTrue(camera.setIsoValue("200"));
        assertFalse(camera.setIsoValue("400"));
        assertTrue(camera.setExposureValue(-2));
        assertTrue(camera.setZoomValue(1));
        assertEquals("auto", cameraParameters().getFlashMode());
        assertEquals(2, BtCamApp.getPreferences().getInt("camera_flash_mode0_camera", -1));
        // the remote sees the flash as the number fillParams sends
        assertTrue(camera.buildParamString().contains(";flash-mode=2;"));

        // switch to the front camera: nothing stored for it
        camera.releaseCamera();
        camera.setCameraId(1);
        camera.openCamera();
        camera.activateParameters();
        assertEquals("off", cameraParameters().getFlashMode());
        assertEquals(0, camera.getExposureValue());

        // and back: the back camera's settings load and reach the camera
        camera.releaseCamera();
        camera.setCameraId(0);
        camera.openCamera();
        camera.activateParameters();
        Camera.Parameters p = cameraParameters();
        assertEquals("auto", p.getFlashMode());
        assertEquals("daylight", p.getWhiteBalance());
        assertEquals("200", p.get("iso"));
        assertEquals(-2, p.getExposureCompensation());
        assertEquals(1, p.getZoom());
        String params = camera.buildParamString();
        assertTrue(params, params.contains(";white-balance=daylight;"));
        assertTrue(params, params.contains(";exposure-compensation=-2;"));
        assertTrue(params, params.contains(";camera-id=0;"));
        assertTrue(params, params.contains(";flash-mode=2;"));
    }

    /** Mounted storage with 100 free blocks and an empty MediaStore; returns DCIM/Camera. */
    private static File mediaStore() {
        // StorageUtils resolves its folder once per process
        File dcimCamera = StorageUtils.getCameraFile("x", "").getParentFile();
        MediaStoreRows.rows.clear();
        MediaStoreRows.tables.clear();
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(dcimCamera, 100, 100, 100);
        assertEquals(100 * 4096L, StorageUtils.getAvailableSpace());
        return dcimCamera;
    }

    @Test
    public void pictureIsSavedUnderDcimCameraWithExifAndInMediaStore() throws Exception {
        camera.openCamera();
        camera.activateParameters();
        camera.startPreview();
        File dcimCamera = mediaStore();
        Location location = new Location("gps");
        location.setLatitude(25.0);
        location.setLongitude(121.5);
        // portrait device: the 4x2 picture is saved rotated to 2x4
        camera.takePicture(0, 0, location);
        assertTrue(events.saved.await(10, TimeUnit.SECONDS));
        assertEquals(Uri.parse("content://media/external/images/media/1"), events.savedUri);
        assertTrue(events.log.contains("shutter"));
        assertTrue(events.log.contains("captured true"));

        ContentValues values = MediaStoreRows.rows.get(0);
        String path = values.getAsString(MediaStore.Images.Media.DATA);
        assertEquals(dcimCamera, new File(path).getParentFile());
        assertTrue(new File(path).getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        assertEquals(25.0, values.getAsDouble(MediaStore.Images.Media.LATITUDE), 0);
        byte[] file = Files.readAllBytes(new File(path).toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(2, saved.getWidth());
        assertEquals(4, saved.getHeight());
        // location tagging: the camera's GPS EXIF is carried into the saved file
        double[] latLong = new ExifInterface(path).getLatLong();
        assertNotNull(latLong);
        assertEquals(25.0, latLong[0], 1e-5);
        assertEquals(121.5, latLong[1], 1e-5);

        // a picture that can't be decoded is not saved, and gets no MediaStore row
        assertNull(StorageUtils.addImage(new PictureCapture.CaptureData(0, new byte[]{1, 2, 3}, "IMG_bad", 0, null,
                4, 2, 0, false, null)));
        assertEquals(1, MediaStoreRows.rows.size());
    }

    @Test
    public void videoIsRecordedSavedAndShownAsLatestMedia() throws Exception {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_1080P, 0, 0, 17000000, 30, 1920, 1080, 0, 0, 0, 0));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_720P, 0, 0, 10000000, 30, 1280, 720, 0, 0, 0, 0));
        camera.setVideoMode(true);
        camera.openCamera();
        camera.activateParameters();
        assertEquals(Integer.valueOf(CamcorderProfile.QUALITY_1080P), camera.getVideoQualityMap().get(1920 * 1080));
        assertEquals(Integer.valueOf(CamcorderProfile.QUALITY_720P), camera.getVideoQualityMap().get(1280 * 720));
        // video mode keeps continuous-video focus, not continuous-picture
        assertTrue(camera.getFocusModeList().contains("continuous-video"));
        camera.startPreview();
        ShadowCamera shadow = Shadow.extract(device());
        camera.unlockForRecording();
        MediaRecorder recorder = new MediaRecorder();
        camera.setRecorderCamera(recorder);
        assertFalse(shadow.isLocked());
        assertFalse(shadow.isPreviewing());
        assertEquals(device(), ((ShadowMediaRecorder) Shadow.extract(recorder)).getCamera());
        assertEquals(1, camera.getCameraState());
        assertTrue(camera.setVideoSize(1280, 720));
        assertEquals("1280,720", BtCamApp.getPreferences().getString("camera_video_size0", null));

        // the recorder's file, handed to the MediaStore as the panel does when recording stops
        File dcimCamera = mediaStore();
        ContentValues older = new ContentValues();
        older.put(MediaStore.Images.Media.DATE_TAKEN, 1L);
        older.put(MediaStore.Images.Media.DATA, new File(dcimCamera, "IMG_1.jpg").getPath());
        BtCamApp.getInstance().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, older);
        StorageUtils.MediaInfo video = new StorageUtils.MediaInfo();
        video.file = StorageUtils.getCameraFile("VID_20240101_120000", ".mp4");
        video.orientation = 0; // portrait device
        String path = video.file.getPath();
        Files.write(video.file.toPath(), new byte[1000]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        ShadowMediaMetadataRetriever.addFrame(path, -1, Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        Uri uri = StorageUtils.addVideo(video);
        assertEquals(Uri.parse("content://media/external/video/media/2"), uri);
        ContentValues row = MediaStoreRows.rows.get(1);
        assertEquals(path, row.getAsString(MediaStore.Video.Media.DATA));
        assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE));
        assertEquals(Integer.valueOf(3000), row.getAsInteger(MediaStore.Video.Media.DURATION));
        assertEquals("720x1280", row.getAsString(MediaStore.Video.Media.RESOLUTION));
        // the gallery button shows the newer of the latest picture and video
        StorageUtils.MediaInfo latest = StorageUtils.getLatestMedia(BtCamApp.getInstance().getContentResolver());
        assertTrue(latest.isVideo);
        assertEquals(uri, latest.uri);
    }

    @Test
    public void detectedFacesReachTheCallback() {
        camera.openCamera();
        camera.activateParameters();
        camera.startPreview();
        assertTrue(camera.setFaceDetection(true));
        Camera.Face face = new Camera.Face();
        face.rect = new Rect(-100, -200, 100, 200);
        face.score = 90;
        Camera.FaceDetectionListener hardware = ReflectionHelpers.getField(device(), "mFaceListener");
        hardware.onFaceDetection(new Camera.Face[] {face}, device());
        assertEquals(face.rect, events.faces[0].bounds);
        assertEquals(90, events.faces[0].score);
        assertTrue(camera.setFaceDetection(false));
        assertNull(ReflectionHelpers.getField(device(), "mFaceListener"));
    }

    @Test
    public void tapFocusesAndMetersAndASnapWaitsForTheFocus() {
        camera.openCamera();
        camera.activateParameters();
        camera.setDisplayOrientation(0);
        camera.startPreview();
        final List<String> calls = new ArrayList<>();
        AutoExposureLock aeLock = new AutoExposureLock(camera, new AutoExposureLock.CaptureListener() {
            @Override public boolean capturePicture() { calls.add("snap"); return true; }
            @Override public void enableFaceDetection() { }
            @Override public void disableFaceDetection() { }
            @Override public void syncCameraSettings() { }
            // as CameraPanelFragment runs autofocus in photo mode
            @Override public void runAutoFocus() { camera.autoFocus(2); }
            @Override public void releaseFrameBitmap() { }
        });
        aeLock.setSurfaceSize(1600, 1200);
        aeLock.onPreviewStart();
        // right edge of a portrait preview = top of the 90 degree back sensor
        aeLock.onTap(1600, 600, false);
        Camera.Parameters p = cameraParameters();
        android.graphics.Rect focus = p.getFocusAreas().get(0).rect;
        assertTrue(focus.toShortString(), focus.centerY() < -500 && Math.abs(focus.centerX()) < 100);
        assertEquals(1, p.getMeteringAreas().size());
        ShadowCamera shadow = Shadow.extract(device());
        assertTrue(shadow.hasRequestedAutoFocus());
        assertEquals(5, camera.getCameraState());

        aeLock.takePicture();
        assertTrue(aeLock.isSnapPending());
        assertTrue(calls.isEmpty());
        shadow.invokeAutoFocusCallback(true, device());
        assertTrue(events.log.contains("focus true"));
        // the panel hands the focus result on
        aeLock.onFocusDone(true, false);
        assertEquals(Arrays.asList("snap"), calls);
    }

    @Test
    public void sizeAndFpsRules() {
        List<CameraParameters.CameraSize> sizes = Arrays.asList(new CameraParameters.CameraSize(640, 480),
                new CameraParameters.CameraSize(1920, 1080), new CameraParameters.CameraSize(1280, 720));
        // 16:9 sizes only, nearest to the smaller side
        assertEquals("1280x720", camera.findClosestSize(sizes, 16 / 9.0, 1280, 800).toString());
        // no size of that ratio: nearest height wins
        assertEquals("640x480", camera.findClosestSize(sizes, 2.0, 500, 500).toString());
        assertEquals("300x200", camera.findClosestSize(null, 1.5, 300, 200).toString());

        camera.setFpsRanges(Arrays.asList(new int[] {15000, 30000}, new int[] {7500, 30000}, new int[] {30000, 30000}));
        assertArrayEquals(new int[] {7500, 30000}, camera.getFpsRangeForPreview());
        assertArrayEquals(new int[] {30000, 30000}, camera.getFpsRangeFor(30000));
        assertArrayEquals(new int[] {15000, 30000}, camera.getFpsRangeFor(20000));
        camera.setFpsRanges(Arrays.asList(new int[] {15000, 24000}, new int[] {10000, 20000}));
        assertArrayEquals(new int[] {10000, 20000}, camera.getFpsRangeForPreview());
        assertArrayEquals(new int[] {15000, 24000}, camera.getFpsRangeFor(60000));
    }
}
