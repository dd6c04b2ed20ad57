package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.MainActivity;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ActionSoundPlayer;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraLocationManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CommandHandler;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.Frame;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.SoundPlayer;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ValueEntry;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CustomTextView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.OptionListAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableImageView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableToast;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.VerticalSeekBar;

public class CameraPanelFragment extends BaseFragment implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
        CameraLocationManager.LocationCallback, CameraParameters.CameraCallback, AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {

    private List<CameraItemInfo> effectItems;
    private List<CameraOption> cameraOptions;	

    VerticalSeekBar zoomSeekBar2;
    android.support.v7.app.c dialog;
    RecyclerView optionRecycler;   
    private RecyclerView settingsRecycler;
    DialogHandler uiHandler;
    CameraHandler cameraHandler;
     
    private SoundPlayer cameraInfo;   
    
    BluetoothManager cameraSession;
    private AutoExposureLock aeLock;
    private CameraLocationManager cameraController2;
    BaseFragment.CameraPanelController baseListener;
    private RotatableToast cameraSettings;
    private LinearLayout seekBarPanel;   
    private RotatableImageView lastPhotoButton;

    private CustomTextView recordingTimeText;
    private CustomTextView countdownText;
    private TextView debugInfo;    
    private CountDownTimer countDownTimer;
    private AppCompatTextView infoText;
    
    CameraParameters cameraController;
    
    private ShutterButton shutterButton;
    private RotatableImageView flashButton;
    private RotatableImageView flashButton2;
    private RotatableImageView galleryButton;
    private RotatableImageView settingsButton; // Settings
  
    private boolean focusLocked = false;
    private int deviceOrientation = -1;
    private boolean actionsEnabled = true;
    private boolean isCountingDown = false;    
    boolean isSurfaceReady = false;
   
    private FrameLayout previewContainer;
    private LinearLayout indicatorLayout;
    private RotatableImageView thumbnailView;
    private RotatableImageView bluetoothIcon;
    private RotatableImageView gpsIndicator;
    
    private OptionListAdapter optionAdapter;
    private CameraMenuAdapter quickAdapter;
    private CameraMenuAdapter flashAdapter;
    private CameraMenuAdapter timerAdapter;
    private RecyclerView bottomMenuView;
    private RecyclerView colorRecyclerView;
    private List<CameraItemInfo> colorItems;
        
    private CommandHandler cmdServer;
    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            streamFrame();
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener;
    private ArrayList<Frame> frameQueue = new ArrayList<>();
    private boolean audioSourceChanged = false;
    private boolean flashAvailable = true;
    private boolean focusAvailable = true;
    private int displayRotation = 90;
    private int orientation;
    int activePanel = 0;
    private Handler frameHandler;
   
    /**
     * Preview size chosen from the camera, plus the size and transform that fit it into the view.
     */
    private class PreviewConfig {
    	CameraParameters.Size2 optimalSize;
        Matrix matrix;
        int expandedWidth;
        int expandedHeight;

        PreviewConfig(CameraParameters.Size2 optimalSize, Matrix matrix, int expandedWidth, int expandedHeight) {
            this.optimalSize = optimalSize;
            this.matrix = matrix;
            this.expandedWidth = expandedWidth;
            this.expandedHeight = expandedHeight;
        }

        @Override
        public String toString() {
            return "Optimal preview size = " + optimalSize.toString() + ", " + "expanded preview size = " + expandedWidth + "x" + expandedHeight;
        }
    }

    final void resumePreview() {
        RotatableImageView.rotationEnabled = true;
        setActivePanel(0);
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, 1, -1));
    }

    private void onZoomLevelChanged() {
    }
 
    private boolean isActive = true;
    private ActionSoundPlayer localCameraConnector;
    private AtomicBoolean isCapturing = new AtomicBoolean(false);
    private boolean isPaused = false;
    private boolean isHelpShown = false;
    private final Object stateLock = new Object();
    private final Object bitmapLock = new Object();
   
    private MainActivity.BluetoothListener bluetoothListener;
    private MainActivity.ActivityListener mainActivityCallback;
  
    private void registerListeners() {
        bluetoothListener = new MainActivity.BluetoothListener() {           
			@Override
            public void onStateChanged(int errorRes) {
                uiHandler.sendMessage(uiHandler.obtainMessage(2, R.string.dialog_title_error, errorRes, 2));
            }

            @Override
            public void onConnectionStateChanged(boolean isConnected) {
                handleConnectionState(isConnected);
            }

            @Override
            public void onDataReceived(byte[] data) {
                // Incoming remote commands are dropped while a capture is in progress.
                if (!isCapturing.get()) cmdServer.onReceive(data);
            }

            @Override
            public void onStopped() {
                bluetoothIcon.setTag(0);
                bluetoothIcon.clearAnimation();
                // Cleared under stateLock because streamFrame reads the queue under the same lock.
                synchronized (stateLock) {
                    clearFrameQueue();
                }
                cameraController.onRemoteConnected();
                cmdServer.reset();
                frameHandler.post(frameRunnable);
            }

            @Override
            public void onSearchChanged() {
                // These three flags are reset so the next connection starts with the system
                // command again and with a free send token.
                audioSourceChanged = false;
                flashAvailable = true;
                focusAvailable = true;

                if (!isCapturing.get() && bluetoothIcon.getAnimation() == null) bluetoothIcon.startAnimation(createFadeAnimation());

                cameraController.onRemoteDisconnected();
                cmdServer.stop();
                // Clears every pending callback on frameHandler, which stops the frame loop along
                // with anything else posted there.
                frameHandler.removeCallbacksAndMessages(null);
                synchronized (stateLock) {
                    clearFrameQueue();
                }
                if (!cameraSession.isListening()) cameraSession.startListening();
            }
		
			@Override
            public void onDialogDismissed() {
            }

            @Override
            public void onDiscoveryFinished() {
                uiHandler.sendMessage(uiHandler.obtainMessage(
                    2,
                    R.string.dialog_title_error,
                    R.string.dialog_msg_bt_socket_spp_start_fail,
                    6));
            }

            @Override
            public void onServiceStopped() {
                cameraSession.stopListening();
                bluetoothIcon.setTag(0);
            }

            @Override
            public void onServiceStarted() {
                if (!cameraSession.isListening()) cameraSession.startListening();
                showUseWarning();
            }
        };

        // If registration is refused, the fragment still marks the surface ready and reports state
        // to baseListener, the same as when the activity listener is refused.
        if (!MainActivity.addBluetoothListener(bluetoothListener)) {
            isSurfaceReady = true;
            if (baseListener != null) baseListener.setState(true,false, -1);
        }

       
        mainActivityCallback = new MainActivity.ActivityListener() {			
			@Override
            public void onPanelBack() {
		        // Back press order: a visible option list in panel 7 is closed first. In panel 0 a
		        // running countdown is cancelled before any exit or quit dialog is offered.
		        if (activePanel == 7 && optionRecycler.getVisibility() == View.VISIBLE) {
                    resetPanel();
                } else if (activePanel == 0) {
                    if (isCountingDown) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        isCountingDown = false;
                        // Cancelling the countdown puts the camera back to state 2 and re-enables
                        // every control that the countdown disabled.
                        cameraController.setCameraState(2);
                        countdownText.setText("");
                        countdownText.setVisibility(View.INVISIBLE);
                        galleryButton.setEnabled(true);
                        settingsButton.setEnabled(true); // Settings
                        shutterButton.setEnabled(true);
                        flashButton2.setEnabled(true);
                        setCaptureLocked(false);
                        sendCommand("spcl");
                    } else if (BtCamApp.panelCameraOnly) {			
                        setDialogContent(0, R.string.dialog_title_exit, R.string.dialog_msg_app_exit);
                    } else {
                        setDialogContent(1, R.string.dialog_title_quit, R.string.dialog_msg_camera_quit);
                    }
                } else {
                    access$3100(CameraPanelFragment.this, 0);
                }
            }

            @Override
            public void onMemoryTrim(int level) {
                if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE ||
                    level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                    onZoomLevelChanged();
                }
            }

            @Override
            public void onOrientationChanged2(int orientation) {
                // A reading of -1 is ignored and never reaches the angle math.
                if (orientation == -1) {
                    return;
                }
                // Folds the raw angle against deviceOrientation as (720 - orientation -
                // deviceOrientation) % 360 for inputs in 0..359. With deviceOrientation 0, a
                // reading of 100 becomes 260.
                int deviceOrientationTemp = (Math.abs(orientation - 360) + (360 - deviceOrientation)) % 360;
                // The gap is measured both ways round the circle, so 350 against 0 counts as 10,
                // not 350.
                int abs = Math.abs(deviceOrientationTemp - displayRotation);
                // Snap to the nearest right angle only after turning more than 60 degrees away
                if ((abs > 180 ? 360 - abs : abs) > 60) {
                    // Rounds to the nearest multiple of 90 by integer division, and 315..359 wrap
                    // to 0. For example 260 gives 305 / 90 * 90 = 270, and 330 gives 375 / 90 * 90
                    // = 360, which becomes 0. Requiring a 60 degree gap first, not 45, stops a
                    // device held near a diagonal from flipping back and forth.
                    int displayRotationTemp = (deviceOrientationTemp + 45) / 90 * 90 % 360;
                    if (displayRotationTemp != displayRotation) {
                        displayRotation = displayRotationTemp;
                        // The rotation message is posted only while paused. Older pending ones are
                        // dropped first, so only the newest rotation is applied.
                        if (isPaused) {
                            uiHandler.removeMessages(1);
                            uiHandler.sendMessage(uiHandler.obtainMessage(1, !isCapturing.get()));
                        }
                    }
                }
            }
        };
       
        if (!MainActivity.addActivityListener(mainActivityCallback)) {
            isSurfaceReady = true;
            if (baseListener != null) baseListener.setState(true,false, -1);
        }
    }

    private void unregisterListeners() {
        if (bluetoothListener != null) {
            MainActivity.removeBluetoothListener(bluetoothListener);
            bluetoothListener = null;
        }
        if (mainActivityCallback != null) {
           MainActivity.removeActivityListener(mainActivityCallback);
           mainActivityCallback = null;
        }
    }
    
    /**
     * Blinks the Bluetooth icon. Each repeat refreshes the icon from the adapter and listening
     * state, and the end hides the icon and detaches this listener.
     */
    private AlphaAnimation createFadeAnimation() {
        AlphaAnimation animation = createBlinkAnimation(1.0f, 0.3f, 1000L);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                bluetoothIcon.setVisibility(View.INVISIBLE);
                if (animation != null) {
                    animation.setAnimationListener(null);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (cameraSession.isAdapterEnabled() && cameraSession.isListening()) {
                    bluetoothIcon.setImageResource(R.drawable.sp_bluetooth_connect);
                } else if (!cameraSession.isAdapterEnabled()) {
                    bluetoothIcon.setImageResource(R.drawable.sp_bluetooth_disabled);
                } else {
                    if (cameraSession.isListening()) {
                        return;
                    }
                    bluetoothIcon.setImageResource(R.drawable.sp_bluetooth_spp_failed);
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                bluetoothIcon.setVisibility(View.VISIBLE);
            }
        });
        return animation;
    }
    
    /**
     * isActive chooses between the local sound player and the system camera click file.
     */
    private void playShutterSound() {
        sendCommand("spdg");
        if (isActive) {
            localCameraConnector.play(0);
        } else {
            cameraInfo.reset();
            cameraInfo.setDataSource("file:///system/media/audio/ui/camera_click.ogg");
            cameraInfo.play();
        }
    }

    private void stopShutterSound() {
        if (isActive) {
            localCameraConnector.stop();
        } else {
            cameraInfo.stop();
        }
    }
  
    private void clearFrameQueue() {
        frameQueue.clear();
    }

    /**
     * Runs every 50 ms on frameHandler. The frame is taken under stateLock, which also guards
     * frameQueue, and sent under bitmapLock. Until audioSourceChanged is set, the only thing sent
     * is one system command per connection.
     */
    private void streamFrame() {
        Frame queuedFrame = null;
        synchronized (stateLock) {
            if (!isVideoFrameQueueEmpty()) {
                queuedFrame = getVideoFrame2();
            }
        }

        synchronized (bitmapLock) {
            if (cameraSession.isConnected()) {
                if (audioSourceChanged) {
                    int state = cameraController.getCameraState();
                    // A send is attempted when a frame with data is queued, or in camera state 7
                    // or 8 even without one. In that case the bytes of "noframe" go out instead.
                    if (queuedFrame != null && queuedFrame.data != null || state == 7 || state == 8) {
                        if (queuedFrame != null) {
                            byte[] frameData = queuedFrame.data;
                        }
                        // focusAvailable acts as a send token. After a send, orientation counts
                        // qualifying ticks, and the token returns once it passes 13. When every
                        // tick qualifies, sends are 15 ticks apart, about 750 ms, unless
                        // resetState or onSearchChanged hand the token back sooner.
                        if (focusAvailable) {
                            focusAvailable = false;
                            orientation = 0;
                            if (queuedFrame != null && queuedFrame.data != null) {
                                cmdServer.sendDataFrame(queuedFrame.data);
                                queuedFrame.sentTime = System.currentTimeMillis();
                            } else {
                                cmdServer.sendDataFrame("noframe".getBytes());
                            }
                        } else {
                            orientation++;
                            if (orientation > 13) {
                                focusAvailable = true;
                            }
                        }
                    }
                } else if (flashAvailable) {
                    cmdServer.sendSystemCommand();                    
                    flashAvailable = false;
                }
            }
        }
        // Reposts itself unconditionally, so the loop keeps running until frameHandler is cleared
        // in onSearchChanged.
        frameHandler.postDelayed(frameRunnable, 50L);
    }

    /**
     * Capture is allowed in camera state 2 or 4, or while the auto exposure lock reports an active
     * preview.
     */
    private boolean canCapture() {
        return cameraController.getCameraState() == 2 || cameraController.getCameraState() == 4 || aeLock.isPreviewActive();
    }
  
    private boolean hasEnoughStorage() {
        // Readiness is checked first, so no storage toast appears when the camera cannot capture
        // anyway.
        if (!canCapture()) {
            return false;
        }
        // Strictly greater than 50,000,000 bytes, so exactly 50,000,000 counts as not enough.
        if (StorageUtils.getAvailableSpace2() > 50000000L) { // 50 MB 
            return true;
        }
        showToast(R.string.toast_not_enough_storage, 2000);
        return false;
    }
   
    private void resetState() {
        audioSourceChanged = false;
        flashAvailable = true;
        focusAvailable = true;
        actionsEnabled = true;        
        setPanelEnabled(true);
        if (baseListener != null) {
            // While help is shown the panel stays hidden but is still enabled.
            if (!isHelpShown) {
                baseListener.setVisible(true);
            }
            baseListener.setEnabled(true);
        }
        if (cmdServer.isStopped()) {
            cmdServer.reset();
        }
        // The frame loop is restarted only when a remote is connected.
        if (cameraSession.isConnected()) {
            frameHandler.post(frameRunnable);
        }
    }

    private void checkBluetooth() {
        if (!cameraSession.isConnected() && bluetoothIcon.getAnimation() == null) {
            bluetoothIcon.startAnimation(createFadeAnimation());
        }
        if (cameraSession.isAdapterEnabled()) {
            if (!cameraSession.isListening() && !cameraSession.isConnected()) {
                cameraSession.startListening();
            }
            showUseWarning();
        } else {
            if (cameraSession.hasAdapter()) {
                // The enable request comes 1000 ms later. A device with no adapter gets the
                // unsupported error instead.
                uiHandler.sendMessageDelayed(
                    uiHandler.obtainMessage(
                        2,
                        R.string.dialog_title_permission_request,
                        R.string.dialog_msg_enable_bt_request,
                        4),
                    1000L);
            } else {
                uiHandler.sendMessageDelayed(uiHandler.obtainMessage(2, R.string.dialog_title_error, R.string.dialog_msg_bt_not_supported, 5), 1000L);
            }
        }
        if (baseListener != null) {
            baseListener.setPanelVisible(true);
        }
    }

    private void setupView(View root, ViewGroup container) {
        setupViews(root, container);
        registerListeners();
    }
  
    /**
     * Every entry's selected flag is rewritten. If no title matches, all entries end up unselected
     * but the list is not refreshed.
     */
    private void selectOptionByTitle(String itemTitle) {
        int size = optionAdapter.getItemCount();
        int selectedPosition = -1;
        for (int index = 0; index < size; index++) {
            ValueEntry valueEntry = optionAdapter.getItem(index);
            if (valueEntry.title.equals(itemTitle)) {
                valueEntry.selected = true;
                selectedPosition = index;
            } else {
                valueEntry.selected = false;
            }
        }
        if (selectedPosition != -1) {
            optionAdapter.notifyDataSetChanged();
            optionRecycler.b(selectedPosition);
        }
    }
   
    /**
     * If several items share the key, the last one gets the icon. The adapter is notified even
     * when nothing matched, but not when the list is empty.
     */
    private void setOptionIcon(String title, int iconResId) {
        List<CameraItemInfo> conch =flashAdapter.getItems();
        if (!CommonUtils.CollectionUtils.isEmpty(conch)) {
            CameraItemInfo targetConch = null;
            for (CameraItemInfo conchFile2 : conch) {
                if (conchFile2.key.equals(title)) {
                    targetConch = conchFile2;
                }
            }
            if (targetConch != null) {
                targetConch.iconResId = iconResId;
            }
            flashAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Synchronized so the camera preview size and the AE lock surface size are set as a pair. A
     * null config changes nothing.
     */
    private synchronized void applyPreviewConfig(PreviewConfig previewConfig) {
        if (previewConfig != null) {
            cameraController.setPreviewSize(previewConfig.optimalSize.width, previewConfig.optimalSize.height);
            aeLock.setSurfaceSize(previewConfig.expandedWidth, previewConfig.expandedHeight);
        }
    }
  
    private void sendBytes(byte[] bytes) {
        cmdServer.enqueueImmediate(bytes);
    }
          
    /**
     * Builds the preview layout for a view of width by height. The aspect ratio is taken in
     * double, so 1920x1080 gives 1.777 rather than the 1 that int division would give. The fitted
     * size becomes both the surface size and the matrix target.
     */
    private PreviewConfig computePreviewConfig(int width, int height) {
        CameraParameters.Size2 size = cameraController.getOptimalPreviewSize(width, height);
        double width2 = size.width;
        double height2 = size.height;
        Double.isNaN(width2);
        Double.isNaN(height2);
        int[] fitAspectRatio = fitAspectSize(width2 / height2, width, height);
        return new PreviewConfig(
            size,
            computePreviewMatrix(cameraController.getDisplayOrientation(), fitAspectRatio[0], fitAspectRatio[1], size.width, size.height),
            fitAspectRatio[0],
            fitAspectRatio[1]);
    }
  
    private void scanMediaFile(Uri uri) {
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(uri);
        // Uses the application context, so the broadcast does not depend on the fragment being
        // attached. A null context skips the scan.
        Context context = BtCamApp.getInstance().getApplicationContext();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    private void appendLog(String message) {
        debugInfo.append(formatLogLine(message + "\n"));
    }
    
    private void setSecondaryOptionIcon(String option, int iconRes) {
        List<CameraItemInfo> items = quickAdapter.getItems();
        if (!CommonUtils.CollectionUtils.isEmpty(items)) {
            CameraItemInfo match = null;
            for (CameraItemInfo item : items) {
                if (item.key.equals(option)) {
                    match = item;
                }
            }
            if (match != null) {
                match.iconResId = iconRes;
            }
            quickAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Modes 0..3 map to off, torch, auto and on. Any other mode leaves the list selection and both
     * icons unchanged.
     */
    private void updateFlashMode(int mode) {
        int bigIcon;
        int smallIcon;
        switch (mode) {
            case 0:
                bigIcon = R.drawable.ic_flash_off;
                smallIcon = R.drawable.sp_flash_off;
                break;
            case 1:
                bigIcon = R.drawable.ic_flash_torch;
                smallIcon = R.drawable.sp_flash_torch;
                break;
            case 2:
                bigIcon = R.drawable.ic_flash_auto;
                smallIcon = R.drawable.sp_flash_auto;
                break;
            case 3:
                bigIcon = R.drawable.ic_flash_on;
                smallIcon = R.drawable.sp_flash_on;
                break;
            default:
                bigIcon = -1;
                smallIcon = -1;
                break;
        }
        if (bigIcon != -1) {
            String flashName = cameraController.getFlashModeName(mode);
            int colorIndex = 0;
            // Linear search of colorItems for the flash mode name. A missing name skips the list
            // selection, but the icons are still updated.
            while (true) {
                if (colorIndex >= colorItems.size()) {
                    colorIndex = -1;
                    break;
                } else if (flashName.equals(colorItems.get(colorIndex).key)) {
                    break;
                } else {
                    colorIndex++;
                }
            }
            if (colorIndex != -1) {
                selectOption(colorRecyclerView, colorIndex);
            }
            setOptionIcon("flash", bigIcon);
            setSecondaryOptionIcon("flash", smallIcon);
        }
    }
    
    /**
     * The review intent is tried first, with a plain VIEW intent as the fallback. A dialog appears
     * only when the fallback fails too, and only the fallback catches SecurityException.
     */
    private void viewImage(Uri fileUri) {
        if (!isUriValid2(fileUri)) {
            showToast(R.string.toast_fail_view_image, 2000);
            return;
        }
        try {
            startActivity(new Intent("com.android.camera.action.REVIEW", fileUri));
        } catch (ActivityNotFoundException e) {
            Log.e("CamPanelFrag", "viewUri(): ActivityNotFoundException caught: ", e);
            try {
                startActivity(new Intent("android.intent.action.VIEW", fileUri));
            } catch (ActivityNotFoundException e2) {
                Log.e("CamPanelFrag", "viewUri(): ActivityNotFoundException caught - review image fail. uri: ", e2);
                setDialogContent(2, R.string.dialog_title_error, R.string.dialog_item_image_viewer_not_found);
            } catch (SecurityException e3) {
                Log.e("CamPanelFrag", "viewUri(): SecurityException caught - review image fail. uri: ", e3);
                setDialogContent(2, R.string.dialog_title_error, R.string.dialog_item_image_viewer_permission_denied);
            }
        }
    }
    
    private void sendCommand(String command) {
        sendBytes(command.getBytes());
    }
            
    private void startVideoRecording(String encodingMode, int timerValue) {
        stopFocus();
        cameraSettings.setDuration(timerValue);
        cameraSettings.setOrientation(displayRotation);
        cameraSettings.setText(encodingMode);
        cameraSettings.show();
    }
		
    /**
     * The first option whose name matches wins. Returns null when the list is null or nothing
     * matches.
     */
    private CameraOption findOption(String optionName) {
        if (cameraOptions != null) {
            for (CameraOption option : cameraOptions) {
                if (option.name.equals(optionName)) {
                    return option;
                }
            }
        }
        return null;
    }
    
    /**
     * timerMode doubles as the position in bottomMenuView, so the menu rows must be ordered 0..3
     * to match the icons.
     */
    private void updateTimerMode(int timerMode) {
        int iconRes;
        switch (timerMode) {
            case 0:
                iconRes = R.drawable.ic_timer_off;
                break;
            case 1:
                iconRes = R.drawable.ic_timer_3s;
                break;
            case 2:
                iconRes = R.drawable.ic_timer_5s;
                break;
            case 3:
                iconRes = R.drawable.ic_timer_10s;
                break;
            default:
                iconRes = -1;
                break;
        }
        if (iconRes != -1) {
            selectOption(bottomMenuView, timerMode);
            setOptionIcon("timer", iconRes);
        }
    }
}
