/*
 * Keeps the shutter's copy of the camera phone's settings. applySyncData parses the whole sync
 * string into the parameter map and pushes each value through the CameraParameters setters, then
 * marks the model synced until markPreviewStopped. The three shutter screen setters also save
 * their values to the app's preferences, which the constructor reads back. Every camera operation
 * is an empty override and the area setters report failure, so AutoExposureLock.onTap never starts
 * autofocus through this class.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.graphics.SurfaceTexture;
import android.location.Location;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;

/**
 * The shutter's model of the remote camera: the camera phone's settings as its sync string
 * (fillParams and buildParamString on that side, ";key=value;key=value;") delivers them, plus the
 * shutter's own screen settings. It drives no camera, so the camera operations do nothing here.
 */
public class RemoteCamera extends CameraParameters {

    /**
     * The camera phone's location state, 0 hidden, 1 searching, 2 gps, 3 network; from the sync
     * string's "location" and the "gps" command.
     */
    public int gpsState = 0;
    /**
     * 0 until a sync carries android-version.
     */
    private int remoteSdkVersion = 0;
    /**
     * Set by applySyncData on the data thread and read by the stream thread.
     */
    private volatile boolean synced = false;

    public RemoteCamera() {
        super();
        // Reads the saved shutter screen settings back in after the base constructor has run.
        loadShutterSettings();
    }

    /**
     * Replaces the remote settings with those of the sync string. A key the camera left out (an
     * empty list or an unset value) clears that setting here too.
     */
    public void applySyncData(String data) {
        // The map is emptied first, so a key the camera left out reads as null below and falls
        // back to the default or to false.
        clearParams();
        // Example: ";zoom=3;max-zoom=10;" splits into "", "zoom=3" and "max-zoom=10"; the empty
        // piece has no '=' and is skipped.
        for (String pair : data.split(";")) {
            int split = pair.indexOf('=');
            // A pair with an empty key is skipped; the value is everything after the first '=', so
            // it may itself contain '='.
            if (split > 0) {
                putParam(pair.substring(0, split), pair.substring(split + 1));
            }
        }

        // Absent numbers fall back to these defaults (camera-id -1, camera-state 1, the others 0);
        // a present value that is not an integer throws NumberFormatException, and this call then
        // never sets synced.
        gpsState = toInt("location", 0);
        remoteSdkVersion = toInt("android-version", 0);
        setCameraId(toInt("camera-id", -1));
        setCameraState(toInt("camera-state", 1));
        // Boolean.parseBoolean gives false for a missing key and for anything but "true", in any
        // letter case.
        setVideoMode(Boolean.parseBoolean(getParam("in-video-mode")));
        setFlashMode(toInt("flash-mode", 0));
        setFlashModes(toList("flash-mode-values"));
        setTimerMode(toInt("timer", 0));
        setExposureValue(toInt("exposure-compensation", 0));
        setMinExposure(toInt("min-exposure-compensation", 0));
        setMaxExposure(toInt("max-exposure-compensation", 0));
        setAutoExposureLockSupported(Boolean.parseBoolean(getParam("auto-exposure-lock-supported")));
        setAutoExposureLock(Boolean.parseBoolean(getParam("ae-lock")));
        setIsoValue(getParam("iso"));
        setIsoValues(toList("iso-values"));
        setFaceDetectionSupported(Boolean.parseBoolean(getParam("face-detection-supported")));
        setFaceDetection(Boolean.parseBoolean(getParam("face-detection")));
        setZoomValue(toInt("zoom", 0));
        setMaxZoom(toInt("max-zoom", 0));
        setZoomSupported(Boolean.parseBoolean(getParam("zoom-supported")));
        setRecordAudio(Boolean.parseBoolean(getParam("record-audio")));
        setVideoStabilized(Boolean.parseBoolean(getParam("video-stabilization")));
        setVideoStabilizationSupported(Boolean.parseBoolean(getParam("video-stabilization-support")));
        setVideoSnapshotSupported(Boolean.parseBoolean(getParam("video-snapshot-support")));
        setFocusBeforeSnap(Boolean.parseBoolean(getParam("focus-before-snap")));
        setSaveAsFlipped(Boolean.parseBoolean(getParam("save-as-flipped")));
        CameraSize size = toSize(getParam("picture-size"));
        setPictureSize(size.width, size.height);
        setPictureSizes(toSizeList("picture-size-values"));
        size = toSize(getParam("video-size"));
        setVideoSize(size.width, size.height);
        setVideoSizes(toSizeList("video-size-values"));
        setVideoRiskOptions(Boolean.parseBoolean(getParam("video-risk-options")));
        setVideoFps(getParam("video-fps"));
        setVideoFpsValues(toList("video-fps-values"));
        setVideoBitrate(getParam("video-bitrate"));
        setVideoBitrates(toList("video-bitrate-values"));
        setAudioSource(getParam("audio-source"));
        setAudioSources(toList("audio-source-values"));
        setWhiteBalance(getParam("white-balance"));
        setWhiteBalances(toList("white-balance-values"));
        setFocusMode(getParam("focus-mode"));
        setFocusModes(toList("focus-mode-values"));
        setAutoFocusSupported(Boolean.parseBoolean(getParam("auto-focus-supported")));
        setSceneMode(getParam("scene-mode"));
        setSceneModes(toList("scene-mode-values"));
        setColorEffect(getParam("color-effect"));
        setColorEffects(toList("color-effect-values"));

        // Set last, so isSynced turns true only after every setter above has run.
        synced = true;
    }

