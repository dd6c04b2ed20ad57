package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.graphics.Matrix;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.widget.LinearLayout;
import java.util.List;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraLocationManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CommandHandler;
import tw.garbetia.reneeciou.bluetooth.remote.camera.model.MenuController;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RenderOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.VerticalSeekBar;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewSurface;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FaceOverlay;

/**
 * Camera screen that also serves commands from a paired remote. The work is split between two
 * handlers: uiHandler for view updates and toasts, and cameraHandler for recording steps that run
 * on the camera thread.
 */
public class CameraPanelFragment extends BaseFragment implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener, CameraLocationManager.LocationCallback, CameraParameters.CameraCallback, AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {

    android.support.v7.app.c dialog;
    private RecyclerView sceneRecyclerView;
    private CameraMenuAdapter sceneAdapter;
    private List<CameraItemInfo> sceneItems;
    private MenuController menuController;
    private FaceOverlay faceDetector;
    private RenderOverlay renderOverlay;
    private PreviewSurface previewSurface;
    private LinearLayout bottomMenuLayout;
    private RecyclerView bottomMenuView;
    private CameraMenuAdapter bottomMenuAdapter;
    private List<CameraItemInfo> bottomMenuItems;
    private RecyclerView colorRecyclerView;
    private CameraMenuAdapter colorAdapter;
    private List<CameraItemInfo> colorItems;
    VerticalSeekBar zoomSeekBar;
    CameraPanelFragment.DialogHandler uiHandler; // UI Thread Handler
    CameraPanelFragment.CameraHandler cameraHandler;     // Camera Thread Handler
    private CommandHandler cmdServer;
    BluetoothManager cameraSession;
    // AE handler
    private AutoExposureLock aeLock;
    CameraParameters cameraController;
    private CameraLocationManager cameraController2;
    private int previewWidth = 0;
    private int cameraId = 0;
    private boolean isCapturing = false;
    private boolean focusLocked = false;
    /**
     * Set by the "asdr" command. While it is true, "akit" requests get no response.
     */
    private boolean audioSourceChanged = false;
    /**
     * Set back to true by the "akdr" command.
     */
    private boolean focusAvailable = true;
    /**
     * Mirrors the AE lock state last accepted by cameraController. It changes only after setAeLock
     * reports success, so it stays in step with aeLock and the camera.
     */
    private boolean aeLocked = false;

    /**
     * The preview info
     */
    private class PreviewInfo {
        CameraParameters.Size2 optimalSize;
        Matrix matrix;
        int expandedWidth, expandedHeight;

        PreviewInfo(CameraParameters.Size2 size, Matrix previewMatrix, int width, int height) {
            optimalSize = size;
            matrix = previewMatrix;
            expandedWidth = width;
            expandedHeight = height;
        }

        @Override
        public String toString() {
            // optimalSize must be set before this is called, because toString is invoked on it
            // directly.
            return "Optimal preview size = " + optimalSize.toString()
                    + ", expanded preview size = " + expandedWidth + "x" + expandedHeight;
        }
    }

    // Applies a command received from the remote; when it can't be applied, the current value is sent back.
    private void applyCommand(String command, int value) {
        // result tracks failure for the list-backed settings (psv through cev), and applied does
        // the same for the others. Only one case runs per call, so both start fresh each time.
        boolean result = true;
        boolean applied = false;
        // Assigned inside the success branches of the list-backed settings. It stays unset when
        // the setter fails.
        CameraOption option;
        switch (command) {
            case "flh": // Flash
                // With only one flash mode, the command is dropped and nothing is echoed. Every
                // setting guarded by a has.../is...Supported check below behaves the same way, so
                // the remote gets no reply for unsupported features.
                if (!cameraController.hasMultipleFlashModes()) {
                    break;
                }

                // Flash and timer modes are 0 to 3. Any other value is rejected, and the current
                // mode is sent back.
                if (value < 0 || value > 3) {
                    Log.e("CamPanelFrag", "Unknown flash mode: " + value);
                } else {
                    if (!cameraController.setFlashMode(value)) {
                        Log.e("CamPanelFrag", "Failed to set flash mode as " + cameraController.toFlashName(value));
                    } else {
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 4, value));
                        applied = true;
                    }
                }
                // The echo covers both a value out of range and a setter that refused it.
                if (!applied) {
                    // Every reply carries its value in a single byte, and the cast keeps only the
                    // low eight bits. For example, 200 goes out as -56 and -1 as 0xFF, so the
                    // remote must read the byte as unsigned to get indices up to 255.
                    sendBytes(buildPacket("flh".getBytes(), (byte) cameraController.getFlashMode()));
                }
                break;

