package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import java.util.concurrent.atomic.AtomicBoolean;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraLocationManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraSettings;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewSurface;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableImageView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.VerticalSeekBar;

public class CameraPanelFragment extends BaseFragment implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
        CameraLocationManager.LocationCallback, CameraParameters.CameraCallback,
        AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {

    private boolean actionsEnabled = true;
    private AutoExposureLock aeLock;
    private CameraSettings localCameraConnector;
    /**
     * Opened elsewhere. The gallery update thread blocks on it for image-capture intents.
     */
    private ConditionVariable frameLock = new ConditionVariable();
    /**
     * Atomic because the gallery update thread reads it off the handler threads.
     */
    private AtomicBoolean isCapturing = new AtomicBoolean(false);
    private boolean isSettingsShown = false;
    private int previewWidth = 0;

    private SeekBar.OnSeekBarChangeListener exposureSeekListener;

    private int cameraId = 0;

    final StorageUtils.MediaInfo recordingState = new StorageUtils.MediaInfo();
    boolean isPreviewReady = true;

    LinearLayout bottomBar;
    DialogHandler uiHandler;
    android.support.v7.app.c dialog;
    BluetoothManager cameraSession;
    CameraHandler cameraHandler;
    private ShutterButton shutterButton;
    private PreviewSurface previewSurface;
    private RotatableImageView flashButton;
    private RotatableImageView flashButton2;
    private RotatableImageView settingsButton;
    private RotatableImageView galleryButton;
    private int displayRotation = 90;

    private VerticalSeekBar zoomSeekBar;

    CameraParameters cameraController;
    private CameraLocationManager cameraController2;

    /**
     * Handles view and dialog updates. Its messages run on the thread of the Looper passed in.
     */
    class DialogHandler extends Handler {

        DialogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    handleEvent(msg.arg1, msg.arg2, msg.obj);
                    break;
                case 1:
                    onPictureTaken((Boolean) (msg.obj));
                    break;
                case 2:
                    setDialogContent((Integer) (msg.obj), msg.arg1, msg.arg2);
                    break;
                case 3:
                    showToast(msg.arg1, msg.arg2);
                    break;
                case 4:
                    setCaptureBusy((Boolean) (msg.obj));
                    break;
                case 5:
                    Bitmap bitmap = (Bitmap) (msg.obj);
                    // A null bitmap falls back to the default photo icon.
                    if (bitmap == null)
                        galleryButton.setImageResource(R.drawable.ic_photo);
                    else
                        galleryButton.setImageBitmap(bitmap);
                    // arg1 is 1 only when the gallery update came from an image-capture intent.
                    // Only then are the controls re-enabled.
                    if (msg.arg1 == 1)
                    {
                        galleryButton.setEnabled(true);
                        settingsButton.setEnabled(true);
                        shutterButton.setEnabled(true);
                        flashButton2.setEnabled(true);
                        flashButton.setImageResource(R.drawable.sp_circle);
                        flashButton.clearAnimation();
                        selectOption("snpd");
                        // Re-arms frameLock so the next image-capture update waits again.
                        frameLock.close();
                    }
                    break;
                case 6:
                    appendLog((String) (msg.obj));
                    break;
                case 7:
                    aeLock.setCaptureState(((Boolean) (msg.obj)), shutterButton.isPressed());
                    break;
                case 8:
                    if (cameraController.isInVideoMode()) {
                        startRecordingIfSpace();
                    } else {
                        applyFocusBeforeSnap(cameraController.isFocusBeforeSnap());
                    }
                    break;
                case 9:
                    isPreviewReady = true;
                    break;
            }
        }
    }


    /**
     * Handles camera work posted as numbered commands. Several of them notify uiHandler first, so
     * the view reflects the action before it runs.
     */
    class CameraHandler extends Handler {

        CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    applyIsoValue(msg.arg1);
                    break;
                case 1:
                    // Compute preview frame size, start preview
                    RotatableImageView.rotationLocked = true;
                    PreviewConfig config = computePreviewConfig(previewWidth, cameraId);
                    int cur_w = previewSurface.getWidth();
                    int cur_h = previewSurface.getHeight();
                    // Reconfigures only when the surface size differs from the expanded size.
                    // Otherwise rotation is unlocked again right away. In the changed branch the
                    // lock is left set here.
                    if (cur_w != config.expandedWidth || cur_h != config.expandedHeight) {
                        // The preview is restarted in every camera state except 1.
                        if (cameraController.getCameraState() != 1) {
                            cameraController.stopPreview();
                            cameraController.startPreview();
                        }
                        applyPreviewConfig(config);
                        // Removing the pending reset before posting it again keeps at most one
                        // reset queued. Reconfigurations that come less than 1 s apart push the
                        // reset back.
                        cameraHandler.removeCallbacks(resetPreviewTask);
                        cameraHandler.postDelayed(resetPreviewTask, 1000);
                        cameraController.applyParameters();
                        if (isSettingsShown == true)
                            cameraController.unlockPreview();
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 2, -1, config));
                    } else {
                        RotatableImageView.rotationLocked = false;
                    }
                    break;
                case 2:
                    boolean videoMode = cameraController.isInVideoMode();
                    // -1 means the bounds are absent. They stay -1 when there is no thumbnail or
                    // when metering mode 0 or 2 is used.
                    int left = -1, top = -1;
                    int width = -1, height = -1;
                    if (videoMode) {
                        int state = cameraController.getCameraState();
                        // In camera states 7 and 8, metering uses mode 2 and gets no thumbnail
                        // geometry.
                        if (state == 7 || state == 8)
                        {
                            aeLock.updateMetering(2, displayRotation, null,
                                    -1, -1, -1, -1);
                        } else {
                            // The thumbnail is read under the recordingState lock, because the
                            // gallery thread also uses recordingState.
                            synchronized (recordingState) {
                                if (recordingState.thumbnail != null) {
                                    // On-screen bounds of the thumbnail fitted into the gallery button
                                    int[] pos = new int[2];
                                    galleryButton.getLocationOnScreen(pos);
                                    int srcWidth = recordingState.thumbnail.getWidth();
                                    int srcHeight = recordingState.thumbnail.getHeight();
                                    int dstWidth = galleryButton.getWidth();
                                    int dstHeight = galleryButton.getHeight();
                                    // Fits the thumbnail inside the gallery button and keeps its
                                    // aspect ratio, then centres it. For example, a 640x480
                                    // thumbnail in a 100x100 button at screen (x, y) gives a
                                    // height of 480*100/640 = 75 and a width of 100, so left =
                                    // x+50-50 = x and top = y+50-37 = y+13. Integer division
                                    // rounds each half down.
                                    if (srcWidth > srcHeight) {
                                        height = srcHeight * dstWidth / srcWidth;
                                        width = dstWidth;
                                    } else {
                                        width = srcWidth * dstHeight / srcHeight;
                                        height = dstHeight;
                                    }
                                    left = pos[0] + dstWidth / 2 - width / 2;
                                    top = pos[1] + dstHeight / 2 - height / 2;
                                }
                            }
                            aeLock.updateMetering(1, displayRotation,
                                    recordingState.thumbnail, left, top, width, height);
                        }
                    } else {
                        aeLock.updateMetering(0, displayRotation,
                                null, -1, -1, -1, -1);
                    }
                    // The shutter sound plays only for still capture.
                    if (!videoMode) {
                        playShutterSound();
                    }
                    break;
                case 3:
                    final boolean imageCaptureIntent = ((Boolean) (msg.obj));
                    // Runs on its own thread so the blocking wait on frameLock never stalls the
                    // camera handler's queue.
                    new Thread("CameraGalleryUpdateThread") {
                        @Override
                        public void run() {
                            if (imageCaptureIntent)
                                frameLock.block(15000);
                            // Posts no thumbnail while a capture is in progress.
                            if (!isCapturing.get()) {
                                uiHandler.sendMessage(uiHandler.obtainMessage(5, imageCaptureIntent ? 1 : 0, -1,
                                        createCircleBitmap(recordingState,
                                                galleryButton.getWidth(), galleryButton.getHeight())));
                            }
                        }
                    }.start();
                    break;
                case 4:
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 3, 1));
                    startVideoRecording();
                    break;
                case 5:
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 3, 2));
                    pauseVideoRecording();
                    break;
                case 6:
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 3, 3));
                    resumeVideoRecording();
                    break;
                case 7:
                    setSnapping(false);
                    // After snapping is cleared, metering is updated again through message 2 on
                    // this handler.
                    cameraHandler.sendEmptyMessage(2);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 3, 4));
                    break;
                case 8:
                    applyCommand((String) (msg.obj), msg.arg1);
                    break;
                case 9:
                    actionsEnabled = true;
                    break;
            }
        }
    }

    private Runnable resetPreviewTask = new Runnable() {
        @Override
        public void run() {
            // Holds cameraLock and prepares the camera only while the session is connected.
            synchronized (cameraLock) {
                if (cameraSession.isConnected()) {
                    cameraController.prepareCamera();
                }
            }
        }
    };

    /**
     * Holds the chosen preview size, its transform and the expanded surface size. The expanded
     * size is compared with the current surface size to decide whether a reconfiguration is
     * needed.
     */
    private class PreviewConfig {
        CameraParameters.Size2 optimalSize;
        Matrix matrix;
        int expandedWidth;
        int expandedHeight;

        PreviewConfig(CameraParameters.Size2 optimalSize, Matrix matrix,
                      int expandedWidth, int expandedHeight) {
            this.optimalSize = optimalSize;
            this.matrix = matrix;
            this.expandedWidth = expandedWidth;
            this.expandedHeight = expandedHeight;
        }

        @Override
        public String toString() {
            return "Optimal preview size = " + optimalSize.toString() +
                    ", expanded preview size = " + expandedWidth + "x" + expandedHeight;
        }
    }
}
