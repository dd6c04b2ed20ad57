package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Message;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraLocationManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.SoundPlayer;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraSettingsAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CustomTextView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FaceOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewSurface;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RenderOverlayItem;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableImageView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.VerticalSeekBar;

public class CameraPanelFragment extends BaseFragment implements SurfaceHolder.Callback,
        TextureView.SurfaceTextureListener, CameraLocationManager.LocationCallback, CameraParameters.CameraCallback,
        AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {
    android.support.v7.app.c dialog;
    CustomTextView overlayText;
    private RecyclerView effectRecycler;
    private CameraMenuAdapter effectAdapter;
    private List<CameraItemInfo> effectItems;
    private RecyclerView settingsRecycler;
    private CameraMenuAdapter sceneAdapter;
    private List<CameraItemInfo> sceneItems;
    private SoundPlayer soundPlayer;
    LinearLayout bottomBar;
    private VerticalSeekBar zoomSeekBar;
    private RotatableImageView thumbnailView;
    private ShutterButton shutterButton;
    private RotatableImageView flashButton;
    private RotatableImageView flashButton2;
    private RotatableImageView settingsButton;
    private RotatableImageView galleryButton;
    private LinearLayout indicatorLayout;
    private CustomTextView recordingTimeText;
    private RotatableImageView aeLockIndicator;
    private RotatableImageView faceDetectionIndicator;
    private PreviewSurface previewSurface;
    private RenderOverlayItem faceDetector;
    private RecyclerView filterRecycler;
    private CameraMenuAdapter flashAdapter;
    private List<CameraItemInfo> modeItems;
    private RecyclerView colorRecyclerView;
    private CameraMenuAdapter colorAdapter;
    private List<CameraItemInfo> colorItems;
    private RecyclerView bottomMenuView;
    private CameraMenuAdapter timerAdapter;
    private List<CameraItemInfo> bottomMenuItems;
    private LinearLayout seekBarPanel;
    private RotatableImageView statusIcon;
    VerticalSeekBar zoomSeekBar2;
    CameraPanelFragment.DialogHandler uiHandler;
    CameraPanelFragment.CameraHandler cameraHandler;
    private CountDownTimer countDownTimer;
    private RotatableImageView visibilityIndicator;
    private RotatableImageView bluetoothIcon;
    private AppCompatSeekBar progressSeekBar;
    RecyclerView quickListView;
    private CameraMenuAdapter quickAdapter;
    private List<CameraItemInfo> quickItems;
    private RotatableImageView helpButton;
    private RelativeLayout bottomPanel;
    RelativeLayout cameraDialogContainer;
    RecyclerView subOptionRecycler;
    RecyclerView optionRecyclerView;
    private CameraSettingsAdapter optionAdapter2;
    private List<CameraOption> cameraOptions;
    private LinearLayout bottomLayout;
    private CustomTextView countdownText;
    private ScrollView debugInfoScrollbar;
    BluetoothManager cameraSession;
    private AutoExposureLock aeLock;
    CameraParameters cameraController;
    private CameraLocationManager locationManager;
    private FrameLayout previewContainer;
    /**
     * Final and updated in place through set, so every reader sees the same object.
     */
    final StorageUtils.MediaInfo lastMediaInfo = new StorageUtils.MediaInfo();
    private int previewWidth = 0;
    private int previewHeight = 0;
    private boolean useIsoSeekBar = false;
    int activePanel = 0;
    /**
     * Starts at -1 so that no option result (codes 17-25) matches until an action is recorded.
     */
    private int pendingAction = -1;
    private AtomicBoolean isCapturing = new AtomicBoolean(false);
    private boolean aeLocked = false;
    private boolean isUiInitialized = false;
    private boolean isVerticalLayout = false;

    /**
     * Holds the chosen preview size, its transform, and the enlarged view size that
     * applyPreviewLayout uses.
     */
    private class PreviewInfo {
        CameraParameters.Size optimalSize;
        Matrix matrix;
        int expandedWidth;
        int expandedHeight;

        PreviewInfo(CameraParameters.Size optimalSize, Matrix matrix, int expandedWidth, int expandedHeight) {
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
     * Dispatches UI events by code. param and data mean different things for each code, and the
     * casts assume the sender matches them.
     */
    private void handleEvent(int event, int param, Object data) {
        Context context = BtCamApp.getInstance().getApplicationContext();
        Resources res = BtCamApp.getAppResources();

        // Events 0 and 1 break out of the switch and go on to rebuild every menu below. Every
        // other event updates one piece of the UI and returns.
        switch (event) {
            case 0: {
                int cameraCount = cameraController.getNumberOfCameras();
                // The second button is hidden when there are fewer than two cameras to switch
                // between.
                if (cameraCount < 2) {
                    flashButton2.setVisibility(View.INVISIBLE);
                } else {
                    flashButton2.setVisibility(View.VISIBLE);
                }
                if (cameraCount > 0) {
                    // Camera id 0 is reported to aeLock as rear-facing, and every other id as
                    // front-facing.
                    if (cameraController.getCameraId() == 0) {
                        aeLock.setFrontFacing(false);
                    } else {
                        aeLock.setFrontFacing(true);
                    }
                }
                StorageUtils.MediaInfo lastMedia;
                try {
                    lastMedia = StorageUtils.getLastMedia(context.getContentResolver());
                } catch (SecurityException e) {
                    Log.e("CamPanelFrag", "initializeUi(): SecurityException caught: ", e);
                    lastMedia = null;
                }
                // A found last media item is copied into lastMediaInfo before cameraHandler is
                // asked, with message 3, to refresh the thumbnail from it.
                if (lastMedia != null) {
                    lastMediaInfo.set(lastMedia);
                    cameraHandler.sendMessage(Message.obtain(cameraHandler, 3, Boolean.valueOf(false)));
                } else {
                    galleryButton.setImageResource(R.drawable.ic_photo);
                }
                // The preview size is taken from the container only once. It is stored
                // landscape-first, with the larger side as width. For example, a 1080x1920
                // container gives previewWidth 1920 and previewHeight 1080.
                if (previewWidth <= 0 || previewHeight <= 0) {
                    int width = previewContainer.getWidth();
                    int height = previewContainer.getHeight();
                    previewWidth = Math.max(width, height);
                    previewHeight = Math.min(width, height);
                }
                ViewGroup.LayoutParams bottomPanelParams = bottomPanel.getLayoutParams();
                // All panel sizes are fractions of the short preview side. With previewHeight 1080
                // this gives a width of 864 (0.8) and a height of 756 (0.7).
                bottomPanelParams.width = (int) (previewHeight * 0.8);
                bottomPanel.getLayoutParams().height = (int) (previewHeight * 0.7);
                cameraDialogContainer.getLayoutParams().width = (int) (previewHeight * 0.8);
                cameraDialogContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                bottomLayout.getLayoutParams().width = (int) (previewHeight * 0.8);
                bottomLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                subOptionRecycler.getLayoutParams().width = (int) (previewHeight * 0.5);
                subOptionRecycler.getLayoutParams().height = (int) (previewHeight * 0.5);
                debugInfoScrollbar.getLayoutParams().width = (int) (previewHeight * 0.8);
                debugInfoScrollbar.getLayoutParams().height = (int) (previewHeight * 0.8);
                seekBarPanel.setVisibility(View.GONE);
                colorRecyclerView.setVisibility(View.GONE);
                bottomMenuView.setVisibility(View.GONE);
                effectRecycler.setVisibility(View.GONE);
                settingsRecycler.setVisibility(View.GONE);
                break;
            }
            case 1:
                break;
            case 2:
                applyPreviewLayout((PreviewInfo) data);
                // Cleared only after the layout is applied. The delayed burst reset below skips
                // its work while this flag is still set.
                RotatableImageView.isRotating = false;
                return;
            case 3:
                setActivePanel(0);
                switch (param) {
                    case 1:
                        flashButton.setImageResource(R.drawable.sp_stop_recording);
                        flashButton.setColorFilter(res.getColor(R.color.video_mode));
                        if (cameraController.isVideoSnapshotSupported()) {
                            settingsButton.setImageResource(R.drawable.ic_camera);
                        } else {
                            settingsButton.setVisibility(View.INVISIBLE);
                        }
                        flashButton2.setImageResource(R.drawable.ic_pause_recording);
                        // The pause control needs API 24 (N), where MediaRecorder gained pause and
                        // resume. On older versions it stays hidden.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            flashButton2.setVisibility(View.VISIBLE);
                        } else {
                            flashButton2.setVisibility(View.INVISIBLE);
                        }
                        thumbnailView.setImageResource(R.drawable.ic_menu);
                        recordingTimeText.setText("00:00:00\n0.0M");
                        recordingTimeText.setVisibility(View.VISIBLE);
                        galleryButton.setVisibility(View.INVISIBLE);
                        indicatorLayout.setVisibility(View.INVISIBLE);
                        filterRecycler.setVisibility(View.INVISIBLE);
                        startVideoRecording();
                        progressSeekBar.setVisibility(View.INVISIBLE);
                        // The blink starts only if no animation is running, so repeated events do
                        // not restart it.
                        if (helpButton.getAnimation() == null) {
                            helpButton.setVisibility(View.VISIBLE);
                            helpButton.startAnimation(createBlinkAnimation(1.0F, 0.3F, 1000L));
                        }
                        return;
                    case 2:
                        flashButton2.setImageResource(R.drawable.ic_resume_recording);
                        helpButton.clearAnimation();
                        return;
                    case 3:
                        flashButton2.setImageResource(R.drawable.ic_pause_recording);
                        if (helpButton.getAnimation() == null) {
                            helpButton.startAnimation(createBlinkAnimation(1.0F, 0.3F, 1000L));
                        }
                        return;
                    case 4:
                        helpButton.clearAnimation();
                        helpButton.setVisibility(View.GONE);
                        flashButton.setImageResource(R.drawable.sp_circle);
                        flashButton.setColorFilter(res.getColor(R.color.video_mode));
                        if (cameraController.isVideoSnapshotSupported()) {
                            settingsButton.setImageResource(R.drawable.ic_switch_camera);
                        } else {
                            settingsButton.setVisibility(View.VISIBLE);
                        }
                        flashButton2.setImageResource(R.drawable.ic_camera_switch);
                        if (cameraController.getNumberOfCameras() < 2) {
                            flashButton2.setVisibility(View.INVISIBLE);
                        } else {
                            flashButton2.setVisibility(View.VISIBLE);
                        }
                        thumbnailView.setImageResource(R.drawable.ic_settings);
                        recordingTimeText.setVisibility(View.GONE);
                        recordingTimeText.setText("");
                        galleryButton.setVisibility(View.VISIBLE);
                        indicatorLayout.setVisibility(View.VISIBLE);
                        filterRecycler.setVisibility(View.VISIBLE);
                        if (cameraController.isZoomSupported()) {
                            progressSeekBar.setVisibility(View.VISIBLE);
                        }
                        quickListView.setVisibility(View.INVISIBLE);
                        bottomBar.setVisibility(View.INVISIBLE);
                        return;
                    default:
                        return;
                }
            case 4:
                updateFlashMode(param);
                return;
            case 5:
                updateTimerMode(param);
                return;
            case 6:
                // Zoom progress reaches the second seek bar only while panel 4 is open. The first
                // seek bar is updated only while it is visible.
                if (activePanel == 4) {
                    zoomSeekBar2.setProgress(param);
                }
                if (zoomSeekBar.getVisibility() == View.VISIBLE) {
                    zoomSeekBar.setProgress(param);
                }
                return;
            case 7:
                // When ISO uses the seek bar, the value is shown only while panel 3 is open.
                // Otherwise it selects the matching ISO button.
                if (useIsoSeekBar) {
                    if (activePanel == 3) {
                        zoomSeekBar2.setProgress(param);
                    }
                    return;
                }
                selectOption(effectRecycler, param);
                return;
            case 8:
                switch (param) {
                    case 10:
                        onOptionToggled(((Boolean) data).booleanValue());
                        return;
                    case 11:
                        onSettingToggled(((Boolean) data).booleanValue());
                        return;
                    default:
                        return;
                }
            case 9:
                progressSeekBar.setProgress(param);
                return;
            case 10:
                switch (param) {
                    // Codes 17 and 18 also signal cameraHandler before falling into the shared
                    // handling. Codes 17-25 apply the chosen value only when they match
                    // pendingAction. Every code from 13 to 25 then refreshes the option list.
                    case 17:
                    case 18:
                        cameraHandler.sendEmptyMessage(1);
                        // fall through
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        if (param == pendingAction) {
                            applySelectedOption((String) data);
                        }
                        // fall through
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        optionAdapter2.e();
                        break;
                    default:
                        break;
                }
                // These follow-ups run after the switch, so code 19 has already refreshed the
                // option list before the picture size is applied.
                if (param == 19) {
                    applyPictureSize();
                    return;
                }
                if (param == 15) {
                    updateMicIcon();
                }
                return;
            case 11:
                aeLock.performLock(0, 0, true);
                return;
            case 12: {
                if (param != 1) {
                    return;
                }
                // Buttons are disabled for the whole countdown. Only param 1 gets here, and other
                // values return at once.
                galleryButton.setEnabled(false);
                settingsButton.setEnabled(false);
                shutterButton.setEnabled(false);
                flashButton2.setEnabled(false);
                lockControls(true);
                cameraController.playSound(3);
                long delay = 0L;
                // Timer modes 1, 2 and 3 wait 3, 5 and 10 seconds. Any other mode gives a delay of
                // 0 and shows "0". For example, mode 2 shows "5" and counts 5000 ms.
                switch (cameraController.getTimerMode()) {
                    case 1:
                        delay = 3000L;
                        break;
                    case 2:
                        delay = 5000L;
                        break;
                    case 3:
                        delay = 10000L;
                        break;
                    default:
                        break;
                }
                countdownText.setVisibility(View.VISIBLE);
                countdownText.setText(String.format("%s", Long.valueOf(delay / 1000L)));
                countDownTimer = createCountDownTimer(delay);
                countDownTimer.start();
                return;
            }
            default:
                return;
        }

        // events 0 and 1 continue here to build the whole panel
        float itemSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40.0F, res.getDisplayMetrics());
        List<String> isoList = cameraController.getIsoValues();
        if (!CommonUtils.CollectionUtils.isEmpty(isoList)) {
            int isoCount = isoList.size();
            if (previewHeight < (int) (itemSize * isoCount) + (isoCount + 1) * 3) {
                useIsoSeekBar = true;
            }
        }

        modeItems.clear();
        // Flash entries appear only for camera 0 when it has more than one flash mode.
        if (cameraController.hasMultipleFlashModes() && cameraController.getCameraId() == 0) {
            int imageRes;
            switch (cameraController.getFlashMode()) {
                case 0:
                    imageRes = R.drawable.ic_flash_off;
                    break;
                case 1:
                    imageRes = R.drawable.ic_flash_torch;
                    break;
                case 3:
                    imageRes = R.drawable.ic_flash_on;
                    break;
                default:
                    imageRes = R.drawable.ic_flash_auto;
                    break;
            }
            modeItems.add(new CameraItemInfo("flash", imageRes, 1, 3, true, true));
        }
        int imageResTimer;
        switch (cameraController.getTimerMode()) {
            case 1:
                imageResTimer = R.drawable.ic_timer_3s;
                break;
            case 2:
                imageResTimer = R.drawable.ic_timer_5s;
                break;
            case 3:
                imageResTimer = R.drawable.ic_timer_10s;
                break;
            default:
                imageResTimer = R.drawable.ic_timer_off;
                break;
        }
        modeItems.add(new CameraItemInfo("timer", imageResTimer, 1, 3, true, true));
        if (cameraController.hasExposureRange()) {
            modeItems.add(new CameraItemInfo("exposure", R.drawable.ic_exposure, 1, 3, true, true));
        }
        if (cameraController.hasIsoValues()) {
            modeItems.add(new CameraItemInfo("iso", R.drawable.ic_iso, 1, 3, true, true));
        }
        modeItems.add(new CameraItemInfo("more", R.drawable.ic_chevron, 1, 3, false, true));
        if (!CommonUtils.CollectionUtils.isEmpty(modeItems)) {
            // The span count equals the item count, so every item sits in a single row or column.
            filterRecycler.setLayoutManager(new StaggeredGridLayoutManager(modeItems.size(), isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        filterRecycler.setAdapter(flashAdapter);

        colorItems.clear();
        List<String> flashList = cameraController.getFlashModes();
        if (!CommonUtils.CollectionUtils.isEmpty(flashList)) {
            String offName = cameraController.toFlashName(0);
            if (flashList.contains(offName)) {
                colorItems.add(new CameraItemInfo(offName, R.drawable.sp_flash_off, 1, 4, true, true));
            }
            String torchName = cameraController.toFlashName(1);
            if (flashList.contains(torchName)) {
                colorItems.add(new CameraItemInfo(torchName, R.drawable.sp_flash_torch, 1, 4, true, true));
            }
            // In video mode only off and torch are offered. Auto and on are left out.
            if (!cameraController.isInVideoMode()) {
                String autoName = cameraController.toFlashName(2);
                if (flashList.contains(autoName)) {
                    colorItems.add(new CameraItemInfo(autoName, R.drawable.sp_flash_auto, 1, 4, true, true));
                }
                String onName = cameraController.toFlashName(3);
                if (flashList.contains(onName)) {
                    colorItems.add(new CameraItemInfo(onName, R.drawable.sp_flash_on, 1, 4, true, true));
                }
            }
        }
        int size = colorItems.size();
        if (size > 0) {
            colorRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(size, isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        colorRecyclerView.setAdapter(colorAdapter);
        if (size > 0) {
            String flash = cameraController.toFlashName(cameraController.getFlashMode());
            // Falls back to the first entry when the current flash name is not in the list.
            int index = 0;
            if (!CommonUtils.CollectionUtils.isEmpty(colorItems) && !com.google.a.a.d.a(flash)) {
                for (int i = 0; i < size; i++) {
                    if (colorItems.get(i).name.equals(flash)) {
                        index = i;
                        break;
                    }
                }
            }
            selectOption(colorRecyclerView, index);
        }

        bottomMenuItems.clear();
        bottomMenuItems.add(new CameraItemInfo("0", R.drawable.sp_timer_off, 1, 4, true, true));
        bottomMenuItems.add(new CameraItemInfo("1", R.drawable.ic_timer_3s, 1, 4, true, true));
        bottomMenuItems.add(new CameraItemInfo("2", R.drawable.ic_timer_5s, 1, 4, true, true));
        bottomMenuItems.add(new CameraItemInfo("3", R.drawable.ic_timer_10s, 1, 4, true, true));
        int bottomSize = bottomMenuItems.size();
        if (bottomSize > 0) {
            bottomMenuView.setLayoutManager(new StaggeredGridLayoutManager(bottomSize, isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        bottomMenuView.setAdapter(timerAdapter);
        if (bottomSize > 0) {
            // Timer mode is used directly as the position, so modes 0-3 map to the four entries
            // added above.
            selectOption(bottomMenuView, cameraController.getTimerMode());
        }

        effectItems.clear();
        // Stays -1 when the current ISO is not in the list, so no ISO button is selected.
        int selectedIndex = -1;
        if (!CommonUtils.CollectionUtils.isEmpty(isoList)) {
            String isoValue = cameraController.getIsoValue();
            selectedIndex = -1;
            for (int i = 0; i < isoList.size(); i++) {
                String name = isoList.get(i);
                if (!com.google.a.a.d.a(name)) {
                    effectItems.add(new CameraItemInfo(toDisplayName(name), -1, 0, 4, true, true));
                    if (!com.google.a.a.d.a(isoValue) && isoValue.equals(name)) {
                        selectedIndex = i;
                    }
                }
            }
        }
        int effectSize = effectItems.size();
        if (effectSize > 0) {
            effectRecycler.setLayoutManager(new StaggeredGridLayoutManager(effectSize, isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        effectRecycler.setAdapter(effectAdapter);
        if (effectSize > 0) {
            selectOption(effectRecycler, selectedIndex);
        }

        sceneItems.clear();
        sceneItems.add(new CameraItemInfo("location", R.drawable.sp_location_off, 1, 4, true, true));
        if (cameraController.isAutoExposureLockSupported()) {
            int aeRes = cameraController.isAeLock() ? R.drawable.sp_ae_lock : R.drawable.sp_ae_unlock;
            sceneItems.add(new CameraItemInfo("ae_lock", aeRes, 1, 4, true, true));
        }
        if (cameraController.isFaceDetectionSupported()) {
            int faceRes = cameraController.isFaceDetection() ? R.drawable.sp_face_detection_on : R.drawable.sp_face_detection_off;
            sceneItems.add(new CameraItemInfo("face_detection", faceRes, 1, 4, true, true));
        }
        // The item shows visible only while Bluetooth is connectable and discoverable.
        int visibilityItemRes = cameraSession.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
                ? R.drawable.sp_visibility : R.drawable.sp_visibility_off;
        sceneItems.add(new CameraItemInfo("visibility", visibilityItemRes, 1, 4, true, true));
        sceneItems.add(new CameraItemInfo("brightness", R.drawable.sp_brightness_manual, 1, 4, true, true));
        int sceneSize = sceneItems.size();
        if (sceneSize > 0) {
            settingsRecycler.setLayoutManager(new StaggeredGridLayoutManager(sceneSize, isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        settingsRecycler.setAdapter(sceneAdapter);

        if (cameraController.isInVideoMode()) {
            settingsButton.setImageResource(R.drawable.ic_switch_camera);
        } else {
            settingsButton.setImageResource(R.drawable.ic_switch_video);
        }
        galleryButton.setEnabled(true);
        settingsButton.setEnabled(true);
        shutterButton.setEnabled(true);
        flashButton2.setEnabled(true);
        flashButton.setImageResource(R.drawable.sp_circle);
        if (cameraController.isInVideoMode()) {
            flashButton.setColorFilter(res.getColor(R.color.video_mode));
            shutterButton.setBackgroundResource(R.drawable.st_button_video);
        } else {
            flashButton.setColorFilter(res.getColor(R.color.white));
            shutterButton.setBackgroundResource(R.drawable.st_button_shutter);
        }
        settingsButton.setEnabled(true);
        flashButton2.setEnabled(true);
        thumbnailView.setEnabled(true);

        // Each indicator is added only if a view with its id is not already there. Rebuilding the
        // panel then does not try to add a view that already has a parent, which Android rejects
        // with IllegalStateException.
        if (indicatorLayout.findViewById(R.id.bluetooth_wait_for_connection) == null) {
            indicatorLayout.addView(bluetoothIcon);
        }

        applyBrightness(cameraController.getScreenBrightness());

        // The standalone indicator follows the same discoverable rule as the settings item.
        int visibilityRes = cameraSession.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
                ? R.drawable.sp_visibility : R.drawable.sp_visibility_off;
        visibilityIndicator.setImageResource(visibilityRes);
        if (indicatorLayout.findViewById(R.id.visibility_indicator) == null) {
            indicatorLayout.addView(visibilityIndicator);
        }

        updateMicIcon();

        // The lock state is copied into aeLock, and the indicator is added or removed to match it
        // on every rebuild.
        if (cameraController.isAutoExposureLockSupported()) {
            aeLocked = cameraController.isAeLock();
            aeLock.setLocked(aeLocked);
            if (aeLocked) {
                if (indicatorLayout.findViewById(R.id.ae_lock_indicator) == null) {
                    indicatorLayout.addView(aeLockIndicator);
                }
            } else {
                indicatorLayout.removeView(aeLockIndicator);
            }
        }

        if (cameraController.isFaceDetectionSupported()) {
            if (cameraController.isFaceDetection()) {
                // The overlay and indicator change only when the camera accepts the face detection
                // setting.
                if (cameraController.setFaceDetection(true)) {
                    faceDetector.reset();
                    ((FaceOverlay) faceDetector).setFaceDetectionEnabled(true);
                    faceDetector.update();
                    if (indicatorLayout.findViewById(R.id.face_detection_indicator) == null) {
                        indicatorLayout.addView(faceDetectionIndicator);
                    }
                }
            } else if (cameraController.setFaceDetection(false)) {
                ((FaceOverlay) faceDetector).setFaceDetectionEnabled(false);
                faceDetector.reset();
                indicatorLayout.removeView(faceDetectionIndicator);
            }
        }

        // Location stays disabled while GPS is off. Updates start only when both location and GPS
        // are enabled.
        if (!locationManager.isGpsEnabled()) {
            locationManager.setLocationEnabled(false);
        }
        if (locationManager.isLocationEnabled() && locationManager.isGpsEnabled()) {
            setItemValue("location", R.drawable.sp_location_on);
            locationManager.setStarted(true);
        } else {
            setItemValue("location", R.drawable.sp_location_off);
            locationManager.setStarted(false);
        }

        if (cameraController.isZoomSupported()) {
            // The listener is detached first so that setMax and setProgress here do not fire
            // onProgressChanged and push a zoom value back to the camera.
            progressSeekBar.setOnSeekBarChangeListener(null);
            progressSeekBar.setMax(cameraController.getMaxZoom());
            // The seek bar runs inverted against zoom, so progress = max - zoom. With max 60 and
            // zoom 10 the progress is 50, and dragging to 45 sets zoom 15.
            progressSeekBar.setProgress(cameraController.getMaxZoom() - cameraController.getZoomValue());
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private byte[] zoomCommand;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    int value = cameraController.getMaxZoom() - progress;
                    cameraController.setZoomValue(value);
                    // The command is rebuilt on every change but sent only when the touch ends, so
                    // a drag produces one send. The (byte) cast keeps only the low 8 bits, so a
                    // zoom of 300 is carried as 44.
                    zoomCommand = replaceLastByte("zom".getBytes(), (byte) value);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    sendBytes(zoomCommand);
                }
            });
            progressSeekBar.setVisibility(View.VISIBLE);
        } else {
            progressSeekBar.setVisibility(View.INVISIBLE);
            progressSeekBar.setOnSeekBarChangeListener(null);
        }

        quickItems.clear();
        quickItems.add(new CameraItemInfo("brightness", R.drawable.sp_brightness_manual, 1, 3, true, true));
        // In the quick list only torch shows as lit. Every other flash mode shows the off icon.
        if (cameraController.hasMultipleFlashModes() && cameraController.getCameraId() == 0) {
            int flashRes;
            switch (cameraController.getFlashMode()) {
                case 1:
                    flashRes = R.drawable.sp_flash_torch;
                    break;
                default:
                    flashRes = R.drawable.sp_flash_off;
                    break;
            }
            quickItems.add(new CameraItemInfo("flash", flashRes, 1, 3, true, true));
        }
        if (cameraController.isAutoExposureLockSupported()) {
            int aeRes = cameraController.isAeLock() ? R.drawable.sp_ae_lock : R.drawable.sp_ae_unlock;
            quickItems.add(new CameraItemInfo("ae_lock", aeRes, 1, 3, true, true));
        }
        if (cameraController.hasExposureRange()) {
            quickItems.add(new CameraItemInfo("exposure", R.drawable.sp_exposure, 1, 3, true, true));
        }
        int quickSize = quickItems.size();
        if (quickSize > 0) {
            // The quick list uses the opposite orientation from the other menus.
            quickListView.setLayoutManager(new StaggeredGridLayoutManager(quickSize, isVerticalLayout ? StaggeredGridLayoutManager.HORIZONTAL : StaggeredGridLayoutManager.VERTICAL));
            int totalHeight = quickListView.getHeight();
            int totalWidth = quickListView.getWidth();
            if (totalHeight > totalWidth) {
                // This grows the long side of the quick list by its count. For example, a width of
                // 100 with 4 items gives (100/4 + 100) * 4 = 500, using integer division. The
                // short side keeps the view's current size, which is 0 if it has not been laid out
                // yet.
                totalHeight = (totalWidth / quickSize + totalWidth) * quickSize;
            } else {
                totalWidth = (totalHeight / quickSize + totalHeight) * quickSize;
            }
            quickListView.getLayoutParams().width = totalWidth;
            quickListView.getLayoutParams().height = totalHeight;
        }
        quickListView.setAdapter(quickAdapter);
        quickListView.setVisibility(View.INVISIBLE);

        countdownText.setTag(Integer.valueOf(-1));
        countdownText.setText("");
        countdownText.setVisibility(View.INVISIBLE);

        cameraOptions.clear();
        if (cameraController.isInVideoMode()) {
            cameraOptions.add(new CameraOption("camera_record_audio", res.getString(R.string.cso_title_record_audio), res.getString(R.string.cso_description_record_audio), 2, true));
            if (cameraController.isVideoStabilizationSupported()) {
                cameraOptions.add(new CameraOption("camera_video_stabilization", res.getString(R.string.cso_title_video_stabilization), res.getString(R.string.cso_description_video_stabilization), 2, true));
            }
        } else {
            cameraOptions.add(new CameraOption("panel_camera_only", res.getString(R.string.cso_title_camera_only), res.getString(R.string.cso_description_camera_only), 2, true));
        }
        if (cameraController.getCameraId() == 0 && cameraController.isAutoFocusSupported() && !cameraController.isInVideoMode()) {
            cameraOptions.add(new CameraOption("camera_focus_before_snap", res.getString(R.string.cso_title_focus_before_snap), res.getString(R.string.cso_description_focus_before_snap), 2, true));
        }
        // Save-as-flipped is offered for camera 1 in photo mode, or in video mode when snapshots
        // are supported.
        if (cameraController.getCameraId() == 1 && (!cameraController.isInVideoMode() ||
                (cameraController.isInVideoMode() && cameraController.isVideoSnapshotSupported()))) {
            cameraOptions.add(new CameraOption("camera_save_as_flipped", res.getString(R.string.cso_title_save_as_flipped), res.getString(R.string.cso_description_save_as_flipped), 2, true));
        }
        if (cameraController.isInVideoMode()) {
            if (cameraController.hasVideoSizes())
                cameraOptions.add(new CameraOption("camera_video_size", res.getString(R.string.cso_title_video_quality), cameraController.getVideoSize().toString(), 1, true));

            if (cameraController.hasVideoProfiles()) {
                if (cameraController.hasVideoFpsValues()) {
                    cameraOptions.add(new CameraOption("camera_video_fps", res.getString(R.string.cso_title_frame_rate), cameraController.getVideoFps(), 1, true));
                }
                if (cameraController.hasVideoBitrates()) {
                    cameraOptions.add(new CameraOption("camera_video_bitrate", res.getString(R.string.cso_title_bit_rate), cameraController.getVideoBitrate(), 1, true));
                }
            }
            if (cameraController.hasAudioSources())
                cameraOptions.add(new CameraOption("camera_audio_source", res.getString(R.string.cso_title_audio_source), cameraController.getAudioSource(), 1, true));
        } else {
            if (cameraController.hasPictureSizes())
                cameraOptions.add(new CameraOption("camera_picture_size", res.getString(R.string.cso_title_picture_size), cameraController.getPictureSize().toString(), 1, true));
        }
        if (cameraController.hasWhiteBalances())
            cameraOptions.add(new CameraOption("camera_white_balance", res.getString(R.string.cso_title_white_balance), cameraController.getWhiteBalance(), 1, true));

        if (cameraController.hasFocusModes())
            cameraOptions.add(new CameraOption("camera_focus_mode", res.getString(R.string.cso_title_focus_mode), cameraController.getFocusMode(), 1, true));

        if (cameraController.hasSceneModes())
            cameraOptions.add(new CameraOption("camera_scene_mode", res.getString(R.string.cso_title_scene_mode), cameraController.getSceneMode(), 1, true));

        if (cameraController.hasColorEffects())
            cameraOptions.add(new CameraOption("camera_color_effect", res.getString(R.string.cso_title_color_effect), cameraController.getColorEffect(), 1, true));

        optionRecyclerView.setAdapter(optionAdapter2);

        if (!cameraController.isInVideoMode()) {
            // After 700 ms the burst is reset to 0, but only if no capture has started and no
            // rotation is running by then.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isCapturing.get() && !RotatableImageView.isRotating) {
                        cameraController.setBurst(0);
                    }
                }
            }, 700L);
        }

        // Marked ready before the layout is applied. Event 2 can re-apply the layout later without
        // a rebuild.
        isUiInitialized = true;
        setPanelReady(true);
        applyPreviewLayout((PreviewInfo) data);
        RotatableImageView.isRotating = false;
    }

    /**
     * Announces new media with the standard NEW_PICTURE or NEW_VIDEO broadcast. Pictures also get
     * the legacy com.android.camera action. Nothing is sent if there is no application context.
     */
    private void broadcastNewMedia(Uri uri, boolean isVideo) {
        Context appContext = BtCamApp.getInstance().getApplicationContext();
        if (appContext != null) {
            Intent intent = isVideo ? new Intent("android.hardware.action.NEW_VIDEO", uri) : new Intent("android.hardware.action.NEW_PICTURE", uri);
            appContext.sendBroadcast(intent);
            if (!isVideo) {
                Intent intent2 = new Intent("com.android.camera.NEW_PICTURE", uri);
                appContext.sendBroadcast(intent2);
            }
        }
    }

    /**
     * Moves the highlight from the stored position to the new one. A holder that is missing or of
     * another type fails the instanceof check and is skipped.
     */
    private void selectOption(RecyclerView recyclerView, int selected) {
        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
        if (adapter2 instanceof CameraMenuAdapter) {
            CameraMenuAdapter adapter = (CameraMenuAdapter) adapter2;
            int old = adapter.getSelectedPosition();
            List<CameraItemInfo> itemInfoList = adapter.getItems();
            if (!CommonUtils.CollectionUtils.isEmpty(itemInfoList)) {
                if (CommonUtils.CollectionUtils.isValidIndex(itemInfoList, old)) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.d(old);
                    if (viewHolder instanceof CameraMenuAdapter.CameraMenuViewHolder) {
                        ((CameraMenuAdapter.CameraMenuViewHolder) viewHolder).setSelected(false);
                    }
                }
                if (CommonUtils.CollectionUtils.isValidIndex(itemInfoList, selected)) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.d(selected);
                    if (viewHolder instanceof CameraMenuAdapter.CameraMenuViewHolder) {
                        ((CameraMenuAdapter.CameraMenuViewHolder) viewHolder).setSelected(true);
                    }
                }
                // The position is stored as given even when it is out of range, such as -1. Only
                // an empty item list leaves it unchanged.
                adapter.setSelectedPosition(selected);
            }
        }
    }

    /**
     * Animates every listed position whose holder currently exists, and does nothing for an empty
     * list or a null view.
     */
    private void setOptionsHighlighted(RecyclerView recyclerView, List<CameraItemInfo> itemInfoList, boolean highlighted) {
        if (!CommonUtils.CollectionUtils.isEmpty(itemInfoList) && recyclerView != null) {
            for (int i = 0; i < itemInfoList.size(); i++) {
                RecyclerView.ViewHolder viewHolder = recyclerView.d(i);
                if (viewHolder instanceof CameraMenuAdapter.CameraMenuViewHolder) {
                    ((CameraMenuAdapter.CameraMenuViewHolder) viewHolder).animateRotation(highlighted);
                }
            }
        }
    }
}