            // Timer has no capability check, and its setter's result is not checked. A value in
            // range is always taken as applied, and nothing is echoed.
            case "tmr": // Timer
                if (value < 0 || value > 3) {
                    Log.e("CamPanelFrag", "Unknown timer mode: " + value);
                    int timerMode = cameraController.getTimerMode();
                    sendBytes(buildPacket("tmr".getBytes(), (byte) timerMode));
                } else {
                    cameraController.setTimerMode(value);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 5, value));
                }
                break;

            case "exp": // Exposure
                if (!cameraController.hasExposureRange()) {
                    break;
                }

                // The remote sends exposure as an offset from the minimum, so it never has to send
                // a negative number. With a range of -12 to 12, value 0 means -12 and value 24
                // means 12. Value 25 or any negative value is rejected.
                int exMin = cameraController.getMinExposure(), exMax = cameraController.getMaxExposure();
                int exposure = value + exMin;
                if (exposure < exMin || exposure > exMax) {
                    Log.e("CamPanelFrag", "Unknown exposure value: " + exposure);
                } else {
                    if (!cameraController.setExposureValue(exposure)) {
                        Log.e("CamPanelFrag", "Failed to set exposure as " + exposure);
                    } else {
                        // The UI gets the value the controller actually settled on, converted back
                        // to the same 0-based offset.
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 6, cameraController.getExposureValue() - exMin));
                        applied = true;
                    }
                }

                if (!applied) {
                    // The echo uses the same offset, so the remote can compare it directly with
                    // what it sent.
                    int exposureValue = cameraController.getExposureValue() - exMin;
                    sendBytes(buildPacket("exp".getBytes(), (byte) exposureValue));
                }
                break;

            case "iso": // Iso value
                if (!cameraController.hasIsoValues()) {
                    break;
                }

                // For list-backed settings the remote sends an index into the list the controller
                // reports. Both sides must therefore see each list in the same order.
                List<String> isoValues = cameraController.getIsoValues();

                if (CommonUtils.CollectionUtils.isEmpty(isoValues) || !CommonUtils.CollectionUtils.isValidIndex(isoValues, value)) {
                    Log.e("CamPanelFrag", "Iso values are empty or out of range");
                } else {
                    String isoValue = isoValues.get(value);
                    if (com.google.a.a.d.a(isoValue) || !cameraController.setIsoValue(isoValue)) {
                        Log.e("CamPanelFrag", "Failed to set iso or iso is empty");
                    } else {
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 7, value));
                        applied = true;
                    }
                }
                if (!applied) {
                    // The echo looks up the index of the current value. When that value is not in
                    // the list, indexOf gives -1, and the byte 0xFF goes out.
                    String isoValue = cameraController.getIsoValue();
                    if (!com.google.a.a.d.a(isoValue)) {
                        sendBytes(buildPacket("iso".getBytes(), (byte) isoValues.indexOf(isoValue)));
                    }
                }
                break;

            case "ael": // Lock/Unlock AE
                if (!cameraController.isAutoExposureLockSupported()) {
                    break;
                }

                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown lock value: " + value);
                } else {
                    boolean lock = value == 1;
                    if (cameraController.setAeLock(lock)) {
                        // The field and the AE helper are updated only after the camera accepts
                        // the change, so a failed call leaves both showing the old state.
                        aeLocked = lock;
                        aeLock.setLocked(lock);
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 8, 10, Boolean.valueOf(lock)));
                        applied = true;
                    } else {
                        Log.e("CamPanelFrag", "Failed to " + (lock ? "lock" : "unlock") + " AE");
                    }
                }
                if (!applied) {
                    sendBytes(buildPacket("ael".getBytes(), (byte) (cameraController.isAeLock() ? 1 : 0)));
                }
                break;

            case "fcd": // Face detection
                if (!cameraController.isFaceDetectionSupported()) {
                    break;
                }

                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown face detection value: " + value);
                } else {
                    boolean enabled = value == 1;
                    if (cameraController.setFaceDetection(enabled)) {
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 8, 11, Boolean.valueOf(enabled)));
                        applied = true;
                    } else {
                        Log.e("CamPanelFrag", "Failed to " + (enabled ? "start" : "stop") + " face detection");
                    }
                }
                if (!applied) {
                    sendBytes(buildPacket("fcd".getBytes(), (byte) (cameraController.isFaceDetection() ? 1 : 0)));
                }
                break;

            case "zom": // Zoom
                if (!cameraController.isZoomSupported()) {
                    break;
                }
                // Zoom values above getMaxZoom are rejected.
                if (value > cameraController.getMaxZoom()) {
                    Log.e("CamPanelFrag", "Unknown zoom value: " + value);
                } else {
                    if (!cameraController.setZoomValue(value)) {
                        Log.e("CamPanelFrag", "Failed to set zoom");
                    } else {
                        // The UI receives the distance from maximum zoom rather than the zoom
                        // itself. With a maximum of 60 and a value of 10, it gets 50. The echo
                        // below sends the raw zoom value instead.
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 9, cameraController.getMaxZoom() - value));
                        applied = true;
                    }
                }
                if (!applied) {
                    int zoomValue = cameraController.getZoomValue();
                    sendBytes(buildPacket("zom".getBytes(), (byte) zoomValue));
                }
                break;

            case "rad": // Record audio
                // The four toggles below accept only 0 or 1, and they echo the current state only
                // for other values. Their setters' results are not checked, so an in-range value
                // always counts as applied and gets no reply.
                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown record_audio value: " + value);
                    sendBytes(buildPacket("rad".getBytes(), (byte) (cameraController.isRecordAudio() ? 1 : 0)));
                } else {
                    cameraController.setRecordAudio(value == 1);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 15));
                }
                break;

            case "vds": // Video stabilization
                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown video_stabilization value: " + value);
                    sendBytes(buildPacket("vds".getBytes(), (byte) (cameraController.isVideoStabilized() ? 1 : 0)));
                } else {
                    cameraController.setVideoStabilized(value == 1);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 16));
                }
                break;

            case "dsf": // Focus before capturing
                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown do_snap_with_focus value: " + value);
                    sendBytes(buildPacket("dsf".getBytes(), (byte) (cameraController.isFocusBeforeSnap() ? 1 : 0)));
                } else {
                    cameraController.setFocusBeforeSnap(value == 1);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 13));
                }
                break;

            case "saf": // Save photo as flipped
                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown save as flipped value: " + value);
                    sendBytes(buildPacket("saf".getBytes(), (byte) (cameraController.isSaveAsFlipped() ? 1 : 0)));
                } else {
                    cameraController.setSaveFlipped(value == 1);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 14));
                }
                break;

            case "psv": // Set picture size
                if (!cameraController.hasPictureSizes()) {
                    break;
                }
                // result turns false on a bad index, a null entry, or a size the controller
                // refuses. If the set succeeds but findOption returns null, neither the option nor
                // the UI is updated, and no echo is sent either.
                List<CameraParameters.Size2> pictureSizes = cameraController.getPictureSizes();
                if (CommonUtils.CollectionUtils.isValidIndex(pictureSizes, value)) {
                    CameraParameters.Size2 size2 = pictureSizes.get(value);
                    if (size2 == null) {
                        Log.e("CamPanelFrag", "Unknown picture size: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setPictureSize(size2.width, size2.height)) {
                            Log.e("CamPanelFrag", "Failed to set picture size");
                            result = false;
                        } else if ((option = findOption("camera_picture_size")) != null) {
                            // option.value keeps the menu's displayed text in step with the
                            // camera, and the same string is passed along in the UI message.
                            option.value = size2.toString();
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 17, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown picture size is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    CameraParameters.Size2 size2 = cameraController.getPictureSize();
                    if (size2 == null) {
                        break;
                    }
                    for (int i = 0; i < pictureSizes.size(); i++) {
                        // Sizes are matched by their toString text, so the current size counts as
                        // found only when its text equals a list entry's. If none matches, nothing
                        // is echoed.
                        if (size2.toString().equals(pictureSizes.get(i).toString())) {
                            sendBytes(buildPacket("psv".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "vsv": // Set video size
                if (!cameraController.hasVideoSizes()) {
                    break;
                }
                // Same flow as picture size, run against the video size list.
                List<CameraParameters.Size2> videoSizes = cameraController.getVideoSizes();
                if (CommonUtils.CollectionUtils.isValidIndex(videoSizes, value)) {
                    CameraParameters.Size2 size2 = videoSizes.get(value);
                    if (size2 == null) {
                        Log.e("CamPanelFrag", "Unknown video size: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setVideoSize(size2.width, size2.height)) {
                            Log.e("CamPanelFrag", "Failed to set video size");
                            result = false;
                        } else if ((option = findOption("camera_video_size")) != null) {
                            option.value = size2.toString();
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 18, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown video size is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    CameraParameters.Size2 size2 = cameraController.getVideoSize();
                    if (size2 == null) {
                        break;
                    }
                    for (int i = 0; i < videoSizes.size(); i++) {
                        if (size2.toString().equals(videoSizes.get(i).toString())) {
                            sendBytes(buildPacket("vsv".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "fps": // Set video fps
                if (!cameraController.hasVideoFpsValues()) {
                    break;
                }
                // The remaining list-backed settings follow the picture-size pattern, but compare
                // plain strings with equals instead of toString.
                List<String> fpsValues = cameraController.getVideoFpsValues();
                if (CommonUtils.CollectionUtils.isValidIndex(fpsValues, value)) {
                    String fpsValue = fpsValues.get(value);
                    if (com.google.a.a.d.a(fpsValue)) {
                        Log.e("CamPanelFrag", "Unknown video fps: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setVideoFps(fpsValue)) {
                            Log.e("CamPanelFrag", "Failed to set video fps");
                            result = false;
                        } else if ((option = findOption("camera_video_fps")) != null) {
                            option.value = fpsValue;
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 19, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown video fps is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    String fpsValue = cameraController.getVideoFps();
                    if (com.google.a.a.d.a(fpsValue)) {
                        break;
                    }
                    for (int i = 0; i < fpsValues.size(); i++) {
                        if (fpsValue.equals(fpsValues.get(i))) {
                            sendBytes(buildPacket("fps".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "vbr": // Set video bitrate
                if (!cameraController.hasVideoBitrates()) {
                    break;
                }
                List<String> bitrates = cameraController.getVideoBitrates();
                if (CommonUtils.CollectionUtils.isValidIndex(bitrates, value)) {
                    String bitrate = bitrates.get(value);
                    if (com.google.a.a.d.a(bitrate)) {
                        Log.e("CamPanelFrag", "Unknown video bitrate: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setVideoBitrate(bitrate)) {
                            Log.e("CamPanelFrag", "Failed to set video bitrate");
                            result = false;
                        } else if ((option = findOption("camera_video_bitrate")) != null) {
                            option.value = bitrate;
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 20, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown video bitrate is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    String bitrate = cameraController.getVideoBitrate();
                    if (com.google.a.a.d.a(bitrate)) {
                        break;
                    }
                    for (int i = 0; i < bitrates.size(); i++) {
                        if (bitrate.equals(bitrates.get(i))) {
                            sendBytes(buildPacket("vbr".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "ads": // Set audio source
                if (!cameraController.hasAudioSources()) {
                    break;
                }
                List<String> audioSources = cameraController.getAudioSources();
                if (CommonUtils.CollectionUtils.isValidIndex(audioSources, value)) {
                    String audioSource = audioSources.get(value);
                    if (com.google.a.a.d.a(audioSource)) {
                        Log.e("CamPanelFrag", "Unknown audio source: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setAudioSource(audioSource)) {
                            Log.e("CamPanelFrag", "Failed to set audio source");
                            result = false;
                        } else if ((option = findOption("camera_audio_source")) != null) {
                            option.value = audioSource;
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 21, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown audio source is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    String audioSource = cameraController.getAudioSource();
                    if (com.google.a.a.d.a(audioSource)) {
                        break;
                    }
                    for (int i = 0; i < audioSources.size(); i++) {
                        if (audioSource.equals(audioSources.get(i))) {
                            sendBytes(buildPacket("ads".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "wbv": // White balance
                if (!cameraController.hasWhiteBalances()) {
                    break;
                }
                List<String> whiteBalances = cameraController.getWhiteBalances();
                if (CommonUtils.CollectionUtils.isValidIndex(whiteBalances, value)) {
                    String whiteBalance = whiteBalances.get(value);
                    if (com.google.a.a.d.a(whiteBalance)) {
                        Log.e("CamPanelFrag", "Unknown white balance: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setWhiteBalance(whiteBalance)) {
                            Log.e("CamPanelFrag", "Failed to set white balance");
                            result = false;
                        } else if ((option = findOption("camera_white_balance")) != null) {
                            option.value = whiteBalance;
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 22, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown white balance is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    String whiteBalance = cameraController.getWhiteBalance();
                    if (com.google.a.a.d.a(whiteBalance)) {
                        break;
                    }
                    for (int i = 0; i < whiteBalances.size(); i++) {
                        if (whiteBalance.equals(whiteBalances.get(i))) {
                            sendBytes(buildPacket("wbv".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "fcs": // Focus mode
                if (!cameraController.hasFocusModes()) {
                    break;
                }
                List<String> focusModes = cameraController.getFocusModes();
                if (CommonUtils.CollectionUtils.isValidIndex(focusModes, value)) {
                    String focusMode = focusModes.get(value);
                    if (com.google.a.a.d.a(focusMode)) {
                        Log.e("CamPanelFrag", "Unknown focus mode: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setFocusMode(focusMode)) {
                            Log.e("CamPanelFrag", "Failed to set focus mode");
                            result = false;
                        } else if ((option = findOption("camera_focus_mode")) != null) {
                            option.value = focusMode;
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 23, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown focus mode is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    String focusMode = cameraController.getFocusMode();
                    if (com.google.a.a.d.a(focusMode)) {
                        break;
                    }
                    for (int i = 0; i < focusModes.size(); i++) {
                        if (focusMode.equals(focusModes.get(i))) {
                            sendBytes(buildPacket("fcs".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "smv": // Scene mode
                if (!cameraController.hasSceneModes()) {
                    break;
                }
                List<String> sceneModes = cameraController.getSceneModes();
                if (CommonUtils.CollectionUtils.isValidIndex(sceneModes, value)) {
                    String sceneMode = sceneModes.get(value);
                    if (com.google.a.a.d.a(sceneMode)) {
                        Log.e("CamPanelFrag", "Unknown scene mode: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setSceneMode(sceneMode)) {
                            Log.e("CamPanelFrag", "Failed to set scene mode");
                            result = false;
                        } else if ((option = findOption("camera_scene_mode")) != null) {
                            option.value = sceneMode;
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 24, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown scene mode is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    String sceneMode = cameraController.getSceneMode();
                    if (com.google.a.a.d.a(sceneMode)) {
                        break;
                    }
                    for (int i = 0; i < sceneModes.size(); i++) {
                        if (sceneMode.equals(sceneModes.get(i))) {
                            sendBytes(buildPacket("smv".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "cev": // Set color effect
                if (!cameraController.hasColorEffects()) {
                    break;
                }
                List<String> colorEffects = cameraController.getColorEffects();
                if (CommonUtils.CollectionUtils.isValidIndex(colorEffects, value)) {
                    String colorEffect = colorEffects.get(value);
                    if (com.google.a.a.d.a(colorEffect)) {
                        Log.e("CamPanelFrag", "Unknown color effect: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setColorEffect(colorEffect)) {
                            Log.e("CamPanelFrag", "Failed to set color effect");
                            result = false;
                        } else if ((option = findOption("camera_color_effect")) != null) {
                            option.value = colorEffect;
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 25, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown color effect is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    String colorEffect = cameraController.getSceneMode();
                    if (com.google.a.a.d.a(colorEffect)) {
                        break;
                    }
                    for (int i = 0; i < colorEffects.size(); i++) {
                        if (colorEffect.equals(colorEffects.get(i))) {
                            sendBytes(buildPacket("cev".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "akit":
                // Once "asdr" has set audioSourceChanged, akit requests go unanswered until the
                // flag is cleared.
                if (!audioSourceChanged) {
                    String params = cameraController.buildParamString();
                    if (!com.google.a.a.d.a(params)) {
                        cmdServer.sendResponse(params.getBytes());
                    } else {
                        // When com.google.a.a.d.a(params) holds, sendResponse is called with null
                        // instead of bytes.
                        cmdServer.sendResponse(null);
                    }
                }
                break;

            case "asdr":
                audioSourceChanged = true;
                break;

            case "akdr":
                focusAvailable = true;
                break;

            case "afcs": // Auto-focus done
                // Remote-side events (auto-focus done, timer started, snap) only notify the UI
                // handler. They change nothing in cameraController here.
                uiHandler.sendMessage(uiHandler.obtainMessage(0, 11, -1));
                break;

            case "tmst": // Timer started
                uiHandler.sendMessage(uiHandler.obtainMessage(0, 12, 1));
                break;

            case "snap": // Capture
                uiHandler.sendEmptyMessage(8);
                break;

            case "rdst": // Check available storage before recording
                // Recording starts only when getAvailableSpace2 reports more than 50000000. At
                // exactly that amount it is refused, a toast is shown, and "rdfd" is sent back to
                // the remote instead.
                if (StorageUtils.getAvailableSpace2() <= 50000000L) {
                    // No storage
                    uiHandler.sendMessage(uiHandler.obtainMessage(3,
                            R.string.toast_not_enough_storage, 2000));
                    sendCommand("rdfd");
                } else {
                    // Recording start, pause, resume and stop (messages 4 to 7) go to
                    // cameraHandler, so they run on the camera thread.
                    this.cameraHandler.sendEmptyMessage(4);
                }
                break;

            case "rdps":
                this.cameraHandler.sendEmptyMessage(5);
                break;

            case "rdrs":
                this.cameraHandler.sendEmptyMessage(6);
                break;

            case "rdsp":
                this.cameraHandler.sendEmptyMessage(7);
                break;

            // Unknown commands are ignored, and no reply is sent.
            default:
                break;
        }
    }
}
