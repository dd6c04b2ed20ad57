/*
 * Runs a small state machine over one camera: a tap or a half-press moves it from idle to
 * focusing, the focus result moves it to success or fail, and a snap asked for mid-focus parks it
 * in a pending state that onFocusDone resolves by capturing. Tap points become focus and metering
 * areas in camera coordinates through calculateArea. Every state change reaches the focus
 * indicator through refresh on the main looper. A delayed runnable returns the camera to its
 * default areas 3 s after a touch focus settles; a new tap, a capture or a preview stop removes it
 * first.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters.CameraArea;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FaceOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FlashEffectView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FocusCircleView;

/**
 * Coordinates focus, metering and capture for the camera panel: tap to focus sets the focus and
 * metering areas and runs autofocus, a half-pressed shutter focuses before the snap, and a snap
 * asked for while focusing is taken when the focus result comes in. Touch areas are dropped again
 * 3 s after the focus result.
 */
public class AutoExposureLock {

    /**
     * Callbacks into the camera panel; after runAutoFocus the state stays focusing until
     * onFocusDone, a new tap, a cancel, a capture or a preview stop moves it on.
     */
    public interface CaptureListener {
        /** Takes the picture; false when the camera refused. */
        boolean capturePicture();

        /** Face detection on. */
        void enableFaceDetection();

        /** Face detection off. */
        void disableFaceDetection();

        void syncCameraSettings();

        /** Runs autofocus. */
        void runAutoFocus();

        /** The flash effect has finished. */
        void releaseFrameBitmap();
    }

    /**
     * No focus run is going; taps and half-presses may start one.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_FOCUSING = 1;
    /**
     * A snap arrived while focusing; taps and cancels are ignored until onFocusDone captures.
     */
    private static final int STATE_FOCUSING_SNAP_ON_FINISH = 2;
    /**
     * Set by onFocusDone; the result stays shown until a tap, a cancel or a capture.
     */
    private static final int STATE_SUCCESS = 3;
    private static final int STATE_FAIL = 4;
    /**
     * Milliseconds, as postDelayed takes them, from a settled touch focus to the reset.
     */
    private static final int RESET_TOUCH_FOCUS_DELAY = 3000;

    private final CameraParameters camera;
    private final CaptureListener listener;
    /**
     * All indicator updates and the reset timer run on this main-looper handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FocusCircleView focusIndicator;
    private FlashEffectView flashEffect;
    private FaceOverlay faceOverlay;
    private boolean mirror;
    /**
     * Kept for callers through isLocked; no focus logic in this class depends on it.
     */
    private boolean locked;
    /**
     * True between onPreviewStart and onPreviewStop; onTap and startAutoFocus do nothing while it
     * is false.
     */
    private boolean started;
    private int state = STATE_IDLE;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Null when no touch area is set; refresh uses that to decide whether to recenter the
     * indicator.
     */
    private List<CameraArea> focusAreas;
    private List<CameraArea> meteringAreas;

    /**
     * Runs cancelAutoFocus, which does nothing while a snap is pending.
     */
    private final Runnable resetTouchFocusRunnable = new Runnable() {
        @Override
        public void run() {
            cancelAutoFocus();
        }
    };

    public AutoExposureLock(CameraParameters camera, CaptureListener listener) {
        this.camera = camera;
        this.listener = listener;
    }

    public void setFocusIndicator(FocusCircleView indicator) {
        focusIndicator = indicator;
    }

    public void setFlashEffect(FlashEffectView effect) {
        flashEffect = effect;
        // Needs a non-null effect; when the effect ends, the panel is told to free its frame
        // bitmap.
        flashEffect.setListener(new FlashEffectView.OnEffectFinishedListener() {
            @Override
            public void onEffectFinished() {
                listener.releaseFrameBitmap();
            }
        });
    }

    public void setFaceOverlay(FaceOverlay overlay) {
        faceOverlay = overlay;
    }

    /**
     * Front camera previews are mirrored, so tap positions are mirrored back.
     */
    public void setFrontFacing(boolean front) {
        mirror = front;
    }

