/*
 * Drives one device camera through the Android Camera2 API and keeps the settings held by
 * CameraParameters in step with a single shared preview request builder. openCamera picks a back
 * or front camera id, opens it and blocks until the device callback answers; onOpened then creates
 * the builder and reads the device characteristics into the lists of supported values.
 * startPreview builds a capture session on the preview texture and two ImageReaders, and most
 * setters edit captureRequestBuilder, re-send it as the repeating request and save the choice to
 * preferences. Still captures, autofocus triggers and face results all come back through
 * CaptureResultHandler on the background handler thread, which also restarts the preview after a
 * photo.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.common.base.Strings;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils.CollectionUtils;

/**
 * Camera wrapper that uses the Camera2 API.
 */
@TargetApi(21)
public class CameraV2Manager extends CameraParameters {

    private static final String TAG = "CameraV2Manager";

    /**
     * Receives preview frames from previewImageReader and hands their bytes to
     * callback.onPreviewFrame, but only while previewCallbackEnabled is true. The same listener
     * object is attached to each new preview reader that createPreviewSession builds.
     */
    private final PreviewFrameListener previewListener = new PreviewFrameListener();
    /**
     * Holds the rotation, location and timestamp for the next photo. takePicture stores them
     * before the still request is sent, and the listener reads them when the JPEG arrives on
     * captureImageReader, so one pending photo at a time shares this state.
     */
    private final PictureSaver pictureListener = new PictureSaver();

    /**
     * One callback object for every repeating and one-shot request, so preview results, the
     * pending autofocus outcome and still-capture completion all meet in handleCaptureResult on
     * the background thread.
     */
    private final CaptureResultHandler captureCallback = new CaptureResultHandler();
    /**
     * Camera2 id string of the device to open, chosen in initializeCamera by lens facing. It is
     * separate from the integer getCameraId, which holds 0 for the back side and 1 for the front
     * side.
     */
    private String chosenCameraId;
    /**
     * Thread and handler on which every device, session, capture and image-reader callback runs.
     * The constructor creates them, and stopBackgroundThread is the one place that ends the thread
     * and clears both fields.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private CameraDevice cameraDevice;
    /**
     * The single preview request builder shared by all setters. Each setting is written into it
     * and then sent with setRepeatingRequest, and captureStillPicture copies selected keys from it
     * into the still request. It stays null until onOpened, so setters that read or write it need
     * an open camera first.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    private CameraManager cameraManager = null;
    /**
     * Null while no preview session exists. setRepeatingRequest and capture check it and quietly
     * do nothing when it is null, and startPreview uses its null state to decide whether to build
     * a session.
     */
    private CameraCaptureSession captureSession;
    /**
     * Static metadata of the chosen camera, filled in onOpened. readCapabilities,
     * getZoomCropRegion, setZoomValue and activateParameters all read sensor and capability values
     * from it.
     */
    private CameraCharacteristics cameraCharacteristics = null;
    /**
     * Delivers preview frames at the preview size in the format from getPreviewFormat; it is
     * replaced on every new session.
     */
    private ImageReader previewImageReader;
    /**
     * Delivers JPEG stills at the picture size; it must exist before createPreviewSession lists
     * its surface as a session output.
     */
    private ImageReader captureImageReader;
    /**
     * Screen texture handed in by setPreviewTexture; createPreviewSession sizes its buffers and
     * wraps it in previewSurface.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Surface over surfaceTexture for the current session, added as a target of the repeating
     * preview request in onConfigured.
     */
    private Surface previewSurface;
    /**
     * Its monitor is the lock initializeCamera waits on after requesting the open. onOpened,
     * onDisconnected and onError each notify it, which is what lets that wait return.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        // Only defers to the base class and does not notify the lock; initializeCamera's wait ends
        // on the opened, disconnected or error callback instead.
        @Override
        public void onClosed(CameraDevice camera) {
            super.onClosed(camera);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // On disconnect or error the device is closed and cleared. notifyAll still runs so
            // that a caller waiting in initializeCamera is released, and it then sees cameraDevice as
            // null.
            camera.close();
            cameraDevice = null;
            synchronized (deviceStateCallback) {
                deviceStateCallback.notifyAll();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            synchronized (deviceStateCallback) {
                deviceStateCallback.notifyAll();
            }
        }

        @Override
        public void onOpened(CameraDevice camera) {
            // The device reference, the preview request builder and the characteristics are all
            // set before the notify below. This way the thread waiting in initializeCamera sees a
            // populated builder and the capability lists filled in by readCapabilities.
            cameraDevice = camera;
            // With no chosen id the builder and characteristics stay unset and readCapabilities is
            // skipped, but the notify below still runs.
            if (!Strings.isNullOrEmpty(chosenCameraId)) {
                try {
                    captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    // cameraManager was set by initializeCamera before openCamera was called, so
                    // it is available here.
                    cameraCharacteristics = cameraManager.getCameraCharacteristics(chosenCameraId);
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
                // Runs even when the try above failed; readCapabilities checks the device, builder
                // and characteristics for null and does nothing if any is missing.
                readCapabilities();
            }
            synchronized (deviceStateCallback) {
                deviceStateCallback.notifyAll();
            }
        }
    };
    /**
     * Its monitor is the lock createPreviewSession waits on after asking for a session;
     * onConfigured and onConfigureFailed both notify it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // A failed configuration must still wake createPreviewSession. captureSession stays
            // null in that case, so setRepeatingRequest and capture do nothing, and startPreview
            // will try again on its next call.
            synchronized (sessionStateCallback) {
                sessionStateCallback.notifyAll();
            }
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The session is stored first because setRepeatingRequest does nothing while
            // captureSession is null. captureImageReader's surface is not added to the builder, so
            // JPEG frames are produced only by the still request in captureStillPicture.
            captureSession = session;
            captureRequestBuilder.addTarget(previewSurface);
            captureRequestBuilder.addTarget(previewImageReader.getSurface());
            try {
                setRepeatingRequest(captureRequestBuilder);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            synchronized (sessionStateCallback) {
                sessionStateCallback.notifyAll();
            }
        }
    };
    /**
     * Written by enablePreviewCallback and disablePreviewCallback and read by PreviewFrameListener
     * on the background thread for each frame.
     */
    private boolean previewCallbackEnabled = false;

    /**
     * The background thread starts at once, so backgroundHandler exists before any open, session
     * or request call needs it.
     */
    public CameraV2Manager(CameraCallback callback) {
        super(callback);
        startBackgroundThread();
    }

    /**
     * Maps a rectangle in -1000..1000 coordinates (the range that toNormalizedRect produces) into
     * pixel coordinates inside scaleBound. First each edge becomes a 0..1 fraction: -1000 gives
     * 0.0, 0 gives 0.5, 1000 gives 1.0. These fractions are scaled to the preview size, and the
     * preview size is then fitted into scaleBound with its aspect ratio kept and the result
     * centered.
     */
    private Rect mapToCropRegion(Rect scaleBound, Rect normalizedRect) {
        // Each -1000..1000 edge becomes a 0..1 fraction of the preview; for example a left edge of
        // -500 gives 500 / 2000.0 = 0.25.
        double left = (normalizedRect.left + 1000) / 2000.0;
        double top = (normalizedRect.top + 1000) / 2000.0;
        double right = (normalizedRect.right + 1000) / 2000.0;
        double bottom = (normalizedRect.bottom + 1000) / 2000.0;

        CameraSize previewSize = getPreviewSize();
        // Scaling by size minus one makes a fraction of 1.0 land on the last pixel index; with a
        // 1920-wide preview, 0.5 gives (int) (0.5 * 1919) = 959.
        int x = Math.max((int) (left * (previewSize.width - 1)), 0);
        int y = Math.max((int) (top * (previewSize.height - 1)), 0);
        int cropW = Math.max((int) (right * (previewSize.width - 1)), 0);
        int cropH = Math.max((int) (bottom * (previewSize.height - 1)), 0);

        // Clamps the upper end to the preview size; the lower end is already held at zero by the
        // max calls above.
        x = Math.min(x, previewSize.width);
        cropW = Math.min(cropW, previewSize.width);
        y = Math.min(y, previewSize.height);
        cropH = Math.min(cropH, previewSize.height);

        // Scale amount = scaled bound / sensor bounds.
        int scaledW = scaleBound.width();
        // fw is the height the preview size would have if it were scaled to the full width of
        // scaleBound. The multiplication comes before the division so integer truncation happens
        // only once. Example: a 1920x1080 preview size in a 4000x3000 bound gives fw = 1080 *
        // 4000 / 1920 = 2250.
        int fw = previewSize.height * scaledW / previewSize.width;
        int scaledH = scaleBound.height();
        // If fitting to the full width would overflow the height, the fit is done on the height
        // instead, and the width is derived from it. Either way the preview size's aspect ratio
        // is kept.
        if (fw > scaledH) {
            fw = scaleBound.height();
            scaledW = previewSize.width * fw / previewSize.height;
        }
        // Both factors turn preview pixels into bound pixels and come from one fitted size, so
        // they differ only by integer rounding in fw or scaledW.
        double sw = scaledW / (double) previewSize.width;
        double sh = fw / (double) previewSize.height;

        // This centers the fitted area, leaving letterbox bars on the unused axis, and starts it
        // at scaleBound's origin, which a zoom crop moves. Continuing the example with the bound at
        // (0,0): offsetX = 0 and offsetY = (3000 - 2250) / 2 = 375, with both scales at about
        // 2.083.
        int offsetX = scaleBound.left + (scaleBound.width() - scaledW) / 2;
        int offsetY = scaleBound.top + (scaleBound.height() - fw) / 2;
        // Example continued: a normalized rect (-1000,-1000,0,0) gives preview pixels
        // (0,0,959,539) and, after scaling and the offset of 375, roughly (0,375,1997,1497) in the
        // bound.
        return new Rect(
                offsetX + (int) (x * sw), offsetY + (int) (y * sh),
                offsetX + (int) (cropW * sw), offsetY + (int) (cropH * sh)
        );
    }

