package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.MainActivity;
import tw.garbetia.reneeciou.bluetooth.remote.camera.NewProcess;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraSettingsAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.OptionListAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;

/** The camera-side screen as MainActivity opens it in camera mode, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = CameraPanelFragmentTest.PhoneCamera.class)
public class CameraPanelFragmentTest {
    /** A camera that reports a phone's capabilities and answers takePicture with a JPEG, later, as a device does. */
    @Implements(Camera.class)
    public static class PhoneCamera extends ShadowCamera {
        private Camera.Parameters parameters;

        @Implementation
        protected Camera.Parameters getParameters() {
            if (parameters == null) {
                parameters = super.getParameters();
                parameters.unflatten("picture-size-values=640x480,1280x720;preview-size-values=640x480;"
                        + "video-size-values=1280x720,640x480;flash-mode-values=off,auto,on,torch;flash-mode=off;"
                        + "whitebalance-values=auto,daylight;whitebalance=auto;focus-mode-values=auto,infinity;"
                        + "focus-mode=auto;scene-mode-values=auto,night;scene-mode=auto;effect-values=none,mono;effect=none;"
                        + "max-exposure-compensation=2;min-exposure-compensation=-3;exposure-compensation=0;iso=auto;"
                        + "iso-values=auto,100,200;zoom-supported=true;max-zoom=2;zoom-ratios=100,150,200;zoom=0;"
                        + "max-num-focus-areas=1;max-num-metering-areas=1;auto-exposure-lock-supported=true;"
                        + "auto-whitebalance-lock-supported=true;max-num-detected-faces-hw=3;video-snapshot-supported=true;"
                        + "video-stabilization-supported=true;preview-fps-range-values=(15000,30000);"
                        + "preview-fps-range=15000,30000;picture-size=640x480;preview-size=640x480;preview-format=yuv420sp");
            }
            return parameters;
        }

        @Implementation
        protected void setParameters(Camera.Parameters p) {
            parameters = p;
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, final Camera.PictureCallback jpeg) {
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            new Handler(Looper.myLooper()).post(() -> jpeg.onPictureTaken(out.toByteArray(), null));
        }
    }

    /** The system MediaStore as a row store whose rows open as their files. */
    public static class MediaStoreRows extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        private static File file(Uri uri) {
            return new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (!uri.getLastPathSegment().matches("\\d+")) return null;
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{file(uri).getPath()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Robolectric's close needs java.io opened to it, which this JVM does not do; the test leaves it open
            return new ParcelFileDescriptor(ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)) {
                @Override public void close() { }
            };
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private SharedPreferences prefs;
    private MainActivity activity;
    private CameraPanelFragment panel;
    private File dcim;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NewProcess.reset();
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
        this.dcim = dcim = new File((String) cameraDir.get(null));
        dcim.mkdirs();
        ShadowStatFs.registerStats(dcim, 100000, 100000, 100000);
        MediaStoreRows.rows.clear();
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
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
    public void shutterTakesAPictureShownOnTheGalleryButtonAndViewedFromThere() throws Exception {
        open();
        ShutterButton shutter = activity.findViewById(R.id.button_shutter);
        shutter.setPressed(true); // half press focuses
        shutter.setPressed(false);
        shutter.performClick();
        assertEquals(6, state());
        assertFalse(activity.findViewById(R.id.gallery).isEnabled());
        assertNotNull(activity.findViewById(R.id.image_shutter).getAnimation());
        ImageView gallery = activity.findViewById(R.id.gallery);
        waitFor("the thumbnail", () -> drawFlash() && gallery.isEnabled() && gallery.getDrawable() instanceof BitmapDrawable);
        assertEquals(1, MediaStoreRows.rows.size());
        assertEquals(2, state());
        click(R.id.gallery);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.REVIEW", view.getAction());
        assertEquals("content://media/external/images/media/1", view.getData().toString());
    }

    @Test
    public void recordsVideoWithPauseResumeAndReadout() throws Exception {
        open();
        click(R.id.switch_video);
        waitFor("video mode", () -> panel.cameraController.isInVideoMode() && state() == 2);
        activity.findViewById(R.id.button_shutter).performClick();
        waitFor("recording", () -> state() == 7);
        Field recorderField = CameraPanelFragment.class.getDeclaredField("mediaRecorder");
        recorderField.setAccessible(true);
        org.robolectric.shadows.ShadowMediaRecorder recorder = shadowOf((MediaRecorder) recorderField.get(panel));
        assertEquals(panel.cameraController.getVideoSize().width, recorder.getVideoWidth());
        assertEquals(panel.cameraController.getVideoSize().height, recorder.getVideoHeight());
        String videoFile = recorder.getOutputPath();
        assertTrue(videoFile, videoFile.contains("DCIM/Camera/") && videoFile.endsWith(".mp4"));
        // what a device's recorder leaves in that file
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(videoFile, -1,
                Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888));
        idleFor(500);
        TextView readout = activity.findViewById(R.id.video_recording_info);
        assertEquals(View.VISIBLE, readout.getVisibility());
        assertTrue(readout.getText().toString().startsWith("00:00:0"));
        click(R.id.switch_video); // snapshot while recording
        waitFor("the snapshot", () -> MediaStoreRows.rows.size() == 1);
        waitFor("its toast", () -> app.getString(R.string.toast_snap_done).equals(toast()));
        assertEquals(7, state());
        click(R.id.camera_switch);
        waitFor("pause", () -> state() == 8);
        click(R.id.camera_switch);
        waitFor("resume", () -> state() == 7);
        activity.findViewById(R.id.button_shutter).performClick();
        waitFor("stop", () -> state() == 2);
        idleFor(100);
        assertEquals(View.GONE, readout.getVisibility());
        waitFor("the video's row", () -> MediaStoreRows.rows.size() == 2);
        assertEquals(videoFile, MediaStoreRows.rows.get(1).getAsString(MediaStore.MediaColumns.DATA));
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
        waitFor("the picture", () -> MediaStoreRows.rows.size() == 1);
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
    public void lowStorageRefusesPicturesAndRecording() throws Exception {
        ShadowStatFs.registerStats(dcim, 100, 100, 100);
        open();
        activity.findViewById(R.id.button_shutter).performClick();
        idleFor(100);
        assertEquals(app.getString(R.string.toast_not_enough_storage), toast());
        assertEquals(2, state());
        click(R.id.switch_video);
        waitFor("video mode", () -> panel.cameraController.isInVideoMode() && state() == 2);
        activity.findViewById(R.id.button_shutter).performClick();
        idleFor(500);
        assertEquals(2, state());
        assertTrue(MediaStoreRows.rows.isEmpty());
    }

    @Test
    public void topMenusApplyFlashExposureIsoAndZoomAndShowThem() throws Exception {
        open();
        tapItem(R.id.first_top_camera_control_panel, "flash");
        tapItem(R.id.camera_flash_panel, "on");
        assertEquals("on", params().getFlashMode());
        assertEquals(R.drawable.ic_flash_on, item(R.id.first_top_camera_control_panel, "flash").resourceId);

        tapItem(R.id.first_top_camera_control_panel, "exposure");
        SeekBar bar = activity.findViewById(R.id.vertical_seek_bar);
        assertEquals(5, bar.getMax()); // -3..2
        assertEquals(3, bar.getProgress());
        bar.setProgress(5);
        assertEquals(2, params().getExposureCompensation());
        assertEquals("+100", text(R.id.vertical_seek_bar_value_text));
        click(R.id.button_reset_value);
        assertEquals(0, params().getExposureCompensation());
        assertEquals(3, bar.getProgress());
        assertEquals("0", text(R.id.vertical_seek_bar_value_text));

        tapItem(R.id.first_top_camera_control_panel, "iso");
        tapItem(R.id.camera_iso_panel, "200");
        assertEquals("200", params().get("iso"));
        assertEquals(2, ((CameraMenuAdapter) ((RecyclerView) activity.findViewById(R.id.camera_iso_panel)).getAdapter()).getSelectedPosition());

        SeekBar zoom = activity.findViewById(R.id.zoom_seek_bar);
        assertEquals(2, zoom.getMax());
        zoom.setProgress(1); // the bar runs from full zoom down
        assertEquals(1, params().getZoom());
    }

    @Test
    public void morePanelTogglesAeLockFacesBrightnessGpsAndVisibility() throws Exception {
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        tapItem(R.id.first_top_camera_control_panel, "more");
        tapItem(R.id.camera_more_panel, "ae_lock");
        assertTrue(params().getAutoExposureLock());
        assertEquals(R.drawable.sp_ae_lock, item(R.id.camera_more_panel, "ae_lock").resourceId);
        assertNotNull(activity.findViewById(R.id.ae_lock_indicator));
        tapItem(R.id.camera_more_panel, "face_detection");
        assertTrue(panel.cameraController.isFaceDetection());
        assertNotNull(activity.findViewById(R.id.face_detection_indicator));
        tapItem(R.id.camera_more_panel, "brightness");
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0);
        assertEquals(R.drawable.sp_brightness_high, icon(R.id.screen_brightness_indicator));

        tapItem(R.id.camera_more_panel, "location");
        assertEquals(R.drawable.sp_location_on, item(R.id.camera_more_panel, "location").resourceId);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0);
        fix.setLongitude(121.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        idleFor(50);
        assertEquals(R.drawable.sp_gps_available, icon(R.id.gps_indicator));
        activity.findViewById(R.id.button_shutter).performClick();
        waitFor("the picture", () -> MediaStoreRows.rows.size() == 1);
        assertEquals(25.0, MediaStoreRows.rows.get(0).getAsDouble(MediaStore.Images.Media.LATITUDE), 0);

        tapItem(R.id.first_top_camera_control_panel, "more");
        tapItem(R.id.camera_more_panel, "visibility");
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertEquals(R.drawable.sp_visibility_off, icon(R.id.visibility_indicator));
    }

    @Test
    public void settingsDialogTogglesAndValueListsApplyToTheCamera() throws Exception {
        prefs.edit().putBoolean("enable_video_risk_options", true).commit();
        open();
        click(R.id.camera_settings);
        // the rows' white text reads on the dialog
        assertNotEquals(Color.WHITE, ((ColorDrawable) activity.findViewById(R.id.camera_settings_dialog).getBackground()).getColor());
        boolean focusFirst = panel.cameraController.isFocusBeforeSnap();
        tapSetting("camera_focus_before_snap");
        assertEquals(!focusFirst, panel.cameraController.isFocusBeforeSnap());
        tapSetting("panel_camera_only");
        assertFalse(prefs.getBoolean("panel_camera_only", true));
        chooseSetting("camera_picture_size", "1280x720");
        assertEquals(1280, params().getPictureSize().width);
        chooseSetting("camera_white_balance", "daylight");
        assertEquals("daylight", params().getWhiteBalance());
        chooseSetting("camera_focus_mode", "infinity");
        assertEquals("infinity", params().getFocusMode());
        chooseSetting("camera_scene_mode", "night");
        assertEquals("night", params().getSceneMode());
        chooseSetting("camera_color_effect", "mono");
        assertEquals("mono", params().getColorEffect());

        activity.onBackPressed();
        click(R.id.switch_video);
        waitFor("video mode", () -> panel.cameraController.isInVideoMode() && state() == 2);
        click(R.id.camera_settings);
        boolean audio = panel.cameraController.isRecordAudio();
        tapSetting("camera_record_audio");
        assertEquals(!audio, panel.cameraController.isRecordAudio());
        tapSetting("camera_video_stabilization");
        assertTrue(params().getVideoStabilization());
        chooseSetting("camera_video_size", "640x480");
        assertEquals("640x480", panel.cameraController.getVideoSize().toString());
        String fps = otherValue("camera_video_fps");
        chooseSetting("camera_video_fps", fps);
        assertEquals(fps, panel.cameraController.getVideoFps());
        String bitrate = otherValue("camera_video_bitrate");
        chooseSetting("camera_video_bitrate", bitrate);
        assertEquals(bitrate, panel.cameraController.getVideoBitrate());
        String source = otherValue("camera_audio_source");
        chooseSetting("camera_audio_source", source);
        assertEquals(source, panel.cameraController.getAudioSource());
    }

    @Test
    public void tapOnThePreviewFocusesAndMetersThere() throws Exception {
        open();
        View preview = ((android.view.ViewGroup) activity.findViewById(R.id.preview_container)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        idleFor(50);
        assertEquals(1, params().getFocusAreas().size());
        assertEquals(1, params().getMeteringAreas().size());
        PhoneCamera camera = Shadow.extract(device());
        assertTrue(camera.hasRequestedAutoFocus());
        // the touch focus expires 3 s after the focus result: the camera's own areas again
        camera.invokeAutoFocusCallback(true, device());
        idleFor(3100);
        assertNull(params().getFocusAreas());
        assertNull(params().getMeteringAreas());
    }

    @Test
    public void streamsPreviewFramesAfterTheSyncAndAnswersRemoteCommands() throws Exception {
        open();
        Object acceptThread = field(BluetoothManager.getInstance(), "acceptThread");
        waitFor("the server socket", () -> field(acceptThread, "serverSocket") != null);
        BluetoothSocket link = shadowOf((BluetoothServerSocket) field(acceptThread, "serverSocket"))
                .deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:02"));
        OutputStream shutter = shadowOf(link).getInputStreamFeeder();
        InputStream fromCamera = shadowOf(link).getOutputStreamSink();
        StringBuilder sent = new StringBuilder();
        waitFor("syst", () -> read(fromCamera, sent).contains("syst"));
        send(link, shutter, "akit");
        waitFor("the parameters", () -> read(fromCamera, sent).contains("syed"));
        assertTrue(sent.toString(), sent.toString().contains(";camera-state=2;"));
        send(link, shutter, "asdr");
        waitFor("akse", () -> read(fromCamera, sent).contains("akse"));

        // each frame is acknowledged with a remote command in front of akdr
        String[] replies = {"tmr\u0002akdr", "flh\u0009akdr", "snapakdr"};
        for (int i = 0; i < replies.length; i++) {
            int from = sent.length();
            frame();
            waitFor("a frame", () -> read(fromCamera, sent).indexOf("reneeciou", from) > 0
                    && sent.indexOf("dted", sent.indexOf("reneeciou", from)) > 0);
            String frame = sent.substring(sent.indexOf("reneeciou", from));
            assertTrue(frame.length() > 100);
            if (i == 2) {
                // the refused flash mode is answered with the current one (0, off)
                assertTrue(frame.endsWith("flh\u0000dted"));
            }
            send(link, shutter, replies[i]);
            waitFor("aked", () -> read(fromCamera, sent).indexOf("aked", from) > 0);
        }
        waitFor("the remote's snap", () -> MediaStoreRows.rows.size() == 1);
        waitFor("the timer mode", () -> panel.cameraController.getTimerMode() == 2);
        idleFor(50);
        assertEquals(2, ((CameraMenuAdapter) ((RecyclerView) activity.findViewById(R.id.camera_timer_panel))
                .getAdapter()).getSelectedPosition());
        BluetoothManager.getInstance().disconnect();
        shutter.close();
    }

    // ---- helpers

    /** Robolectric draws no frames, so the flash effect's frames are drawn by hand. */
    private boolean drawFlash() {
        View overlay = activity.findViewById(R.id.animation_render_overlay);
        overlay.draw(new android.graphics.Canvas(Bitmap.createBitmap(Math.max(1, overlay.getWidth()),
                Math.max(1, overlay.getHeight()), Bitmap.Config.ARGB_8888)));
        return true;
    }

    private Camera device() {
        return org.robolectric.util.ReflectionHelpers.getField(panel.cameraController, "camera");
    }

    private Camera.Parameters params() {
        return device().getParameters();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String toast() {
        TextView message = activity.getWindow().getDecorView().findViewById(R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        return list;
    }

    private CameraItemInfo item(int listId, String name) {
        for (CameraItemInfo item : ((CameraMenuAdapter) ((RecyclerView) activity.findViewById(listId)).getAdapter()).getItems())
            if (item.name.equals(name)) return item;
        throw new AssertionError("no item " + name);
    }

    private void tapItem(int listId, String name) {
        RecyclerView list = laidOut(activity.findViewById(listId));
        int position = ((CameraMenuAdapter) list.getAdapter()).getItems().indexOf(item(listId, name));
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idleFor(50);
    }

    private int settingPosition(String name) {
        CameraSettingsAdapter adapter = (CameraSettingsAdapter) ((RecyclerView) activity.findViewById(R.id.camera_settings_options)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getOption(i).name.equals(name)) return i;
        throw new AssertionError("no setting " + name);
    }

    private void tapSetting(String name) {
        laidOut(activity.findViewById(R.id.camera_settings_options)).findViewHolderForAdapterPosition(settingPosition(name))
                .itemView.performClick();
        idleFor(50);
    }

    /** Opens the value list of a setting, checks it shows the current value, picks `value` and checks it shows. */
    private void chooseSetting(String name, String value) {
        CameraSettingsAdapter settings = (CameraSettingsAdapter) ((RecyclerView) activity.findViewById(R.id.camera_settings_options)).getAdapter();
        CameraOption option = settings.getOption(settingPosition(name));
        tapSetting(name);
        RecyclerView list = laidOut(activity.findViewById(R.id.camera_settings_option_items));
        assertEquals(View.VISIBLE, list.getVisibility());
        OptionListAdapter options = (OptionListAdapter) list.getAdapter();
        for (int i = 0; i < options.getItemCount(); i++) {
            if (options.getItem(i).checked) { // the current value's white text on its selected background
                int behind = ((ColorDrawable) list.findViewHolderForAdapterPosition(i).itemView.getBackground().getCurrent()).getColor();
                assertTrue(Color.alpha(behind) == 0xff && Color.luminance(behind) < 0.5f);
            }
            if (options.getItem(i).key.equals(value)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                idleFor(50);
                assertEquals(name, value, option.value);
                assertEquals(View.INVISIBLE, list.getVisibility());
                return;
            }
        }
        fail("no option " + value + " for " + name);
    }

    private String otherValue(String name) {
        CameraSettingsAdapter settings = (CameraSettingsAdapter) ((RecyclerView) activity.findViewById(R.id.camera_settings_options)).getAdapter();
        String current = settings.getOption(settingPosition(name)).value;
        List<String> values = name.equals("camera_video_fps") ? panel.cameraController.getVideoFpsValues()
                : name.equals("camera_video_bitrate") ? panel.cameraController.getVideoBitrates()
                : panel.cameraController.getAudioSources();
        for (String value : values) if (!value.equals(current)) return value;
        throw new AssertionError("one value only for " + name);
    }

    private static Object field(Object owner, String name) {
        return org.robolectric.util.ReflectionHelpers.getField(owner, name);
    }

    private static String read(InputStream in, StringBuilder sent) {
        try {
            while (in.available() > 0) sent.append((char) (in.read() & 0xff));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return sent.toString();
    }

    /** One message from the shutter phone; waits until the camera has read it, so messages stay apart. */
    private static void send(BluetoothSocket link, OutputStream shutter, String message) throws Exception {
        shutter.write(message.getBytes(StandardCharsets.ISO_8859_1));
        shutter.flush();
        waitFor("the camera reads " + message, () -> {
            try {
                return link.getInputStream().available() == 0;
            } catch (java.io.IOException e) {
                return true;
            }
        });
        Thread.sleep(30);
        idleFor(20);
    }

    /** One NV21 preview frame from the camera. */
    private void frame() throws InterruptedException {
        waitFor("the encoder", () -> (Boolean) field(panel, "actionsEnabled"));
        tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters.CameraSize size = panel.cameraController.getPreviewSize();
        PhoneCamera camera = Shadow.extract(device());
        camera.invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
    }
}
