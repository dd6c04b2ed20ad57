/*
 * Drives one device camera through the legacy android.hardware.Camera API for its CameraParameters
 * base class, and reports events through the CameraCallback it is given. openCamera finds a camera
 * by facing and opens it, then readCapabilities turns the driver's parameters into sorted,
 * filtered capability lists; activateParameters later draws defaults from those lists and pushes
 * the stored settings back in one write. Most setters read the live Camera.Parameters, change one
 * value and write them back through setCameraParameters; only after that write succeeds do they
 * store the value in super, often in the app preferences keyed by getCameraId(), and often through
 * putParam. Most getters work the other way: when the driver's live value differs from the stored
 * one, the driver value wins and is copied back into super. Preview, focus, capture and release
 * calls move the camera state held by the base class, and inner callback classes forward driver
 * events to the CameraCallback.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.PictureCapture.CaptureData;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;

public class CameraV1Manager extends CameraParameters {

    private static final String TAG = "CameraV1Manager";

    /**
     * Null until initializeCamera opens a camera, and null again after releaseCamera; nearly every
     * method checks it first and then returns false or falls back to the stored value.
     */
    @SuppressWarnings("deprecation")
    private Camera camera = null;
    /**
     * Reused by every getCameraInfo call. After initializeCamera it describes the opened camera.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * A single instance, reused for every autoFocus call with status 1 or 2; it forwards the
     * driver's result to the CameraCallback.
     */
    private final AutoFocusCallback autoFocusCallback = new AutoFocusCallback();
    /**
     * Registered with the driver only while face detection is on; setFaceDetection installs and
     * clears it.
     */
    private final FaceDetectionCallback faceDetectionListener = new FaceDetectionCallback();
    /**
     * Installed by enablePreviewCallback and removed by disablePreviewCallback, which
     * releaseCamera also calls.
     */
    private final PreviewFrameCallback previewCallback = new PreviewFrameCallback();

    /**
     * The callback goes to the base class, which exposes it as the callback field that every event
     * report below uses.
     */
    public CameraV1Manager(CameraCallback callback) {
        super(callback);
    }

    /**
     * Does nothing when no camera is open or parameters are null. A RuntimeException from
     * Camera.setParameters is not caught here, so each caller wraps this call and decides whether
     * to return false or only log.
     */
    private void setCameraParameters(Parameters parameters) {
        if (camera != null && parameters != null) {
            camera.setParameters(parameters);
        }
    }

    /**
     * Runs once per open, from initializeCamera after Camera.open. It fills the base class
     * capability lists that some setters check against and that activateParameters takes defaults
     * from. If the parameters cannot be read it throws CameraException with a message resource,
     * which aborts the open. Lists returned by the driver are edited in place before they are
     * stored.
     */
    private void readCapabilities() {
        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            throw new CameraException(R.string.dialog_msg_read_camera_parameter_fail);
        }

        if (parameters == null) {
            throw new CameraException(R.string.dialog_msg_cannot_get_camera_parameter);
        }

        // These values are removed from the white balance, focus, scene and color effect lists
        // below.
        ArrayList<String> excludeStringList = new ArrayList<>();
        excludeStringList.add("manual");
        excludeStringList.add("hdr");

        // Flash mode
        List<String> flashModes = parameters.getSupportedFlashModes();
        // "off" is appended to a non-empty list when it is missing, so it sits last and element 0
        // is unchanged; activateParameters relies on "off" being there in video mode. A null or
        // empty list is stored as it is.
        if (!CommonUtils.CollectionUtils.isEmpty(flashModes)) {
            if (!flashModes.contains("off")) {
                flashModes.add("off");
            }
        }
        setFlashModes(flashModes);

        List<CameraSize> pictureSizes = null;
        List<Camera.Size> supportedPictureSizes = parameters.getSupportedPictureSizes();
        // When the driver reports no picture sizes, pictureSizes stays null and null is stored.
        if (!CommonUtils.CollectionUtils.isEmpty(supportedPictureSizes)) {
            pictureSizes = new ArrayList<>();
            for (int i = 0; i < supportedPictureSizes.size(); i++) {
                CameraSize cameraSize = new CameraSize(supportedPictureSizes.get(i).width, supportedPictureSizes.get(i).height);
                pictureSizes.add(cameraSize);
            }
            // Largest first: width descending, then height descending. Example: 4000x3000,
            // 4000x2250, 1920x1080. activateParameters uses element 0 as the default picture
            // size.
            Collections.sort(pictureSizes, new Comparator<CameraSize>() {
                @Override
                public int compare(CameraSize lhs, CameraSize rhs) {
                    int diff = rhs.width - lhs.width;
                    if (diff == 0) {
                        diff = rhs.height - lhs.height;
                    }
                    return diff;
                }
            });
        }
        setPictureSizes(pictureSizes);

        // Falls back to the picture sizes when no preview sizes are reported
        List<CameraSize> previewSizes = pictureSizes;
        List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
        // Preview sizes keep the driver's order and are not sorted. In the fallback case
        // previewSizes is the very same list object as pictureSizes.
        if (!CommonUtils.CollectionUtils.isEmpty(supportedPreviewSizes)) {
            previewSizes = new ArrayList<>();
            for (int i = 0; i < supportedPreviewSizes.size(); i++) {
                CameraSize cameraSize = new CameraSize(supportedPreviewSizes.get(i).width, supportedPreviewSizes.get(i).height);
                previewSizes.add(cameraSize);
            }
        }
        setPreviewSizes(previewSizes);

        List<CameraSize> videoSizes = null;
        List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
        // getSupportedVideoSizes returns null when the camera has no video sizes separate from its
        // preview sizes, and the preview sizes are then used.
        if (CommonUtils.CollectionUtils.isEmpty(supportedVideoSizes)) {
            supportedVideoSizes = parameters.getSupportedPreviewSizes();
        }
        if (!CommonUtils.CollectionUtils.isEmpty(supportedVideoSizes)) {
            videoSizes = new ArrayList<>();
            for (int i = 0; i < supportedVideoSizes.size(); i++) {
                // Only landscape or square sizes are kept. Example: 1080x1920 is dropped, while
                // 1920x1080 and 640x640 are kept.
                if (supportedVideoSizes.get(i).height <= supportedVideoSizes.get(i).width) {
                    CameraSize cameraSize = new CameraSize(supportedVideoSizes.get(i).width, supportedVideoSizes.get(i).height);
                    videoSizes.add(cameraSize);
                }
            }
            // Sorted by area, largest first. Example: 1920x1080 (2073600) comes before 1280x720
            // (921600). activateParameters takes element 0 as the default video size.
            Collections.sort(videoSizes, new Comparator<CameraSize>() {
                @Override
                public int compare(CameraSize lhs, CameraSize rhs) {
                    return rhs.width * rhs.height - lhs.width * lhs.height;
                }
            });
        }
        setVideoSizes(videoSizes);

        final int id = getCameraId();
        // Keys are frame pixel counts and the comparator is reversed, so iteration runs from the
        // largest frame down. Profiles with the same frame area share a key and the later put
        // wins. Example: if QUALITY_HIGH and QUALITY_1080P are both 1920x1080, key 2073600 ends up
        // holding QUALITY_1080P.
        TreeMap<Integer, Integer> qualityMap = new TreeMap<>(Collections.reverseOrder());
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_HIGH)) {
            CamcorderProfile p = CamcorderProfile.get(id, CamcorderProfile.QUALITY_HIGH);
            qualityMap.put(p.videoFrameWidth * p.videoFrameHeight, CamcorderProfile.QUALITY_HIGH);
        }
        // QUALITY_2160P needs API 21 and QUALITY_QVGA needs API 15, so those two lookups are gated
        // by SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_2160P)) {
            CamcorderProfile p = CamcorderProfile.get(id, CamcorderProfile.QUALITY_2160P);
            qualityMap.put(p.videoFrameWidth * p.videoFrameHeight, CamcorderProfile.QUALITY_2160P);
        }
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_1080P)) {
            CamcorderProfile p = CamcorderProfile.get(id, CamcorderProfile.QUALITY_1080P);
            qualityMap.put(p.videoFrameWidth * p.videoFrameHeight, CamcorderProfile.QUALITY_1080P);
        }
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_720P)) {
            CamcorderProfile p = CamcorderProfile.get(id, CamcorderProfile.QUALITY_720P);
            qualityMap.put(p.videoFrameWidth * p.videoFrameHeight, CamcorderProfile.QUALITY_720P);
        }
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_480P)) {
            CamcorderProfile p = CamcorderProfile.get(id, CamcorderProfile.QUALITY_480P);
            qualityMap.put(p.videoFrameWidth * p.videoFrameHeight, CamcorderProfile.QUALITY_480P);
        }
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_CIF)) {
            CamcorderProfile p = CamcorderProfile.get(id, CamcorderProfile.QUALITY_CIF);
            qualityMap.put(p.videoFrameWidth * p.videoFrameHeight, CamcorderProfile.QUALITY_CIF);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                && CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_QVGA)) {
            CamcorderProfile p = CamcorderProfile.get(id, CamcorderProfile.QUALITY_QVGA);
            qualityMap.put(p.videoFrameWidth * p.videoFrameHeight, CamcorderProfile.QUALITY_QVGA);
        }
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_QCIF)) {
            CamcorderProfile p = CamcorderProfile.get(id, CamcorderProfile.QUALITY_QCIF);
            qualityMap.put(p.videoFrameWidth * p.videoFrameHeight, CamcorderProfile.QUALITY_QCIF);
        }
        if (CamcorderProfile.hasProfile(id, CamcorderProfile.QUALITY_LOW)) {
            CamcorderProfile p = CamcorderProfile.get(id, CamcorderProfile.QUALITY_LOW);
            qualityMap.put(p.videoFrameWidth * p.videoFrameHeight, CamcorderProfile.QUALITY_LOW);
        }
        setVideoQualityMap(qualityMap);

        List<int[]> fpsRange = null;
        try {
            // Only StringIndexOutOfBoundsException is caught; it is logged and null is stored as
            // the fps range list.
            fpsRange = parameters.getSupportedPreviewFpsRange();
        } catch (StringIndexOutOfBoundsException e) {
            Log.e(TAG, "initializeCapabilities(): Error getting preview fps range: ", e);
        }
        setFpsRanges(fpsRange);

        // Video fps, bitrate and audio source choices come from app string arrays, not from the
        // driver; activateParameters falls back to element 0 of each.
        Resources resources = BtCamApp.getAppResources();
        setVideoFpsValues(Arrays.asList(resources.getStringArray(R.array.video_fps_values)));
        setVideoBitrates(Arrays.asList(resources.getStringArray(R.array.video_bitrate_values)));
        setAudioSources(Arrays.asList(resources.getStringArray(R.array.audio_source_values)));

        // White balance
        List<String> whiteBalances = parameters.getSupportedWhiteBalance();
        if (!CommonUtils.CollectionUtils.isEmpty(whiteBalances)) {
            // The "manual" and "hdr" entries are removed before "auto" is moved.
            whiteBalances.removeAll(excludeStringList);
            // "auto" is moved to the front because activateParameters falls back to element 0
            // when nothing is stored.
            if (whiteBalances.remove("auto")) {
                whiteBalances.add(0, "auto");
            }
        }
        setWhiteBalances(whiteBalances);

        List<String> supportedFocus = parameters.getSupportedFocusModes();
        List<String> focusModes = null;
        if (!CommonUtils.CollectionUtils.isEmpty(supportedFocus)) {
            // filterFocusModes rebuilds the list in a fixed order from the seven standard modes
            // only, so any vendor-specific mode is dropped.
            focusModes = filterFocusModes(supportedFocus);
            focusModes.removeAll(excludeStringList);
            if (focusModes.remove("auto")) {
                focusModes.add(0, "auto");
            }
            // Only the continuous mode that matches the current mode is kept: video mode drops
            // continuous-picture and photo mode drops continuous-video. The list reflects the mode
            // at the time readCapabilities runs.
            focusModes.remove(isInVideoMode() ? "continuous-picture" : "continuous-video");
            setFocusModes(focusModes);
        } else {
            setFocusModes(null);
        }

        // Focus areas count as supported only when the driver accepts at least one area and "auto"
        // is in the filtered list.
        setFocusAreasSupported(parameters.getMaxNumFocusAreas() > 0
                && isValueSupported(Parameters.FOCUS_MODE_AUTO, focusModes));
        // This replaces the value initializeCamera set from hasAutoFocus just before
        // readCapabilities, so the filtered focus mode list decides the flag.
        setAutoFocusSupported(!CommonUtils.CollectionUtils.isEmpty(focusModes)
                && (focusModes.contains(Parameters.FOCUS_MODE_AUTO)
                || focusModes.contains(Parameters.FOCUS_MODE_MACRO)
                || focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)));
        setContinuousFocusSupported(isValueSupported(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, focusModes));

        // Scene mode
        List<String> supportedSceneMode = parameters.getSupportedSceneModes();
        // Scene modes get the same treatment: excluded values are removed, "auto" is moved first,
        // and filterSceneModes keeps only the recognized modes in its fixed order.
        if (!CommonUtils.CollectionUtils.isEmpty(supportedSceneMode)) {
            supportedSceneMode.removeAll(excludeStringList);
            if (supportedSceneMode.remove(Parameters.SCENE_MODE_AUTO)) {
                supportedSceneMode.add(0, Parameters.SCENE_MODE_AUTO);
            }
            supportedSceneMode = filterSceneModes(supportedSceneMode);
            setSceneModes(supportedSceneMode);
        } else {
            setSceneModes(null);
        }

        List<String> supportedEffects = parameters.getSupportedColorEffects();
        // Color effects follow the same path: "none" is moved to the front and filterColorEffects
        // keeps the nine standard effects.
        if (!CommonUtils.CollectionUtils.isEmpty(supportedEffects)) {
            supportedEffects.removeAll(excludeStringList);
            if (supportedEffects.remove(Parameters.EFFECT_NONE)) {
                supportedEffects.add(0, Parameters.EFFECT_NONE);
            }
            supportedEffects = filterColorEffects(supportedEffects);
            setColorEffects(supportedEffects);
        } else {
            setColorEffects(null);
        }

        // Exposure compensation
        setMaxExposure(parameters.getMaxExposureCompensation());
        setMinExposure(parameters.getMinExposureCompensation());

        // ISO
        List<String> isoValues = null;
        // The current ISO key is kept when the driver knows it. Otherwise, and only when a key was
        // already set, the other keys are tried in turn and the first one present wins. If none is
        // present, the key becomes "iso" on models whose name contains Z00 and null on all others.
        // An empty key skips the search and is stored as it is.
        String isoKey = getIsoKey();
        if (!TextUtils.isEmpty(isoKey) && parameters.get(isoKey) == null) {
            isoKey = "iso-speed";
            if (parameters.get(isoKey) == null) {
                isoKey = "nv-picture-iso";
                if (parameters.get(isoKey) == null) {
                    // The model string is checked only after all three parameter lookups have
                    // returned null.
                    if (Build.MODEL.contains("Z00")) {
                        isoKey = "iso";
                    } else {
                        isoKey = null;
                    }
                }
            }
        }
        setIsoKey(isoKey);

        // The list of allowed ISO values is looked up under four keys in turn, whichever ISO key
        // was chosen above.
        String isoValueString = parameters.get("iso-values");
        if (isoValueString == null) {
            isoValueString = parameters.get("iso-mode-values");
            if (isoValueString == null) {
                isoValueString = parameters.get("iso-speed-values");
                if (isoValueString == null) {
                    isoValueString = parameters.get("nv-picture-iso-values");
                }
            }
        }

        if (!TextUtils.isEmpty(isoValueString)) {
            // The comma-separated string becomes the list in its given order. Example:
            // "auto,100,200" gives [auto, 100, 200].
            String[] isoNames = isoValueString.split(",");
            if (isoNames.length > 0) {
                isoValues = new ArrayList<>();
                Collections.addAll(isoValues, isoNames);
            }
        }

        // When a key exists but the driver published no list of values, a fixed list is used:
        // auto, then 50 up to 1600, doubling each step.
        if (!TextUtils.isEmpty(isoKey) && isoValues == null) {
            isoValues = new ArrayList<>();
            isoValues.add(Parameters.SCENE_MODE_AUTO);
            isoValues.add("50");
            isoValues.add("100");
            isoValues.add("200");
            isoValues.add("400");
            isoValues.add("800");
            isoValues.add("1600");
        }

        // With no ISO key, setIsoValues is not called at all.
        if (!TextUtils.isEmpty(isoKey)) {
            setIsoValues(isoValues);
        }

        // The remaining flags and ranges are copied straight from the driver. Metering areas and
        // face detection count as supported when the driver's maximum count for them is above
        // zero.
        setZoomSupported(parameters.isZoomSupported());
        setZoomRatios(parameters.getZoomRatios());
        setMaxZoom(parameters.getMaxZoom());
        setMeteringAreasSupported(parameters.getMaxNumMeteringAreas() > 0);
        setAutoExposureLockSupported(parameters.isAutoExposureLockSupported());
        setAwbLockSupported(parameters.isAutoWhiteBalanceLockSupported());
        setFaceDetectionSupported(parameters.getMaxNumDetectedFaces() > 0);
        // isVideoStabilizationSupported needs API 15, so older devices report false.
        setVideoStabilizationSupported(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
                && parameters.isVideoStabilizationSupported());
        setVideoSnapshotSupported(parameters.isVideoSnapshotSupported());

        parameters.flatten();
    }

    /**
     * Called from openCamera only when no camera is open. It throws CameraException when there are
     * no cameras, no camera matches, the camera info cannot be read, the open fails or the
     * capabilities cannot be read, so the caller gets either an open camera with its capabilities
     * read or an exception.
     */
    private void initializeCamera() {
        // Find the total number of cameras available
        int numberOfCameras = Camera.getNumberOfCameras();
        setCameraCount(numberOfCameras);

        // The count is stored before this check, so a count of zero is recorded even though the
        // open then fails.
        if (numberOfCameras == 0) {
            throw new CameraException(R.string.dialog_msg_camera_not_supported);
        }

        // The stored camera id holds a facing constant (set through
        // setCameraId(cameraInfo.facing)), not a camera index. found maps it to the index
        // that Camera.open needs, and -1 means none matched.
        int found = -1;
        int currentCameraId = getCameraId();
        if (currentCameraId == -1) {
            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.getCameraInfo(i, cameraInfo);
                } catch (Exception ex) {
                    Log.e(TAG, "initializeCamera(): Error getting camera info: ", ex);
                    continue;
                }
                // A back-facing camera always matches; a front camera matches only while no id has
                // been set yet. The loop does not break, so the last back camera wins. Example:
                // with the front camera at index 0 and the back camera at index 1, the id is first
                // set to FRONT with found 0, then to BACK with found 1. The setCameraId override
                // also persists each choice.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ||
                        (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && getCameraId() == -1)) {
                    setCameraId(cameraInfo.facing);
                    found = i;
                }
            }
        } else {
            for (int i = 0; i < numberOfCameras; i++) {
                try {
                    Camera.getCameraInfo(i, cameraInfo);
                } catch (Exception ex) {
                    Log.e(TAG, "initializeCamera(): Error getting camera info: ", ex);
                    continue;
                }
                // When a facing is already stored, the last index that reports that facing is
                // used.
                if (cameraInfo.facing == getCameraId()) {
                    found = i;
                }
            }
        }

        // found stays -1 when every probe failed or when no camera has the stored facing.
        if (found == -1) {
            throw new CameraException(R.string.dialog_msg_camera_detection_fail);
        }

        // Each probe above overwrites cameraInfo. Reading it again makes it describe the camera
        // actually opened, which takePicture, setDisplayOrientation and getSensorOrientation
        // read.
        try {
            Camera.getCameraInfo(found, cameraInfo);
        } catch (Exception ex) {
            throw new CameraException(R.string.dialog_msg_cannot_get_camera_info);
        }
        // loadCameraSettings receives the stored facing value, the same value that the preference
        // keys in this class end with.
        loadCameraSettings(getCameraId());

        Context context = BtCamApp.getInstance().getApplicationContext();
        try {
            // Camera.open takes the index found above, not the facing value.
            camera = Camera.open(found);
        } catch (Exception e) {
            throw new CameraException(R.string.dialog_msg_open_camera_error);
        }
        // This flag is set again by readCapabilities a few lines below.
        setAutoFocusSupported(hasAutoFocus(context));
        if (camera == null) {
            throw new CameraException(R.string.dialog_msg_open_camera_error);
        }
        // Capabilities are read only after the camera is open, because readCapabilities calls
        // camera.getParameters.
        readCapabilities();
    }

    /**
     * Returns a new list with each of the seven standard focus modes found in the input, in a
     * fixed order, and an empty list for null or empty input. Example: [continuous-video, auto,
     * vendor-x] becomes [auto, continuous-video].
     */
    private List<String> filterFocusModes(List<String> focusModes) {
        List<String> elements = new ArrayList<>();
        if (focusModes != null && focusModes.size() > 0) {
            if (focusModes.contains(Parameters.FOCUS_MODE_AUTO)) {
                elements.add(Parameters.FOCUS_MODE_AUTO);
            }
            if (focusModes.contains(Parameters.FOCUS_MODE_INFINITY)) {
                elements.add(Parameters.FOCUS_MODE_INFINITY);
            }
            if (focusModes.contains(Parameters.FOCUS_MODE_MACRO)) {
                elements.add(Parameters.FOCUS_MODE_MACRO);
            }
            if (focusModes.contains(Parameters.FOCUS_MODE_FIXED)) {
                elements.add(Parameters.FOCUS_MODE_FIXED);
            }
            if (focusModes.contains(Parameters.FOCUS_MODE_EDOF)) {
                elements.add(Parameters.FOCUS_MODE_EDOF);
            }
            if (focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                elements.add(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            if (focusModes.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                elements.add(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }
        return elements;
    }

    /**
     * Uses the same scheme for scene modes: a new list, in a fixed order, of only the recognized
     * modes found in the input, and an empty list for null or empty input. The HDR check runs only
     * on API 17 and up.
     */
    private List<String> filterSceneModes(List<String> sceneModes) {
        List<String> elements = new ArrayList<>();
        if (sceneModes != null && sceneModes.size() > 0) {
            if (sceneModes.contains(Parameters.SCENE_MODE_AUTO)) {
                elements.add(Parameters.SCENE_MODE_AUTO);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_ACTION)) {
                elements.add(Parameters.SCENE_MODE_ACTION);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_PORTRAIT)) {
                elements.add(Parameters.SCENE_MODE_PORTRAIT);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_LANDSCAPE)) {
                elements.add(Parameters.SCENE_MODE_LANDSCAPE);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_NIGHT)) {
                elements.add(Parameters.SCENE_MODE_NIGHT);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_NIGHT_PORTRAIT)) {
                elements.add(Parameters.SCENE_MODE_NIGHT_PORTRAIT);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_THEATRE)) {
                elements.add(Parameters.SCENE_MODE_THEATRE);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_BEACH)) {
                elements.add(Parameters.SCENE_MODE_BEACH);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_SNOW)) {
                elements.add(Parameters.SCENE_MODE_SNOW);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_SUNSET)) {
                elements.add(Parameters.SCENE_MODE_SUNSET);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_STEADYPHOTO)) {
                elements.add(Parameters.SCENE_MODE_STEADYPHOTO);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_FIREWORKS)) {
                elements.add(Parameters.SCENE_MODE_FIREWORKS);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_SPORTS)) {
                elements.add(Parameters.SCENE_MODE_SPORTS);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_PARTY)) {
                elements.add(Parameters.SCENE_MODE_PARTY);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_CANDLELIGHT)) {
                elements.add(Parameters.SCENE_MODE_CANDLELIGHT);
            }
            if (sceneModes.contains(Parameters.SCENE_MODE_BARCODE)) {
                elements.add(Parameters.SCENE_MODE_BARCODE);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && sceneModes.contains(Parameters.SCENE_MODE_HDR)) {
                elements.add(Parameters.SCENE_MODE_HDR);
            }
        }
        return elements;
    }

    /**
     * Uses the same scheme for color effects, in the order none, mono, negative, solarize, sepia,
     * posterize, whiteboard, blackboard, aqua.
     */
    private List<String> filterColorEffects(List<String> colorEffects) {
        List<String> elements = new ArrayList<>();
        if (colorEffects != null && colorEffects.size() > 0) {
            if (colorEffects.contains(Parameters.EFFECT_NONE)) {
                elements.add(Parameters.EFFECT_NONE);
            }
            if (colorEffects.contains(Parameters.EFFECT_MONO)) {
                elements.add(Parameters.EFFECT_MONO);
            }
            if (colorEffects.contains(Parameters.EFFECT_NEGATIVE)) {
                elements.add(Parameters.EFFECT_NEGATIVE);
            }
            if (colorEffects.contains(Parameters.EFFECT_SOLARIZE)) {
                elements.add(Parameters.EFFECT_SOLARIZE);
            }
            if (colorEffects.contains(Parameters.EFFECT_SEPIA)) {
                elements.add(Parameters.EFFECT_SEPIA);
            }
            if (colorEffects.contains(Parameters.EFFECT_POSTERIZE)) {
                elements.add(Parameters.EFFECT_POSTERIZE);
            }
            if (colorEffects.contains(Parameters.EFFECT_WHITEBOARD)) {
                elements.add(Parameters.EFFECT_WHITEBOARD);
            }
            if (colorEffects.contains(Parameters.EFFECT_BLACKBOARD)) {
                elements.add(Parameters.EFFECT_BLACKBOARD);
            }
            if (colorEffects.contains(Parameters.EFFECT_AQUA)) {
                elements.add(Parameters.EFFECT_AQUA);
            }
        }
        return elements;
    }

    /**
     * Returns the stored picture size unless an open camera reports a different one. In that case
     * the camera's size wins: it is saved to preferences as "width,height", stored in super and
     * returned. Any failure to read from the camera falls back to the stored size.
     */
    @Override
    public CameraSize getPictureSize() {
        CameraSize pictureSize = super.getPictureSize();

        if (camera == null) {
            Log.e(TAG, "getPictureSize(): Camera is null");
            return pictureSize;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getPictureSize(): Error getting camera parameters: ", e);
            return pictureSize;
        }

        if (parameters == null) {
            Log.e(TAG, "getPictureSize(): Camera parameters are null");
            return pictureSize;
        }

        Camera.Size size = parameters.getPictureSize();
        if (size == null) {
            return pictureSize;
        }

        CameraSize currentSize = new CameraSize(size.width, size.height);
        if (!pictureSize.equals(currentSize)) {
            Log.w(TAG, "getPictureSize(): The saved picture size is different from the camera parameters");

            // Keep the camera's picture size
            String valueString = currentSize.width + "," + currentSize.height;
            BtCamApp.getPreferences().edit().putString("camera_picture_size" + getCameraId(), valueString).apply();
            // super.setPictureSize only stores the value; this class's override would write it to
            // the camera again.
            super.setPictureSize(currentSize.width, currentSize.height);
            return currentSize;
        }

        return pictureSize;
    }

    /**
     * Uses the same read-back pattern as getPictureSize, for the focus mode, and makes no putParam
     * call when the values differ.
     */
    @Override
    public String getFocusMode() {
        String focusMode = super.getFocusMode();

        if (camera == null) {
            Log.e(TAG, "getFocusMode(): Camera is null");
            return focusMode;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getFocusMode(): Error getting camera parameters: ", e);
            return focusMode;
        }

        if (parameters == null) {
            Log.e(TAG, "getFocusMode(): Camera parameters are null");
            return focusMode;
        }

        String rawValue = parameters.getFocusMode();
        // && binds tighter than ||, so the test is either (stored is null and camera is non-null)
        // or (both are non-null and they differ). A null camera value always keeps the stored one.
        // Example: stored auto with camera macro returns macro; stored auto with camera null
        // returns auto.
        if ((focusMode == null && rawValue != null) || (focusMode != null && rawValue != null) && !focusMode.equals(rawValue)) {
            Log.w(TAG, "getFocusMode(): The saved focus mode is different from the camera parameters");

            // Change the value
            BtCamApp.getPreferences().edit().putString("camera_focus_mode" + getCameraId() + getModeSuffix(), rawValue).apply();
            // The preference key ends in getModeSuffix(), like the key setFocusMode writes;
            // super.setFocusMode stores the value without touching the camera.
            super.setFocusMode(rawValue);
            return rawValue;
        }

        return focusMode;
    }

    /**
     * Reconciles the stored scene mode with the open camera. Its preference key has no mode
     * suffix, unlike the focus and flash keys, and it makes no putParam call.
     */
    @Override
    public String getSceneMode() {
        String mode = super.getSceneMode();

        if (camera == null) {
            Log.e(TAG, "getSceneMode(): Camera is null");
            return mode;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getSceneMode(): Error getting camera parameters: ", e);
            return mode;
        }

        if (parameters == null) {
            Log.e(TAG, "getSceneMode(): Camera parameters are null");
            return mode;
        }

        String rawValue = parameters.getSceneMode();
        // Same rule as in getFocusMode: a non-null camera scene mode that differs from the stored
        // one wins and is persisted.
        if ((mode == null && rawValue != null) || (mode != null && rawValue != null) && !mode.equals(rawValue)) {
            Log.w(TAG, "getSceneMode(): The saved scene mode is different from the camera parameters");

            // Change the value
            BtCamApp.getPreferences().edit().putString("camera_scene_mode" + getCameraId(), rawValue).apply();
            super.setSceneMode(rawValue);
            return rawValue;
        }

        return mode;
    }

    /**
     * Reconciles the stabilization flag with the camera. When they differ, super and putParam are
     * updated, but nothing is written to preferences, unlike in setVideoStabilized.
     */
    @Override
    public boolean isVideoStabilized() {
        boolean enabled = super.isVideoStabilized();

        if (camera == null) {
            Log.e(TAG, "isVideoStabilizationEnabled(): Camera is null");
            return enabled;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "isVideoStabilizationEnabled(): Error getting camera parameters: ", e);
            return enabled;
        }

        if (parameters == null) {
            Log.e(TAG, "isVideoStabilizationEnabled(): Camera parameters are null");
            return enabled;
        }

        boolean rawValue = parameters.getVideoStabilization();
        if (enabled != rawValue) {
            Log.w(TAG, "isVideoStabilizationEnabled(): The saved video stabilization state is different from the camera parameters");

            // Change the value
            super.setVideoStabilized(rawValue);
            putParam("video-stabilization", rawValue + "");
            return rawValue;
        }

        return enabled;
    }

    /**
     * The color effect counterpart of getSceneMode: when the values differ, the camera value is
     * persisted and stored, but unlike setColorEffect there is no putParam call.
     */
    @Override
    public String getColorEffect() {
        String effect = super.getColorEffect();

        if (camera == null) {
            Log.e(TAG, "getColorEffect(): Camera is null");
            return effect;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getColorEffect(): Error getting camera parameters: ", e);
            return effect;
        }

        if (parameters == null) {
            Log.e(TAG, "getColorEffect(): Camera parameters are null");
            return effect;
        }

        String rawValue = parameters.getColorEffect();
        // Same rule as in getFocusMode, applied to the camera's color effect. A differing
        // non-null value wins and is persisted.
        if ((effect == null && rawValue != null) || (effect != null && rawValue != null) && !effect.equals(rawValue)) {
            Log.w(TAG, "getColorEffect(): The saved color effect is different from the camera parameters");

            // Change the value
            BtCamApp.getPreferences().edit().putString("camera_color_effect" + getCameraId(), rawValue).apply();
            super.setColorEffect(rawValue);
            return rawValue;
        }

        return effect;
    }

    /**
     * The camera's zoom index replaces a differing stored index and is persisted, with no putParam
     * call. smoothZoom reads its starting index through this method.
     */
    @Override
    public int getZoomValue() {
        int zoom = super.getZoomValue();

        if (camera == null) {
            Log.e(TAG, "getZoom(): Camera is null");
            return zoom;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getZoom(): Error getting camera parameters: ", e);
            return zoom;
        }

        if (parameters == null) {
            Log.e(TAG, "getZoom(): Camera parameters are null");
            return zoom;
        }

        int rawValue = parameters.getZoom();
        if (zoom != rawValue) {
            Log.w(TAG, "getZoom(): The saved zoom value is different from the camera parameters");

            // Change the value
            BtCamApp.getPreferences().edit().putInt("camera_zoom_value" + getCameraId(), rawValue).apply();
            super.setZoomValue(rawValue);
            return rawValue;
        }

        return zoom;
    }

    /**
     * Reconciles the AE lock with the camera. When they differ, only super and putParam are
     * updated; AE lock has no preference entry in this class.
     */
    @Override
    public boolean isAeLock() {
        boolean enabled = super.isAeLock();

        if (camera == null) {
            Log.e(TAG, "isAeLockEnabled(): Camera is null");
            return enabled;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "isAeLockEnabled(): Error getting camera parameters: ", e);
            return enabled;
        }

        if (parameters == null) {
            Log.e(TAG, "isAeLockEnabled(): Camera parameters are null");
            return enabled;
        }

        boolean rawValue = parameters.getAutoExposureLock();
        if (enabled != rawValue) {
            Log.w(TAG, "isAeLockEnabled(): The saved AE lock state is different from the camera parameters");

            // Change the value
            super.setAutoExposureLock(rawValue);
            putParam("ae-lock", rawValue + "");
            return rawValue;
        }

        return enabled;
    }

    /**
     * Returns only the stored flag; the driver is not queried.
     */
    @Override
    public boolean isFaceDetection() {
        boolean enabled = super.isFaceDetection();
        return enabled;
    }

    /**
     * Multiplies the current zoom ratio by ratio, moves to the nearest zoom index and reports that
     * index through onZoomChange, passing auto on unchanged. Zoom ratios come in hundredths, where
     * 100 means 1x. It returns without a callback when zoom is unsupported or setZoomValue fails.
     */
    @Override
    public void smoothZoom(float ratio, boolean auto) {
        if (!isZoomSupported()) {
            return;
        }

        List<Integer> ratios = getZoomRatios();
        // Camera.Parameters lists maxZoom + 1 ratios, so index getMaxZoom() is the last one.
        float minRatio = ratios.get(0) / 100f;
        float maxRatio = ratios.get(getMaxZoom()) / 100f;
        int origin = getZoomValue();
        float currentRatio = ratios.get(origin) / 100f;
        float targetRatio = currentRatio * ratio;
        int target = origin;
        // A target at or beyond either end clamps to index 0 or getMaxZoom(). Example: with ratios
        // [100,120,150,200,300] at index 3 (2.0x), a ratio of 0.5 gives 1.0x, which is at the 1.0x
        // minimum, so the target is 0.
        if (targetRatio <= minRatio) {
            target = 0;
        } else if (targetRatio >= maxRatio) {
            target = getMaxZoom();
        } else {
            // Zooming in picks the first ratio at or above the target and zooming out picks the
            // last ratio at or below it. Example with the same ratios: index 1 (1.2x) times 1.5 is
            // 1.8x, and the first ratio at or above that is 2.0x, so the target is 3; index 3
            // times 0.7 is 1.4x, and searching down, 2.0 and 1.5 fail and 1.2 fits, so the target
            // is 1. A ratio of exactly 1 takes the zoom-out branch and stops at origin.
            if (ratio > 1) {
                // zoom in, find the nearest larger ratio
                for (int i = origin; i < ratios.size(); i++) {
                    currentRatio = ratios.get(i) / 100f;
                    if (currentRatio >= targetRatio) {
                        target = i;
                        break;
                    }
                }
            } else {
                // zoom out, find the nearest smaller ratio
                for (int i = origin; i >= 0; i--) {
                    currentRatio = ratios.get(i) / 100f;
                    if (currentRatio <= targetRatio) {
                        target = i;
                        break;
                    }
                }
            }
        }
        // setZoomValue returns true when the value is already set, so onZoomChange fires even when
        // target equals origin.
        if (setZoomValue(target)) {
            callback.onZoomChange(target, auto);
        }
    }

    /**
     * Starts a JPEG capture. With no camera, or while the saver thread is busy, it reports a
     * failed capture and returns at once. The image arrives later in PictureCallback, which hands
     * it to saverThread.
     */
    @Override
    public void takePicture(int rotation, int orientation, Location location) {
        if (camera == null || saverThread.isBusy()) {
            Log.e(TAG, "takePicture(): Camera is null");
            callback.onPictureCaptured(false);
            return;
        }

        // remap orientation
        int degrees = getRotation(orientation, rotation);
        // degrees from getRotation is combined with the sensor orientation in cameraInfo, which
        // initializeCamera left describing the opened camera.
        int correctedOrientation;
        // Front sensors subtract the device rotation and back sensors add it. Example: a back
        // sensor of 90 with degrees 270 gives 360 % 360 = 0; a front sensor of 270 with degrees 90
        // gives (180 + 360) % 360 = 180.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int value = cameraInfo.orientation - degrees;
            correctedOrientation = (value + 360) % 360;

        } else {
            int value = cameraInfo.orientation + degrees;
            correctedOrientation = value % 360;
        }

        // set exif gps
        setGpsParameters(location);

        // GPS values are placed in the parameters first so the capture carries them; the capture
        // goes ahead whether or not setGpsParameters succeeded. The shutter callback fires before
        // the driver call, and the request time taken here later names the file.
        try {
            callback.onShutter();
            camera.takePicture(null, null, null, new PictureCallback(correctedOrientation, location, System.currentTimeMillis()));
        } catch (RuntimeException e) {
            callback.onPictureCaptured(false);
            Log.e(TAG, "takePicture(): Error taking a picture: ", e);
        }
        // Outside video mode, state 6 is set after the call, including when takePicture threw.
        if (!isInVideoMode()) {
            setCameraState(6);
        }
    }

    /**
     * Errors are only logged, and the caller gets no result.
     */
    @Override
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        if (camera == null) {
            Log.e(TAG, "setPreviewTexture(): Camera is null");
            return;
        }

        try {
            camera.setPreviewTexture(surfaceTexture);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "setPreviewTexture(): Error setting preview texture: ", e);
        }
    }

    /**
     * With no open camera, the recorder is left untouched.
     */
    @Override
    public void setRecorderCamera(MediaRecorder mediaRecorder) {
        if (camera != null) {
            mediaRecorder.setCamera(camera);
        }
    }

    /**
     * Works like setPreviewTexture but for a SurfaceHolder; failures are only logged.
     */
    @Override
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        if (camera == null) {
            Log.e(TAG, "setPreviewDisplay(): Camera is null");
            return;
        }

        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "setPreviewDisplay(): Error setting preview display: ", e);
        }
    }

    /**
     * When camera is null, getParameters throws NullPointerException, which is a RuntimeException,
     * so the catch logs it and no hint is set. The hint is not stored anywhere else.
     */
    @Override
    public void setRecordingHint(boolean hint) {
        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setRecordingHint(): Error getting camera parameters: ", e);
            parameters = null;
        }

        if (parameters != null) {
            parameters.setRecordingHint(hint);
            try {
                setCameraParameters(parameters);
            } catch (RuntimeException e) {
                Log.e(TAG, "setRecordingHint(): Error setting camera parameters: ", e);
            }
        }
    }

    /**
     * Rewrites the GPS EXIF fields of the live parameters before a capture, and is called from
     * takePicture. Returns false when the camera or its parameters cannot be read or written.
     */
    public boolean setGpsParameters(Location location) {
        if (camera == null) {
            Log.e(TAG, "setGpsParameters(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setGpsParameters(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters == null) {
            Log.e(TAG, "setGpsParameters(): Camera parameters are null");
            return false;
        }

        // clear gps data
        parameters.removeGpsData();
        // Earlier GPS data is removed and the timestamp is set to the current time in seconds, so
        // a capture without a location still carries a timestamp and no old position.
        long current = System.currentTimeMillis();
        parameters.setGpsTimestamp(current / 1000);

        if (location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            // A fix at exactly 0,0 counts as no position and leaves only the timestamp.
            boolean hasLatLon = (lat != 0.0d) || (lon != 0.0d);
            if (hasLatLon) {
                parameters.setGpsLatitude(lat);
                parameters.setGpsLongitude(lon);
                parameters.setGpsProcessingMethod(location.getProvider().toUpperCase());
                if (location.hasAltitude()) {
                    parameters.setGpsAltitude(location.getAltitude());
                } else {
                    // No altitude available, use 0
                    parameters.setGpsAltitude(0);
                }

                // Example: a getTime() of 123456789 ms gives 123456 s, which replaces the
                // current-time stamp set above. A time of zero keeps the current time.
                if (location.getTime() != 0) {
                    // Location.getTime() is UTC in milliseconds.
                    // gps-timestamp is UTC in seconds.
                    long utcTimeSeconds = location.getTime() / 1000;
                    parameters.setGpsTimestamp(utcTimeSeconds);
                }
            }
        }

        try {
            setCameraParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "setGpsParameters(): Error setting camera parameters: ", e);
            return false;
        }
        return true;
    }

    /**
     * Checks, applies and persists a white balance name. Empty input, a closed camera or
     * unreadable parameters return false. A value missing from the capability list is rejected,
     * but when there is no list at all any value is tried.
     */
    @Override
    public boolean setWhiteBalance(String value) {
        if (value == null || value.length() <= 0) {
            return false;
        }

        if (camera == null) {
            Log.e(TAG, "setWhiteBalance(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setWhiteBalance(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            List<String> modeList = getWhiteBalances();
            if (modeList != null && !modeList.contains(value)) {
                return false;
            }

            String currentValue = parameters.getWhiteBalance();
            // An unchanged value skips the write but still returns true. Preferences, super and
            // putParam are updated only after a successful write.
            if (currentValue == null || !currentValue.equals(value)) {
                parameters.setWhiteBalance(value);

                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setWhiteBalance(): Error setting camera parameters: ", e);
                    return false;
                }

                // Upon successful parameters.setXXX()
                BtCamApp.getPreferences().edit().putString("camera_white_balance" + getCameraId(), value).apply();
                super.setWhiteBalance(value);
                putParam("white-balance", value);
            }
            return true;
        }

        Log.e(TAG, "setWhiteBalance(): Camera parameters are null");
        return false;
    }

    /**
     * Passes the areas to the driver in one write and stores or persists nothing. Returns false
     * when focus areas are unsupported, the list is empty or the write fails.
     */
    @Override
    public boolean setFocusAreas(List<CameraArea> focusAreas) {
        if (camera == null) {
            Log.e(TAG, "setFocusAreas(): Camera is null");
            return false;
        }

        if (!isFocusAreasSupported() || CommonUtils.CollectionUtils.isEmpty(focusAreas)) {
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setFocusAreas():  Error getting camera parameters: ", e);
            return false;
        }

        if (parameters == null) {
            Log.e(TAG, "setFocusAreas(): Camera parameters are null");
            return false;
        }

        // Bounds and weight go to Camera.Area as given, so they must already be in the driver's
        // -1000..1000 coordinate space, with weights from 1 to 1000.
        List<Camera.Area> cameraAreas = new ArrayList<>();
        for (CameraArea f : focusAreas) {
            Camera.Area area = new Camera.Area(f.bounds, f.weight);
            cameraAreas.add(area);
        }

        parameters.setFocusAreas(cameraAreas);

        try {
            setCameraParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "setFocusAreas(): Error setting camera parameters: ", e);
            return false;
        }
        return true;
    }

    /**
     * Also requires a ratio list, which smoothZoom indexes into.
     */
    @Override
    public boolean isZoomSupported() {
        return super.isZoomSupported() && super.getZoomRatios() != null;
    }

    /**
     * Takes the camera back after another user, such as a MediaRecorder after unlockForRecording;
     * failures are only logged.
     */
    @Override
    public void reconnectCamera() {
        if (camera == null) {
            Log.e(TAG, "reconnectCamera(): Camera is null");
            return;
        }

        try {
            camera.reconnect();
        } catch (RuntimeException | IOException e) {
            Log.e(TAG, "reconnectCamera(): Failed to reconnect: ", e);
        }
    }

    /**
     * status selects the variant: 0 focuses with no result reported, 1 reports the result through
     * autoFocusCallback, and 2 does the same and also sets state 5. Any other value does nothing.
     */
    @Override
    public void autoFocus(int status) {
        switch (status) {
            // With no camera, this variant returns quietly without a callback.
            case 0:
                try {
                    if (camera != null) {
                        camera.autoFocus(null);
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "autoFocus(): Error auto focus: ", e);
                }
                break;
            case 1:
                if (camera == null) {
                    Log.e(TAG, "autoFocus(): Camera is null");
                    callback.onAutoFocus(false);
                    return;
                }
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    callback.onAutoFocus(false);
                    Log.e(TAG, "autoFocus(): Error auto focus: ", e);
                }
                break;
            // State 5 is set even when the autoFocus call threw; cancelAutoFocus with status 2
            // later sets state 2.
            case 2:
                if (camera == null) {
                    Log.e(TAG, "autoFocus(): Camera is null");
                    callback.onAutoFocus(false);
                    return;
                }
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (RuntimeException e) {
                    callback.onAutoFocus(false);
                    Log.e(TAG, "autoFocus(): Error auto focus: ", e);
                }
                setCameraState(5);
                break;
        }
    }

    /**
     * Only records the flag. The capability lists that readCapabilities filtered by mode are not
     * rebuilt here.
     */
    @Override
    public void setVideoMode(boolean enabled) {
        putParam("in-video-mode", enabled + "");
        super.setVideoMode(enabled);
    }

    /**
     * Writes the value as a raw parameter string under the ISO key chosen in readCapabilities. It
     * needs a non-empty value and key, then follows the same check, compare, write and persist
     * order as setWhiteBalance.
     */
    @Override
    public boolean setIsoValue(String isoValue) {
        if (isoValue == null || isoValue.length() <= 0) {
            return false;
        }

        String isoKey = getIsoKey();
        if (isoKey == null || isoKey.length() <= 0) {
            Log.e(TAG, "setIso(): Iso key is null");
            return false;
        }

        if (camera == null) {
            Log.e(TAG, "setIso(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setIso(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            List<String> modeList = getIsoValues();
            if (modeList != null && !modeList.contains(isoValue)) {
                return false;
            }

            // getIsoKey() is read again here; it returns the same key that was checked above.
            String currentValue = parameters.get(getIsoKey());
            if (currentValue == null || !currentValue.equals(isoValue)) {
                parameters.set(getIsoKey(), isoValue);

                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setIso(): Error setting camera parameters: ", e);
                    return false;
                }

                // Upon successful parameters.setXXX()
                BtCamApp.getPreferences().edit().putString("camera_iso_value" + getCameraId(), isoValue).apply();
                super.setIsoValue(isoValue);
                putParam("iso", isoValue);
            }
            return true;
        }

        Log.e(TAG, "setIso(): Camera parameters are null");
        return false;
    }

    /**
     * The metering counterpart of setFocusAreas, with the same area units, the same failure
     * results and no persistence.
     */
    @Override
    public boolean setMeteringAreas(List<CameraArea> focusAreas) {
        if (camera == null) {
            Log.e(TAG, "setMeteringAreas(): Camera is null");
            return false;
        }

        if (!isMeteringAreasSupported() || CommonUtils.CollectionUtils.isEmpty(focusAreas)) {
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setMeteringAreas(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters == null) {
            Log.e(TAG, "setMeteringAreas(): Camera parameters are null");
            return false;
        }

        List<Camera.Area> cameraAreas = new ArrayList<>();
        for (CameraArea f : focusAreas) {
            Camera.Area area = new Camera.Area(f.bounds, f.weight);
            cameraAreas.add(area);
        }

        parameters.setMeteringAreas(cameraAreas);

        try {
            setCameraParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "setMeteringAreas(): Error setting camera parameters: ", e);
            return false;
        }
        return true;
    }

    /**
     * Stops the preview first, then unlocks the camera so a MediaRecorder given it through
     * setRecorderCamera can use it; reconnectCamera takes it back.
     */
    @Override
    public void unlockForRecording() {
        stopPreview();
        camera.unlock();
    }

    /**
     * Cancels any focus in progress. Only status 2 returns the state to 2, undoing the state 5
     * that autoFocus with status 2 set.
     */
    @Override
    public void cancelAutoFocus(int status) {
        if (camera == null) {
            Log.e(TAG, "cancelAutoFocus(): Camera is null");
            return;
        }

        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {
            Log.e(TAG, "cancelAutoFocus(): Error canceling auto focus: ", e);
        }
        if (status == 2) {
            setCameraState(2);
        }
    }

    /**
     * Applies the preview size and stores it in super only, with no preference or putParam. An
     * equal size returns true without a write.
     */
    @Override
    public boolean setPreviewSize(int width, int height) {
        if (camera == null) {
            Log.e(TAG, "setPreviewSize(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setPreviewSize(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            Camera.Size size = parameters.getPreviewSize();
            // The comparison uses the camera's live preview size, not the stored one.
            if (size != null && size.width == width && size.height == height) {
                return true;
            }

            parameters.setPreviewSize(width, height);

            try {
                setCameraParameters(parameters);
            } catch (RuntimeException e) {
                Log.e(TAG, "setPreviewSize(): Error setting camera parameters: ", e);
                return false;
            }

            // Upon successful parameters.setXXX()
            super.setPreviewSize(width, height);
            return true;
        }

        Log.e(TAG, "setPreviewSize(): Camera parameters are null");
        return false;
    }

    /**
     * Stores the choice without touching the camera. Preferences and putParam are written before
     * super.setVideoFps is called, whatever that call returns.
     */
    @Override
    public boolean setVideoFps(String value) {
        BtCamApp.getPreferences().edit().putString("camera_video_fps" + getCameraId(), value).apply();
        putParam("video-fps", value);
        return super.setVideoFps(value);
    }

    /**
     * Puts every stored setting, or a default taken from the capability lists, into the live
     * parameters, writes them in a single setParameters call and then calls fillParams. Stored
     * values are read through super getters, which skip the read-back from the camera that this
     * class's getters do. Each default picked here is stored in super, not in preferences.
     */
    @Override
    public void activateParameters() {
        Parameters parameters;

        if (camera == null) {
            return;
        }

        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "activateParameters(): Error getting camera parameters: ", e);
            return;
        }

        if (parameters == null) {
            return;
        }

        // toFlashName turns the stored int into a driver name; an empty name means no usable flash
        // mode is stored.
        List<String> flashValues = getFlashModes();
        String flashModeName = toFlashName(super.getFlashMode());
        if (!TextUtils.isEmpty(flashModeName)) {
            parameters.setFlashMode(flashModeName);
        } else if (!CommonUtils.CollectionUtils.isEmpty(flashValues)) {
            String value = Parameters.FLASH_MODE_OFF;
            // The default is "off" in video mode, since readCapabilities puts "off" in any
            // non-empty list; otherwise it is element 0.
            if (!(isInVideoMode() && flashValues.contains(Parameters.FLASH_MODE_OFF))) {
                value = flashValues.get(0);
            }
            parameters.setFlashMode(value);
            super.setFlashMode(toFlashValue(value));
        }

        // Exposure here, and zoom below, are applied with their stored values as they are, without
        // range checks.
        parameters.setExposureCompensation(super.getExposureValue());

        String isoKey = getIsoKey();
        List<String> isoValues = getIsoValues();
        String isoValue = super.getIsoValue();
        // The stored ISO value comes first, then the first listed value; nothing is set when no
        // ISO key was found.
        if (isoKey != null && isoKey.length() > 0 && isoValue != null && isoValue.length() > 0) {
            parameters.set(isoKey, isoValue);
        } else if (isoKey != null && isoKey.length() > 0 && isoValues != null && isoValues.size() > 0) {
            parameters.set(isoKey, isoValues.get(0));
            super.setIsoValue(isoValues.get(0));
        }

        parameters.setZoom(super.getZoomValue());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(super.isVideoStabilized());
        }

        List<CameraSize> videoSizeList = getVideoSizes();
        if (!CommonUtils.CollectionUtils.isEmpty(videoSizeList)) {
            CameraSize videoSize = super.getVideoSize();
            // A stored width or height that is not positive counts as unset and takes element 0,
            // which is the largest area after the sort in readCapabilities.
            if (!(videoSize.width > 0 && videoSize.height > 0)) {
                super.setVideoSize(videoSizeList.get(0).width, videoSizeList.get(0).height);
            }
        }

        // An empty stored fps, bitrate or audio source takes element 0 of its resource array.
        // These values are only stored here and are not written to the camera.
        List<String> videoFpsValues = getVideoFpsValues();
        if (!CommonUtils.CollectionUtils.isEmpty(videoFpsValues)) {
            String videoFps = super.getVideoFps();
            if (TextUtils.isEmpty(videoFps)) {
                super.setVideoFps(videoFpsValues.get(0));
            }
        }

        List<String> videoBitrates = getVideoBitrates();
        if (!CommonUtils.CollectionUtils.isEmpty(videoBitrates)) {
            String videoBitrate = super.getVideoBitrate();
            if (TextUtils.isEmpty(videoBitrate)) {
                super.setVideoBitrate(videoBitrates.get(0));
            }
        }

        List<String> audioSources = getAudioSources();
        if (!CommonUtils.CollectionUtils.isEmpty(audioSources)) {
            String audioSource = super.getAudioSource();
            if (TextUtils.isEmpty(audioSource)) {
                super.setAudioSource(audioSources.get(0));
            }
        }

        // JPEG quality is fixed at 85 and the format at JPEG on every activation.
        parameters.setJpegQuality(85);
        parameters.setPictureFormat(ImageFormat.JPEG);
        if (super.isInVideoMode()) {
            CameraSize size = super.getVideoSize();
            if (size.width > 0 && size.height > 0) {
                // In video mode the picture size follows the video aspect ratio. Example:
                // 1920x1080 gives 1.777..., which is passed to findClosestSize together with the
                // video dimensions. The chosen picture size is not stored in super.
                double previewRatio = size.width / (double) size.height;
                CameraSize pictureSize = findClosestSize(getPictureSizes(),
                        previewRatio, size.width, size.height);
                parameters.setPictureSize(pictureSize.width, pictureSize.height);
            }
        } else {
            // In photo mode, the stored size is used if it is positive; otherwise the largest
            // picture size is used and also stored in super.
            CameraSize chosenSize = super.getPictureSize();
            if (chosenSize.width > 0 && chosenSize.height > 0) {
                parameters.setPictureSize(chosenSize.width, chosenSize.height);
            } else {
                List<CameraSize> pictureSizes = getPictureSizes();
                if (!CommonUtils.CollectionUtils.isEmpty(pictureSizes)) {
                    chosenSize = pictureSizes.get(0);
                    parameters.setPictureSize(chosenSize.width, chosenSize.height);
                    super.setPictureSize(chosenSize.width, chosenSize.height);
                }
            }
        }

        // White balance uses the stored name, or element 0, which is "auto" when the camera offers
        // it.
        List<String> whiteBalanceValues = getWhiteBalances();
        if (!CommonUtils.CollectionUtils.isEmpty(whiteBalanceValues)) {
            String valueString = super.getWhiteBalance();
            if (!TextUtils.isEmpty(valueString)) {
                parameters.setWhiteBalance(valueString);
            } else {
                parameters.setWhiteBalance(whiteBalanceValues.get(0));
                super.setWhiteBalance(whiteBalanceValues.get(0));
            }
        }

        List<String> focusModeValues = getFocusModeList();
        String valueString = super.getFocusMode();
        if (!CommonUtils.CollectionUtils.isEmpty(focusModeValues)) {
            if (!TextUtils.isEmpty(valueString)) {
                parameters.setFocusMode(valueString);
            } else {
                // With no stored focus mode, continuous-video is used in video mode when it is
                // listed; otherwise element 0, which is "auto" when listed.
                String value = Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                if (!(isInVideoMode() && focusModeValues.contains(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))) {
                    value = focusModeValues.get(0);
                }
                parameters.setFocusMode(value);
                super.setFocusMode(value);
            }
        }

        List<String> sceneModeValues = getSceneModes();
        if (!CommonUtils.CollectionUtils.isEmpty(sceneModeValues)) {
            String sceneModeValue = super.getSceneMode();
            if (!TextUtils.isEmpty(sceneModeValue)) {
                parameters.setSceneMode(sceneModeValue);
            } else {
                // Element 0 is "auto" when the camera offers it, because of the reordering in
                // readCapabilities.
                parameters.setSceneMode(sceneModeValues.get(0));
                super.setSceneMode(sceneModeValues.get(0));
            }
        }

        // Color effect uses the stored name, or element 0, which is "none" when listed.
        List<String> colorEffectValues = getColorEffects();
        if (!CommonUtils.CollectionUtils.isEmpty(colorEffectValues)) {
            String colorEffectValue = super.getColorEffect();
            if (!TextUtils.isEmpty(colorEffectValue)) {
                parameters.setColorEffect(colorEffectValue);
            } else {
                parameters.setColorEffect(colorEffectValues.get(0));
                super.setColorEffect(colorEffectValues.get(0));
            }
        }

        // A rejected write is only logged, and fillParams still runs with the values already
        // placed in super.
        try {
            setCameraParameters(parameters);
        } catch (RuntimeException e) {
            Log.e(TAG, "activateParameter(): Error setting camera parameters: ", e);
        }
        fillParams();
    }

    /**
     * The callback is notified first, then putParam is called, and only then does
     * super.setCameraState store the new state.
     */
    @Override
    public void setCameraState(int state) {
        callback.onCameraStateChanged(state);
        putParam("camera-state", state + "");
        super.setCameraState(state);
    }

    /**
     * A setting with no camera write: it goes to preferences keyed by the camera id, then to
     * super, then to putParam.
     */
    @Override
    public void setRecordAudio(boolean enabled) {
        BtCamApp.getPreferences().edit().putBoolean("camera_record_audio" + getCameraId(), enabled).apply();
        super.setRecordAudio(enabled);
        putParam("record-audio", enabled + "");
    }

    /**
     * Preferences get "width,height" while putParam gets "widthxheight". Example: 1920 and 1080
     * are stored as "1920,1080" and sent as "1920x1080".
     */
    @Override
    public boolean setVideoSize(int width, int height) {
        String valueString = width + "," + height;
        BtCamApp.getPreferences().edit().putString("camera_video_size" + getCameraId(), valueString).apply();
        putParam("video-size", width + "x" + height);
        return super.setVideoSize(width, height);
    }

    /**
     * Follows the same store-only path as setVideoFps.
     */
    @Override
    public boolean setVideoBitrate(String value) {
        BtCamApp.getPreferences().edit().putString("camera_video_bitrate" + getCameraId(), value).apply();
        putParam("video-bitrate", value);
        return super.setVideoBitrate(value);
    }

    /**
     * synchronized on this together with disablePreviewCallback and releaseCamera, so installing
     * the callback cannot interleave with clearing it or releasing the camera.
     */
    @Override
    public synchronized void enablePreviewCallback() {
        if (camera == null) {
            Log.e(TAG, "enablePreviewCallback(): Camera is null");
            return;
        }

        try {
            camera.setPreviewCallback(previewCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "enablePreviewCallback(): Failed to enable preview callback: ", e);
        }
    }

    /**
     * Applies a picture size. After a successful write, it is saved as "width,height", stored in
     * super and sent to putParam as "widthxheight". A size that is already set returns true with
     * nothing stored.
     */
    @Override
    public boolean setPictureSize(int width, int height) {
        if (camera == null) {
            Log.e(TAG, "setPictureSize(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setPictureSize(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            Camera.Size size = parameters.getPictureSize();
            if (size != null && (size.width == width && size.height == height)) {
                return true;
            }

            parameters.setPictureSize(width, height);

            try {
                setCameraParameters(parameters);
            } catch (RuntimeException e) {
                Log.e(TAG, "setPictureSize(): Error setting camera parameters: ", e);
                return false;
            }

            // Upon successful parameters.setXXX()
            String valueString = width + "," + height;
            BtCamApp.getPreferences().edit().putString("camera_picture_size" + getCameraId(), valueString).apply();
            super.setPictureSize(width, height);
            putParam("picture-size", width + "x" + height);
            return true;
        }

        Log.e(TAG, "setPictureSize(): Camera parameters are null");
        return false;
    }

    /**
     * Follows the same store-only path as setVideoFps.
     */
    @Override
    public boolean setAudioSource(String value) {
        BtCamApp.getPreferences().edit().putString("camera_audio_source" + getCameraId(), value).apply();
        putParam("audio-source", value);
        return super.setAudioSource(value);
    }

    /**
     * Applies the stabilization flag. A failed parameter read falls through to the null branch and
     * its log line, and returns false there.
     */
    @Override
    public boolean setVideoStabilized(boolean enabled) {
        if (camera == null) {
            Log.e(TAG, "setVideoStabilization(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setVideoStabilization(): Error getting camera parameters: ", e);
            parameters = null;
        }

        if (parameters != null) {
            boolean currentValue = parameters.getVideoStabilization();
            if (currentValue != enabled) {
                parameters.setVideoStabilization(enabled);
                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setVideoStabilization(): Error setting camera parameters: ", e);
                    return false;
                }

                // Upon successful parameters.setXXX()
                BtCamApp.getPreferences().edit().putBoolean("camera_video_stabilization" + getCameraId(), enabled).apply();
                super.setVideoStabilized(enabled);
                putParam("video-stabilization", enabled + "");
            }
            return true;
        }
        Log.e(TAG, "setVideoStabilization(): Camera parameters are null");
        return false;
    }

    /**
     * Clears both the plain and the buffered preview callbacks.
     */
    @Override
    public synchronized void disablePreviewCallback() {
        if (camera == null) {
            Log.e(TAG, "disablePreviewCallback(): Camera is null");
            return;
        }

        try {
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
        } catch (RuntimeException e) {
            Log.e(TAG, "disablePreviewCallback(): Failed to disable preview callback: ", e);
        }
    }

    /**
     * The facing value is persisted under one global key with no id suffix, unlike the per-camera
     * settings.
     */
    @Override
    public void setCameraId(int cameraId) {
        super.setCameraId(cameraId);
        BtCamApp.getPreferences().edit().putInt("camera_current_id", cameraId).apply();
    }

    /**
     * A store-only flag; onPictureTaken reads it through isSaveAsFlipped when it hands the JPEG to
     * the saver.
     */
    @Override
    public void setSaveAsFlipped(boolean enabled) {
        BtCamApp.getPreferences().edit().putBoolean("camera_save_as_flipped" + getCameraId(), enabled).apply();
        super.setSaveAsFlipped(enabled);
        putParam("save-as-flipped", enabled + "");
    }

    /**
     * Unlike most setters, nothing is persisted to preferences; only super is updated after a
     * successful write.
     */
    @Override
    public boolean setFpsRange(int min, int max) {
        if (camera == null) {
            Log.e(TAG, "setPreviewFpsRange(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setPreviewFpsRange(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            // The current range is read as {min, max}. min is written as the minimum and max
            // as the maximum, in the API's fps x 1000 units, e.g. 15000 and 30000. Null parameters
            // return false without a log entry.
            int[] currentValue = new int[2];
            parameters.getPreviewFpsRange(currentValue);

            if (!(currentValue[0] == min && currentValue[1] == max)) {
                parameters.setPreviewFpsRange(min, max);
                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setPreviewFpsRange(): Error setting camera parameters: ", e);
                    return false;
                }

                // Upon successful parameters.setXXX()
                super.setFpsRange(min, max);
            }
            return true;
        }
        return false;
    }

    /**
     * Compares against the camera's current mode, not the stored one, so a mode already active on
     * the camera returns true without being persisted. The preference key ends in getModeSuffix(),
     * as getFocusMode's does.
     */
    @Override
    public boolean setFocusMode(String focusModeValue) {
        if (focusModeValue == null || focusModeValue.length() <= 0) {
            return false;
        }

        if (camera == null) {
            Log.e(TAG, "setFocusMode(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setFocusMode(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            String oldFocusMode = parameters.getFocusMode();
            if (oldFocusMode == null || !oldFocusMode.equals(focusModeValue)) {
                parameters.setFocusMode(focusModeValue);

                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setFocusMode(): Error setting camera parameters: ", e);
                    return false;
                }

                // Upon successful parameters.setXXX()
                BtCamApp.getPreferences().edit().putString("camera_focus_mode" + getCameraId() + getModeSuffix(), focusModeValue).apply();
                super.setFocusMode(focusModeValue);
                putParam("focus-mode", focusModeValue);
            }
            return true;
        }

        Log.e(TAG, "setFocusMode(): Camera parameters are null");
        return false;
    }

    @Override
    public void startPreview() {
        if (camera == null) {
            Log.e(TAG, "startPreview(): Camera is null");
            return;
        }

        try {
            camera.startPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "startPreview(): Failed to start preview: ", e);
        }

        // State 2 is set and onPreviewStarted fires even when startPreview threw.
        setCameraState(2);
        callback.onPreviewStarted();
    }

    /**
     * A store-only flag, written to per-camera preferences, super and putParam.
     */
    @Override
    public void setFocusBeforeSnap(boolean enabled) {
        BtCamApp.getPreferences().edit().putBoolean("camera_focus_before_snap" + getCameraId(), enabled).apply();
        super.setFocusBeforeSnap(enabled);
        putParam("focus-before-snap", enabled + "");
    }

    /**
     * Uses the same pattern as setColorEffect: compare with the live value, write, then persist
     * under a key with no mode suffix and call putParam.
     */
    @Override
    public boolean setSceneMode(String sceneModeValue) {
        if (sceneModeValue == null || sceneModeValue.length() <= 0) {
            return false;
        }

        if (camera == null) {
            Log.e(TAG, "setSceneMode(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setSceneMode(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            String oldSceneMode = parameters.getSceneMode();
            if (oldSceneMode == null || !oldSceneMode.equals(sceneModeValue)) {
                parameters.setSceneMode(sceneModeValue);

                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setSceneMode(): Error setting camera parameters: ", e);
                    return false;
                }

                // Upon successful parameters.setXXX()
                BtCamApp.getPreferences().edit().putString("camera_scene_mode" + getCameraId(), sceneModeValue).apply();
                super.setSceneMode(sceneModeValue);
                putParam("scene-mode", sceneModeValue);
            }
            return true;
        }

        Log.e(TAG, "setSceneMode(): Camera parameters are null");
        return false;
    }

    /**
     * Skips when the stored state is already 1, so repeated calls do nothing. Otherwise state 1 is
     * set and onPreviewStopped fires even if stopPreview threw.
     */
    @Override
    public void stopPreview() {
        if (camera == null || getCameraState() == 1) {
            if (camera == null) {
                Log.e(TAG, "stopPreview(): Camera is null");
            } else {
                Log.i(TAG, "stopPreview(): Preview already stopped before");
            }
            return;
        }

        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopPreview(): Failed to stop preview: ", e);
        }

        setCameraState(1);
        callback.onPreviewStopped();
    }

    /**
     * The preview format is kept only in super, with no preferences or putParam.
     */
    @Override
    public boolean setPreviewFormat(int pixelFormat) {
        if (camera == null) {
            Log.e(TAG, "setPreviewForma()t: Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setPreviewFormat(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            int oldPreviewFormat = parameters.getPreviewFormat();
            if (oldPreviewFormat != pixelFormat) {
                parameters.setPreviewFormat(pixelFormat);
                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setPreviewFormat(): Error setting camera parameters: ", e);
                    return false;
                }
                super.setPreviewFormat(pixelFormat);
            }
            return true;
        }

        Log.e(TAG, "setPreviewFormat(): Camera parameters are null");
        return false;
    }

    /**
     * Checks the input, compares it with the live effect, writes it, then persists it and calls
     * putParam.
     */
    @Override
    public boolean setColorEffect(String effectValue) {
        if (effectValue == null || effectValue.length() <= 0) {
            return false;
        }

        if (camera == null) {
            Log.e(TAG, "setColorEffect(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setColorEffect(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            String oldEffect = parameters.getColorEffect();
            if (oldEffect == null || !oldEffect.equals(effectValue)) {
                parameters.setColorEffect(effectValue);

                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setColorEffect(): Error setting camera parameters: ", e);
                    return false;
                }

                // Upon successful parameters.setXXX()
                BtCamApp.getPreferences().edit().putString("camera_color_effect" + getCameraId(), effectValue).apply();
                super.setColorEffect(effectValue);
                putParam("color-effect", effectValue);
            }
            return true;
        }

        Log.e(TAG, "setColorEffect(): Camera parameters are null");
        return false;
    }

    /**
     * Needs the driver support found by readCapabilities. The flag goes to super and putParam, not
     * to preferences.
     */
    @Override
    public boolean setAutoExposureLock(boolean enabled) {
        if (camera == null) {
            Log.e(TAG, "setAeLockEnabled(): Camera is null");
            return false;
        }

        if (!isAutoExposureLockSupported()) {
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setAeLockEnabled(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            boolean currentValue = parameters.getAutoExposureLock();
            if (currentValue != enabled) {
                parameters.setAutoExposureLock(enabled);
                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setAeLockEnabled(): Error setting camera parameters: ", e);
                    return false;
                }
                super.setAutoExposureLock(enabled);
                putParam("ae-lock", enabled + "");
            }
            return true;
        }

        Log.e(TAG, "setAeLockEnabled(): Camera parameters are null");
        return false;
    }

    /**
     * Does nothing while a camera is open. After releaseCamera sets camera to null, the next call
     * opens a camera again. CameraException from initializeCamera reaches the caller.
     */
    @Override
    public void openCamera() {
        if (camera == null) {
            initializeCamera();
        }
    }

    @Override
    public void setDisplayOrientation(int degree) {
        if (camera == null) {
            Log.e(TAG, "setDisplayOrientation(): Camera is null");
            return;
        }

        // set display orientation
        int rotation;
        // Front cameras use the mirrored form. Example: front sensor 270 with degree 90 gives (270
        // + 90) % 360 = 0, so rotation 0. A back sensor of 90 with degree 0 gives 90.
        // getCameraId() is compared with a facing constant, matching how initializeCamera stores
        // it.
        if (getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            int value = cameraInfo.orientation + degree;
            rotation = (360 - (value % 360)) % 360;

        } else {
            int value = cameraInfo.orientation - degree;
            rotation = (value + 360) % 360;
        }

        // The orientation is stored in super before the driver call, so it is kept even when
        // setDisplayOrientation throws.
        try {
            super.setPreviewOrientation(rotation);
            camera.setDisplayOrientation(rotation);
        } catch (RuntimeException e) {
            Log.e(TAG, "setDisplayOrientation(): Error setting camera parameters: ", e);
        }
    }

    /**
     * The AWB lock is stored in super only, with no preferences or putParam.
     */
    @Override
    public boolean setAwbLockEnabled(boolean enabled) {
        if (camera == null) {
            Log.e(TAG, "setAwbLockEnabled(): Camera is null");
            return false;
        }

        if (!isAwbLockSupported()) {
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setAwbLockEnabled(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            boolean currentValue = parameters.getAutoWhiteBalanceLock();
            if (currentValue != enabled) {
                parameters.setAutoWhiteBalanceLock(enabled);
                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setAwbLockEnabled(): Error setting camera parameters: ", e);
                    return false;
                }
                super.setAwbLockEnabled(enabled);
            }
            return true;
        }

        Log.e(TAG, "setAwbLockEnabled(): Camera parameters are null");
        return false;
    }

    /**
     * Describes the opened camera once initializeCamera has refilled cameraInfo; before that, it
     * holds whatever the last probe left.
     */
    @Override
    public int getSensorOrientation() {
        return cameraInfo.orientation;
    }

    /**
     * Flash is set as an int and translated to the driver's name. The int is what gets persisted,
     * under a key ending in getModeSuffix().
     */
    @Override
    public boolean setFlashMode(int flashMode) {
        if (camera == null) {
            Log.e(TAG, "setFlashMode(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setFlashMode(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            // toFlashName returning null rejects an int that has no driver name.
            String flashName = toFlashName(flashMode);
            if (flashName == null) {
                return false;
            }

            String currentValue = parameters.getFlashMode();
            if (TextUtils.isEmpty(currentValue) || !flashName.equals(currentValue)) {
                parameters.setFlashMode(flashName);
                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setFlashMode(): Error setting camera parameters: ", e);
                    return false;
                }

                // Upon successful parameters.setXXX()
                BtCamApp.getPreferences().edit().putInt("camera_flash_mode" + getCameraId() + getModeSuffix(), flashMode).apply();
                super.setFlashMode(flashMode);
                putParam("flash-mode", Integer.toString(flashMode));
            }
            return true;
        }

        Log.e(TAG, "setFlashMode(): Camera parameters are null");
        return false;
    }

    /**
     * Starts or stops the driver's face detection; results reach the callback through
     * faceDetectionListener. Needs the support found by readCapabilities.
     */
    @Override
    public boolean setFaceDetection(boolean enabled) {
        if (camera == null) {
            Log.e(TAG, "setFaceDetectionEnabled(): Camera is null");
            return false;
        }

        if (!isFaceDetectionSupported()) {
            return false;
        }

        try {
            // The listener is set before detection starts and cleared after it stops, so detection
            // never runs without a listener.
            if (enabled) {
                camera.setFaceDetectionListener(faceDetectionListener);
                camera.startFaceDetection();
            } else {
                camera.stopFaceDetection();
                camera.setFaceDetectionListener(null);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, enabled ? "setFaceDetectionEnabled(): Failed to start the face detection" : "setFaceDetectionEnabled(): Failed to stop the face detection", e);
            return false;
        }

        // The flag is persisted only after both driver calls have succeeded.
        BtCamApp.getPreferences().edit().putBoolean("camera_face_detection" + getCameraId(), enabled).apply();
        putParam("face-detection", enabled + "");
        return super.setFaceDetection(enabled);
    }

    @Override
    public synchronized void releaseCamera() {
        if (camera == null) {
            Log.e(TAG, "releaseCamera(): Camera is null");
            return;
        }
        // The preview is stopped and callbacks cleared before release. disablePreviewCallback is
        // also synchronized, and the nested call reenters the same monitor. State 1 is set
        // directly, bypassing stopPreview's already-stopped check. The camera is released even
        // when stopping threw.
        try {
            camera.stopPreview();
            setCameraState(1);
            disablePreviewCallback();
        } catch (RuntimeException e) {
            Log.e(TAG, "releaseCamera(): Failed to stop preview: ", e);
        }
        try {
            camera.release();
        } catch (RuntimeException e) {
            Log.e(TAG, "releaseCamera(): Failed to release camera: ", e);
        }

        // The field is cleared before onCameraReleased fires, so a listener that calls openCamera
        // from there gets a fresh open.
        camera = null;
        callback.onCameraReleased();
    }

    /**
     * A store-only setting, persisted per camera and sent to putParam as a string.
     */
    @Override
    public void setTimerMode(int timerMode) {
        BtCamApp.getPreferences().edit().putInt("camera_timer_mode" + getCameraId(), timerMode).apply();
        super.setTimerMode(timerMode);
        putParam("timer", Integer.toString(timerMode));
    }

    /**
     * The value is not checked against the minimum and maximum read in readCapabilities. An
     * unchanged value returns true without being persisted.
     */
    @Override
    public boolean setExposureValue(int expCompensation) {
        if (camera == null) {
            Log.e(TAG, "setExposureCompensation(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setExposureCompensation(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            if (expCompensation != parameters.getExposureCompensation()) {
                parameters.setExposureCompensation(expCompensation);
                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setExposureCompensation(): Error setting camera parameters: ", e);
                    return false;
                }

                BtCamApp.getPreferences().edit().putInt("camera_exposure_value" + getCameraId(), expCompensation).apply();
                super.setExposureValue(expCompensation);
                putParam("exposure-compensation", Integer.toString(expCompensation));
            }
            return true;
        }

        Log.e(TAG, "setExposureCompensation(): Camera parameters are null");
        return false;
    }

    /**
     * Rejects any index outside 0..getMaxZoom() before touching the camera. Example: with maxZoom
     * 30, an index of 31 returns false. An index equal to the camera's current one returns true,
     * and smoothZoom relies on that.
     */
    @Override
    public boolean setZoomValue(int value) {
        if (!(value >= 0 && value <= getMaxZoom())) {
            return false;
        }

        if (camera == null) {
            Log.e(TAG, "setZoom(): Camera is null");
            return false;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "setZoom(): Error getting camera parameters: ", e);
            return false;
        }

        if (parameters != null) {
            if (value != parameters.getZoom()) {
                parameters.setZoom(value);
                try {
                    setCameraParameters(parameters);
                } catch (RuntimeException e) {
                    Log.e(TAG, "setZoom(): Error setting camera parameters: ", e);
                    return false;
                }

                // Upon successful parameters.setXXX()
                BtCamApp.getPreferences().edit().putInt("camera_zoom_value" + getCameraId(), value).apply();
                super.setZoomValue(value);
                putParam("zoom", value + "");
            }
            return true;
        }

        Log.e(TAG, "setZoom(): Camera parameters are null");
        return false;
    }

    /**
     * Uses a global key, not a per-camera one; store-only.
     */
    @Override
    public void setScreenBrightness(int value) {
        BtCamApp.getPreferences().edit().putInt("camera_screen_brightness", value).apply();
        super.setScreenBrightness(value);
    }

    /**
     * Reads back the preview size; a camera size that differs goes to super only and is not
     * persisted.
     */
    @Override
    public CameraSize getPreviewSize() {
        CameraSize storedSize = super.getPreviewSize();

        if (camera == null) {
            Log.e(TAG, "getPreviewSize(): Camera is null");
            return storedSize;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getPreviewSize(): Error getting camera parameters: ", e);
            return storedSize;
        }

        if (parameters == null) {
            Log.e(TAG, "getPreviewSize(): Camera parameters are null");
            return storedSize;
        }

        Camera.Size size = parameters.getPreviewSize();
        if (size != null) {
            if (size.width != storedSize.width || size.height != storedSize.height) {
                Log.w(TAG, "getPreviewSize(): The saved preview size is different from the camera parameters");

                // Change the preview size
                super.setPreviewSize(size.width, size.height);
                return new CameraSize(size.width, size.height);
            }
        }

        return storedSize;
    }

    /**
     * Reads back the preview format the same way; a differing format is also not persisted.
     */
    @Override
    public int getPreviewFormat() {
        int previewFormat = super.getPreviewFormat();

        if (camera == null) {
            Log.e(TAG, "getPreviewFormat(): Camera is null");
            return previewFormat;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getPreviewFormat(): Error getting camera parameters: ", e);
            return previewFormat;
        }

        if (parameters == null) {
            Log.e(TAG, "getPreviewFormat(): Camera parameters are null");
            return previewFormat;
        }

        int cameraFormat = parameters.getPreviewFormat();
        if (previewFormat != cameraFormat) {
            Log.w(TAG, "getPreviewFormat(): The saved preview format is different from the camera parameters");

            // Change the preview format
            super.setPreviewFormat(cameraFormat);
            return cameraFormat;
        }

        return previewFormat;
    }

    /**
     * Flash read-back compares names: the stored int is turned into a name before the comparison.
     */
    @Override
    public int getFlashMode() {
        int flashValue = super.getFlashMode();

        if (camera == null) {
            Log.e(TAG, "getFlashMode(): Camera is null");
            return flashValue;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getFlashMode(): Error getting camera parameters: ", e);
            return flashValue;
        }

        if (parameters == null) {
            Log.e(TAG, "getFlashMode(): Camera parameters are null");
            return flashValue;
        }

        String flashName = toFlashName(flashValue);
        String rawFlashName = parameters.getFlashMode();
        // Same precedence as in getFocusMode: a non-null camera flash name that differs wins. It
        // is converted back to the int form before it is stored.
        if ((flashName == null && rawFlashName != null) || (flashName != null && rawFlashName != null) && !flashName.equals(rawFlashName)) {
            Log.w(TAG, "getFlashMode(): The saved flash mode is different from the camera parameters");

            // Change the value
            int rawFlashValue = toFlashValue(rawFlashName);
            BtCamApp.getPreferences().edit().putInt("camera_flash_mode" + getCameraId() + getModeSuffix(), rawFlashValue).apply();
            super.setFlashMode(rawFlashValue);
            putParam("flash-mode", Integer.toString(rawFlashValue));
            return rawFlashValue;
        }

        return flashValue;
    }

    /**
     * Reads back the exposure; a camera value that differs is persisted, stored in super and
     * passed to putParam.
     */
    @Override
    public int getExposureValue() {
        int expCompensation = super.getExposureValue();

        if (camera == null) {
            Log.e(TAG, "getExposureCompensation(): Camera is null");
            return expCompensation;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getExposureCompensation(): Error getting camera parameters: ", e);
            return expCompensation;
        }

        if (parameters == null) {
            Log.e(TAG, "getExposureCompensation(): Camera parameters are null");
            return expCompensation;
        }

        int rawValue = parameters.getExposureCompensation();
        if (expCompensation != rawValue) {
            Log.w(TAG, "getExposureCompensation(): The saved exposure is different from the camera parameters");

            // Change the value
            BtCamApp.getPreferences().edit().putInt("camera_exposure_value" + getCameraId(), rawValue).apply();
            super.setExposureValue(rawValue);
            putParam("exposure-compensation", Integer.toString(rawValue));
            return rawValue;
        }

        return expCompensation;
    }

    @Override
    public String getIsoValue() {
        String isoValue = super.getIsoValue();

        String isoKey = getIsoKey();
        // Without an ISO key there is nothing to read, so the stored value is returned.
        if (isoKey == null || isoKey.length() <= 0) {
            Log.e(TAG, "getIso(): Iso key is null");
            return isoValue;
        }

        if (camera == null) {
            Log.e(TAG, "getIso(): Camera is null");
            return isoValue;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getIso(): Error getting camera parameters: ", e);
            return isoValue;
        }

        if (parameters == null) {
            Log.e(TAG, "getIso(): Camera parameters are null");
            return isoValue;
        }

        String rawValue = parameters.get(isoKey);
        // Same rule as in getFocusMode, read under the current ISO key.
        if ((isoValue == null && rawValue != null) || (isoValue != null && rawValue != null) && !isoValue.equals(rawValue)) {
            Log.w(TAG, "getIso(): The saved iso is different from the camera parameters");

            // Change the value
            BtCamApp.getPreferences().edit().putString("camera_iso_value" + getCameraId(), rawValue).apply();
            super.setIsoValue(rawValue);
            putParam("iso", rawValue);
            return rawValue;
        }

        return isoValue;
    }

    @Override
    public String getWhiteBalance() {
        String whiteBalanceValue = super.getWhiteBalance();

        if (camera == null) {
            Log.e(TAG, "getWhiteBalance(): Camera is null");
            return whiteBalanceValue;
        }

        Parameters parameters;
        try {
            parameters = camera.getParameters();
        } catch (RuntimeException e) {
            Log.e(TAG, "getWhiteBalance(): Error getting camera parameters: ", e);
            return whiteBalanceValue;
        }

        if (parameters == null) {
            Log.e(TAG, "getWhiteBalance(): Camera parameters are null");
            return whiteBalanceValue;
        }

        String rawValue = parameters.getWhiteBalance();
        // Same rule as in getFocusMode. The camera's value is persisted and stored, with no
        // notification.
        if ((whiteBalanceValue == null && rawValue != null) || (whiteBalanceValue != null && rawValue != null) && !whiteBalanceValue.equals(rawValue)) {
            Log.w(TAG, "getWhiteBalance(): The saved white balance is different from the camera parameters");

            // Change the value
            BtCamApp.getPreferences().edit().putString("camera_white_balance" + getCameraId(), rawValue).apply();
            super.setWhiteBalance(rawValue);
            return rawValue;
        }

        return whiteBalanceValue;
    }

    /**
     * Callback interface for camera picture capturing.
     */
    private final class PictureCallback implements Camera.PictureCallback {

        /**
         * The orientation computed in takePicture; it decides whether width and height are
         * swapped.
         */
        private int rotation;

        /**
         * The location passed to the saver with the image; it may be null.
         */
        private Location location;

        /**
         * The capture request time in milliseconds; it is used for the file name and passed to the
         * saver.
         */
        private Long timestamp;

        /**
         * Constructor takes in the orientation and location.
         *
         * @param rotation  The orientation compensation.
         * @param location  The location to be saved into the image.
         * @param timestamp Picture taken time
         */
        PictureCallback(int rotation, Location location, long timestamp) {
            this.rotation = rotation;
            this.location = location;
            this.timestamp = timestamp;
        }

        /**
         * Runs when the driver delivers the JPEG. It queues the bytes on saverThread and reports
         * the outcome; the save itself finishes later through saverListener.
         */
        @Override
        public void onPictureTaken(byte[] jpeg, Camera camera) {
            boolean success = false;

            // If releaseCamera cleared the field before the JPEG arrived, nothing is saved and
            // failure is reported.
            if (CameraV1Manager.this.camera != null) {
                Parameters parameters;
                try {
                    parameters = CameraV1Manager.this.camera.getParameters();
                } catch (RuntimeException e) {
                    parameters = null;
                    Log.e(TAG, "onPictureTaken(): Error getting camera parameters: ", e);
                }

                // Parameters are read again to learn which picture size was in effect.
                if (parameters == null) {
                    callback.onPictureCaptured(false);
                    Log.e(TAG, "onPictureTaken(): Camera parameters are null");
                    return;
                }

                Camera.Size size = parameters.getPictureSize();
                Date date = new Date(timestamp);
                // Names are IMG_ followed by the request time in the device's locale and time
                // zone, for example IMG_ then eight date digits, an underscore and six time
                // digits.
                SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
                String fileName = dateFormat.format(date);

                int width;
                int height;
                // Rotations of 90 or 270 swap the dimensions. Example: a 4000x3000 picture at
                // rotation 90 is saved as 3000x4000.
                if (rotation == 0 || rotation == 180) {
                    width = size.width;
                    height = size.height;
                } else {
                    // We need to swap the width and height
                    width = size.height;
                    height = size.width;
                }

                // success only means that the data was queued for saving.
                saverThread.save(new CaptureData(getCameraId(), jpeg, fileName, timestamp, location, width, height, rotation, isSaveAsFlipped(), saverListener));
                success = true;
            }
            callback.onPictureCaptured(success);
        }
    }

    /**
     * Callback interface for camera focus.
     */
    private final class AutoFocusCallback implements Camera.AutoFocusCallback {

        /**
         * Passes on only the success flag; the Camera argument is ignored.
         */
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            callback.onAutoFocus(success);
        }
    }

    /**
     * Callback interface for camera face detection.
     */
    private final class FaceDetectionCallback implements Camera.FaceDetectionListener {

        @Override
        public void onFaceDetection(Camera.Face[] faces, Camera camera) {
            DetectedFace[] faceArray;
            // Null stays null and an empty array stays empty, so the callback can tell the two
            // apart. Rects are passed on unconverted, in the driver's -1000..1000 space.
            if (faces != null) {
                if (faces.length > 0) {
                    faceArray = new DetectedFace[faces.length];
                    for (int i = 0; i < faces.length; i++) {
                        faceArray[i] = new DetectedFace(faces[i].rect, faces[i].score);
                    }
                } else {
                    faceArray = new DetectedFace[0];
                }
            } else {
                faceArray = null;
            }
            callback.onFaceDetection(faceArray);
        }
    }

    /**
     * Forwards each preview frame's raw bytes, in the current preview format, while
     * enablePreviewCallback has it installed.
     */
    private final class PreviewFrameCallback implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            callback.onPreviewFrame(data);
        }
    }
}
