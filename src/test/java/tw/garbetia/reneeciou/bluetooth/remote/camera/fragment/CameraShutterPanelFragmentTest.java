package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.MainActivity;
import tw.garbetia.reneeciou.bluetooth.remote.camera.NewProcess;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.NativeImageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraSettingsAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DialogFactory;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.OptionListAdapter;

/**
 * The shutter panel as MainActivity shows it after connecting to a camera phone; the test plays
 * the camera phone on the other end of the Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraShutterPanelFragmentTest {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    // what the camera phone's buildParamString sends, photo mode, back camera
    private static final String PHOTO = ";android-version=28;camera-state=2;in-video-mode=false;"
            + "flash-mode=2;flash-mode-values=off,torch,auto,on;timer=0;exposure-compensation=0;"
            + "min-exposure-compensation=-4;max-exposure-compensation=4;auto-exposure-lock-supported=true;"
            + "ae-lock=false;iso=ISO100;iso-values=auto,ISO100,ISO200;face-detection-supported=true;"
            + "face-detection=false;zoom=0;max-zoom=10;zoom-supported=true;record-audio=true;"
            + "video-stabilization=false;video-stabilization-support=true;video-snapshot-support=true;"
            + "focus-before-snap=true;save-as-flipped=true;picture-size=640x480;"
            + "picture-size-values=1280x720,1280x720,640x480;video-size=1280x720;"
            + "video-size-values=1280x720,640x480;video-risk-options=false;white-balance=auto;"
            + "white-balance-values=auto,daylight;focus-mode=auto;focus-mode-values=auto,infinity;"
            + "auto-focus-supported=true;camera-id=0;location=0;";

    private Application app;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;
    private CameraShutterPanelFragment panel;
    private BluetoothSocket link;
    private OutputStream camera;
    private InputStream fromShutter;
    private final StringBuilder sent = new StringBuilder();
    @Rule
    public final TestName test = new TestName();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        NewProcess.reset();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("wizard_first_run", false).putString("app_version_info", "1.5.1")
                .putLong("use_warning", System.currentTimeMillis())
                .putBoolean("use_native_library", test.getMethodName().contains("BitmapFactory")).commit();
        ((BtCamApp) app).onCreate();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();

        BluetoothDevice phone = adapter.getRemoteDevice("00:11:22:33:44:01");
        shadowOf(phone).setBondState(BluetoothDevice.BOND_BONDED);
        link = phone.createRfcommSocketToServiceRecord(SPP);
        camera = shadowOf(link).getInputStreamFeeder();
        fromShutter = shadowOf(link).getOutputStreamSink();
        BluetoothManager.getInstance().connect(phone);
        waitFor("the shutter panel", () -> activity.getSupportFragmentManager()
                .findFragmentByTag("shutter_frag") instanceof CameraShutterPanelFragment
                && activity.getSupportFragmentManager().findFragmentByTag("shutter_frag").isResumed());
        panel = (CameraShutterPanelFragment) activity.getSupportFragmentManager().findFragmentByTag("shutter_frag");
    }

    @After
    public void tearDown() throws Exception {
        BluetoothManager.getInstance().disconnect();
        camera.close();
    }

    // ---- the camera phone's side of the link

    /** One message from the camera; waits until the shutter has read it, so messages stay apart. */
    private void camera(String message) throws Exception {
        camera.write(message.getBytes(StandardCharsets.ISO_8859_1));
        camera.flush();
        waitFor("the shutter reads " + message, () -> available(link) == 0);
        Thread.sleep(30);
        idle();
    }

    private void camera(String tag, int value) throws Exception {
        camera(tag + (char) value);
    }

    /** The camera's sync: syst, answered akit, then the parameter string ended by syed. */
    private void sync(String params) throws Exception {
        int from = sent.length();
        camera("syst");
        waitFor("akit", () -> shutterSent("akit", from));
        camera(params + "syed");
        waitFor("asdr", () -> shutterSent("asdr", from));
        camera("akse");
        waitFor("the rebuilt panels", () -> panel.cameraSettings.getCameraId() != -1
                && panel.cameraSettings.isSynced());
    }

    /** One preview frame; returns the command the shutter sends back with its acknowledge. */
    private String frame(byte[] image) throws Exception {
        int from = sent.length();
        byte[] marker = "reneeciou".getBytes();
        byte[] data = new byte[marker.length + image.length + 8];
        System.arraycopy(marker, 0, data, 0, marker.length);
        System.arraycopy(image, 0, data, marker.length, image.length);
        System.arraycopy("nocddted".getBytes(), 0, data, marker.length + image.length, 8);
        camera.write(data);
        camera.flush();
        waitFor("the frame's acknowledge", () -> shutterSent("akdr", from));
        int at = sent.indexOf("akdr", from);
        camera("aked");
        return sent.substring(at - 4, at);
    }

    private static byte[] picture() {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00ff00);
        return NativeImageUtils.bitmapToWebp(bitmap, 32, 24, 0);
    }

    private static byte[] picture(Bitmap bitmap) {
        return NativeImageUtils.bitmapToWebp(bitmap, bitmap.getWidth(), bitmap.getHeight(), 0);
    }

    /** A picture with four coloured quarters. */
    private static Bitmap quarters() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            canvas.drawRect(i % 2 * 32, i / 2 * 24, i % 2 * 32 + 32, i / 2 * 24 + 24, paint);
        }
        return bitmap;
    }

    /** The shown frame is the picture turned clockwise by the layout rotation + 90, and for the
     * front camera mirrored left to right as the user holds the phone. */
    private void assertShows(Bitmap picture, boolean mirror) throws Exception {
        Matrix matrix = new Matrix();
        matrix.postRotate((panel.rotation + 90) % 360);
        if (mirror) {
            matrix.postScale(panel.rotation % 180 != 0 ? -1 : 1, panel.rotation % 180 != 0 ? 1 : -1);
        }
        Bitmap expected = Bitmap.createBitmap(picture, 0, 0, 64, 48, matrix, false);
        Bitmap shown = frameBitmap();
        assertEquals(expected.getWidth(), shown.getWidth());
        for (int y = 1; y < 4; y += 2) {
            for (int x = 1; x < 4; x += 2) {
                int want = expected.getPixel(x * shown.getWidth() / 4, y * shown.getHeight() / 4);
                int got = shown.getPixel(x * shown.getWidth() / 4, y * shown.getHeight() / 4);
                for (int shift = 0; shift < 24; shift += 8) {
                    assertEquals(want >> shift & 0xff, got >> shift & 0xff, 60);
                }
            }
        }
    }

    private boolean shutterSent(String what, int from) {
        try {
            while (fromShutter.available() > 0) {
                sent.append((char) (fromShutter.read() & 0xff));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return sent.indexOf(what, from) >= 0;
    }

    private static int available(BluetoothSocket socket) {
        try {
            return socket.getInputStream().available();
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- helpers

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(5);
            idle();
        }
    }

    private <T extends View> T view(int id) {
        return panel.getView().findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        idle();
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        return list;
    }

    /** Taps item `name` of a menu list. */
    private void tapItem(int listId, String name) {
        idle();
        RecyclerView list = laidOut(view(listId));
        List<CameraItemInfo> items = ((CameraMenuAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).name.equals(name)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                idle();
                return;
            }
        }
        fail("no item " + name);
    }

    private CameraItemInfo item(int listId, String name) {
        for (CameraItemInfo item : ((CameraMenuAdapter) ((RecyclerView) view(listId)).getAdapter()).getItems()) {
            if (item.name.equals(name)) return item;
        }
        throw new AssertionError("no item " + name);
    }

    private boolean shows(int imageId, int drawableId) {
        return ((ImageView) view(imageId)).getDrawable().getConstantState()
                == app.getDrawable(drawableId).getConstantState();
    }

    private void touchPreview() {
        View preview = view(R.id.watcher_container);
        long t = System.currentTimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
    }

    private java.util.List<String> menuNames(int listId) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (CameraItemInfo item : ((CameraMenuAdapter) ((RecyclerView) view(listId)).getAdapter()).getItems()) {
            names.add(item.name);
        }
        return names;
    }

    private java.util.List<String> settingNames() {
        CameraSettingsAdapter adapter = (CameraSettingsAdapter) ((RecyclerView) view(R.id.rm_camera_settings_options)).getAdapter();
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getOption(i).name);
        }
        return names;
    }

    private void tapSetting(String name) {
        idle();
        int position = settingNames().indexOf(name);
        laidOut(view(R.id.rm_camera_settings_options)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private void tapOption(String value) {
        idle();
        RecyclerView list = laidOut(view(R.id.rm_camera_settings_option_items));
        OptionListAdapter adapter = (OptionListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i).key.equals(value)) {
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                idle();
                return;
            }
        }
        fail("no option " + value);
    }

    private String tipText() {
        return ((TextView) activity.getWindow().getDecorView().findViewById(R.id.message)).getText().toString();
    }

    private Bitmap frameBitmap() throws Exception {
        Field field = CameraShutterPanelFragment.class.getDeclaredField("frameBitmap");
        field.setAccessible(true);
        return (Bitmap) field.get(panel);
    }

    // ---- jobs

    @Test
    public void previewShowsTheCamerasFramesAndPausesWhenTheyStop() throws Exception {
        assertEquals(View.VISIBLE, view(R.id.shutter_background_image).getVisibility());
        // frames before the sync are dropped
        frame(picture());
        assertNull(frameBitmap());

        sync(PHOTO.replace("camera-id=0", "camera-id=1"));
        assertEquals("nocd", frame(picture()));
        waitFor("the live layout", () -> view(R.id.shutter_background_image).getVisibility() == View.GONE);
        assertTrue(view(R.id.button_rm_shutter).isEnabled());
        // decoded and turned by the layout rotation + 90
        int width = (panel.rotation + 90) % 180 == 0 ? 32 : 24;
        assertEquals(width, frameBitmap().getWidth());
        assertEquals(56 - width, frameBitmap().getHeight());
        // the front camera's frames are mirrored
        Bitmap quarters = quarters();
        frame(picture(quarters));
        assertShows(quarters, true);
        // the rotation fix turns the next frames a further 90 degrees
        tap(R.id.screen_rotation_fix);
        frame(picture());
        assertEquals(56 - width, frameBitmap().getWidth());
        // "noframe" draws the notice, not a picture
        frame("noframe".getBytes());
        assertEquals(56 - width, frameBitmap().getWidth());

        // 5 s without frames: back to the paused state
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, view(R.id.shutter_background_image).getVisibility());
        assertFalse(view(R.id.button_rm_shutter).isEnabled());
        // the more panel keeps only the local brightness usable
        assertFalse(item(R.id.rm_camera_more_control_panel, "ae_lock").selectable);
        assertTrue(item(R.id.rm_camera_more_control_panel, "brightness").selectable);
    }

    @Test
    public void framesDecodedByBitmapFactoryAreTurnedAndMirroredToo() throws Exception {
        Bitmap quarters = quarters();
        sync(PHOTO);
        frame(picture(quarters));
        assertShows(quarters, false);
        sync(PHOTO.replace("camera-id=0", "camera-id=1"));
        frame(picture(quarters));
        assertShows(quarters, true);
    }

    @Test
    public void syncRebuildsEveryPanelAndTheSettingsList() throws Exception {
        sync(PHOTO);
        assertEquals("[flash, timer, exposure, iso, more]", menuNames(R.id.first_top_rm_camera_control_panel).toString());
        assertEquals("[camera_focus_before_snap, camera_picture_size, camera_white_balance, camera_focus_mode]",
                settingNames().toString());
        assertEquals("[ae_lock, face_detection, brightness]", menuNames(R.id.rm_camera_more_control_panel).toString());

        sync(PHOTO.replace("in-video-mode=false", "in-video-mode=true").replace("flash-mode-values=off,torch,auto,on;", ""));
        assertEquals("[timer, exposure, iso, more]", menuNames(R.id.first_top_rm_camera_control_panel).toString());
        assertEquals("[camera_record_audio, camera_video_stabilization, camera_video_size, camera_white_balance,"
                + " camera_focus_mode]", settingNames().toString());
        assertEquals(View.VISIBLE, view(R.id.rm_mic_indicator).getVisibility());
        assertEquals("[brightness, ae_lock, exposure]", menuNames(R.id.rm_video_mode_control_panel).toString());
    }

    @Test
    public void snapAndRecordShowTheCamerasAnswers() throws Exception {
        sync(PHOTO);
        frame(picture());
        tap(R.id.button_rm_shutter);
        assertFalse(view(R.id.button_rm_shutter).isEnabled());
        assertEquals("snap", frame(picture()));
        camera("spdg");
        assertEquals(app.getString(R.string.toast_snapping), tipText());
        camera("snpd");
        assertTrue(view(R.id.button_rm_shutter).isEnabled());
        assertEquals(app.getString(R.string.toast_snap_done), tipText());
        camera("spfd");
        assertEquals(app.getString(R.string.toast_fail_take_picture), tipText());

        sync(PHOTO.replace("in-video-mode=false", "in-video-mode=true"));
        frame(picture());
        tap(R.id.button_rm_shutter);
        assertEquals("rdst", frame(picture()));
        assertEquals(View.VISIBLE, view(R.id.rm_rec_indicator).getVisibility());
        // a snapshot while recording
        tap(R.id.screen_rotation_fix);
        assertEquals("snap", frame(picture()));
        camera("rdps");
        assertEquals(View.VISIBLE, view(R.id.rm_rec_indicator).getVisibility());
        camera("rdfd");
        assertEquals(View.VISIBLE, view(R.id.rm_camera_confirm_dialog).getVisibility());
        assertEquals(app.getString(R.string.dialog_msg_recording_fail),
                ((TextView) view(R.id.rm_confirm_dialog_content)).getText().toString());
        assertEquals(View.GONE, view(R.id.rm_rec_indicator).getVisibility());
    }

    @Test
    public void selfTimerStartsOnTheCameraAndCountsDown() throws Exception {
        sync(PHOTO);
        frame(picture());
        tapItem(R.id.first_top_rm_camera_control_panel, "timer");
        tapItem(R.id.rm_camera_timer_panel, "1");
        assertEquals("tmr\u0001", frame(picture()));
        tap(R.id.button_rm_shutter);
        assertEquals("tmst", frame(picture()));
        camera("tmc", 3);
        assertEquals("3", ((TextView) view(R.id.rm_shutter_timer)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.rm_shutter_timer).getVisibility());
        camera("tmr", 0);
        assertEquals(0, panel.cameraSettings.getTimerMode());
    }

    @Test
    public void quickControlsSendTheUsersChoiceAndShowTheCameras() throws Exception {
        sync(PHOTO);
        frame(picture());
        tapItem(R.id.first_top_rm_camera_control_panel, "flash");
        tapItem(R.id.rm_camera_flash_panel, "torch");
        assertEquals("flh\u0001", frame(picture()));
        camera("flh", 3);
        assertEquals(3, panel.cameraSettings.getFlashMode());

        // exposure: the bar runs from the minimum, reset goes back to 0
        tapItem(R.id.first_top_rm_camera_control_panel, "exposure");
        tap(R.id.button_rm_reset_value);
        assertEquals("exp\u0004", frame(picture()));
        camera("exp", 6);
        assertEquals(2, panel.cameraSettings.getExposureValue());

        tapItem(R.id.first_top_rm_camera_control_panel, "iso");
        tapItem(R.id.rm_camera_iso_panel, "200");
        assertEquals("iso\u0002", frame(picture()));

        SeekBar zoom = view(R.id.rm_zoom_seek_bar);
        zoom.setProgress(7); // reversed: zoom 3
        shadowOf(zoom).getOnSeekBarChangeListener().onStopTrackingTouch(zoom);
        assertEquals("zom\u0003", frame(picture()));
        camera("zom", 10);
        assertEquals(0, zoom.getProgress());

        tapItem(R.id.first_top_rm_camera_control_panel, "more");
        tapItem(R.id.rm_camera_more_control_panel, "ae_lock");
        assertEquals("ael\u0001", frame(picture()));
        assertEquals(R.drawable.sp_ae_lock, item(R.id.rm_camera_more_control_panel, "ae_lock").resourceId);
        tapItem(R.id.rm_camera_more_control_panel, "face_detection");
        assertEquals("fcd\u0001", frame(picture()));
        assertEquals(R.drawable.sp_face_detection_on, item(R.id.rm_camera_more_control_panel, "face_detection").resourceId);
        tapItem(R.id.rm_camera_more_control_panel, "brightness");
        assertEquals(R.drawable.sp_brightness_high, item(R.id.rm_camera_more_control_panel, "brightness").resourceId);
        assertTrue(shows(R.id.shutter_screen_brightness_indicator, R.drawable.sp_brightness_high));
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        // the system's brightness while paused, the chosen one again on return
        controller.pause();
        assertEquals(-1.0f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        controller.resume();
        idle();
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void settingsDialogSendsChoicesAndShowsTheCamerasValues() throws Exception {
        sync(PHOTO.replace("in-video-mode=false", "in-video-mode=true"));
        frame(picture());
        tap(R.id.rm_camera_settings);
        assertEquals(View.VISIBLE, view(R.id.rm_camera_settings_dialog).getVisibility());
        tapSetting("camera_record_audio");
        assertEquals("rad\u0000", frame(picture()));
        assertTrue(shows(R.id.rm_mic_indicator, R.drawable.sp_mic_off));
        camera("rad", 1);
        assertTrue(panel.cameraSettings.isRecordAudio());
        assertTrue(shows(R.id.rm_mic_indicator, R.drawable.sp_mic));

        sync(PHOTO);
        frame(picture());
        tap(R.id.rm_camera_settings);
        tapSetting("camera_picture_size");
        // the list shows 1280x720 once; 640x480 is entry 2 of the camera's own list
        tapOption("640x480");
        assertEquals("psv\u0002", frame(picture()));
        camera("psv", 0);
        assertEquals("1280x720", panel.cameraSettings.getPictureSize().toString());
        tapSetting("camera_white_balance");
        tapOption("daylight");
        assertEquals("wbv\u0001", frame(picture()));
    }

    @Test
    public void statusIconsFollowTheCamera() throws Exception {
        sync(PHOTO);
        frame(picture());
        View status = view(R.id.rm_camera_status_indicator);
        camera("gps", 2);
        assertNotNull(status.findViewById(R.id.rm_gps_indicator));
        assertEquals(2, panel.cameraSettings.gpsState);
        camera("ael", 1);
        assertNotNull(status.findViewById(R.id.rm_ae_lock_indicator));
        camera("fcd", 1);
        assertNotNull(status.findViewById(R.id.rm_face_detection_indicator));
        camera("fcd", 0);
        assertNull(status.findViewById(R.id.rm_face_detection_indicator));
        camera("cms", 7);
        assertEquals(7, panel.cameraSettings.getCameraState());
    }

    @Test
    public void rotationLockGridAndTapToFocusAreLocal() throws Exception {
        sync(PHOTO);
        frame(picture());
        tap(R.id.screen_rotation);
        assertEquals(panel.rotation, panel.cameraSettings.getShutterLockedDegree());
        tap(R.id.shutter_screen_grip);
        assertTrue(panel.cameraSettings.isShutterScreenGrid());
        // kept for the next session
        assertTrue(BtCamApp.getPreferences().getBoolean("shutter_screen_grid", false));

        touchPreview();
        assertEquals("afcs", frame(picture()));
        assertEquals(app.getString(R.string.toast_focusing), tipText());
    }

    @Test
    public void backAsksToLeaveAndALostLinkLeaves() throws Exception {
        sync(PHOTO);
        frame(picture());
        activity.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, view(R.id.rm_camera_confirm_dialog).getVisibility());
        assertEquals(app.getString(R.string.dialog_msg_shutter_quit),
                ((TextView) view(R.id.rm_confirm_dialog_content)).getText().toString());
        tap(R.id.rm_confirm_dialog_cancel_button);
        assertEquals(View.INVISIBLE, view(R.id.rm_camera_confirm_dialog).getVisibility());

        // Bluetooth turned off: a warning
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor("the warning", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFactory dialog = (DialogFactory) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(app.getString(R.string.dialog_msg_bt_disabled),
                ((TextView) dialog.getDialog().findViewById(R.id.dialog_message)).getText().toString());

        // the link drops: the panel leaves
        BluetoothManager.getInstance().disconnect();
        camera.close();
        waitFor("the panel leaves", () -> {
            // MainActivity tells its listeners 150 ms after the link drops
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return !panel.isAdded();
        });
    }

    @Test
    public void videoPanelWhileRecordingComesBackAfterADialogAndOkLeaves() throws Exception {
        sync(PHOTO.replace("in-video-mode=false", "in-video-mode=true"));
        frame(picture());
        tap(R.id.button_rm_shutter);
        assertEquals("rdst", frame(picture()));
        // recording opens the video panel; the settings button closes it again
        View videoPanel = view(R.id.rm_video_mode_control_panel);
        assertEquals(View.VISIBLE, videoPanel.getVisibility());
        tapItem(R.id.rm_video_mode_control_panel, "ae_lock");
        assertEquals("ael\u0001", frame(picture()));
        // a dialog hides it; it comes back only if it was open
        for (int open = 1; open >= 0; open--) {
            activity.onBackPressed();
            idle();
            assertEquals(View.INVISIBLE, videoPanel.getVisibility());
            tap(R.id.rm_confirm_dialog_cancel_button);
            assertEquals(open == 1 ? View.VISIBLE : View.INVISIBLE, videoPanel.getVisibility());
            if (open == 1) tap(R.id.rm_camera_settings);
        }

        activity.onBackPressed();
        idle();
        tap(R.id.rm_confirm_dialog_ok_button);
        waitFor("the panel leaves", () -> !panel.isAdded());
    }

    @Test
    public void valuesTheShutterCannotApplyAreAnsweredWithItsOwn() throws Exception {
        sync(PHOTO);
        frame(picture());
        camera("iso", 9);
        assertEquals("iso\u0001", frame(picture()));
        camera("flh", 7);
        assertEquals("flh\u0002", frame(picture()));
        camera("exp", 20);
        assertEquals("exp\u0004", frame(picture()));
        camera("wbv", 5);
        assertEquals("wbv\u0000", frame(picture()));
        camera("ael", 3);
        assertEquals("ael\u0000", frame(picture()));
        // the preview stops on the camera: paused at once, frames dropped until the next sync
        camera("svps");
        assertFalse(panel.cameraSettings.isSynced());
        assertEquals(View.VISIBLE, view(R.id.shutter_background_image).getVisibility());
    }
}
