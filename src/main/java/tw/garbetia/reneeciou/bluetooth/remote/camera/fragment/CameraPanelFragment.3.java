package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothSession;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraLocationManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraProfile;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ValueEntry;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CollectionUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraSettingsAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CustomTextView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DividerDecoration;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FaceOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FlashEffectView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FocusCircleView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.OptionListAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewSurface;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewSurfaceView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewTextureView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RenderOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableImageView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableToast;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.VerticalSeekBar;

/**
 * Camera screen with the preview, the control panels and the settings dialog. Each accepted
 * setting change is also passed to sendBytes as a three-letter command name plus one byte from
 * buildCommand.
 */
public class CameraPanelFragment extends BaseFragment implements
        SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
        CameraLocationManager.LocationCallback, CameraParameters.CameraCallback,
        AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {

    AppCompatActivity dialog;
    CustomTextView overlayText;
    private RecyclerView effectRecycler;
    private CameraMenuAdapter effectAdapter;
    private List<CameraItemInfo> effectItems;
    private RecyclerView settingsRecycler;
    private CameraMenuAdapter sceneAdapter;
    private List<CameraItemInfo> sceneItems;
    private CameraProfile cameraProfile;
    LinearLayout bottomBar;
    private VerticalSeekBar zoomSeekBar;
    private SeekBar.OnSeekBarChangeListener exposureSeekListener;
    private RelativeLayout bottomControlPanel;
    private RotatableImageView thumbnailView;
    private ShutterButton shutterButton;
    private RotatableImageView flashButton;
    private RotatableImageView flashButton2;
    private RotatableImageView settingsButton;
    private RotatableImageView galleryButton;
    private LinearLayout indicatorLayout;
    private CustomTextView recordingTimeText;
    private RotatableImageView gpsIndicator;
    private RotatableImageView aeLockIndicator;
    private RotatableImageView faceDetectionIndicator;
    private RotatableImageView brightnessIndicator;
    private PreviewSurface previewSurface;
    private RenderOverlay renderOverlay;
    private FaceOverlay faceDetector;
    private RecyclerView filterRecycler;
    private CameraMenuAdapter flashAdapter;
    private List<CameraItemInfo> modeItems;
    private LinearLayout bottomBar2;
    private RecyclerView colorRecyclerView;
    private CameraMenuAdapter colorAdapter;
    private List<CameraItemInfo> colorItems;
    private RecyclerView bottomMenuView;
    private CameraMenuAdapter timerAdapter;
    private List<CameraItemInfo> bottomMenuItems;
    private LinearLayout seekBarPanel;
    private RotatableImageView lastPhotoButton;
    VerticalSeekBar zoomSeekBar2;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    CameraHandler cameraHandler;
    private RotatableToast cameraSettings;
    private RotatableImageView visibilityIndicator;
    private RotatableImageView bluetoothIcon;
    private RotatableImageView closeButton;
    private RelativeLayout dialogLayout;
    private AppCompatSeekBar progressSeekBar;
    RecyclerView quickListView;
    private CameraMenuAdapter quickAdapter;
    private List<CameraItemInfo> quickItems;
    private RotatableImageView helpButton;
    private RelativeLayout cameraDialogContainer;
    RelativeLayout bottomPanel;
    RecyclerView optionRecycler;
    private OptionListAdapter optionAdapter;
    RecyclerView optionRecyclerView;
    private CameraSettingsAdapter optionAdapter2;
    private List<CameraOption> cameraOptions;
    private LinearLayout bottomLayout;
    private AppCompatTextView confirmDialogTitle;
    private AppCompatTextView infoText;
    Button confirmOkButton;
    private Button closeButton2;
    private CustomTextView countdownText;
    private ScrollView debugInfoScrollbar;
    private TextView debugInfo;
    private ViewGroup container;
    BluetoothSession cameraSession;
    private AutoExposureLock aeLock;
    CameraParameters cameraController;
    private CameraLocationManager cameraController2;
    private FrameLayout previewContainer;
    private int previewWidth = 0;
    private boolean useSurfaceView = false;
    private boolean focusLocked = false;
    /**
     * Open top panel. 0 means none is open, as in the item handler in setupViews.
     */
    int activePanel = 0;
    /**
     * Stays at -1 until a settings list is opened, then holds 17 to 25 depending on the list.
     */
    private int pendingAction = -1;
    private boolean aeLocked = false;
    private BaseFragment.PanelTouchListener baseCallback = new BaseFragment.PanelTouchListener() {
    };

    /**
     * Bundles a chosen preview size with its matrix and its expanded width and height.
     */
    private class PreviewInfo {
        CameraParameters.Size2 previewSize;
        Matrix matrix;
        int expandedPreviewWidth;
        int expandedPreviewHeight;

        PreviewInfo(CameraParameters.Size2 previewSize, Matrix matrix, int expandedPreviewWidth,
                int expandedPreviewHeight) {
            this.previewSize = previewSize;
            this.matrix = matrix;
            this.expandedPreviewWidth = expandedPreviewWidth;
            this.expandedPreviewHeight = expandedPreviewHeight;
        }

        /**
         * previewSize must be non-null when this is printed.
         */
        @Override
        public String toString() {
            return "Optimal preview size = " + previewSize.toString() + ", expanded preview size = "
                    + expandedPreviewWidth + "x" + expandedPreviewHeight;
        }
    }

    // =============================================================================================
    // View setup
    // =============================================================================================
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(View view, ViewGroup container) {
        // Finds and wires every view of the panel. aeLock must be non-null here, because it
        // receives the overlays directly. A null container is allowed and only skips the
        // background.
        this.container = container;
        if (this.container != null) {
            this.container.setBackgroundColor(Color.BLACK);
        }

        previewContainer = (FrameLayout) view.findViewById(R.id.preview_container);
        previewContainer.setOnTouchListener(baseCallback);

        renderOverlay = (RenderOverlay) view.findViewById(R.id.render_overlay);

        RenderOverlay animationOverlay = (RenderOverlay) view.findViewById(R.id.animation_render_overlay);

        BtCamApp app = BtCamApp.getInstance();
        Context context = app.getApplicationContext();

        FocusCircleView focusCircle = new FocusCircleView(context);
        renderOverlay.addRenderer(focusCircle);
        aeLock.setFocusIndicator(focusCircle);

        FlashEffectView fe = new FlashEffectView();
        animationOverlay.addRenderer(fe);
        aeLock.setFlashEffect(fe);

        faceDetector = new FaceOverlay(context);
        renderOverlay.addRenderer(faceDetector);
        aeLock.setFaceOverlay(faceDetector);

        // useSurfaceView starts false, so the TextureView path is taken unless the field is
        // changed before this runs.
        if (useSurfaceView) {
            PreviewSurfaceView view1 = new PreviewSurfaceView(context);
            // Index 0 places the preview behind the overlays, since a FrameLayout draws later
            // children on top.
            previewContainer.addView(view1, 0);
            previewSurface = view1;
            previewSurface.getHolder().addCallback(this);
        }
        else {
            PreviewTextureView view1 = new PreviewTextureView(context);
            previewContainer.addView(view1, 0);
            previewSurface = view1;
            previewSurface.setSurfaceTextureListener(this);
        }

        previewSurface.setPreviewListener(cameraController);
        previewSurface.setCameraCallback(aeLock);
        previewSurface.setOnTouchListener(baseCallback);

        modeItems = new ArrayList<>();
        flashAdapter = new CameraMenuAdapter(modeItems);
        flashAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CollectionUtils.isEmpty(items) && CollectionUtils.isValidIndex(items, position)) {
                    CameraItemInfo item = items.get(position);
                    if (item != null) {
                        // A tap closes the panel only when this item is already selected and the
                        // second panel is showing. Any other tap opens the item's panel.
                        final boolean isOpenedMenu = v.isSelected() && bottomBar2.getVisibility() == View.VISIBLE;
                        // Panel to show; 0 closes the opened one
                        int panel;
                        // The seek bar listener and the reset button act on activePanel 3 and 4,
                        // matching the ISO and exposure numbers used here.
                        switch (item.name) {
                            case "flash": {
                                AnalyticsEvents.logButtonSelect("cs_flash", item.name);
                                panel = isOpenedMenu ? 0 : 1;
                                break;
                            }
                            case "timer": {
                                AnalyticsEvents.logButtonSelect("cs_timer", item.name);
                                panel = isOpenedMenu ? 0 : 2;
                                break;
                            }
                            case "iso": {
                                AnalyticsEvents.logButtonSelect("cs_iso", item.name);
                                if (!isOpenedMenu) {
                                    if (focusLocked) {
                                        List<String> valueList = cameraController.getFocusModes();
                                        if( !CollectionUtils.isEmpty(valueList) ) {
                                            // The listener is removed before setMax and
                                            // setProgress, so restoring the current value does not
                                            // call setIsoValue again. It is reattached below
                                            // whatever the lookup finds.
                                            zoomSeekBar2.setOnSeekBarChangeListener(null);
                                            // Progress is an index into the value list, so five
                                            // values give a range of 0 to 4.
                                            zoomSeekBar2.setMax(valueList.size() - 1);
                                            String currentValue = cameraController.getIsoValue();
                                            // A current value that is missing from the list leaves
                                            // the bar at its old position and the label unchanged.
                                            if (!Strings.isNullOrEmpty(currentValue) && valueList.contains(currentValue)) {
                                                zoomSeekBar2.setProgress(valueList.indexOf(currentValue));
                                                overlayText.setText(getStrISO(currentValue));
                                            }
                                            else
                                                Log.e("CamPanelFrag", "invalid ISO value: " + currentValue);
                                        }
                                        else
                                            Log.e("CamPanelFrag", "Error getting ISO values");
                                        zoomSeekBar2.setOnSeekBarChangeListener(seekBarListener);
                                    }
                                    else {
                                        // Without focusLocked the ISO bar keeps no listener, so
                                        // dragging it changes nothing on the camera.
                                        zoomSeekBar2.setOnSeekBarChangeListener(null);
                                    }
                                }
                                panel = isOpenedMenu ? 0 : 3;
                                break;
                            }
                            case "exposure": {
                                AnalyticsEvents.logButtonSelect("cs_exposure", item.name);
                                if (!isOpenedMenu) {
                                    int minEv = cameraController.getMinExposure();
                                    int maxEv = cameraController.getMaxExposure();
                                    int ev = cameraController.getExposureValue();
                                    // Label is a percent of getMinExposure(), truncated toward
                                    // zero. With getMinExposure() 12, an ev of 6 gives "+50", -6
                                    // gives "-50", and 0 gives "0" with no sign.
                                    int percent = (int) ( ((float) ev / (float) minEv) * 100);
                                    String value = (percent > 0 ? "+" : "") + percent;
                                    // The listener is detached while max and progress are set, so
                                    // these changes by code neither re-apply the exposure nor
                                    // rebuild the command.
                                    zoomSeekBar2.setOnSeekBarChangeListener(null);
                                    // Progress 0 maps to getMaxExposure() and the top of the bar
                                    // maps to getMinExposure(). With getMaxExposure() -12 and
                                    // getMinExposure() 12, the bar spans 0 to 24 and an ev of 0
                                    // sits at 12.
                                    zoomSeekBar2.setMax(minEv - maxEv);
                                    zoomSeekBar2.setProgress(ev - maxEv);
                                    zoomSeekBar2.setOnSeekBarChangeListener(seekBarListener);
                                    overlayText.setText(value);
                                }
                                panel = isOpenedMenu ? 0 : 4;
                                break;
                            }
                            case "more": {
                                AnalyticsEvents.logButtonSelect("cs_more", item.name);
                                panel = isOpenedMenu ? 0 : 5;
                                break;
                            }
                            // An unknown name returns before switchPanel, so the panels stay as
                            // they are.
                            default:
                                return;
                        }
                        switchPanel(panel);
                    }
                }
                else
                    Log.e("CamPanelFrag", "Top control panel is out of bounds!");
            }
        });
        filterRecycler = (RecyclerView) view.findViewById(R.id.first_top_camera_control_panel);
        filterRecycler.setHasFixedSize(true);

        bottomBar2 = (LinearLayout) view.findViewById(R.id.second_top_camera_control_panel);
        bottomBar2.setOnTouchListener(new View.OnTouchListener() {
            // Keeps touches on the panel from reaching the preview
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return true;
            }
        });

        colorItems = new ArrayList<>();
        colorAdapter = new CameraMenuAdapter(colorItems);
        colorAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CollectionUtils.isEmpty(items) && CollectionUtils.isValidIndex(items, position)) {
                    CameraItemInfo item = items.get(position);
                    int value = cameraController.toFlashValue(item.name);
                    // The app state and the remote side change only when the controller accepts
                    // the value.
                    if (cameraController.setJpegQuality(value)) {
                        updateFlashMode(value);
                        // The command byte is the flash value from toFlashValue, not the tapped
                        // position.
                        sendBytes(buildCommand("flh".getBytes(), (byte) value));
                    }
                }
                else
                    Log.e("CamPanelFrag", "Flash panel is out of bounds!");
            }
        });
        colorRecyclerView = (RecyclerView) view.findViewById(R.id.camera_flash_panel);
        colorRecyclerView.setHasFixedSize(true);

        bottomMenuItems = new ArrayList<>();
        timerAdapter = new CameraMenuAdapter(bottomMenuItems);
        timerAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CollectionUtils.isEmpty(items) && CollectionUtils.isValidIndex(items, position)) {
                    cameraController.setTimerMode(position);
                    updateTimerMode(position);
                    // The list position serves directly as both the timer mode and the command
                    // byte.
                    sendBytes(buildCommand("tmr".getBytes(), (byte) position));
                }
                else
                    Log.e("CamPanelFrag", "Timer panel is out of bounds!");
            }
        });
        bottomMenuView = (RecyclerView) view.findViewById(R.id.camera_timer_panel);
        bottomMenuView.setHasFixedSize(true);

        seekBarPanel = (LinearLayout) view.findViewById(R.id.camera_seek_bar_panel);

        zoomSeekBar2 = (VerticalSeekBar) view.findViewById(R.id.vertical_seek_bar);
        overlayText = (CustomTextView) view.findViewById(R.id.vertical_seek_bar_value_text);
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {

            // Holds the last command built by an accepted change, and it is sent only when the
            // drag ends. It is null until a change is accepted. A rejected change keeps the
            // previous command, which may come from the other panel.
            private byte[] bytes;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                switch (activePanel) {
                    case 3: {
                        List<String> valueList = cameraController.getFocusModes();
                        if ( !CollectionUtils.isEmpty(valueList) && CollectionUtils.isValidIndex(valueList, progress) ) {
                            // Progress indexes the same list that set the bar's range when panel 3
                            // opened.
                            String value = valueList.get(progress);
                            if ( !Strings.isNullOrEmpty(value) ) {
                                if (cameraController.setIsoValue(value)) {
                                    overlayText.setText(getStrISO(value));
                                    // The cast keeps only the low 8 bits, so an index above 127
                                    // arrives negative and one above 255 wraps.
                                    bytes = buildCommand("iso".getBytes(), (byte) progress);
                                }
                            }
                            else
                                Log.e("CamPanelFrag", "Error get an ISO value form index: " + progress);
                        }
                        else
                            Log.e("CamPanelFrag", "Error getting ISO values");
                        break;
                    }
                    case 4: {
                        int minEv = cameraController.getMinExposure();
                        int maxEv = cameraController.getMaxExposure();
                        // This is the inverse of the mapping set when panel 4 opens: progress 12
                        // with getMaxExposure() -12 gives exposure 0. The command byte carries the
                        // progress, not the exposure value.
                        int value = maxEv + progress;
                        if (cameraController.setExposureValue(value)) {
                            int percent = (int) ( ((float) value / (float) minEv) * 100);
                            String strValue = (percent > 0 ? "+" : "") + percent;
                            overlayText.setText(strValue);
                            bytes = buildCommand("exp".getBytes(), (byte) progress);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendBytes(bytes);
            }
        };


        lastPhotoButton = (RotatableImageView) view.findViewById(R.id.button_reset_value);
        lastPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (activePanel) {
                    case 3: {
                        // Progress 0 selects the first list value. The attached listener then
                        // applies it through onProgressChanged.
                        List<String> valueList = cameraController.getFocusModes();
                        if ( !CollectionUtils.isEmpty(valueList) ) {
                            zoomSeekBar2.setProgress(0);
                        }
                        break;
                    }
                    case 4: {
                        // Progress for an exposure value of 0
                        zoomSeekBar2.setProgress(-cameraController.getMaxExposure());
                        break;
                    }
                }
            }
        });
        effectItems = new ArrayList<>();
        effectAdapter = new CameraMenuAdapter(effectItems);
        effectAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                List<String> valueList = cameraController.getFocusModes();
                if ( !CollectionUtils.isEmpty(valueList) && CollectionUtils.isValidIndex(valueList, position)) {
                    String value = valueList.get(position);
                    if ( !Strings.isNullOrEmpty(value) ) {
                        selectOption(effectRecycler, position);
                        cameraController.setIsoValue(value);
                        // indexOf returns the first match, so this equals position unless the same
                        // value appears earlier in the list.
                        int index = valueList.indexOf(value);
                        sendBytes(buildCommand("iso".getBytes(), (byte) index));
                    }
                }
                else
                    Log.e("CamPanelFrag", "Iso panel is out of bounds!");
            }
        });
        effectRecycler = (RecyclerView) view.findViewById(R.id.camera_iso_panel);
        effectRecycler.setHasFixedSize(true);

        sceneItems = new ArrayList<>();
        sceneAdapter = new CameraMenuAdapter(sceneItems);
        sceneAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CollectionUtils.isEmpty(items) && CollectionUtils.isValidIndex(items, position)) {
                    CameraItemInfo item = items.get(position);
                    if (item != null) {
                        switch (item.name) {
                            case "location": {
                                AnalyticsEvents.logButtonSelect("cs_location", item.name);
                                if( cameraController2.isLocationEnabled() ) {
                                    cameraController2.setLocationEnabled(false);
                                    cameraController2.setStarted(false);
                                    item.resourceId = R.drawable.sp_location_off;
                                }
                                else {
                                    cameraController2.setLocationEnabled(true);
                                    // With GPS off, only the system location settings are opened.
                                    // Location stays enabled but not started, and the icon is not
                                    // switched to on.
                                    if( !cameraController2.isGpsEnabled() ) {
                                        if (dialog != null) {
                                            try {
                                                dialog.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                            } catch (ActivityNotFoundException e) {
                                                setDialogContent(2,
                                                        R.string.dialog_title_error,
                                                        R.string.dialog_msg_location_activity_not_found_exception);
                                                Log.e("CamPanelFrag", "TAG_LOCATION: ActivityNotFoundException caught: ", e);
                                            }
                                        }
                                        else
                                            Log.e("CamPanelFrag", "TAG_LOCATION: Activity is null");
                                    }
                                    else {
                                        cameraController2.setStarted(true);
                                        item.resourceId = R.drawable.sp_location_on;
                                    }
                                }
                                // Redraws the list so a changed resourceId shows.
                                sceneAdapter.notifyDataSetChanged();
                                break;
                            }
                            case "ae_lock": {
                                AnalyticsEvents.logButtonSelect("cs_ae_lock", item.name);
                                if (cameraController.isAeLockSupported()) {
                                    boolean lock = !cameraController.isAeLocked();
                                    // A failed setAeLock returns at once, leaving the state, the
                                    // indicator and the remote untouched.
                                    if (cameraController.setAeLock(lock)) {
                                        aeLocked = lock;
                                        aeLock.setAeLocked(aeLocked);
                                        showAeLockIndicator(aeLocked);
                                    }
                                    else
                                        return;
                                    byte value = (byte) (lock ? 1 : 0);
                                    sendBytes(buildCommand("ael".getBytes(), value));
                                }
                                break;
                            }
                            case "visibility": {
                                AnalyticsEvents.logButtonSelect("cs_visibility", item.name);
                                // The indicator shows the state before any request. When the
                                // adapter is already connectable and discoverable, only a toast is
                                // shown.
                                boolean enCode = cameraSession.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
                                showVisibilityIndicator(enCode);
                                if ( !enCode ) {
                                    if (dialog != null) {
                                        try {
                                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                            // Asks for 300 seconds of discoverability.
                                            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                                            dialog.startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            setDialogContent(2,
                                                    R.string.dialog_title_error,
                                                    R.string.dialog_msg_discoverable_activity_not_found_exception);
                                            Log.e("CamPanelFrag", "TAG_VISIBILITY: ActivityNotFoundException caught: ", e);
                                        }
                                    }
                                    else {
                                        Log.e("CamPanelFrag", "TAG_VISIBILITY: Activity is null");
                                    }
                                }
                                else {
                                    showToast(R.string.toast_visibility, 2000);
                                }
                                break;
                            }
                            case "face_detection": {
                                AnalyticsEvents.logButtonSelect("cs_face_detection", item.name);
                                if (cameraController.isFaceDetectionSupported()) {
                                    boolean enable = !cameraController.isFaceDetectionEnabled();
                                    // On failure the handler returns without sending, so the
                                    // remote only hears accepted changes.
                                    if (cameraController.setFaceDetection(enable))
                                        showFaceDetectionIndicator(enable);
                                    else
                                        return;
                                    byte value = (byte) (enable ? 1 : 0);
                                    sendBytes(buildCommand("fcd".getBytes(), value));
                                }
                                break;
                            }
                            case "brightness": {
                                AnalyticsEvents.logButtonSelect("cs_brightness", item.name);
                                // Cycles through four levels, 0, 1, 2 and 3, then back to 0, so 3
                                // becomes 0.
                                int index = (cameraController.getScreenBrightness() + 1) % 4;
                                updateBrightness(index);
                                break;
                            }
                        }
                    }
                }
                else
                    Log.e("CamPanelFrag", "More panel is out of bounds!");
            }
        });
        settingsRecycler = (RecyclerView) view.findViewById(R.id.camera_more_panel);
        settingsRecycler.setHasFixedSize(true);

        bottomBar = (LinearLayout) view.findViewById(R.id.video_mode_seek_bar_panel);
        exposureSeekListener = new SeekBar.OnSeekBarChangeListener() {

            private byte[] bytes;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int minEv = cameraController.getMinExposure();
                int maxEv = cameraController.getMaxExposure();
                int value = maxEv + progress;
                // The label and the command are refreshed only when the exposure is accepted.
                if (cameraController.setExposureValue(value)) {
                    int percent = (int) ( ((float) value / (float) minEv) * 100);
                    String strValue = (percent > 0 ? "+" : "") + percent;
                    startVideoRecording(strValue, 500);
                    bytes = buildCommand("exp".getBytes(), (byte) progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the last accepted exposure command once the drag ends. It is null until a
                // change is accepted.
                sendBytes(bytes);
            }
        };

        zoomSeekBar = (VerticalSeekBar) view.findViewById(R.id.video_mode_exposure_seek_bar);
        bottomControlPanel = (RelativeLayout) view.findViewById(R.id.bottom_camera_control_panel);
        bottomControlPanel.setOnTouchListener(new View.OnTouchListener() {
            // Keeps touches on the panel from reaching the preview
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return true;
            }
        });
        thumbnailView = (RotatableImageView) view.findViewById(R.id.camera_settings);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraDialogContainer.setVisibility(View.VISIBLE);
                bottomPanel.setVisibility(View.VISIBLE);
            }
        });

        flashButton2 = (RotatableImageView) view.findViewById(R.id.camera_switch);
        flashButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchCamera();
            }
        });

        shutterButton = (ShutterButton) view.findViewById(R.id.button_shutter);
        shutterButton.setOnShutterButtonListener(this);
        shutterButton.setVisibility(View.VISIBLE);
        flashButton = (RotatableImageView) view.findViewById(R.id.image_shutter);

        settingsButton = (RotatableImageView) view.findViewById(R.id.switch_video);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video mode panel is only shown in video mode
                setVideoMode(quickListView.getVisibility() != View.VISIBLE);
            }
        });

        galleryButton = (RotatableImageView) view.findViewById(R.id.gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an activity the gallery tap does nothing. A missing gallery app is only
                // logged.
                if (dialog != null) {
                    try {
                        dialog.startActivity(new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
                    } catch (ActivityNotFoundException e) {
                        Log.e("CamPanelFrag", "Gallery activity not found", e);
                    }
                }
            }
        });

        recordingTimeText =(CustomTextView) view.findViewById(R.id.video_recording_info);
        recordingTimeText.setTextRotation(270, false);

        indicatorLayout = (LinearLayout) view.findViewById(R.id.camera_status_indicator);

        bluetoothIcon = (RotatableImageView) view.findViewById(R.id.bluetooth_wait_for_connection);
        bluetoothIcon.setTag(0);

        gpsIndicator = (RotatableImageView) view.findViewById(R.id.gps_indicator);
        aeLockIndicator = (RotatableImageView) view.findViewById(R.id.ae_lock_indicator);
        faceDetectionIndicator = (RotatableImageView) view.findViewById(R.id.face_detection_indicator);
        brightnessIndicator = (RotatableImageView) view.findViewById(R.id.screen_brightness_indicator);
        visibilityIndicator = (RotatableImageView) view.findViewById(R.id.visibility_indicator);
        closeButton = (RotatableImageView) view.findViewById(R.id.mic_indicator);
        // This must follow the lookups above, because removed children can no longer be found
        // through findViewById. The fields keep the references.
        indicatorLayout.removeAllViews();

        dialogLayout = (RelativeLayout) view.findViewById(R.id.right_camera_control_panel);
        progressSeekBar = (AppCompatSeekBar) view.findViewById(R.id.zoom_seek_bar);

        quickItems = new ArrayList<>();
        quickAdapter = new CameraMenuAdapter(quickItems);
        quickAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CollectionUtils.isEmpty(items) && CollectionUtils.isValidIndex(items, position)) {
                    CameraItemInfo item = items.get(position);
                    if (item != null) {
                        switch( item.name ) {
                            case "flash": {
                                AnalyticsEvents.logButtonSelect("cs_flash", item.name);
                                int value = -1;
                                // Toggles between flash modes 0 and 1. Any other current mode
                                // leaves value at -1, so nothing is set or sent.
                                switch (cameraController.getFlashMode2()) {
                                    case 0: {
                                        value = 1;
                                        break;
                                    }
                                    case 1: {
                                        value = 0;
                                        break;
                                    }
                                }
                                if ( value != -1 && cameraController.setJpegQuality(value)) {
                                    updateFlashMode(value);
                                    sendBytes(buildCommand("flh".getBytes(), (byte) value));
                                }
                                break;
                            }
                            case "ae_lock": {
                                AnalyticsEvents.logButtonSelect("cs_ae_lock", item.name);
                                if( cameraController.isAeLockSupported() ) {
                                    boolean enabled = !cameraController.isAeLocked();
                                    // The lock flag, the overlay and the indicator follow the
                                    // controller only when setAeLock succeeds. Only then is the
                                    // command sent.
                                    if (cameraController.setAeLock(enabled)) {
                                        aeLocked = enabled;
                                        aeLock.setAeLocked(aeLocked);
                                        showAeLockIndicator(aeLocked);
                                        sendBytes(buildCommand("ael".getBytes(), (byte) (enabled ? 1 : 0)));
                                    }
                                }
                                break;
                            }
                            case "exposure": {
                                // A second tap on the exposure item hides the bar without touching
                                // the exposure.
                                if (bottomBar.getVisibility() == View.VISIBLE) {
                                    bottomBar.setVisibility(View.INVISIBLE);
                                }
                                else {
                                    AnalyticsEvents.logButtonSelect("cs_exposure", item.name);
                                    int minEv = cameraController.getMinExposure();
                                    int maxEv = cameraController.getMaxExposure();
                                    int ev = cameraController.getExposureValue();
                                    int percent = (int) ( ((float) ev / (float) minEv) * 100);
                                    String value = (percent > 0 ? "+" : "") + percent;
                                    // The listener is detached during setup so that placing the
                                    // thumb at the current value does not call setExposureValue.
                                    zoomSeekBar.setOnSeekBarChangeListener(null);
                                    zoomSeekBar.setMax(minEv - maxEv);
                                    zoomSeekBar.setProgress(ev - maxEv);
                                    zoomSeekBar.setOnSeekBarChangeListener(exposureSeekListener);
                                    bottomBar.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                            case "brightness": {
                                AnalyticsEvents.logButtonSelect("cs_brightness", item.name);
                                int index = (cameraController.getScreenBrightness() + 1) % 4;
                                updateBrightness(index);
                                break;
                            }
                        }
                    }
                }
                else
                    Log.e("CamPanelFrag", "Video mode control panel is out of bounds!");
            }
        });
        quickListView = (RecyclerView) view.findViewById(R.id.video_mode_control_panel);
        quickListView.setHasFixedSize(true);

        int padding = BtCamApp.getResources().getDimensionPixelSize(R.dimen.divider_padding);
        DividerDecoration decoration = new DividerDecoration(context,
                LinearLayoutManager.HORIZONTAL, R.drawable.bg_grey_divider);
        decoration.setPadding(padding);
        // No divider is drawn after the last item.
        decoration.setShowLastDivider(false);
        quickListView.addItemDecoration(decoration);

        helpButton = (RotatableImageView) view.findViewById(R.id.rec_indicator);
        countdownText = (CustomTextView) view.findViewById(R.id.shutter_timer);

        cameraDialogContainer = (RelativeLayout) view.findViewById(R.id.camera_dialog_container);

        bottomPanel = (RelativeLayout) view.findViewById(R.id.camera_settings_dialog);
        bottomPanel.setOnTouchListener(new View.OnTouchListener() {
            // Keeps touches on the dialog from reaching the preview
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return true;
            }
        });

        optionAdapter = new OptionListAdapter();
        optionAdapter.setListener(new OptionListAdapter.SimpleOptionClickListener() {

            @Override
            public void onItemClick(List<ValueEntry> item, View view, int pos) {
                if ( !CollectionUtils.isEmpty(item) && CollectionUtils.isValidIndex(item, pos)) {
                    int currentId = CameraOption.getCurrentId();
                    CameraOption option = optionAdapter2.getOption(currentId);
                    ValueEntry entry = optionAdapter.getItem(pos);
                    if( option != null && entry != null ) {
                        // Holds the new value and the command name
                        String[] item2 = null;
                        switch (entry.name) {
                            case "camera_focus_mode": {
                                if ( cameraController.setFocusMode2(entry.key) )
                                    item2 = new String[] { entry.key, "fcs" };
                                break;
                            }
                            case "camera_video_size": {
                                CameraParameters.Size2 size2 = entry.type;
                                if( cameraController.setVideoSize(size2.width, size2.height)) {
                                    cameraHandler.sendEmptyMessage(1);
                                    item2 = new String[] { size2.toString() , "vsv" };
                                }
                                break;
                            }
                            case "camera_picture_size": {
                                CameraParameters.Size2 size2 = entry.type;
                                if( cameraController.setPictureSize2(size2.width, size2.height)) {
                                    cameraHandler.sendEmptyMessage(1);
                                    item2 = new String[] { size2.toString(), "psv" };
                                }
                                break;
                            }
                            case "camera_scene_mode": {
                                if( cameraController.setSceneMode2(entry.key) )
                                    item2 = new String[] { entry.key, "smv" };
                                break;
                            }
                            case "camera_color_effect": {
                                if( cameraController.setColorEffect2(entry.key) )
                                    item2 = new String[] { entry.key, "cev" };
                                break;
                            }
                            case "camera_video_fps": {
                                if( cameraController.setVideoFps(entry.key) ) {
                                    applyPictureSize();
                                    item2 = new String[] { entry.key, "fps" };
                                }
                                break;
                            }
                            case "camera_video_bitrate": {
                                if (cameraController.setVideoBitrate(entry.key))
                                    item2 = new String[] { entry.key, "vbr" };
                                break;
                            }
                            case "camera_audio_source": {
                                if (cameraController.setAudioSource(entry.key))
                                    item2 = new String[] { entry.key, "ads" };
                                break;
                            }
                            case "camera_white_balance": {
                                if( cameraController.setWhiteBalance2(entry.key) )
                                    item2 = new String[] { entry.key, "wbv" };
                                break;
                            }
                        }
                        // Only an accepted change updates the shown value and is sent. The command
                        // byte is the tapped position in the option list.
                        if ( item2 != null) {
                            option.value = item2[0];
                            sendBytes(buildCommand(item2[1].getBytes(), (byte) pos));
                        }
                        // The panel is reset whether or not the value was accepted.
                        resetPanel();
                    }
                    else
                        Log.e("CamPanelFrag", "Settings option or item is null");
                }
                else
                    Log.e("CamPanelFrag", "Settings option item is out of bounds!");
            }
        });
        optionRecycler = (RecyclerView) view.findViewById(R.id.camera_settings_option_items);
        // One span in a vertical staggered grid gives a single column.
        optionRecycler.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        optionRecycler.setAdapter(optionAdapter);
        optionRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);

        cameraOptions = new ArrayList<>();
        optionAdapter2 = new CameraSettingsAdapter(cameraController, cameraOptions);
        optionAdapter2.setListener(new CameraSettingsAdapter.SettingClickListener() {

            @Override
            public void onItemClick(List<CameraOption> item, View view, int pos) {
                if (!CollectionUtils.isEmpty(item) && CollectionUtils.isValidIndex(item, pos)) {
                    optionRecycler.setVisibility(View.INVISIBLE);
                    CameraOption option = optionAdapter2.getOption(pos);
                    if (option != null) {
                        List l = null;
                        // Captured before any change, so populateOptions receives the value that
                        // was current when the list opened.
                        String setting2 = option.value;
                        switch (option.name) {
                            case "panel_camera_only": {
                                AnalyticsEvents.logOptionSelect("cs_camera_only", "camera_only");
                                SharedPreferences preferences = BtCamApp.getPreferences();
                                // Flips the stored flag. A missing key counts as false, so the
                                // first tap stores true.
                                boolean isBoolean = preferences.getBoolean("panel_camera_only", false);
                                preferences.edit().putBoolean("panel_camera_only", !isBoolean).apply();
                                break;
                            }
                            case "camera_record_audio": {
                                AnalyticsEvents.logOptionSelect("cs_record_audio", "record_audio");
                                boolean enable = !cameraController.isRecordAudio();
                                cameraController.setRecordAudio(enable);
                                updateMicIcon();
                                sendBytes(buildCommand("rad".getBytes(), (byte) (enable ? 1 : 0)));
                                break;
                            }
                            case "camera_video_stabilization": {
                                AnalyticsEvents.logOptionSelect("cs_video_stabilization", "video_stabilization");
                                boolean enabled = !cameraController.isVideoStabilization();
                                if( cameraController.setVideoStabilization(enabled) ) {
                                    sendBytes(buildCommand("vds".getBytes(), (byte) (enabled ? 1 : 0)));
                                }
                                break;
                            }
                            case "camera_focus_before_snap": {
                                AnalyticsEvents.logOptionSelect("cs_focus_before_snap", "focus_before_snap");
                                boolean enabled = !cameraController.isFocusBeforeSnap();
                                cameraController.setFocusBeforeSnap(enabled);
                                sendBytes(buildCommand("dsf".getBytes(), (byte) (enabled ? 1 : 0)));
                                break;
                            }
                            case "camera_save_as_flipped": {
                                AnalyticsEvents.logOptionSelect("cs_save_as_flipped", "save_as_flipped");
                                boolean eSs = !cameraController.isSaveAsFlipped();
                                cameraController.setSaveAsFlipped(eSs);
                                sendBytes(buildCommand("saf".getBytes(), (byte) (eSs ? 1 : 0)));
                                break;
                            }
                            case "camera_picture_size": {
                                AnalyticsEvents.logOptionSelect("cs_picture_size", "picture_size");
                                l = cameraController.getPictureSizes();
                                // pendingAction records which list is open. The nine list options
                                // use 17 to 25.
                                pendingAction = 17;
                                break;
                            }
                            case "camera_video_size": {
                                AnalyticsEvents.logOptionSelect("cs_video_size", "video_size");
                                l = cameraController.getVideoSizes();
                                pendingAction = 18;
                                break;
                            }
                            case "camera_video_fps": {
                                AnalyticsEvents.logOptionSelect("cs_video_fps", "video_fps");
                                l = cameraController.getVideoFpsList();
                                pendingAction = 19;
                                break;
                            }
                            case "camera_video_bitrate": {
                                AnalyticsEvents.logOptionSelect("cs_video_bitrate", "video_bitrate");
                                l = cameraController.getVideoBitrates();
                                pendingAction = 20;
                                break;
                            }
                            case "camera_audio_source": {
                                AnalyticsEvents.logOptionSelect("cs_audio_source", "audio_source");
                                l = cameraController.getAudioSources();
                                pendingAction = 21;
                                break;
                            }
                            case "camera_white_balance": {
                                AnalyticsEvents.logOptionSelect("cs_white_balance", "white_balance");
                                l = cameraController.getWhiteBalances();
                                pendingAction = 22;
                                break;
                            }
                            case "camera_focus_mode": {
                                AnalyticsEvents.logOptionSelect("cs_focus_mode", "focus_mode");
                                l = cameraController.getSupportedFocusModes();
                                pendingAction = 23;
                                break;
                            }
                            case "camera_scene_mode": {
                                AnalyticsEvents.logOptionSelect("cs_scene_mode", "scene_mode");
                                l = cameraController.getSceneModes();
                                pendingAction = 24;
                                break;
                            }
                            case "camera_color_effect": {
                                AnalyticsEvents.logOptionSelect("cs_color_effect", "color_effect");
                                l = cameraController.getColorEffects();
                                pendingAction = 25;
                                break;
                            }
                        }
                        // Only options with index 1 are marked as current.
                        if( option.index == 1 )
                            option.setCurrent(pos, option.name);
                        optionAdapter2.notifyDataSetChanged();
                        // Toggle options leave l null and open no list.
                        if( l != null )
                            populateOptions(l, option.name, setting2);
                    }
                    else
                        Log.e("CamPanelFrag", "Settings option is null");
                }
                else
                    Log.e("CamPanelFrag", "Settings option is out of bounds!");
            }
        });
        optionRecyclerView = (RecyclerView) view.findViewById(R.id.camera_settings_options);
        optionRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        bottomLayout = (LinearLayout) view.findViewById(R.id.camera_confirm_dialog);
        confirmDialogTitle = (AppCompatTextView) view.findViewById(R.id.confirm_dialog_title);
        infoText = (AppCompatTextView) view.findViewById(R.id.confirm_dialog_content);

        confirmOkButton = (Button) view.findViewById(R.id.confirm_dialog_ok_button);
        confirmOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPanel();
            }
        });

        closeButton2 = (Button) view.findViewById(R.id.confirm_dialog_cancel_button);
        closeButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPanel();
            }
        });

        debugInfoScrollbar = (ScrollView) view.findViewById(R.id.camera_debug_info_scrollbar);
        debugInfo = (TextView) view.findViewById(R.id.camera_debug_info);
        cameraSettings = new RotatableToast(dialog);

        initModeItems();
    }
}
