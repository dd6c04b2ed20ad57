/*
 * Holds the camera state and settings shared by concrete camera subclasses, which implement the
 * abstract hardware operations such as opening, previewing, focusing and capturing. Per-camera
 * values come from the app's SharedPreferences through loadCameraSettings. Those keys are built
 * from the camera id and, for flash and focus mode, a photo or video suffix. Subclasses fill in
 * the supported-value lists and capability flags through package-private setters, and
 * findClosestSize, getFpsRangeForPreview and getFpsRangeFor choose sizes and frame-rate ranges
 * from those lists. fillParams flattens the state into a string map that buildParamString
 * serializes as semicolon-separated key=value pairs, and saved-picture results reach the caller
 * through the CameraCallback given at construction.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.view.SurfaceHolder;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;

public abstract class CameraParameters {
    /**
     * Flat string view of the settings, rebuilt by fillParams. Only the "location" entry survives
     * a rebuild; putParam can add other entries between rebuilds, and the next fillParams drops
     * them.
     */
    private HashMap<String, String> params;
    /**
     * Starts at 1 in the constructor. This class only stores and reports the value; fillParams
     * publishes it as "camera-state".
     */
    private int cameraState;
    /**
     * Defaults to "iso" and can be replaced through setIsoKey. fillParams writes the ISO value
     * under the literal key "iso", not under this field.
     */
    private String isoKey;
    private int cameraCount;
    private int previewFormat;
    private int previewOrientation;
    private int burstCount;
    /**
     * Integer flash code: 0 off, 1 torch, 2 auto, 3 on, matching toFlashValue and toFlashName.
     */
    private int flashMode;
    private int exposureValue;
    private int zoomValue;
    private int timerMode;
    private boolean saveAsFlipped;
    private boolean focusBeforeSnap;
    private boolean meteringAreasSupported;
    private boolean autoFocusSupported;
    private boolean autoExposureLockSupported;
    private boolean awbLockSupported;
    private boolean shutterScreenGrid;
    private boolean focusAreasSupported;
    private boolean faceDetectionSupported;
    private boolean zoomSupported;
    private boolean videoSnapshotSupported;
    private boolean faceDetection;
    private boolean recordAudio;
    private boolean videoStabilized;
    private boolean videoRiskOptions;
    private String videoFps;
    private String videoBitrate;
    private String audioSource;
    private String whiteBalance;
    private String focusMode;
    private String sceneMode;
    private String isoSetting;
    private String colorEffect;
    /**
     * previewSize, pictureSize and videoSize are created once in the constructor and never
     * reassigned; every setter and loader writes their width and height in place.
     */
    private CameraSize previewSize;
    private CameraSize pictureSize;
    private CameraSize videoSize;
    /**
     * Mutated in place by setFpsRange and never replaced.
     */
    private FpsRange fpsRange;
    private boolean inVideoMode;
    private boolean aeLock;
    private boolean awbLockEnabled;
    private int minExposure;
    private int maxExposure;
    private int maxZoom;
    /**
     * -1 means no camera id is known yet. The callback constructor restores it from the
     * "camera_current_id" preference, and setCameraId changes it without touching preferences.
     */
    private int cameraId;
    private int screenBrightness;
    /**
     * -1 is the sentinel for no locked degree, which hasShutterLockedDegree tests.
     * loadShutterSettings uses it as the preference default.
     */
    private int shutterLockedDegree;
    private int shutterScreenOffset;
    private List<String> flashModes;
    private List<String> isoValues;
    private List<CameraSize> pictureSizes;
    private List<CameraSize> previewSizes;
    private List<CameraSize> videoSizes;
    /**
     * Each entry is read as {min, max} at indices 0 and 1 by getFpsRangeForPreview and
     * getFpsRangeFor.
     */
    private List<int[]> fpsRanges;
    private List<String> videoFpsValues;
    private List<String> videoBitrates;
    private List<String> audioSources;
    private List<String> whiteBalances;
    private List<String> focusModes;
    private List<String> sceneModes;
    private List<String> colorEffects;
    private List<Integer> zoomRatios;
    private boolean videoStabilizationSupported;
    private List<Integer> faceDetectionModes;
    private boolean continuousFocusSupported;
    /**
     * Stored and returned as the same object, so callers share it with this class. Being a
     * TreeMap, its keys iterate in ascending order.
     */
    private TreeMap<Integer, Integer> videoQualityMap;
    /**
     * Set only by the one-argument constructor. It is null after the no-argument constructor, and
     * saverListener then cannot deliver anything.
     */
    CameraCallback callback;
    /**
     * Created only by the one-argument constructor. resetZoom calls quit on it, so it must exist
     * before resetZoom runs.
     */
    TaskHandler saverThread;

    /**
     * The message is resolved from a string resource id through BtCamApp.getInstance() at
     * construction, so the application instance must already exist. The raw id is kept for
     * getMessageId.
     */
    public static class CameraException extends RuntimeException {
        private int messageId;

        CameraException(int messageId) {
            super(BtCamApp.getInstance().getString(messageId));
            this.messageId = messageId;
        }

        public int getMessageId() {
            return messageId;
        }
    }

    /**
     * Passes a saved picture's Uri to the callback. A null Uri is dropped, so the callback hears
     * nothing for that save.
     */
    TaskHandler.OnSavedListener saverListener = new TaskHandler.OnSavedListener() {

        @Override
        public void onSaved(Uri uri) {
            if (uri != null) {
                callback.onPictureSaved(uri);
            }

        }

    };

    /**
     * Width and height are mutable, and pictureSize, videoSize and previewSize are updated in
     * place. A reference returned by getPictureSize therefore reflects later changes.
     */
    public static class CameraSize {
        public int width;
        public int height;

        CameraSize() {
            width = height = 0;
        }

        CameraSize(int w, int h) {
            width = w;
            height = h;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CameraSize)) {
                return false;
            }

            CameraSize otherSize = (CameraSize) other;
            return width == otherSize.width && height == otherSize.height;
        }

        @Override
        public String toString() {
            return width + "x" + height;
        }
    }

    /**
     * toString gives, for example, "[15, 30]". Like CameraSize, equals compares both fields.
     */
    public static class FpsRange {
        public int min;
        public int max;

        FpsRange() {
            min = max = 0;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof FpsRange)) {
                return false;
            }

            FpsRange otherRange = (FpsRange) other;
            return min == otherRange.min && max == otherRange.max;
        }

        @Override
        public String toString() {
            return "[" + min + ", " + max + "]";
        }
    }

    /**
     * Region and weight handed to setFocusAreas and setMeteringAreas. The Rect reference is stored
     * as given.
     */
    public static class CameraArea {

        public Rect bounds;
        public int weight;

        CameraArea(Rect rect, int s) {
            bounds = rect;
            weight = s;
        }
    }

    /**
     * A non-static inner class, so each instance needs an enclosing CameraParameters. The
     * constructor is package-private, so faces are built inside this package and delivered through
     * onFaceDetection.
     */
    public class DetectedFace {

        public Rect bounds;
        public int score;

        DetectedFace(Rect rect, int s) {
            bounds = rect;
            score = s;
        }
    }

    /**
     * Of these methods, the code here calls only onPictureSaved, through saverListener. The rest
     * are left to the subclasses.
     */
    public interface CameraCallback {
        void onZoomChange(int zoomValue, boolean stopped);

        void onPictureSaved(Uri uri);

        void onAutoFocus(boolean success);

        void onPreviewFrame(byte[] data);

        void onFaceDetection(DetectedFace[] faces);

        void onPreviewStopped();

        void onCameraReleased();

        void onPreviewStarted();

        void onPictureCaptured(boolean success);

        void onShutter();

        void onCameraStateChanged(int state);
    }



    /**
     * Leaves callback and saverThread null, cameraId at -1 and every supported-value list null, so
     * each has... check reports false until a subclass sets the list. Preview format starts as
     * NV21 and audio recording starts enabled.
     */
    public CameraParameters() {
        params = new HashMap<String, String>();
        previewSize = new CameraSize();
        previewFormat = ImageFormat.NV21;
        previewOrientation = 0;
        burstCount = 0;
        flashMode = 0;
        exposureValue = 0;
        zoomValue = 0;
        timerMode = 0;
        cameraCount = 0;
        pictureSize = new CameraSize();
        videoSize = new CameraSize();
        fpsRange = new FpsRange();
        screenBrightness = 0;
        inVideoMode = false;
        aeLock = false;
        awbLockEnabled = false;
        minExposure = 0;
        maxExposure = 0;
        maxZoom = 0;
        cameraId = -1;
        flashModes = null;
        isoValues = null;
        pictureSizes = null;
        previewSizes = null;
        videoSizes = null;
        fpsRanges = null;
        videoFpsValues = null;
        videoBitrates = null;
        audioSources = null;
        whiteBalances = null;
        focusModes = null;
        sceneModes = null;
        colorEffects = null;
        zoomRatios = null;
        faceDetectionModes = null;
        videoQualityMap = null;
        faceDetection = false;
        recordAudio = true;
        videoStabilized = false;
        cameraState = 1;
        isoKey = "iso";
    }

    /**
     * Runs the default constructor first, then restores the last camera id from preferences.
     * Settings for that id are loaded only when loadCameraSettings is called.
     */
    public CameraParameters(CameraCallback cameraCallback) {
        this();

        callback = cameraCallback;
        saverThread = new TaskHandler("PictureSaverThread");
        SharedPreferences settings = BtCamApp.getPreferences();
        cameraId = settings.getInt("camera_current_id", -1);
    }



    public int getCameraId() {
        return cameraId;
    }

    /**
     * Private; its only caller is getClosestPictureSize.
     */
    private List<CameraSize> getPreviewSizes() {
        return previewSizes;
    }

    public String getParam(String key) {
        return params.get(key);
    }

    public boolean isFocusAreasSupported() {
        return focusAreasSupported;
    }

    public boolean isContinuousFocusSupported() {
        return continuousFocusSupported;
    }

    public CameraSize getPictureSize() {
        return pictureSize;
    }

    public String getVideoFps() {
        return videoFps;
    }

    public String getVideoBitrate() {
        return videoBitrate;
    }

    public String getAudioSource() {
        return audioSource;
    }

    public boolean isRecordAudio() {
        return recordAudio;
    }

    public String getFocusMode() {
        return focusMode;
    }

    public String getSceneMode() {
        return sceneMode;
    }



    public boolean isVideoStabilized() {
        return videoStabilized;
    }

    public String getColorEffect() {
        return colorEffect;
    }

    public int getZoomValue() {
        return zoomValue;
    }

    public boolean isSaveAsFlipped() {
        return saveAsFlipped;
    }

    public boolean isFocusBeforeSnap() {
        return focusBeforeSnap;
    }

    public int getScreenBrightness() {
        return screenBrightness;
    }

    public boolean isAeLock() {
        return aeLock;
    }

    public boolean isFaceDetection() {
        return faceDetection;
    }

    public int getCameraState() {
        return cameraState;
    }

    public boolean isShutterScreenGrid() {
        return shutterScreenGrid;
    }

    public int getShutterLockedDegree() {
        return shutterLockedDegree;
    }

    /**
     * True for any stored degree, including 0. Only -1 counts as unlocked.
     */
    public boolean hasShutterLockedDegree() {
        return shutterLockedDegree != -1;
    }

    public int getShutterScreenOffset() {
        return shutterScreenOffset;
    }

    String getIsoKey() {
        return isoKey;
    }

    public int getMaxExposure() {
        return maxExposure;
    }

    public int getMinExposure() {
        return minExposure;
    }

    /**
     * Both bounds must be non-zero. For example, min -6 and max 6 gives true, while min -2 and max
     * 0 gives false. Both are 0 until setMinExposure and setMaxExposure run.
     */
    public boolean hasExposureRange() {
        return minExposure != 0 && maxExposure != 0;
    }

    public List<String> getFlashModes() {
        return flashModes;
    }

    /**
     * Needs more than one entry, so a single-mode list counts as no choice. The other has... list
     * checks below follow the same rule except hasColorEffects.
     */
    public boolean hasMultipleFlashModes() {
        return flashModes != null && flashModes.size() > 1;
    }

    public List<CameraSize> getVideoSizes() {
        return videoSizes;
    }

    /**
     * Picks a preview size whose aspect ratio matches the current video size in video mode, or the
     * picture size otherwise. While that size is 0x0 the ratio is 0/0.0, which is NaN, so
     * findClosestSize ignores the ratio and matches on height alone.
     */
    public CameraSize getClosestPictureSize(int maxWidth, int maxHeight) {
        CameraSize sizeForComparison = inVideoMode ? videoSize : pictureSize;
        double pictureRatio = sizeForComparison.width / (double) sizeForComparison.height;
        return findClosestSize(getPreviewSizes(), pictureRatio, maxWidth, maxHeight);
    }

    // Prefers sizes within 0.05 of the ratio, then the one whose height is nearest the smaller target dimension
    CameraSize findClosestSize(List<CameraSize> sizes, double ratio, int maxWidth, int maxHeight) {
        CameraSize optimalSize = null;

        // When the list has no entries, both passes are skipped and the method returns a new
        // maxWidth x maxHeight size, so the result is never null.
        if (!CommonUtils.CollectionUtils.isEmpty(sizes)) {
            // The smaller of the two targets is compared with each candidate's height; for
            // example, 1080x1920 and 1920x1080 both give 1080. If either target is zero or
            // negative, the minimum is too, and maxHeight is used instead, so 0 and 1080 give
            // 1080.
            int targetHeight = Math.min(maxWidth, maxHeight);
            if (targetHeight <= 0) {
                targetHeight = maxHeight;
            }

            StringBuilder sizeBuilder = new StringBuilder();

            double minDiff = Double.MAX_VALUE;
            for (CameraSize size : sizes) {
                double aspectRatio = size.width / (double) size.height;
                sizeBuilder.append(size.width).append("/").append(size.height).append("=").append(String.valueOf(aspectRatio)).append(", ");

                // First pass: only sizes within 0.05 of the ratio compete, the nearest height
                // wins, and ties keep the earlier entry. Example: ratio 1.777 and target 1080 over
                // 1280x720, 1440x1080 and 1920x1080 skips 1440x1080 (1.333) and picks 1920x1080
                // with a difference of 0.
                if (Math.abs(aspectRatio - ratio) <= 0.05) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }

            // Second pass, reached when no size matched the ratio: the ratio is ignored and the
            // nearest height wins. A NaN or infinite ratio fails every <= 0.05 test, so it always
            // lands here.
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (CameraSize size : sizes) {
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
        }

        return optimalSize != null ? optimalSize : new CameraSize(maxWidth, maxHeight);
    }

    /**
     * These shutter-screen keys are global and do not carry the camera id or the mode suffix.
     */
    void loadShutterSettings() {
        SharedPreferences settings = BtCamApp.getPreferences();
        shutterScreenGrid = settings.getBoolean("shutter_screen_grid", false);
        shutterLockedDegree = settings.getInt("shutter_screen_locked_degree", -1);
        shutterScreenOffset = settings.getInt("shutter_screen_screen_offset", 0);
    }

    /**
     * Call setVideoMode first, because the flash and focus keys carry getModeSuffix; camera 1 in
     * video mode reads "camera_flash_mode1_video". Screen brightness and the video risk flag are
     * global, and every other key ends with the camera id. The method only reads preferences and
     * does not change cameraId.
     */
    void loadCameraSettings(int newCameraId) {
        SharedPreferences settings = BtCamApp.getPreferences();

        flashMode = settings.getInt("camera_flash_mode" + newCameraId + getModeSuffix(), 0);
        timerMode = settings.getInt("camera_timer_mode" + newCameraId, 0);
        exposureValue = settings.getInt("camera_exposure_value" + newCameraId, 0);
        isoSetting = settings.getString("camera_iso_value" + newCameraId, null);
        faceDetection = settings.getBoolean("camera_face_detection" + newCameraId, false);
        screenBrightness = settings.getInt("camera_screen_brightness", 0);
        zoomValue = settings.getInt("camera_zoom_value" + newCameraId, 0);
        focusBeforeSnap = settings.getBoolean("camera_focus_before_snap" + newCameraId, true);
        saveAsFlipped = settings.getBoolean("camera_save_as_flipped" + newCameraId, true);
        recordAudio = settings.getBoolean("camera_record_audio" + newCameraId, true);
        videoStabilized = settings.getBoolean("camera_video_stabilization" + newCameraId, false);
        videoRiskOptions = settings.getBoolean("enable_video_risk_options", false);

        // Sizes are stored as "width,height". The default "0,0" leaves a 0x0 size for
        // updateDefaultSizes to fill. A value without a comma throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] parts = settings.getString("camera_picture_size" + newCameraId, "0,0").split(",");
        // Writing into the existing objects keeps references returned earlier by getPictureSize
        // and getVideoSize current.
        pictureSize.width = Integer.parseInt(parts[0]);
        pictureSize.height = Integer.parseInt(parts[1]);
        String[] videoParts = settings.getString("camera_video_size" + newCameraId, "0,0").split(",");
        videoSize.width = Integer.parseInt(videoParts[0]);
        videoSize.height = Integer.parseInt(videoParts[1]);

        videoFps = settings.getString("camera_video_fps" + newCameraId, null);
        videoBitrate = settings.getString("camera_video_bitrate" + newCameraId, null);
        audioSource = settings.getString("camera_audio_source" + newCameraId, null);

        whiteBalance = settings.getString("camera_white_balance" + newCameraId, null);
        focusMode = settings.getString("camera_focus_mode" + newCameraId + getModeSuffix(), null);
        sceneMode = settings.getString("camera_scene_mode" + newCameraId, null);
        colorEffect = settings.getString("camera_color_effect" + newCameraId, null);
    }

    public abstract void setRecordingHint(boolean on);

    void setMeteringAreasSupported(boolean support) {
        meteringAreasSupported = support;
    }

    public boolean isMeteringAreasSupported() {
        return meteringAreasSupported;
    }

    /**
     * Stores the value without checking it against whiteBalances and returns true. The other
     * string setters behave the same way; isValueSupported is the helper for such a check.
     */
    public boolean setWhiteBalance(String value) {
        whiteBalance = value;
        return true;
    }

    void setAutoFocusSupported(boolean support) {
        autoFocusSupported = support;
    }

    /**
     * A null list counts as unsupported. Matching uses indexOf, and therefore equals, so case and
     * spelling must match exactly.
     */
    boolean isValueSupported(String value, List<String> values) {
        return values != null && values.indexOf(value) >= 0;
    }

    public boolean setFocusMode(String mode) {
        focusMode = mode;
        return true;
    }

    public abstract boolean setFocusAreas(List<CameraArea> areas);

    public abstract int getSensorOrientation();

    public abstract boolean setMeteringAreas(List<CameraArea> areas);

    public abstract void cancelAutoFocus(int state);



    public abstract void autoFocus(int mode);

    public abstract void setRecorderCamera(MediaRecorder recorder);

    void setAutoExposureLockSupported(boolean support) {
        autoExposureLockSupported = support;
    }

    public boolean isAutoExposureLockSupported() {
        return autoExposureLockSupported;
    }

    /**
     * Records the requested lock and returns true without checking isAutoExposureLockSupported.
     */
    public boolean setAutoExposureLock(boolean lock) {
        aeLock = lock;
        return true;
    }

    public abstract void takePicture(int rotation, int orientation, Location location);

    public void setCameraState(int state) {
        cameraState = state;
    }

    public boolean setSceneMode(String value) {
        sceneMode = value;
        return true;
    }

    void setAwbLockSupported(boolean support) {
        awbLockSupported = support;
    }

    public boolean isAwbLockSupported() {
        return awbLockSupported;
    }

    void setFaceDetectionSupported(boolean support) {
        faceDetectionSupported = support;
    }

    public boolean isFaceDetectionSupported() {
        return faceDetectionSupported;
    }

    void setMaxZoom(int max) {
        maxZoom = max;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    public abstract void smoothZoom(float value, boolean immediately);

    void setZoomSupported(boolean support) {
        zoomSupported = support;
    }

    public List<Integer> getZoomRatios() {
        return zoomRatios;
    }

    public boolean isZoomSupported() {
        return zoomSupported;
    }

    /**
     * Quits saverThread, then writes 0 to the stored zoom preference for the current camera. The
     * in-memory zoomValue is left as it is.
     */
    public void resetZoom() {
        saverThread.quit();
        resetZoomValue(getCameraId());
    }


    public abstract void setPreviewDisplay(SurfaceHolder holder);

    public abstract void setPreviewTexture(SurfaceTexture surfaceTexture);

    /**
     * Sums the two angles, reduces modulo 360 and subtracts the result from 360. For example, 90
     * and 90 give 180, 90 and 0 give 270, and 0 and 0 give 360, which the final modulo turns into
     * 0.
     */
    public int getRotation(int degrees, int degOrientation) {
        return Math.abs(((degrees + degOrientation) % 360) - 360) % 360;
    }

    /**
     * Appended to preference keys so that photo and video modes keep separate flash and focus
     * settings, for example "camera_focus_mode0_camera".
     */
    String getModeSuffix() {
        return inVideoMode ? "_video" : "_camera";
    }

    public abstract void startPreview();

    public abstract void stopPreview();

    public abstract void releaseCamera();



    public boolean hasVideoSizes() {
        return videoSizes != null && videoSizes.size() > 1;
    }

    public List<String> getIsoValues() {
        return isoValues;
    }

    public boolean hasIsoValues() {
        return isoValues != null && isoValues.size() > 1;
    }

    public List<CameraSize> getPictureSizes() {
        return pictureSizes;
    }

    public boolean hasPictureSizes() {
        return pictureSizes != null && pictureSizes.size() > 1;
    }

    /**
     * Returns the live map set by setVideoQualityMap, which is null until a subclass sets it.
     */
    public TreeMap<Integer, Integer> getVideoQualityMap() {
        return videoQualityMap;
    }

    void setVideoQualityMap(TreeMap<Integer, Integer> qualityMap) {
        videoQualityMap = qualityMap;
    }

    public List<String> getVideoFpsValues() {
        return videoFpsValues;
    }

    public boolean hasVideoFpsValues() {
        return videoFpsValues != null && videoFpsValues.size() > 1;
    }

    public List<String> getVideoBitrates() {
        return videoBitrates;
    }

    public boolean hasVideoBitrates() {
        return videoBitrates != null && videoBitrates.size() > 1;
    }

    public List<String> getAudioSources() {
        return audioSources;
    }

    public boolean hasAudioSources() {
        return audioSources != null && audioSources.size() > 1;
    }

    public List<Integer> getFaceDetectionModes() {
        return faceDetectionModes;
    }

    // Rebuilds the key/value parameter map from the current settings, keeping only the location entry
    void fillParams() {
        // Read before clearParams so that the location survives the rebuild; every other entry,
        // including ones added through putParam, is dropped.
        String location = getParam("location");
        clearParams();
        if (location != null) {
            putParam("location", location);
        }

        // Numbers and booleans are always written through string concatenation, giving values such
        // as "0" or "true". String settings are written only when non-null and non-empty, so an
        // unset focus mode leaves no "focus-mode" key at all.
        putParam("android-version", "" + Build.VERSION.SDK_INT);
        putParam("camera-state", "" + getCameraState());
        putParam("in-video-mode", "" + isInVideoMode());
        putParam("flash-mode", "" + getFlashMode());
        // Each supported list is joined with commas only between items and no spaces, so [off,
        // torch, auto] becomes "off,torch,auto". The same pattern repeats for every list below.
        String flashValues = null;
        if (!CommonUtils.CollectionUtils.isEmpty(flashModes)) {
            StringBuilder flashBuilder = new StringBuilder();
            for (int i = 0; i < flashModes.size(); i++) {
                flashBuilder.append(flashModes.get(i));
                if (i < flashModes.size() - 1) {
                    flashBuilder.append(",");
                }
            }
            flashValues = flashBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(flashValues)) {
            putParam("flash-mode-values", flashValues);
        }
        putParam("timer", "" + getTimerMode());
        putParam("exposure-compensation", "" + getExposureValue());
        putParam("min-exposure-compensation", "" + getMinExposure());
        putParam("max-exposure-compensation", "" + getMaxExposure());
        putParam("auto-exposure-lock-supported", "" + isAutoExposureLockSupported());
        putParam("ae-lock", "" + isAeLock());
        // getIsoValue returns isoSetting, which comes from loadCameraSettings or setIsoValue.
        if (!Strings.isNullOrEmpty(getIsoValue())) {
            putParam("iso", getIsoValue());
        }
        String isoValuesStr = null;
        if (!CommonUtils.CollectionUtils.isEmpty(isoValues)) {
            StringBuilder isoValuesBuilder = new StringBuilder();
            for (int i = 0; i < isoValues.size(); i++) {
                isoValuesBuilder.append(isoValues.get(i));
                if (i < isoValues.size() - 1) {
                    isoValuesBuilder.append(",");
                }
            }
            isoValuesStr = isoValuesBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(isoValuesStr)) {
            putParam("iso-values", isoValuesStr);
        }
        putParam("face-detection-supported", "" + isFaceDetectionSupported());
        putParam("face-detection", "" + isFaceDetection());
        putParam("zoom", "" + getZoomValue());
        putParam("max-zoom", "" + getMaxZoom());
        putParam("zoom-supported", "" + isZoomSupported());
        putParam("record-audio", "" + isRecordAudio());
        putParam("video-stabilization", "" + isVideoStabilized());
        putParam("video-stabilization-support", "" + isVideoStabilizationSupported());
        putParam("video-snapshot-support", "" + isVideoSnapshotSupported());
        putParam("focus-before-snap", "" + isFocusBeforeSnap());
        putParam("save-as-flipped", "" + isSaveAsFlipped());
        // CameraSize.toString always yields "WxH", so picture-size and video-size are always present,
        // as "0x0" while unset.
        if (!Strings.isNullOrEmpty(getPictureSize().toString())) {
            putParam("picture-size", getPictureSize().toString());
        }
        String pictureSizeValues = null;
        if (!CommonUtils.CollectionUtils.isEmpty(pictureSizes)) {
            StringBuilder pictureSizeBuilder = new StringBuilder();
            for (int i = 0; i < pictureSizes.size(); i++) {
                // Each entry goes through CameraSize.toString, so a list of 1920x1080 and 1280x720
                // becomes "1920x1080,1280x720".
                pictureSizeBuilder.append(pictureSizes.get(i).toString());
                if (i < pictureSizes.size() - 1) {
                    pictureSizeBuilder.append(",");
                }
            }
            pictureSizeValues = pictureSizeBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(pictureSizeValues)) {
            putParam("picture-size-values", pictureSizeValues);
        }
        if (!Strings.isNullOrEmpty(getVideoSize().toString())) {
            putParam("video-size", getVideoSize().toString());
        }
        String videoSizeValues = null;
        if (!CommonUtils.CollectionUtils.isEmpty(videoSizes)) {
            StringBuilder videoSizeBuilder = new StringBuilder();
            for (int i = 0; i < videoSizes.size(); i++) {
                videoSizeBuilder.append(videoSizes.get(i).toString());
                if (i < videoSizes.size() - 1) {
                    videoSizeBuilder.append(",");
                }
            }
            videoSizeValues = videoSizeBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(videoSizeValues)) {
            putParam("video-size-values", videoSizeValues);
        }
        // Always written, using the value from loadCameraSettings or setVideoRiskOptions.
        putParam("video-risk-options", "" + isVideoRiskOptions());
        if (!Strings.isNullOrEmpty(getVideoFps())) {
            putParam("video-fps", getVideoFps());
        }
        String videoFpsValuesStr = null;
        if (!CommonUtils.CollectionUtils.isEmpty(videoFpsValues)) {
            StringBuilder videoFpsValuesBuilder = new StringBuilder();
            for (int i = 0; i < videoFpsValues.size(); i++) {
                videoFpsValuesBuilder.append(videoFpsValues.get(i));
                if (i < videoFpsValues.size() - 1) {
                    videoFpsValuesBuilder.append(",");
                }
            }
            videoFpsValuesStr = videoFpsValuesBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(videoFpsValuesStr)) {
            putParam("video-fps-values", videoFpsValuesStr);
        }
        if (!Strings.isNullOrEmpty(getVideoBitrate())) {
            putParam("video-bitrate", getVideoBitrate());
        }
        String videoBitrateValuesStr = null;
        if (!CommonUtils.CollectionUtils.isEmpty(videoBitrates)) {
            StringBuilder videoBitrateValuesBuilder = new StringBuilder();
            for (int i = 0; i < videoBitrates.size(); i++) {
                videoBitrateValuesBuilder.append(videoBitrates.get(i));
                if (i < videoBitrates.size() - 1) {
                    videoBitrateValuesBuilder.append(",");
                }
            }
            videoBitrateValuesStr = videoBitrateValuesBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(videoBitrateValuesStr)) {
            putParam("video-bitrate-values", videoBitrateValuesStr);
        }
        if (!Strings.isNullOrEmpty(getAudioSource())) {
            putParam("audio-source", getAudioSource());
        }
        String audioSourceValuesStr = null;
        if (!CommonUtils.CollectionUtils.isEmpty(audioSources)) {
            StringBuilder audioSourceValuesBuilder = new StringBuilder();
            for (int i = 0; i < audioSources.size(); i++) {
                audioSourceValuesBuilder.append(audioSources.get(i));
                if (i < audioSources.size() - 1) {
                    audioSourceValuesBuilder.append(",");
                }
            }
            audioSourceValuesStr = audioSourceValuesBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(audioSourceValuesStr)) {
            putParam("audio-source-values", audioSourceValuesStr);
        }
        if (!Strings.isNullOrEmpty(getWhiteBalance())) {
            putParam("white-balance", getWhiteBalance());
        }
        String whiteBalanceValuesStr = null;
        if (!CommonUtils.CollectionUtils.isEmpty(whiteBalances)) {
            StringBuilder whiteBalanceValuesBuilder = new StringBuilder();
            for (int i = 0; i < whiteBalances.size(); i++) {
                whiteBalanceValuesBuilder.append(whiteBalances.get(i));
                if (i < whiteBalances.size() - 1) {
                    whiteBalanceValuesBuilder.append(",");
                }
            }
            whiteBalanceValuesStr = whiteBalanceValuesBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(whiteBalanceValuesStr)) {
            putParam("white-balance-values", whiteBalanceValuesStr);
        }
        if (!Strings.isNullOrEmpty(getFocusMode())) {
            putParam("focus-mode", getFocusMode());
        }
        String focusModeValuesStr = null;
        if (!CommonUtils.CollectionUtils.isEmpty(focusModes)) {
            StringBuilder focusModeValuesBuilder = new StringBuilder();
            for (int i = 0; i < focusModes.size(); i++) {
                focusModeValuesBuilder.append(focusModes.get(i));
                if (i < focusModes.size() - 1) {
                    focusModeValuesBuilder.append(",");
                }
            }
            focusModeValuesStr = focusModeValuesBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(focusModeValuesStr)) {
            putParam("focus-mode-values", focusModeValuesStr);
        }
        // Written for both supported and unsupported cameras, since only the boolean value
        // changes.
        putParam("auto-focus-supported", "" + isAutoFocusSupported());
        if (!Strings.isNullOrEmpty(getSceneMode())) {
            putParam("scene-mode", getSceneMode());
        }
        String sceneModeValuesStr = null;
        if (!CommonUtils.CollectionUtils.isEmpty(sceneModes)) {
            StringBuilder sceneModeValuesBuilder = new StringBuilder();
            for (int i = 0; i < sceneModes.size(); i++) {
                sceneModeValuesBuilder.append(sceneModes.get(i));
                if (i < sceneModes.size() - 1) {
                    sceneModeValuesBuilder.append(",");
                }
            }
            sceneModeValuesStr = sceneModeValuesBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(sceneModeValuesStr)) {
            putParam("scene-mode-values", sceneModeValuesStr);
        }
        if (!Strings.isNullOrEmpty(getColorEffect())) {
            putParam("color-effect", getColorEffect());
        }
        String colorEffectsValuesStr = null;
        if (!CommonUtils.CollectionUtils.isEmpty(colorEffects)) {
            StringBuilder colorEffectValuesBuilder = new StringBuilder();
            for (int i = 0; i < colorEffects.size(); i++) {
                colorEffectValuesBuilder.append(colorEffects.get(i));
                if (i < colorEffects.size() - 1) {
                    colorEffectValuesBuilder.append(",");
                }
            }
            colorEffectsValuesStr = colorEffectValuesBuilder.toString();
        }
        if (!Strings.isNullOrEmpty(colorEffectsValuesStr)) {
            putParam("color-effect-values", colorEffectsValuesStr);
        }
        // Written last, and shows -1 when no camera id is known. Insertion order has no effect on
        // the HashMap's iteration order.
        putParam("camera-id", "" + getCameraId());
    }

    public boolean isAutoFocusSupported() {
        return autoFocusSupported;
    }

    public List<String> getWhiteBalances() {
        return whiteBalances;
    }

    public boolean hasWhiteBalances() {
        return whiteBalances != null && whiteBalances.size() > 1;
    }

    public List<String> getFocusModeList() {
        return focusModes;
    }

    public boolean hasFocusModes() {
        return focusModes != null && focusModes.size() > 1;
    }

    public List<String> getSceneModes() {
        return sceneModes;
    }

    public boolean hasSceneModeList() {
        return sceneModes != null && sceneModes.size() > 1;
    }

    public List<String> getColorEffects() {
        return colorEffects;
    }

    public boolean isVideoStabilizationSupported() {
        return videoStabilizationSupported;
    }

    public boolean isVideoSnapshotSupported() {
        return videoSnapshotSupported;
    }

    /**
     * Unlike the other has... list checks, this one is true for a single entry.
     */
    public boolean hasColorEffects() {
        return colorEffects != null && colorEffects.size() > 0;
    }

    /**
     * Starts with ";" and follows each entry with ";", so two entries give ";zoom=0;camera-id=1;"
     * and an empty map gives ";". Entries follow HashMap iteration order, and keys and values are
     * appended verbatim.
     */
    public String buildParamString() {
        StringBuilder builder = new StringBuilder(";");
        for (Map.Entry<String, String> kv : params.entrySet()) {
            builder.append(kv.getKey()).append("=").append(kv.getValue()).append(";");
        }

        return builder.toString();
    }

    public void clearParams() {
        params.clear();
    }

    /**
     * Fills the picture and video sizes that are still unset. The preview's aspect ratio is the
     * target, so a preview of 1920x1080 favours 16:9 sizes near height 1080.
     */
    public void updateDefaultSizes(int previewWidth, int previewHeight) {
        double aspectRatio = previewWidth / (double) previewHeight;
        CameraSize prefSize;

        if (pictureSize.width <= 0 || pictureSize.height <= 0) {
            // Only a 0x0 or negative picture size is replaced, so a size loaded from preferences
            // is kept. If the supported list has no entries, findClosestSize returns previewWidth
            // x previewHeight, and that size is stored.
            prefSize = findClosestSize(getPictureSizes(), aspectRatio, previewWidth, previewHeight);
            if (prefSize != null) {
                if (pictureSize.width <= 0 || pictureSize.height <= 0) {
                    pictureSize.width = prefSize.width;
                    pictureSize.height = prefSize.height;
                    // Persisted in the "width,height" form that loadCameraSettings parses back,
                    // under the same per-camera key. apply updates the in-memory preferences at
                    // once and writes to disk in the background.
                    BtCamApp.getPreferences().edit().putString("camera_picture_size" + getCameraId(),
                            prefSize.width + "," + prefSize.height).apply();
                }
            }
        }

        if (videoSize.width <= 0 || videoSize.height <= 0) {
            // Same rule for video, using the video size list and the same preview aspect ratio.
            prefSize = findClosestSize(getVideoSizes(), aspectRatio, previewWidth, previewHeight);
            if (prefSize != null) {
                if (videoSize.width <= 0 || videoSize.height <= 0) {
                    videoSize.width = prefSize.width;
                    videoSize.height = prefSize.height;
                    BtCamApp.getPreferences().edit().putString("camera_video_size" + getCameraId(),
                            prefSize.width + "," + prefSize.height).apply();
                }
            }
        }
    }

    public abstract void openCamera();

    public abstract void activateParameters();

    public abstract void reconnectCamera();

    public void setVideoMode(boolean on) {
        inVideoMode = on;
    }

    public abstract void setDisplayOrientation(int degrees);

    /**
     * Asks PackageManager whether the device declares the camera system feature, independent of
     * any opened camera.
     */
    boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera");
    }

    boolean hasAutoFocus(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera.autofocus");
    }

    public boolean setIsoValue(String value) {
        isoSetting = value;
        return true;
    }

    public boolean setFaceDetection(boolean toggle) {
        faceDetection = toggle;
        return true;
    }

    public abstract void unlockForRecording();

    public void setPreviewOrientation(int orientation) {
        previewOrientation = orientation;
    }

    public int getPreviewOrientation() {
        return previewOrientation;
    }

    void setVideoFpsValues(List<String> values) {
        videoFpsValues = values;
    }

    public boolean setAwbLockEnabled(boolean locked) {
        awbLockEnabled = locked;
        return true;
    }

    void setIsoKey(String key) {
        isoKey = key;
    }

    void setVideoBitrates(List<String> bitrates) {
        videoBitrates = bitrates;
    }

    public boolean setPreviewFormat(int format) {
        previewFormat = format;
        return true;
    }

    public int getPreviewFormat() {
        return previewFormat;
    }

    /**
     * Takes the integer code from toFlashValue. The value is not checked against flashModes.
     */
    public boolean setFlashMode(int flash) {
        flashMode = flash;
        return true;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public abstract void enablePreviewCallback();

    public abstract void disablePreviewCallback();

    public void setTimerMode(int mode) {
        timerMode = mode;
    }

    public int getTimerMode() {
        return timerMode;
    }

    void setAudioSources(List<String> sources) {
        audioSources = sources;
    }

    public void setShutterScreenGrid(boolean on) {
        shutterScreenGrid = on;
    }

    void setFaceDetectionModes(List<Integer> modes) {
        faceDetectionModes = modes;
    }

    public void putParam(String key, String value) {
        params.put(key, value);
    }

    void setContinuousFocusSupported(boolean support) {
        continuousFocusSupported = support;
    }

    void setFocusAreasSupported(boolean support) {
        focusAreasSupported = support;
    }

    public boolean isInVideoMode() {
        return inVideoMode;
    }

    public boolean setExposureValue(int value) {
        exposureValue = value;
        return true;
    }

    public int getExposureValue() {
        return exposureValue;
    }

    /**
     * Only writes 0 to the stored zoom for the given camera. It does not change zoomValue, so a
     * caller that needs the live value reset must also call setZoomValue(0).
     */
    public void resetZoomValue(int newCameraId) {
        BtCamApp.getPreferences().edit().putInt("camera_zoom_value" + newCameraId, 0).apply();
    }

    void setWhiteBalances(List<String> whiteBalances) {
        this.whiteBalances = whiteBalances;
    }

    void setVideoStabilizationSupported(boolean support) {
        videoStabilizationSupported = support;
    }

    // Prefers ranges reaching 30 fps with the lowest minimum, otherwise the widest range
    public int[] getFpsRangeForPreview() {
        // Returns null when there are no ranges. Otherwise the result is a new two-element {min,
        // max} array.
        if (CommonUtils.CollectionUtils.isEmpty(fpsRanges)) {
            return null;
        }

        int optimalMax = -1;
        int optimalMin = -1;

        for (int[] range : fpsRanges) {
            int min = range[0];
            int max = range[1];

            // The first pass considers ranges whose max is at least 30000; among them the lowest
            // min wins, and the higher max breaks a tie. Example: [15000,30000], [7000,30000] and
            // [30000,30000] give [7000,30000].
            if (max >= 30000 && (optimalMin == -1 || min < optimalMin || min == optimalMin && max > optimalMax)) {
                optimalMax = max;
                optimalMin = min;
            }
        }

        // Reached when no range reaches 30000: the widest range wins, and the higher max breaks a
        // tie on width. Example: [15000,24000] and [10000,20000] have widths 9000 and 10000, so
        // [10000,20000] wins.
        if (optimalMin == -1) {
            int minDiff = -1;

            for (int[] range : fpsRanges) {
                int min = range[0];
                int max = range[1];
                int diff = max - min;

                if (minDiff == -1 || diff > minDiff || (diff == minDiff && max > optimalMax)) {
                    optimalMax = max;
                    optimalMin = min;
                    minDiff = diff;
                }
            }
        }

        return new int[] {optimalMin, optimalMax};
    }

    // Narrowest range containing fps, otherwise the nearest range (narrower one on a tie)
    public int[] getFpsRangeFor(int fps) {
        // Returns null when there are no ranges. fps is compared directly with the stored bounds,
        // so it must use the same units as fpsRanges.
        if (CommonUtils.CollectionUtils.isEmpty(fpsRanges)) {
            return null;
        }

        int optimalMin = -1;
        int minWidth = -1;
        int optimalMax = -1;

        for (int[] range : fpsRanges) {
            int min = range[0];
            int max = range[1];

            // Among ranges containing fps the narrowest wins, and an earlier entry keeps a tie
            // because the test is strict. Example: fps 30 over [15,30] and [30,30] gives [30,30]
            // with width 0.
            if (min <= fps && max >= fps) {
                int width = max - min;
                if (minWidth == -1 || width < minWidth) {
                    optimalMax = max;
                    minWidth = width;
                    optimalMin = min;
                }
            }
        }

        if (optimalMin == -1) {
            int minDistance = -1;
            int bestWidth = -1;

            for (int[] range : fpsRanges) {
                int min = range[0];
                int max = range[1];
                int width = max - min;
                int distance;
                // No range contains fps here, so each range lies wholly below or above it, and the
                // distance is the gap to the nearer end. Example: fps 60 over [15,30] and [24,24]
                // gives distances 30 and 36, so [15,30] wins.
                if (max < fps) {
                    distance = fps - max;
                } else {
                    distance = min - fps;
                }

                if (minDistance == -1 || distance < minDistance || (distance == minDistance && width < bestWidth)) {
                    optimalMax = max;
                    optimalMin = min;
                    bestWidth = width;
                    minDistance = distance;
                }
            }
        }

        return new int[] {optimalMin, optimalMax};
    }

    public int getCameraCount() {
        return cameraCount;
    }

    public void setCameraCount(int count) {
        cameraCount = count;
    }

    void setFocusModes(List<String> focusModes) {
        this.focusModes = focusModes;
    }

    /**
     * Stores the value as given and replaces the previous zoom rather than adding to it.
     */
    public boolean setZoomValue(int delta) {
        zoomValue = delta;
        return true;
    }

    /**
     * Null, empty and unrecognised names all map to 0, as does "off". Example: "red-eye" becomes
     * 0, which toFlashName turns back into "off".
     */
    public int toFlashValue(String s) {
        int flashValue = 0;
        if (!Strings.isNullOrEmpty(s)) {
            switch (s) {
                case "torch":
                    flashValue = 1;
                    break;
                case "auto":
                    flashValue = 2;
                    break;
                case "on":
                    flashValue = 3;
                    break;
            }
        }

        return flashValue;
    }

    /**
     * Codes outside 0 to 3 return null. For the four known codes this is the inverse of
     * toFlashValue.
     */
    public String toFlashName(int flashValue) {
        String name = null;
        switch (flashValue) {
            case 0:
                name = "off";
                break;
            case 1:
                name = "torch";
                break;
            case 2:
                name = "auto";
                break;
            case 3:
                name = "on";
                break;
        }

        return name;
    }

    void setFlashModes(List<String> modes) {
        flashModes = modes;
    }

    public void setVideoRiskOptions(boolean on) {
        videoRiskOptions = on;
    }

    public boolean isVideoRiskOptions() {
        return videoRiskOptions;
    }

    /**
     * Writes into the existing previewSize object, so any reference returned earlier by
     * getPreviewSize sees the change.
     */
    public boolean setPreviewSize(int width, int height) {
        previewSize.width = width;
        previewSize.height = height;
        return true;
    }

    public CameraSize getPreviewSize() {
        return previewSize;
    }

    public boolean setVideoFps(String fps) {
        videoFps = fps;
        return true;
    }

    void setPreviewSizes(List<CameraSize> sizes) {
        previewSizes = sizes;
    }

    public void setRecordAudio(boolean on) {
        recordAudio = on;
    }

    public boolean setVideoSize(int width, int height) {
        videoSize.width = width;
        videoSize.height = height;
        return true;
    }

    public CameraSize getVideoSize() {
        return videoSize;
    }

    public boolean setVideoBitrate(String bitrate) {
        videoBitrate = bitrate;
        return true;
    }

    void setVideoSizes(List<CameraSize> sizes) {
        videoSizes = sizes;
    }

    public boolean setPictureSize(int width, int height) {
        pictureSize.width = width;
        pictureSize.height = height;
        return true;
    }

    public boolean setAudioSource(String source) {
        audioSource = source;
        return true;
    }

    public boolean setVideoStabilized(boolean on) {
        videoStabilized = on;
        return true;
    }

    /**
     * Changes only the in-memory id. It neither persists the id nor reloads settings, so
     * loadCameraSettings must be called to apply the new camera's preferences.
     */
    public void setCameraId(int id) {
        cameraId = id;
    }

    void setIsoValues(List<String> values) {
        isoValues = values;
    }

    public String getIsoValue() {
        return isoSetting;
    }

    public void setSaveAsFlipped(boolean on) {
        saveAsFlipped = on;
    }

    /**
     * Stores the range without checking it against fpsRanges and returns true.
     * getFpsRangeForPreview or getFpsRangeFor can supply suitable bounds.
     */
    public boolean setFpsRange(int min, int max) {
        fpsRange.min = min;
        fpsRange.max = max;
        return true;
    }

    void setPictureSizes(List<CameraSize> sizes) {
        pictureSizes = sizes;
    }

    public void setFocusBeforeSnap(boolean on) {
        focusBeforeSnap = on;
    }

    void setFpsRanges(List<int[]> ranges) {
        fpsRanges = ranges;
    }

    public boolean setColorEffect(String effect) {
        colorEffect = effect;
        return true;
    }

    public String getWhiteBalance() {
        return whiteBalance;
    }

    void setSceneModes(List<String> modes) {
        sceneModes = modes;
    }

    void setColorEffects(List<String> effects) {
        colorEffects = effects;
    }

    void setVideoSnapshotSupported(boolean support) {
        videoSnapshotSupported = support;
    }

    public void setScreenBrightness(int brightness) {
        screenBrightness = brightness;
    }

    public void setShutterLockedDegree(int degree) {
        shutterLockedDegree = degree;
    }

    public void setShutterScreenOffset(int offset) {
        shutterScreenOffset = offset;
    }

    void setZoomRatios(List<Integer> ratios) {
        zoomRatios = ratios;
    }

    void setMaxExposure(int max) {
        maxExposure = max;
    }

    void setMinExposure(int min) {
        minExposure = min;
    }

}
