package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ConditionVariable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.MainActivity;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraLocationManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraSettings;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CommandHandler;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.Frame;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.SoundPlayer;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.MediaUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.NativeImageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraSettingsAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CustomTextView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.FaceOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.OptionListAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.PreviewSurface;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RenderOverlay;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableImageView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableToast;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.VerticalSeekBar;

/**
 * Camera panel fragment. It receives preview-surface, texture, location, camera, exposure-lock
 * capture and shutter callbacks itself.
 */
public class CameraPanelFragment extends BaseFragment
        implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener,
        CameraLocationManager.LocationCallback, CameraParameters.CameraCallback,
        AutoExposureLock.CaptureListener, ShutterButton.ShutterListener {

    private static final String TAG = "CamPanelFrag";

    final MediaUtils.MediaInfo recordingState = new MediaUtils.MediaInfo();
    private int previewWidth = 0;

    private int cameraId = 0;
    private boolean useSurfaceView = false;
    private boolean focusLocked = false;
    private int deviceOrientation = -1; // unknown

    private boolean actionsEnabled = true;

    private ExecutorService executor = Executors.newFixedThreadPool(3);
    private ArrayList<Frame> frameQueue = new ArrayList<>();

    private boolean audioSourceChanged = false;
    private boolean flashAvailable = true;
    private boolean focusAvailable = true;
    private int displayRotation = 90;
    private int displayOrientation = 0;
    private int sensorOrientation = 0;
    private float zoomRatio = 0;
    int activePanel = 0;

    private int pendingAction = -1;
    private MediaRecorder mediaRecorder = null;
    private ConditionVariable frameLock = new ConditionVariable();

    private boolean isCountingDown = false;

    private AtomicBoolean isCapturing = new AtomicBoolean(false);

    private boolean aeLocked = false;
    private boolean isPaused = false;
    private boolean isPreviewActive = false;
    private boolean isTimerEnabled = false;
    private boolean bypassNativeConversion = false;
    private boolean isHelpShown = false;
    private boolean isSettingsShown = false;
    private boolean isLocked = false;
    boolean isPreviewReady = true;
    boolean isSurfaceReady = false;
    private boolean isActive = true;

    private final Object cameraLock = new Object();
    private final Object stateLock = new Object();
    private final Object bitmapLock = new Object();

    private Runnable previewUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // The connection check and the update run under cameraLock, so they cannot interleave
            // with other code holding that lock.
            synchronized (cameraLock) {
                if (cameraSession.isConnected()) {
                    cameraController.update();
                }
            }
        }
    };

    private Runnable deferredUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            runDeferredUpdate();
        }
    };

    // Shows elapsed recording time and file size, refreshed every 200 ms while a file is set
    private Runnable recordingTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // For example, a total of 3,725,000 ms is 3725 s and shows as "01:02:05". A file of
            // 5,242,880 bytes shows as "5.0M".
            if (recordingState.file != null) {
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
                // The repost only happens inside the null check, so clearing recordingState.file
                // stops the refresh loop.
                uiHandler.postDelayed(this, 200L);
            }
        }
    };

    private CommandHandler.Listener commandListener = new CommandHandler.Listener() {
        @Override
        public void onMessage(String s, int i1) {
            // Forwards the message to the camera handler as what 8, with the int in arg1, -1 in
            // arg2 and the string as obj.
            cameraHandler.sendMessage(cameraHandler.obtainMessage(8, i1, -1, s));
        }

        @Override
        public void onBytes(byte[] bs, int i1) {}

        @Override
        public void onCommand(byte[] bs, boolean z) {
            // The bytes are decoded with the platform default charset before the command names are
            // matched.
            String s = new String(bs);
            switch (s) {
                case "syst":
                case "syed":
                case "syer":
                    // The flags are reset only when the flag argument is false; other commands are
                    // ignored.
                    if (!z) {
                        audioSourceChanged = false;
                        flashAvailable = true;
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onBytesWritten(byte[] bs, int i1) {}
    };

    private BaseFragment.PanelCallback panelCallback = new CameraPanelCallback(this);

    private SoundPlayer cameraInfo;
    private CameraSettings localCameraConnector;
    LinearLayout bottomBar;

    CustomTextView statusText;
    private RecyclerView menuRecyclerView;
    private CameraMenuAdapter menuAdapter;
    private List<CameraItemInfo> menuItems;
    private RecyclerView subMenuRecyclerView;
    private CameraMenuAdapter subMenuAdapter;
    private List<CameraItemInfo> subMenuItems;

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
    private int orientation;
    private MainActivity.BluetoothListener bluetoothListener;
    private MainActivity.ActivityListener mainActivityCallback;
    DialogHandler uiHandler;
    CameraHandler cameraHandler;
    private Handler frameHandler;
    private Bitmap decodedBitmap;
    private Long recordStartTime;
    private RotatableToast toast;
    private CountDownTimer countDownTimer;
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
    private CommandHandler cmdServer;
    private ViewGroup container;
    private Long elapsedOffset;
    BaseFragment.CameraPanelController baseListener;
    BluetoothManager cameraSession;
    private AutoExposureLock aeLock;
    CameraParameters cameraController;
    private CameraLocationManager cameraController2;
    private FrameLayout previewContainer;

    /**
     * Holds the chosen preview size, its transform and the expanded width and height.
     */
    private class PreviewConfig {
        CameraParameters.Size2 optimalSize;
        Matrix matrix;
        int expandedWidth;
        int expandedHeight;

        PreviewConfig(CameraParameters.Size2 size, Matrix m, int width, int height) {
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
    android.support.v7.app.c dialog;

    /**
     * Builds a round thumbnail for the given media. The first size is the horizontal diameter and
     * the second is the vertical one. Returns null for a null uri, for a non-positive size, or
     * when any decoding step fails.
     */
    private Bitmap createCircleBitmap(MediaUtils.MediaInfo info, int daimeterFromXml, int daimeterFromXml_PlusTwoMagicNumber) {
        Uri uri = info.uri;
        if (uri == null || daimeterFromXml <= 0 || daimeterFromXml_PlusTwoMagicNumber <= 0) {
            return null;
        }

        Context context = BtCamApp.getInstance().getApplicationContext();
        String outPut = null;

        // Only images are looked up for a file path; videos go straight to their thumbnail
        if (!info.isVideo) {
            Cursor cursor = null;
            try {
                cursor = MediaStore.Images.Media.query(context.getContentResolver(), info.uri, new String[]{MediaStore.Images.Media.DATA});
                if (cursor != null && cursor.moveToFirst()) {
                    outPut = cursor.getString(0);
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
            // A missing or empty path, as for videos or failed lookups, falls back to the
            // MediaStore mini thumbnail.
            if (outPut != null && outPut.length() > 0) {
                // image filename
                // Get the original image information without decode it
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(outPut, options);

                int originWidth = options.outWidth;
                int originHeight = options.outHeight;

                // BitmapFactory reports -1 for both bounds when it cannot read the file, which
                // leads to a null result here.
                if (originWidth > 0 && originHeight > 0) {
                    // This is the height the image would have at the target width. For example,
                    // 4000x3000 with a diameter of 200 gives 150. The sample size is then
                    // max(4000/200, 3000/150) = 20. A very wide image can make this height 0; the
                    // division then throws and the catch below yields null.
                    int height = daimeterFromXml * originHeight / originWidth;
                    int inSampleSize = Math.max(originWidth / daimeterFromXml, originHeight / height);

                    options.inJustDecodeBounds = false;
                    // A sample size below 1 is treated as 1 by the decoder, so images smaller than
                    // the diameter decode at full size.
                    options.inSampleSize = inSampleSize;
                    decodedBitmap = BitmapFactory.decodeFile(outPut, options);
                } else {
                    decodedBitmap = null;
                }
            } else {
                // image data or video uri
                long picId = ContentUris.parseId(info.uri);
                // The id is the numeric last segment of the uri. A non-numeric segment throws, and
                // the catch below turns that into a null result.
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

                // Portrait sources are scaled to the first size across, landscape and square ones
                // to the second size down. For example, 300x400 with a diameter of 100 becomes
                // 100x133.
                if (srcHeight > srcWidth) {
                    targetWidth = daimeterFromXml;
                    targetHeight = srcHeight * daimeterFromXml / srcWidth;
                } else {
                    targetWidth = srcWidth * daimeterFromXml_PlusTwoMagicNumber / srcHeight;
                    targetHeight = daimeterFromXml_PlusTwoMagicNumber;
                }

                // Scale the image from center
                if (isPreviewActive) {
                    decodedBitmap.recycle();
                }
                imageUtils.scale(targetWidth, targetHeight);

                // Crop rectangle from center
                if (targetWidth >= targetHeight) {
                    // Takes a centered square. For example, 136x102 is cropped from x=17 to x=119,
                    // giving 102x102. For 100x133 the crop runs from y=16 to y=116.
                    imageUtils.crop((targetWidth - targetHeight) / 2, 0, (targetWidth + targetHeight) / 2, targetHeight);
                } else {
                    imageUtils.crop(0, (targetHeight - targetWidth) / 2, targetWidth, (targetHeight + targetWidth) / 2);
                }
                decodedBitmap = imageUtils.takeBitmap();

                if (decodedBitmap != null) {
                    Bitmap targetBitmap;
                    try {
                        // The output canvas matches the cropped square. If allocation fails, the
                        // method returns null.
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
                            // The mask oval is centered at half of each size and inset on every
                            // side by the bitmap_offset dimension.
                            rectX    = daimeterFromXml / 2;
                            rectY    = daimeterFromXml_PlusTwoMagicNumber / 2;
                            circleRadius = daimeterFromXml / 2 - resources.getDimensionPixelSize(R.dimen.bitmap_offset);
                            maskOffset   = daimeterFromXml_PlusTwoMagicNumber / 2 - resources.getDimensionPixelSize(R.dimen.bitmap_offset);

                            int outercircleStroke = resources.getDimensionPixelSize(R.dimen.bitmap_outer_circle_stroke);

                            Paint paint = new Paint();
                            paint.setAntiAlias(true);
                            paint.setDither(true);
                            paint.setFilterBitmap(true);
                            // Only this color's alpha matters, because SRC_IN below takes its
                            // color from the source bitmap.
                            paint.setColor(0xffff0000);

                            Rect rect = new Rect(rectX - circleRadius, rectY - maskOffset, rectX + circleRadius, rectY + maskOffset);
                            RectF rectF = new RectF(rect);
                            Canvas canvas = new Canvas(targetBitmap);
                            // Starts from a fully transparent canvas, so everything outside the
                            // oval stays transparent.
                            canvas.drawARGB(0, 0, 0, 0);

                            canvas.drawOval(rectF, paint);
                            // SRC_IN keeps bitmap pixels only where the opaque oval was drawn,
                            // which clips the image to the circle.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                            canvas.drawBitmap(decodedBitmap, rect, rect, paint);

                            // Draws a white ring with a soft dark shadow over the clipped image,
                            // using the same oval bounds.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                            paint.setColor(-1);
                            paint.setStyle(Paint.Style.STROKE);
                            paint.setShadowLayer(2.5f, 0, 2, ContextCompat.getColor(context, R.color.opacity_40_percent_black_color));
                            paint.setStrokeWidth(outercircleStroke);

                            canvas.drawOval(rectF, paint);
                        }

                        if (isPreviewActive) {
                            decodedBitmap.recycle();
                        }
                        return targetBitmap;
                    } catch (Exception e) {
                        Log.e(TAG, "generateCircleBitmap(): Exception caught: failed to create a bitmap: ", e);
                        return null;
                    }
                }
            } else {
                if (isPreviewActive) {
                    decodedBitmap.recycle();
                }
            }
        }

        return null;
    }

    /**
     * Maps the view rectangle onto the buffer rectangle, whose width and height are swapped (d2
     * wide, d high). It then scales to fill the view and rotates the result back upright around
     * the view center.
     */
    private Matrix computePreviewMatrix(int i, int width, int previewHeight, int d, int d2) {
        Matrix matrix = new Matrix();
        RectF rectF = new RectF(0, 0, width, previewHeight);
        RectF rectF2 = new RectF(0, 0, d2, d);
        float centerX = rectF.centerX();
        float centerY = rectF.centerY();

        // Only rotations of 90 and 270 are transformed; any other value returns the identity
        // matrix.
        if (90 == i || 270 == i) {
            // Even if the preview size is same as SurfaceView's, the preview should be positioned properly in the SurfaceView.
            rectF2.offset(centerX - rectF2.centerX(), centerY - rectF2.centerY());
            matrix.setRectToRect(rectF, rectF2, Matrix.ScaleToFit.FILL);
            // scaleFactor is only needed for this case
            // "max" guarantees that the preview is fully filled to current SurfaceView
            float scaleFactor = Math.max((float) previewHeight / d2, (float) width / d);
            matrix.postScale(scaleFactor, scaleFactor, centerX, centerY);
            // The rotation is applied after the scale, both around the view center, so the preview
            // stays centered.
            matrix.postRotate(-90, centerX, centerY);
        }

        return matrix;
    }

    /**
     * Countdown timer that ticks once per second. It shows the remaining seconds, reports each new
     * value to the remote side, and starts a recording or a snapshot when it ends.
     */
    private CountDownTimer createCountDownTimer(long initialCountdownMs) {
        final long oneSecondMs  = 1000;

        return new CountDownTimer(initialCountdownMs, oneSecondMs) {
            @Override
            public void onFinish() {
                // Resetting the tag to -1 means the next countdown's first tick always differs
                // from it and is shown.
                countdownText.setTag(-1);
                countdownText.setText("");
                // Report the end of the countdown to the remote side
                byte[] rcvBytes = replaceLastByte("tmc".getBytes(), (byte)0);
                sendBytes(rcvBytes);

                countdownText.setVisibility(View.INVISIBLE);
                cameraController.setTimerVisibility(View.INVISIBLE);

                // Video mode re-enables the controls and starts recording through camera handler
                // message 4. Photo mode snaps, focusing first only when the focus-before-snap
                // setting is on.
                if (cameraController.isVideoMode()) {
                    AnalyticsEvents.logButtonSelect("cs_record", "record");
                    galleryButton.setEnabled(true);
                    settingsButton.setEnabled(true);
                    shutterButton.setEnabled(true);
                    flashButton2.setEnabled(true);
                    updateRecordingState(false);
                    selectOption("rdst");
                    cameraHandler.sendEmptyMessage(4);
                } else {
                    AnalyticsEvents.logButtonSelect("cs_snap", "snap");
                    selectOption("snap");
                    if (cameraController.isFocusBeforeSnap()) {
                        takePicture(true);
                    } else {
                        takePicture(false);
                    }
                }
                // The flag is cleared only after the recording or capture has been dispatched.
                isCountingDown = false;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Seconds are truncated, so 2999 ms left shows 2 and 999 ms left shows 0.
                int highestSecond = (int) (millisUntilFinished / oneSecondMs);
                Object _tag = countdownText.getTag();

                // Nothing is shown or sent while the tag is null. The text and the remote byte
                // change only when the whole-second value changes, not on every tick.
                if (_tag != null) {
                    int tag = (int) _tag;
                    if (highestSecond != tag) {
                        countdownText.setTag(highestSecond);
                        countdownText.setText(String.format("%s", highestSecond));
                        byte[] rcvBytes = replaceLastByte("tmc".getBytes(), (byte)highestSecond);
                        sendBytes(rcvBytes);
                    }
                }

                // Set on every tick, so the flag stays true for the whole countdown.
                isCountingDown = true;
            }
        };
    }

    // Dialog types 2 and 3 show "got it" instead of "ok"; types 2, 3, 5 and 6 hide the second button
    private void setDialogContent(int arg1, int titleRes, int msgRes) {
        confirmDialogTitle.setText(titleRes);
        infoText.setText(msgRes);
        confirmOkButton.setTag(arg1);
        Button button = confirmOkButton;
        int okTextRes = R.string.dialog_button_ok;
        if (arg1 == 2 || arg1 == 3) {
            okTextRes = R.string.dialog_button_got_it;
        }
        button.setText(okTextRes);

        Button button2 = closeButton2;
        int visibility = View.VISIBLE;
        if (arg1 == 5
                || arg1 == 6
                || arg1 == 2
                || arg1 == 3) {
            visibility = View.GONE;
        }
        button2.setVisibility(visibility);

        switchPanel(6);
    }
}
