/*
 * Runs a camera screen that previews, takes photos and records video, and mirrors its settings to
 * a connected Bluetooth client as short byte commands. DialogHandler on the main looper owns the
 * views, CameraHandler on its own thread serializes camera opens, recording and incoming commands,
 * and a streaming thread runs streamFrame every 50 ms. Preview buffers from onPreviewFrame are
 * queued in frameQueue, encoded to WebP on a three-thread executor and sent in arrival order.
 * Remote commands reach applyCommand on CameraHandler, which posts view changes back as
 * DialogHandler events to handleEvent.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraV1Manager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraV2Manager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CommandHandler;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.Frame;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.SoundPlayer;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ValueEntry;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.NativeImageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraSettingsAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CustomTextView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DividerItemDecoration;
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
 * Besides being a fragment, it receives the surface callbacks that start the first camera open,
 * location updates that drive the GPS indicator, camera events from the camera manager and aeLock,
 * and shutter button presses and half-presses.
 */
public class CameraPanelFragment extends BaseFragment
        implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
        CameraLocationManager.LocationCallback, CameraParameters.CameraCallback,
        AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {

    private static final String TAG = "CamPanelFrag";

    /**
     * Shared record of the latest media item: file, uri, thumbnail, location, orientation and
     * video flag. Recording fills it, onPictureSaved and the startup media query overwrite it, and
     * the gallery button opens its uri. Clearing the thumbnail synchronizes on this object.
     */
    final StorageUtils.MediaInfo recordingState = new StorageUtils.MediaInfo();
    /**
     * Long side of previewContainer in pixels, with previewHeight as the short side; 0 until
     * startCamera or the first panel build measures the container. onResume restarts a TextureView
     * preview only once both are positive.
     */
    private int previewWidth = 0;

    /**
     * Chosen in onAttach: true below Lollipop, which picks PreviewSurfaceView with SurfaceHolder
     * callbacks over PreviewTextureView with SurfaceTextureListener callbacks, here and in
     * releaseResources.
     */
    private boolean useSurfaceView = false;
    /**
     * Set during each panel build when the ISO values would not fit as a row of 40dp items;
     * decides whether panel 3 shows the vertical seek bar or the ISO list, and how remote ISO
     * changes are shown.
     */
    private boolean useIsoSeekBar = false;
    /**
     * Display rotation in degrees captured once by initializeOrientation on the first camera open;
     * stays -1 before that. It is the reference that onOrientationChanged measures sensor angles
     * against, and encoding and recording pass it to getRotation.
     */
    private int deviceOrientation = -1; // unknown

    /**
     * Rate gate for onPreviewFrame: an accepted frame clears it, and CameraHandler message 9,
     * posted 120 ms later, sets it again. resetState also sets it on resume.
     */
    private boolean actionsEnabled = true;

    /**
     * Encoder pool of three threads, matching the three-frame cap in isVideoFrameQueueFull.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * FIFO of frames handed to VideoEncodingTask, kept in arrival order so streamFrame can send
     * them in order. The accessors take no lock themselves; every caller here wraps them in
     * stateLock.
     */
    private ArrayList<Frame> frameQueue = new ArrayList<>();

    /**
     * Set only by the remote "asdr" command. While false, onPreviewFrame drops frames and
     * streamFrame sends at most one system command; pausing, disconnecting, camera switches,
     * resetState and an uninterrupted finish of a "syst", "syed" or "syer" send clear it.
     */
    private boolean streamRequested = false;
    /**
     * When true and no stream is requested, the next streamFrame tick sends the system command
     * once and clears it. Every place here that clears streamRequested sets this back to true.
     */
    private boolean systemCommandPending = true;
    /**
     * Send token for streamFrame: each send takes it, and it comes back through "akdr", the tick
     * counter, resetState, a camera switch, pause or disconnect.
     */
    private boolean frameSendToken = true;
    /**
     * UI rotation in degrees; all rotatable views, dialogs and the toast follow it, and encoding
     * and recording use it to compute image rotation. Starts at 90 until onAttach computes it from
     * the host.
     */
    private int displayRotation = 90;
    /**
     * Currently open panel as used by showPanel: 0 none, 1 flash, 2 timer, 3 ISO, 4 exposure, 5
     * more, 6 confirm dialog, 7 camera settings dialog. Touch, back and seek bar handlers branch
     * on it.
     */
    int activePanel = 0;

    /**
     * Event-10 code (17 to 25) of the settings value list that is currently open, or -1. A remote
     * change with the same code re-checks the matching row in the open list.
     */
    private int pendingAction = -1;
    /**
     * Non-null only between startVideoRecording and stopVideoIfNecessary; pause, resume and stop
     * all check it first.
     */
    private MediaRecorder mediaRecorder = null;
    /**
     * Handshake between onPictureSaved, which opens it, and the gallery update thread, which waits
     * up to 15 s on it after a photo; DialogHandler message 5 closes it again for the next
     * capture.
     */
    private ConditionVariable pictureSaved = new ConditionVariable();

    /**
     * True from the first countdown tick until the countdown finishes, back cancels it, or the
     * fragment pauses; the back handler uses it to cancel the countdown rather than open the exit
     * dialog.
     */
    private boolean isCountingDown = false;

    /**
     * Atomic because the gallery update thread reads it as well as main-thread callbacks; onResume
     * clears it and onPause sets it.
     */
    private AtomicBoolean fragmentPaused = new AtomicBoolean(false);

    /**
     * AE lock chosen from the menus or by the remote, kept apart from the touch lock inside
     * aeLock; syncCameraSettings locks exposure when either is set.
     */
    private boolean aeLocked = false;
    /**
     * Gates every explicit Bitmap.recycle call in this class.
     */
    private boolean recycleBitmaps = false;
    /**
     * When true, VideoEncodingTask skips the native YUV path and decodes through BitmapFactory for
     * every format.
     */
    private boolean bypassNativeConversion = false;
    /**
     * When true, resetState leaves the orientation unlocked.
     */
    private boolean isHelpShown = false;
    /**
     * Read from preferences in onAttach, before onCreate picks the camera manager, so it must be
     * set before onCreate runs; it also picks YUV_420_888 as preview format and an extra preview
     * start after re-fits.
     */
    private boolean useCamera2Api = false;
    /**
     * Gate for video snapshots: the snapshot button clears it, and DialogHandler message 9 (2 s
     * later) or onPictureCaptured in video mode sets it again.
     */
    boolean snapshotReady = true;
    /**
     * Set just before this fragment navigates back; onPause then skips unlocking orientation and
     * leaving fullscreen.
     */
    boolean keepPanelState = false;
    /**
     * Picks which of the two sound players onCreate builds and which one playShutterSound and
     * stopShutterSound use.
     */
    private boolean useActionSound = true;

    /**
     * Held by resetPreviewTask while it checks the connection and enables preview callbacks.
     */
    private final Object cameraLock = new Object();
    /**
     * Guards frameQueue between preview, streaming and connection callbacks; the native encode
     * path also writes frame fields under it.
     */
    private final Object stateLock = new Object();
    /**
     * Held by streamFrame around each send decision and send.
     */
    private final Object bitmapLock = new Object();

    // Shows elapsed recording time and file size, refreshed every 200 ms while a file is set
    private Runnable recordingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (recordingState.file != null) {
                // Elapsed time is the run since the last start or resume plus elapsedOffset, which
                // pauseVideoRecording accumulates. Example: 3725000 ms gives 3725 s, shown as
                // 01:02:05; a 1572864-byte file shows 1.5M beneath it.
                long elapsed = SystemClock.uptimeMillis() - recordStartTime;
                long total = elapsedOffset + elapsed;
                DecimalFormat timeFormat = new DecimalFormat("00");
                DecimalFormat sizeFormat = new DecimalFormat("#####0.0");
                long seconds = total / 1000L;
                String secondText = timeFormat.format((int) seconds % 60);
                String minuteText = timeFormat.format((int) (seconds / 60L % 60L));
                String text = String.format("%s:%s:%s\n%sM", timeFormat.format((int) (seconds / 3600L)), minuteText, secondText,
                        sizeFormat.format(recordingState.file.length() / 1024.0F / 1024.0F));
                recordingTimeText.setText(text);
                // Reposts every 200 ms until the file is cleared or stopVideoIfNecessary or
                // pauseVideoRecording removes it.
                uiHandler.postDelayed(this, 200L);
            }
        }
    };

    /**
     * Receives callbacks from cmdServer; only onCommand and onFinish act, the data callbacks are
     * ignored.
     */
    private CommandHandler.CommandListener commandListener = new CommandHandler.CommandListener() {
        @Override
        public void onCommand(String commandName, int commandValue) {
            // Forwarded as CameraHandler message 8 with the value in arg1, so applyCommand runs on
            // the camera thread in order with other camera work.
            cameraHandler.sendMessage(cameraHandler.obtainMessage(8, commandValue, -1, commandName));
        }

        @Override
        public void onData(byte[] chunk, int chunkLength) {}

        @Override
        public void onFinish(byte[] sentBytes, boolean sendInterrupted) {
            // The sent bytes are decoded with the platform charset and matched against three
            // command names; any other text falls to the default branch.
            String sentText = new String(sentBytes);
            switch (sentText) {
                case "syst":
                case "syed":
                case "syer":
                    // The flags are reset only when the send was not interrupted; other commands are
                    // ignored.
                    if (!sendInterrupted) {
                        streamRequested = false;
                        systemCommandPending = true;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPartial(byte[] chunk, int chunkLength) {}
    };

    private SoundPlayer systemSoundPlayer;
    private ActionSoundPlayer actionSoundPlayer;
    LinearLayout videoSeekBarPanel;

    CustomTextView overlayText;

    private VerticalSeekBar videoExposureSeekBar;
    private SeekBar.OnSeekBarChangeListener exposureSeekListener;
    private RelativeLayout bottomControlPanel;
    private RotatableImageView cameraSettingsButton;
    private ShutterButton shutterButton;
    private RotatableImageView shutterIcon;
    private RotatableImageView cameraSwitchButton;
    private RotatableImageView videoSwitchButton;
    private RotatableImageView galleryButton;
    private LinearLayout indicatorLayout;
    private CustomTextView recordingTimeText;
    private RotatableImageView gpsIndicator;
    private RotatableImageView aeLockIndicator;
    private RotatableImageView faceDetectionIndicator;
    private RotatableImageView brightnessIndicator;
    private PreviewSurface previewSurface;
    private RenderOverlay renderOverlay;
    private FaceOverlay faceOverlay;
    private RecyclerView topMenu;
    private CameraMenuAdapter topMenuAdapter;
    private List<CameraItemInfo> modeItems;
    private LinearLayout subMenuBar;
    private RecyclerView flashMenu;
    private CameraMenuAdapter flashMenuAdapter;
    private List<CameraItemInfo> flashMenuItems;
    private RecyclerView timerMenu;
    private CameraMenuAdapter timerAdapter;
    private List<CameraItemInfo> timerMenuItems;
    private LinearLayout seekBarPanel;
    private RotatableImageView resetValueButton;
    VerticalSeekBar panelSeekBar;
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    /**
     * Counts streamFrame ticks that had something to send while the token was taken; reset to 0 on
     * every send.
     */
    private int ticksSinceSend;
    /**
     * Listener registered with MainActivity in registerListeners and removed in
     * unregisterListeners; null when not registered.
     */
    private MainActivity.BluetoothListener bluetoothListener;
    private MainActivity.ActivityListener mainActivityCallback;
    /**
     * Built in onCreate on the main looper and never quit; releaseResources only drops its pending
     * messages.
     */
    DialogHandler uiHandler;
    /**
     * Built in onCreate on CameraHandlerThread; releaseResources quits its looper, so nothing
     * posted after onDestroy runs.
     */
    CameraHandler cameraHandler;
    /**
     * Runs frameRunnable on StreamingHandlerThread; cleared on pause and disconnect, quit in
     * releaseResources.
     */
    private Handler frameHandler;
    /**
     * Target bitmap that VideoEncodingTask passes back as inBitmap so successive decodes of the
     * same size can reuse one allocation.
     */
    private Bitmap reusableBitmap;
    /**
     * Uptime in ms at recording start or last resume, set before recordingTimeRunnable first reads
     * it.
     */
    private Long recordStartTime;
    private CountDownTimer countDownTimer;
    private RotatableImageView visibilityIndicator;
    private RotatableImageView bluetoothIcon;
    private RotatableImageView micStatusIcon;
    private RelativeLayout rightControls;
    private AppCompatSeekBar progressSeekBar;
    RecyclerView quickListView;
    private CameraMenuAdapter quickAdapter;
    private List<CameraItemInfo> quickItems;
    private RotatableImageView recordingIndicator;
    private RelativeLayout cameraDialogContainer;
    RelativeLayout settingsDialogLayout;
    RecyclerView optionRecycler;
    private OptionListAdapter optionAdapter;
    RecyclerView settingsOptionsRecycler;
    private CameraSettingsAdapter cameraSettingsAdapter;
    private List<CameraOption> cameraOptions;
    private List optionValues;
    private LinearLayout confirmDialogLayout;
    private AppCompatTextView confirmDialogTitle;
    private AppCompatTextView infoText;
    Button confirmOkButton;
    private Button cancelButton;
    private CustomTextView countdownText;
    private ScrollView debugInfoScrollbar;
    private TextView debugInfo;
    private CommandHandler cmdServer;
    private ViewGroup container;
    /**
     * Recording time accumulated before the last pause, in ms; set to 0 at start and stop.
     */
    private Long elapsedOffset;
    /**
     * Host activity as a controller, set in onAttach and cleared in onDetach; every use here
     * checks it for null.
     */
    BaseFragment.CameraPanelController cameraPanelController;
    /**
     * Bluetooth session singleton fetched in onCreate; its connection state decides whether
     * preview callbacks and the frame loop run.
     */
    BluetoothManager cameraSession;
    /**
     * Focus, metering and touch-lock helper built around the camera manager; the fragment feeds it
     * preview lifecycle events and the overlay renderers.
     */
    private AutoExposureLock aeLock;
    /**
     * Camera manager, CameraV2Manager or CameraV1Manager as chosen in onCreate; all camera access
     * here goes through it.
     */
    CameraParameters cameraController;
    /**
     * Location source; its updates arrive as onGpsFix, onNetworkFix and onLocationUnavailable, and
     * capture and recording read its last location.
     */
    private CameraLocationManager locationTracker;
    private FrameLayout previewContainer;
    /**
     * Host activity from onAttach, null after onDetach; window changes only log an error when it
     * is null.
     */
    AppCompatActivity hostActivity;
    private RecyclerView isoMenu;
    private CameraMenuAdapter isoMenuAdapter;
    private List<CameraItemInfo> isoMenuItems;
    private RecyclerView moreMenu;
    private CameraMenuAdapter moreMenuAdapter;
    private List<CameraItemInfo> moreMenuItems;
    /**
     * Toast that can be drawn at displayRotation; showToastText hides any previous one before
     * showing a new message.
     */
    private RotatableToast rotatableToast;
    /**
     * Short side of previewContainer; dialog and list sizes are fractions of it.
     */
    private int previewHeight = 0;
    /**
     * Set at the end of the first panel build; until then onOrientationChanged records a new
     * rotation without posting it.
     */
    private boolean isUiInitialized = false;
    private boolean isVerticalLayout = false;
    /**
     * Set when MediaRecorder reports its server died, just before navigating back.
     */
    boolean cameraServerDied = false;
    /**
     * Whether the quick list was showing when the confirm dialog opened; closing the dialog shows
     * it again.
     */
    private boolean quickListWasVisible = false;
    private boolean useNativeLibrary = false;
    /**
     * Read from preferences in onAttach; picks the portrait or landscape layout and whether the
     * landscape rotation offset is applied.
     */
    private boolean usePortraitMode = false;
    /**
     * Set when openCamera throws, before navigating back with the exception's message id.
     */
    boolean cameraOpenFailed = false;
    /**
     * Tracks whether the SurfaceView surface exists, so onResume can restart the camera when the
     * surface survived the pause.
     */
    private boolean isSurfaceReady = false;
    /**
     * Posted to frameHandler; each run calls streamFrame, which reposts it after 50 ms.
     */
    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            streamFrame();
        }
    };

    /**
     * Result of computePreviewConfig: the camera size to request, the transform for the preview
     * view, and the fitted view size. applyPreviewConfig hands the size values to the camera and
     * aeLock; applyPreviewLayout sizes the views and applies the matrix.
     */
    private class PreviewConfig {
        CameraParameters.CameraSize optimalSize;
        Matrix matrix;
        int expandedWidth;
        int expandedHeight;

        PreviewConfig(CameraParameters.CameraSize size, Matrix m, int width, int height) {
            optimalSize = size;
            matrix = m;
            expandedWidth = width;
            expandedHeight = height;
        }

        @Override
        public String toString() {
            return "Optimal preview size = " + optimalSize.toString() + ", expanded preview size = " + expandedWidth + "x" + expandedHeight;
        }
    }

    /**
     * Builds the round gallery-button thumbnail for info: decode a reduced image or a media-store
     * thumbnail, scale so the short side fills the button, crop a centered square, mask it to an
     * oval and add a white ring. Returns null for a null uri, non-positive diameters or any decode
     * failure. Its only caller is the gallery update thread.
     */
    private Bitmap createCircleBitmap(StorageUtils.MediaInfo info, int horizontalDiameter, int verticalDiameter) {
        Uri uri = info.uri;
        if (uri == null || horizontalDiameter <= 0 || verticalDiameter <= 0) {
            return null;
        }

        Context context = BtCamApp.getInstance().getApplicationContext();
        String imagePath = null;

        // Only images are looked up for a file path; videos go straight to their thumbnail
        if (!info.isVideo) {
            Cursor cursor = null;
            try {
                // Reads the DATA column so the image can be decoded from its path with
                // subsampling; a missing row or an exception leaves imagePath null and falls back
                // to the media-store thumbnail.
                cursor = MediaStore.Images.Media.query(context.getContentResolver(), info.uri, new String[]{MediaStore.Images.Media.DATA});
                if (cursor != null && cursor.moveToFirst()) {
                    imagePath = cursor.getString(0);
                }
            } catch (Exception e) {
                Log.e(TAG, "generateCircleBitmap(): Exception caught - trying to get image path: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        Bitmap decodedBitmap;
        try {
            if (imagePath != null && imagePath.length() > 0) {
                // image filename
                // Get the original image information without decode it
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);

                int originWidth = options.outWidth;
                int originHeight = options.outHeight;

                if (originWidth > 0 && originHeight > 0) {
                    // height is the image height at the button width. Example: 4000x3000 for a 120
                    // px button gives height 90 and inSampleSize max(33, 33) = 33. A sample size
                    // of 0 or 1 decodes at full size.
                    int height = horizontalDiameter * originHeight / originWidth;
                    int inSampleSize = Math.max(originWidth / horizontalDiameter, originHeight / height);

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = inSampleSize;
                    decodedBitmap = BitmapFactory.decodeFile(imagePath, options);
                } else {
                    decodedBitmap = null;
                }
            } else {
                // image data or video uri
                long picId = ContentUris.parseId(info.uri);
                // Without a path, mini thumbnails are fetched by the id at the end of the uri,
                // from the video or image store as info.isVideo says.
                if (info.isVideo) {
                    decodedBitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), picId, MediaStore.Video.Thumbnails.MINI_KIND, null);
                } else {
                    decodedBitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), picId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
            }
        } catch (Exception e) {
            decodedBitmap = null;
            Log.e(TAG, "generateCircleBitmap(): Exception caught: ", e);
        }

        if (decodedBitmap != null) {
            final int srcWidth = decodedBitmap.getWidth();
            final int srcHeight = decodedBitmap.getHeight();

            // Calculate the scaled size to create a circle bitmap from keeping aspect ratio
            if (srcWidth > 0 && srcHeight > 0) {
                final NativeImageUtils imageUtils = new NativeImageUtils(decodedBitmap);
                int targetHeight;
                int targetWidth;

                // The short side is scaled to the diameter and the long side keeps the ratio.
                // Example: a 96x128 portrait with a 120 px button becomes 120x160; a 128x96
                // landscape becomes 160x120.
                if (srcHeight > srcWidth) {
                    targetWidth = horizontalDiameter;
                    targetHeight = srcHeight * horizontalDiameter / srcWidth;
                } else {
                    targetWidth = srcWidth * verticalDiameter / srcHeight;
                    targetHeight = verticalDiameter;
                }

                // Scale the image from center
                if (recycleBitmaps) {
                    decodedBitmap.recycle();
                }
                imageUtils.scale(targetWidth, targetHeight);

                // Crop rectangle from center
                if (targetWidth >= targetHeight) {
                    imageUtils.crop((targetWidth - targetHeight) / 2, 0, (targetWidth + targetHeight) / 2, targetHeight);
                } else {
                    imageUtils.crop(0, (targetHeight - targetWidth) / 2, targetWidth, (targetHeight + targetWidth) / 2);
                }
                // The square from imageUtils replaces decodedBitmap; a null result skips the
                // masking and the method returns null.
                decodedBitmap = imageUtils.takeBitmap();

                if (decodedBitmap != null) {
                    Bitmap targetBitmap;
                    try {
                        // The output is ARGB_8888 so the area outside the oval can stay
                        // transparent; a failed allocation makes the method return null.
                        targetBitmap = Bitmap.createBitmap(decodedBitmap.getWidth(), decodedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    } catch (Exception e) {
                        Log.e(TAG, "generateCircleBitmap(): Exception caught: ", e);
                        targetBitmap = null;
                    }

                    int maskOffset;
                    int rectX;
                    int rectY;
                    int circleRadius;

                    try {
                        if (targetBitmap != null) {
                            Resources resources = BtCamApp.getAppResources();
                            // Center and radii come from the requested diameters, inset by
                            // bitmap_offset to leave room for the ring's stroke. With equal
                            // diameters the mask is a circle; otherwise circleRadius and
                            // maskOffset make it an oval.
                            rectX    = horizontalDiameter / 2;
                            rectY    = verticalDiameter / 2;
                            circleRadius = horizontalDiameter / 2 - resources.getDimensionPixelSize(R.dimen.bitmap_offset);
                            maskOffset   = verticalDiameter / 2 - resources.getDimensionPixelSize(R.dimen.bitmap_offset);

                            int outercircleStroke = resources.getDimensionPixelSize(R.dimen.bitmap_outer_circle_stroke);

                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setDither(true);
                            paint.setFilterBitmap(true);
                            paint.setColor(0xffff0000);

                            Rect rect = new Rect(rectX - circleRadius, rectY - maskOffset, rectX + circleRadius, rectY + maskOffset);
                            RectF rectF = new RectF(rect);
                            Canvas canvas = new Canvas(targetBitmap);
                            canvas.drawARGB(0, 0, 0, 0);

                            // The red oval is only a mask: with SRC_IN the square is drawn only
                            // where the oval was painted, and the same rect as source and
                            // destination copies those pixels unscaled.
                            canvas.drawOval(rectF, paint);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(decodedBitmap, rect, rect, paint);

                            // The second pass switches back to normal blending and strokes a white
                            // ring with a soft shadow along the edge of the mask.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                            paint.setColor(Color.WHITE);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setShadowLayer(2.5f, 0, 2, ContextCompat.getColor(context, R.color.opacity_40_percent_black_color));
                            paint.setStrokeWidth(outercircleStroke);

                            canvas.drawOval(rectF, paint);
                        }

                        // Recycles the square source once its pixels are drawn into targetBitmap.
                        if (recycleBitmaps) {
                            decodedBitmap.recycle();
                        }
                        return targetBitmap;
                    } catch (Exception e) {
                        Log.e(TAG, "generateCircleBitmap(): Exception caught: failed to create a bitmap: ", e);
                        return null;
                    }
                }
            } else {
                if (recycleBitmaps) {
                    decodedBitmap.recycle();
                }
            }
        }

        return null;
    }

    /**
     * Maps the view rectangle onto the buffer rectangle, whose width and height are swapped
     * (previewSizeHeight wide, previewSizeWidth high). It then scales to fill the view and rotates
     * the result back upright around the view center.
     */
    private Matrix computePreviewMatrix(int rotationDegrees, int viewWidth, int viewHeight, int previewSizeWidth, int previewSizeHeight) {
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        RectF bufferRect = new RectF(0, 0, previewSizeHeight, previewSizeWidth);
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        // Only 90 and 270 change the matrix; for 0, 180 or any other value the identity matrix is
        // returned. Example of the scale: a 1440x1080 view with a 1920x1080 size gives max(1080 /
        // 1080, 1440 / 1920) = 1.0.
        if (90 == rotationDegrees || 270 == rotationDegrees) {
            // Even if the preview size is same as SurfaceView's, the preview should be positioned properly in the SurfaceView.
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // scaleFactor is only needed for this case
            // "max" guarantees that the preview is fully filled to current SurfaceView
            float scaleFactor = Math.max((float) viewHeight / previewSizeHeight, (float) viewWidth / previewSizeWidth);
            matrix.postScale(scaleFactor, scaleFactor, centerX, centerY);
            // The rotation is applied after the scale, both around the view center, so the preview
            // stays centered. A display turned 90 degrees is turned back by -90, one turned 270 by
            // 90.
            matrix.postRotate(90 == rotationDegrees ? -90 : 90, centerX, centerY);
        }

        return matrix;
    }

    /**
     * Builds the self-timer countdown: ticks every second, each tick shows and reports the
     * remaining whole seconds, and the finish performs the capture or starts recording. Callers
     * set camera state 3, hide controls and disable the buttons before starting it.
     */
    private CountDownTimer createCountDownTimer(long initialCountdownMs) {
        final long oneSecondMs  = 1000;

        return new CountDownTimer(initialCountdownMs, oneSecondMs) {
            @Override
            public void onFinish() {
                // -1 marks that no second is shown; onTick only updates while the tag is non-null,
                // and any second different from the tag's number is shown and reported.
                countdownText.setTag(-1);
                countdownText.setText("");
                // Report the end of the countdown to the remote side
                byte[] endBytes = replaceLastByte("tmc".getBytes(), (byte)0);
                sendBytes(endBytes);

                countdownText.setVisibility(View.INVISIBLE);
                // State 4 lets canCapture, and so takePicture's storage check, accept the capture
                // that follows; during the countdown the state was 3.
                cameraController.setCameraState(4);

                if (cameraController.isInVideoMode()) {
                    AnalyticsEvents.logButtonSelect("cs_record", "record");
                    // Recording: the buttons disabled for the countdown are re-enabled, the
                    // controls shown, and recording starts through CameraHandler message 4 on the
                    // camera thread.
                    galleryButton.setEnabled(true);
                    videoSwitchButton.setEnabled(true);
                    shutterButton.setEnabled(true);
                    cameraSwitchButton.setEnabled(true);
                    setControlsHidden(false);
                    sendCommand("rdst");
                    cameraHandler.sendEmptyMessage(4);
                } else {
                    AnalyticsEvents.logButtonSelect("cs_snap", "snap");
                    sendCommand("snap");
                    // Photo: focus-before-snap decides whether aeLock's touch areas are cleared
                    // before the capture.
                    if (cameraController.isFocusBeforeSnap()) {
                        takePicture(true);
                    } else {
                        takePicture(false);
                    }
                }
                isCountingDown = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates: 2994 ms left shows 2. Only a change of the shown
                // second updates the text and sends "tmc" with that second as its last byte.
                int highestSecond = (int) (millisUntilFinished / oneSecondMs);
                Object shownTag = countdownText.getTag();

                if (shownTag != null) {
                    int shownSecond = (int) shownTag;
                    if (highestSecond != shownSecond) {
                        countdownText.setTag(highestSecond);
                        countdownText.setText(String.format("%s", highestSecond));
                        byte[] tickBytes = replaceLastByte("tmc".getBytes(), (byte)highestSecond);
                        sendBytes(tickBytes);
                    }
                }

                isCountingDown = true;
            }
        };
    }

    // Dialog types 2 and 3 show "got it" instead of "ok"; types 2, 3, 5 and 6 hide the second button
    private void setDialogContent(int dialogKind, int titleRes, int msgRes) {
        confirmDialogTitle.setText(titleRes);
        infoText.setText(msgRes);
        // Stores the kind on the OK button; its click handler finishes the activity for 0,
        // navigates back for 1 and enables the Bluetooth adapter for 4, then closes the dialog.
        confirmOkButton.setTag(dialogKind);
        Button button = confirmOkButton;
        int okTextRes = R.string.dialog_button_ok;
        if (dialogKind == 2 || dialogKind == 3) {
            okTextRes = R.string.dialog_button_got_it;
        }
        button.setText(okTextRes);

        Button button2 = cancelButton;
        int visibility = View.VISIBLE;
        if (dialogKind == 5
                || dialogKind == 6
                || dialogKind == 2
                || dialogKind == 3) {
            visibility = View.GONE;
        }
        button2.setVisibility(visibility);

        // Every kind opens panel 6, the confirm dialog.
        showPanel(6);
    }

    /**
     * Main-looper handler for all view work. what codes: 0 handleEvent with arg1 event and arg2
     * parameter, 1 rotate controls, 2 dialog with obj as kind and arg1 and arg2 as title and
     * message, 3 toast, 4 hide or show controls, 5 gallery thumbnail, 6 debug log, 7 focus result,
     * 8 remote capture, 9 re-arm video snapshots.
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
                    updateOrientation((Boolean) (msg.obj));
                    break;
                case 2:
                    setDialogContent((Integer) (msg.obj), msg.arg1, msg.arg2);
                    break;
                case 3:
                    showToast(msg.arg1, msg.arg2);
                    break;
                case 4:
                    setControlsHidden((Boolean) (msg.obj));
                    break;
                case 5:
                    Bitmap bitmap = (Bitmap) (msg.obj);
                    // A null bitmap falls back to the default photo icon.
                    if (bitmap == null)
                        galleryButton.setImageResource(R.drawable.ic_photo);
                    else
                        galleryButton.setImageBitmap(bitmap);
                    // arg1 1 means the update follows a photo capture: the controls disabled in
                    // onShutter come back, the progress spinner stops, and "snpd" reports the end
                    // to the remote.
                    if (msg.arg1 == 1)
                    {
                        galleryButton.setEnabled(true);
                        videoSwitchButton.setEnabled(true);
                        shutterButton.setEnabled(true);
                        cameraSwitchButton.setEnabled(true);
                        shutterIcon.setImageResource(R.drawable.sp_circle);
                        shutterIcon.clearAnimation();
                        sendCommand("snpd");
                        // Re-arms pictureSaved so the next image-capture update waits again.
                        pictureSaved.close();
                    }
                    break;
                case 6:
                    appendLog((String) (msg.obj));
                    break;
                case 7:
                    // Focus results from onAutoFocus arrive here together with whether the shutter
                    // button is still pressed.
                    aeLock.onFocusDone(((Boolean) (msg.obj)), shutterButton.isPressed());
                    break;
                case 8:
                    // Remote "snap": in video mode a snapshot if storage allows, otherwise a
                    // photo, with focus-before-snap deciding whether touch areas are cleared.
                    if (cameraController.isInVideoMode()) {
                        takeSnapshotIfSpace();
                    } else {
                        takePicture(cameraController.isFocusBeforeSnap());
                    }
                    break;
                case 9:
                    snapshotReady = true;
                    break;
            }
        }
    }


    /**
     * Handler on CameraHandlerThread that serializes camera work. what codes: 0 open camera with
     * arg1 mode, 1 re-fit the preview, 2 shutter effect, 3 refresh the gallery thumbnail, 4 start,
     * 5 pause, 6 resume and 7 stop recording, 8 apply a remote command, 9 re-allow a preview
     * frame. onPause drops everything queued here.
     */
    class CameraHandler extends Handler {

        CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    startCamera(msg.arg1);
                    break;
                case 1:
                    // Compute preview frame size, start preview
                    RotatableImageView.rotationLocked = true;
                    // The fit is recomputed from the stored container size, using the camera's
                    // current closest picture size, after a picture or video size change.
                    PreviewConfig config = computePreviewConfig(previewWidth, previewHeight);
                    int cur_w = previewSurface.getWidth();
                    int cur_h = previewSurface.getHeight();
                    // Nothing is reconfigured when the fitted size equals the current surface
                    // size, and the rotation lock is released right away.
                    if (cur_w != config.expandedWidth || cur_h != config.expandedHeight) {
                        // The preview is restarted around the size change unless the camera state
                        // is 1; with the camera2 manager it is started once more after
                        // activateParameters.
                        if (cameraController.getCameraState() != 1) {
                            cameraController.stopPreview();
                            cameraController.startPreview();
                        }
                        applyPreviewConfig(config);
                        // Preview callbacks are re-enabled 1 s later by resetPreviewTask; removing
                        // first keeps only the latest pending run.
                        cameraHandler.removeCallbacks(resetPreviewTask);
                        cameraHandler.postDelayed(resetPreviewTask, 1000);
                        cameraController.activateParameters();
                        if (useCamera2Api)
                            cameraController.startPreview();
                        // Event 2 on the main thread applies the new layout and then releases the
                        // rotation lock.
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 2, -1, config));
                    } else {
                        RotatableImageView.rotationLocked = false;
                    }
                    break;
                case 2:
                    // Shutter feedback: during recording states 7 and 8 effect 2; otherwise in
                    // video mode effect 1 with the last thumbnail and the gallery button's
                    // on-screen bounds; in photo mode effect 0 plus the shutter sound.
                    boolean videoMode = cameraController.isInVideoMode();
                    int left = -1, top = -1;
                    int width = -1, height = -1;
                    if (videoMode) {
                        int state = cameraController.getCameraState();
                        if (state == 7 || state == 8)
                        {
                            aeLock.playFlashEffect(2, displayRotation, null,
                                    -1, -1, -1, -1);
                        } else {
                            synchronized (recordingState) {
                                if (recordingState.thumbnail != null) {
                                    // On-screen bounds of the thumbnail fitted into the gallery button
                                    int[] pos = new int[2];
                                    galleryButton.getLocationOnScreen(pos);
                                    int srcWidth = recordingState.thumbnail.getWidth();
                                    int srcHeight = recordingState.thumbnail.getHeight();
                                    int dstWidth = galleryButton.getWidth();
                                    int dstHeight = galleryButton.getHeight();
                                    // Example: a 160x90 thumbnail and a 60x60 button give 60x33
                                    // centered on the button, so left is x + 30 - 30 and top is y
                                    // + 30 - 16.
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
                            aeLock.playFlashEffect(1, displayRotation,
                                    recordingState.thumbnail, left, top, width, height);
                        }
                    } else {
                        aeLock.playFlashEffect(0, displayRotation,
                                null, -1, -1, -1, -1);
                    }
                    if (!videoMode) {
                        playShutterSound();
                    }
                    break;
                case 3:
                    // obj is true after a photo (releaseFrameBitmap outside video mode) and false
                    // for the startup refresh from handleEvent.
                    final boolean imageCaptureIntent = ((Boolean) (msg.obj));
                    // Runs on its own thread so the blocking wait on pictureSaved never stalls the
                    // camera handler's queue.
                    new Thread("CameraGalleryUpdateThread") {
                        @Override
                        public void run() {
                            if (imageCaptureIntent)
                                pictureSaved.block(15000);
                            // Posts no thumbnail while the fragment is paused.
                            if (!fragmentPaused.get()) {
                                // arg1 carries the photo flag so message 5 knows to restore the
                                // capture controls; the thumbnail is built on this thread from the
                                // button's current size.
                                uiHandler.sendMessage(uiHandler.obtainMessage(5, imageCaptureIntent ? 1 : 0, -1,
                                        createCircleBitmap(recordingState,
                                                galleryButton.getWidth(), galleryButton.getHeight())));
                            }
                        }
                    }.start();
                    break;
                case 4:
                    // Each recording message first posts event 3 with step 1 start, 2 pause, 3
                    // resume or 4 stop so the icons change, then drives MediaRecorder on this
                    // thread.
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
                    // Stop saves the file, then message 2 plays the video-mode shutter effect and
                    // event 3 step 4 restores the idle controls.
                    stopVideoIfNecessary(false);
                    cameraHandler.sendEmptyMessage(2);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 3, 4));
                    break;
                case 8:
                    applyCommand((String) (msg.obj), msg.arg1);
                    break;
                case 9:
                    // Re-arms onPreviewFrame 120 ms after it accepted a frame.
                    actionsEnabled = true;
                    break;
            }
        }
    }

    /**
     * Posted on cameraHandler 1 s after a preview re-fit.
     */
    private Runnable resetPreviewTask = new Runnable() {
        @Override
        public void run() {
            synchronized (cameraLock) {
                if (cameraSession.isConnected()) {
                    cameraController.enablePreviewCallback();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the threads and controllers before any view exists: the UI handler, the camera
        // and streaming HandlerThreads, the command server, location tracker, camera manager and
        // aeLock. The threads live until releaseResources quits their loopers in onDestroy.
        super.onCreate(savedInstanceState);
        cameraSession = BluetoothManager.getInstance();
        uiHandler = new DialogHandler(Looper.getMainLooper());
        HandlerThread cameraThread = new HandlerThread("CameraHandlerThread");
        cameraThread.start();
        cameraHandler = new CameraHandler(cameraThread.getLooper());
        HandlerThread streamingThread = new HandlerThread("StreamingHandlerThread");
        streamingThread.start();
        frameHandler = new Handler(streamingThread.getLooper());
        cmdServer = new CommandHandler(commandListener, 0, "CmdHandlerServerThread");
        locationTracker = new CameraLocationManager(this);
        // The V2 manager is chosen only when useCamera2Api (set in onAttach) is true at this point.
        cameraController = useCamera2Api ?
                new CameraV2Manager(this) : new CameraV1Manager(this);
        // aeLock wraps the camera manager, so it must be built after the manager.
        aeLock = new AutoExposureLock(cameraController, this);
        // Exactly one of actionSoundPlayer and systemSoundPlayer is created; the other stays null.
        if (useActionSound) {
            actionSoundPlayer = new ActionSoundPlayer(0);
        } else {
            systemSoundPlayer = new SoundPlayer(BtCamApp.getInstance().getApplicationContext());
        }
    }

    @Override
    public boolean capturePicture() {
        // Returns false without capturing while the camera state is 6; otherwise captures with the
        // current device orientation, display rotation and last location.
        if (cameraController.getCameraState() == 6) {
            return false;
        }

        Location location = locationTracker.getLocation();
        cameraController.takePicture(deviceOrientation, displayRotation, location);
        return true;
    }

    /**
     * Shows the face overlay and turns face detection on.
     */
    @Override
    public void enableFaceDetection() {
        if (cameraController.isFaceDetectionSupported()) {
            faceOverlay.clearFocus();
            faceOverlay.setVisible(true);
            faceOverlay.resume();
            cameraController.setFaceDetection(true);
        }
    }

    /**
     * Hides the face overlay and turns face detection off.
     */
    @Override
    public void disableFaceDetection() {
        if (cameraController.isFaceDetectionSupported()) {
            faceOverlay.setVisible(false);
            faceOverlay.clearFocus();
            cameraController.setFaceDetection(false);
        }
    }

    @Override
    public void syncCameraSettings() {
        // Pushes aeLock's lock and area state to the camera, then reads the real AE lock back so
        // aeLock, the indicator and the remote agree, sending "ael" with 1 or 0. Each push is
        // skipped when the camera lacks that feature.
        if (cameraController.isAutoExposureLockSupported()) {
            // Exposure stays locked if either the touch lock in aeLock or the menu lock aeLocked
            // is on; white balance follows only the touch lock.
            cameraController.setAutoExposureLock(aeLock.isLocked() || aeLocked);
        }

        if (cameraController.isAwbLockSupported()) {
            cameraController.setAwbLockEnabled(aeLock.isLocked());
        }

        if (cameraController.isFocusAreasSupported()) {
            cameraController.setFocusAreas(aeLock.getFocusAreas());
        }

        if (cameraController.isMeteringAreasSupported()) {
            cameraController.setMeteringAreas(aeLock.getMeteringAreas());
        }

        boolean isLocked = cameraController.isAeLock();
        aeLock.setLocked(isLocked);
        setAeLockIndicator(isLocked);
        sendBytes(replaceLastByte("ael".getBytes(), (byte) (isLocked ? 1 : 0)));
    }

    @Override
    public void releaseFrameBitmap() {
        synchronized (recordingState) {
            if (recordingState.thumbnail != null) {
                // The bitmap is recycled only while recycleBitmaps. The reference is cleared
                // either way, under the recordingState lock.
                if (recycleBitmaps) {
                    recordingState.thumbnail.recycle();
                }

                recordingState.thumbnail = null;
            }
        }

        // Asks the camera thread, with message 3, to rebuild the thumbnail; obj is true outside
        // video mode so the rebuild waits for the saved photo.
        cameraHandler.sendMessage(Message.obtain(cameraHandler,
                3, !cameraController.isInVideoMode()));
    }

    @Override
    public void onShutterButtonClick() {
        // Local shutter press: closes panels, then ignores the press, stops a running recording,
        // starts recording or a photo at once, or starts the self-timer countdown.
        showPanel(0);
        if (!cameraController.isInVideoMode()) {
            // Cancels a delayed hide posted by onShutterButtonFocus and shows the controls again.
            uiHandler.removeMessages(4);
            setControlsHidden(false);
        }

        int state = cameraController.getCameraState();
        // The click is ignored while a snap is pending or in states 0, 1, 3, 4 and 6. States 7
        // and 8 turn the click into a stop: message 7 is posted and "rdsp" is sent.
        if (aeLock.isSnapPending() || state == 0
                || state == 1
                || state == 3
                || state == 4
                || state == 6) {
            return;
        } else if (state == 7
                || state == 8) {
            cameraHandler.sendEmptyMessage(7);
            sendCommand("rdsp");
            return;
        }

        // Capture needs more than 50000000 of the space getAvailableSpace reports.
        if (StorageUtils.getAvailableSpace() <= 50000000L) {
            showToast(R.string.toast_not_enough_storage, 2000);
            return;
        }

        // Timer mode 0 acts at once; modes 1, 2 and 3 wait 3000, 5000 and 10000 ms after sending
        // "tmst". Example: mode 2 shows 5, then counts down through createCountDownTimer.
        if (cameraController.getTimerMode() == 0) {
            if (cameraController.isInVideoMode()) {
                AnalyticsEvents.logButtonSelect("cs_record", "record");
                cameraHandler.sendEmptyMessage(4);
                sendCommand("rdst");
            } else {
                AnalyticsEvents.logButtonSelect("cs_snap", "snap");
                sendCommand("snap");
                aeLock.takePicture();
            }
        } else {
            sendCommand("tmst");

            galleryButton.setEnabled(false);
            videoSwitchButton.setEnabled(false);
            shutterButton.setEnabled(false);
            cameraSwitchButton.setEnabled(false);
            setControlsHidden(true);
            // State 3 marks the countdown, which this method and onShutterButtonFocus treat as
            // busy, so further presses are ignored until it ends.
            cameraController.setCameraState(3);

            long seconds = 0;
            switch (cameraController.getTimerMode()) {
                case 1:
                    seconds = 3000;
                    break;
                case 2:
                    seconds = 5000;
                    break;
                case 3:
                    seconds = 10000;
                    break;
            }

            countdownText.setVisibility(View.VISIBLE);
            countdownText.setText(String.format("%s", seconds / 1000));
            countDownTimer = createCountDownTimer(seconds);
            countDownTimer.start();
        }
    }

    /**
     * Show network location available indicator.
     */
    @Override
    public void onNetworkFix() {
        gpsIndicator.setImageResource(R.drawable.sp_network_location_available);
        // The indicator is added to the status row only when it is not already there; the same
        // find-then-add check guards each indicator here.
        if (indicatorLayout.findViewById(R.id.gps_indicator) == null) {
            indicatorLayout.addView(gpsIndicator);
        }

        if (gpsIndicator.getAnimation() == null) {
            // Blinks only if not already animating, so repeated updates do not restart the blink.
            gpsIndicator.startAnimation(createBlinkAnimation(1.0f, 0.0f, 750));
        }

        // Location states sent as "gps" and stored as the "location" parameter: 0 unavailable, 1
        // GPS unavailable with a blinking icon, 2 GPS available, 3 network location.
        sendBytes(replaceLastByte("gps".getBytes(), (byte) 3));
        cameraController.putParam("location", Integer.toString(3));
    }

    /**
     * Hide GPS indicator.
     */
    @Override
    public void onLocationUnavailable() {
        gpsIndicator.clearAnimation();
        indicatorLayout.removeView(gpsIndicator);
        sendBytes(replaceLastByte("gps".getBytes(), (byte) 0));
        cameraController.putParam("location", Integer.toString(0));
    }

    /**
     * Get encoded video frame.
     */
    public Frame getVideoFrame() {
        Frame frame = null;
        try {
            // Only the head is looked at. A ready frame is removed and returned; a failed one is
            // removed and null returned; a frame still encoding stays and holds back later frames,
            // keeping send order.
            if (!frameQueue.isEmpty()) {
                Frame frame1 = frameQueue.get(0);
                if (frame1.ready && !frame1.failed) {
                    frameQueue.remove(0);
                    frame = frame1;
                } else if (!frame1.ready && frame1.failed) {
                    frameQueue.remove(0);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "getVideoFrame(): IndexOutOfBoundsException caught - video frame queue: ", e);
        }

        return frame;
    }

    /**
     * Returns {@code true} if the video frame queue is empty, {@code false} otherwise.
     */
    public boolean isVideoFrameQueueEmpty() {
        return frameQueue.isEmpty();
    }

    /**
     * Returns {@code true} if the maximum queue size was hit, {@code false} otherwise.
     */
    public boolean isVideoFrameQueueFull() {
        // Three frames, one per executor thread; onPreviewFrame drops new buffers at this size.
        return frameQueue.size() >= 3;
    }

    /**
     * Show a toast by given message.
     */
    public void showToast(int messageId, int duration) {
        showToastText(BtCamApp.getAppResources().getString(messageId), duration);
    }

    /**
     * Encoding task to process video.
     */
    private class VideoEncodingTask implements Runnable {
        /**
         * Encodes one preview buffer into a WebP frame of at most 720x405, rotated for the remote,
         * and marks the frame ready or failed. Runs on the executor; getVideoFrame polls the
         * frame's flags.
         */
        private byte[] data;
        private Frame frame;

        VideoEncodingTask(byte[] data, Frame frame) {
            this.data = data;
            this.frame = frame;
        }

        @Override
        public void run() {
            if (frame == null || CommonUtils.isNullOrEmpty(data)) {
                return;
            }

            long startTime = System.currentTimeMillis();
            int format = cameraController.getPreviewFormat();
            CameraParameters.CameraSize size = cameraController.getPreviewSize();
            // Fit the frame into 720x405 keeping the aspect ratio
            int newWidth = 720 > size.width ? size.width : 720;
            int newHeight = size.height * newWidth / size.width;
            if (newHeight > 405) {
                newHeight = 405;
                newWidth = size.width * newHeight / size.height;
            }

            // Rotation for the remote image: camera id 1 uses 360 + sensor - rotation, others
            // sensor + rotation, then 270 is added modulo 360. Example: sensor 90, rotation 0 on
            // camera 0 gives 360, so 0; camera 1 with sensor 270 and rotation 90 gives 810 % 360 =
            // 90.
            int degrees = cameraController.getRotation(displayRotation, deviceOrientation);
            int cameraOrientation = cameraController.getSensorOrientation();
            if (cameraController.getCameraId() == 1) {
                degrees = 360 + cameraOrientation - degrees;
            } else {
                degrees = cameraOrientation + degrees;
            }
            degrees += 270;
            degrees %= 360;

            // YUV formats go straight to the native converter, which scales and rotates in one
            // call; mapImageFormat returning -1 or a null result marks the frame failed.
            if (!bypassNativeConversion && (format == ImageFormat.NV21
                    || format == ImageFormat.YV12
                    || format == ImageFormat.YUY2
                    || format == ImageFormat.NV16
                    || format == ImageFormat.YUV_420_888)) {
                int imageFormat = NativeImageUtils.mapImageFormat(format);
                byte[] array = imageFormat != -1 ? NativeImageUtils.yuvToWebp(data,
                        size.width, size.height, newWidth, newHeight, degrees, imageFormat) : null;
                // The frame fields are written under stateLock, the same lock onPause holds while
                // clearing the queue.
                synchronized (stateLock) {
                    if (array != null) {
                        frame.data = array;
                        frame.length = array.length;
                        frame.ready = true;
                        frame.failed = false;
                    } else {
                        frame.ready = false;
                        frame.failed = true;
                    }
                }
            } else {
                boolean failed = false;
                try {
                    // On this path a buffer that is not already JPEG or RGB_565 is compressed to
                    // JPEG at quality 75 first, so BitmapFactory can decode it.
                    if (format != ImageFormat.JPEG && format != ImageFormat.RGB_565) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        YuvImage yuv = new YuvImage(data, cameraController.getPreviewFormat(),
                                size.width, size.height, null);
                        yuv.compressToJpeg(new Rect(0, 0, size.width, size.height),
                                75, stream);
                        data = stream.toByteArray();
                        try {
                            stream.close();
                        } catch (IOException e) {
                            Log.e(TAG, "VideoEncodingTask: IOException caught: ", e);
                        }
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    int inSampleSize = 1;
                    // Largest power of two that keeps both decoded sides at or above the target.
                    // Example: 1920x1080 to 720x405 moves to k = 2 (960x540 still covers it) and
                    // stops there, so it decodes at 960x540.
                    if (size.height > newHeight || size.width > newWidth) {
                        int k = 1;
                        while (size.height / k / 2 >= newHeight
                                && size.width / k / 2 >= newWidth) {
                            k *= 2;
                        }
                        inSampleSize = k;
                    }

                    // The previous decode is offered as inBitmap; inMutable is set because only
                    // mutable bitmaps can be reused that way.
                    if (reusableBitmap != null) {
                        options.inBitmap = reusableBitmap;
                    }

                    options.inSampleSize = inSampleSize;
                    options.inScaled = true;
                    options.inJustDecodeBounds = false;
                    options.inPreferQualityOverSpeed = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    options.inMutable = true;

                    // The decoded bitmap is kept in reusableBitmap for the next frame, then scaled
                    // and rotated into WebP natively.
                    reusableBitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    if (reusableBitmap == null) {
                        failed = true;
                    } else {
                        data = NativeImageUtils.bitmapToWebp(reusableBitmap,
                                newWidth, newHeight, degrees);
                        if (data != null) {
                            frame.data = data;
                            frame.length = data.length;
                            frame.ready = true;
                            frame.failed = false;
                        } else {
                            failed = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "VideoEncodingTask: Exception caught: ", e);
                    failed = true;
                }

                // Any failure on this path, a null decode, a null WebP or an exception, leaves the
                // frame not ready and failed, so getVideoFrame drops it.
                if (failed) {
                    frame.ready = false;
                    frame.failed = true;
                }
            }

            // The encode time is recorded on success and on failure alike.
            frame.encodeTimeMs = System.currentTimeMillis() - startTime;
        }
    }

    @Override
    public void onPictureCaptured(boolean success) {
        // A failed capture shows a toast and sends "spfd"; in video mode the snapshot ends with
        // "snpd", re-arms the snapshot button at once and cancels the delayed re-arm. Photo mode
        // restarts the preview.
        if (!success) {
            uiHandler.sendMessage(uiHandler.obtainMessage(3,
                    R.string.toast_fail_take_picture, 2000));
            sendCommand("spfd");
        }

        if (cameraController.isInVideoMode()) {
            sendCommand("snpd");
            uiHandler.removeMessages(9);
            snapshotReady = true;
            uiHandler.sendMessage(uiHandler.obtainMessage(3,
                    R.string.toast_snap_done, 2000));
            return;
        }

        cameraController.startPreview();
    }

    /**
     * Returns {@code true} if the given Uri is valid, {@code false} otherwise.
     */
    public boolean isUriValid(Uri uri) {
        // Opens the uri read-only and closes it again as a probe; a null uri, a null descriptor or
        // an IOException gives false.
        if (uri == null) {
            return false;
        }

        try {
            Context context = BtCamApp.getInstance().getApplicationContext();
            ParcelFileDescriptor pfd = null;
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                if (resolver != null) {
                    pfd = resolver.openFileDescriptor(uri, "r");
                }
            }

            if (pfd == null) {
                Log.e(TAG, "Fail to open URI. URI=" + uri);
                return false;
            }

            pfd.close();
        } catch (IOException e) {
            Log.e(TAG, "isUriValid(): IOException caught: ", e);
            return false;
        }

        return true;
    }

    /**
     * Show snapshot progress UI.
     */
    @Override
    public void onShutter() {
        // Photo mode only: shows the controls, disables the buttons and spins the progress icon;
        // DialogHandler message 5 with arg1 1 re-enables them. The shutter effect follows on the
        // camera thread in both modes.
        if (!cameraController.isInVideoMode()) {
            setControlsHidden(false);

            galleryButton.setEnabled(false);
            videoSwitchButton.setEnabled(false);
            shutterButton.setEnabled(false);
            cameraSwitchButton.setEnabled(false);
            shutterIcon.setImageResource(R.drawable.sp_progress);
            shutterIcon.startAnimation(createRotateAnimation(1000L, -1, null));
        }

        cameraHandler.sendEmptyMessage(2);
    }

    /**
     * Send camera mode state.
     */
    @Override
    public void onCameraStateChanged(int mode) {
        // The mode is sent as the last byte of "cms".
        sendBytes(replaceLastByte("cms".getBytes(), (byte) mode));
    }

    /**
     * Runs autofocus.
     */
    @Override
    public void runAutoFocus() {
        // Auto focus mode 1 in video mode, 2 otherwise.
        if (cameraController.isInVideoMode()) {
            cameraController.autoFocus(1);
        } else {
            cameraController.autoFocus(2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cameraPanelController = null;
        hostActivity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Starts or cancels auto-focus.
     */
    @Override
    public void onShutterButtonFocus(boolean pressed) {
        // Shutter half-press in photo mode: pressing schedules hiding the controls after 1 s and
        // starts auto focus if focus-before-snap is on and no timer is set; releasing cancels
        // both. Busy states are ignored, and pressing without room to capture sends "spfd".
        showPanel(0);
        if (cameraController.isInVideoMode()) {
            return;
        }

        int state = cameraController.getCameraState();
        if (state == 0
                || state == 1
                || state == 3
                || state == 4
                || state == 6
                || state == 7
                || state == 8) {
            return;
        }

        // hasEnoughStorage is also false when the camera is not in state 2 or 4 and aeLock reports
        // focus unfinished, so such a press sends "spfd" too.
        if (pressed && !hasEnoughStorage()) {
            sendCommand("spfd");
            return;
        }

        boolean hasTimer = cameraController.getTimerMode() != 0;
        // Focus-before-snap is ignored with a timer set, so the countdown path never focuses on
        // press.
        boolean focusBeforeSnap = !hasTimer && cameraController.isFocusBeforeSnap();

        if (pressed) {
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(
                    4, true), 1000);

            if (focusBeforeSnap) {
                aeLock.startAutoFocus();
            }

            return;
        }

        uiHandler.removeMessages(4);
        setControlsHidden(false);

        if (focusBeforeSnap) {
            aeLock.cancelAutoFocus();
        }
    }

    /**
     * Update the UI depending on GPS state.
     */
    @Override
    public void onGpsFix(boolean connected) {
        int locationState;
        // connected true shows a steady GPS icon and reports 2; false shows a blinking unavailable
        // icon and reports 1.
        if (connected) {
            gpsIndicator.clearAnimation();
            gpsIndicator.setImageResource(R.drawable.sp_gps_available);
            if (indicatorLayout.findViewById(R.id.gps_indicator) == null) {
                indicatorLayout.addView(gpsIndicator);
            }
            locationState = 2;
        } else {
            gpsIndicator.setImageResource(R.drawable.sp_gps_unavailable);
            if (indicatorLayout.findViewById(R.id.gps_indicator) == null) {
                indicatorLayout.addView(gpsIndicator);
            }

            if (gpsIndicator.getAnimation() == null) {
                gpsIndicator.startAnimation(createBlinkAnimation(1.0f, 0.0f, 750));
            }
            locationState = 1;
        }

        sendBytes(replaceLastByte("gps".getBytes(), (byte) locationState));
        cameraController.putParam("location", Integer.toString(locationState));
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Each new texture opens the camera in mode 0 on the camera thread.
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, 0, -1));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true tells the TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Also called by onResume when the surface survived the pause, since no new callback
        // arrives then.
        isSurfaceReady = true;
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, 0, -1));
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceReady = false;
    }

    @Override
    public void onResume() {
        // Cleared before anything else so the restart below and the work it posts are not skipped
        // as paused.
        fragmentPaused.compareAndSet(true, false);
        super.onResume();
        // resetState re-arms the streaming flags, the screen and orientation locks and the command
        // server before the camera restarts.
        resetState();
        if (useSurfaceView) {
            if (isSurfaceReady) {
                surfaceCreated(previewSurface.getHolder());
            }
        } else if (previewSurface.isAvailable() && previewWidth > 0 && previewHeight > 0) {
            onSurfaceTextureAvailable(previewSurface.getSurfaceTexture(), previewWidth, previewHeight);
        }
        // Bluetooth status and prompts are checked after the camera restart was queued.
        checkBluetooth();
    }

    @Override
    public void onPause() {
        super.onPause();
        // keepPanelState is set when this fragment itself navigated back; then orientation and
        // fullscreen stay as they are.
        if (cameraPanelController != null) {
            if (!keepPanelState) {
                cameraPanelController.unlockOrientation();
                cameraPanelController.setFullscreenMode(false);
            }
            cameraPanelController.setPanelVisible(false);
        }

        // Set before teardown; onResume clears it again.
        fragmentPaused.compareAndSet(false, true);
        // Drops queued camera work (opens, commands, recording steps) before the teardown below.
        cameraHandler.removeCallbacksAndMessages(null);
        if (cameraController.isInVideoMode()) {
            // A running recording is saved, not discarded, and the controls are reset directly,
            // since this runs on the main thread.
            stopVideoIfNecessary(false);
            handleEvent(3, 4, null);
        }

        hideToast();
        setScreenBrightness(-1);
        keepScreenOn(false);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        isCountingDown = false;
        countdownText.setText("");
        countdownText.setVisibility(View.INVISIBLE);
        setControlsHidden(false);
        // Stops the command server; resetState resets it on the next resume.
        cmdServer.stopHandler();
        frameHandler.removeCallbacksAndMessages(null);
        synchronized (stateLock) {
            clearFrameQueue();
        }

        streamRequested = false;
        // Streaming flags return to their initial values, so after resuming the client must
        // request the stream again.
        systemCommandPending = true;
        frameSendToken = true;
        showPanel(0);
        // The camera is released after streaming and recording stopped; aeLock and location
        // tracking follow.
        cameraController.releaseCamera();
        aeLock.release();
        locationTracker.setStarted(false);
    }

    /**
     * Removes a leading "ISO_" or "ISO" (any case) from the given value.
     */
    private String stripIsoPrefix(String value) {
        // Examples: "ISO_400" gives "400", "iso800" gives "800", "100" and "auto" stay as they
        // are; null or empty input is returned unchanged.
        if (!Strings.isNullOrEmpty(value)) {
            int prefixLength = 4;
            if (value.length() < 4 || !value.substring(0, 4).equalsIgnoreCase("ISO_")) {
                prefixLength = 3;
                if (value.length() < 3 || !value.substring(0, 3).equalsIgnoreCase("ISO")) {
                    return value;
                }
            }
            value = value.substring(prefixLength);
        }
        return value;
    }

    private void setBrightnessIndicator(int iconId) {
        // Shows the brightness icon in the status row and mirrors it into the more menu and the
        // quick list.
        brightnessIndicator.setImageResource(iconId);
        if (indicatorLayout.findViewById(R.id.screen_brightness_indicator) == null) {
            indicatorLayout.addView(brightnessIndicator);
        }
        setMoreMenuIcon("brightness", iconId);
        setQuickListIcon("brightness", iconId);
    }

    private String addTimestamp(String message) {
        // Prefixes message with the current wall-clock time as HH:mm:ss.SSS for the debug log.
        long now = System.currentTimeMillis();
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.TAIWAN).format(new Date(now)) + ": " + message;
    }

    /**
     * Closes the currently shown panel and opens the given one.
     */
    private void showPanel(int panel) {
        // Panels 0, 6 and 7 are root panels without the sub menu bar. Leaving a sub menu (1 to 5)
        // for a root runs transition 2 on the top menu and bar; entering one from a root runs
        // transition 1; moving between sub menus only swaps the content. Closing 6 restores the
        // quick list if it was showing; closing 7 closes the value list.
        boolean isRootPanel = panel == 0 || panel == 6 || panel == 7;
        int previousPanel = this.activePanel;
        // When panel equals the current one, nothing is closed, but the opening steps below run
        // again.
        if (previousPanel != panel) {
            switch (previousPanel) {
                case 1:
                    // Leaving a sub menu hides its content, runs the closing transition only when
                    // the next panel is a root, and hides the bar.
                    flashMenu.setVisibility(View.GONE);
                    if (isRootPanel) {
                        BaseFragment.runTransition(topMenu, 2);
                        BaseFragment.runTransition(subMenuBar, 2);
                    }
                    subMenuBar.setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    timerMenu.setVisibility(View.GONE);
                    if (isRootPanel) {
                        BaseFragment.runTransition(topMenu, 2);
                        BaseFragment.runTransition(subMenuBar, 2);
                    }
                    subMenuBar.setVisibility(View.INVISIBLE);
                    break;
                case 3:
                    if (useIsoSeekBar) {
                        seekBarPanel.setVisibility(View.GONE);
                    } else {
                        isoMenu.setVisibility(View.GONE);
                    }
                    if (isRootPanel) {
                        BaseFragment.runTransition(topMenu, 2);
                        BaseFragment.runTransition(subMenuBar, 2);
                    }
                    subMenuBar.setVisibility(View.INVISIBLE);
                    break;
                case 4:
                    seekBarPanel.setVisibility(View.GONE);
                    if (isRootPanel) {
                        BaseFragment.runTransition(topMenu, 2);
                        BaseFragment.runTransition(subMenuBar, 2);
                    }
                    subMenuBar.setVisibility(View.INVISIBLE);
                    break;
                case 5:
                    moreMenu.setVisibility(View.GONE);
                    if (isRootPanel) {
                        BaseFragment.runTransition(topMenu, 2);
                        BaseFragment.runTransition(subMenuBar, 2);
                    }
                    subMenuBar.setVisibility(View.INVISIBLE);
                    break;
                case 6:
                    confirmDialogLayout.setVisibility(View.INVISIBLE);
                    cameraDialogContainer.setVisibility(View.INVISIBLE);
                    if (quickListWasVisible) {
                        showSettingsPanel();
                    }
                    break;
                case 7:
                    settingsDialogLayout.setVisibility(View.INVISIBLE);
                    cameraDialogContainer.setVisibility(View.INVISIBLE);
                    resetPanel();
                    break;
                default:
                    break;
            }
        }
        boolean wasRootPanel = previousPanel == 0 || previousPanel == 6 || previousPanel == 7;
        List<CameraItemInfo> items = topMenuAdapter.getItems();
        switch (panel) {
            case 0:
                // Panel 0 only clears the top-menu highlight.
                selectOption(topMenu, -1);
                this.activePanel = panel;
                return;
            case 1:
                // The matching top-menu item is highlighted by name; if it is missing, nothing is
                // highlighted but the panel still opens.
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).name.equals("flash")) {
                        selectOption(topMenu, index);
                        break;
                    }
                }
                flashMenu.setVisibility(View.VISIBLE);
                if (wasRootPanel) {
                    BaseFragment.runTransition(topMenu, 1);
                    BaseFragment.runTransition(subMenuBar, 1);
                }
                break;
            case 2:
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).name.equals("timer")) {
                        selectOption(topMenu, index);
                        break;
                    }
                }
                timerMenu.setVisibility(View.VISIBLE);
                if (wasRootPanel) {
                    BaseFragment.runTransition(topMenu, 1);
                    BaseFragment.runTransition(subMenuBar, 1);
                }
                break;
            case 3:
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).name.equals("iso")) {
                        selectOption(topMenu, index);
                        break;
                    }
                }
                if (useIsoSeekBar) {
                    seekBarPanel.setVisibility(View.VISIBLE);
                } else {
                    isoMenu.setVisibility(View.VISIBLE);
                }
                if (wasRootPanel) {
                    BaseFragment.runTransition(topMenu, 1);
                    BaseFragment.runTransition(subMenuBar, 1);
                }
                break;
            case 4:
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).name.equals("exposure")) {
                        selectOption(topMenu, index);
                        break;
                    }
                }
                seekBarPanel.setVisibility(View.VISIBLE);
                if (wasRootPanel) {
                    BaseFragment.runTransition(topMenu, 1);
                    BaseFragment.runTransition(subMenuBar, 1);
                }
                break;
            case 5:
                for (int index = 0; index < items.size(); index++) {
                    if (items.get(index).name.equals("more")) {
                        selectOption(topMenu, index);
                        break;
                    }
                }
                moreMenu.setVisibility(View.VISIBLE);
                if (wasRootPanel) {
                    BaseFragment.runTransition(topMenu, 1);
                    BaseFragment.runTransition(subMenuBar, 1);
                }
                break;
            case 6:
                // The quick list is hidden under the dialog and restored when panel 6 closes.
                quickListWasVisible = quickListView.getVisibility() == View.VISIBLE;
                if (quickListWasVisible) {
                    quickListView.setVisibility(View.INVISIBLE);
                }
                confirmDialogLayout.setVisibility(View.VISIBLE);
                cameraDialogContainer.setVisibility(View.VISIBLE);
                cameraDialogContainer.startAnimation(createFadeInAnimation(cameraDialogContainer));
                selectOption(topMenu, -1);
                this.activePanel = panel;
                return;
            case 7:
                settingsDialogLayout.setVisibility(View.VISIBLE);
                cameraDialogContainer.setVisibility(View.VISIBLE);
                cameraDialogContainer.startAnimation(createFadeInAnimation(cameraDialogContainer));
                selectOption(topMenu, -1);
                this.activePanel = panel;
                return;
            default:
                this.activePanel = panel;
                return;
        }
        // Only sub menu panels reach here, so the bar is shown for panels 1 to 5.
        subMenuBar.setVisibility(View.VISIBLE);
        this.activePanel = panel;
    }

    /**
     * Opens the camera and starts the preview.
     * Mode 0 opens it for the first time, 1 switches to the other camera, 2 toggles video mode.
     */
    private void startCamera(int mode) {
        // Switching (1) or toggling video (2) first stops the frame loop, empties the queue and
        // releases the camera; zoom is reset for the current camera before the id or mode changes.
        if (mode == 1 || mode == 2) {
            frameHandler.removeCallbacks(frameRunnable);
            // Clearing happens under the lock that onPreviewFrame (preview frames) holds while adding, so no frame
            // is queued halfway through the clear.
            synchronized (stateLock) {
                clearFrameQueue();
            }
            cameraController.releaseCamera();
            int cameraId = cameraController.getCameraId();
            cameraController.resetZoomValue(cameraId);
            if (mode == 1) {
                int newCameraId;
                // Flips between camera ids 0 and 1 and tells aeLock whether the new camera faces
                // front.
                if (cameraId == 0) {
                    aeLock.setFrontFacing(true);
                    newCameraId = 1;
                } else {
                    aeLock.setFrontFacing(false);
                    newCameraId = 0;
                }
                cameraController.setCameraId(newCameraId);
            } else {
                boolean isVideoMode = cameraController.isInVideoMode();
                cameraController.setVideoMode(!isVideoMode);
            }
        }
        try {
            cameraController.openCamera();
        } catch (CameraParameters.CameraException e) {
            Log.e(TAG, "Failed to open camera: " + e.toString());
            // On failure the flag is set and the host navigates back with the exception's message
            // id; nothing below runs.
            cameraOpenFailed = true;
            if (cameraPanelController != null) {
                cameraPanelController.navigateBack(true, true, e.getMessageId());
            }
            return;
        }
        if (mode == 0) {
            // Only a mode-0 open reads the display rotation, and initializeOrientation ignores
            // every call after the first that sets it.
            initializeOrientation();
        }
        // Display orientation, the front-facing flag and mirrored face drawing follow the camera
        // just opened.
        cameraController.setDisplayOrientation(deviceOrientation);
        aeLock.setFrontFacing(cameraController.getCameraId() == 1);
        faceOverlay.setMirrored(cameraController.getCameraId() == 1);
        // The container size is stored as long and short side, so the fit does not depend on
        // whether the layout is portrait or landscape.
        int width = previewContainer.getWidth();
        int height = previewContainer.getHeight();
        previewWidth = Math.max(width, height);
        previewHeight = Math.min(width, height);
        // Default sizes are recomputed for a first open or a camera switch, but not when only the
        // video mode toggles.
        if (mode == 0 || mode == 1) {
            cameraController.updateDefaultSizes(previewWidth, previewHeight);
        }
        PreviewConfig config = computePreviewConfig(previewWidth, previewHeight);
        applyPreviewConfig(config);
        if (useSurfaceView) {
            // The preview target follows the surface type chosen in onAttach.
            cameraController.setPreviewDisplay(previewSurface.getHolder());
        } else {
            cameraController.setPreviewTexture(previewSurface.getSurfaceTexture());
        }
        // Both chosen formats are among those VideoEncodingTask converts natively; the v1 path
        // falls back to YV12 when NV21 is refused.
        if (useCamera2Api) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cameraController.setPreviewFormat(ImageFormat.YUV_420_888);
            }
        } else if (!cameraController.setPreviewFormat(ImageFormat.NV21)) {
            cameraController.setPreviewFormat(ImageFormat.YV12);
        }
        cameraController.setRecordingHint(cameraController.isInVideoMode());
        updatePreviewFpsRange();
        cameraController.startPreview();
        aeLock.onPreviewStart();
        aeLock.refresh();
        cameraController.activateParameters();
        // After a switch or toggle, the streaming flags are re-armed and the frame loop restarted
        // if a client is connected, since it was stopped above.
        if (mode == 1 || mode == 2) {
            streamRequested = false;
            systemCommandPending = true;
            frameSendToken = true;
            if (cameraSession.isConnected()) {
                frameHandler.post(frameRunnable);
            }
        }
        // Preview callbacks feed onPreviewFrame only while a client is connected.
        if (cameraSession.isConnected()) {
            cameraController.enablePreviewCallback();
        }
        Message message;
        // Event 0 after a mode-0 open also runs the setup part of handleEvent (camera count,
        // latest media, dialog sizes) before the panel build; event 1 after a switch or toggle
        // only rebuilds the panels.
        if (mode == 0) {
            message = uiHandler.obtainMessage(0, 0, -1, config);
        } else {
            message = uiHandler.obtainMessage(0, 1, -1, config);
        }
        uiHandler.sendMessage(message);
    }

    private void setScreenBrightness(int level) {
        String error;
        // Levels: 1 full, 2 half, 3 a dim 0.01, and any other value -1, which leaves the window on
        // the system brightness. The level is stored on the camera manager and the indicator
        // updated; without an activity or window only an error is logged.
        if (hostActivity != null) {
            Window window = hostActivity.getWindow();
            if (window != null) {
                float brightness;
                int iconId;
                switch (level) {
                    case 1:
                        brightness = 1.0F;
                        iconId = R.drawable.sp_brightness_high;
                        break;
                    case 2:
                        brightness = 0.5F;
                        iconId = R.drawable.sp_brightness_medium;
                        break;
                    case 3:
                        brightness = 0.01F;
                        iconId = R.drawable.sp_brightness_low;
                        break;
                    default:
                        brightness = -1.0F;
                        iconId = R.drawable.sp_brightness_manual;
                        break;
                }
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.screenBrightness = brightness;
                window.setAttributes(attributes);
                cameraController.setScreenBrightness(level);
                setBrightnessIndicator(iconId);
                return;
            }
            error = "setScreenBrightness(): Window is null";
        } else {
            error = "setScreenBrightness(): Activity is null";
        }
        Log.e(TAG, error);
    }

    private void setAeLockIndicator(boolean locked) {
        int iconId;
        // The status-row icon shows only while locked; the more-menu and quick-list icons show
        // either state.
        if (locked) {
            iconId = R.drawable.sp_ae_lock;
            if (indicatorLayout.findViewById(R.id.ae_lock_indicator) == null) {
                indicatorLayout.addView(aeLockIndicator);
            }
        } else {
            iconId = R.drawable.sp_ae_unlock;
            indicatorLayout.removeView(aeLockIndicator);
        }
        setMoreMenuIcon("ae_lock", iconId);
        setQuickListIcon("ae_lock", iconId);
    }

    private void setFaceDetection(boolean enabled) {
        // Only updates the overlay, indicator and more-menu icon; callers switch the camera
        // beforehand.
        faceOverlay.clearFocus();
        faceOverlay.setVisible(enabled);
        int iconId;
        if (enabled) {
            iconId = R.drawable.sp_face_detection_on;
            faceOverlay.resume();
            if (indicatorLayout.findViewById(R.id.face_detection_indicator) == null) {
                indicatorLayout.addView(faceDetectionIndicator);
            }
        } else {
            iconId = R.drawable.sp_face_detection_off;
            indicatorLayout.removeView(faceDetectionIndicator);
        }
        setMoreMenuIcon("face_detection", iconId);
    }

    private void setVisibilityIndicator(boolean visible) {
        int iconId;
        // The visibility icon stays in the status row in both states; only its image and the
        // more-menu icon change.
        if (visible) {
            iconId = R.drawable.sp_visibility;
        } else {
            iconId = R.drawable.sp_visibility_off;
        }
        visibilityIndicator.setImageResource(iconId);
        if (indicatorLayout.findViewById(R.id.visibility_indicator) == null) {
            indicatorLayout.addView(visibilityIndicator);
        }
        setMoreMenuIcon("visibility", iconId);
    }

    /**
     * Rotates all controls to the current display rotation.
     */
    private void updateOrientation(boolean animate) {
        recordingIndicator.rotateTo(displayRotation, animate);
        cameraSwitchButton.rotateTo(displayRotation, animate);
        cameraSettingsButton.rotateTo(displayRotation, animate);
        videoSwitchButton.rotateTo(displayRotation, animate);
        shutterIcon.rotateTo(displayRotation, animate);
        shutterButton.rotateTo(displayRotation, animate);
        recordingTimeText.rotateTo(displayRotation, animate);
        galleryButton.rotateTo(displayRotation, animate);
        countdownText.rotateTo(displayRotation, animate);
        resetValueButton.rotateTo(displayRotation, animate);
        bluetoothIcon.rotateTo(displayRotation, animate);
        gpsIndicator.rotateTo(displayRotation, animate);
        aeLockIndicator.rotateTo(displayRotation, animate);
        faceDetectionIndicator.rotateTo(displayRotation, animate);
        brightnessIndicator.rotateTo(displayRotation, animate);
        visibilityIndicator.rotateTo(displayRotation, animate);
        micStatusIcon.rotateTo(displayRotation, animate);
        faceOverlay.setOrientation(displayRotation);
        overlayText.rotateTo(displayRotation, animate);
        cameraDialogContainer.setRotation(displayRotation);
        debugInfoScrollbar.setRotation(displayRotation);
        topMenuAdapter.setIconRotation(displayRotation);
        // Menu rows turn through setOptionsHighlighted, which passes the animate flag on to each
        // visible row.
        setOptionsHighlighted(topMenu, modeItems, animate);
        flashMenuAdapter.setIconRotation(displayRotation);
        setOptionsHighlighted(flashMenu, flashMenuItems, animate);
        timerAdapter.setIconRotation(displayRotation);
        setOptionsHighlighted(timerMenu, timerMenuItems, animate);
        isoMenuAdapter.setIconRotation(displayRotation);
        setOptionsHighlighted(isoMenu, isoMenuItems, animate);
        moreMenuAdapter.setIconRotation(displayRotation);
        setOptionsHighlighted(moreMenu, moreMenuItems, animate);
        quickAdapter.setIconRotation(displayRotation);
        setOptionsHighlighted(quickListView, quickItems, animate);
        // A toast already showing is turned; a new toast gets the rotation in showToastText.
        if (rotatableToast.isShowing()) {
            rotatableToast.setOrientation(displayRotation);
        }
    }

    private void setControlsHidden(boolean hidden) {
        int visibility = View.VISIBLE;
        // Hiding first closes any open panel; showing does not reopen one.
        if (hidden) {
            showPanel(0);
            visibility = View.INVISIBLE;
        }
        bottomControlPanel.setVisibility(visibility);
        topMenu.setVisibility(visibility);
        indicatorLayout.setVisibility(visibility);
        rightControls.setVisibility(visibility);
    }

    private void takePicture(boolean resetExposure) {
        // Used for countdown and remote captures: closes panels, refuses and sends "spfd" when
        // capture is not possible, optionally clears aeLock's touch areas, then captures.
        showPanel(0);
        if (!hasEnoughStorage()) {
            sendCommand("spfd");
            return;
        }
        if (resetExposure) {
            aeLock.clearTouchAreas();
        }
        aeLock.capture();
    }

    /**
     * Stops the running video recording; with abort set the recording is discarded.
     */
    private synchronized void stopVideoIfNecessary(boolean abort) {
        // No recorder means nothing to stop. The method is synchronized on the fragment, the same
        // monitor as applyPreviewConfig, and is called from both the camera and main threads.
        if (mediaRecorder == null) {
            return;
        }
        RotatableImageView.rotationLocked = true;
        // Listeners are detached first so a file-size or error callback cannot post more stop or
        // error work during teardown.
        mediaRecorder.setOnErrorListener(null);
        mediaRecorder.setOnInfoListener(null);
        try {
            if (abort) {
                mediaRecorder.reset();
            } else {
                mediaRecorder.stop();
            }
            mediaRecorder.release();
            mediaRecorder = null;
        } catch (RuntimeException e) {
            // When stop or reset throws, the recording file is deleted and the failure logged.
            if (recordingState.file != null && !recordingState.file.delete()) {
                Log.e(TAG, "stopRecording(): Failed to delete corrupt video: " + recordingState.file.toString());
            }
            Log.e(TAG, "stopRecording(): Failed to stop video: " + e);
        }
        // Abort reconnects the camera and restarts the preview; a normal stop instead registers
        // the file, announces it and stores its uri for the gallery button.
        if (abort) {
            cameraController.reconnectCamera();
            cameraController.startPreview();
        } else if (recordingState.file != null) {
            // A null uri from addVideo means nothing is announced and recordingState.uri keeps its
            // old value.
            Uri uri = StorageUtils.addVideo(recordingState);
            if (uri != null) {
                try {
                    broadcastNewMedia(uri, true);
                    scanMediaFile(uri);
                } catch (SecurityException err) {
                    Log.e(TAG, "onPictureSaved(): SecurityException caught: ", err);
                }
                recordingState.uri = uri;
            }
        }
        // State 2 is one of the states canCapture accepts.
        cameraController.setCameraState(2);
        uiHandler.removeCallbacks(recordingTimeRunnable);
        elapsedOffset = 0L;
        // Preview callbacks were turned off at recording start while connected; they resume here.
        if (cameraSession.isConnected()) {
            cameraController.enablePreviewCallback();
        }
        RotatableImageView.rotationLocked = false;
    }

    private void keepScreenOn(boolean keepOn) {
        if (hostActivity != null) {
            if (keepOn) {
                hostActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            Log.e(TAG, "keepScreenOn(): Activity is null");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The portrait preference from onAttach chooses the layout; setupView wires views and
        // registers listeners before the view is returned.
        int layoutId = usePortraitMode ? R.layout.fragment_camera_portrait : R.layout.fragment_camera_landscape;
        View rootView = inflater.inflate(layoutId, container, false);
        this.setupView(rootView, container);
        return rootView;
    }

    @Override
    public void onZoomChange(int totalDiff, boolean sendCommand) {
        // The zoom bar is inverted: progress is max minus totalDiff. Example: max 30 and totalDiff
        // 10 give progress 20. "zom" is sent only when sendCommand is true.
        progressSeekBar.setProgress(cameraController.getMaxZoom() - totalDiff);
        if (sendCommand) sendBytes(replaceLastByte("zom".getBytes(), (byte) totalDiff));
    }

    /**
     * Reads the preferences and determines the display rotation.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // These preferences must be read here, before onCreate and onCreateView use them.
        usePortraitMode = BtCamApp.getPreferences().getBoolean("use_portrait_mode", false);
        useCamera2Api = BtCamApp.getPreferences().getBoolean("use_camera2_api", false);
        useNativeLibrary = BtCamApp.getPreferences().getBoolean("use_native_library", false);

        useSurfaceView = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;

        // The host must be an AppCompatActivity that also implements CameraPanelController; the
        // casts throw otherwise.
        hostActivity = (AppCompatActivity) context;
        cameraPanelController = (BaseFragment.CameraPanelController) hostActivity;

        if (cameraPanelController != null) {
            // Rounds the host's orientation to a right angle with a +60 offset, then mirrors it.
            // Example: 100 degrees gives (160 / 90) * 90 = 90, then |90 - 360| = 270, and the
            // landscape offset makes (270 + 270) % 360 = 180. Angles from 30 up to 119 round to
            // 90.
            displayRotation = (cameraPanelController.getDeviceOrientation() + 60) / 90 * 90 % 360;
            displayRotation = Math.abs(displayRotation - 360);
            // Adjust rotation for landscape layouts
            if (!usePortraitMode) {
                displayRotation = (displayRotation + 270) % 360;
            }
        }
    }

    @Override
    public void onPictureSaved(Uri uri) {
        // Saved pictures are ignored while fragmentPaused is set.
        if (!fragmentPaused.get()) {
            try {
                // Announces the new picture and requests a media scan for it; a SecurityException
                // is only logged.
                broadcastNewMedia(uri, false);
                scanMediaFile(uri);
            } catch (SecurityException err) {
                Log.e(TAG, "onPictureSaved(): SecurityException caught: ", err);
            }

            // In photo mode, the uri is recorded and pictureSaved is opened, releasing any thread
            // blocked on it until it is closed again.
            if (!cameraController.isInVideoMode()) {
                recordingState.uri = uri;
                recordingState.isVideo = false;
                pictureSaved.open();
            }
        }
    }

    public void addFrame(Frame frame) {
        // Appends without locking; every caller here holds stateLock.
        this.frameQueue.add(frame);
    }

    @Override
    public void onAutoFocus(boolean capturing) {
        // The change is posted as message 7, so it is handled on the UI handler's thread.
        uiHandler.sendMessage(uiHandler.obtainMessage(7, Boolean.valueOf(capturing)));
    }

    /**
     * Hands a preview frame to the encoder while the remote device is connected.
     */
    @Override
    public void onPreviewFrame(byte[] jpegImage) {
        // Frames that arrive while actionsEnabled is false are dropped. Message 9 is posted 120 ms
        // after each accepted frame, so at most one frame is taken per such window.
        if (cameraSession.isConnected() && streamRequested && actionsEnabled) {
            // Cleared first, so every later buffer is dropped until CameraHandler message 9 runs.
            actionsEnabled = false;
            // The frame joins the queue before encoding starts, so queue order is arrival order
            // even if encoders finish out of order; at the cap the buffer is dropped.
            synchronized (stateLock) {
                if (!isVideoFrameQueueFull()) {
                    Frame frame = new Frame();
                    addFrame(frame);
                    executor.execute(new VideoEncodingTask(jpegImage, frame));
                }
            }
            cameraHandler.sendEmptyMessageDelayed(9, 120L);
        }
    }

    @Override
    public void onFaceDetection(final CameraParameters.DetectedFace[] faces) {
        // Faces from the camera side are handed to the overlay on the main thread.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                CameraPanelFragment.this.faceOverlay.setFaces(faces);
            }
        });
    }

    @Override
    public void onPreviewStarted() {
        // These three forward the camera's preview and release events to aeLock.
        aeLock.onPreviewStart();
    }

    @Override
    public void onPreviewStopped() {
        aeLock.onPreviewStop();
    }

    @Override
    public void onCameraReleased() {
        aeLock.onCameraRelease();
    }


    private void handleEvent(int event, int param, Object data) {
        // Runs on the main thread for DialogHandler message 0. Events: 0 first-open setup, 1
        // rebuild, 2 preview layout, 3 recording controls (1 start, 2 pause, 3 resume, 4 stop), 4
        // flash, 5 timer, 6 exposure progress, 7 ISO, 8 AE lock (10) or face detection (11), 9
        // zoom progress, 10 setting changed, 11 tap via aeLock, 12 remote timer start. Events 0
        // and 1 leave the switch into the full panel build.
        Context context = BtCamApp.getInstance().getApplicationContext();
        Resources res = BtCamApp.getAppResources();

        switch (event) {
            case 0: {
                int cameraCount = cameraController.getCameraCount();
                // Fewer than two cameras hides the switch button.
                if (cameraCount < 2) {
                    cameraSwitchButton.setVisibility(View.INVISIBLE);
                } else {
                    cameraSwitchButton.setVisibility(View.VISIBLE);
                }
                if (cameraCount > 0) {
                    if (cameraController.getCameraId() == 0) {
                        aeLock.setFrontFacing(false);
                    } else {
                        aeLock.setFrontFacing(true);
                    }
                }
                StorageUtils.MediaInfo lastMedia;
                try {
                    // Reading the latest media can throw SecurityException; it is treated as no
                    // media and the default icon is shown.
                    lastMedia = StorageUtils.getLatestMedia(context.getContentResolver());
                } catch (SecurityException e) {
                    Log.e("CamPanelFrag", "initializeUi(): SecurityException caught: ", e);
                    lastMedia = null;
                }
                // A found last media item is copied into recordingState before cameraHandler is
                // asked, with message 3, to refresh the thumbnail from it.
                if (lastMedia != null) {
                    recordingState.copyFrom(lastMedia);
                    cameraHandler.sendMessage(Message.obtain(cameraHandler, 3, Boolean.valueOf(false)));
                } else {
                    galleryButton.setImageResource(R.drawable.ic_photo);
                }
                // Measures the container if no camera open has done so yet.
                if (previewWidth <= 0 || previewHeight <= 0) {
                    int width = previewContainer.getWidth();
                    int height = previewContainer.getHeight();
                    previewWidth = Math.max(width, height);
                    previewHeight = Math.min(width, height);
                }
                // Dialogs are sized from previewHeight, the short side. Example: 1080 gives an
                // 864x756 settings dialog and a 540x540 value list.
                ViewGroup.LayoutParams bottomPanelParams = settingsDialogLayout.getLayoutParams();
                bottomPanelParams.width = (int) (previewHeight * 0.8);
                settingsDialogLayout.getLayoutParams().height = (int) (previewHeight * 0.7);
                cameraDialogContainer.getLayoutParams().width = (int) (previewHeight * 0.8);
                cameraDialogContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                confirmDialogLayout.getLayoutParams().width = (int) (previewHeight * 0.8);
                confirmDialogLayout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                optionRecycler.getLayoutParams().width = (int) (previewHeight * 0.5);
                optionRecycler.getLayoutParams().height = (int) (previewHeight * 0.5);
                debugInfoScrollbar.getLayoutParams().width = (int) (previewHeight * 0.8);
                debugInfoScrollbar.getLayoutParams().height = (int) (previewHeight * 0.8);
                // Every sub menu starts hidden.
                seekBarPanel.setVisibility(View.GONE);
                flashMenu.setVisibility(View.GONE);
                timerMenu.setVisibility(View.GONE);
                isoMenu.setVisibility(View.GONE);
                moreMenu.setVisibility(View.GONE);
                break;
            }
            case 1:
                break;
            case 2:
                applyPreviewLayout((PreviewConfig) data);
                // Cleared only after the layout is applied. The delayed mode 0 auto focus below skips
                // its work while this flag is still set.
                RotatableImageView.rotationLocked = false;
                return;
            case 3:
                showPanel(0);
                switch (param) {
                    case 1:
                        // Start: stop-recording icon; the video switch becomes a snapshot button
                        // when snapshots are supported, the camera switch a pause button on N and
                        // above, where MediaRecorder can pause, settings opens the quick list, and
                        // gallery, indicators, top menu and zoom bar hide.
                        shutterIcon.setImageResource(R.drawable.sp_stop_recording);
                        shutterIcon.setColorFilter(res.getColor(R.color.video_mode));
                        if (cameraController.isVideoSnapshotSupported()) {
                            videoSwitchButton.setImageResource(R.drawable.ic_camera);
                        } else {
                            videoSwitchButton.setVisibility(View.INVISIBLE);
                        }
                        cameraSwitchButton.setImageResource(R.drawable.ic_pause_recording);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            cameraSwitchButton.setVisibility(View.VISIBLE);
                        } else {
                            cameraSwitchButton.setVisibility(View.INVISIBLE);
                        }
                        cameraSettingsButton.setImageResource(R.drawable.ic_menu);
                        recordingTimeText.setText("00:00:00\n0.0M");
                        recordingTimeText.setVisibility(View.VISIBLE);
                        galleryButton.setVisibility(View.INVISIBLE);
                        indicatorLayout.setVisibility(View.INVISIBLE);
                        topMenu.setVisibility(View.INVISIBLE);
                        progressSeekBar.setVisibility(View.INVISIBLE);
                        if (recordingIndicator.getAnimation() == null) {
                            recordingIndicator.setVisibility(View.VISIBLE);
                            recordingIndicator.startAnimation(createBlinkAnimation(1.0F, 0.3F, 1000L));
                        }
                        return;
                    case 2:
                        // Pause: the camera switch offers resume and the recording light stops
                        // blinking.
                        cameraSwitchButton.setImageResource(R.drawable.ic_resume_recording);
                        recordingIndicator.clearAnimation();
                        return;
                    case 3:
                        // Resume: the camera switch offers pause again and the blink restarts if
                        // it had stopped.
                        cameraSwitchButton.setImageResource(R.drawable.ic_pause_recording);
                        if (recordingIndicator.getAnimation() == null) {
                            recordingIndicator.startAnimation(createBlinkAnimation(1.0F, 0.3F, 1000L));
                        }
                        return;
                    case 4:
                        // Stop: restores the idle video-mode controls and hides the quick list and
                        // the video exposure slider.
                        recordingIndicator.clearAnimation();
                        recordingIndicator.setVisibility(View.GONE);
                        shutterIcon.setImageResource(R.drawable.sp_circle);
                        shutterIcon.setColorFilter(res.getColor(R.color.video_mode));
                        if (cameraController.isVideoSnapshotSupported()) {
                            videoSwitchButton.setImageResource(R.drawable.ic_switch_camera);
                        } else {
                            videoSwitchButton.setVisibility(View.VISIBLE);
                        }
                        cameraSwitchButton.setImageResource(R.drawable.ic_camera_switch);
                        if (cameraController.getCameraCount() < 2) {
                            cameraSwitchButton.setVisibility(View.INVISIBLE);
                        } else {
                            cameraSwitchButton.setVisibility(View.VISIBLE);
                        }
                        cameraSettingsButton.setImageResource(R.drawable.ic_settings);
                        recordingTimeText.setVisibility(View.GONE);
                        recordingTimeText.setText("");
                        galleryButton.setVisibility(View.VISIBLE);
                        indicatorLayout.setVisibility(View.VISIBLE);
                        topMenu.setVisibility(View.VISIBLE);
                        if (cameraController.isZoomSupported()) {
                            progressSeekBar.setVisibility(View.VISIBLE);
                        }
                        quickListView.setVisibility(View.INVISIBLE);
                        videoSeekBarPanel.setVisibility(View.INVISIBLE);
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
                // Exposure progress is shown only on an open exposure panel or a visible video
                // slider.
                if (activePanel == 4) {
                    panelSeekBar.setProgress(param);
                }
                if (videoExposureSeekBar.getVisibility() == View.VISIBLE) {
                    videoExposureSeekBar.setProgress(param);
                }
                return;
            case 7:
                // With the ISO seek bar, progress is only moved while panel 3 is open; otherwise
                // the ISO list row is selected.
                if (useIsoSeekBar) {
                    if (activePanel == 3) {
                        panelSeekBar.setProgress(param);
                    }
                    return;
                }
                selectOption(isoMenu, param);
                return;
            case 8:
                switch (param) {
                    case 10:
                        // obj holds the new state as a Boolean.
                        setAeLockIndicator(((Boolean) data).booleanValue());
                        return;
                    case 11:
                        setFaceDetection(((Boolean) data).booleanValue());
                        return;
                    default:
                        return;
                }
            case 9:
                progressSeekBar.setProgress(param);
                return;
            case 10:
                // Param codes: 13 focus-before-snap, 14 save flipped, 15 record audio, 16
                // stabilization, 17 picture size, 18 video size, 19 fps, 20 bitrate, 21 audio
                // source, 22 white balance, 23 focus mode, 24 scene, 25 color effect. Sizes also
                // re-fit the preview, list settings re-check the open list when it shows the same
                // setting, and all refresh the settings rows.
                switch (param) {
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
                            selectOptionByTitle((String) data);
                        }
                        // fall through
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        cameraSettingsAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                // After the refresh, a new fps updates the preview fps range and record audio
                // updates the mic icon.
                if (param == 19) {
                    updatePreviewFpsRange();
                    return;
                }
                if (param == 15) {
                    updateMicIcon();
                }
                return;
            case 11:
                aeLock.onTap(0, 0, true);
                return;
            case 12: {
                // Only param 1, as sent for the remote "tmst", starts the countdown. With timer
                // mode 0 the delay is 0 and the countdown finishes at once.
                if (param != 1) {
                    return;
                }
                galleryButton.setEnabled(false);
                videoSwitchButton.setEnabled(false);
                shutterButton.setEnabled(false);
                cameraSwitchButton.setEnabled(false);
                setControlsHidden(true);
                cameraController.setCameraState(3);
                long delay = 0L;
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
            // Set both ways, since the panel may be rebuilt for a camera with fewer ISO values.
            useIsoSeekBar = previewHeight < (int) (itemSize * isoCount) + (isoCount + 1) * 3;
        }

        modeItems.clear();
        // The flash item appears only for camera id 0 with more than one flash mode; its icon
        // follows the current mode, with any value other than 0, 1 and 3 shown as auto.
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
        // The timer item is always present; exposure and ISO follow only when the camera has them,
        // and more is always last.
        modeItems.add(new CameraItemInfo("timer", imageResTimer, 1, 3, true, true));
        if (cameraController.hasExposureRange()) {
            modeItems.add(new CameraItemInfo("exposure", R.drawable.ic_exposure, 1, 3, true, true));
        }
        if (cameraController.hasIsoValues()) {
            modeItems.add(new CameraItemInfo("iso", R.drawable.ic_iso, 1, 3, true, true));
        }
        modeItems.add(new CameraItemInfo("more", R.drawable.ic_chevron, 1, 3, false, true));
        if (!CommonUtils.CollectionUtils.isEmpty(modeItems)) {
            // Span count equals the item count, so each item gets its own span.
            topMenu.setLayoutManager(new StaggeredGridLayoutManager(modeItems.size(), isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        topMenu.setAdapter(topMenuAdapter);

        flashMenuItems.clear();
        List<String> flashList = cameraController.getFlashModes();
        if (!CommonUtils.CollectionUtils.isEmpty(flashList)) {
            // Flash items are added in the order off, torch, then auto and on outside video mode,
            // each only if the camera lists its name.
            String offName = cameraController.toFlashName(0);
            if (flashList.contains(offName)) {
                flashMenuItems.add(new CameraItemInfo(offName, R.drawable.sp_flash_off, 1, 4, true, true));
            }
            String torchName = cameraController.toFlashName(1);
            if (flashList.contains(torchName)) {
                flashMenuItems.add(new CameraItemInfo(torchName, R.drawable.sp_flash_torch, 1, 4, true, true));
            }
            if (!cameraController.isInVideoMode()) {
                String autoName = cameraController.toFlashName(2);
                if (flashList.contains(autoName)) {
                    flashMenuItems.add(new CameraItemInfo(autoName, R.drawable.sp_flash_auto, 1, 4, true, true));
                }
                String onName = cameraController.toFlashName(3);
                if (flashList.contains(onName)) {
                    flashMenuItems.add(new CameraItemInfo(onName, R.drawable.sp_flash_on, 1, 4, true, true));
                }
            }
        }
        int size = flashMenuItems.size();
        if (size > 0) {
            flashMenu.setLayoutManager(new StaggeredGridLayoutManager(size, isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        flashMenu.setAdapter(flashMenuAdapter);
        // The current flash mode's row is selected, falling back to the first row when its name is
        // not listed.
        if (size > 0) {
            String flash = cameraController.toFlashName(cameraController.getFlashMode());
            int index = 0;
            if (!CommonUtils.CollectionUtils.isEmpty(flashMenuItems) && !Strings.isNullOrEmpty(flash)) {
                for (int i = 0; i < size; i++) {
                    if (flashMenuItems.get(i).name.equals(flash)) {
                        index = i;
                        break;
                    }
                }
            }
            selectOption(flashMenu, index);
        }

        timerMenuItems.clear();
        // Timer rows are "0" to "3", so a row's position is its timer mode.
        timerMenuItems.add(new CameraItemInfo("0", R.drawable.sp_timer_off, 1, 4, true, true));
        timerMenuItems.add(new CameraItemInfo("1", R.drawable.ic_timer_3s, 1, 4, true, true));
        timerMenuItems.add(new CameraItemInfo("2", R.drawable.ic_timer_5s, 1, 4, true, true));
        timerMenuItems.add(new CameraItemInfo("3", R.drawable.ic_timer_10s, 1, 4, true, true));
        int bottomSize = timerMenuItems.size();
        if (bottomSize > 0) {
            timerMenu.setLayoutManager(new StaggeredGridLayoutManager(bottomSize, isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        timerMenu.setAdapter(timerAdapter);
        if (bottomSize > 0) {
            selectOption(timerMenu, cameraController.getTimerMode());
        }

        isoMenuItems.clear();
        // selectedIndex stays -1 when the current ISO is not in the list; selectOption then only
        // clears the old highlight.
        int selectedIndex = -1;
        if (!CommonUtils.CollectionUtils.isEmpty(isoList)) {
            String isoValue = cameraController.getIsoValue();
            selectedIndex = -1;
            for (int i = 0; i < isoList.size(); i++) {
                String name = isoList.get(i);
                if (!Strings.isNullOrEmpty(name)) {
                    // Names are shown without their ISO prefix; empty names are skipped.
                    isoMenuItems.add(new CameraItemInfo(stripIsoPrefix(name), -1, 0, 4, true, true));
                    if (!Strings.isNullOrEmpty(isoValue) && isoValue.equals(name)) {
                        selectedIndex = i;
                    }
                }
            }
        }
        int effectSize = isoMenuItems.size();
        if (effectSize > 0) {
            isoMenu.setLayoutManager(new StaggeredGridLayoutManager(effectSize, isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        isoMenu.setAdapter(isoMenuAdapter);
        if (effectSize > 0) {
            selectOption(isoMenu, selectedIndex);
        }

        moreMenuItems.clear();
        // The location icon starts off and is set below once tracking state is known.
        moreMenuItems.add(new CameraItemInfo("location", R.drawable.sp_location_off, 1, 4, true, true));
        if (cameraController.isAutoExposureLockSupported()) {
            int aeRes = cameraController.isAeLock() ? R.drawable.sp_ae_lock : R.drawable.sp_ae_unlock;
            moreMenuItems.add(new CameraItemInfo("ae_lock", aeRes, 1, 4, true, true));
        }
        if (cameraController.isFaceDetectionSupported()) {
            int faceRes = cameraController.isFaceDetection() ? R.drawable.sp_face_detection_on : R.drawable.sp_face_detection_off;
            moreMenuItems.add(new CameraItemInfo("face_detection", faceRes, 1, 4, true, true));
        }
        // The visibility icon reflects whether the adapter is connectable and discoverable.
        int visibilityItemRes = cameraSession.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
                ? R.drawable.sp_visibility : R.drawable.sp_visibility_off;
        moreMenuItems.add(new CameraItemInfo("visibility", visibilityItemRes, 1, 4, true, true));
        moreMenuItems.add(new CameraItemInfo("brightness", R.drawable.sp_brightness_manual, 1, 4, true, true));
        int sceneSize = moreMenuItems.size();
        if (sceneSize > 0) {
            moreMenu.setLayoutManager(new StaggeredGridLayoutManager(sceneSize, isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        }
        moreMenu.setAdapter(moreMenuAdapter);

        // The video switch shows the icon of the mode it would switch to.
        if (cameraController.isInVideoMode()) {
            videoSwitchButton.setImageResource(R.drawable.ic_switch_camera);
        } else {
            videoSwitchButton.setImageResource(R.drawable.ic_switch_video);
        }
        galleryButton.setEnabled(true);
        videoSwitchButton.setEnabled(true);
        shutterButton.setEnabled(true);
        cameraSwitchButton.setEnabled(true);
        shutterIcon.setImageResource(R.drawable.sp_circle);
        // Video mode tints the shutter icon and uses the video button background; photo mode uses
        // white and the shutter background.
        if (cameraController.isInVideoMode()) {
            shutterIcon.setColorFilter(res.getColor(R.color.video_mode));
            shutterButton.setBackgroundResource(R.drawable.st_button_video);
        } else {
            shutterIcon.setColorFilter(res.getColor(R.color.white));
            shutterButton.setBackgroundResource(R.drawable.st_button_shutter);
        }
        videoSwitchButton.setEnabled(true);
        cameraSwitchButton.setEnabled(true);
        cameraSettingsButton.setEnabled(true);

        // The Bluetooth icon is added to the status row once.
        if (indicatorLayout.findViewById(R.id.bluetooth_wait_for_connection) == null) {
            indicatorLayout.addView(bluetoothIcon);
        }

        // Re-applies the stored brightness level to the window and indicator.
        setScreenBrightness(cameraController.getScreenBrightness());

        int visibilityRes = cameraSession.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE
                ? R.drawable.sp_visibility : R.drawable.sp_visibility_off;
        visibilityIndicator.setImageResource(visibilityRes);
        if (indicatorLayout.findViewById(R.id.visibility_indicator) == null) {
            indicatorLayout.addView(visibilityIndicator);
        }

        updateMicIcon();

        if (cameraController.isAutoExposureLockSupported()) {
            // aeLocked and aeLock are seeded from the camera's current lock.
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
                // Face detection is re-applied to the opened camera; the overlay and indicator
                // change only if the camera accepted.
                if (cameraController.setFaceDetection(true)) {
                    faceOverlay.clearFocus();
                    faceOverlay.setVisible(true);
                    faceOverlay.resume();
                    if (indicatorLayout.findViewById(R.id.face_detection_indicator) == null) {
                        indicatorLayout.addView(faceDetectionIndicator);
                    }
                }
            } else if (cameraController.setFaceDetection(false)) {
                faceOverlay.setVisible(false);
                faceOverlay.clearFocus();
                indicatorLayout.removeView(faceDetectionIndicator);
            }
        }

        // Location is switched off while GPS is disabled, and tracking starts only when both are
        // on.
        if (!locationTracker.isGpsEnabled()) {
            locationTracker.setLocationEnabled(false);
        }
        if (locationTracker.isLocationEnabled() && locationTracker.isGpsEnabled()) {
            setMoreMenuIcon("location", R.drawable.sp_location_on);
            locationTracker.setStarted(true);
        } else {
            setMoreMenuIcon("location", R.drawable.sp_location_off);
            locationTracker.setStarted(false);
        }

        if (cameraController.isZoomSupported()) {
            // The listener is detached while max and progress are set, so setting them does not
            // zoom the camera.
            progressSeekBar.setOnSeekBarChangeListener(null);
            progressSeekBar.setMax(cameraController.getMaxZoom());
            progressSeekBar.setProgress(cameraController.getMaxZoom() - cameraController.getZoomValue());
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                private byte[] zoomCommand;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Dragging zooms live; the "zom" command with the last value is sent once on
                    // release.
                    int value = cameraController.getMaxZoom() - progress;
                    cameraController.setZoomValue(value);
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
            // Without zoom support the bar hides and keeps no listener.
            progressSeekBar.setVisibility(View.INVISIBLE);
            progressSeekBar.setOnSeekBarChangeListener(null);
        }

        quickItems.clear();
        // Quick list for recording: brightness always, then flash as torch or off, AE lock and
        // exposure when supported.
        quickItems.add(new CameraItemInfo("brightness", R.drawable.sp_brightness_manual, 1, 3, true, true));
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
            // The quick list runs across the other menus' direction and its long side is
            // recomputed. Example: 4 items in a view 100 wide and 400 tall give a height of (100 /
            // 4 + 100) * 4 = 500 and keep width 100.
            quickListView.setLayoutManager(new StaggeredGridLayoutManager(quickSize, isVerticalLayout ? StaggeredGridLayoutManager.HORIZONTAL : StaggeredGridLayoutManager.VERTICAL));
            int totalHeight = quickListView.getHeight();
            int totalWidth = quickListView.getWidth();
            if (totalHeight > totalWidth) {
                totalHeight = (totalWidth / quickSize + totalWidth) * quickSize;
            } else {
                totalWidth = (totalHeight / quickSize + totalHeight) * quickSize;
            }
            quickListView.getLayoutParams().width = totalWidth;
            quickListView.getLayoutParams().height = totalHeight;
        }
        quickListView.setAdapter(quickAdapter);
        quickListView.setVisibility(View.INVISIBLE);

        // Tag -1 lets the first countdown tick display its number.
        countdownText.setTag(Integer.valueOf(-1));
        countdownText.setText("");
        countdownText.setVisibility(View.INVISIBLE);

        cameraOptions.clear();
        // Settings rows depend on mode and camera. Type 2 rows toggle on click; type 1 rows open a
        // value list and show their current value.
        if (cameraController.isInVideoMode()) {
            cameraOptions.add(new CameraOption("camera_record_audio", res.getString(R.string.cso_title_record_audio), res.getString(R.string.cso_description_record_audio), 2, true));
            if (cameraController.isVideoStabilizationSupported()) {
                cameraOptions.add(new CameraOption("camera_video_stabilization", res.getString(R.string.cso_title_video_stabilization), res.getString(R.string.cso_description_video_stabilization), 2, true));
            }
        } else {
            cameraOptions.add(new CameraOption("panel_camera_only", res.getString(R.string.cso_title_camera_only), res.getString(R.string.cso_description_camera_only), 2, true));
        }
        // Focus-before-snap is offered only for camera 0 with auto focus in photo mode;
        // save-as-flipped only for camera 1, in photo mode or in video mode with snapshot support.
        if (cameraController.getCameraId() == 0 && cameraController.isAutoFocusSupported() && !cameraController.isInVideoMode()) {
            cameraOptions.add(new CameraOption("camera_focus_before_snap", res.getString(R.string.cso_title_focus_before_snap), res.getString(R.string.cso_description_focus_before_snap), 2, true));
        }
        if (cameraController.getCameraId() == 1 && (!cameraController.isInVideoMode() ||
                (cameraController.isInVideoMode() && cameraController.isVideoSnapshotSupported()))) {
            cameraOptions.add(new CameraOption("camera_save_as_flipped", res.getString(R.string.cso_title_save_as_flipped), res.getString(R.string.cso_description_save_as_flipped), 2, true));
        }
        if (cameraController.isInVideoMode()) {
            if (cameraController.hasVideoSizes())
                cameraOptions.add(new CameraOption("camera_video_size", res.getString(R.string.cso_title_video_quality), cameraController.getVideoSize().toString(), 1, true));

            // Fps and bitrate rows appear only when isVideoRiskOptions is on.
            if (cameraController.isVideoRiskOptions()) {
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

        if (cameraController.hasSceneModeList())
            cameraOptions.add(new CameraOption("camera_scene_mode", res.getString(R.string.cso_title_scene_mode), cameraController.getSceneMode(), 1, true));

        if (cameraController.hasColorEffects())
            cameraOptions.add(new CameraOption("camera_color_effect", res.getString(R.string.cso_title_color_effect), cameraController.getColorEffect(), 1, true));

        settingsOptionsRecycler.setAdapter(cameraSettingsAdapter);

        if (!cameraController.isInVideoMode()) {
            // After 700 ms an auto focus in mode 0 starts, but only if the fragment is not paused and no
            // rotation is running by then.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!fragmentPaused.get() && !RotatableImageView.rotationLocked) {
                        cameraController.autoFocus(0);
                    }
                }
            }, 700L);
        }

        // From here on onOrientationChanged posts rotation messages; the screen is kept on and the
        // layout from data applied.
        isUiInitialized = true;
        keepScreenOn(true);
        applyPreviewLayout((PreviewConfig) data);
        RotatableImageView.rotationLocked = false;
    }

    private void broadcastNewMedia(Uri uri, boolean isVideo) {
        // Announces new media with the NEW_VIDEO or NEW_PICTURE action, and for pictures also the
        // older camera action name.
        Context appContext = BtCamApp.getInstance().getApplicationContext();
        if (appContext != null) {
            Intent intent = isVideo ? new Intent("android.hardware.action.NEW_VIDEO", uri) : new Intent("android.hardware.action.NEW_PICTURE", uri);
            appContext.sendBroadcast(intent);
            if (!isVideo) {
                Intent legacyIntent = new Intent("com.android.camera.NEW_PICTURE", uri);
                appContext.sendBroadcast(legacyIntent);
            }
        }
    }

    private void selectOption(RecyclerView recyclerView, int selected) {
        // Marks the selected row in a CameraMenuAdapter: the old row's visible holder is cleared,
        // the new one's set, and the position stored. An invalid index only clears; an empty list
        // or another adapter type changes nothing.
        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
        if (rawAdapter instanceof CameraMenuAdapter) {
            CameraMenuAdapter adapter = (CameraMenuAdapter) rawAdapter;
            int old = adapter.getSelectedPosition();
            List<CameraItemInfo> itemInfoList = adapter.getItems();
            if (!CommonUtils.CollectionUtils.isEmpty(itemInfoList)) {
                if (CommonUtils.CollectionUtils.isValidIndex(itemInfoList, old)) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(old);
                    if (viewHolder instanceof CameraMenuAdapter.CameraMenuViewHolder) {
                        ((CameraMenuAdapter.CameraMenuViewHolder) viewHolder).setSelected(false);
                    }
                }
                if (CommonUtils.CollectionUtils.isValidIndex(itemInfoList, selected)) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(selected);
                    if (viewHolder instanceof CameraMenuAdapter.CameraMenuViewHolder) {
                        ((CameraMenuAdapter.CameraMenuViewHolder) viewHolder).setSelected(true);
                    }
                }
                adapter.setSelectedPosition(selected);
            }
        }
    }

    private void setOptionsHighlighted(RecyclerView recyclerView, List<CameraItemInfo> itemInfoList, boolean highlighted) {
        // Passes the flag to animateRotation for every row that currently has a visible holder;
        // rows without one are skipped.
        if (!CommonUtils.CollectionUtils.isEmpty(itemInfoList) && recyclerView != null) {
            for (int i = 0; i < itemInfoList.size(); i++) {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder instanceof CameraMenuAdapter.CameraMenuViewHolder) {
                    ((CameraMenuAdapter.CameraMenuViewHolder) viewHolder).animateRotation(highlighted);
                }
            }
        }
    }
    /**
     * Touch handler on the preview container and surface. It returns false, leaving the touch
     * unconsumed, when there was nothing to close.
     */
    private BaseFragment.TouchActionListener baseCallback = new TouchActionListener() {
        @Override
        public boolean handleTouch(View view, MotionEvent motionevent) {
            // The checks run in order: an open option list on panel 7, then any
            // non-zero panel, then the bottom bar. Only the first two consume the event.
            if(motionevent.getAction() == MotionEvent.ACTION_UP)
            {
                if(activePanel == 7 && optionRecycler.getVisibility() == View.VISIBLE)
                {
                    resetPanel();
                    return true;
                }
                if(activePanel != 0)
                {
                    showPanel(0);
                    return true;
                }
                if(videoSeekBarPanel.getVisibility() == View.VISIBLE)
                    videoSeekBarPanel.setVisibility(View.INVISIBLE);
            }
            return false;
        }
    };

    // =============================================================================================
    // View setup
    // =============================================================================================
    @SuppressLint("ClickableViewAccessibility")
    private void setupViews(View view, ViewGroup container) {
        // The container turns black behind the camera; releaseResources sets it back to white.
        this.container = container;
        if (this.container != null) {
            this.container.setBackgroundColor(Color.BLACK);
        }

        previewContainer = view.findViewById(R.id.preview_container);
        previewContainer.setOnTouchListener(baseCallback);

        renderOverlay = view.findViewById(R.id.render_overlay);

        RenderOverlay animationOverlay = view.findViewById(R.id.animation_render_overlay);

        BtCamApp app = BtCamApp.getInstance();
        Context context = app.getApplicationContext();

        // Overlay renderers are created here and handed to aeLock: the focus circle and face
        // overlay on renderOverlay, the flash effect on a separate animation overlay.
        FocusCircleView focusCircle = new FocusCircleView(context);
        renderOverlay.addRenderer(focusCircle);
        aeLock.setFocusIndicator(focusCircle);

        FlashEffectView flashEffect = new FlashEffectView();
        animationOverlay.addRenderer(flashEffect);
        aeLock.setFlashEffect(flashEffect);

        faceOverlay = new FaceOverlay(context);
        renderOverlay.addRenderer(faceOverlay);
        aeLock.setFaceOverlay(faceOverlay);

        if (useSurfaceView) {
            PreviewSurfaceView surfaceView = new PreviewSurfaceView(context);
            // The preview is inserted at index 0 so it sits behind the overlays.
            previewContainer.addView(surfaceView, 0);
            previewSurface = surfaceView;
            previewSurface.getHolder().addCallback(this);
        }
        else {
            PreviewTextureView textureView = new PreviewTextureView(context);
            previewContainer.addView(textureView, 0);
            previewSurface = textureView;
            previewSurface.setSurfaceTextureListener(this);
        }

        // The preview view gets the camera manager, aeLock and the shared touch handler.
        previewSurface.setCameraController(cameraController);
        previewSurface.setCameraCallback(aeLock);
        previewSurface.setOnTouchListener(baseCallback);

        modeItems = new ArrayList<>();
        topMenuAdapter = new CameraMenuAdapter(modeItems);
        topMenuAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CommonUtils.CollectionUtils.isEmpty(items) && CommonUtils.CollectionUtils.isValidIndex(items, position)) {
                    CameraItemInfo item = items.get(position);
                    if (item != null) {
                        // A tap on the selected item while the bar is open closes it; otherwise
                        // its panel opens.
                        final boolean isOpenedMenu = v.isSelected() && subMenuBar.getVisibility() == View.VISIBLE;
                        // Panel to show; 0 closes the opened one
                        int panel;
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
                                    if (useIsoSeekBar) {
                                        List<String> valueList = cameraController.getIsoValues();
                                        if( !CommonUtils.CollectionUtils.isEmpty(valueList) ) {
                                            // The listener is detached while max and progress are
                                            // set, so the programmatic move does not set an ISO;
                                            // max is count - 1, so 5 values give 0 to 4.
                                            panelSeekBar.setOnSeekBarChangeListener(null);
                                            panelSeekBar.setMax(valueList.size() - 1);
                                            String currentValue = cameraController.getIsoValue();
                                            if (!Strings.isNullOrEmpty(currentValue) && valueList.contains(currentValue)) {
                                                panelSeekBar.setProgress(valueList.indexOf(currentValue));
                                                overlayText.setText(stripIsoPrefix(currentValue));
                                            }
                                            else
                                                Log.e("CamPanelFrag", "invalid ISO value: " + currentValue);
                                        }
                                        else
                                            Log.e("CamPanelFrag", "Error getting ISO values");
                                        panelSeekBar.setOnSeekBarChangeListener(seekBarListener);
                                    }
                                    else {
                                        // Without useIsoSeekBar the ISO bar keeps no listener, so
                                        // dragging it changes nothing on the camera.
                                        panelSeekBar.setOnSeekBarChangeListener(null);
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
                                    // Label is a percent of getMaxExposure(), truncated toward
                                    // zero. With getMaxExposure() 12, an ev of 6 gives "+50", -6
                                    // gives "-50", and 0 gives "0" with no sign.
                                    int percent = (int) ( ((float) ev / (float) maxEv) * 100);
                                    String value = (percent > 0 ? "+" : "") + percent;
                                    panelSeekBar.setOnSeekBarChangeListener(null);
                                    // Progress 0 maps to getMinExposure() and the top of the bar
                                    // maps to getMaxExposure(). With getMinExposure() -12 and
                                    // getMaxExposure() 12, the bar spans 0 to 24 and an ev of 0
                                    // sits at 12.
                                    panelSeekBar.setMax(maxEv - minEv);
                                    panelSeekBar.setProgress(ev - minEv);
                                    panelSeekBar.setOnSeekBarChangeListener(seekBarListener);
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
                            default:
                                return;
                        }
                        showPanel(panel);
                    }
                }
                else
                    Log.e("CamPanelFrag", "Top control panel is out of bounds!");
            }
        });
        topMenu = view.findViewById(R.id.first_top_camera_control_panel);
        topMenu.setHasFixedSize(true);

        subMenuBar = view.findViewById(R.id.second_top_camera_control_panel);
        // The sub menu bar consumes every touch, so it is not passed on to the preview's close
        // handler.
        subMenuBar.setOnTouchListener(new TouchActionListener() {
            @Override
            public boolean handleTouch(View view, MotionEvent motionevent) {
                return true;
            }
        });

        flashMenuItems = new ArrayList<>();
        flashMenuAdapter = new CameraMenuAdapter(flashMenuItems);
        flashMenuAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CommonUtils.CollectionUtils.isEmpty(items) && CommonUtils.CollectionUtils.isValidIndex(items, position)) {
                    CameraItemInfo item = items.get(position);
                    // The row name is mapped back to a mode value; only an accepted mode updates
                    // the icons and is sent as "flh".
                    int value = cameraController.toFlashValue(item.name);
                    if (cameraController.setFlashMode(value)) {
                        updateFlashMode(value);
                        sendBytes(replaceLastByte("flh".getBytes(), (byte) value));
                    }
                }
                else
                    Log.e("CamPanelFrag", "Flash panel is out of bounds!");
            }
        });
        flashMenu = view.findViewById(R.id.camera_flash_panel);
        flashMenu.setHasFixedSize(true);

        timerMenuItems = new ArrayList<>();
        timerAdapter = new CameraMenuAdapter(timerMenuItems);
        timerAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CommonUtils.CollectionUtils.isEmpty(items) && CommonUtils.CollectionUtils.isValidIndex(items, position)) {
                    // The row position is the timer mode, which is set, shown and sent as "tmr".
                    cameraController.setTimerMode(position);
                    updateTimerMode(position);
                    sendBytes(replaceLastByte("tmr".getBytes(), (byte) position));
                }
                else
                    Log.e("CamPanelFrag", "Timer panel is out of bounds!");
            }
        });
        timerMenu = view.findViewById(R.id.camera_timer_panel);
        timerMenu.setHasFixedSize(true);

        seekBarPanel = view.findViewById(R.id.camera_seek_bar_panel);

        panelSeekBar = view.findViewById(R.id.vertical_seek_bar);
        overlayText = view.findViewById(R.id.vertical_seek_bar_value_text);
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {

            // Last accepted change as a command; sent on release, so a drag sends only its final
            // value.
            private byte[] bytes;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One seek bar serves ISO (panel 3) and exposure (panel 4); activePanel tells
                // which.
                switch (activePanel) {
                    case 3: {
                        List<String> valueList = cameraController.getIsoValues();
                        if ( !CommonUtils.CollectionUtils.isEmpty(valueList) && CommonUtils.CollectionUtils.isValidIndex(valueList, progress) ) {
                            String value = valueList.get(progress);
                            if ( !Strings.isNullOrEmpty(value) ) {
                                if (cameraController.setIsoValue(value)) {
                                    overlayText.setText(stripIsoPrefix(value));
                                    // The ISO byte is the index in getIsoValues, which is also the
                                    // seek bar progress.
                                    bytes = replaceLastByte("iso".getBytes(), (byte) progress);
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
                        // with getMinExposure() -12 gives exposure 0. The command byte carries the
                        // progress, not the exposure value.
                        int value = minEv + progress;
                        if (cameraController.setExposureValue(value)) {
                            int percent = (int) ( ((float) value / (float) maxEv) * 100);
                            String strValue = (percent > 0 ? "+" : "") + percent;
                            overlayText.setText(strValue);
                            bytes = replaceLastByte("exp".getBytes(), (byte) progress);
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


        resetValueButton = view.findViewById(R.id.button_reset_value);
        resetValueButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Reset acts on the open panel only: ISO goes to the first value, exposure to 0;
                // other panels ignore the button.
                switch(activePanel)
                {
                default:
                    break;

                // Panel 3 resets ISO to the first listed value, so the seek bar goes to 0. Nothing changes
                // when the list is empty, when the value is empty, or when setIsoValue fails.
                case 3:
                    List isoValueList = cameraController.getIsoValues();
                    if(!CommonUtils.CollectionUtils.isEmpty(isoValueList))
                    {
                        String firstIso = (String)isoValueList.get(0);
                        if(!Strings.isNullOrEmpty(firstIso) && cameraController.setIsoValue(firstIso))
                        {
                            panelSeekBar.setProgress(0);
                            overlayText.setText(stripIsoPrefix(firstIso));
                            sendBytes(replaceLastByte("iso".getBytes(), (byte)0));
                        }
                    }
                    break;

                case 4:
                    int minExposureValue = cameraController.getMinExposure();
                    if(cameraController.setExposureValue(0))
                    {
                        overlayText.setText("0");
                        // Exposure resets to 0 and the seek bar goes to the progress of 0 EV, -min. For
                        // example, min -12 and max 12 gives progress 12. The (byte) cast keeps only the
                        // low 8 bits, so a progress above 127 wraps negative.
                        int zeroProgress = -minExposureValue;
                        panelSeekBar.setProgress(zeroProgress);
                        sendBytes(replaceLastByte("exp".getBytes(), (byte)zeroProgress));
                    }
                    break;
                }
            }
        });
        isoMenuItems = new ArrayList<>();
        isoMenuAdapter = new CameraMenuAdapter(isoMenuItems);
        isoMenuAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                // The row is highlighted even if the camera refuses the value; the sent byte is
                // the value's index in getIsoValues.
                List<String> valueList = cameraController.getIsoValues();
                if ( !CommonUtils.CollectionUtils.isEmpty(valueList) && CommonUtils.CollectionUtils.isValidIndex(valueList, position)) {
                    String value = valueList.get(position);
                    if ( !Strings.isNullOrEmpty(value) ) {
                        selectOption(isoMenu, position);
                        // Only a value the camera took is sent on to the remote.
                        if (cameraController.setIsoValue(value)) {
                            int index = valueList.indexOf(value);
                            sendBytes(replaceLastByte("iso".getBytes(), (byte) index));
                        }
                    }
                }
                else
                    Log.e("CamPanelFrag", "Iso panel is out of bounds!");
            }
        });
        isoMenu = view.findViewById(R.id.camera_iso_panel);
        isoMenu.setHasFixedSize(true);

        moreMenuItems = new ArrayList<>();
        moreMenuAdapter = new CameraMenuAdapter(moreMenuItems);
        moreMenuAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CommonUtils.CollectionUtils.isEmpty(items) && CommonUtils.CollectionUtils.isValidIndex(items, position)) {
                    CameraItemInfo item = items.get(position);
                    if (item != null) {
                        switch (item.name) {
                            case "location": {
                                AnalyticsEvents.logButtonSelect("cs_location", item.name);
                                // Toggles location: off stops tracking; on starts tracking when
                                // GPS is enabled, otherwise opens the location settings and leaves
                                // the icon off until a later panel build.
                                if( locationTracker.isLocationEnabled() ) {
                                    locationTracker.setLocationEnabled(false);
                                    locationTracker.setStarted(false);
                                    item.resourceId = R.drawable.sp_location_off;
                                }
                                else {
                                    locationTracker.setLocationEnabled(true);
                                    if( !locationTracker.isGpsEnabled() ) {
                                        if (hostActivity != null) {
                                            try {
                                                hostActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                            } catch (ActivityNotFoundException e) {
                                                // When no settings screen can open, an OK-only error
                                                // dialog appears instead.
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
                                        locationTracker.setStarted(true);
                                        item.resourceId = R.drawable.sp_location_on;
                                    }
                                }
                                moreMenuAdapter.notifyDataSetChanged();
                                break;
                            }
                            case "ae_lock": {
                                AnalyticsEvents.logButtonSelect("cs_ae_lock", item.name);
                                if (cameraController.isAutoExposureLockSupported()) {
                                    // Toggles from the camera's real lock; a refused change
                                    // returns without updating views or sending.
                                    boolean lock = !cameraController.isAeLock();
                                    if (cameraController.setAutoExposureLock(lock)) {
                                        aeLocked = lock;
                                        aeLock.setLocked(aeLocked);
                                        setAeLockIndicator(aeLocked);
                                    }
                                    else
                                        return;
                                    byte value = (byte) (lock ? 1 : 0);
                                    sendBytes(replaceLastByte("ael".getBytes(), value));
                                }
                                break;
                            }
                            case "visibility": {
                                AnalyticsEvents.logButtonSelect("cs_visibility", item.name);
                                // Shows the current discoverable state, then either asks the
                                // system to make the adapter discoverable for 300 s or, when it
                                // already is, shows a toast. onDiscoverableChanged also updates
                                // the icon.
                                boolean isDiscoverable = cameraSession.getScanMode() == BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
                                setVisibilityIndicator(isDiscoverable);
                                if ( !isDiscoverable ) {
                                    if (hostActivity != null) {
                                        try {
                                            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                                            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                                            hostActivity.startActivity(intent);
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
                                    // Toggles from the camera's current face detection; a refused
                                    // change returns without sending "fcd".
                                    boolean enable = !cameraController.isFaceDetection();
                                    if (cameraController.setFaceDetection(enable))
                                        setFaceDetection(enable);
                                    else
                                        return;
                                    byte value = (byte) (enable ? 1 : 0);
                                    sendBytes(replaceLastByte("fcd".getBytes(), value));
                                }
                                break;
                            }
                            case "brightness": {
                                AnalyticsEvents.logButtonSelect("cs_brightness", item.name);
                                // Cycles the level 0, 1, 2, 3, 0.
                                int index = (cameraController.getScreenBrightness() + 1) % 4;
                                setScreenBrightness(index);
                                break;
                            }
                        }
                    }
                }
                else
                    Log.e("CamPanelFrag", "More panel is out of bounds!");
            }
        });
        moreMenu = view.findViewById(R.id.camera_more_panel);
        moreMenu.setHasFixedSize(true);

        videoSeekBarPanel = view.findViewById(R.id.video_mode_seek_bar_panel);
        // Listener for the video exposure slider: same mapping as panel 4, but the value shows as
        // a 500 ms toast and "exp" is sent on release.
        exposureSeekListener = new SeekBar.OnSeekBarChangeListener() {

            private byte[] bytes;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int minEv = cameraController.getMinExposure();
                int maxEv = cameraController.getMaxExposure();
                int value = minEv + progress;
                if (cameraController.setExposureValue(value)) {
                    int percent = (int) ( ((float) value / (float) maxEv) * 100);
                    String strValue = (percent > 0 ? "+" : "") + percent;
                    showToastText(strValue, 500);
                    bytes = replaceLastByte("exp".getBytes(), (byte) progress);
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

        videoExposureSeekBar = view.findViewById(R.id.video_mode_exposure_seek_bar);
        bottomControlPanel = view.findViewById(R.id.bottom_camera_control_panel);
        // The bottom bar consumes touches so they do not close panels or reach the preview.
        bottomControlPanel.setOnTouchListener(new TouchActionListener() {
            @Override
            public boolean handleTouch(View view, MotionEvent motionevent) {
                return true;
            }
        });
        cameraSettingsButton = view.findViewById(R.id.camera_settings);
        cameraSettingsButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // While recording in video mode, or paused (state 8), the button toggles the quick
                // list and hides the video slider; otherwise it toggles the settings dialog.
                if((cameraController.isInVideoMode() && cameraController.getCameraState() == 7) || cameraController.getCameraState() == 8)
                {
                    if(quickListView.getVisibility() == View.VISIBLE)
                    {
                        quickListView.setVisibility(View.INVISIBLE);
                        videoSeekBarPanel.setVisibility(View.INVISIBLE);
                    } else
                    {
                        AnalyticsEvents.logButtonSelect("cs_video_settings", "video_settings");
                        showSettingsPanel();
                    }
                } else
                {
                    // showPanel gets 0 when camera settings are visible and 7 otherwise.
                    if(settingsDialogLayout.getVisibility() == View.VISIBLE)
                        showPanel(0);
                    else
                    {
                        AnalyticsEvents.logButtonSelect("cs_camera_settings", "camera_settings");
                        showPanel(7);
                    }
                }
            }
        });

        cameraSwitchButton = view.findViewById(R.id.camera_switch);
        cameraSwitchButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // During recording the switch button pauses (state 7) or resumes (state 8) through
                // camera messages 5 and 6; in any other state it switches cameras.
                switch(cameraController.getCameraState())
                {
                default:
                    AnalyticsEvents.logButtonSelect("cs_camera_switch", "camera_switch");
                    switchCamera();
                    break;

                case 7:
                    AnalyticsEvents.logButtonSelect("cs_video_pause", "video_pause");
                    cameraHandler.sendEmptyMessage(5);
                    sendCommand("rdps");
                    break;

                case 8:
                    AnalyticsEvents.logButtonSelect("cs_video_resume", "video_resume");
                    cameraHandler.sendEmptyMessage(6);
                    sendCommand("rdrs");
                    break;
                }
            }
        });

        shutterButton = view.findViewById(R.id.button_shutter);
        // The fragment receives both shutter clicks and half-presses.
        shutterButton.setOnShutterButtonListener(this);
        shutterButton.setVisibility(View.VISIBLE);
        shutterIcon = view.findViewById(R.id.image_shutter);

        videoSwitchButton = view.findViewById(R.id.switch_video);
        videoSwitchButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                int currentState = cameraController.getCameraState();
                // In states 7 or 8 the button takes a snapshot. snapshotReady stays false until
                // message 9 or the snapshot's end resets it, so taps are ignored meanwhile. Message 9
                // is posted 2000 ms later.
                if(currentState == 7 || currentState == 8)
                {
                    if(snapshotReady)
                    {
                        snapshotReady = false;
                        AnalyticsEvents.logButtonSelect("cs_video_snapshot", "video_snapshot");
                        takeSnapshotIfSpace();
                        uiHandler.sendEmptyMessageDelayed(9, 2000L);
                    }
                } else
                {
                    AnalyticsEvents.logButtonSelect("cs_video_switch", "video_switch");
                    // Outside recording the button toggles between photo and video mode.
                    switchVideoMode();
                }
            }
        });

        galleryButton = view.findViewById(R.id.gallery);
        galleryButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                AnalyticsEvents.logButtonSelect("cs_gallery", "video_gallery");
                // Calls showPanel with 0 first, as the panel buttons do, then opens the last picture or
                // video.
                showPanel(0);
                viewImage(recordingState.uri);
            }
        });

        recordingTimeText =view.findViewById(R.id.video_recording_info);
        // Starts at 270; updateOrientation turns it later with the other controls.
        recordingTimeText.rotateTo(270, false);

        indicatorLayout = view.findViewById(R.id.camera_status_indicator);

        bluetoothIcon = view.findViewById(R.id.bluetooth_wait_for_connection);
        bluetoothIcon.setTag(0);

        gpsIndicator = view.findViewById(R.id.gps_indicator);
        aeLockIndicator = view.findViewById(R.id.ae_lock_indicator);
        faceDetectionIndicator = view.findViewById(R.id.face_detection_indicator);
        brightnessIndicator = view.findViewById(R.id.screen_brightness_indicator);
        visibilityIndicator = view.findViewById(R.id.visibility_indicator);
        micStatusIcon = view.findViewById(R.id.mic_indicator);
        // All indicators start detached; each is added back by find-by-id checks once its state
        // applies.
        indicatorLayout.removeAllViews();

        rightControls = view.findViewById(R.id.right_camera_control_panel);
        progressSeekBar = view.findViewById(R.id.zoom_seek_bar);

        quickItems = new ArrayList<>();
        quickAdapter = new CameraMenuAdapter(quickItems);
        quickAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> items, View v, int position) {
                if (!CommonUtils.CollectionUtils.isEmpty(items) && CommonUtils.CollectionUtils.isValidIndex(items, position)) {
                    CameraItemInfo item = items.get(position);
                    if (item != null) {
                        switch( item.name ) {
                            case "flash": {
                                AnalyticsEvents.logButtonSelect("cs_flash", item.name);
                                int value = -1;
                                // Quick flash toggles only between off (0) and torch (1); other
                                // modes leave it unchanged.
                                switch (cameraController.getFlashMode()) {
                                    case 0: {
                                        value = 1;
                                        break;
                                    }
                                    case 1: {
                                        value = 0;
                                        break;
                                    }
                                }
                                if ( value != -1 && cameraController.setFlashMode(value)) {
                                    updateFlashMode(value);
                                    sendBytes(replaceLastByte("flh".getBytes(), (byte) value));
                                }
                                break;
                            }
                            case "ae_lock": {
                                AnalyticsEvents.logButtonSelect("cs_ae_lock", item.name);
                                if( cameraController.isAutoExposureLockSupported() ) {
                                    boolean enabled = !cameraController.isAeLock();
                                    if (cameraController.setAutoExposureLock(enabled)) {
                                        aeLocked = enabled;
                                        aeLock.setLocked(aeLocked);
                                        setAeLockIndicator(aeLocked);
                                        sendBytes(replaceLastByte("ael".getBytes(), (byte) (enabled ? 1 : 0)));
                                    }
                                }
                                break;
                            }
                            case "exposure": {
                                // Toggles the video exposure slider; opening it sets range and
                                // position without firing the listener, mapping min to max onto 0
                                // to max - min.
                                if (videoSeekBarPanel.getVisibility() == View.VISIBLE) {
                                    videoSeekBarPanel.setVisibility(View.INVISIBLE);
                                }
                                else {
                                    AnalyticsEvents.logButtonSelect("cs_exposure", item.name);
                                    int minEv = cameraController.getMinExposure();
                                    int maxEv = cameraController.getMaxExposure();
                                    int ev = cameraController.getExposureValue();
                                    int percent = (int) ( ((float) ev / (float) maxEv) * 100);
                                    String value = (percent > 0 ? "+" : "") + percent;
                                    videoExposureSeekBar.setOnSeekBarChangeListener(null);
                                    videoExposureSeekBar.setMax(maxEv - minEv);
                                    videoExposureSeekBar.setProgress(ev - minEv);
                                    videoExposureSeekBar.setOnSeekBarChangeListener(exposureSeekListener);
                                    videoSeekBarPanel.setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                            case "brightness": {
                                AnalyticsEvents.logButtonSelect("cs_brightness", item.name);
                                int index = (cameraController.getScreenBrightness() + 1) % 4;
                                setScreenBrightness(index);
                                break;
                            }
                        }
                    }
                }
                else
                    Log.e("CamPanelFrag", "Video mode control panel is out of bounds!");
            }
        });
        quickListView = view.findViewById(R.id.video_mode_control_panel);
        quickListView.setHasFixedSize(true);

        int padding = BtCamApp.getAppResources().getDimensionPixelSize(R.dimen.divider_padding);
        // Dividers sit between quick items, none after the last, padded by divider_padding.
        DividerItemDecoration decoration = new DividerItemDecoration(context,
                LinearLayoutManager.HORIZONTAL, R.drawable.bg_grey_divider);
        decoration.setPadding(padding);
        decoration.setShowLastDivider(false);
        quickListView.addItemDecoration(decoration);

        recordingIndicator = view.findViewById(R.id.rec_indicator);
        countdownText = view.findViewById(R.id.shutter_timer);

        cameraDialogContainer = view.findViewById(R.id.camera_dialog_container);

        settingsDialogLayout = view.findViewById(R.id.camera_settings_dialog);
        settingsDialogLayout.setOnTouchListener(new TouchActionListener() {
            @Override
            public boolean handleTouch(View view, MotionEvent motionevent) {
                // The option list is closed only when shown, but the touch
                // is always consumed.
                if(optionRecycler.getVisibility() == View.VISIBLE)
                    resetPanel();
                return true;
            }
        });

        optionAdapter = new OptionListAdapter();
        optionAdapter.setListener(new OptionListAdapter.SimpleOptionClickListener() {

            @Override
            public void onItemClick(List<ValueEntry> item, View view, int pos) {
                if ( !CommonUtils.CollectionUtils.isEmpty(item) && CommonUtils.CollectionUtils.isValidIndex(item, pos)) {
                    // The setting whose list is open was marked current when its row was clicked;
                    // entry.name is that setting's name from populateOptions.
                    int currentId = CameraOption.getCurrentId();
                    CameraOption option = cameraSettingsAdapter.getOption(currentId);
                    ValueEntry entry = optionAdapter.getItem(pos);
                    if( option != null && entry != null ) {
                        // Holds the new value and the command name
                        String[] newSetting = null;
                        switch (entry.name) {
                            case "camera_focus_mode": {
                                if ( cameraController.setFocusMode(entry.key) )
                                    newSetting = new String[] { entry.key, "fcs" };
                                break;
                            }
                            case "camera_video_size": {
                                // Size entries carry the CameraSize in type; a size change also
                                // re-fits the preview through camera message 1.
                                CameraParameters.CameraSize chosenSize = entry.type;
                                if( cameraController.setVideoSize(chosenSize.width, chosenSize.height)) {
                                    cameraHandler.sendEmptyMessage(1);
                                    newSetting = new String[] { chosenSize.toString() , "vsv" };
                                }
                                break;
                            }
                            case "camera_picture_size": {
                                CameraParameters.CameraSize chosenSize = entry.type;
                                if( cameraController.setPictureSize(chosenSize.width, chosenSize.height)) {
                                    cameraHandler.sendEmptyMessage(1);
                                    newSetting = new String[] { chosenSize.toString(), "psv" };
                                }
                                break;
                            }
                            case "camera_scene_mode": {
                                if( cameraController.setSceneMode(entry.key) )
                                    newSetting = new String[] { entry.key, "smv" };
                                break;
                            }
                            case "camera_color_effect": {
                                if( cameraController.setColorEffect(entry.key) )
                                    newSetting = new String[] { entry.key, "cev" };
                                break;
                            }
                            case "camera_video_fps": {
                                if( cameraController.setVideoFps(entry.key) ) {
                                    // A new fps also updates the preview fps range.
                                    updatePreviewFpsRange();
                                    newSetting = new String[] { entry.key, "fps" };
                                }
                                break;
                            }
                            case "camera_video_bitrate": {
                                if (cameraController.setVideoBitrate(entry.key))
                                    newSetting = new String[] { entry.key, "vbr" };
                                break;
                            }
                            case "camera_audio_source": {
                                if (cameraController.setAudioSource(entry.key))
                                    newSetting = new String[] { entry.key, "ads" };
                                break;
                            }
                            case "camera_white_balance": {
                                if( cameraController.setWhiteBalance(entry.key) )
                                    newSetting = new String[] { entry.key, "wbv" };
                                break;
                            }
                        }
                        // Only an accepted change updates the shown value and is sent. The command
                        // byte is the value's first position in the controller's list, which the
                        // remote indexes; the option list itself drops repeated values.
                        if ( newSetting != null) {
                            option.value = newSetting[0];
                            int index = optionValues.indexOf(entry.type != null ? entry.type : entry.key);
                            sendBytes(replaceLastByte(newSetting[1].getBytes(), (byte) index));
                        }
                        // The list closes whether or not the camera accepted the value.
                        resetPanel();
                    }
                    else
                        Log.e("CamPanelFrag", "Settings option or item is null");
                }
                else
                    Log.e("CamPanelFrag", "Settings option item is out of bounds!");
            }
        });
        optionRecycler = view.findViewById(R.id.camera_settings_option_items);
        // Single-column vertical list without overscroll glow.
        optionRecycler.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        optionRecycler.setAdapter(optionAdapter);
        optionRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);

        cameraOptions = new ArrayList<>();
        // The settings adapter reads cameraOptions, which every panel build refills.
        cameraSettingsAdapter = new CameraSettingsAdapter(cameraController, cameraOptions);
        cameraSettingsAdapter.setListener(new CameraSettingsAdapter.SettingClickListener() {

            @Override
            public void onItemClick(List<CameraOption> item, View view, int pos) {
                if (!CommonUtils.CollectionUtils.isEmpty(item) && CommonUtils.CollectionUtils.isValidIndex(item, pos)) {
                    // Any settings click first hides an open value list.
                    optionRecycler.setVisibility(View.INVISIBLE);
                    CameraOption option = cameraSettingsAdapter.getOption(pos);
                    if (option != null) {
                        List optionValueList = null;
                        String previousValue = option.value;
                        switch (option.name) {
                            case "panel_camera_only": {
                                AnalyticsEvents.logOptionSelect("cs_camera_only", "camera_only");
                                SharedPreferences preferences = BtCamApp.getPreferences();
                                // Flips the stored preference; the toggle rows below flip camera
                                // state and report it instead.
                                boolean cameraOnly = preferences.getBoolean("panel_camera_only", false);
                                preferences.edit().putBoolean("panel_camera_only", !cameraOnly).apply();
                                break;
                            }
                            case "camera_record_audio": {
                                AnalyticsEvents.logOptionSelect("cs_record_audio", "record_audio");
                                // Record audio has no failure result; the mic icon and the remote
                                // follow at once.
                                boolean enable = !cameraController.isRecordAudio();
                                cameraController.setRecordAudio(enable);
                                updateMicIcon();
                                sendBytes(replaceLastByte("rad".getBytes(), (byte) (enable ? 1 : 0)));
                                break;
                            }
                            case "camera_video_stabilization": {
                                AnalyticsEvents.logOptionSelect("cs_video_stabilization", "video_stabilization");
                                boolean enabled = !cameraController.isVideoStabilized();
                                // Stabilization is reported to the remote only when the camera
                                // accepted it.
                                if( cameraController.setVideoStabilized(enabled) ) {
                                    sendBytes(replaceLastByte("vds".getBytes(), (byte) (enabled ? 1 : 0)));
                                }
                                break;
                            }
                            case "camera_focus_before_snap": {
                                AnalyticsEvents.logOptionSelect("cs_focus_before_snap", "focus_before_snap");
                                boolean enabled = !cameraController.isFocusBeforeSnap();
                                cameraController.setFocusBeforeSnap(enabled);
                                sendBytes(replaceLastByte("dsf".getBytes(), (byte) (enabled ? 1 : 0)));
                                break;
                            }
                            case "camera_save_as_flipped": {
                                AnalyticsEvents.logOptionSelect("cs_save_as_flipped", "save_as_flipped");
                                boolean saveFlipped = !cameraController.isSaveAsFlipped();
                                cameraController.setSaveAsFlipped(saveFlipped);
                                sendBytes(replaceLastByte("saf".getBytes(), (byte) (saveFlipped ? 1 : 0)));
                                break;
                            }
                            case "camera_picture_size": {
                                AnalyticsEvents.logOptionSelect("cs_picture_size", "picture_size");
                                optionValueList = cameraController.getPictureSizes();
                                // List rows remember their event-10 code in pendingAction so a
                                // remote change to the same setting re-checks the open list.
                                pendingAction = 17;
                                break;
                            }
                            case "camera_video_size": {
                                AnalyticsEvents.logOptionSelect("cs_video_size", "video_size");
                                optionValueList = cameraController.getVideoSizes();
                                pendingAction = 18;
                                break;
                            }
                            case "camera_video_fps": {
                                AnalyticsEvents.logOptionSelect("cs_video_fps", "video_fps");
                                optionValueList = cameraController.getVideoFpsValues();
                                pendingAction = 19;
                                break;
                            }
                            case "camera_video_bitrate": {
                                AnalyticsEvents.logOptionSelect("cs_video_bitrate", "video_bitrate");
                                optionValueList = cameraController.getVideoBitrates();
                                pendingAction = 20;
                                break;
                            }
                            case "camera_audio_source": {
                                AnalyticsEvents.logOptionSelect("cs_audio_source", "audio_source");
                                optionValueList = cameraController.getAudioSources();
                                pendingAction = 21;
                                break;
                            }
                            case "camera_white_balance": {
                                AnalyticsEvents.logOptionSelect("cs_white_balance", "white_balance");
                                optionValueList = cameraController.getWhiteBalances();
                                pendingAction = 22;
                                break;
                            }
                            case "camera_focus_mode": {
                                AnalyticsEvents.logOptionSelect("cs_focus_mode", "focus_mode");
                                optionValueList = cameraController.getFocusModeList();
                                pendingAction = 23;
                                break;
                            }
                            case "camera_scene_mode": {
                                AnalyticsEvents.logOptionSelect("cs_scene_mode", "scene_mode");
                                optionValueList = cameraController.getSceneModes();
                                pendingAction = 24;
                                break;
                            }
                            case "camera_color_effect": {
                                AnalyticsEvents.logOptionSelect("cs_color_effect", "color_effect");
                                optionValueList = cameraController.getColorEffects();
                                pendingAction = 25;
                                break;
                            }
                        }
                        // Only options of row type 1 are marked as current.
                        if( option.rowType == 1 )
                            option.setCurrent(pos, option.name);
                        // Rows are redrawn after every click so toggles show their new state.
                        cameraSettingsAdapter.notifyDataSetChanged();
                        // Toggle options leave optionValueList null and open no list.
                        if( optionValueList != null )
                            populateOptions(optionValueList, option.name, previousValue);
                    }
                    else
                        Log.e("CamPanelFrag", "Settings option is null");
                }
                else
                    Log.e("CamPanelFrag", "Settings option is out of bounds!");
            }
        });
        settingsOptionsRecycler = view.findViewById(R.id.camera_settings_options);
        settingsOptionsRecycler.setLayoutManager(new LinearLayoutManager(context));

        confirmDialogLayout = view.findViewById(R.id.camera_confirm_dialog);
        confirmDialogTitle = view.findViewById(R.id.confirm_dialog_title);
        infoText = view.findViewById(R.id.confirm_dialog_content);

        confirmOkButton = view.findViewById(R.id.confirm_dialog_ok_button);
        confirmOkButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // The button's tag tells which confirmation is pending
                Object confirmTag = confirmOkButton.getTag();
                // A null tag skips every case. A non-null tag must be an Integer, or the cast throws. Tags
                // other than 0, 1 and 4 do nothing. Whatever the tag, showPanel(0) always runs
                // afterwards.
                if(confirmTag != null)
                    switch(((Integer)confirmTag).intValue())
                    {
                    default:
                        break;

                    case 0:
                        if(hostActivity != null)
                            hostActivity.finish();
                        else
                            Log.e("CamPanelFrag", "setOnClickListener(): Activity is null");
                        break;

                    case 1:
                        if(cameraPanelController != null)
                        {
                            // keepPanelState is set only when cameraPanelController exists, and it is set before
                            // navigateBack runs.
                            keepPanelState = true;
                            cameraPanelController.navigateBack(true, false, -1);
                        }
                        break;

                    case 4:
                        // Kind 4 is the enable-Bluetooth prompt from checkBluetooth.
                        cameraSession.enableAdapter();
                        break;
                    }
                showPanel(0);
            }
        });

        cancelButton = view.findViewById(R.id.confirm_dialog_cancel_button);
        cancelButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Does nothing but call showPanel with 0, the same final step as the confirm button.
                showPanel(0);
            }
        });

        debugInfoScrollbar = view.findViewById(R.id.camera_debug_info_scrollbar);
        debugInfo = view.findViewById(R.id.camera_debug_info);
        // The toast is built with hostActivity, which onAttach set before this runs.
        rotatableToast = new RotatableToast(hostActivity);

        // Fills the top menu with default items until the camera opens and the panels are built.
        initModeItems();
    }

    private void setMoreMenuIcon(String itemName, int resId) {
        // Sets the icon on the last item with that name and refreshes the whole menu, even when no
        // item matched.
        List<CameraItemInfo> settings = moreMenuAdapter.getItems();
        if (!CommonUtils.CollectionUtils.isEmpty(settings)) {
            CameraItemInfo target = null;
            for (CameraItemInfo setting : settings) {
                if (setting.name.equals(itemName)) {
                    target = setting;
                }
            }
            if (target != null) {
                target.resourceId = resId;
            }
            moreMenuAdapter.notifyDataSetChanged();
        }
    }

    private void populateOptions(List list, String prefKey, String currentValue) {
        // Fills the value list for a setting: sizes are shown through toString, other values as
        // strings; an entry equal to an earlier one is skipped. The current value is scrolled into
        // view, and more than 4 entries cap the list at half previewHeight, 540 px for 1080.
        if (!CommonUtils.CollectionUtils.isEmpty(list)) {
            optionValues = list;
            List<ValueEntry> entries = new ArrayList<>();

            int currentPosition = 0;
            for (int i = 0; i < list.size(); i++) {
                CameraParameters.CameraSize size = null;
                // Only picture and video size lists are cast to CameraSize; others are shown with
                // toString.
                if (prefKey.equals("camera_picture_size") || prefKey.equals("camera_video_size")) {
                    size = (CameraParameters.CameraSize) list.get(i);
                }
                String displayValue;
                if (size != null) {
                    displayValue = size.toString();
                } else {
                    displayValue = list.get(i).toString();
                }
                boolean isActive = false;
                if (!Strings.isNullOrEmpty(currentValue) && displayValue.equals(currentValue)) {
                    isActive = true;
                    currentPosition = i;
                }
                ValueEntry v = new ValueEntry(prefKey, displayValue, size, isActive);

                // A repeated value is not added again; if it is the current one, the position of
                // the copy already in entries is used.
                if (!entries.contains(v)) {
                    entries.add(v);
                } else if (!Strings.isNullOrEmpty(currentValue) && displayValue.equals(currentValue)) {
                    currentPosition = entries.indexOf(v);
                }

            }
            // Limit the list height when there are many options
            int count = entries.size();
            ViewGroup.LayoutParams lp = optionRecycler.getLayoutParams();
            if (count > 4) {
                lp.height = (int) (previewHeight * 0.5);
            } else {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            optionRecycler.setLayoutParams(lp);

            optionAdapter.setItems(entries);
            optionAdapter.notifyDataSetChanged();
            optionRecycler.scrollToPosition(currentPosition);
            optionRecycler.setVisibility(View.VISIBLE);
        }
    }

    private void applyPreviewLayout(PreviewConfig config) {
        // Gives the preview and the render overlay the same centered size, so overlays line up
        // with the image, then applies the transform.
        ViewGroup.LayoutParams surfaceParams = new FrameLayout.LayoutParams(
                config.expandedWidth, config.expandedHeight, Gravity.CENTER);
        previewSurface.setLayoutParams(surfaceParams);
        ViewGroup.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                config.expandedWidth, config.expandedHeight, Gravity.CENTER);
        renderOverlay.setLayoutParams(overlayParams);
        previewSurface.setTransform(config.matrix);
    }

    private byte[] replaceLastByte(byte[] target, byte value) {
        // Builds a 4-byte command from a 3-letter name and one value byte. Example: "ael" with 1
        // gives 'a', 'e', 'l', 1. Values are narrowed to a byte, so 200 becomes -56 and -1 becomes
        // 0xFF. A longer name is cut to 4 bytes.
        byte[] newData = Arrays.copyOf(target, 4);
        newData[newData.length - 1] = value;
        return newData;
    }

    // Shrinks width and height so that their long side / short side ratio is at most the target
    private int[] fitAspectSize(double target, int width, int height) {
        // Examples: target 4/3 with 1920x1080 caps the long side at 1440, giving 1440x1080; target
        // 16/9 with 1440x1080 keeps 1440 and sets the short side to 810.
        boolean widthLonger = width > height;
        int longSide = widthLonger ? width : height;
        int shortSide = widthLonger ? height : width;
        double maxLongSide = (double) shortSide * target;

        if (longSide > maxLongSide) {
            longSide = (int) maxLongSide;
        } else {
            shortSide = (int) (longSide / target);
        }
        if (widthLonger) {
            return new int[]{longSide, shortSide};
        }
        return new int[]{shortSide, longSide};
    }

    @SuppressLint("ClickableViewAccessibility")
    private void releaseResources() {
        // Final teardown from onDestroy: unregisters listeners, finishes the command queue, closes
        // the Bluetooth session, stops location and aeLock, quits the camera and streaming
        // loopers, stops sounds, drops the thumbnail and detaches the adapter and view listeners.
        unregisterListeners();
        cmdServer.finishQueue();
        if (cameraSession.isConnected())
            cameraSession.disconnect();
        if (cameraSession.isListening())
            cameraSession.stopListening();
        locationTracker.setStarted(false);
        locationTracker.removeCallback();
        aeLock.release();
        if (container != null) {
            container.setBackgroundColor(Color.WHITE);
        }

        // Zoom is reset on the camera before the handlers stop.
        cameraController.resetZoom();
        cameraHandler.removeCallbacksAndMessages(null);
        // After the loopers quit, messages sent to these two handlers are not delivered.
        cameraHandler.getLooper().quit();
        frameHandler.removeCallbacksAndMessages(null);
        frameHandler.getLooper().quit();
        uiHandler.removeCallbacksAndMessages(null);
        stopShutterSound();
        // Release thumbnail
        synchronized (recordingState) {
            if (recordingState.thumbnail != null) {
                if (recycleBitmaps)
                    recordingState.thumbnail.recycle();
                recordingState.thumbnail = null;
            }
        }
        // Listeners set in setupViews are detached from the adapters, seek bars and views here.
        topMenuAdapter.setListener(null);
        quickAdapter.setListener(null);
        flashMenuAdapter.setListener(null);
        timerAdapter.setListener(null);
        isoMenuAdapter.setListener(null);
        moreMenuAdapter.setListener(null);
        optionAdapter.setListener(null);
        cameraSettingsAdapter.setListener(null);
        // Remove all references
        panelSeekBar.setOnSeekBarChangeListener(null);
        videoExposureSeekBar.setOnSeekBarChangeListener(null);
        seekBarListener = null;
        exposureSeekListener = null;

        previewContainer.setOnTouchListener(null);
        subMenuBar.setOnTouchListener(null);
        if (useSurfaceView)
            previewSurface.getHolder().removeCallback(this);
        else
            previewSurface.setSurfaceTextureListener(null);
        previewSurface.setOnTouchListener(null);
        settingsDialogLayout.setOnTouchListener(null);
        resetValueButton.setOnClickListener(null);
        shutterButton.setOnShutterButtonListener(null);
        bottomControlPanel.setOnTouchListener(null);
        galleryButton.setOnClickListener(null);
        cameraSettingsButton.setOnClickListener(null);
        videoSwitchButton.setOnClickListener(null);
        shutterIcon.setOnClickListener(null);
        confirmOkButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        progressSeekBar.setOnSeekBarChangeListener(null);
        CommonUtils.fixInputMethodManagerLeak(getActivity());
    }


    private void initModeItems() {
        // Placeholder top menu shown before the camera opens; rotation is locked until the first
        // panel build clears it, and the screen is not kept on until then.
        modeItems.add(new CameraItemInfo("flash", R.drawable.ic_flash_auto, 1, 3, true, true));
        modeItems.add(new CameraItemInfo("timer", R.drawable.ic_timer_off, 1, 3, true, true));
        modeItems.add(new CameraItemInfo("exposure", R.drawable.ic_exposure, 1, 3, true, true));
        modeItems.add(new CameraItemInfo("more", R.drawable.ic_chevron, 1, 3, false, true));
        topMenu.setLayoutManager(new StaggeredGridLayoutManager(modeItems.size(),
                isVerticalLayout ? StaggeredGridLayoutManager.VERTICAL : StaggeredGridLayoutManager.HORIZONTAL));
        topMenu.setAdapter(topMenuAdapter);
        topMenu.setVisibility(View.VISIBLE);
        shutterIcon.setVisibility(View.INVISIBLE);
        RotatableImageView.rotationLocked = true;
        keepScreenOn(false);
    }


    private void updateMicIcon() {
        // The mic icon reflects record audio but sits in the status row only in video mode.
        int id = cameraController.isRecordAudio() ? R.drawable.sp_mic : R.drawable.sp_mic_off;
        micStatusIcon.setImageResource(id);
        if (cameraController.isInVideoMode()) {
            View view = indicatorLayout.findViewById(R.id.mic_indicator);
            if (view == null)
                indicatorLayout.addView(micStatusIcon);
        } else {
            indicatorLayout.removeView(micStatusIcon);
        }
    }

    final void resetPanel() {
        // Closes the value list, clears the current setting marker and forgets pendingAction.
        optionRecycler.setVisibility(View.INVISIBLE);
        CameraOption.reset();
        cameraSettingsAdapter.notifyDataSetChanged();
        pendingAction = -1;
    }

    private void showUseWarning() {
        // Shows the usage warning (dialog kind 3) 1 s later on first run or after 30 days, 2592000
        // s, and stores the time first so it does not repeat sooner.
        SharedPreferences prefs = BtCamApp.getPreferences();
        final String key = "use_warning";
        long lastTime = prefs.getLong(key, 0);

        long currentTime = System.currentTimeMillis();
        long diff = (currentTime - lastTime) / 1000;// In seconds
        // Usage warning interval = 30 days
        long interval = 3600 * 24 * 30;
        if (lastTime == 0 || diff >= interval) {
            // Update shared preferences record
            prefs.edit().putLong(key, currentTime).apply();
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(2,
                    R.string.dialog_title_warning, R.string.dialog_msg_use_warning,
                    Integer.valueOf(3)), 1000);
        }
    }

    private void hideToast() {
        rotatableToast.hide();
    }

    final void showSettingsPanel() {
        // Fades the quick list in; showPanel calls it again after the confirm dialog if the list
        // was visible.
        quickListView.startAnimation(createFadeInAnimation(cameraDialogContainer));
        quickListView.setVisibility(View.VISIBLE);
    }

    private void initializeOrientation() {
        // Stores the display rotation as 0, 90, 180 or 270 the first time; an unknown value or a
        // missing activity leaves deviceOrientation at -1.
        if (deviceOrientation != -1) {// Already initialized
            return;
        }
        if (hostActivity != null) {
            int rotation;
            switch (hostActivity.getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    rotation = 0;
                    break;
                case Surface.ROTATION_90:
                    rotation = 90;
                    break;
                case Surface.ROTATION_180:
                    rotation = 180;
                    break;
                case Surface.ROTATION_270:
                    rotation = 270;
                    break;
                default:
                    return;
            }
            deviceOrientation = rotation;
        } else {
            Log.e("CamPanelFrag", "initializeOrientation(): Activity is null");
        }
    }

    private void updatePreviewFpsRange() {
        // Without a chosen video fps the preview range comes from the manager's default; otherwise
        // the first space-separated token of the fps string times 1000 is used, so "30" gives
        // 30000. No range is set when the manager returns null.
        String videoFps = cameraController.getVideoFps();
        // Choose preview fps range depending on recording frame rate
        int[] fps = null;
        if (!cameraController.isInVideoMode()
                || Strings.isNullOrEmpty(videoFps) || videoFps.equals("default")) {
            fps = cameraController.getFpsRangeForPreview();
        } else {
            int previewFps = Integer.valueOf(videoFps.split(" ")[0]) * 1000;
            fps = cameraController.getFpsRangeFor(previewFps);
        }
        if (fps != null) {
            cameraController.setFpsRange(fps[0], fps[1]);
        }
    }

    final void takeSnapshotIfSpace() {

        // A capture needs more than 50,000,000 bytes free. At or below that, a 2000 ms toast is
        // shown and "spfd" is sent.
        if (StorageUtils.getAvailableSpace() <= 50000000L) {
            showToast(R.string.toast_not_enough_storage, 2000);
            sendCommand("spfd");
        } else {
            aeLock.capture();
        }
    }

    private void startVideoRecording() {
        // Prepares and starts MediaRecorder on the camera thread: name the file, pick a camcorder
        // profile for the video size, override its size, fps and bitrate, hand the camera over,
        // configure and start. Any failure sends "rdfd", aborts the recorder and shows an error
        // dialog.
        RotatableImageView.rotationLocked = true;
        // Update title of the recording first
        final String dateFormat = "'VID'_yyyyMMdd_HHmmss";
        Date current = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat, Locale.getDefault());
        String title = dateFormatter.format(current);
        // The output file is VID_ plus date and time with .mp4; location, orientation and the
        // video flag go into recordingState for saving.
        recordingState.file = StorageUtils.getCameraFile(title, ".mp4");
        recordingState.location = locationTracker.getLocation();
        recordingState.isVideo = true;

        // Initialize recorder parameters
        CameraParameters.CameraSize videoSize = cameraController.getVideoSize();
        TreeMap<Integer, Integer> map = cameraController.getVideoQualityMap();
        int camcorderProfile = -1;
        // Picks a profile from the manager's quality map, keyed by pixel count.
        if (map != null && map.size() > 0) {
            int pixelCount = videoSize.width * videoSize.height;
            // Take the first profile whose pixel count does not exceed the video size
            for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
                if (pixelCount >= entry.getKey()) {
                    camcorderProfile = entry.getValue();
                    break;
                }
            }
            // When no key fits the pixel count, the last entry's profile is used.
            if (camcorderProfile == -1) {
                camcorderProfile = map.lastEntry().getValue();
            }
        }

        if (camcorderProfile == -1) { // Unknown? Assign a default one
            camcorderProfile = 1;
        }
        // The value 1 is CamcorderProfile.QUALITY_HIGH; the profile is then overridden with the
        // chosen size.
        CamcorderProfile profile = CamcorderProfile.get(cameraController.getCameraId(),
                camcorderProfile);
        // Use the selected video size
        profile.videoFrameWidth = videoSize.width;
        profile.videoFrameHeight = videoSize.height;
        // Set frame rate
        String videoFps = cameraController.getVideoFps();
        if (!Strings.isNullOrEmpty(videoFps) && !videoFps.equals("default")) {
            // Example: a first token "30" sets 30 fps; a bitrate token "8" sets 8000000 bps.
            profile.videoFrameRate = Integer.valueOf(videoFps.split(" ")[0]);
        }
        // Set bitrate
        String videoBitrate = cameraController.getVideoBitrate();
        if (!Strings.isNullOrEmpty(videoBitrate) && !videoBitrate.equals("default")) {
            profile.videoBitRate = Integer.valueOf(videoBitrate.split(" ")[0]) * 1000000;
        }

        // Create and init media recorder
        mediaRecorder = new MediaRecorder();
        boolean failed = false;
        int resid = R.string.dialog_msg_start_recording_fail;
        try {
            // The camera is unlocked for the recorder; if that throws, configuration is skipped
            // and the failure path runs.
            cameraController.unlockForRecording();
        } catch (Exception e) {
            Log.e("CamPanelFrag", "Failed to start recording: Exception caught: " + e);
            failed = true;
        }
        if (!failed) {
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {

                    Log.i("CamPanelFrag", "onInfo: what " + what + ", extra " + extra);
                    // Reaching the size limit stops recording on the camera thread, sends "rdfd"
                    // and shows a no-space dialog.
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        sendCommand("rdfd");
                        cameraHandler.sendEmptyMessage(7);
                        uiHandler.sendMessage(uiHandler.obtainMessage(2,
                                R.string.dialog_title_error,
                                R.string.dialog_msg_start_no_free_space,
                                Integer.valueOf(2)));
                    }
                }
            });
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    // Only a dead media server is handled. It sets cameraServerDied and reports
                    // the state through cameraPanelController when one is attached.
                    if (what == MediaRecorder.MEDIA_ERROR_SERVER_DIED) {
                        cameraServerDied = true;
                        if (cameraPanelController != null)
                            cameraPanelController.navigateBack(true, true,
                                    R.string.dialog_msg_camera_server_died);
                    }
                }
            });

            // The camera manager attaches its camera to the recorder before sources are set.
            cameraController.setRecorderCamera(mediaRecorder);
            // MediaRecorder needs sources before the output format and encoders after it, so the
            // calls keep this order. Audio uses the camcorder source unless the setting is "Mic".
            if (cameraController.isRecordAudio()) {
                int audioSrc = MediaRecorder.AudioSource.CAMCORDER;
                String audioSource = cameraController.getAudioSource();
                if (!Strings.isNullOrEmpty(audioSource)) {
                    switch (audioSource) {
                        case "Mic":
                            audioSrc = MediaRecorder.AudioSource.MIC;
                            break;
                    }
                }
                mediaRecorder.setAudioSource(audioSrc);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mediaRecorder.setOutputFormat(profile.fileFormat);
            if (cameraController.isRecordAudio()) {
                mediaRecorder.setAudioEncoder(profile.audioCodec);
            }
            mediaRecorder.setVideoEncoder(profile.videoCodec);
            mediaRecorder.setOutputFile(recordingState.file.getAbsolutePath());
            mediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            mediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            mediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            if (cameraController.isRecordAudio()) {
                mediaRecorder.setAudioChannels(profile.audioChannels);
            }
            // The preview view also gets the recorder.
            previewSurface.setVideoRecorder(mediaRecorder);
            // Set hint for output video file
            int rotation = cameraController.getRotation(displayRotation, deviceOrientation);
            recordingState.orientation = rotation;
            int sensorOrientation = cameraController.getSensorOrientation();
            int degree;
            // Orientation hint: front = (sensor - rotation + 360) % 360, back = (sensor +
            // rotation) % 360. Example: back camera, sensor 90, rotation 90 gives 180.
            if (cameraController.getCameraId() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                degree = (sensorOrientation - rotation + 360) % 360;
            } else {
                degree = (sensorOrientation + rotation) % 360;
            }
            mediaRecorder.setOrientationHint(degree);

            // Set max filesize
            final long maxFileSize = StorageUtils.getAvailableSpace() - 50000000L;
            mediaRecorder.setMaxFileSize(maxFileSize);
            // Set geo location
            if (recordingState.location != null)
                mediaRecorder.setLocation((float) recordingState.location.getLatitude(),
                        (float) recordingState.location.getLongitude());
            // Start recording...
            try {
                // prepare and start can throw; each exception type picks its own error message
                // below.
                mediaRecorder.prepare();
                mediaRecorder.start();
                // Preview callbacks stop while recording; streamFrame then sends "noframe"
                // placeholders until stopVideoIfNecessary turns them back on.
                if (cameraSession.isConnected()) {
                    cameraController.disablePreviewCallback();
                }
                elapsedOffset = 0L;
                recordStartTime = SystemClock.uptimeMillis();
                uiHandler.post(recordingTimeRunnable);
            } catch (IOException e) {
                Log.e("CamPanelFrag", "Failed to start recording: IOException caught: " + e);
                resid = R.string.dialog_msg_start_recording_fail_save_video_file;
                failed = true;
            } catch (RuntimeException e) {
                Log.e("CamPanelFrag", "Failed to start recording: RuntimeException caught: " + e);
                // A runtime failure picks its message from which custom fps and bitrate were set,
                // else the generic one.
                resid = -1;
                if (!Strings.isNullOrEmpty(videoFps) && !videoFps.equals("default")) {
                    resid = R.string.dialog_msg_start_recording_fail_fps_not_support;
                }
                if (!Strings.isNullOrEmpty(videoBitrate) && !videoBitrate.equals("default")) {
                    if (resid != -1) {
                        resid = R.string.dialog_msg_start_recording_fail_fps_bitrate_not_support;
                    } else {
                        resid = R.string.dialog_msg_start_recording_fail_bitrate_not_support;
                    }
                }
                // Fall back to default resource id
                if (resid == -1) {
                    resid = R.string.dialog_msg_start_recording_fail;
                }
                failed = true;
            } catch (Exception e) {
                Log.e("CamPanelFrag", "Failed to start recording: Exception caught: " + e);
                failed = true;
            }
        }
        // State 7 marks recording, which the shutter, switch and settings buttons check.
        if (mediaRecorder != null && !failed) {
            cameraController.setCameraState(7);
        }
        // Failure path: abort resets the recorder and reconnects the camera, the controls go back
        // to idle, and an OK-only error dialog is shown.
        if (failed) {
            sendCommand("rdfd");
            stopVideoIfNecessary(true);
            uiHandler.sendMessage(uiHandler.obtainMessage(0, 3, 4));
            uiHandler.sendMessage(uiHandler.obtainMessage(2,
                    R.string.dialog_title_error, resid, Integer.valueOf(2)));
        }
        RotatableImageView.rotationLocked = false;
    }

    private void resumeVideoRecording() {
        // Resume restarts only the timer base; elapsedOffset keeps earlier time. Example: 10 s,
        // pause, resume, 5 s shows 00:00:15.
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.resume();
            cameraController.setCameraState(7);
            recordStartTime = SystemClock.uptimeMillis();
            uiHandler.post(recordingTimeRunnable);
        }
    }

    private void pauseVideoRecording() {
        // Pause adds the run since start or resume to elapsedOffset and stops the time display.
        if (mediaRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mediaRecorder.pause();
            cameraController.setCameraState(8);
            uiHandler.removeCallbacks(recordingTimeRunnable);
            long now = SystemClock.uptimeMillis();
            long delta = now - recordStartTime;
            elapsedOffset = elapsedOffset + delta;
        }
    }

    final void switchVideoMode() {
        // Locks rotation and closes panels, then toggles the mode by reopening the camera in mode
        // 2 on the camera thread.
        RotatableImageView.rotationLocked = true;
        showPanel(0);
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, 2, -1));
    }

    final void switchCamera() {
        // Same as switchVideoMode but reopens in mode 1, the other camera.
        RotatableImageView.rotationLocked = true;
        showPanel(0);
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, 1, -1));
    }

    private void onMemoryTrimmed() {
    }
 
  
    private void registerListeners() {
        // Registers the Bluetooth and activity listeners with MainActivity; a refused registration
        // navigates back.
        bluetoothListener = new MainActivity.BluetoothListener() {           
			@Override
            public void onEnableFailed(int errorRes) {
                // Enable failures show an OK-only error dialog with the given message.
                uiHandler.sendMessage(uiHandler.obtainMessage(2, R.string.dialog_title_error, errorRes, 2));
            }

            @Override
            public void onDiscoverableChanged(boolean isDiscoverable) {
                // Discoverability changes only update the icon.
                setVisibilityIndicator(isDiscoverable);
            }

            @Override
            public void onDataReceived(byte[] data) {
                // Incoming remote commands are dropped while the fragment is paused.
                if (!fragmentPaused.get()) cmdServer.onReceive(data);
            }

            @Override
            public void onClientConnected() {
                // A new client clears stale frames, turns preview callbacks on, resets the command
                // server and starts the frame loop.
                bluetoothIcon.setTag(0);
                bluetoothIcon.clearAnimation();
                synchronized (stateLock) {
                    clearFrameQueue();
                }
                cameraController.enablePreviewCallback();
                cmdServer.reset();
                frameHandler.post(frameRunnable);
            }

            @Override
            public void onDisconnected() {
                // Disconnect re-arms the streaming flags, blinks the Bluetooth icon unless paused,
                // stops callbacks, the command server and the frame loop, empties the queue and
                // listens again.
                streamRequested = false;
                systemCommandPending = true;
                frameSendToken = true;

                if (!fragmentPaused.get() && bluetoothIcon.getAnimation() == null) bluetoothIcon.startAnimation(createFadeAnimation());

                cameraController.disablePreviewCallback();
                cmdServer.stopHandler();
                frameHandler.removeCallbacksAndMessages(null);
                synchronized (stateLock) {
                    clearFrameQueue();
                }
                if (!cameraSession.isListening()) cameraSession.startListening();
            }
		
			@Override
            public void onEnableDeclined() {
            }

            @Override
            public void onListeningFailed() {
                // Kind 6 shows only OK, whose tag has no action, so it just closes.
                uiHandler.sendMessage(uiHandler.obtainMessage(
                    2,
                    R.string.dialog_title_error,
                    R.string.dialog_msg_bt_socket_spp_start_fail,
                    6));
            }

            @Override
            public void onAdapterDisabled() {
                // A disabled adapter stops listening.
                cameraSession.stopListening();
                bluetoothIcon.setTag(0);
            }

            @Override
            public void onAdapterEnabled() {
                // Enabling restarts listening and may show the usage warning.
                if (!cameraSession.isListening()) cameraSession.startListening();
                showUseWarning();
            }
        };

        // If registration is refused, the fragment still marks the surface ready and reports state
        // to cameraPanelController, the same as when the activity listener is refused.
        if (!MainActivity.addBluetoothListener(bluetoothListener)) {
            keepPanelState = true;
            if (cameraPanelController != null) cameraPanelController.navigateBack(true,false, -1);
        }

       
        mainActivityCallback = new MainActivity.ActivityListener() {			
			@Override
            public void onCameraBack() {
		        // Back: closes an open value list first; with no panel open it cancels a running
		        // countdown (state 2, "spcl") or asks to exit (kind 0) or quit (kind 1); otherwise
		        // it closes the panel.
		        if (activePanel == 7 && optionRecycler.getVisibility() == View.VISIBLE) {
                    resetPanel();
                } else if (activePanel == 0) {
                    if (isCountingDown) {
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        isCountingDown = false;
                        cameraController.setCameraState(2);
                        countdownText.setText("");
                        countdownText.setVisibility(View.INVISIBLE);
                        galleryButton.setEnabled(true);
                        videoSwitchButton.setEnabled(true);
                        shutterButton.setEnabled(true);
                        cameraSwitchButton.setEnabled(true);
                        setControlsHidden(false);
                        sendCommand("spcl");
                    } else if (BtCamApp.panelCameraOnly) {			
                        setDialogContent(0, R.string.dialog_title_exit, R.string.dialog_msg_app_exit);
                    } else {
                        setDialogContent(1, R.string.dialog_title_quit, R.string.dialog_msg_camera_quit);
                    }
                } else {
                    showPanel(0);
                }
            }

            @Override
            public void onTrimMemory(int level) {
                if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE ||
                    level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
                    onMemoryTrimmed();
                }
            }

            @Override
            public void onOrientationChanged(int orientation) {
                // Unknown angles, as when the device lies flat, are ignored.
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }
                // Sensor angle relative to the initial display rotation. Example with
                // deviceOrientation 0: a reading of 180 gives 540 % 360 = 180, a gap of 90 from a
                // displayRotation of 270, so rotation changes; a reading of 80 gives 280, a gap of
                // 10, so nothing changes.
                int deviceOrientationTemp = (Math.abs(orientation - 360) + (360 - deviceOrientation)) % 360;
                int angleGap = Math.abs(deviceOrientationTemp - displayRotation);
                // Snap to the nearest right angle only after turning more than 60 degrees away
                if ((angleGap > 180 ? 360 - angleGap : angleGap) > 60) {
                    // +45 rounds to the nearest right angle: 150 gives 180 and 130 gives 90.
                    int displayRotationTemp = (deviceOrientationTemp + 45) / 90 * 90 % 360;
                    if (displayRotationTemp != displayRotation) {
                        displayRotation = displayRotationTemp;
                        // The rotation message, animated unless paused, is posted once the UI is
                        // built. Older pending ones are dropped first, so only the newest rotation
                        // is applied.
                        if (isUiInitialized) {
                            uiHandler.removeMessages(1);
                            uiHandler.sendMessage(uiHandler.obtainMessage(1, !fragmentPaused.get()));
                        }
                    }
                }
            }
        };
       
        if (!MainActivity.addActivityListener(mainActivityCallback)) {
            keepPanelState = true;
            if (cameraPanelController != null) cameraPanelController.navigateBack(true,false, -1);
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
    
    private AlphaAnimation createFadeAnimation() {
        // Blinking Bluetooth icon used while not connected; each repeat picks the icon from
        // adapter and listening state, and the end hides the icon and detaches the listener.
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
     * useActionSound chooses between the local sound player and the system camera click file.
     */
    private void playShutterSound() {
        // "spdg" is sent for each photo shutter sound.
        sendCommand("spdg");
        if (useActionSound) {
            actionSoundPlayer.play(0);
        } else {
            systemSoundPlayer.reset();
            // The system sound player is reset and pointed at the click file on every play.
            systemSoundPlayer.setDataSource("file:///system/media/audio/ui/camera_click.ogg");
            systemSoundPlayer.play();
        }
    }

    private void stopShutterSound() {
        if (useActionSound) {
            actionSoundPlayer.stop();
        } else {
            systemSoundPlayer.stop();
        }
    }
  
    private void clearFrameQueue() {
        // Callers hold stateLock.
        frameQueue.clear();
    }

    /**
     * Runs every 50 ms on frameHandler. The frame is taken under stateLock, which also guards
     * frameQueue, and sent under bitmapLock. Until streamRequested is set, the only thing sent
     * is one system command per connection.
     */
    private void streamFrame() {
        Frame queuedFrame = null;
        synchronized (stateLock) {
            if (!isVideoFrameQueueEmpty()) {
                queuedFrame = getVideoFrame();
            }
        }

        synchronized (bitmapLock) {
            if (cameraSession.isConnected()) {
                if (streamRequested) {
                    int state = cameraController.getCameraState();
                    // Something is sendable when a frame has data, or during recording, when a
                    // "noframe" placeholder goes out instead if no frame is ready.
                    if (queuedFrame != null && queuedFrame.data != null || state == 7 || state == 8) {
                        // frameSendToken acts as a send token. After a send, ticksSinceSend counts
                        // qualifying ticks, and the token returns once it passes 13. When every
                        // tick qualifies, sends are 15 ticks apart, about 750 ms, unless an
                        // "akdr" reply, resetState or a disconnect hands the token back sooner.
                        if (frameSendToken) {
                            frameSendToken = false;
                            ticksSinceSend = 0;
                            if (queuedFrame != null && queuedFrame.data != null) {
                                cmdServer.sendDataFrame(queuedFrame.data);
                                queuedFrame.sentTime = System.currentTimeMillis();
                            } else {
                                // A placeholder also takes the token, so placeholders are paced
                                // like frames.
                                cmdServer.sendDataFrame("noframe".getBytes());
                            }
                        } else {
                            ticksSinceSend++;
                            if (ticksSinceSend > 13) {
                                frameSendToken = true;
                            }
                        }
                    }
                } else if (systemCommandPending) {
                    // Sent once; the flag stays false until streaming is cleared again.
                    cmdServer.sendSystemCommand();                    
                    systemCommandPending = false;
                }
            }
        }
        // Reposts itself unconditionally, so the loop keeps running until frameHandler is cleared
        // in onPause or on a disconnect.
        frameHandler.postDelayed(frameRunnable, 50L);
    }

    private boolean canCapture() {
        // Capture is possible in states 2 and 4, or whenever aeLock reports focus finished.
        return cameraController.getCameraState() == 2 || cameraController.getCameraState() == 4 || aeLock.isFocusFinished();
    }
  
    private boolean hasEnoughStorage() {
        // Needs canCapture and more than 50000000 bytes free; only the space check shows a toast.
        if (!canCapture()) {
            return false;
        }
        if (StorageUtils.getAvailableSpace() > 50000000L) { // 50 MB 
            return true;
        }
        showToast(R.string.toast_not_enough_storage, 2000);
        return false;
    }
   
    private void resetState() {
        // Called from onResume: re-arms the streaming flags and the frame gate, keeps the screen
        // on, locks orientation unless help is shown, enters fullscreen, resets a stopped command
        // server and restarts the frame loop when connected.
        streamRequested = false;
        systemCommandPending = true;
        frameSendToken = true;
        actionsEnabled = true;        
        keepScreenOn(true);
        if (cameraPanelController != null) {
            if (!isHelpShown) {
                cameraPanelController.lockOrientation(true);
            }
            cameraPanelController.setFullscreenMode(true);
        }
        if (cmdServer.isStopped()) {
            cmdServer.reset();
        }
        if (cameraSession.isConnected()) {
            frameHandler.post(frameRunnable);
        }
    }

    private void checkBluetooth() {
        // Starts the Bluetooth blink when not connected. With the adapter on it starts listening
        // and may show the usage warning; otherwise it asks to enable Bluetooth (kind 4, whose OK
        // enables the adapter) or reports it unsupported (kind 5), 1 s later.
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
        if (cameraPanelController != null) {
            cameraPanelController.setPanelVisible(true);
        }
    }

    private void setupView(View root, ViewGroup container) {
        // Views are wired before the listeners are registered, since listener callbacks touch
        // these views.
        setupViews(root, container);
        registerListeners();
    }
  
    private void selectOptionByTitle(String itemTitle) {
        // Checks the entry whose key matches and unchecks the rest; the list refreshes and scrolls
        // only if one matched.
        int size = optionAdapter.getItemCount();
        int selectedPosition = -1;
        for (int index = 0; index < size; index++) {
            ValueEntry valueEntry = optionAdapter.getItem(index);
            if (valueEntry.key.equals(itemTitle)) {
                valueEntry.checked = true;
                selectedPosition = index;
            } else {
                valueEntry.checked = false;
            }
        }
        if (selectedPosition != -1) {
            optionAdapter.notifyDataSetChanged();
            optionRecycler.scrollToPosition(selectedPosition);
        }
    }
   
    private void setTopMenuIcon(String title, int iconResId) {
        // Same pattern as setMoreMenuIcon for the top menu: last match wins and the menu refreshes
        // either way.
        List<CameraItemInfo> topEntries =topMenuAdapter.getItems();
        if (!CommonUtils.CollectionUtils.isEmpty(topEntries)) {
            CameraItemInfo matchedEntry = null;
            for (CameraItemInfo topEntry : topEntries) {
                if (topEntry.name.equals(title)) {
                    matchedEntry = topEntry;
                }
            }
            if (matchedEntry != null) {
                matchedEntry.resourceId = iconResId;
            }
            topMenuAdapter.notifyDataSetChanged();
        }
    }

    private synchronized void applyPreviewConfig(PreviewConfig previewConfig) {
        // Synchronized on the fragment. Sets the camera's preview size and gives aeLock the fitted
        // view size; a null config does nothing.
        if (previewConfig != null) {
            cameraController.setPreviewSize(previewConfig.optimalSize.width, previewConfig.optimalSize.height);
            aeLock.setSurfaceSize(previewConfig.expandedWidth, previewConfig.expandedHeight);
        }
    }
  
    private void sendBytes(byte[] bytes) {
        // Queues bytes on the command server rather than writing them directly.
        cmdServer.addPendingCommand(bytes);
    }
          
    private PreviewConfig computePreviewConfig(int width, int height) {
        // Picks the camera size closest to the container, fits the view to its aspect and builds
        // the transform for the preview orientation. Example: a 1920x1080 container with a
        // 1440x1080 size gives a 1440x1080 view.
        CameraParameters.CameraSize size = cameraController.getClosestPictureSize(width, height);
        int[] fittedSize = fitAspectSize((double) size.width / size.height, width, height);
        return new PreviewConfig(
            size,
            computePreviewMatrix(cameraController.getPreviewOrientation(), fittedSize[0], fittedSize[1], size.width, size.height),
            fittedSize[0],
            fittedSize[1]);
    }
  
    private void scanMediaFile(Uri uri) {
        // Asks the media scanner to index the uri.
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        intent.setData(uri);
        Context context = BtCamApp.getInstance().getApplicationContext();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    private void appendLog(String message) {
        // Each debug line gets a timestamp and a newline.
        debugInfo.append(addTimestamp(message + "\n"));
    }
    
    private void setQuickListIcon(String option, int iconRes) {
        List<CameraItemInfo> items = quickAdapter.getItems();
        if (!CommonUtils.CollectionUtils.isEmpty(items)) {
            CameraItemInfo match = null;
            for (CameraItemInfo item : items) {
                if (item.name.equals(option)) {
                    match = item;
                }
            }
            if (match != null) {
                match.resourceId = iconRes;
            }
            quickAdapter.notifyDataSetChanged();
        }
    }
    
    private void updateFlashMode(int mode) {
        // Maps a flash mode to the top-menu icon and the quick-list icon and selects its row; an
        // unknown mode changes nothing.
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
            String flashName = cameraController.toFlashName(mode);
            int colorIndex = 0;
            // Linear search of flashMenuItems for the flash mode name. A missing name skips the list
            // selection, but the icons are still updated.
            while (true) {
                if (colorIndex >= flashMenuItems.size()) {
                    colorIndex = -1;
                    break;
                } else if (flashName.equals(flashMenuItems.get(colorIndex).name)) {
                    break;
                } else {
                    colorIndex++;
                }
            }
            if (colorIndex != -1) {
                selectOption(flashMenu, colorIndex);
            }
            // Top-menu and quick-list icons update even when the row is missing.
            setTopMenuIcon("flash", bigIcon);
            setQuickListIcon("flash", smallIcon);
        }
    }
    
    /**
     * The review intent is tried first, with a plain VIEW intent as the fallback. A dialog appears
     * only when the fallback fails too.
     */
    private void viewImage(Uri fileUri) {
        // An unreadable uri shows a toast and opens nothing.
        if (!isUriValid(fileUri)) {
            showToast(R.string.toast_fail_view_image, 2000);
            return;
        }
        try {
            startActivity(new Intent("com.android.camera.action.REVIEW", fileUri));
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e("CamPanelFrag", "viewUri(): ActivityNotFoundException caught: ", e);
            try {
                startActivity(new Intent("android.intent.action.VIEW", fileUri));
            } catch (ActivityNotFoundException e2) {
                Log.e("CamPanelFrag", "viewUri(): ActivityNotFoundException caught - review image fail. uri: ", e2);
                // Both failure dialogs are OK-only error dialogs of kind 2.
                setDialogContent(2, R.string.dialog_title_error, R.string.dialog_item_image_viewer_not_found);
            } catch (SecurityException e3) {
                Log.e("CamPanelFrag", "viewUri(): SecurityException caught - review image fail. uri: ", e3);
                setDialogContent(2, R.string.dialog_title_error, R.string.dialog_item_image_viewer_permission_denied);
            }
        }
    }
    
    private void sendCommand(String command) {
        // Sends the name's bytes as they are, without the padding of replaceLastByte; every name
        // passed here has 4 letters.
        sendBytes(command.getBytes());
    }
            
    private void showToastText(String toastText, int durationMs) {
        // Hides any showing toast first, then shows the text at the current display rotation for
        // durationMs.
        hideToast();
        rotatableToast.setTimeout(durationMs);
        rotatableToast.setOrientation(displayRotation);
        rotatableToast.setMessage(toastText);
        rotatableToast.show();
    }
		
    private CameraOption findOption(String optionName) {
        // First option with that name in the current settings list, or null when the mode or
        // camera does not offer it.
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
     * timerMode doubles as the position in timerMenu, so the menu rows must be ordered 0..3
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
            selectOption(timerMenu, timerMode);
            setTopMenuIcon("timer", iconRes);
        }
    }

    // Applies a command received from the remote; when it can't be applied, the current value is sent back.
    private void applyCommand(String command, int value) {
        // List commands track result and echo the current index on failure; single-value commands
        // track applied and echo the current value. A command for a feature the camera lacks is
        // ignored without a reply.
        boolean result = true;
        boolean applied = false;
        CameraOption option;
        switch (command) {
            case "flh": // Flash
                if (!cameraController.hasMultipleFlashModes()) {
                    break;
                }

                // Flash accepts 0 to 3; an accepted mode posts event 4 for the icons and row.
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
                if (!applied) {
                    // On any failure the camera's current flash mode is echoed back.
                    sendBytes(replaceLastByte("flh".getBytes(), (byte) cameraController.getFlashMode()));
                }
                break;

            case "tmr": // Timer
                // Timer accepts 0 to 3 and has no failure from the camera side.
                if (value < 0 || value > 3) {
                    Log.e("CamPanelFrag", "Unknown timer mode: " + value);
                    int timerMode = cameraController.getTimerMode();
                    sendBytes(replaceLastByte("tmr".getBytes(), (byte) timerMode));
                } else {
                    cameraController.setTimerMode(value);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 5, value));
                }
                break;

            case "exp": // Exposure
                if (!cameraController.hasExposureRange()) {
                    break;
                }

                int exMin = cameraController.getMinExposure(), exMax = cameraController.getMaxExposure();
                // The remote sends bar progress, so the exposure is value + min. Example: min -12
                // and value 12 give 0; event 6 gets progress read back from the camera.
                int exposure = value + exMin;
                if (exposure < exMin || exposure > exMax) {
                    Log.e("CamPanelFrag", "Unknown exposure value: " + exposure);
                } else {
                    if (!cameraController.setExposureValue(exposure)) {
                        Log.e("CamPanelFrag", "Failed to set exposure as " + exposure);
                    } else {
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 6, cameraController.getExposureValue() - exMin));
                        applied = true;
                    }
                }

                if (!applied) {
                    int exposureValue = cameraController.getExposureValue() - exMin;
                    sendBytes(replaceLastByte("exp".getBytes(), (byte) exposureValue));
                }
                break;

            case "iso": // Iso value
                if (!cameraController.hasIsoValues()) {
                    break;
                }

                List<String> isoValues = cameraController.getIsoValues();

                // The remote value is an index into getIsoValues; on failure the current value's
                // index is echoed.
                if (CommonUtils.CollectionUtils.isEmpty(isoValues) || !CommonUtils.CollectionUtils.isValidIndex(isoValues, value)) {
                    Log.e("CamPanelFrag", "Iso values are empty or out of range");
                } else {
                    String isoValue = isoValues.get(value);
                    if (Strings.isNullOrEmpty(isoValue) || !cameraController.setIsoValue(isoValue)) {
                        Log.e("CamPanelFrag", "Failed to set iso or iso is empty");
                    } else {
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 7, value));
                        applied = true;
                    }
                }
                if (!applied) {
                    String isoValue = cameraController.getIsoValue();
                    if (!Strings.isNullOrEmpty(isoValue)) {
                        sendBytes(replaceLastByte("iso".getBytes(), (byte) isoValues.indexOf(isoValue)));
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
                    // An accepted lock updates aeLocked and aeLock, and event 8 with param 10
                    // updates the indicators.
                    if (cameraController.setAutoExposureLock(lock)) {
                        aeLocked = lock;
                        aeLock.setLocked(lock);
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 8, 10, Boolean.valueOf(lock)));
                        applied = true;
                    } else {
                        Log.e("CamPanelFrag", "Failed to " + (lock ? "lock" : "unlock") + " AE");
                    }
                }
                if (!applied) {
                    sendBytes(replaceLastByte("ael".getBytes(), (byte) (cameraController.isAeLock() ? 1 : 0)));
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
                    sendBytes(replaceLastByte("fcd".getBytes(), (byte) (cameraController.isFaceDetection() ? 1 : 0)));
                }
                break;

            case "zom": // Zoom
                if (!cameraController.isZoomSupported()) {
                    break;
                }
                // Zoom checks only the upper bound; the UI event gets the inverted progress max -
                // value.
                if (value > cameraController.getMaxZoom()) {
                    Log.e("CamPanelFrag", "Unknown zoom value: " + value);
                } else {
                    if (!cameraController.setZoomValue(value)) {
                        Log.e("CamPanelFrag", "Failed to set zoom");
                    } else {
                        uiHandler.sendMessage(uiHandler.obtainMessage(0, 9, cameraController.getMaxZoom() - value));
                        applied = true;
                    }
                }
                if (!applied) {
                    int zoomValue = cameraController.getZoomValue();
                    sendBytes(replaceLastByte("zom".getBytes(), (byte) zoomValue));
                }
                break;

            case "rad": // Record audio
                // The four toggles take 0 or 1; a valid value is applied without a success check,
                // and event 10 refreshes the settings rows with codes 15, 16, 13 and 14.
                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown record_audio value: " + value);
                    sendBytes(replaceLastByte("rad".getBytes(), (byte) (cameraController.isRecordAudio() ? 1 : 0)));
                } else {
                    cameraController.setRecordAudio(value == 1);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 15));
                }
                break;

            case "vds": // Video stabilization
                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown video_stabilization value: " + value);
                    sendBytes(replaceLastByte("vds".getBytes(), (byte) (cameraController.isVideoStabilized() ? 1 : 0)));
                } else {
                    cameraController.setVideoStabilized(value == 1);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 16));
                }
                break;

            case "dsf": // Focus before capturing
                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown do_snap_with_focus value: " + value);
                    sendBytes(replaceLastByte("dsf".getBytes(), (byte) (cameraController.isFocusBeforeSnap() ? 1 : 0)));
                } else {
                    cameraController.setFocusBeforeSnap(value == 1);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 13));
                }
                break;

            case "saf": // Save photo as flipped
                if (value != 0 && value != 1) {
                    Log.e("CamPanelFrag", "Unknown save as flipped value: " + value);
                    sendBytes(replaceLastByte("saf".getBytes(), (byte) (cameraController.isSaveAsFlipped() ? 1 : 0)));
                } else {
                    cameraController.setSaveAsFlipped(value == 1);
                    uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 14));
                }
                break;

            case "psv": // Set picture size
                if (!cameraController.hasPictureSizes()) {
                    break;
                }
                List<CameraParameters.CameraSize> pictureSizes = cameraController.getPictureSizes();
                // Size commands carry an index into the camera's size list; a null entry, a
                // refused size or a bad index echo the stored size's index, matched by toString.
                if (CommonUtils.CollectionUtils.isValidIndex(pictureSizes, value)) {
                    CameraParameters.CameraSize chosenSize = pictureSizes.get(value);
                    if (chosenSize == null) {
                        Log.e("CamPanelFrag", "Unknown picture size: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setPictureSize(chosenSize.width, chosenSize.height)) {
                            Log.e("CamPanelFrag", "Failed to set picture size");
                            result = false;
                        } else if ((option = findOption("camera_picture_size")) != null) {
                            option.value = chosenSize.toString();
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 17, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown picture size is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    CameraParameters.CameraSize storedSize = cameraController.getPictureSize();
                    if (storedSize == null) {
                        break;
                    }
                    for (int i = 0; i < pictureSizes.size(); i++) {
                        if (storedSize.toString().equals(pictureSizes.get(i).toString())) {
                            sendBytes(replaceLastByte("psv".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "vsv": // Set video size
                if (!cameraController.hasVideoSizes()) {
                    break;
                }
                List<CameraParameters.CameraSize> videoSizes = cameraController.getVideoSizes();
                if (CommonUtils.CollectionUtils.isValidIndex(videoSizes, value)) {
                    CameraParameters.CameraSize chosenSize = videoSizes.get(value);
                    if (chosenSize == null) {
                        Log.e("CamPanelFrag", "Unknown video size: " + value);
                        result = false;
                    } else {
                        if (!cameraController.setVideoSize(chosenSize.width, chosenSize.height)) {
                            Log.e("CamPanelFrag", "Failed to set video size");
                            result = false;
                        } else if ((option = findOption("camera_video_size")) != null) {
                            option.value = chosenSize.toString();
                            uiHandler.sendMessage(uiHandler.obtainMessage(0, 10, 18, option.value));
                        }
                    }
                } else {
                    Log.e("CamPanelFrag", "Unknown video size is out of range: " + value);
                    result = false;
                }
                if (!result) {
                    CameraParameters.CameraSize storedSize = cameraController.getVideoSize();
                    if (storedSize == null) {
                        break;
                    }
                    for (int i = 0; i < videoSizes.size(); i++) {
                        if (storedSize.toString().equals(videoSizes.get(i).toString())) {
                            sendBytes(replaceLastByte("vsv".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            // The remaining list commands follow the same index, apply, update and echo pattern
            // with string values.
            case "fps": // Set video fps
                if (!cameraController.hasVideoFpsValues()) {
                    break;
                }
                List<String> fpsValues = cameraController.getVideoFpsValues();
                if (CommonUtils.CollectionUtils.isValidIndex(fpsValues, value)) {
                    String fpsValue = fpsValues.get(value);
                    if (Strings.isNullOrEmpty(fpsValue)) {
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
                    if (Strings.isNullOrEmpty(fpsValue)) {
                        break;
                    }
                    for (int i = 0; i < fpsValues.size(); i++) {
                        if (fpsValue.equals(fpsValues.get(i))) {
                            sendBytes(replaceLastByte("fps".getBytes(), (byte) i));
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
                    if (Strings.isNullOrEmpty(bitrate)) {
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
                    if (Strings.isNullOrEmpty(bitrate)) {
                        break;
                    }
                    for (int i = 0; i < bitrates.size(); i++) {
                        if (bitrate.equals(bitrates.get(i))) {
                            sendBytes(replaceLastByte("vbr".getBytes(), (byte) i));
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
                    if (Strings.isNullOrEmpty(audioSource)) {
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
                    if (Strings.isNullOrEmpty(audioSource)) {
                        break;
                    }
                    for (int i = 0; i < audioSources.size(); i++) {
                        if (audioSource.equals(audioSources.get(i))) {
                            sendBytes(replaceLastByte("ads".getBytes(), (byte) i));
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
                    if (Strings.isNullOrEmpty(whiteBalance)) {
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
                    if (Strings.isNullOrEmpty(whiteBalance)) {
                        break;
                    }
                    for (int i = 0; i < whiteBalances.size(); i++) {
                        if (whiteBalance.equals(whiteBalances.get(i))) {
                            sendBytes(replaceLastByte("wbv".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "fcs": // Focus mode
                if (!cameraController.hasFocusModes()) {
                    break;
                }
                List<String> focusModes = cameraController.getFocusModeList();
                if (CommonUtils.CollectionUtils.isValidIndex(focusModes, value)) {
                    String focusMode = focusModes.get(value);
                    if (Strings.isNullOrEmpty(focusMode)) {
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
                    if (Strings.isNullOrEmpty(focusMode)) {
                        break;
                    }
                    for (int i = 0; i < focusModes.size(); i++) {
                        if (focusMode.equals(focusModes.get(i))) {
                            sendBytes(replaceLastByte("fcs".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "smv": // Scene mode
                if (!cameraController.hasSceneModeList()) {
                    break;
                }
                List<String> sceneModes = cameraController.getSceneModes();
                if (CommonUtils.CollectionUtils.isValidIndex(sceneModes, value)) {
                    String sceneMode = sceneModes.get(value);
                    if (Strings.isNullOrEmpty(sceneMode)) {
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
                    if (Strings.isNullOrEmpty(sceneMode)) {
                        break;
                    }
                    for (int i = 0; i < sceneModes.size(); i++) {
                        if (sceneMode.equals(sceneModes.get(i))) {
                            sendBytes(replaceLastByte("smv".getBytes(), (byte) i));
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
                    if (Strings.isNullOrEmpty(colorEffect)) {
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
                    String colorEffect = cameraController.getColorEffect();
                    if (Strings.isNullOrEmpty(colorEffect)) {
                        break;
                    }
                    for (int i = 0; i < colorEffects.size(); i++) {
                        if (colorEffect.equals(colorEffects.get(i))) {
                            sendBytes(replaceLastByte("cev".getBytes(), (byte) i));
                            break;
                        }
                    }
                }
                break;

            case "akit":
                // Once "asdr" has set streamRequested, akit requests go unanswered until the
                // flag is cleared.
                if (!streamRequested) {
                    // Replies with the camera's parameter string.
                    String params = cameraController.buildParamString();
                    if (!Strings.isNullOrEmpty(params)) {
                        cmdServer.sendResponse(params.getBytes());
                    } else {
                        // When Strings.isNullOrEmpty(params) holds, sendResponse is called with null
                        // instead of bytes.
                        cmdServer.sendResponse(null);
                    }
                }
                break;

            // Starts streaming: onPreviewFrame accepts buffers and streamFrame sends frames.
            case "asdr":
                streamRequested = true;
                break;

            // Returns the send token, so the next frame can go out without waiting for the tick
            // count.
            case "akdr":
                frameSendToken = true;
                break;

            // Posts event 11, which calls aeLock.onTap with (0, 0, true).
            case "afcs": // Auto-focus done
                uiHandler.sendMessage(uiHandler.obtainMessage(0, 11, -1));
                break;

            // Starts the local countdown through event 12 with param 1.
            case "tmst": // Timer started
                uiHandler.sendMessage(uiHandler.obtainMessage(0, 12, 1));
                break;

            // DialogHandler message 8 takes a snapshot in video mode or a photo otherwise.
            case "snap": // Capture
                uiHandler.sendEmptyMessage(8);
                break;

            case "rdst": // Check available storage before recording
                // Recording starts only when getAvailableSpace reports more than 50000000. At
                // exactly that amount it is refused, a toast is shown, and "rdfd" is sent back to
                // the remote instead.
                if (StorageUtils.getAvailableSpace() <= 50000000L) {
                    // No storage
                    uiHandler.sendMessage(uiHandler.obtainMessage(3,
                            R.string.toast_not_enough_storage, 2000));
                    sendCommand("rdfd");
                } else {
                    this.cameraHandler.sendEmptyMessage(4);
                }
                break;

            // Pause, resume and stop go straight to the camera handler's recording messages.
            case "rdps":
                this.cameraHandler.sendEmptyMessage(5);
                break;

            case "rdrs":
                this.cameraHandler.sendEmptyMessage(6);
                break;

            case "rdsp":
                this.cameraHandler.sendEmptyMessage(7);
                break;

            default:
                break;
        }
    }
}