    /**
     * Converts one CameraArea from -1000..1000 coordinates into a MeteringRectangle in sensor
     * coordinates inside the given crop region, keeping the area's weight unchanged.
     */
    private MeteringRectangle toMeteringRectangle(Rect cropRegion, CameraArea area) {
        Rect newFaceRect = mapToCropRegion(cropRegion, area.bounds);
        return new MeteringRectangle(newFaceRect, area.weight);
    }

    /**
     * Builds a fresh CaptureRequest from the builder on each call, so builder edits reach the
     * camera only when this runs again. Without a session it returns without error, which lets
     * setters run before startPreview; their values are sent later when onConfigured submits the
     * same builder.
     */
    private void setRepeatingRequest(CaptureRequest.Builder builder) throws CameraAccessException {
        if (captureSession != null && builder != null) {
            captureSession.setRepeatingRequest(builder.build(), captureCallback, backgroundHandler);
        }
    }

    /**
     * A non-zero iso turns auto exposure off and fixes the sensitivity, a 1000000000 / 12 =
     * 83333333 ns exposure and flash off. With iso 0 the flash name chooses the AE mode: off, auto
     * and on use AE flash control with the flash unit idle during preview, while torch keeps plain
     * AE and lights the flash steadily. An unknown name returns before anything is set, leaving
     * the builder as it was.
     */
    private void applyExposureMode(CaptureRequest.Builder builder, String flashMode, int iso) {
        if (iso != 0) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso);
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, 1000000000L / 12);
            builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        } else {
            int aeMode;
            int previewFlashMode;
            switch (flashMode) {
                case "off":
                    aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
                    previewFlashMode = CaptureRequest.FLASH_MODE_OFF;
                    break;
                case "auto":
                    aeMode = CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH;
                    previewFlashMode = CaptureRequest.FLASH_MODE_OFF;
                    break;
                case "on":
                    aeMode = CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                    previewFlashMode = CaptureRequest.FLASH_MODE_OFF;
                    break;
                case "torch":
                    aeMode = CaptureRequest.CONTROL_AE_MODE_ON;
                    previewFlashMode = CaptureRequest.FLASH_MODE_TORCH;
                    break;
                default:
                    return;
            }
            builder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
            builder.set(CaptureRequest.FLASH_MODE, previewFlashMode);
        }
    }

    /**
     * Turns cameraCharacteristics into the string and number lists CameraParameters offers for
     * each setting. Most lists are passed as null when the device reports nothing for them, while
     * the ISO list always gets a value. It relies on onOpened having set the device, builder and
     * characteristics; the guard below makes it do nothing otherwise.
     */
    private void readCapabilities() {
        if (cameraCharacteristics != null && cameraDevice != null && captureRequestBuilder != null) {
            // Names in this list are dropped from the white balance names built below.
            List<String> unsupportedWhites = new ArrayList<>();
            unsupportedWhites.add("manual");

            // This list is also the filter applied to scene and effect names further down.
            List<String> unsupportedFocuses = new ArrayList<>();
            unsupportedFocuses.add("continuous-video");
            unsupportedFocuses.add("manual");
            unsupportedFocuses.add("hdr");

            // Flash modes.
            Boolean available = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            // A missing FLASH_INFO_AVAILABLE value counts as no flash, and then the flash list is
            // passed on as null.
            boolean flashAvailable = available != null && available;
            List<String> supportedFlashModes = null;
            if (flashAvailable) {
                // With a flash, the same four names are offered in this fixed order without
                // checking each AE mode separately.
                supportedFlashModes = new ArrayList<>();
                supportedFlashModes.add("auto");
                supportedFlashModes.add("off");
                supportedFlashModes.add("on");
                supportedFlashModes.add("torch");
            }
            setFlashModes(supportedFlashModes);
            CollectionUtils.isEmpty(supportedFlashModes);

            // Picture sizes.
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map != null) {
                android.util.Size[] sizes = map.getOutputSizes(ImageFormat.JPEG);
                List<CameraSize> pictureSizes = null;
                // JPEG sizes are sorted largest width first, ties broken by larger height, so
                // 4000x3000, 4000x2250 and 1920x1080 end up in that order. setupImageReaders uses
                // entry 0 when no picture size is stored.
                if (sizes != null && sizes.length > 0) {
                    pictureSizes = new ArrayList<>();
                    for (android.util.Size size : sizes) {
                        pictureSizes.add(new CameraSize(size.getWidth(), size.getHeight()));
                    }
                    // Larger size comes first.
                    Collections.sort(pictureSizes, new Comparator<CameraSize>() {

                        public int compareSizes(CameraSize a, CameraSize b) {
                            int r = b.width - a.width;
                            if (r == 0) {
                                r = b.height - a.height;
                            }
                            return r;
                        }

                        @Override
                        public int compare(CameraSize o1, CameraSize o2) {
                            return compareSizes(o1, o2);
                        }
                    });
                }
                setPictureSizes(pictureSizes);
                sizes = map.getOutputSizes(SurfaceTexture.class);
                // Preview sizes default to the picture list when the map gives no SurfaceTexture
                // sizes; otherwise they keep the map's own order.
                List<CameraSize> previewSizes = pictureSizes;
                if (sizes != null && sizes.length > 0) {
                    previewSizes = new ArrayList<>();
                    for (android.util.Size size : sizes) {
                        previewSizes.add(new CameraSize(size.getWidth(), size.getHeight()));
                    }
                }
                setPreviewSizes(previewSizes);
            }

            // White balances.
            List<String> whites = null;
            int[] wbs = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);
            // Each reported AWB constant becomes a name through awbModeName; constants without a
            // name give null and are skipped.
            if (wbs != null && wbs.length > 0) {
                whites = new ArrayList<>();
                for (int wb : wbs) {
                    String awbMode = awbModeName(wb);
                    if (!Strings.isNullOrEmpty(awbMode) && !unsupportedWhites.contains(awbMode)) {
                        whites.add(awbMode);
                    }
                }
                // "auto" is moved to the front so that activateParameters, which falls back to
                // the first entry when nothing is saved, picks auto. The same is done for focus
                // modes below.
                if (whites.remove("auto")) {
                    whites.add(0, "auto");
                }
            }
            setWhiteBalances(whites);

            // Focus modes.
            List<String> focuses = null;
            int[] afModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes != null && afModes.length > 0) {
                focuses = new ArrayList<>();
                for (int afMode : afModes) {
                    String afModeName = afModeName(afMode);
                    if (!Strings.isNullOrEmpty(afModeName) && !unsupportedFocuses.contains(afModeName)) {
                        focuses.add(afModeName);
                    }
                }
                if (focuses.remove("auto")) {
                    focuses.add(0, "auto");
                }
            }
            setFocusModes(focuses);
            Integer afRegions = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            // Focus areas are reported only when the device allows at least one AF region and
            // "auto" is among the focus names.
            setFocusAreasSupported(afRegions != null && afRegions > 0 && isValueSupported(
                    "auto", focuses));
            setContinuousFocusSupported(isValueSupported("continuous-picture", focuses));

            // Scene modes.
            List<String> scenes = null;
            int[] sceneModes = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);
            if (sceneModes != null && sceneModes.length > 0) {
                scenes = new ArrayList<>();
                for (int sceneMode : sceneModes) {
                    String sceneName = sceneModeName(sceneMode);
                    if (!Strings.isNullOrEmpty(sceneName) && !unsupportedFocuses.contains(sceneName)) {
                        scenes.add(sceneName);
                    }
                }
                // Unlike white balance and focus, "auto" is inserted even when the device does not
                // report the disabled scene mode, so a non-null scene list always starts with
                // "auto".
                int index = scenes.indexOf("auto");
                if (index != -1) {
                    if (index != 0) {
                        scenes.remove(index);
                        scenes.add(0, "auto");
                    }
                    // Nothing to adjust.
                } else {
                    scenes.add(0, "auto");
                }
            }
            setSceneModes(scenes);

            // Color effects.
            List<String> colors = null;
            int[] effects = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);
            if (effects != null && effects.length > 0) {
                colors = new ArrayList<>();
                for (int effect : effects) {
                    String color = effectModeName(effect);
                    if (!Strings.isNullOrEmpty(color) && !unsupportedFocuses.contains(color)) {
                        colors.add(color);
                    }
                }
                // "none" is the effect name for CONTROL_EFFECT_MODE_OFF and is moved to the front
                // the same way "auto" is for white balance.
                if (colors.remove("none")) {
                    colors.add(0, "none");
                }
            }
            setColorEffects(colors);

            // Exposures.
            Range<Integer> exposures = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
            // The compensation range is in device steps; activateParameters and setExposureValue
            // later pass the chosen value straight to CONTROL_AE_EXPOSURE_COMPENSATION.
            if (exposures != null) {
                setMinExposure(exposures.getLower());
                setMaxExposure(exposures.getUpper());
            }


            // ISO values.
            Range<Integer> isoRange = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
            List<String> isoList = null;
            if (isoRange != null) {
                isoList = new ArrayList<>();
                isoList.add("auto");
                // Only standard values inside the sensor range are offered; a range of 100..3200
                // gives auto, 100, 200, 400, 800, 1600 and 3200.
                int[] NORMAL_ISO_VALUES = {50, 100, 200, 400, 800, 1600, 3200, 6400};
                for (int isoValue : NORMAL_ISO_VALUES) {
                    if (isoRange.getLower() <= isoValue && isoValue <= isoRange.getUpper()) {
                        isoList.add("" + isoValue);
                    }
                }
            }
            // Used when the sensor range is unknown, so the ISO list always has entries with
            // "auto" first.
            if (isoList == null) {
                isoList = new ArrayList<>();
                isoList.add("auto");
                isoList.add("" + 50);
                isoList.add("" + 100);
                isoList.add("" + 200);
                isoList.add("" + 400);
                isoList.add("" + 800);
                isoList.add("" + 1600);
            }
            setIsoValues(isoList);


            // Zoom.
            Float zoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            boolean zoomSupported;
            // A missing or non-positive maximum digital zoom means zoom is reported as unsupported
            // and no ratio list is set.
            if (zoom != null && zoom > 0) {
                zoomSupported = true;
            } else {
                zoomSupported = false;
            }
            setZoomSupported(zoomSupported);

            // Zoom ratios grow geometrically from 100 to the maximum digital zoom.
            if (zoomSupported) {
                // There are 20 steps per doubling of zoom. With a max zoom of 4, maxSteps = (int)
                // (20 * 2.0000...) = 40 and base = 4^(1/40), about 1.0353, giving 100, 39 middle
                // values and 400: 41 entries, max index 40. The tiny addend keeps an exact power
                // of two from truncating one step short. A max zoom of 1.0 gives maxSteps 0, no
                // middle entries and the list 100, 100.
                int steps = 20;
                int maxSteps = (int) (steps * Math.log(zoom + 1.0e-11) / Math.log(2));
                double base = Math.pow(zoom, 1.0 / maxSteps);
                List<Integer> zoomRatios = new ArrayList<>();
                zoomRatios.add(100);
                double midZoom = 1;
                for (int i = 0; i < maxSteps - 1; i++) {
                    midZoom *= base;
                    zoomRatios.add((int) (100 * midZoom));
                }
                zoomRatios.add((int) (100 * zoom));
                setZoomRatios(zoomRatios);
                // The maximum zoom value is the last index into the ratio list, not a ratio.
                setMaxZoom(zoomRatios.size() - 1);
            }



            Integer regions = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            // Metering areas need at least one AE region on the device.
            setMeteringAreasSupported(regions != null && regions > 0);

            // AE lock
            Boolean aeLockAvailable = true;
            // Below API 23 (M) the AE lock key is not queried and the lock is assumed to be
            // available; the AWB lock below is handled the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                aeLockAvailable = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE);
            }
            setAutoExposureLockSupported(aeLockAvailable != null && aeLockAvailable);

            // AWB lock
            Boolean awbLockAvailable = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                awbLockAvailable = cameraCharacteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE);
            }
            setAwbLockSupported(awbLockAvailable != null && awbLockAvailable);

            // Face detection
            List<Integer> faceDetectionModes = null;
            int[] data = cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
            boolean faceDetectionModesSupported = false;
            // Every reported face mode is kept, including off, but support needs the simple or
            // full mode together with a positive maximum face count.
            if (data != null) {
                faceDetectionModes = new ArrayList<Integer>();
                for (int mode : data) {
                    faceDetectionModes.add(mode);
                    if(mode == CameraMetadata.STATISTICS_FACE_DETECT_MODE_SIMPLE) {
                        faceDetectionModesSupported = true;
                    }
                    if(mode == CameraMetadata.STATISTICS_FACE_DETECT_MODE_FULL) {
                        faceDetectionModesSupported = true;
                    }
                }
            }
            boolean faceDetectionSupported = false;
            if(faceDetectionModesSupported) {
                Integer count = cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
                if(count != null && count > 0) {
                    faceDetectionSupported = true;
                }
            }
            setFaceDetectionSupported(faceDetectionSupported);
            setFaceDetectionModes(faceDetectionModes);
        }
    }

    /**
     * Chooses a camera id by lens facing, loads the saved settings for that side, opens the device
     * and blocks until deviceStateCallback answers. It returns early, with nothing opened, when
     * the camera permission is missing, the camera service is absent, no camera exists or no id
     * matches.
     */
    private void initializeCamera() {
        BtCamApp app = BtCamApp.getInstance();
        Context context = app.getApplicationContext();
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Camera permission denied");
            return;
        }
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            Log.e(TAG, "Camera manager is null");
            return;
        }
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            if (cameraIds.length == 0) { // No camera
                Log.e(TAG, "Camera is not found");
                return;
            } else {
                setCameraCount(cameraManager.getCameraIdList().length);
                // A saved side of 0 or 1 takes the camera facing that way, the later matching id
                // winning. With -1 the back camera is preferred: any back camera replaces a front
                // choice, and the getCameraId check lets only the first front camera be taken
                // while no side is recorded. Cameras with another facing are never chosen.
                int currentId = getCameraId();
                for (String cameraId : cameraManager.getCameraIdList()) {
                    CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                    Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing == null) {
                        continue;
                    }
                    if (currentId != -1) {
                        if ((lensFacing == CameraCharacteristics.LENS_FACING_BACK && currentId == 0)
                                || (lensFacing == CameraCharacteristics.LENS_FACING_FRONT && currentId == 1)) {
                            chosenCameraId = cameraId;
                        }
                    } else {
                        if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) {
                            chosenCameraId = cameraId;
                            setCameraId(0);
                        } else if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                            if (getCameraId() == -1) { // No back camera chosen yet
                                chosenCameraId = cameraId;
                                setCameraId(1);
                            }
                        }
                    }
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // If no id matched, nothing is opened and the auto focus support is not set.
        if (Strings.isNullOrEmpty(chosenCameraId)) {
            Log.e(TAG, "Available camera is not found");
            return;
        }
        // Saved settings for the chosen side are loaded before the device opens.
        loadCameraSettings(getCameraId());
        if (hasCamera(context)) {
            try {
                // initializeCamera blocks here until deviceStateCallback calls notifyAll from onOpened,
                // onDisconnected or onError. Those callbacks arrive on backgroundHandler's thread.
                // So this method must not run on that thread, and every terminal callback must
                // notify, or this wait never returns. The open is requested under the lock, so a
                // callback that comes at once can't notify before the wait.
                synchronized (deviceStateCallback) {
                    cameraManager.openCamera(chosenCameraId, deviceStateCallback, backgroundHandler);
                    deviceStateCallback.wait();
                }
            } catch (CameraAccessException e) {
                Log.e(TAG, "Camera is not available: ", e);
            } catch (InterruptedException e) {
                throw new RuntimeException("Interrupted while waiting for camera opening.", e);
            }
        } else {
            Log.e(TAG, "No camera feature");
        }
        // Runs whenever an id was chosen, even if the open failed or the wait above ended on an
        // error.
        setAutoFocusSupported(hasAutoFocus(context));
    }

    /**
     * setupImageReaders runs first because captureImageReader's surface has to be listed when the
     * session is created. A surface that is not among the session outputs cannot be used later as
     * a still-capture target. surfaceTexture must already have been handed in through
     * setPreviewTexture.
     */
    private void createPreviewSession() {
        if (cameraDevice != null) {
            setupImageReaders();
            // The builder still targets the previous session's surfaces, which the new session
            // won't list, and the previous preview reader is closed before it is replaced.
            if (previewSurface != null) {
                captureRequestBuilder.removeTarget(previewSurface);
            }
            if (previewImageReader != null) {
                captureRequestBuilder.removeTarget(previewImageReader.getSurface());
                previewImageReader.close();
            }
            try {
                // The preview size sets both the frame reader and the texture buffers, so the
                // screen and the frame callback get frames of the same size; the session then
                // lists the screen, JPEG and frame surfaces.
                CameraSize size = getPreviewSize();
                try {
                    // At most two images are held; PreviewFrameListener takes the latest one and
                    // closes it, so a buffer is free for the next frame.
                    previewImageReader = ImageReader.newInstance(size.width, size.height,
                            getPreviewFormat(), 2);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "createCameraPreviewSession(): Failed to set preview format: " + e);
                }
                previewImageReader.setOnImageAvailableListener(previewListener, backgroundHandler);
                surfaceTexture.setDefaultBufferSize(size.width, size.height);
                previewSurface = new Surface(surfaceTexture);
                synchronized (sessionStateCallback) {
                    // Requested under the lock, so a callback that comes at once can't notify
                    // before the wait below.
                    cameraDevice.createCaptureSession(
                            Arrays.asList(previewSurface, captureImageReader.getSurface(),
                                    previewImageReader.getSurface()),
                            sessionStateCallback, backgroundHandler);
                    // Returns after onConfigured has sent the repeating request, or after
                    // onConfigureFailed, in which case captureSession stays null.
                    sessionStateCallback.wait();
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void onPictureSkipped() {
    }

    /**
     * Builds a separate still request that copies the chosen preview settings, targets only
     * captureImageReader and carries tag 1. The repeating preview is stopped before the capture is
     * sent; handleCaptureResult re-sends the preview builder when the tagged capture completes,
     * and PictureSaver reports success when the JPEG arrives. A CameraAccessException reports a
     * failed picture through onPictureCaptured(false).
     */
    @SuppressWarnings("unchecked")
    private void captureStillPicture() {
        try {
            CaptureRequest.Builder captureBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The photo takes the settings made on the preview: zoom crop, scene, exposure and
            // flash, focus, white balance, effect, GPS and JPEG quality.
            for (CaptureRequest.Key key : Arrays.asList(CaptureRequest.SCALER_CROP_REGION,
                    CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_SCENE_MODE,
                    CaptureRequest.CONTROL_AE_MODE, CaptureRequest.FLASH_MODE,
                    CaptureRequest.SENSOR_SENSITIVITY, CaptureRequest.SENSOR_EXPOSURE_TIME,
                    CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, CaptureRequest.CONTROL_AE_LOCK,
                    CaptureRequest.CONTROL_AE_REGIONS, CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_REGIONS, CaptureRequest.LENS_FOCUS_DISTANCE,
                    CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_LOCK,
                    CaptureRequest.CONTROL_EFFECT_MODE, CaptureRequest.JPEG_GPS_LOCATION,
                    CaptureRequest.JPEG_QUALITY)) {
                // Keys that the preview builder does not hold keep the still template's default
                // values.
                Object value = captureRequestBuilder.get(key);
                if (value != null) {
                    captureBuilder.set(key, value);
                }
            }
            captureBuilder.set(CaptureRequest.CONTROL_CAPTURE_INTENT, CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE);
            captureBuilder.addTarget(captureImageReader.getSurface());
            // handleCaptureResult restarts the preview only for requests tagged 1.
            captureBuilder.setTag(1);

            // Stop preview and restart when done.
            captureSession.stopRepeating();
            callback.onShutter();
            capture(captureBuilder);
        } catch (CameraAccessException e) {
            callback.onPictureCaptured(false);
            Log.e(TAG, "captureStillPicture(): Error taking a picture: ", e);
        }
        // State 6 is set whether or not the capture was actually sent.
        setCameraState(6);
    }

    /**
     * Replaces the JPEG reader. A stored picture size is used when either side is positive;
     * otherwise the first, largest, listed size is used and also stored as the picture size. With
     * neither, captureImageReader stays null.
     */
    private void setupImageReaders() {
        closeCaptureImageReader();

        CameraSize size = super.getPictureSize();
        if (size.width > 0 || size.height > 0) {
            captureImageReader = ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 2);
            captureImageReader.setOnImageAvailableListener(pictureListener, backgroundHandler);
        } else {
            // Default to the first (largest) picture size.
            List<CameraSize> sizes = getPictureSizes();
            if (!CollectionUtils.isEmpty(sizes)) {
                captureImageReader = ImageReader.newInstance(sizes.get(0).width, sizes.get(0).height,
                        ImageFormat.JPEG, 2);
                captureImageReader.setOnImageAvailableListener(pictureListener, backgroundHandler);
                super.setPictureSize(sizes.get(0).width, sizes.get(0).height);
            }
        }
    }

    private void closeCaptureImageReader() {
        if (captureImageReader != null) {
            captureImageReader.close();
            captureImageReader = null;
        }
    }

    /**
     * The handler is bound to the new thread's looper, so everything posted through
     * backgroundHandler runs on that one thread in order.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * quitSafely lets already queued messages run, and join waits for the thread to end before the
     * fields are cleared. If the join is interrupted, both fields keep their old values.
     */
    private void stopBackgroundThread() {
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the crop region set on the preview builder, or else the full active array shifted to
     * start at (0,0), so an array of (8,8,4008,3008) becomes (0,0,4000,3000). Returns null when
     * neither is known.
     */
    private Rect getZoomCropRegion() {
        Rect cropRect = null;
        if (captureRequestBuilder != null) {
            cropRect = captureRequestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
            if (cropRect != null) {
                return cropRect;
            }
        }
        // Return full active array size.
        cropRect = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (cropRect != null) {
            cropRect.right -= cropRect.left;
            cropRect.left = 0;
            cropRect.bottom -= cropRect.top;
            cropRect.top = 0;
        }
        return cropRect;
    }

    /**
     * Reverses the first step of mapToCropRegion: a sensor rectangle inside rect becomes
     * -1000..1000 coordinates, clamped at both ends. With rect (0,0,4000,3000) and a face left
     * edge of 1000, l = 1000 / 3999, about 0.25, and (int) 500.1 - 1000 gives -500.
     */
    private Rect toNormalizedRect(Rect rect, Rect face) {
        double l = (double) (face.left - rect.left) / (rect.width() - 1);
        double t = (double) (face.top - rect.top) / (rect.height() - 1);
        double r = (double) (face.right - rect.left) / (rect.width() - 1);
        double b = (double) (face.bottom - rect.top) / (rect.height() - 1);
        int left = Math.max((int) (l * 2000) - 1000, -1000);
        int right = Math.max((int) (r * 2000) - 1000, -1000);
        int top = Math.max((int) (t * 2000) - 1000, -1000);
        int bottom = Math.max((int) (b * 2000) - 1000, -1000);
        return new Rect(Math.min(left, 1000), Math.min(top, 1000), Math.min(right, 1000), Math.min(bottom, 1000));
    }

    /**
     * Sends a one-shot request built from the builder's current state; like setRepeatingRequest it
     * does nothing without a session.
     */
    private void capture(CaptureRequest.Builder builder) throws CameraAccessException {
        if (captureSession != null && builder != null) {
            captureSession.capture(builder.build(), captureCallback, backgroundHandler);
        }
    }

    /**
     * Turns a saved white balance name into its Camera2 constant, or -1 for an unknown name;
     * callers treat -1 as a rejection or reset the name to auto.
     */
    private int parseAwbMode(String awbMode) {
        switch (awbMode) {
            case "auto":
                return CameraMetadata.CONTROL_AWB_MODE_AUTO;
            case "incandescent":
                return CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT;
            case "fluorescent":
                return CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT;
            case "warm-fluorescent":
                return CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT;
            case "daylight":
                return CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT;
            case "cloudy-daylight":
                return CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT;
            case "twilight":
                return CameraMetadata.CONTROL_AWB_MODE_TWILIGHT;
            case "shade":
                return CameraMetadata.CONTROL_AWB_MODE_SHADE;
        }
        return -1;
    }

    /**
     * "infinity" stands for AF off; callers pair it with a focus distance of 0.0, which Camera2
     * treats as focus at infinity.
     */
    private int parseAfMode(String afMode) {
        switch (afMode) {
            case "auto":
                return CameraMetadata.CONTROL_AF_MODE_AUTO;
            case "infinity":
                return CameraMetadata.CONTROL_AF_MODE_OFF;
            case "macro":
                return CameraMetadata.CONTROL_AF_MODE_MACRO;
            case "continuous-video":
                return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
            case "continuous-picture":
                return CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
            case "edof":
                return CameraMetadata.CONTROL_AF_MODE_EDOF;
        }
        return -1;
    }

    /**
     * "auto" maps to the disabled scene mode; callers pair that with CONTROL_MODE_AUTO and every
     * other scene with CONTROL_MODE_USE_SCENE_MODE.
     */
    private int parseSceneMode(String sceneMode) {
        switch (sceneMode) {
            case "auto":
                return CameraMetadata.CONTROL_SCENE_MODE_DISABLED;
            case "action":
                return CameraMetadata.CONTROL_SCENE_MODE_ACTION;
            case "portrait":
                return CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT;
            case "landscape":
                return CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE;
            case "night":
                return CameraMetadata.CONTROL_SCENE_MODE_NIGHT;
            case "night-portrait":
                return CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT;
            case "theatre":
                return CameraMetadata.CONTROL_SCENE_MODE_THEATRE;
            case "beach":
                return CameraMetadata.CONTROL_SCENE_MODE_BEACH;
            case "snow":
                return CameraMetadata.CONTROL_SCENE_MODE_SNOW;
            case "sunset":
                return CameraMetadata.CONTROL_SCENE_MODE_SUNSET;
            case "steadyphoto":
                return CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO;
            case "fireworks":
                return CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS;
            case "sports":
                return CameraMetadata.CONTROL_SCENE_MODE_SPORTS;
            case "party":
                return CameraMetadata.CONTROL_SCENE_MODE_PARTY;
            case "candlelight":
                return CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT;
            case "barcode":
                return CameraMetadata.CONTROL_SCENE_MODE_BARCODE;
            case "high-speed-video":
                return CameraMetadata.CONTROL_SCENE_MODE_HIGH_SPEED_VIDEO;
        }
        return -1;
    }

    /**
     * "none" maps to the off effect; other names map one to one onto effect constants.
     */
    private int parseEffectMode(String effectMode) {
        switch (effectMode) {
            case "none":
                return CameraMetadata.CONTROL_EFFECT_MODE_OFF;
            case "mono":
                return CameraMetadata.CONTROL_EFFECT_MODE_MONO;
            case "negative":
                return CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE;
            case "solarize":
                return CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE;
            case "sepia":
                return CameraMetadata.CONTROL_EFFECT_MODE_SEPIA;
            case "posterize":
                return CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE;
            case "whiteboard":
                return CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD;
            case "blackboard":
                return CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD;
            case "aqua":
                return CameraMetadata.CONTROL_EFFECT_MODE_AQUA;
        }
        return -1;
    }

    /**
     * Reverse of parseAwbMode; constants without a name, such as AWB off, give null and are left
     * out by readCapabilities.
     */
    private String awbModeName(int mode) {
        String awbMode;
        switch (mode) {
            case CameraMetadata.CONTROL_AWB_MODE_AUTO:
                awbMode = "auto";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT:
                awbMode = "incandescent";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT:
                awbMode = "fluorescent";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT:
                awbMode = "warm-fluorescent";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT:
                awbMode = "daylight";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT:
                awbMode = "cloudy-daylight";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_TWILIGHT:
                awbMode = "twilight";
                break;
            case CameraMetadata.CONTROL_AWB_MODE_SHADE:
                awbMode = "shade";
                break;
            default:
                return null;
        }
        return awbMode;
    }

    /**
     * Reverse of parseAfMode, with AF off reported as "infinity"; constants without a name give
     * null.
     */
    private String afModeName(int mode) {
        String afMode;
        switch (mode) {
            case CameraMetadata.CONTROL_AF_MODE_AUTO:
                afMode = "auto";
                break;
            case CameraMetadata.CONTROL_AF_MODE_OFF:
                afMode = "infinity";
                break;
            case CameraMetadata.CONTROL_AF_MODE_MACRO:
                afMode = "macro";
                break;
            case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                afMode = "continuous-video";
                break;
            case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                afMode = "continuous-picture";
                break;
            case CameraMetadata.CONTROL_AF_MODE_EDOF:
                afMode = "edof";
                break;
            default:
                return null;
        }
        return afMode;
    }

    /**
     * Reverse of parseSceneMode, with the disabled scene mode reported as "auto"; constants
     * without a name give null.
     */
    private String sceneModeName(int sceneMode) {
        String scene;
        switch (sceneMode) {
            case CameraMetadata.CONTROL_SCENE_MODE_DISABLED:
                scene = "auto";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_ACTION:
                scene = "action";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_PORTRAIT:
                scene = "portrait";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_LANDSCAPE:
                scene = "landscape";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_NIGHT:
                scene = "night";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_NIGHT_PORTRAIT:
                scene = "night-portrait";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_THEATRE:
                scene = "theatre";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_BEACH:
                scene = "beach";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_SNOW:
                scene = "snow";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_SUNSET:
                scene = "sunset";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_STEADYPHOTO:
                scene = "steadyphoto";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_FIREWORKS:
                scene = "fireworks";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_SPORTS:
                scene = "sports";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_PARTY:
                scene = "party";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_CANDLELIGHT:
                scene = "candlelight";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_BARCODE:
                scene = "barcode";
                break;
            case CameraMetadata.CONTROL_SCENE_MODE_HIGH_SPEED_VIDEO:
                scene = "high-speed-video";
                break;
            default:
                return null;
        }
        return scene;
    }

    /**
     * Reverse of parseEffectMode, with the off effect reported as "none"; constants without a name
     * give null.
     */
    private String effectModeName(int mode) {
        String effectMode;
        switch (mode) {
            case CameraMetadata.CONTROL_EFFECT_MODE_OFF:
                effectMode = "none";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_MONO:
                effectMode = "mono";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_NEGATIVE:
                effectMode = "negative";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_SOLARIZE:
                effectMode = "solarize";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_SEPIA:
                effectMode = "sepia";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_POSTERIZE:
                effectMode = "posterize";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_WHITEBOARD:
                effectMode = "whiteboard";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_BLACKBOARD:
                effectMode = "blackboard";
                break;
            case CameraMetadata.CONTROL_EFFECT_MODE_AQUA:
                effectMode = "aqua";
                break;
            default:
                return null;
        }
        return effectMode;
    }

    @Override
    public CameraSize getPictureSize() {
        return super.getPictureSize();
    }

    /**
     * Checks the stored focus name against the builder. A known name that differs from the
     * builder's AF mode is replaced by the builder's mode name, and an unknown name becomes auto;
     * either change is saved to preferences and to CameraParameters. If the builder holds no AF
     * mode, the stored name is returned unchanged. It reads the builder, so it needs an open
     * camera.
     */
    @Override
    public String getFocusMode() {
        String focusMode = super.getFocusMode();
        if (!Strings.isNullOrEmpty(focusMode)) {
            boolean needToSave = false;
            int afMode = parseAfMode(focusMode);
            if (afMode != -1) {
                Integer mode = captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
                if (mode != null) {
                    if (mode != afMode) {
                        Log.w(TAG, "getFocusMode(): "
                                + "The saved focus mode is different from the camera parameters");
                        focusMode = afModeName(mode);
                        needToSave = true;
                    }
                    // Nothing to adjust: mode == afMode.
                }
            } else {
                // Correct unknown focus mode.
                Log.w(TAG, "getFocusMode(): Unknown focus mode " + focusMode + ", reset to auto mode");
                focusMode = "auto";
                needToSave = true;
            }
            if (needToSave) {
                // The focus preference key includes getModeSuffix, the same key setFocusMode
                // writes.
                BtCamApp.getPreferences().edit().putString(
                        "camera_focus_mode" + getCameraId() + getModeSuffix(), focusMode).apply();
                super.setFocusMode(focusMode);
            }
        }
        return focusMode;
    }

    /**
     * Same check as getFocusMode for the scene: a mismatch takes the builder's scene name and an
     * unknown name becomes auto. The preference key has no mode suffix.
     */
    @Override
    public String getSceneMode() {
        String scene = super.getSceneMode();
        if (!Strings.isNullOrEmpty(scene)) {
            boolean needToSave = false;
            int sceneMode = parseSceneMode(scene);
            if (sceneMode != -1) {
                Integer mode = captureRequestBuilder.get(CaptureRequest.CONTROL_SCENE_MODE);
                if (mode != null) {
                    if (mode != sceneMode) {
                        Log.w(TAG, "getSceneMode(): "
                                + "The saved scene mode is different from the camera parameters");
                        scene = sceneModeName(mode);
                        needToSave = true;
                    }
                    // Nothing to adjust: mode == sceneMode.
                }
            } else {
                // Correct unknown scene mode.
                Log.w(TAG, "getSceneMode(): Unknown scene mode " + scene + ", reset to auto mode");
                scene = "auto";
                needToSave = true;
            }
            if (needToSave) {
                BtCamApp.getPreferences().edit().putString(
                        "camera_scene_mode" + getCameraId(), scene).apply();
                super.setSceneMode(scene);
            }
        }
        return scene;
    }

    /**
     * Same check as getFocusMode for the color effect: a mismatch takes the builder's effect name
     * and an unknown name becomes none.
     */
    @Override
    public String getColorEffect() {
        String effect = super.getColorEffect();
        if (!Strings.isNullOrEmpty(effect)) {
            boolean needToSave = false;
            int effectMode = parseEffectMode(effect);
            if (effectMode != -1) {
                Integer mode = captureRequestBuilder.get(CaptureRequest.CONTROL_EFFECT_MODE);
                if (mode != null) {
                    if (mode != effectMode) {
                        Log.w(TAG, "getColorEffect(): "
                                + "The saved color effect is different from the camera parameters");
                        effect = effectModeName(mode);
                        needToSave = true;
                    }
                    // Nothing to adjust: mode == effectMode.
                }
            } else {
                // Correct unknown effect.
                Log.w(TAG, "getColorEffect(): Unknown color effect " + effect + ", reset to none");
                effect = "none";
                needToSave = true;
            }
            if (needToSave) {
                BtCamApp.getPreferences().edit().putString(
                        "camera_color_effect" + getCameraId(), effect).apply();
                super.setColorEffect(effect);
            }
        }
        return effect;
    }

    @Override
    public int getZoomValue() {
        return super.getZoomValue();
    }

    @Override
    public boolean isAeLock() {
        return super.isAeLock();
    }

    @Override
    public boolean isFaceDetection() {
        return super.isFaceDetection();
    }

    /**
     * Multiplies the current ratio by scale and picks a zoom index: at or below the first ratio
     * gives 0, at or above the last gives the max. Zooming in takes the first index whose ratio
     * reaches the target; zooming out takes the first one at or below it. With ratios 100, 141,
     * 200 at index 1 and scale 1.2, the target is 1.41 * 1.2 = 1.69, so index 2 is chosen.
     * onZoomChange fires only when setZoomValue succeeds.
     */
    @Override
    public void smoothZoom(float scale, boolean isContinuous) {
        if (!isZoomSupported()) {
            return;
        }
        List<Integer> zoomRatios = getZoomRatios();
        float minZoomRatio = zoomRatios.get(0) / 100.0f;
        float maxZoomRatio = zoomRatios.get(getMaxZoom()) / 100.0f;
        int currentZoom = getZoomValue();
        float newZoomRatio = (zoomRatios.get(currentZoom) / 100.0f) * scale;
        int targetZoom;
        if (newZoomRatio <= minZoomRatio) {
            // Remember that you can use factors smaller than 1 to zoom out and factors
            // greater than 1 to zoom in.
            targetZoom = 0;
        } else if (newZoomRatio >= maxZoomRatio) {
            targetZoom = getMaxZoom();
        } else if (scale > 1.0f) {
            // Zoom in
            for (targetZoom = currentZoom; targetZoom < zoomRatios.size(); targetZoom++) {
                if (zoomRatios.get(targetZoom) / 100.0f >= newZoomRatio) {
                    break;
                }
            }
            if (targetZoom >= zoomRatios.size()) {
                targetZoom = currentZoom;
            }
        } else {
            // Zoom out
            for (targetZoom = currentZoom; targetZoom >= 0; targetZoom--) {
                if (zoomRatios.get(targetZoom) / 100.0f <= newZoomRatio) {
                    break;
                }
            }
            if (targetZoom < 0) {
                targetZoom = currentZoom;
            }
        }
        if (setZoomValue(targetZoom)) {
            callback.onZoomChange(targetZoom, isContinuous);
        }
    }

    /**
     * Sets GPS on the preview builder so captureStillPicture copies it, stores rotation, location
     * and time in PictureSaver, and then captures when the stored flash value is in range. The
     * request itself carries a JPEG orientation of 0; the computed rotation goes only to
     * PictureSaver, which derives the saved rotation from it.
     */
    @Override
    public void takePicture(int deviceRotation, int cameraOrientation, Location location) {
        setGpsParameters(location);

        // Set JPEG image rotation.
        int rotation = getRotation(cameraOrientation, deviceRotation);
        captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, 0);
        try {
            setRepeatingRequest(captureRequestBuilder);
        } catch (CameraAccessException e) {
            Log.e(TAG, "takePicture(): Error setting camera parameters: ", e);
        }

        // Set capture parameters: JPEG rotation, GPS location and timestamp.
        pictureListener.setCaptureParams(rotation, location, System.currentTimeMillis());
        int flash = getFlashMode();
        // Flash values 0 to 3 (off, torch, auto, on) lead to a capture. Any other value calls
        // onPictureSkipped, which does nothing.
        if (flash >= 0 && flash <= 3) {
            captureStillPicture();
        } else {
            onPictureSkipped();
        }
    }

    /**
     * Must be called before startPreview, since createPreviewSession sizes this texture and wraps
     * it in a surface.
     */
    @Override
    public void setPreviewTexture(SurfaceTexture texture) {
        surfaceTexture = texture;
    }

    @Override
    public void setRecorderCamera(MediaRecorder recorder) {
        // do nothing
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {
        // do nothing
    }

    @Override
    public void setRecordingHint(boolean enable) {
        // do nothing
    }

    /**
     * A null location leaves the builder as it is and returns false. Otherwise the location goes
     * into JPEG_GPS_LOCATION and the builder is re-sent, so the following still request copies it.
     */
    public boolean setGpsParameters(Location location) {
        if (location != null) {
            captureRequestBuilder.set(CaptureRequest.JPEG_GPS_LOCATION, location);
            try {
                setRepeatingRequest(captureRequestBuilder);
            } catch (CameraAccessException e) {
                Log.e(TAG, "setGpsParameters(): Error setting camera parameters: ", e);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Unknown names return false without any change. The builder is re-sent only when the AWB mode
     * actually changes, while the name is saved to preferences and params either way, and the
     * result is what CameraParameters returns.
     */
    @Override
    public boolean setWhiteBalance(String whiteBalance) {
        int awbMode = parseAwbMode(whiteBalance);
        if (awbMode != -1) {
            Integer mode = captureRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
            if (mode == null || mode != awbMode) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
                try {
                    setRepeatingRequest(captureRequestBuilder);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "setWhiteBalance(): Error setting camera parameters: ", e);
                    return false;
                }
            }
            BtCamApp.getPreferences().edit().putString(
                    "camera_white_balance" + getCameraId(), whiteBalance).apply();
            putParam("white-balance", whiteBalance);
            return super.setWhiteBalance(whiteBalance);
        }
        return false;
    }

    /**
     * Maps each area into the current zoom crop region, so the AF regions match the part of the
     * sensor that is shown. Returns false with no change when focus areas are not supported or the
     * list is null or empty.
     */
    @Override
    public boolean setFocusAreas(List<CameraArea> areas) {
        Rect cropRegion = getZoomCropRegion();
        if (isFocusAreasSupported() && !CollectionUtils.isEmpty(areas)) {
            MeteringRectangle[] focusAreas = new MeteringRectangle[areas.size()];
            int index = 0;
            for (CameraArea area : areas) {
                focusAreas[index++] = toMeteringRectangle(cropRegion, area);
            }
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, focusAreas);
            try {
                setRepeatingRequest(captureRequestBuilder);
            } catch (CameraAccessException e) {
                Log.e(TAG, "setFocusAreas() idle: Error setting camera parameters: ", e);
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isZoomSupported() {
        return super.isZoomSupported();
    }

    /**
     * Besides resetting the zoom in CameraParameters, this stops and clears the background thread,
     * which only the constructor starts.
     */
    @Override
    public void resetZoom() {
        super.resetZoom();
        stopBackgroundThread();
    }

    @Override
    public void reconnectCamera() {
    }

    /**
     * Sends an AF start trigger as a one-shot request between two idle settings. The idle trigger
     * on the repeating request keeps later repeating frames from carrying the start trigger again.
     * State 5 makes handleCaptureResult wait for a locked AF state and report it through
     * onAutoFocus.
     */
    @Override
    public void autoFocus(int mode) {
        // Reset.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        try {
            setRepeatingRequest(captureRequestBuilder);
        } catch (CameraAccessException e) {
            Log.e(TAG, "autoFocus() idle: Error setting camera parameters: ", e);
            if (callback != null) {
                callback.onAutoFocus(false);
            }
        }

        // Start capture.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
        try {
            capture(captureRequestBuilder);
            setCameraState(5);
        } catch (CameraAccessException e) {
            Log.e(TAG, "autoFocus() start: Error setting camera parameters: ", e);
            if (callback != null) {
                callback.onAutoFocus(false);
            }
        }

        // Do not wait, reset as soon as possible.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
    }

    /**
     * "auto" or a value that is not a number means iso 0, which gives exposure back to AE with the
     * current flash mode; any number fixes the sensitivity, so "400" sets AE off, sensitivity 400
     * and an 83333333 ns exposure. The text is saved exactly as given, even when it did not parse.
     */
    @Override
    public boolean setIsoValue(String exposure) {
        int iso = 0;
        if (!exposure.equals("auto")) {
            try {
                iso = Integer.parseInt(exposure);
            } catch (NumberFormatException e) {
                iso = 0;
            }
        }
        applyExposureMode(captureRequestBuilder, toFlashName(getFlashMode()), iso);
        try {
            setRepeatingRequest(captureRequestBuilder);
        } catch (CameraAccessException e) {
            Log.e(TAG, "setIso(): Error setting camera parameters: ", e);
            return false;
        }
        BtCamApp.getPreferences().edit().putString(
                "camera_iso_value" + getCameraId(), exposure).apply();
        super.setIsoValue(exposure);
        putParam("iso", exposure);
        return true;
    }

    /**
     * Same mapping as setFocusAreas, written to the AE regions instead; returns false with no
     * change when metering areas are not supported or the list is null or empty.
     */
    @Override
    public boolean setMeteringAreas(List<CameraArea> areas) {
        Rect cropRegion = getZoomCropRegion();
        if (isMeteringAreasSupported() && !CollectionUtils.isEmpty(areas)) {
            MeteringRectangle[] meteringAreas = new MeteringRectangle[areas.size()];
            int index = 0;
            for (CameraArea area : areas) {
                meteringAreas[index++] = toMeteringRectangle(cropRegion, area);
            }
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringAreas);
            try {
                setRepeatingRequest(captureRequestBuilder); // preview.
            } catch (CameraAccessException e) {
                Log.e(TAG, "setMeteringAreas() idle: Error setting camera parameters: ", e);
                return false;
            }
            return true;
        }
        return false;
    }


    @Override
    public void unlockForRecording() {
    }

    /**
     * Sends a cancel trigger once, then puts the repeating request back to idle and sets state 2,
     * which also ends any wait in handleCaptureResult for a focus result.
     */
    @Override
    public void cancelAutoFocus(int state) {
        // Cancel focusing.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        try {
            capture(captureRequestBuilder);
        } catch (CameraAccessException e) {
            Log.e(TAG, "cancelAutoFocus() cancel: Error setting camera parameters: ", e);
        }

        // Reset.
        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        try {
            setRepeatingRequest(captureRequestBuilder);
        } catch (CameraAccessException e) {
            Log.e(TAG, "cancelAutoFocus() idle: Error setting camera parameters: ", e);
        }
        setCameraState(2);
    }

    @Override
    public boolean setPreviewSize(int x, int y) {
        return super.setPreviewSize(x, y);
    }

    /**
     * Writes every stored setting into the builder in one pass and sends it once at the end. For
     * white balance, focus, scene and effect, a known stored name is applied, an unknown one falls
     * back to auto or none, and with nothing stored the first list entry is used, which
     * readCapabilities puts as auto or none. Flash takes the first listed mode when none is
     * stored, and a setting whose list is empty is left out.
     */
    @Override
    public void activateParameters() {
        List<String> flashModes = getFlashModes();
        String flashMode = toFlashName(super.getFlashMode());
        if (!Strings.isNullOrEmpty(flashMode)) {
            applyExposureMode(captureRequestBuilder, flashMode, 0);
        } else {
            if (!CollectionUtils.isEmpty(flashModes)) {
                applyExposureMode(captureRequestBuilder, flashModes.get(0), 0);
                super.setFlashMode(toFlashValue(flashModes.get(0)));
            }
        }
        // JPEG quality is fixed at 85 on the preview builder; captureStillPicture copies it into
        // each still request.
        captureRequestBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 85);

        List<String> whites = getWhiteBalances();
        if (!CollectionUtils.isEmpty(whites)) {
            String whiteBalance = super.getWhiteBalance();
            if (!Strings.isNullOrEmpty(whiteBalance)) {
                int awbMode = parseAwbMode(whiteBalance);
                if (awbMode != -1) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
                    whiteBalance = "auto";
                    super.setWhiteBalance(whiteBalance);
                }
            } else {
                int awbMode = parseAwbMode(whites.get(0));
                if (awbMode != -1) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, awbMode);
                    whiteBalance = whites.get(0);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
                    whiteBalance = "auto";
                }
                super.setWhiteBalance(whiteBalance);
            }
        }

        // Focus modes
        List<String> focuses = getFocusModeList();
        if (!CollectionUtils.isEmpty(focuses)) {
            String focusMode = super.getFocusMode();
            if (!Strings.isNullOrEmpty(focusMode)) {
                int afMode = parseAfMode(focusMode);
                if (afMode != -1) {
                    // "infinity" is AF off, so a focus distance of 0.0 is set with it to hold
                    // focus at infinity.
                    if(afMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
                        captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
                    }
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                    focusMode = "auto";
                    super.setFocusMode(focusMode);
                }
            } else {
                int afMode = parseAfMode(focuses.get(0));
                if (afMode != -1) {
                    if(afMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
                        captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
                    }
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
                    focusMode = focuses.get(0);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                    focusMode = "auto";
                }
                super.setFocusMode(focusMode);
            }
        }

        // Scene modes
        List<String> scenes = getSceneModes();
        if (!CollectionUtils.isEmpty(scenes)) {
            String sceneMode = super.getSceneMode();
            if (!Strings.isNullOrEmpty(sceneMode)) {
                int scene = parseSceneMode(sceneMode);
                if (scene != -1) {
                    // The disabled scene mode needs CONTROL_MODE_AUTO; any other scene takes
                    // effect only under CONTROL_MODE_USE_SCENE_MODE.
                    if(scene == CameraMetadata.CONTROL_SCENE_MODE_DISABLED) {
                        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    } else {
                        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    }
                    captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, scene);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
                    sceneMode = "auto";
                    super.setSceneMode(sceneMode);
                }
            } else {
                int scene = parseSceneMode(scenes.get(0));
                if (scene != -1) {
                    if(scene == CameraMetadata.CONTROL_SCENE_MODE_DISABLED) {
                        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    } else {
                        captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                    }
                    captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, scene);
                    sceneMode = scenes.get(0);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                    captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_DISABLED);
                    sceneMode = "auto";
                }
                super.setSceneMode(sceneMode);
            }
        }


        // Color Effect
        List<String> effects = getColorEffects();
        if (!CollectionUtils.isEmpty(effects)) {
            String effectMode = super.getColorEffect();
            if (!Strings.isNullOrEmpty(effectMode)) {
                int effect = parseEffectMode(effectMode);
                if (effect != -1) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effect);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, CameraMetadata.CONTROL_EFFECT_MODE_OFF);
                    effectMode = "none";
                    super.setColorEffect(effectMode);
                }
            } else {
                int effect = parseEffectMode(effects.get(0));
                if (effect != -1) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effect);
                    effectMode = effects.get(0);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, CameraMetadata.CONTROL_EFFECT_MODE_OFF);
                    effectMode = "none";
                }
                super.setColorEffect(effectMode);
            }
        }

        // The stored exposure compensation is written every time, with no list or range check
        // here.
        int exposure = super.getExposureValue();
        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposure);

        // An active array of 4000x3000 and ratio 2.0 give center (2000,1500) and half sizes 1000
        // and 750, so the crop is (1000,750,3000,2250). An index outside 0..getMaxZoom leaves the
        // crop unchanged.
        int zoomIndex = super.getZoomValue();
        List<Integer> zoomRatios = getZoomRatios();
        if(zoomIndex >= 0 && zoomIndex <= getMaxZoom()) {
            if(!CollectionUtils.isEmpty(zoomRatios)) {
                float zoomRatio = zoomRatios.get(zoomIndex) / 100.0f;
                Rect sensorArraySize = cameraCharacteristics.get(
                        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                if (sensorArraySize != null) {
                    int xc = sensorArraySize.width() / 2;
                    int yc = sensorArraySize.height() / 2;
                    int xCrop = (int) (sensorArraySize.width() / (2.0 * zoomRatio));
                    int yCrop = (int) (sensorArraySize.height() / (2.0 * zoomRatio));
                    Rect zoom = new Rect(xc - xCrop, yc - yCrop, xc + xCrop, yc + yCrop);
                    captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
                }
            }
        }

        // iso
        String iso = super.getIsoValue();
        // "auto" becomes sensitivity 0, and a stored value that does not parse as a number also
        // ends up as 0.
        List<String> isoList = getIsoValues();
        if (!Strings.isNullOrEmpty(iso) && !CollectionUtils.isEmpty(isoList)) {
            try {
                if (!Strings.isNullOrEmpty(iso)) {
                        if (!iso.equals("auto")) {
                            captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.parseInt(iso));
                        } else {
                            captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, 0);
                        }
                } else { // Use default.
                    if (!isoList.get(0).equals("auto")) {
                        captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, Integer.parseInt(isoList.get(0)));
                    } else {
                        captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, 0);
                    }
                }
            } catch (NumberFormatException e) {
                captureRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, 0);
            }
        }

        try {
            setRepeatingRequest(captureRequestBuilder);
        } catch (CameraAccessException e) {
            Log.e(TAG, "activateParameter(): Error setting camera parameters: ", e);
        }

        // Others
        fillParams();
    }

    @Override
    public void enablePreviewCallback() {
        previewCallbackEnabled = true;
    }

    @Override
    public boolean setPictureSize(int w, int h) {
        return super.setPictureSize(w, h);
    }

    @Override
    public void disablePreviewCallback() {
        previewCallbackEnabled = false;
    }

    /**
     * initializeCamera calls this with 0 for a back camera and 1 for a front camera; the value is
     * also saved to preferences.
     */
    @Override
    public void setCameraId(int id) {
        super.setCameraId(id);
        BtCamApp.getPreferences().edit().putInt("camera_current_id", id).apply();
    }

    @Override
    public void setSaveAsFlipped(boolean flag) {
        BtCamApp.getPreferences().edit().putBoolean(
                "camera_save_as_flipped" + getCameraId(), flag).apply();
        super.setSaveAsFlipped(flag);
    }

    /**
     * Only known names are accepted. The builder is re-sent only when the AF mode changes, and
     * choosing infinity also sets a focus distance of 0.0. The preference key carries
     * getModeSuffix, matching getFocusMode.
     */
    @Override
    public boolean setFocusMode(String focusMode) {
        int afMode = parseAfMode(focusMode);
        if (afMode != -1) {
            Integer mode = captureRequestBuilder.get(CaptureRequest.CONTROL_AF_MODE);
            if (mode == null || mode != afMode) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
                if(afMode == CameraMetadata.CONTROL_AF_MODE_OFF) {
                    captureRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, 0.0f);
                }
                try {
                    setRepeatingRequest(captureRequestBuilder);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "setFocusMode(): Error setting camera parameters: ", e);
                    return false;
                }
            }
            BtCamApp.getPreferences().edit().putString(
                    "camera_focus_mode" + getCameraId() + getModeSuffix(), focusMode).apply();
            putParam("focus-mode", focusMode);
            return super.setFocusMode(focusMode);
        }
        return false;
    }

    /**
     * A session is built only when none exists, so repeated calls do not rebuild it; state 2 is
     * set even when no session could be created.
     */
    @Override
    public void startPreview() {
        if (captureSession == null) {
            createPreviewSession();
        }
        setCameraState(2);
    }

    @Override
    public void setFocusBeforeSnap(boolean enable) {
        BtCamApp.getPreferences().edit().putBoolean(
                "camera_focus_before_snap" + getCameraId(), enable).apply();
        super.setFocusBeforeSnap(enable);
    }

    /**
     * Only known names are accepted. When the scene changes, CONTROL_MODE is switched to match,
     * auto for the disabled scene and scene mode otherwise, before the builder is re-sent.
     */
    @Override
    public boolean setSceneMode(String sceneMode) {
        int scene = parseSceneMode(sceneMode);
        if (scene != -1) {
            Integer mode = captureRequestBuilder.get(CaptureRequest.CONTROL_SCENE_MODE);
            if (mode == null || mode != scene) {
                if(scene == CameraMetadata.CONTROL_SCENE_MODE_DISABLED) {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                } else {
                    captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
                }
                captureRequestBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, scene);
                try {
                    setRepeatingRequest(captureRequestBuilder);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "setSceneMode(): Error setting camera parameters: ", e);
                    return false;
                }
            }
            BtCamApp.getPreferences().edit().putString(
                    "camera_scene_mode" + getCameraId(), sceneMode).apply();
            putParam("scene-mode", sceneMode);
            return super.setSceneMode(sceneMode);
        }
        return false;
    }

    /**
     * Clearing captureSession is what makes startPreview build a fresh session next time. The
     * state moves to 1 only if a session existed.
     */
    @Override
    public void stopPreview() {
        if (cameraDevice != null && captureSession != null) {
            try {
                captureSession.stopRepeating();
                captureSession.close();
                captureSession = null;
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
            setCameraState(1);
        }
    }

    @Override
    public boolean setPreviewFormat(int format) {
        return super.setPreviewFormat(format);
    }

    /**
     * Only known names are accepted; the builder is re-sent only when the effect changes, and the
     * name is saved either way.
     */
    @Override
    public boolean setColorEffect(String colorEffect) {
        int effectMode = parseEffectMode(colorEffect);
        if (effectMode != -1) {
            Integer mode = captureRequestBuilder.get(CaptureRequest.CONTROL_EFFECT_MODE);
            if (mode == null || mode != effectMode) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, effectMode);
                try {
                    setRepeatingRequest(captureRequestBuilder);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "setColorEffect(): Error setting camera parameters: ", e);
                    return false;
                }
            }
            BtCamApp.getPreferences().edit().putString(
                    "camera_color_effect" + getCameraId(), colorEffect).apply();
            putParam("color-effect", colorEffect);
            return super.setColorEffect(colorEffect);
        }
        return false;
    }

    /**
     * Returns true whenever the lock is supported, even if nothing changed. params and
     * CameraParameters are updated only on a change, and no preference is written.
     */
    @Override
    public boolean setAutoExposureLock(boolean enabled) {
        if (isAutoExposureLockSupported()) {
            Boolean lock = captureRequestBuilder.get(CaptureRequest.CONTROL_AE_LOCK);
            if (lock == null || lock != enabled) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, enabled);
                try {
                    setRepeatingRequest(captureRequestBuilder);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "setAeLockEnabled(): Error setting camera parameters: ", e);
                    return false;
                }
                putParam("ae-lock", enabled + "");
                super.setAutoExposureLock(enabled);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens only when no device is held. A RuntimeException from initializeCamera, such as an
     * interrupted wait, is logged instead of thrown.
     */
    @Override
    public void openCamera() {
        if (cameraDevice == null) {
            try {
                initializeCamera();
            } catch (RuntimeException e) {
                Log.e(TAG, "openCamera(): Failed to initialize camera: ", e);
            }
        }
    }

    @Override
    public void setDisplayOrientation(int orientation) {
        super.setPreviewOrientation(orientation);
    }

    /**
     * Same pattern as setAutoExposureLock for the AWB lock, without writing params or preferences.
     */
    @Override
    public boolean setAwbLockEnabled(boolean enabled) {
        if (isAwbLockSupported()) {
            Boolean lock = captureRequestBuilder.get(CaptureRequest.CONTROL_AWB_LOCK);
            if (lock == null || lock != enabled) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, enabled);
                try {
                    setRepeatingRequest(captureRequestBuilder);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "setAwbLockEnabled(): Error setting camera parameters: ", e);
                    return false;
                }
                super.setAwbLockEnabled(enabled);
            }
            return true;
        }
        return false;
    }

    @Override
    public int getSensorOrientation() {
        return 0;
    }

    /**
     * toFlashName turns the int into a flash name, and a null or empty name rejects the value.
     * Passing iso 0 puts a flash-based AE mode back on the builder, replacing the AE-off mode that
     * a numeric ISO sets.
     */
    @Override
    public boolean setFlashMode(int flash) {
        String flashMode = toFlashName(flash);
        if (Strings.isNullOrEmpty(flashMode)) {
            return false;
        }
        applyExposureMode(captureRequestBuilder, flashMode, 0);
        try {
            setRepeatingRequest(captureRequestBuilder);
        } catch (CameraAccessException e) {
            Log.e(TAG, "setFlashMode(): Error setting camera parameters: ", e);
            return false;
        }
        BtCamApp.getPreferences().edit().putInt(
                "camera_flash_mode" + getCameraId() + getModeSuffix(), flash).apply();
        putParam("flash-mode", Integer.toString(flash));
        return super.setFlashMode(flash);
    }

    /**
     * Enabling keeps a mode already set on the builder and otherwise prefers full over simple,
     * returning false if neither is listed. Disabling sets the mode to off. Either path saves the
     * flag only after the builder was sent without error.
     */
    @Override
    public boolean setFaceDetection(boolean enable) {
        if (isFaceDetectionSupported()) {
            if (enable) {
                Integer mode = captureRequestBuilder.get(CaptureRequest.STATISTICS_FACE_DETECT_MODE);
                if (mode != null && mode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                    return true;
                }
                List<Integer> faceDetectionModes = getFaceDetectionModes();
                if (CollectionUtils.isEmpty(faceDetectionModes)) return false;
                int faceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF;
                if (faceDetectionModes.contains(CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL)) {
                    faceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL;
                } else if (faceDetectionModes.contains(CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE)) {
                    faceDetectMode = CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE;
                }
                if (faceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
                    captureRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode);
                    try {
                        setRepeatingRequest(captureRequestBuilder);
                    } catch (CameraAccessException e) {
                        Log.e(TAG, "setFaceDetectionEnabled(true): Error setting camera parameters: ", e);
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                captureRequestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);
                try {
                    setRepeatingRequest(captureRequestBuilder);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "setFaceDetectionEnabled(false): Error setting camera parameters: ", e);
                    return false;
                }

            }
            BtCamApp.getPreferences().edit().putBoolean(
                    "camera_face_detection" + getCameraId(), enable).apply();
            putParam("face-detection", enable + "");
            return super.setFaceDetection(enable);
        }
        return false;
    }

    /**
     * Closes the session before the device and the readers last, nulling each field so that
     * openCamera and startPreview build them again. The background thread keeps running.
     */
    @Override
    public void releaseCamera() {
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (previewImageReader != null) {
            previewImageReader.close();
            previewImageReader = null;
        }
        closeCaptureImageReader();
    }

    @Override
    public void setTimerMode(int timerMode) {
        BtCamApp.getPreferences().edit().putInt(
                "camera_timer_mode" + getCameraId(), timerMode).apply();
        super.setTimerMode(timerMode);
        putParam("timer", Integer.toString(timerMode));
    }

    /**
     * Returns true even when the value is unchanged; the builder is re-sent, saved and recorded
     * only when the value differs.
     */
    @Override
    public boolean setExposureValue(int ev) {
        Integer value = captureRequestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION);
        if (value == null || value != ev) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev);
            try {
                setRepeatingRequest(captureRequestBuilder);
            } catch (CameraAccessException e) {
                Log.e(TAG, "setFlashMode(): Error setting camera parameters: ", e);
                return false;
            }
            BtCamApp.getPreferences().edit()
                    .putInt("camera_exposure_value" + getCameraId(), ev)
                    .apply();
            super.setExposureValue(ev);
            putParam("exposure-compensation", Integer.toString(ev));
        }
        return true;
    }

    /**
     * Rejects an index outside 0..getMaxZoom. The crop is centered on the active array, including
     * its left and top offset, and shrunk by the ratio: an array of (0,0,4000,3000) at ratio 1.41
     * gives half sizes (int) (4000 / 2.82) = 1418 and (int) (3000 / 2.82) = 1063, so the crop is
     * (582,437,3418,2563).
     */
    @Override
    public boolean setZoomValue(int zoomIndex) {
        if(zoomIndex < 0 || zoomIndex > getMaxZoom()) {
            return false;
        }
        List<Integer> zoomRatios = getZoomRatios();
        if(!CollectionUtils.isEmpty(zoomRatios)) {
            float zoomRatio = zoomRatios.get(zoomIndex) / 100.0f;

            Rect sensorArraySize = cameraCharacteristics.get(
                    CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            if (sensorArraySize != null) {
                int left = sensorArraySize.left;
                int top = sensorArraySize.top;
                int xc = sensorArraySize.width() / 2 + left;
                int yc = sensorArraySize.height() / 2 + top;
                int xCrop = (int) (sensorArraySize.width() / (2.0 * zoomRatio));
                int yCrop = (int) (sensorArraySize.height() / (2.0 * zoomRatio));
                Rect zoom = new Rect(xc - xCrop, yc - yCrop, xc + xCrop, yc + yCrop);
                captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoom);
                try {
                    setRepeatingRequest(captureRequestBuilder);
                } catch (CameraAccessException e) {
                    Log.e(TAG, "setZoom(): Error setting camera parameters: ", e);
                    return false;
                }
                BtCamApp.getPreferences().edit()
                        .putInt("camera_zoom_value" + getCameraId(), zoomIndex)
                        .apply();
                putParam("zoom", zoomIndex + "");
                return super.setZoomValue(zoomIndex);
            }
            return false;
        }
        return false;
    }

    @Override
    public void setScreenBrightness(int screenBrightness) {
        BtCamApp.getPreferences().edit().putInt(
                "camera_screen_brightness", screenBrightness).apply();
        super.setScreenBrightness(screenBrightness);
    }

    @Override
    public CameraSize getPreviewSize() {
        return super.getPreviewSize();
    }

    @Override
    public int getPreviewFormat() {
        return super.getPreviewFormat();
    }

    @Override
    public int getFlashMode() {
        return super.getFlashMode();
    }

    @Override
    public int getExposureValue() {
        return super.getExposureValue();
    }

    @Override
    public String getIsoValue() {
        return super.getIsoValue();
    }

    /**
     * Same check as getFocusMode for white balance: a mismatch takes the builder's AWB mode name
     * and an unknown name becomes auto.
     */
    @Override
    public String getWhiteBalance() {
        String whiteBalance = super.getWhiteBalance();
        if (!Strings.isNullOrEmpty(whiteBalance)) {
            boolean needToSave = false;
            int awbMode = parseAwbMode(whiteBalance);
            if (awbMode != -1) {
                Integer mode = captureRequestBuilder.get(CaptureRequest.CONTROL_AWB_MODE);
                if (mode != null) {
                    if (mode != awbMode) {
                        Log.w(TAG, "getWhiteBalance(): "
                                + "The saved white balance is different from the camera parameters");
                        whiteBalance = awbModeName(mode);
                        needToSave = true;
                    }
                    // Nothing to adjust: mode == awbMode.
                }
            } else {
                // Correct unknown white balance.
                Log.w(TAG, "getWhiteBalance(): Unknown white balance mode "
                        + whiteBalance + ", reset to auto mode");
                whiteBalance = "auto";
                needToSave = true;
            }
            if (needToSave) {
                BtCamApp.getPreferences().edit().putString(
                        "camera_white_balance" + getCameraId(), whiteBalance).apply();
                super.setWhiteBalance(whiteBalance);
            }
        }
        return whiteBalance;
    }


    /**
     * acquireLatestImage drops older queued frames, so a slow consumer sees only the newest one.
     * Only the first plane is copied, which for a multi-plane format such as YUV is the Y plane
     * alone. The image is closed even when the callback is disabled, so the reader never runs out
     * of buffers.
     */
    private final class PreviewFrameListener implements ImageReader.OnImageAvailableListener {

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            if (previewCallbackEnabled) {
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                callback.onPreviewFrame(data);
            }
            image.close();
        }
    }

    /**
     * Saves each JPEG produced by captureImageReader, using the rotation, location and timestamp
     * stored by setCaptureParams. These must be set before the capture is issued, which
     * takePicture does.
     */
    private final class PictureSaver implements ImageReader.OnImageAvailableListener {

        /**
         * Rotation, location and time of the pending photo, written by setCaptureParams before the
         * still request is sent.
         */
        private int orientation;
        private Location location;
        private long timestamp;

        void setCaptureParams(int orientation, Location location, long timestamp) {
            this.orientation = orientation;
            this.location = location;
            this.timestamp = timestamp;
        }

        /**
         * acquireNextImage returns images in arrival order; for JPEG the first plane holds the
         * whole compressed file.
         */
        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image = reader.acquireNextImage();
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] data = new byte[buffer.remaining()];
            buffer.get(data);

            Date date = new Date(timestamp);
            // The name is IMG_ followed by the date and the time to the second in the default
            // locale, so two photos in the same second get the same name.
            String name = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault()).format(date);
            // The saved rotation is the capture orientation plus 90 degrees: 0 gives 90, 90 gives
            // 180 and 270 gives 0.
            int rotation = (orientation + 90) % 360;
            int w, h;
            // For 90 and 270 the image size is passed as is; for 0 and 180 it is swapped, so a
            // 4000x3000 image at orientation 0 is passed as w 3000 and h 4000.
            if (orientation != 0 && orientation != 180) {
                w = image.getWidth();
                h = image.getHeight();
            } else {
                w = image.getHeight();
                h = image.getWidth();
            }
            // The bytes, name, time, location, size, rotation and flip flag go to saverThread;
            // success is reported through onPictureCaptured only after the image has been closed.
            saverThread.save(new PictureCapture.CaptureData(getCameraId(), data, name,
                    timestamp, location, w, h, rotation, isSaveAsFlipped(), saverListener));
            image.close();
            callback.onPictureCaptured(true);
        }

    }

    /**
     * Forwards every callback to the base class and acts only on completed results.
     */
    private final class CaptureResultHandler extends CameraCaptureSession.CaptureCallback {

        /**
         * Runs on the background thread for each completed repeating or one-shot request, and in
         * this order handles face reporting, the pending autofocus result and the preview restart
         * after a photo.
         */
        private void handleCaptureResult(CaptureRequest request, CaptureResult captureResult) {
            Integer iso = captureResult.get(CaptureResult.SENSOR_SENSITIVITY);
            if(iso != null) {
                String requestedIso = getIsoValue();
                if (!Strings.isNullOrEmpty(requestedIso)) {
                    if(!requestedIso.equals("auto")) {
                        int requestedValue = Integer.valueOf(requestedIso);
                        int difference = Math.abs(requestedValue - iso);
                    }
                }
            }

            // Face detection
            if(isFaceDetection() && callback != null) {
                Rect cropRegion = getZoomCropRegion();
                if (cropRegion != null) {
                    // onFaceDetection receives null when the result carries no face list, and an
                    // empty array when the list is present but has no faces. Each face is sent in
                    // -1000..1000 coordinates relative to the current crop region.
                    DetectedFace[] detectedFaces = null;
                    Face[] faces = captureResult.get(CaptureResult.STATISTICS_FACES);
                    if (faces != null && faces.length > 0) {
                        detectedFaces = new DetectedFace[faces.length];
                        for(int i = 0; i < faces.length; i++) {
                            Rect normalizedRect = toNormalizedRect(cropRegion, faces[i].getBounds());
                            detectedFaces[i] = new DetectedFace(normalizedRect, faces[i].getScore());
                        }
                    } else if (faces != null && faces.length == 0){
                        detectedFaces = new DetectedFace[0];
                    }
                    callback.onFaceDetection(detectedFaces);
                }
            }

            // State 5 is set by autoFocus after sending the AF start trigger. The result is
            // reported only once autofocus reaches a locked state, focused or not, and then the
            // state returns to 2. A result that has no AF state at all is treated as a focus
            // failure.
            if (getCameraState() == 5) {
                Integer afState = captureResult.get(CaptureResult.CONTROL_AF_STATE);
                if (afState != null) {
                    if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                            afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                        if (callback != null) {
                            callback.onAutoFocus(afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
                        }
                        setCameraState(2);
                    }
                } else {
                    if (callback != null) {
                        callback.onAutoFocus(false);
                    }
                    setCameraState(2);
                }
            }
            // Only requests with an Integer tag reach this point; the preview builder never sets
            // one. A completed tag-1 still capture re-sends the shared preview builder, which ends
            // the pause started in captureStillPicture.
            if (request.getTag() != null) {
                int requestTag = (Integer) request.getTag();
                // Restart the preview after a still capture.
                if(requestTag == 1) {
                    try {
                        setRepeatingRequest(captureRequestBuilder);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            super.onCaptureBufferLost(session, request, target, frameNumber);
        }

        /**
         * Only full results are handled here; partial results, failures and sequence events go to
         * the base class alone.
         */
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            handleCaptureResult(request, result);
            super.onCaptureCompleted(session, request, result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            super.onCaptureProgressed(session, request, partialResult);
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    }
}
