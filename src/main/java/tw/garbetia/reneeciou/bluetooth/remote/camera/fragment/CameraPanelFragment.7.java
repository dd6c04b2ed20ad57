package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.common.base.Strings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraLocationManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraPreferences;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.Frame;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.PictureCallback;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.PreviewStream;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CustomTextView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FaceOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FaceView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewSurface;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RenderOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableImageView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableToast;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;

public class CameraPanelFragment extends BaseFragment implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
        CameraLocationManager.LocationCallback, CameraParameters.CameraCallback, AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {

    private static final String TAG = "CamPanelFrag";

    AppCompatActivity activity;
    CustomTextView statusText;
    private RecyclerView isoRecycler;
    private CameraMenuAdapter isoAdapter;
    private List<CameraItemInfo> isoItems;
    private RecyclerView moreRecycler;
    private CameraMenuAdapter moreAdapter;
    private List<CameraItemInfo> moreItems;
    private CameraPreferences cameraPreferences;
    private RelativeLayout topBarLayout;
    private RotatableImageView switchCameraButton;
    private ShutterButton shutterButton;
    private RotatableImageView galleryButton;
    private RotatableImageView videoModeButton;
    private RotatableImageView settingsButton;
    private RotatableImageView lastPhotoButton;
    private LinearLayout indicatorLayout;
    private CustomTextView recordingTimeText;
    private RotatableImageView gpsIndicator;
    private RotatableImageView aeLockIndicator;
    private RotatableImageView faceDetectionIndicator;
    private RotatableImageView brightnessIndicator;
    private PreviewSurface previewSurface;
    private RenderOverlay renderOverlay;
    private FaceOverlay faceDetector;
    private RecyclerView menuRecycler;
    private CameraMenuAdapter menuAdapter;
    private List<CameraItemInfo> menuItems;
    private LinearLayout subMenuLayout;
    private RecyclerView flashRecycler;
    private CameraMenuAdapter flashAdapter;
    private List<CameraItemInfo> flashItems;
    private RecyclerView timerRecycler;
    private CameraMenuAdapter timerAdapter;
    private List<CameraItemInfo> timerItems;
    private LinearLayout exposureLayout;
    private RotatableImageView exposureButton;
    CameraHandler cameraHandler;
    DialogHandler uiHandler;
    private RotatableToast cameraSettings;
    private RotatableImageView visibilityIndicator;
    private RotatableImageView zoomButton;
    private RotatableImageView closeButton;
    private RelativeLayout seekBarLayout;
    private AppCompatSeekBar progressSeekBar;
    RecyclerView modeRecycler;
    private CameraMenuAdapter modeAdapter;
    private List<CameraItemInfo> modeItems;
    private RotatableImageView modeButton;
    private RelativeLayout dialogLayout;
    RelativeLayout cameraInfoLayout;
    private LinearLayout quickSettingsLayout;
    private AppCompatTextView infoText;
    private CustomTextView countdownText;
    private ScrollView debugInfoScrollbar;
    private PreviewStream previewStream;
    private Long elapsedOffset;
    BaseFragment.CameraPanelController baseListener;
    BluetoothManager cameraSession;
    private AutoExposureLock aeLock;
    CameraParameters cameraController;
    private CameraLocationManager cameraController2;
    private FrameLayout previewContainer;
    final StorageUtils.MediaInfo vidState = new StorageUtils.MediaInfo();
    private int previewWidth = 0;
    private int previewHeight = 0;
    private boolean useSurfaceView = false;
    private boolean manualExposureEnabled = false;
    /**
     * -1 until an orientation has been received; startCamera passes it on as is.
     */
    private int deviceOrientation = -1;
    private boolean readyForFrame = true;
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Guarded by stateLock.
     */
    private ArrayList<Frame> frameQueue = new ArrayList<>();
    private boolean previewStreaming = false;
    private boolean flashAvailable = true;
    private boolean focusAvailable = true;
    private int displayRotation = 90;
    /**
     * 0 means no panel is open; see showPanel for the other values.
     */
    int activePanel = 0;
    /**
     * Non-null only while a recording is running.
     */
    private MediaRecorder vidWriter = null;
    private ConditionVariable frameLock = new ConditionVariable();
    private AtomicBoolean isCapturing = new AtomicBoolean(false);
    private boolean modeRecyclerWasVisible = false;
    private boolean useNativeLibrary = false;
    private boolean usePortraitMode = false;
    private boolean useCamera2Api = false;
    boolean cameraOpenFailed = false;
    private final Object stateLock = new Object();

    private class PreviewConfig {
        CameraParameters.Size2 optimalSize;
        Matrix matrix;
        int expandedWidth;
        int expandedHeight;

        PreviewConfig(CameraParameters.Size2 size, Matrix newMatrix, int expandedWidth, int expandedHeight) {
            this.optimalSize = size;
            this.matrix = newMatrix;
            this.expandedWidth = expandedWidth;
            this.expandedHeight = expandedHeight;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // For example "Optimal preview size = <size>, expanded preview size = 1920x1080".
            sb.append("Optimal preview size = ").append(optimalSize.toString());
            sb.append(", expanded preview size = ");
            sb.append(expandedWidth).append("x").append(expandedHeight);
            return sb.toString();
        }
    }

    /**
     * Removes a leading "ISO_" or "ISO" (any case) from the given value.
     */
    private String stripIsoPrefix(String value) {
        // Null or empty input is returned unchanged. "ISO_100" gives "100" and "iso400" gives
        // "400". The four-character form is tested first, so "ISO_" is never left as "_". "ISO"
        // alone gives an empty string.
        if (!Strings.isNullOrEmpty(value)) {
            int prefixLength = 4;
            if (value.length() < 4 || !value.substring(0, 4).equalsIgnoreCase("ISO_")) {
                prefixLength = 3;
                if (value.length() < 3 || !value.substring(0, 3).equalsIgnoreCase("ISO")) {
                    return value;
                }
            }
            value = value.substring(prefixLength);
        }
        return value;
    }

    private void setBrightnessIndicator(int iconId) {
        brightnessIndicator.setImageResource(iconId);
        // Checked by id so the indicator is added only once; adding a view that already has a
        // parent throws.
        if (indicatorLayout.findViewById(R.id.screen_brightness_indicator) == null) {
            indicatorLayout.addView(brightnessIndicator);
        }
        setMenuItemIcon("brightness", iconId);
        sendMenuItemIcon("brightness", iconId);
    }

    private String addTimestamp(String message) {
        long now = System.currentTimeMillis();
        // A new formatter per call, so no formatter state is shared between threads; the result
        // looks like "14:05:09.123: message".
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.TAIWAN).format(new Date(now)) + ": " + message;
    }

    /**
     * Closes the currently shown panel and opens the given one.
     */
    private void showPanel(int panel) {
        // Panels 0, 6 and 7 are root panels; 1 to 5 are submenus. The slide animation runs only
        // when moving between a root panel and a submenu; switching from one submenu to another
        // just swaps the visible list.
        boolean isRootPanel = panel == 0 || panel == 6 || panel == 7;
        int previousPanel = this.activePanel;
        // Asking for the panel that is already shown closes nothing and simply opens it again.
        if (previousPanel != panel) {
            switch (previousPanel) {
                case 1:
                    flashRecycler.setVisibility(View.GONE);
                    if (isRootPanel) {
                        animateLayout(menuRecycler, 2);
                        animateLayout(subMenuLayout, 2);
                    }
                    subMenuLayout.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    timerRecycler.setVisibility(View.GONE);
                    if (isRootPanel) {
                        animateLayout(menuRecycler, 2);
                        animateLayout(subMenuLayout, 2);
                    }
                    subMenuLayout.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    // The same flag decides what panel 3 shows when opening, so it must not change
                    // while panel 3 is open, or the wrong view is hidden here.
                    if (manualExposureEnabled) {
                        exposureLayout.setVisibility(View.GONE);
                    } else {
                        isoRecycler.setVisibility(View.GONE);
                    }
                    if (isRootPanel) {
                        animateLayout(menuRecycler, 2);
                        animateLayout(subMenuLayout, 2);
                    }
                    subMenuLayout.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    exposureLayout.setVisibility(View.GONE);
                    if (isRootPanel) {
                        animateLayout(menuRecycler, 2);
                        animateLayout(subMenuLayout, 2);
                    }
                    subMenuLayout.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    moreRecycler.setVisibility(View.GONE);
                    if (isRootPanel) {
                        animateLayout(menuRecycler, 2);
                        animateLayout(subMenuLayout, 2);
                    }
                    subMenuLayout.setVisibility(View.INVISIBLE);
                    break;
                case 6:
                    quickSettingsLayout.setVisibility(View.INVISIBLE);
                    dialogLayout.setVisibility(View.INVISIBLE);
                    if (modeRecyclerWasVisible) {
                        showModeRecycler();
                    }
                    break;
                case 7:
                    cameraInfoLayout.setVisibility(View.INVISIBLE);
                    dialogLayout.setVisibility(View.INVISIBLE);
                    hideCameraInfo();
                    break;
                default:
                    break;
            }
        }
        // Root panels return early below, so subMenuLayout, hidden while closing, stays hidden for
        // them.
        boolean wasRootPanel = previousPanel == 0 || previousPanel == 6 || previousPanel == 7;
        List<CameraItemInfo> items = menuAdapter.getItems();
        switch (panel) {
            case 0:
                setMenuSelection(menuRecycler, -1);
                this.activePanel = panel;
                return;
            case 1:
                // If no menu item has this key, the menu selection is left unchanged.
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).key.equals("flash")) {
                        setMenuSelection(menuRecycler, index);
                        break;
                    }
                }
                flashRecycler.setVisibility(View.VISIBLE);
                if (wasRootPanel) {
                    animateLayout(menuRecycler, 1);
                    animateLayout(subMenuLayout, 1);
                }
                break;
            case 2:
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).key.equals("timer")) {
                        setMenuSelection(menuRecycler, index);
                        break;
                    }
                }
                timerRecycler.setVisibility(View.VISIBLE);
                if (wasRootPanel) {
                    animateLayout(menuRecycler, 1);
                    animateLayout(subMenuLayout, 1);
                }
                break;
            case 3:
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).key.equals("iso")) {
                        setMenuSelection(menuRecycler, index);
                        break;
                    }
                }
                if (manualExposureEnabled) {
                    exposureLayout.setVisibility(View.VISIBLE);
                } else {
                    isoRecycler.setVisibility(View.VISIBLE);
                }
                if (wasRootPanel) {
                    animateLayout(menuRecycler, 1);
                    animateLayout(subMenuLayout, 1);
                }
                break;
            case 4:
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).key.equals("exposure")) {
                        setMenuSelection(menuRecycler, index);
                        break;
                    }
                }
                exposureLayout.setVisibility(View.VISIBLE);
                if (wasRootPanel) {
                    animateLayout(menuRecycler, 1);
                    animateLayout(subMenuLayout, 1);
                }
                break;
            case 5:
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).key.equals("more")) {
                        setMenuSelection(menuRecycler, index);
                        break;
                    }
                }
                moreRecycler.setVisibility(View.VISIBLE);
                if (wasRootPanel) {
                    animateLayout(menuRecycler, 1);
                    animateLayout(subMenuLayout, 1);
                }
                break;
            case 6:
                // Remembers whether the mode list was showing so that closing panel 6 can bring it
                // back.
                modeRecyclerWasVisible = modeRecycler.getVisibility() == View.VISIBLE;
                if (modeRecyclerWasVisible) {
                    modeRecycler.setVisibility(View.INVISIBLE);
                }
                quickSettingsLayout.setVisibility(View.VISIBLE);
                dialogLayout.setVisibility(View.VISIBLE);
                dialogLayout.startAnimation(createShowAnimation(dialogLayout));
                setMenuSelection(menuRecycler, -1);
                this.activePanel = panel;
                return;
            case 7:
                cameraInfoLayout.setVisibility(View.VISIBLE);
                dialogLayout.setVisibility(View.VISIBLE);
                dialogLayout.startAnimation(createShowAnimation(dialogLayout));
                setMenuSelection(menuRecycler, -1);
                this.activePanel = panel;
                return;
            default:
                this.activePanel = panel;
                return;
        }
        subMenuLayout.setVisibility(View.VISIBLE);
        this.activePanel = panel;
    }

    /**
     * Opens the camera and starts the preview.
     * Mode 0 opens it for the first time, 1 switches to the other camera, 2 toggles video mode.
     */
    private void startCamera(int mode) {
        SystemClock.uptimeMillis();
        if (mode == 1 || mode == 2) {
            previewStream.stop();
            // Clearing happens under the lock that onPreviewFrame holds while adding, so no frame
            // is queued halfway through the clear.
            synchronized (stateLock) {
                clearFrameQueue();
            }
            cameraController.closeCamera();
            // The zoom is reset for the camera that was just closed, before the id changes.
            int cameraId = cameraController.getCameraId();
            cameraController.resetZoomValue(cameraId);
            if (mode == 1) {
                int newCameraId;
                // Only id 0 switches to 1; any other id switches back to 0.
                if (cameraId == 0) {
                    aeLock.setFrontCamera(true);
                    newCameraId = 1;
                } else {
                    aeLock.setFrontCamera(false);
                    newCameraId = 0;
                }
                cameraController.setCameraId(newCameraId);
            } else {
                boolean isVideoMode = cameraController.isInVideoMode();
                cameraController.setVideoMode(!isVideoMode);
            }
        }
        try {
            cameraController.openCamera();
        } catch (CameraParameters.CameraException e) {
            // On failure nothing after this runs: no settings, no preview and no handler message.
            // cameraOpenFailed stays set.
            Log.e(TAG, "Failed to open camera: " + e.toString());
            cameraOpenFailed = true;
            if (baseListener != null) {
                baseListener.showCameraError(true, true, e.getReason());
            }
            return;
        }
        if (mode == 0) {
            loadCameraSettings();
        }
        cameraController.setDeviceOrientation(deviceOrientation);
        aeLock.setCameraFacing(cameraController.getCameraFacing());
        faceDetector.setCameraFacing(cameraController.getCameraFacing());
        int width = previewContainer.getWidth();
        int height = previewContainer.getHeight();
        // The preview area is normalised so the width is the longer side; a 1080x1920 container
        // gives 1920x1080.
        previewWidth = Math.max(width, height);
        previewHeight = Math.min(width, height);
        // The preview area size is set only when a camera is opened or changed; toggling video
        // mode (2) keeps the previous one.
        if (mode == 0 || mode == 1) {
            cameraController.setPreviewAreaSize(previewWidth, previewHeight);
        }
        PreviewConfig config = computePreviewConfig(previewWidth, previewHeight);
        applyPreviewConfig(config);
        if (useSurfaceView) {
            cameraController.setPreviewDisplay(previewSurface.getHolder());
        } else {
            cameraController.setPreviewTexture(previewSurface.getSurfaceTexture());
        }
        // With the Camera2 flag, YUV_420_888 is requested only on API 21 and up. Otherwise NV21 is
        // tried first and YV12 is used if the request returns false.
        if (useCamera2Api) {
            if (Build.VERSION.SDK_INT >= 21) {
                cameraController.setPreviewFormat(ImageFormat.YUV_420_888);
            }
        } else if (!cameraController.setPreviewFormat(ImageFormat.NV21)) {
            cameraController.setPreviewFormat(ImageFormat.YV12);
        }
        cameraController.setRecordingHint(cameraController.isInVideoMode());
        applyCameraSettings();
        // The preview starts before auto exposure is started, refreshed and the parameters
        // applied.
        cameraController.startPreview();
        aeLock.startAutoExposure();
        aeLock.refresh();
        cameraController.applyParameters();
        if (mode == 1 || mode == 2) {
            if (previewStream.isActive() && cameraSession.isConnected()) {
                previewStream.start();
            }
            previewStreaming = false;
            flashAvailable = true;
            focusAvailable = true;
            if (previewStream.isActive() && cameraSession.isConnected()) {
                previewStream.start();
            }
        }
        if (cameraSession.isConnected()) {
            cameraController.startPreviewCallback();
        }
        Message message;
        if (mode == 0) {
            // Message 0 carries the preview config; arg1 is 0 for the first open and 1 for a
            // switch or mode toggle.
            message = cameraHandler.obtainMessage(0, 0, -1, config);
        } else {
            message = cameraHandler.obtainMessage(0, 1, -1, config);
        }
        cameraHandler.sendMessage(message);
        SystemClock.uptimeMillis();
    }

    private void setScreenBrightness(int level) {
        String error;
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                float brightness;
                int iconId;
                switch (level) {
                    case 1:
                        // Levels 1 to 3 map to 1.0, 0.5 and 0.01. Any other level uses -1, which
                        // makes the window follow the system brightness.
                        brightness = 1.0F;
                        iconId = R.drawable.sp_brightness_high;
                        break;
                    case 2:
                        brightness = 0.5F;
                        iconId = R.drawable.sp_brightness_medium;
                        break;
                    case 3:
                        brightness = 0.01F;
                        iconId = R.drawable.sp_brightness_low;
                        break;
                    default:
                        brightness = -1.0F;
                        iconId = R.drawable.sp_brightness_manual;
                        break;
                }
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.screenBrightness = brightness;
                // The modified attributes take effect only after they are set back on the window.
                window.setAttributes(attributes);
                cameraController.saveScreenBrightness(level);
                setBrightnessIndicator(iconId);
                return;
            }
            // With no activity or window, only an error is logged; the level is neither applied
            // nor saved.
            error = "setScreenBrightness(): Window is null";
        } else {
            error = "setScreenBrightness(): Activity is null";
        }
        Log.e(TAG, error);
    }

    private void setAeLockIndicator(boolean locked) {
        int iconId;
        if (locked) {
            iconId = R.drawable.sp_ae_lock;
            if (indicatorLayout.findViewById(R.id.ae_lock_indicator) == null) {
                indicatorLayout.addView(aeLockIndicator);
            }
        } else {
            iconId = R.drawable.sp_ae_unlock;
            // removeView does nothing when the indicator is not in the layout.
            indicatorLayout.removeView(aeLockIndicator);
        }
        setMenuItemIcon("ae_lock", iconId);
        sendMenuItemIcon("ae_lock", iconId);
    }

    private void setFaceDetection(boolean enabled) {
        // Faces already drawn are cleared before detection is switched either way.
        faceDetector.clear();
        ((FaceView) faceDetector).setFaceDetectionEnabled(enabled);
        int iconId;
        if (enabled) {
            iconId = R.drawable.sp_face_detection_on;
            faceDetector.start();
            if (indicatorLayout.findViewById(R.id.face_detection_indicator) == null) {
                indicatorLayout.addView(faceDetectionIndicator);
            }
        } else {
            iconId = R.drawable.sp_face_detection_off;
            indicatorLayout.removeView(faceDetectionIndicator);
        }
        // Unlike the AE lock and brightness icons, this icon is not sent to the remote device.
        setMenuItemIcon("face_detection", iconId);
    }

    private void setVisibilityIndicator(boolean visible) {
        int iconId;
        if (visible) {
            iconId = R.drawable.sp_visibility;
        } else {
            iconId = R.drawable.sp_visibility_off;
        }
        visibilityIndicator.setImageResource(iconId);
        // The visibility indicator stays in the layout in both states; only its icon changes.
        if (indicatorLayout.findViewById(R.id.visibility_indicator) == null) {
            indicatorLayout.addView(visibilityIndicator);
        }
        setMenuItemIcon("visibility", iconId);
    }

    /**
     * Rotates all controls to the current display rotation.
     */
    private void updateOrientation(boolean animate) {
        modeButton.setOrientation(displayRotation, animate);
        switchCameraButton.setOrientation(displayRotation, animate);
        settingsButton.setOrientation(displayRotation, animate);
        videoModeButton.setOrientation(displayRotation, animate);
        exposureButton.setOrientation(displayRotation, animate);
        shutterButton.setOrientation(displayRotation, animate);
        recordingTimeText.setOrientation(displayRotation, animate);
        galleryButton.setOrientation(displayRotation, animate);
        countdownText.setOrientation(displayRotation, animate);
        lastPhotoButton.setOrientation(displayRotation, animate);
        zoomButton.setOrientation(displayRotation, animate);
        gpsIndicator.setOrientation(displayRotation, animate);
        aeLockIndicator.setOrientation(displayRotation, animate);
        faceDetectionIndicator.setOrientation(displayRotation, animate);
        brightnessIndicator.setOrientation(displayRotation, animate);
        visibilityIndicator.setOrientation(displayRotation, animate);
        closeButton.setOrientation(displayRotation, animate);
        faceDetector.setOrientation(displayRotation);
        statusText.setOrientation(displayRotation, animate);
        dialogLayout.setRotation(displayRotation);
        debugInfoScrollbar.setRotation(displayRotation);
        menuAdapter.setOrientation(displayRotation);
        rotateMenuItems(menuRecycler, menuItems, animate);
        flashAdapter.setOrientation(displayRotation);
        rotateMenuItems(flashRecycler, flashItems, animate);
        timerAdapter.setOrientation(displayRotation);
        rotateMenuItems(timerRecycler, timerItems, animate);
        isoAdapter.setOrientation(displayRotation);
        rotateMenuItems(isoRecycler, isoItems, animate);
        moreAdapter.setOrientation(displayRotation);
        rotateMenuItems(moreRecycler, moreItems, animate);
        modeAdapter.setOrientation(displayRotation);
        rotateMenuItems(modeRecycler, modeItems, animate);
        // The settings toast is rotated only while it is showing.
        if (cameraSettings.isShowing()) {
            cameraSettings.setOrientation(displayRotation);
        }
    }

    private void setControlsHidden(boolean hidden) {
        int visibility = View.VISIBLE;
        if (hidden) {
            // Hiding closes any open panel first so no submenu stays on screen without its menu.
            // Showing the controls does not reopen the previous panel.
            showPanel(0);
            visibility = View.INVISIBLE;
        }
        topBarLayout.setVisibility(visibility);
        menuRecycler.setVisibility(visibility);
        indicatorLayout.setVisibility(visibility);
        seekBarLayout.setVisibility(visibility);
    }

    private void takePicture(boolean resetExposure) {
        showPanel(0);
        // When a picture cannot be taken, the remote device is sent "spfd" and no capture starts;
        // the open panel is closed either way.
        if (!canTakePicture()) {
            sendCommand("spfd");
            return;
        }
        if (resetExposure) {
            aeLock.resetExposure();
        }
        aeLock.capture();
    }

    /**
     * Stops the running video recording; with abort set the recording is discarded.
     */
    private synchronized void stopVideoIfNecessary(boolean abort) {
        // Does nothing when no recording is running.
        if (vidWriter == null) {
            return;
        }
        // Rotation of the rotatable views is locked for the whole stop and cleared at the end.
        RotatableImageView.rotationLocked = true;
        // Listeners are removed before reset or stop, so callbacks raised while stopping are not
        // delivered here.
        vidWriter.setOnErrorListener(null);
        vidWriter.setOnInfoListener(null);
        try {
            if (abort) {
                vidWriter.reset();
            } else {
                vidWriter.stop();
            }
            vidWriter.release();
            vidWriter = null;
        } catch (RuntimeException e) {
            if (vidState.file != null && !vidState.file.delete()) {
                Log.e(TAG, "stopRecording(): Failed to delete corrupt video: " + vidState.file.toString());
            }
            Log.e(TAG, "stopRecording(): Failed to stop video: " + e);
        }
        // An aborted recording reconnects the camera and restarts the preview; a kept one is
        // inserted into the media store, and its uri is stored only when insertion succeeds.
        if (abort) {
            cameraController.reconnect();
            cameraController.startPreview();
        } else if (vidState.file != null) {
            Uri uri = StorageUtils.insertMedia(vidState);
            if (uri != null) {
                try {
                    broadcastNewMedia(uri, true);
                    scanMediaFile(uri);
                } catch (SecurityException err) {
                    Log.e(TAG, "onPictureSaved(): SecurityException caught: ", err);
                }
                vidState.uri = uri;
            }
        }
        // Runs for both abort and normal stop: sets state 2, stops the timer updates and clears
        // the elapsed offset and media values.
        cameraController.setState(2);
        cameraHandler.removeCallbacks(timerUpdateRunnable);
        elapsedOffset = 0L;
        vidState.title = null;
        vidState.values = null;
        if (cameraSession.isConnected()) {
            cameraController.startPreviewCallback();
        }
        RotatableImageView.rotationLocked = false;
    }

    private void keepScreenOn(boolean keepOn) {
        if (activity != null) {
            if (keepOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            Log.e(TAG, "keepScreenOn(): Activity is null");
        }
    }

    @Override
    public void A() {
        super.A();
        initializeAdapters();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = usePortraitMode ? R.layout.fragment_camera_portrait : R.layout.fragment_camera_landscape;
        View rootView = inflater.inflate(layoutId, container, false);
        this.setupView(rootView, container);
        return rootView;
    }

    @Override
    public void onZoomChanged(int totalDiff, boolean sendCommand) {
        // The seek bar runs opposite to the zoom difference: with a maximum of 60 and a difference
        // of 10, the progress is 50.
        progressSeekBar.setProgress(cameraController.getMaxZoom() - totalDiff);
        // The byte cast keeps only the low 8 bits, so differences outside -128 to 127 wrap; 300 is
        // sent as 44.
        if (sendCommand) sendBytes(replaceLastByte("zom".getBytes(), (byte) totalDiff));
    }

    /**
     * Reads the preferences and determines the display rotation.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // These flags are read in onAttach because it runs before onCreateView, which uses
        // usePortraitMode to pick the layout.
        usePortraitMode = BtCamApp.getPreferences().getBoolean("use_portrait_mode", false);
        useCamera2Api = BtCamApp.getPreferences().getBoolean("use_camera2_api", false);
        useNativeLibrary = BtCamApp.getPreferences().getBoolean("use_native_library", false);

        // Below API 21 the preview is drawn to a SurfaceView holder; otherwise to a
        // SurfaceTexture. startCamera checks this flag.
        useSurfaceView = Build.VERSION.SDK_INT < 21;

        activity = (AppCompatActivity) context;
        baseListener = (BaseFragment.CameraPanelController) activity;

        if (baseListener != null) {
            // Rounds the mode to a multiple of 90 with the step 30 above each boundary, not
            // halfway: 29 gives 0, 30 gives 90 and 200 gives 180. Integer division does the
            // rounding.
            displayRotation = (baseListener.getCameraMode() + 60) / 90 * 90 % 360;
            // Reverses the direction of rotation: 90 becomes 270 and 270 becomes 90. A result of 0
            // becomes 360 and is not reduced again, so in portrait mode the rotation stays 360.
            displayRotation = Math.abs(displayRotation - 360);
            // Adjust rotation for landscape layouts
            if (!usePortraitMode) {
                // In landscape, adding 270 modulo 360 turns the reversed angle by a further 270
                // degrees; for example 360 becomes 270 and 90 becomes 0.
                displayRotation = (displayRotation + 270) % 360;
            }
        }
    }

    @Override
    public void onPictureSaved(Uri uri) {
        // Saved pictures are ignored while isCapturing is set.
        if (!isCapturing.get()) {
            try {
                broadcastNewMedia(uri, false);
                scanMediaFile(uri);
            } catch (SecurityException err) {
                Log.e(TAG, "onPictureSaved(): SecurityException caught: ", err);
            }

            // In photo mode, the uri is recorded and frameLock is opened, releasing any thread
            // blocked on it until it is closed again.
            if (!cameraController.isInVideoMode()) {
                vidState.uri = uri;
                vidState.isVideo = false;
                frameLock.open();
            }
        }
    }

    /**
     * Not synchronized by itself; the shown caller holds stateLock around it, since frameQueue is
     * a plain ArrayList.
     */
    public void addFrame(Frame frame) {
        this.frameQueue.add(frame);
    }

    @Override
    public void onCaptureStateChanged(boolean capturing) {
        // The change is posted as message 7, so it is handled on the camera handler's thread.
        cameraHandler.sendMessage(cameraHandler.obtainMessage(7, Boolean.valueOf(capturing)));
    }

    /**
     * Hands a preview frame to the encoder while the remote device is connected.
     */
    @Override
    public void onPreviewFrame(byte[] jpegImage) {
        // Frames that arrive while readyForFrame is false are dropped. Message 9 is posted 120 ms
        // after each accepted frame, so at most one frame is taken per such window.
        if (cameraSession.isConnected() && previewStreaming && readyForFrame) {
            readyForFrame = false;
            // stateLock guards frameQueue, the same lock startCamera holds while it clears the
            // queue. The frame is queued before its task is submitted, so the queue keeps arrival
            // order even though three pool threads encode concurrently.
            synchronized (stateLock) {
                // With a full queue, this frame is skipped but the delayed message is still posted
                // below.
                if (!isVideoFrameQueueFull()) {
                    Frame frame = new Frame();
                    addFrame(frame);
                    executor.execute(new VideoEncodingTask(jpegImage, frame));
                }
            }
            uiHandler.sendEmptyMessageDelayed(9, 120L);
        }
    }

    @Override
    public void onFacesDetected(final CameraParameters.DetectedFace[] faces) {
        // The detected faces are applied in a posted task rather than within this callback.
        PictureCallback.getInstance().post(new Runnable() {
            @Override
            public void run() {
                CameraPanelFragment.this.faceDetector.setFaces(faces);
            }
        });
    }

    @Override
    public void onCaptureStarted() {
        aeLock.startAutoExposure();
    }

    @Override
    public void onCapturePaused() {
        aeLock.pauseAutoExposure();
    }

    @Override
    public void onCaptureResumed() {
        aeLock.resumeAutoExposure();
    }

    @Override
    public void onCameraModeChanged() {
        // Video mode maps to camera mode 1 and photo mode to 2.
        if (cameraController.isInVideoMode()) {
            cameraController.setCameraMode(1);
        } else {
            cameraController.setCameraMode(2);
        }
    }

}
