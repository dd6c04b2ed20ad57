package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraLocationManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraModule;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraWorker;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CommandHandler;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ValueEntry;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraSettings;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraSettingsAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CustomTextView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.OptionListAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewSurface;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RenderOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableImageView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.VerticalSeekBar;

/**
 * Camera screen fragment that owns the preview surface, the menus, video recording and the remote
 * command session, and is the callback target for the surface, location, camera-parameter,
 * exposure-lock and shutter events.
 */
public class CameraPanelFragment extends BaseFragment implements SurfaceHolder.Callback,
        TextureView.SurfaceTextureListener, CameraLocationManager.LocationCallback,
        CameraParameters.CameraCallback, AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {

    android.support.v7.app.c dialog;
    CustomTextView customTextView;
    private RecyclerView effectRecycler;
    private CameraMenuAdapter effectAdapter;
    private List<CameraItemInfo> effectItems;
    private RecyclerView sceneRecycler;
    private CameraMenuAdapter sceneAdapter;
    private List<CameraItemInfo> sceneItems;
    private CameraModule cameraModule;
    private CameraWorker cameraWorker;
    LinearLayout sideBarLayout;
    private VerticalSeekBar exposureSeekBar;
    private SeekBar.OnSeekBarChangeListener exposureSeekListener;
    private RelativeLayout bottomControlPanel;
    private RotatableImageView thumbnailView;
    private ShutterButton shutterButton;
    private RotatableImageView flashButton;
    private RotatableImageView settingsButton;
    private RotatableImageView galleryButton;
    private LinearLayout indicatorLayout;
    private PreviewSurface previewSurface;
    private RenderOverlay renderOverlay;
    private RecyclerView modeRecycler;
    private CameraMenuAdapter modeAdapter;
    private List<CameraItemInfo> modeItems;
    private LinearLayout bottomBar;
    private CameraMenuAdapter colorAdapter;
    private CameraMenuAdapter timerAdapter;
    private RotatableImageView lastPhotoButton;
    VerticalSeekBar zoomSeekBar;
    private SeekBar.OnSeekBarChangeListener zoomSeekListener;
    CameraPanelFragment.UiHandler uiHandler;
    CameraPanelFragment.CameraHandler cameraHandler;
    private Handler frameHandler;
    private Long recordStartTime;
    private CameraSettings cameraSettings;
    private RotatableImageView micIndicator;
    private AppCompatSeekBar progressSeekBar;
    RecyclerView quickListView;
    private CameraMenuAdapter quickAdapter;
    private RelativeLayout cameraDialogContainer;
    RelativeLayout bottomPanel;
    RecyclerView optionRecycler;
    private OptionListAdapter optionAdapter;
    private CameraSettingsAdapter settingsAdapter;
    private AppCompatTextView infoText;
    Button okButton;
    private Button closeButton;
    private CommandHandler cmdServer;
    private ViewGroup container;
    private Long elapsedOffset;
    BaseFragment.CameraPanelController baseListener;
    BluetoothManager cameraSession;
    private AutoExposureLock aeLock;
    CameraParameters cameraController;
    private CameraLocationManager locationManager;
    private FrameLayout previewContainer;
    final StorageUtils.CaptureInfo recordingState = new StorageUtils.CaptureInfo();
    private int screenHeight = 0;
    private boolean useSurfaceView = false;
    private boolean focusLocked = false;
    private int displayRotation = -1;
    private int deviceOrientation = 90;
    private int pendingAction = -1;
    private MediaRecorder mediaRecorder = null;
    private boolean isPreviewActive = false;
    private boolean verticalLayout = false;
    boolean cameraServerDied = false;

    /**
     * Holds one computed preview layout: the chosen preview size, the transform matrix for the
     * preview surface, and the expanded view size in pixels.
     */
    private class PreviewConfig {
        CameraParameters.Size optimalSize;
        Matrix matrix;
        int expandedWidth;
        int expandedHeight;

        PreviewConfig(CameraParameters.Size optimalSize,
                      Matrix matrix, int expandedWidth, int expandedHeight) {
            this.optimalSize = optimalSize;
            this.matrix = matrix;
            this.expandedWidth = expandedWidth;
            this.expandedHeight = expandedHeight;
        }

        @Override
        public String toString() {
            return "Optimal preview size = " + optimalSize.toString() + ", expanded preview size = " + expandedWidth + "x" + expandedHeight;
        }
    }

    /**
     * If several items share the name, the last match is updated. The adapter is refreshed even
     * when nothing matched.
     */
    private void setItemValue(String itemName, int resId) {
        List<CameraItemInfo> settings = sceneAdapter.getItems();
        if (!CommonUtils.CollectionUtils.isEmpty(settings)) {
            CameraItemInfo target = null;
            for (CameraItemInfo setting : settings) {
                if (setting.name.equals(itemName)) {
                    target = setting;
                }
            }
            if (target != null) {
                target.resourceId = resId;
            }
            sceneAdapter.notifyDataChanged();
        }
    }

    /**
     * Only picture and video size keys hold Size elements, and other lists are shown through
     * toString(). An empty list leaves the option list unchanged and hidden.
     */
    private void populateOptions(List list, String prefKey, String currentValue) {
        if (!CommonUtils.CollectionUtils.isEmpty(list)) {
            List<ValueEntry> entries = new ArrayList<>();

            int currentPosition = 0;
            for (int i = 0; i < list.size(); i++) {
                CameraParameters.Size size = null;
                if (prefKey.equals("camera_picture_size") || prefKey.equals("camera_video_size")) {
                    size = (CameraParameters.Size) list.get(i);
                }
                String displayValue;
                if (size != null) {
                    displayValue = size.toString();
                } else {
                    displayValue = list.get(i).toString();
                }
                boolean isActive = false;
                if (!com.google.a.a.d.a(currentValue) && displayValue.equals(currentValue)) {
                    isActive = true;
                    currentPosition = i;
                }
                ValueEntry v = new ValueEntry(prefKey, displayValue, size, isActive);

                // Entries equal to one already added are dropped. If the dropped one is the
                // current value, the selection points at the kept entry.
                if (!entries.contains(v)) {
                    entries.add(v);
                } else if (!com.google.a.a.d.a(currentValue) && displayValue.equals(currentValue)) {
                    currentPosition = entries.indexOf(v);
                }

            }
            // Limit the list height when there are many options
            int count = entries.size();
            ViewGroup.LayoutParams lp = optionRecycler.getLayoutParams();
            // More than four entries caps the list at half the screen height, for example 960 px
            // on a 1920 px screen.
            if (count > 4) {
                lp.height = (int) (screenHeight * 0.5);
            } else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            optionRecycler.setLayoutParams(lp);

            optionAdapter.setItems(entries);
            optionAdapter.notifyDataChanged();
            optionRecycler.b(currentPosition);
            optionRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The preview and the overlay get the same size and centering so that overlay drawing lines up
     * with the preview pixels.
     */
    private void applyPreviewLayout(PreviewConfig config) {
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                config.expandedWidth, config.expandedHeight, Gravity.CENTER);
        previewSurface.setLayoutParams(layoutParams);
        ViewGroup.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(
                config.expandedWidth, config.expandedHeight, Gravity.CENTER);
        renderOverlay.setLayoutParams(layoutParams2);
        previewSurface.setTransform(config.matrix);
    }

    /**
     * The result is always 4 bytes long. Shorter input is zero-padded and longer input is cut, so
     * {1, 2} with value 9 gives {1, 2, 0, 9}.
     */
    private byte[] replaceLastByte(byte[] target, byte value) {
        byte[] newData = Arrays.copyOf(target, 4);
        newData[newData.length - 1] = value;
        return newData;
    }

    // Shrinks width and height so that their long side / short side ratio is at most the target
    private int[] fitAspectSize(double target, int width, int height) {
        // Example with target 16/9: 1920x1200 fits, because 1920 <= 2133.3, so the short side
        // becomes 1920 / 1.777 = 1080 and the result is {1920, 1080}. Portrait 1080x1920 with
        // target 4/3 has its long side cut to 1440, giving {1080, 1440}.
        boolean widthLonger = width > height;
        int longSide = widthLonger ? width : height;
        int shortSide = widthLonger ? height : width;
        double maxLongSide = (double) shortSide * target;

        if (longSide > maxLongSide) {
            longSide = (int) maxLongSide;
        } else {
            shortSide = (int) (longSide / target);
        }
        if (widthLonger) {
            return new int[]{longSide, shortSide};
        }
        return new int[]{shortSide, longSide};
    }

    @SuppressLint("ClickableViewAccessibility")
    private void releaseResources() {
        // Listeners and the remote session are shut down before the handlers, so no new work
        // reaches a looper that is about to quit.
        unregisterListeners();
        cmdServer.finishQueue();
        if (cameraSession.isConnected())
            cameraSession.disconnect();
        if (cameraSession.isListening())
            cameraSession.stopListening();
        locationManager.setStarted(false);
        locationManager.removeCallback();
        aeLock.release();
        if (container != null) {
            container.setBackgroundColor(Color.WHITE);
        }

        cameraController.resetZoom();
        // Pending messages are cleared before each looper quits so queued camera or frame work
        // never runs after release.
        cameraHandler.removeCallbacksAndMessages(null);
        cameraHandler.getLooper().quit();
        frameHandler.removeCallbacksAndMessages(null);
        frameHandler.getLooper().quit();
        uiHandler.removeCallbacksAndMessages(null);
        stopShutterSound();
        // Release thumbnail
        synchronized (recordingState) {
            if (recordingState.thumbnail != null) {
                if (isPreviewActive)
                    recordingState.thumbnail.recycle();
                recordingState.thumbnail = null;
            }
        }
        modeAdapter.setListener((CameraMenuAdapter.OnCameraMenuItemClickListener)
                null);
        quickAdapter.setListener((CameraMenuAdapter.OnCameraMenuItemClickListener)
                null);
        colorAdapter.setListener((CameraMenuAdapter.OnCameraMenuItemClickListener)
                null);
        timerAdapter.setListener((CameraMenuAdapter.OnCameraMenuItemClickListener)
                null);
        effectAdapter.setListener((CameraMenuAdapter.OnCameraMenuItemClickListener)
                null);
        sceneAdapter.setListener((CameraMenuAdapter.OnCameraMenuItemClickListener)
                null);
        optionAdapter.setListener((OptionListAdapter.SimpleOptionClickListener)
                null);
        settingsAdapter.setListener((CameraSettingsAdapter.SettingClickListener)
                null);
        // Remove all references
        zoomSeekBar.setOnSeekBarChangeListener(null);
        exposureSeekBar.setOnSeekBarChangeListener(null);
        zoomSeekListener = null;
        exposureSeekListener = null;

        previewContainer.setOnTouchListener(null);
        bottomBar.setOnTouchListener(null);
        if (useSurfaceView)
            previewSurface.getHolder().addCallback(null);
        else
            previewSurface.setSurfaceTextureListener(null);
        previewSurface.setOnTouchListener(null);
        bottomPanel.setOnTouchListener(null);
        lastPhotoButton.setOnClickListener(null);
        shutterButton.setOnShutterButtonListener(null);
        bottomControlPanel.setOnTouchListener(null);
        galleryButton.setOnClickListener(null);
        thumbnailView.setOnClickListener(null);
        settingsButton.setOnClickListener(null);
        flashButton.setOnClickListener(null);
        okButton.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        progressSeekBar.setOnSeekBarChangeListener(null);
        CommonUtils.fixInputMethodManagerLeak(m());
    }


    private void initModeItems() {
        modeItems.add(new CameraItemInfo("flash", R.drawable.ic_flash_auto, 1, 3, true, true));
        modeItems.add(new CameraItemInfo("timer", R.drawable.ic_timer_off, 1, 3, true, true));
        modeItems.add(new CameraItemInfo("exposure", R.drawable.ic_exposure, 1, 3, true, true));
        modeItems.add(new CameraItemInfo("more", R.drawable.ic_chevron, 1, 3, false, true));
        // The span count equals the item count, four here, so all mode items sit in one row, or in
        // one column when verticalLayout is set.
        modeRecycler.setLayoutManager(new StaggeredGridLayoutManager(modeItems.size(),
                verticalLayout ? 1 : 0));
        modeRecycler.setAdapter(modeAdapter);
        modeRecycler.setVisibility(View.VISIBLE);
        flashButton.setVisibility(View.INVISIBLE);
        RotatableImageView.suppressRotation = true;
        setPanelInteractive(false);
    }


    private void updateMicIcon() {
        int id = cameraController.isRecordAudio() ? R.drawable.sp_mic : R.drawable.sp_mic_off;
        micIndicator.setImageResource(id);
        if (cameraController.isInVideoMode()) {
            View view = indicatorLayout.findViewById(R.id.mic_indicator);
            // The indicator is added only when absent, because adding a view that already has a
            // parent throws.
            if (view == null)
                indicatorLayout.addView(micIndicator);
        } else {
            indicatorLayout.removeView(micIndicator);
        }
    }

    final void resetPanel() {
        optionRecycler.setVisibility(View.INVISIBLE);
        CameraOption.reset();
        settingsAdapter.notifyDataChanged();
        // -1 means no action is pending.
        pendingAction = -1;
    }

    private void showUseWarning() {
        SharedPreferences prefs = BtCamApp.getPreferences();
        final String key = "use_warning";
        long lastTime = prefs.getLong(key, 0);

        long currentTime = System.currentTimeMillis();
        // An interval of 2,592,000 seconds is 30 days. A stored 0 means the warning was never
        // shown.
        long diff = (currentTime - lastTime) / 1000;// In seconds
        // Usage warning interval = 30 days
        long interval = (long) (3600 * 24 * 30);
        if (lastTime == 0 || diff >= interval) {
            // Update shared preferences record
            prefs.edit().putLong(key, currentTime).apply();
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(2,
                    R.string.dialog_title_warning, R.string.dialog_msg_use_warning,
                    Integer.valueOf(3)), 1000);
        }
    }

    private void stopFocus() {
        cameraSettings.hide();
    }

    final void showSettingsPanel() {
        quickListView.startAnimation(createFadeInAnimation(cameraDialogContainer));
        quickListView.setVisibility(View.VISIBLE);
    }

    private void initializeOrientation() {
        // -1 means not yet known. An unrecognised rotation returns without setting it, so the next
        // call tries again.
        if (displayRotation != -1) {// Already initialized
            return;
        }
        if (dialog != null) {
            int rotation;
            switch (dialog.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    rotation = 0;
                    break;
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
                default:
                    return;
            }
            displayRotation = rotation;
        } else {
            Log.e("CamPanelFrag", "initializeOrientation(): Activity is null");
        }
    }

    private void updatePreviewFpsRange() {
        String videoFps = cameraController.getVideoFps();
        // Choose preview fps range depending on recording frame rate
        int[] fps = null;
        if (!cameraController.isInVideoMode()
                || com.google.a.a.d.a(videoFps) || videoFps.equals("default")) {
            fps = cameraController.getFpsRangeForPreview();
        } else {
            // The camera's fps ranges are scaled by 1000, so "30 fps" asks for 30000. The first
            // space-separated token must be an integer.
            int previewFps = Integer.valueOf(videoFps.split(" ")[0]) * 1000;
            fps = cameraController.getFpsRange(previewFps);
        }
        if (fps != null) {
            cameraController.setPreviewFpsRange(fps[0], fps[1]);
        }
    }

    final void startRecordingIfSpace() {

        // Recording needs more than 50,000,000 bytes free. At or below that, a 2000 ms toast is
        // shown and "spfd" is sent.
        if (StorageUtils.getAvailableSpace() <= 50000000L) {
            showToast(R.string.toast_not_enough_storage, 2000);
            sendCommand("spfd");
        } else {
            aeLock.startCapture();
        }
    }

    private void startVideoRecording() {
        // Rotation stays suppressed from here to the end of the method, on both the success and
        // the failure paths.
        RotatableImageView.suppressRotation = true;
        // Update title of the recording first
        final String dateFormat = "'VID'_yyyyMMdd_HHmmss";
        Date current = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        String title = dateFormatter.format(current);
        recordingState.title = (title);
        recordingState.file = (StorageUtils.createOutputFile(title, ".mp4"));
        recordingState.location = (locationManager.getLocation());
        recordingState.isVideo = true;

        // Initialize recorder parameters
        CameraParameters.Size videoSize = cameraController.getVideoSize();
        TreeMap<Integer, Integer> map = cameraController.getCamcorderProfileMap();
        int camcorderProfile = -1;
        // When no profile map is available, quality 1 is used below.
        if (map != null && map.size() > 0) {
            int pixelCount = videoSize.width * videoSize.height;
            // Take the first profile whose pixel count does not exceed the video size
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                if (pixelCount >= entry.getKey()) {
                    camcorderProfile = entry.getValue();
                    break;
                }
            }
            if (camcorderProfile == -1) {
                camcorderProfile = map.lastEntry().getKey();
            }
        }

        if (camcorderProfile == -1) { // Unknown? Assign a default one
            camcorderProfile = 1;
        }
        CamcorderProfile profile = CamcorderProfile.get(cameraController.getCameraId(),
                camcorderProfile);
        // Use the selected video size
        profile.videoFrameWidth = videoSize.width;
        profile.videoFrameHeight = videoSize.height;
        // Set frame rate
        String videoFps = cameraController.getVideoFps();
        if (!com.google.a.a.d.a(videoFps) && !videoFps.equals("default")) {
            profile.videoFrameRate = Integer.valueOf(videoFps.split(" ")[0]);
        }
        // Set bitrate
        String videoBitrate = cameraController.getVideoBitrate();
        if (!com.google.a.a.d.a(videoBitrate) && !videoBitrate.equals("default")) {
            // The bitrate setting is in Mbps, so "8 Mbps" becomes 8,000,000 bits per second.
            profile.videoBitRate = Integer.valueOf(videoBitrate.split(" ")[0]) * 1000000;
        }

        // Create and init media recorder
        mediaRecorder = new MediaRecorder();
        boolean failed = false;
        int resid = R.string.dialog_msg_start_recording_fail;
        try {
            cameraController.prepareCamera();
        } catch (Exception e) {
            Log.e("CamPanelFrag", "Failed to start recording: Exception caught: " + e);
            failed = true;
        }
        if (!failed) {
            // When the size cap is hit, "rdfd" is sent, the camera handler gets message 7, and an
            // out-of-space error dialog is shown.
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {

                    Log.i("CamPanelFrag", "onInfo: what " + what + ", extra " + extra);
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        sendCommand("rdfd");
                        cameraHandler.sendEmptyMessage(7);
                        uiHandler.sendMessage(uiHandler.obtainMessage(2,
                                R.string.dialog_title_error,
                                R.string.dialog_msg_start_no_free_space,
                                Integer.valueOf(2)));
                    }
                }
            });
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // Only a dead media server is handled. It sets cameraServerDied and reports
                    // the state through baseListener when one is attached.
                    if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                        cameraServerDied = true;
                        if (baseListener != null)
                            baseListener.setState(true, true,
                                    R.string.dialog_msg_camera_server_died);
                    }
                }
            });

            cameraController.attachRecorder(mediaRecorder);
            if (cameraController.isRecordAudio()) {
                // CAMCORDER is the default, and only the "Mic" setting switches to MIC.
                int audioSrc = MediaRecorder.AudioSource.CAMCORDER;
                String audioSource = cameraController.getAudioSource();
                if (!com.google.a.a.d.a(audioSource)) {
                    switch (audioSource) {
                        case "Mic":
                            audioSrc = MediaRecorder.AudioSource.MIC;
                            break;
                    }
                }
                // MediaRecorder requires its sources to be set before the output format, and the
                // encoders and sizes after it. This order must be kept.
                mediaRecorder.setAudioSource(audioSrc);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(profile.fileFormat);
            if (cameraController.isRecordAudio()) {
                mediaRecorder.setAudioEncoder(profile.audioCodec);
            }
            mediaRecorder.setVideoEncoder(profile.videoCodec);
            mediaRecorder.setOutputFile(recordingState.file.getAbsolutePath());
            mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            if (cameraController.isRecordAudio()) {
                mediaRecorder.setAudioChannels(profile.audioChannels);
            }
            previewSurface.setVideoRecorder(mediaRecorder);
            // Set hint for output video file
            int rotation = cameraController.getRotation(deviceOrientation, displayRotation);
            recordingState.orientation = rotation;
            int sensorOrientation = cameraController.getSensorOrientation();
            int degree;
            if (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // A front camera mirrors the rotation. Sensor 270 with rotation 90 gives 180,
                // while a back camera with sensor 90 and rotation 90 also gives 180.
                degree = (sensorOrientation - rotation + 360) % 360;
            } else {
                degree = (sensorOrientation + rotation) % 360;
            }
            mediaRecorder.setOrientationHint(degree);

            // Set max filesize
            final long maxFileSize = StorageUtils.getAvailableSpace() - 50000000L;
            mediaRecorder.setMaxFileSize(maxFileSize);
            // Set geo location
            if (recordingState.location != null)
                mediaRecorder.setLocation((float) recordingState.location.getLatitude(),
                        (float) recordingState.location.getLongitude());
            // Start recording...
            try {
                mediaRecorder.prepare();
                mediaRecorder.start();
                // The controller is told recording has started only while the remote session is
                // connected.
                if (cameraSession.isConnected()) {
                    cameraController.markRecordingStarted();
                }
                // elapsedOffset collects time from earlier recording segments, and recordStartTime
                // marks the start of the current one.
                elapsedOffset = 0L;
                recordStartTime = SystemClock.uptimeMillis();
                uiHandler.post(timerUpdateRunnable);
            } catch (IOException e) {
                Log.e("CamPanelFrag", "Failed to start recording: IOException caught: " + e);
                resid = R.string.dialog_msg_start_recording_fail_save_video_file;
                failed = true;
            } catch (RuntimeException e) {
                Log.e("CamPanelFrag", "Failed to start recording: RuntimeException caught: " + e);
                // The message names whichever non-default settings were in use: fps, bitrate, or
                // both. With neither set, it falls back to the generic failure text.
                resid = -1;
                if (!com.google.a.a.d.a(videoFps) && !videoFps.equals("default")) {
                    resid = R.string.dialog_msg_start_recording_fail_fps_not_support;
                }
                if (!com.google.a.a.d.a(videoBitrate) && !videoBitrate.equals("default")) {
                    if (resid != -1) {
                        resid = R.string.dialog_msg_start_recording_fail_fps_bitrate_not_support;
                    } else {
                        resid = R.string.dialog_msg_start_recording_fail_bitrate_not_support;
                    }
                }
                // Fall back to default resource id
                if (resid == -1) {
                    resid = R.string.dialog_msg_start_recording_fail;
                }
                failed = true;
            } catch (Exception e) {
                Log.e("CamPanelFrag", "Failed to start recording: Exception caught: " + e);
                failed = true;
            }
        }
        if (mediaRecorder != null) {
            cameraController.setCameraState(7);
        }
        // On failure the remote side gets "rdfd", the recording UI is restored, and an error
        // dialog names the cause held in resid.
        if (failed) {
            sendCommand("rdfd");
            updateRecordingUi(true);
            uiHandler.sendMessage(uiHandler.obtainMessage(0, 3, 4));
            uiHandler.sendMessage(uiHandler.obtainMessage(2,
                    R.string.dialog_title_error, resid, Integer.valueOf(2)));
        }
        RotatableImageView.suppressRotation = false;
    }

    private void resumeVideoRecording() {
        // MediaRecorder pause and resume exist only from API 24, and on older versions these calls
        // do nothing.
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= 24) {
            mediaRecorder.resume();
            cameraController.setCameraState(7);
            // Only the start of the new segment is reset here. Time recorded before the pause
            // stays in elapsedOffset.
            recordStartTime = SystemClock.uptimeMillis();
            uiHandler.post(timerUpdateRunnable);
        }
    }

    private void pauseVideoRecording() {
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= 24) {
            mediaRecorder.pause();
            cameraController.setCameraState(8);
            uiHandler.removeCallbacks(timerUpdateRunnable);
            long now = SystemClock.uptimeMillis();
            // Each pause adds the finished segment to the offset. Ten seconds of recording, then a
            // resume followed by five more seconds, leaves 15,000 ms.
            long delta = now - recordStartTime;
            elapsedOffset = elapsedOffset + delta;
        }
    }

    final void resumePreview() {
        RotatableImageView.suppressRotation = true;
        setPreviewState(0);
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, 2, -1));
    }
}