    /**
     * True from a sync until the camera reports its preview stopped ("svps").
     */
    public boolean isSynced() {
        return synced;
    }

    public void markPreviewStopped() {
        // isSynced stays false from here until the next applySyncData.
        synced = false;
    }

    /**
     * The "android-version" (SDK level) of the camera phone; 0 before the first sync.
     */
    public int getRemoteSdkVersion() {
        return remoteSdkVersion;
    }

    /**
     * The position of a focus mode in the order the camera side lists the modes it knows, counted
     * from 1: auto 1, infinity 2, macro 3, fixed 4, edof 5, continuous-picture 6, continuous-video
     * 7. Any other mode gives 0.
     */
    public int getFocusModeIndex(String mode) {
        // indexOf gives -1 for an unknown mode or for null, which the + 1 turns into 0.
        return Arrays.asList("auto", "infinity", "macro", "fixed", "edof", "continuous-picture",
                "continuous-video").indexOf(mode) + 1;
    }

    /**
     * Frames arrive already turned upright by the camera phone, so the only turn left is the
     * user's rotation fix (the shutter screen offset).
     */
    @Override
    public int getSensorOrientation() {
        return getShutterScreenOffset();
    }

    // The shutter's screen settings are kept under the keys loadShutterSettings reads.
    @Override
    public void setShutterScreenGrid(boolean on) {
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background; the value is saved before the base setter stores it.
        BtCamApp.getPreferences().edit().putBoolean("shutter_screen_grid", on).apply();
        super.setShutterScreenGrid(on);
    }

    @Override
    public void setShutterLockedDegree(int degree) {
        BtCamApp.getPreferences().edit().putInt("shutter_screen_locked_degree", degree).apply();
        super.setShutterLockedDegree(degree);
    }

    @Override
    public void setShutterScreenOffset(int offset) {
        BtCamApp.getPreferences().edit().putInt("shutter_screen_screen_offset", offset).apply();
        super.setShutterScreenOffset(offset);
    }

    private int toInt(String key, int defaultValue) {
        String value = getParam(key);
        // Integer.parseInt accepts a sign, so "-2" for exposure-compensation parses as -2.
        return value != null ? Integer.parseInt(value) : defaultValue;
    }

    private List<String> toList(String key) {
        String value = getParam(key);
        // Wrapped in an ArrayList so callers get a list they can change; "auto,macro" gives [auto,
        // macro], and an empty value gives a list holding one empty string.
        return value != null ? new ArrayList<>(Arrays.asList(value.split(","))) : null;
    }

    // "1920x1080"; an absent size is 0x0, as the camera side sends an unset one.
    private CameraSize toSize(String value) {
        if (value == null) {
            return new CameraSize();
        }
        // Splits at 'x': "1920x1080" gives width 1920 and height 1080.
        String[] parts = value.split("x");
        return new CameraSize(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
    }

    private List<CameraSize> toSizeList(String key) {
        // An absent key gives null, not an empty list, just as toList does.
        List<String> values = toList(key);
        if (values == null) {
            return null;
        }
        List<CameraSize> sizes = new ArrayList<>();
        for (String value : values) {
            sizes.add(toSize(value));
        }
        return sizes;
    }

    // The remote camera is driven through commands, so these camera operations do nothing here.

    @Override
    public void setRecordingHint(boolean on) {
    }

    @Override
    public boolean setFocusAreas(List<CameraArea> areas) {
        // Returning false tells callers no area was applied; AutoExposureLock.onTap then shows
        // idle and schedules its reset instead of running autofocus.
        return false;
    }

    @Override
    public boolean setMeteringAreas(List<CameraArea> areas) {
        return false;
    }

    @Override
    public void cancelAutoFocus(int state) {
    }

    @Override
    public void autoFocus(int mode) {
    }

    @Override
    public void setRecorderCamera(MediaRecorder recorder) {
    }

    @Override
    public void takePicture(int rotation, int orientation, Location location) {
    }

    @Override
    public void smoothZoom(float value, boolean immediately) {
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
    }

    @Override
    public void startPreview() {
    }

    @Override
    public void stopPreview() {
    }

    @Override
    public void releaseCamera() {
    }

    @Override
    public void openCamera() {
    }

    @Override
    public void activateParameters() {
    }

    @Override
    public void reconnectCamera() {
    }

    @Override
    public void setDisplayOrientation(int degrees) {
    }

    @Override
    public void unlockForRecording() {
    }

    @Override
    public void enablePreviewCallback() {
    }

    @Override
    public void disablePreviewCallback() {
    }
}