    public void setLocked(boolean lock) {
        locked = lock;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * The preview has started.
     */
    public void onPreviewStart() {
        started = true;
        state = STATE_IDLE;
        // Face detection follows the camera's setting each time the preview starts.
        if (camera.isFaceDetection()) {
            listener.enableFaceDetection();
        }
        refresh();
    }

    /**
     * The preview has stopped.
     */
    public void onPreviewStop() {
        started = false;
        // A reset still queued from the old preview must not fire during the next one.
        handler.removeCallbacks(resetTouchFocusRunnable);
        state = STATE_IDLE;
        refresh();
    }

    /**
     * The camera was released.
     */
    public void onCameraRelease() {
        // refresh runs inside onPreviewStop while the areas are still set, so the indicator stays
        // at the last touch point instead of recentering; the areas are dropped afterwards because
        // they belong to the released camera.
        onPreviewStop();
        focusAreas = null;
        meteringAreas = null;
    }

    public void release() {
        // Drops every queued refresh and setCenter update as well as the reset timer; the state is
        // set without a refresh, so the indicator keeps its last look.
        handler.removeCallbacksAndMessages(null);
        started = false;
        state = STATE_IDLE;
    }

    /**
     * Brings the focus indicator in line with the focus state.
     */
    public void refresh() {
        final FocusCircleView indicator = focusIndicator;
        if (indicator == null) {
            return;
        }
        // State and the touch flag are read now, so the posted update shows the state as of this
        // call even if it changes before the main looper runs it.
        final int current = state;
        final boolean touched = focusAreas != null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (current == STATE_IDLE) {
                    // Without touch areas the ring goes back to the centre; after a tap it stays
                    // at the tapped point.
                    if (!touched) {
                        indicator.recenter();
                    }
                    indicator.clearFocus();
                } else if (current == STATE_FOCUSING || current == STATE_FOCUSING_SNAP_ON_FINISH) {
                    indicator.showFocusStart();
                } else if (current == STATE_SUCCESS) {
                    indicator.showFocusSuccess(true);
                } else {
                    indicator.showFocusFail(true);
                }
            }
        });
    }

    /**
     * Focuses and meters at the tapped point of the preview surface, or at its centre.
     */
    public void onTap(int x, int y, boolean center) {
        // Ignored before the preview starts, while a snap waits for focus, and before the surface
        // size is known.
        if (!started || state == STATE_FOCUSING_SNAP_ON_FINISH || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        if (center) {
            // A centre tap ignores x and y; a 1080x1920 surface focuses at (540, 960).
            x = surfaceWidth / 2;
            y = surfaceHeight / 2;
        }
        handler.removeCallbacks(resetTouchFocusRunnable);
        // A run still going, or a result still held, is cancelled before the new areas are set.
        if (state == STATE_FOCUSING || state == STATE_SUCCESS || state == STATE_FAIL) {
            camera.cancelAutoFocus(0);
        }
        focusAreas = calculateArea(x, y, 1f);
        // Metering uses a square 1.5 times the side of the focus square, around the same point.
        meteringAreas = calculateArea(x, y, 1.5f);
        if (focusIndicator != null) {
            // Copies for the posted runnable, which needs final values.
            final int cx = x;
            final int cy = y;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    focusIndicator.setCenter(cx, cy);
                }
            });
        }
        camera.setMeteringAreas(meteringAreas);
        // A camera that takes the focus areas runs autofocus now; one that refuses (RemoteCamera
        // always does) just shows idle and schedules the reset 3 s later.
        if (camera.setFocusAreas(focusAreas)) {
            autoFocus();
        } else {
            state = STATE_IDLE;
            refresh();
            handler.postDelayed(resetTouchFocusRunnable, RESET_TOUCH_FOCUS_DELAY);
        }
    }

    /**
     * Shutter half-pressed: focus before the snap.
     */
    public void startAutoFocus() {
        // Only from idle, so a half-press during a run or while a result is shown starts nothing.
        if (started && camera.isAutoFocusSupported() && state == STATE_IDLE) {
            autoFocus();
        }
    }

    /**
     * Shutter released or touch focus expired: back to the default areas.
     */
    public void cancelAutoFocus() {
        handler.removeCallbacks(resetTouchFocusRunnable);
        // A pending snap keeps its areas until onFocusDone has captured.
        if (state == STATE_FOCUSING_SNAP_ON_FINISH) {
            return;
        }
        clearTouchAreas();
        // One area of weight 0 is each camera API's "no area of ours": the camera's own default.
        List<CameraArea> defaults = new ArrayList<>();
        defaults.add(new CameraArea(new Rect(), 0));
        camera.setMeteringAreas(defaults);
        camera.setFocusAreas(defaults);
        camera.cancelAutoFocus(2);
        refresh();
    }

    /**
     * Autofocus result.
     */
    public void onFocusDone(boolean focused, boolean shutterPressed) {
        // A pending snap is taken whatever the focus result was; a result that arrives in any
        // state other than the two focusing ones, such as after a tap cancelled the run, is
        // ignored.
        if (state == STATE_FOCUSING_SNAP_ON_FINISH) {
            state = focused ? STATE_SUCCESS : STATE_FAIL;
            refresh();
            capture();
        } else if (state == STATE_FOCUSING) {
            state = focused ? STATE_SUCCESS : STATE_FAIL;
            refresh();
            // The reset is scheduled only for touch areas; while the shutter is held, the result
            // stays until cancelAutoFocus.
            if (focusAreas != null && !shutterPressed) {
                handler.postDelayed(resetTouchFocusRunnable, RESET_TOUCH_FOCUS_DELAY);
            }
        }
    }

    /**
     * Shutter clicked: a snap asked for while focusing waits for the focus result.
     */
    public void takePicture() {
        // A second shutter click while a snap is pending is dropped.
        if (state == STATE_FOCUSING) {
            state = STATE_FOCUSING_SNAP_ON_FINISH;
        } else if (state != STATE_FOCUSING_SNAP_ON_FINISH) {
            capture();
        }
    }

    /**
     * Takes the picture now.
     */
    public void capture() {
        // On refusal the state is left as it was, so a pending snap or a held result stays; on
        // success the reset timer is dropped and the state returns to idle.
        if (listener.capturePicture()) {
            handler.removeCallbacks(resetTouchFocusRunnable);
            state = STATE_IDLE;
        }
    }

    /**
     * Drops the touch focus and metering areas.
     */
    public void clearTouchAreas() {
        focusAreas = null;
        meteringAreas = null;
        // Neither refreshes the indicator nor cancels the reset timer; callers do that.
        state = STATE_IDLE;
    }

    /**
     * True while a snap waits for the focus result.
     */
    public boolean isSnapPending() {
        return state == STATE_FOCUSING_SNAP_ON_FINISH;
    }

    /**
     * True while a finished focus run holds the camera.
     */
    public boolean isFocusFinished() {
        return state == STATE_SUCCESS || state == STATE_FAIL;
    }

    public void playFlashEffect(int effect, int rotation, Bitmap thumbnail, int left, int top,
                               int width, int height) {
        // Does nothing when no flash effect has been set.
        if (flashEffect != null) {
            flashEffect.startEffect(effect, thumbnail, rotation, left, top, width, height);
        }
    }

    public List<CameraArea> getFocusAreas() {
        return focusAreas;
    }

    public List<CameraArea> getMeteringAreas() {
        return meteringAreas;
    }

    private void autoFocus() {
        state = STATE_FOCUSING;
        // The face overlay is paused for the run; this class never resumes it.
        if (faceOverlay != null) {
            faceOverlay.pause();
        }
        listener.runAutoFocus();
        refresh();
    }

    /**
     * Maps a square around (x, y) on the surface to the camera's -1000..1000 area coordinates.
     */
    private List<CameraArea> calculateArea(int x, int y, float multiplier) {
        // The square's side is an eighth of the shorter surface side, integer-divided before the
        // multiplier: 1080x1920 gives 135 for focus and 202 for metering. left and top keep the
        // square inside the surface.
        int size = (int) (Math.min(surfaceWidth, surfaceHeight) / 8 * multiplier);
        int left = Math.max(0, Math.min(x - size / 2, surfaceWidth - size));
        int top = Math.max(0, Math.min(y - size / 2, surfaceHeight - size));
        RectF rect = new RectF(left, top, left + size, top + size);
        // The matrix maps camera area coordinates (-1000..1000, centre 0) to surface pixels:
        // mirror for the front camera, turn by the preview orientation, scale, then move the
        // origin to the surface centre. Its inverse takes the tapped square back to area
        // coordinates.
        Matrix matrix = new Matrix();
        matrix.setScale(mirror ? -1 : 1, 1);
        matrix.postRotate(camera.getPreviewOrientation());
        matrix.postScale(surfaceWidth / 2000f, surfaceHeight / 2000f);
        matrix.postTranslate(surfaceWidth / 2f, surfaceHeight / 2f);
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        // Example with orientation 0, no mirror, 1080x1920 and a centre tap: left 473 maps to (473
        // - 540) x 2000 / 1080 = -124 and right 608 maps to 126.
        inverse.mapRect(rect);
        Rect area = new Rect();
        rect.round(area);
        // Rounding can step just past the range, so each side is clamped to -1000..1000.
        area.left = Math.max(-1000, area.left);
        area.top = Math.max(-1000, area.top);
        area.right = Math.min(1000, area.right);
        area.bottom = Math.min(1000, area.bottom);
        List<CameraArea> areas = new ArrayList<>();
        // One area with weight 1.
        areas.add(new CameraArea(area, 1));
        return areas;
    }
}
