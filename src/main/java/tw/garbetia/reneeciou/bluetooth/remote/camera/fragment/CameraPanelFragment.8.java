package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraLocationManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraSettings;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraV1Manager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraV2Manager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CommandHandler;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.Frame;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.SoundPlayer;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.NativeImageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CustomTextView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FaceOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewSurface;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RenderOverlayItem;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableImageView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.VerticalSeekBar;

public class CameraPanelFragment extends BaseFragment implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
        CameraLocationManager.LocationCallback, CameraParameters.CameraCallback,
        AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {

    private final static String TAG = "CamPanelFrag";
    BaseFragment.CameraPanelController baseListener;
    private FrameLayout previewContainer;
    private PreviewSurface previewSurface;
    private ViewGroup container;
    private boolean useSurfaceView = false;
    private AtomicBoolean isCapturing = new AtomicBoolean(false);

    private LinearLayout bottomBar2;
    private CameraMenuAdapter timerAdapter;
    private List<CameraItemInfo> bottomMenuItems;
    private RecyclerView bottomMenuView;

    private RotatableImageView lastPhotoButton;
    private RotatableImageView galleryButton;
    private RotatableImageView settingsButton;
    private RotatableImageView flashButton;
    private RotatableImageView flashButton2;
    private ShutterButton shutterButton;
    android.support.v7.app.c dialog;

    private CustomTextView recordingTimeText;
    private AppCompatTextView infoText;
    private CameraLocationManager cameraController2;
    CameraParameters cameraController;
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    private RecyclerView settingsRecycler, filterRecycler;
    private CameraMenuAdapter flashAdapter;
    private List<CameraItemInfo> modeItems;
    private RecyclerView colorRecyclerView;
    private CameraMenuAdapter colorAdapter;
    private List<CameraItemInfo> colorItems;
    private FaceOverlay faceDetector;
    private AutoExposureLock aeLock;
    private LinearLayout indicatorLayout;

    private RotatableImageView gpsIndicator;
    final StorageUtils.MediaInfo mediaInfo = new StorageUtils.MediaInfo();
    private CountDownTimer countDownTimer;
    private CustomTextView countdownText;
    private int previewWidth = 0;
    private int cameraId = 0;

    private int deviceOrientation = -1;
    private ArrayList<Frame> frameQueue = new ArrayList<>();
    private Bitmap decodedBitmap;
    private Handler frameHandler;
    private boolean audioSourceChanged = false;

    private boolean flashAvailable = true;
    private boolean focusAvailable = true;

    private int displayRotation = 90;
    private boolean isCountingDown = false;
    boolean isPreviewReady = true;
    boolean keepPanelState = false;
    private boolean aeLocked = false;
    private boolean isPreviewActive = false;
    private boolean bypassNativeConversion = false;
    private boolean isSettingsShown = false;
    VerticalSeekBar zoomSeekBar;

    private boolean isSurfaceReady = false;

    BluetoothManager cameraSession;
    private CameraSettings localCameraConnector;
    private SoundPlayer cameraInfo;

    /**
     * Optimal preview size with its transform and expanded size.
     */
    private class PreviewConfig {
        CameraParameters.Size2 optimalSize;
        Matrix matrix;
        int expandedWidth;
        int expandedHeight;

        PreviewConfig(CameraParameters.Size2 optimalSize,
                      Matrix matrix,
                      int expandedWidth,
                      int expandedHeight) {
            this.optimalSize = optimalSize;
            this.matrix = matrix;
            this.expandedWidth = expandedWidth;
            this.expandedHeight = expandedHeight;
        }

        @Override
        public String toString() {
            return "Optimal preview size = " + optimalSize.toString() + ", " +
                    "expanded preview size = " + expandedWidth + "x" + expandedHeight;
        }
    }

    DialogHandler uiHandler;
    CameraHandler cameraHandler;
    private CommandHandler cmdServer;
    private final Object stateLock = new Object();
    private boolean isActive = true;

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        cameraSession = BluetoothManager.getInstance();
        uiHandler = new DialogHandler(Looper.getMainLooper());
        // Each HandlerThread is started before getLooper, which returns null for a thread that is
        // not running.
        HandlerThread thread = new HandlerThread("CameraHandlerThread");
        thread.start();
        cameraHandler = new CameraHandler(thread.getLooper());
        HandlerThread thread2 = new HandlerThread("StreamingHandlerThread");
        thread2.start();
        frameHandler = new Handler(thread2.getLooper());
        cmdServer = new CommandHandler(serialListener, 0, "CmdHandlerServerThread");
        cameraController2 = new CameraLocationManager(this);
        // The V2 manager is chosen only when isSettingsShown is already true at this point.
        cameraController = isSettingsShown ?
                new CameraV2Manager(this) : new CameraV1Manager(this);
        // aeLock wraps cameraController, so it must be created after it.
        aeLock = new AutoExposureLock(cameraController, this);
        // Exactly one of localCameraConnector and cameraInfo is created; the other stays null.
        if (isActive) {
            localCameraConnector = new CameraSettings(0);
        } else {
            cameraInfo = new SoundPlayer(BtCamApp.getInstance().getApplicationContext());
        }
    }

    @Override
    public boolean startRecording() {
        // Refused only in camera state 6.
        if (cameraController.getCameraState() == 6) {
            return false;
        }

        Location location = cameraController2.getLocation();
        cameraController.takePicture(deviceOrientation, displayRotation, location);
        return true;
    }

    /**
     * Shows the face overlay and turns face detection on.
     */
    @Override
    public void lockFocus() {
        if (cameraController.isFaceDetectionSupported()) {
            faceDetector.onClosed();
            ((RenderOverlayItem) faceDetector).setVisible(true);
            faceDetector.resume();
            cameraController.setFaceDetection(true);
        }
    }

    /**
     * Hides the face overlay and turns face detection off.
     */
    @Override
    public void unlockFocus() {
        if (cameraController.isFaceDetectionSupported()) {
            ((RenderOverlayItem) faceDetector).setVisible(false);
            faceDetector.onClosed();
            cameraController.setFaceDetection(false);
        }
    }

    @Override
    public void syncCameraSettings() {
        if (cameraController.isAutoExposureLockSupported()) {
            cameraController.setAeLock(aeLock.isLocked() || aeLocked);
        }

        if (cameraController.isSceneModeSupported()) {
            cameraController.setRecording(aeLock.isLocked());
        }

        if (cameraController.isSmoothZoomSupported()) {
            cameraController.setWhiteBalance2(aeLock.getWhiteBalance());
        }

        if (cameraController.isFlashSupported()) {
            cameraController.setIsoValue(aeLock.getIsoValue());
        }

        // The lock state is read back from the controller after the writes above. aeLock, the UI
        // and the peer all get the value the controller reports, not the one requested.
        boolean isLocked = cameraController.isAeLock();
        aeLock.setAeLockState(isLocked);
        updateAeLock(isLocked);
        // The peer message is built from "ael" and the flag, 1 for locked and 0 for unlocked,
        // through replaceLastByte.
        byte[] temp = replaceLastByte("ael".getBytes(), (byte) (isLocked ? 1 : 0));
        sendData(temp);
    }

    @Override
    public void releaseFrameBitmap() {
        synchronized (mediaInfo) {
            if (mediaInfo.decodedBitmap != null) {
                // The bitmap is recycled only while isPreviewActive. The reference is cleared
                // either way, under the mediaInfo lock.
                if (isPreviewActive) {
                    mediaInfo.decodedBitmap.recycle();
                }

                mediaInfo.decodedBitmap = null;
            }
        }

        // Message 3 carries true in photo mode and false in video mode.
        cameraHandler.sendMessage(Message.obtain(cameraHandler,
                3, !cameraController.isInVideoMode()));
    }

    @Override
    public void onShutterClick() {
        setFocusState(0);
        if (!cameraController.isInVideoMode()) {
            // The pending message 4 is removed and the shutter disabled before the state checks,
            // so this happens even when the click is then ignored.
            uiHandler.removeMessages(4);
            setShutterEnabled(false);
        }

        int state = cameraController.getCameraState();
        // The click is ignored while aeLock allows capture or in states 0, 1, 3, 4 and 6. States 7
        // and 8 turn the click into a stop: message 7 is posted and "rdsp" is sent.
        if (aeLock.isCaptureAllowed() || state == 0
                || state == 1
                || state == 3
                || state == 4
                || state == 6) {
            return;
        } else if (state == 7
                || state == 8) {
            cameraHandler.sendEmptyMessage(7);
            sendCommand("rdsp");
            return;
        }

        // Capture needs more than 50000000 of the space getAvailableSpace2 reports.
        if (StorageUtils.getAvailableSpace2() <= 50000000L) {
            showToast(R.string.toast_not_enough_storage, 2000);
            return;
        }

        // Timer mode 0 captures at once. Video mode starts recording through message 4 and "rdst".
        // Photo mode sends "snap" before aeLock.takePicture.
        if (cameraController.getTimerMode() == 0) {
            if (cameraController.isInVideoMode()) {
                AnalyticsEvents.logButtonSelect("cs_record", "record");
                cameraHandler.sendEmptyMessage(4);
                sendCommand("rdst");
            } else {
                AnalyticsEvents.logButtonSelect("cs_snap", "snap");
                sendCommand("snap");
                aeLock.takePicture();
            }
        } else {
            // With a timer, the other buttons are disabled and capture mode 3 is set before the
            // countdown starts.
            sendCommand("tmst");

            galleryButton.setEnabled(false);
            settingsButton.setEnabled(false);
            shutterButton.setEnabled(false);
            flashButton2.setEnabled(false);
            setShutterEnabled(true);
            cameraController.setCaptureMode(3);

            // The value is in milliseconds. Timer modes 1, 2 and 3 map to 3000, 5000 and 10000,
            // shown as 3, 5 and 10 in the countdown text. Any other mode leaves 0, which gives a
            // zero-length countdown.
            long seconds = 0;
            switch (cameraController.getTimerMode()) {
                case 1:
                    seconds = 3000;
                    break;
                case 2:
                    seconds = 5000;
                    break;
                case 3:
                    seconds = 10000;
                    break;
            }

            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(String.format("%s", seconds / 1000));
            countDownTimer = createCountDownTimer(seconds);
            countDownTimer.start();
        }
    }

    /**
     * Show network location available indicator.
     */
    @Override
    public void showGpsAvailable() {
        gpsIndicator.setImageResource(R.drawable.sp_network_location_available);
        // The indicator is added only when absent, since a view can have only one parent.
        if (indicatorLayout.findViewById(R.id.gps_indicator) == null) {
            indicatorLayout.addView(gpsIndicator);
        }

        // Blinking starts only when no animation is running, so repeated calls do not restart it.
        if (gpsIndicator.getAnimation() == null) {
            gpsIndicator.startAnimation(createBlinkAnimation(1.0f, 0.0f, 750));
        }

        byte[] temp = replaceLastByte("gps".getBytes(), (byte) 3);
        sendData(temp);
        cameraController.setParameter("location", Integer.toString(3));
    }

    /**
     * Hide GPS indicator.
     */
    @Override
    public void hideGpsIndicator() {
        gpsIndicator.clearAnimation();
        indicatorLayout.removeView(gpsIndicator);
        byte[] temp = replaceLastByte("gps".getBytes(), (byte) 0);
        sendData(temp);
        cameraController.setParameter("location", Integer.toString(0));
    }

    /**
     * Get encoded video frame.
     */
    public Frame getVideoFrame() {
        // Only the head of the queue is examined, so frames leave in order. A finished frame is
        // removed and returned. A failed one is removed and null is returned for this call. A
        // frame still encoding stays at the head and holds back the ones behind it. An
        // IndexOutOfBoundsException is logged and treated as no frame.
        Frame frame = null;
        try {
            if (!frameQueue.isEmpty()) {
                Frame frame1 = frameQueue.get(0);
                if (frame1.ready && !frame1.failed) {
                    frameQueue.remove(0);
                    frame = frame1;
                } else if (!frame1.ready && frame1.failed) {
                    frameQueue.remove(0);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "getVideoFrame(): IndexOutOfBoundsException caught - video frame queue: ", e);
        }

        return frame;
    }

    /**
     * Returns {@code true} if the video frame queue is empty, {@code false} otherwise.
     */
    public boolean isVideoFrameQueueEmpty() {
        return frameQueue.isEmpty();
    }

    /**
     * Returns {@code true} if the maximum queue size was hit, {@code false} otherwise.
     */
    public boolean isVideoFrameQueueFull() {
        // The queue counts as full at 3 frames.
        return frameQueue.size() >= 3;
    }

    /**
     * Show a toast by given message.
     */
    @Override
    public void showToast(int messageId, int duration) {
        startVideoRecording(BtCamApp.getResources().getString(messageId), duration);
    }

    /**
     * Encoding task to process video.
     */
    private class VideoEncodingTask implements Runnable {
        private byte[] data;
        private Frame frame;

        VideoEncodingTask(byte[] data, Frame frame) {
            this.data = data;
            this.frame = frame;
        }

        @Override
        public void run() {
            // A null frame or empty data returns before timing, leaving the frame's flags as they
            // were.
            if (frame == null || CommonUtils.isNullOrEmpty(data)) {
                return;
            }

            long startTime = System.currentTimeMillis();
            int format = cameraController.getJpegQuality();
            CameraParameters.Size2 size = cameraController.getMeteringArea();
            // Fit the frame into 720x405 keeping the aspect ratio
            int newWidth = 720 > size.width ? size.width : 720;
            int newHeight = size.height * newWidth / size.width;
            if (newHeight > 405) {
                newHeight = 405;
                newWidth = size.width * newHeight / size.height;
            }

            // Rotation passed to the converters. For camera id 1 the display rotation is
            // subtracted from the sensor orientation; for other ids it is added. The added 360
            // keeps the id-1 sum non-negative, and the final modulo brings it back into 0..359 for
            // inputs in 0..360. Example: camera 0 with orientation 90 and rotation 0 gives
            // (90+0+270)%360 = 0. Camera 1 with orientation 270 and rotation 90 gives
            // (360+270-90+270)%360 = 90.
            int degrees = cameraController.getRotation(displayRotation, deviceOrientation);
            int cameraOrientation = cameraController.getCameraOrientation();
            if (cameraController.getCameraId() == 1) {
                degrees = 360 + cameraOrientation - degrees;
            } else {
                degrees = cameraOrientation + degrees;
            }
            degrees += 270;
            degrees %= 360;

            // YUV formats go through the native converter, which scales and rotates in one call.
            // Any other format, or bypassNativeConversion, takes the bitmap path below.
            if (!bypassNativeConversion && (format == ImageFormat.NV21
                    || format == ImageFormat.YV12
                    || format == ImageFormat.YUY2
                    || format == ImageFormat.NV16
                    || format == ImageFormat.YUV_420_888)) {
                // A mapImageFormat result of -1 skips the conversion, and the frame is marked
                // failed.
                int imageFormat = NativeImageUtils.mapImageFormat(format);
                byte[] array = imageFormat != -1 ? NativeImageUtils.processYuv(data,
                        size.width, size.height, newWidth, newHeight, degrees, imageFormat) : null;
                // The frame fields are written under stateLock, the same lock z() holds while
                // clearing the queue.
                synchronized (stateLock) {
                    if (array != null) {
                        frame.data = array;
                        frame.length = array.length;
                        frame.ready = true;
                        frame.failed = false;
                    } else {
                        frame.ready = false;
                        frame.failed = true;
                    }
                }
            } else {
                boolean failed = false;
                try {
                    // JPEG and RGB_565 data go straight to BitmapFactory. Every other format is
                    // first wrapped in a YuvImage, using the same format value, and recompressed
                    // to JPEG at quality 75 so that it can be decoded.
                    if (format != ImageFormat.JPEG && format != ImageFormat.RGB_565) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        YuvImage yuv = new YuvImage(data, cameraController.getJpegQuality(),
                                size.width, size.height, null);
                        yuv.compressToJpeg(new Rect(0, 0, size.width, size.height),
                                75, stream);
                        data = stream.toByteArray();
                        try {
                            stream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "VideoEncodingTask: IOException caught: ", e);
                        }
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize is the largest power of two that keeps both decoded sides at or
                    // above the target. Example: 1920x1080 to 720x405. Halving at k=1 gives
                    // 960x540, still large enough, so k becomes 2. Halving again gives 480x270,
                    // which is too small, so 2 is used and the decode comes out at 960x540.
                    int inSampleSize = 1;
                    if (size.height > newHeight || size.width > newWidth) {
                        int k = 1;
                        while (size.height / k / 2 >= newHeight
                                && size.width / k / 2 >= newWidth) {
                            k *= 2;
                        }
                        inSampleSize = k;
                    }

                    // The previous bitmap is reused as the decode target, so no new bitmap is
                    // allocated per frame. If it cannot hold the new image, BitmapFactory throws,
                    // and the catch below turns that into a failed frame.
                    if (decodedBitmap != null) {
                        options.inBitmap = decodedBitmap;
                    }

                    options.inSampleSize = inSampleSize;
                    options.inScaled = true;
                    options.inJustDecodeBounds = false;
                    options.inPreferQualityOverSpeed = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inMutable = true;

                    // The field is overwritten on every decode. It keeps the last result for reuse
                    // on the next frame, or null after a failed decode.
                    decodedBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (decodedBitmap == null) {
                        failed = true;
                    } else {
                        data = NativeImageUtils.toBlackAndWhite(decodedBitmap,
                                newWidth, newHeight, degrees);
                        if (data != null) {
                            frame.data = data;
                            frame.length = data.length;
                            frame.ready = true;
                            frame.failed = false;
                        } else {
                            failed = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "VideoEncodingTask: Exception caught: ", e);
                    failed = true;
                }

                // Every failure on this path, exceptions included, ends here with ready false and
                // failed true, which is the state getVideoFrame drops.
                if (failed) {
                    frame.ready = false;
                    frame.failed = true;
                }
            }

            // Recorded after both success and failure.
            frame.encodeTimeMs = System.currentTimeMillis() - startTime;
        }
    }

    @Override
    public void onPictureTaken(boolean success) {
        if (!success) {
            uiHandler.sendMessage(uiHandler.obtainMessage(3,
                    R.string.toast_fail_take_picture, 2000));
            sendCommand("spfd");
        }

        // A failure is reported but does not stop what follows. In video mode the snapshot ends
        // here without a preview restart; photo mode restarts the preview.
        if (cameraController.isInVideoMode()) {
            sendCommand("snpd");
            uiHandler.removeMessages(9);
            isPreviewReady = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(3,
                    R.string.toast_snap_done, 2000));
            return;
        }

        cameraController.restartPreview();
    }

    /**
     * Returns {@code true} if the given Uri is valid, {@code false} otherwise.
     */
    public boolean isUriValid(Uri uri) {
        if (uri == null) {
            return false;
        }

        // A URI counts as valid only if it opens for reading, and the descriptor is closed at
        // once. A missing context or resolver, or an IOException such as FileNotFoundException,
        // yields false.
        try {
            Context context = BtCamApp.getInstance().getApplicationContext();
            ParcelFileDescriptor pfd = null;
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    pfd = resolver.openFileDescriptor(uri, "r");
                }
            }

            if (pfd == null) {
                Log.e(TAG, "Fail to open URI. URI=" + uri);
                return false;
            }

            pfd.close();
        } catch (IOException e) {
            Log.e(TAG, "isUriValid(): IOException caught: ", e);
            return false;
        }

        return true;
    }

    /**
     * Show snapshot progress UI.
     */
    @Override
    public void showSnapProgress() {
        if (!cameraController.isInVideoMode()) {
            setShutterEnabled(false);

            galleryButton.setEnabled(false);
            settingsButton.setEnabled(false);
            shutterButton.setEnabled(false);
            flashButton2.setEnabled(false);
            flashButton.setImageResource(R.drawable.sp_progress);
            flashButton.startAnimation(createRotateAnimation(1000L, -1, null));
        }

        cameraHandler.sendEmptyMessage(2);
    }

    /**
     * Send camera mode state.
     */
    @Override
    public void sendCameraMode(int mode) {
        byte[] temp = replaceLastByte("cms".getBytes(), (byte) mode);
        sendData(temp);
    }

    /**
     * Switch image capturing mode.
     */
    @Override
    public void switchCaptureMode() {
        // Burst 1 in video mode, 2 otherwise.
        if (cameraController.isInVideoMode()) {
            cameraController.setBurst(1);
        } else {
            cameraController.setBurst(2);
        }
    }

    @Override
    public void e() {
        super.e();
        baseListener = null;
        dialog = null;
    }

    @Override
    public void f() {
        super.f();
    }

    @Override
    public void h() {
        super.h();
    }

    /**
     * Starts or cancels auto-focus.
     */
    @Override
    public void setTouchAutoFocus(boolean pressed) {
        setFocusState(0);
        if (cameraController.isInVideoMode()) {
            return;
        }

        int state = cameraController.getCameraState();
        // Touch focus is ignored in video mode and in states 0, 1, 3, 4, 6, 7 and 8.
        if (state == 0
                || state == 1
                || state == 3
                || state == 4
                || state == 6
                || state == 7
                || state == 8) {
            return;
        }

        // Only a press checks storage; a release skips the check.
        if (pressed && !hasEnoughStorage()) {
            sendCommand("spfd");
            return;
        }

        boolean hasTimer = cameraController.getTimerMode() != 0;
        boolean focusBeforeSnap = !hasTimer && cameraController.isFocusBeforeSnap();

        // A press posts message 4 after 1000 ms, and a release removes it. The message is
        // therefore delivered only if the press lasts at least a second. Focus before snap applies
        // only without a timer, and the release cancels the focus the press started.
        if (pressed) {
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(
                    4, true), 1000);

            if (focusBeforeSnap) {
                aeLock.startAutoFocus();
            }

            return;
        }

        uiHandler.removeMessages(4);
        setShutterEnabled(false);

        if (focusBeforeSnap) {
            aeLock.cancelAutoFocus();
        }
    }

    /**
     * Update the UI depending on GPS state.
     */
    @Override
    public void onGpsStatusChanged(boolean connected) {
        // Location states sent to the peer and set as the "location" parameter: 0 hidden, 1
        // unavailable, 2 GPS available, 3 network location.
        int locationState;
        if (connected) {
            gpsIndicator.clearAnimation();
            gpsIndicator.setImageResource(R.drawable.sp_gps_available);
            if (indicatorLayout.findViewById(R.id.gps_indicator) == null) {
                indicatorLayout.addView(gpsIndicator);
            }
            locationState = 2;
        } else {
            gpsIndicator.setImageResource(R.drawable.sp_gps_unavailable);
            if (indicatorLayout.findViewById(R.id.gps_indicator) == null) {
                indicatorLayout.addView(gpsIndicator);
            }

            if (gpsIndicator.getAnimation() == null) {
                gpsIndicator.startAnimation(createBlinkAnimation(1.0f, 0.0f, 750));
            }
            locationState = 1;
        }

        byte[] temp = replaceLastByte("gps".getBytes(), (byte) locationState);
        sendData(temp);
        cameraController.setParameter("location", Integer.toString(locationState));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Both preview surface types post the same message 0, with arg1 0 and arg2 -1, to the
        // camera thread.
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, 0, -1));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the framework release the SurfaceTexture after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceReady = true;
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, 0, -1));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceReady = false;
    }

    @Override
    public void y() {
        isCapturing.compareAndSet(true, false);
        super.y();
        resetState();
        // Surface callbacks do not fire again for a surface that survived the pause. When the
        // surface already exists, the same start message is therefore posted by hand.
        if (useSurfaceView) {
            if (isSurfaceReady) {
                surfaceCreated(previewSurface.getHolder());
            }
        } else if (previewSurface.isAvailable() && previewWidth > 0 && cameraId > 0) {
            onSurfaceTextureAvailable(previewSurface.getSurfaceTexture(), previewWidth, cameraId);
        }
        checkBluetooth();
    }

    @Override
    public void z() {
        super.z();
        if (baseListener != null) {
            if (!keepPanelState) {
                baseListener.startPreview();
                baseListener.setEnabled(false);
            }
            baseListener.setPanelVisible(false);
        }

        // Set before teardown; y() clears it again.
        isCapturing.compareAndSet(false, true);
        // Pending camera messages are dropped first, so none of them runs against the controller
        // that is reset below.
        cameraHandler.removeCallbacksAndMessages(null);
        if (cameraController.isInVideoMode()) {
            setRecordingEnabled(false);
            setFaceAwareRecording(3, 4, null);
        }

        stopFocus();
        setPreviewOrientation(-1);
        setCountdownActive(false);
        // The timer is cancelled and dropped, so no further ticks reach the cleared countdown
        // text.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        isCountingDown = false;
        countdownText.setText("");
        countdownText.setVisibility(View.INVISIBLE);
        setShutterEnabled(false);
        cmdServer.stop();
        // Pending encode tasks are removed before the queue is cleared. A task already running
        // writes its frame under stateLock, the lock held while clearing.
        frameHandler.removeCallbacksAndMessages(null);
        synchronized (stateLock) {
            clearFrameQueue();
        }

        audioSourceChanged = false;
        flashAvailable = true;
        focusAvailable = true;
        setFocusState(0);
        cameraController.reset();
        aeLock.release();
        cameraController2.setStarted(false);
    }
}
