/*
 * Drives a remote-shutter screen for a camera on another device linked over Bluetooth. It shows
 * streamed preview frames, sends four-byte setting and shutter commands, and mirrors the settings
 * the remote device reports. Incoming bytes go from the Bluetooth listener to commandClient, which
 * was built with commandListener; that listener hands commands to a command HandlerThread and
 * frames to a stream HandlerThread, and both post view work to shutterHandler on the main looper.
 * cameraSettings is the model every path shares: user actions update it and then queue a command,
 * and handleCommand checks remote values against it, sending the stored value back when one is
 * rejected. Controls stay disabled until a sync packet rebuilds the panels and the first frame
 * enables them, and a 5 s frame watchdog disables them again.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.MainActivity;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ActionSoundPlayer;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.RemoteCamera;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraItemInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraOption;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CommandHandler;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.SoundPlayer;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ValueEntry;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.NativeImageUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraMenuAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CameraSettingsAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.CustomTextView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DialogFactory;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DividerItemDecoration;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.OptionListAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableImageView;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.RotatableToast;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.ShutterButton;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.VerticalSeekBar;

/**
 * Registered as the ShutterButton's listener in bindViews, so onShutterButtonClick and
 * onShutterButtonFocus receive taps and press changes. Views are bound once per view creation in
 * bindViews, while the contents of every panel and of the settings dialog are rebuilt from
 * cameraSettings each time a sync packet arrives, so panel lists must never be assumed to keep
 * their items between syncs.
 */
public class CameraShutterPanelFragment extends BaseFragment
        implements ShutterButton.ShutterListener {

    private static final String TAG = "CamShutterPanelFrag";

    // Messages of the shutter (UI) handler
    private final static int                    UI_MSG_UPDATE_UI            = 0;
    /**
     * obj is a Boolean that applyRotation takes as its animated flag; onOrientationChanged passes
     * true only while the fragment is not paused, so a rotation queued while paused snaps into
     * place instead of animating.
     */
    private final static int                    UI_MSG_APPLY_ROTATION       = 1;
    /**
     * arg1 holds the target SP_MODE_* panel. handleCommand posts it for a syst command so that
     * switchPanel, which touches views, runs on the main looper rather than on the command thread.
     */
    private final static int                    UI_MSG_SWITCH_PANEL         = 2;
    /**
     * arg1 and arg2 hold the title and message string ids and obj the Integer dialog type;
     * ShutterHandler hands them to showConfirmDialog in the order type, title, message.
     */
    private final static int                    UI_MSG_CONFIRM_DIALOG       = 3;
    /**
     * Posted 1 s after a long press with obj true, which hides the controls. onShutterButtonClick
     * and a press release remove it, so a quick tap never hides anything.
     */
    private final static int                    UI_MSG_SHOW_SHUTTER_CONTROL = 4;
    /**
     * Frame watchdog. StreamHandler removes and reposts it 5 s ahead on every frame, so it only
     * fires once frames stop; an svps command sends it at once. Handling it clears syncSent and
     * disables the whole UI.
     */
    private final static int                    UI_MSG_RESET_PREVIEW_SYNC   = 5;
    /**
     * Fires 3 s after the last real frame and lets a noframe packet draw its grey notice again;
     * each new frame pushes it back.
     */
    private final static int                    UI_MSG_ALLOW_FRAME_DRAWING  = 6;
    /**
     * Ends the 1 s block on the shutter that starts when a record command is queued, so a double
     * tap cannot start and then stop recording.
     */
    private final static int                    UI_MSG_ALLOW_SHUTTER        = 7;
    /**
     * Ends the 2 s block on video snapshots; a snpd report handled in SHUTTER_STATE_UI removes it
     * and clears the block sooner.
     */
    private final static int                    UI_MSG_ALLOW_SNAP           = 8;

    // Messages of the command and the streaming handlers
    private final static int                    MSG_HANDLE_COMMAND          = 9;
    /**
     * MSG_HANDLE_COMMAND goes to commandThreadHandler with the value in arg1 and the command name
     * in obj. MSG_DRAW_FRAME goes to streamHandler with the byte count in arg1 and the buffer in
     * obj, and is drawn only after a sync.
     */
    private final static int                    MSG_DRAW_FRAME              = 10;

    // Types of the UI updates
    private final static int                    SETUP_LAYOUT_UI             = 0;
    /**
     * Codes in arg1 of UI_MSG_UPDATE_UI, which handleUiMessage switches on. For UPDATE_STATE_UI
     * obj is a Boolean: true enables the controls and false disables them, and a state of 0 in
     * arg2 also rebuilds every panel from cameraSettings before that.
     */
    private final static int                    UPDATE_STATE_UI             = 1;
    /**
     * State in arg2: 1 recording started, 2 paused, 3 resumed, 4 and 8 stopped, 7 failed.
     * handleCommand maps rdst, rdps, rdrs, rdsp, rdcl and rdfd to these in that order, and local
     * button presses reuse the same values.
     */
    private final static int                    RECORDER_STATE_UI           = 3;
    /**
     * arg2 is a flash mode from 0 to 3; handleCommand rejects anything else before posting.
     */
    private final static int                    UPDATE_FLASH_RM_PANEL       = 4;
    /**
     * arg2 is the timer mode from 0 to 3, which is also its position in the timer panel.
     */
    private final static int                    UPDATE_TIMER_RM_PANEL       = 5;
    /**
     * arg2 is a seek-bar progress, the exposure minus the minimum exposure, not the exposure
     * itself.
     */
    private final static int                    UPDATE_EXPOSURE_VALUE       = 6;
    /**
     * arg2 is an index into cameraSettings.getIsoValues, used as slider progress or as the item to
     * highlight.
     */
    private final static int                    UPDATE_ISO_VALUE            = 7;
    /**
     * arg2 picks the indicator, 10 AE lock, 11 face detection, 12 GPS, and obj carries its Boolean
     * or Integer state.
     */
    private final static int                    TOGGLE_QUICK_SETTINGS       = 8;
    /**
     * arg2 is the inverted zoom progress, the maximum zoom minus the zoom value.
     */
    private final static int                    UPDATE_ZOOM_VALUE           = 9;
    /**
     * arg2 13 to 16 refresh a toggle row of the settings dialog; 17 to 25 first mark obj, the new
     * value string, in an open option list.
     */
    private final static int                    UPDATE_SETTING_OPTIONS      = 10;
    /**
     * arg2 1 shows the countdown area for a set timer; 9 puts the countdown text from obj into
     * shutterTimerText.
     */
    private final static int                    UPDATE_SHUTTER_STATES       = 12;
    /**
     * arg2 1 disables the shutter and shows the spinner; 5, 6, 7 and 8 come from the spdg, snpd,
     * spfd and spcl reports.
     */
    private final static int                    SHUTTER_STATE_UI            = 13;

    // Panels
    private final static int                    SP_MODE_NONE                = 0;
    /**
     * Values of currentPanel, set only by switchPanel. FLASH, TIMER, ISO, EXPOSURE and MORE are
     * second-row panels inside secondTopPanel below the top row; CONFIRM and SETTINGS are dialogs
     * inside dialogContainer; NONE means nothing is open.
     */
    private final static int                    SP_MODE_FLASH               = 1;
    private final static int                    SP_MODE_TIMER               = 2;
    private final static int                    SP_MODE_ISO                 = 3;
    private final static int                    SP_MODE_EXPOSURE            = 4;
    private final static int                    SP_MODE_MORE                = 5;
    private final static int                    SP_MODE_CONFIRM             = 6;
    private final static int                    SP_MODE_SETTINGS            = 7;

    /**
     * Set in onAttach and cleared in onDetach. keepScreenOn, setScreenBrightness and the
     * Bluetooth-off dialog check it for null and only log when it is missing.
     */
    private AppCompatActivity                    activity;
    /**
     * The same object as activity, seen through the controller interface; navigateBack on it
     * leaves this screen, and every use checks it for null.
     */
    BaseFragment.CameraPanelController          host;

    /**
     * Both listeners are added in registerListeners and removed and nulled by unregisterListeners
     * during release.
     */
    private MainActivity.BluetoothListener      bluetoothListener;
    private MainActivity.ActivityListener       activityListener;

    /**
     * Singleton used only by release, which disconnects when a link is still up.
     */
    private BluetoothManager                    bluetoothManager;
    /**
     * Bound to the main looper in onCreate; every view change requested from the command or stream
     * thread goes through it.
     */
    CameraShutterPanelFragment.ShutterHandler   shutterHandler;
    private CameraShutterPanelFragment.CommandThreadHandler commandThreadHandler;
    private CameraShutterPanelFragment.StreamHandler  streamHandler;
    /**
     * Receives raw Bluetooth bytes and queues outgoing commands. addPendingCommand's boolean
     * result reaches callers through sendRawCommand, and the shutter paths change the UI only when
     * it is true.
     */
    private CommandHandler                      commandClient;
    /**
     * Model of the remote camera, written from the main looper, the command thread and read on the
     * stream thread alike.
     */
    RemoteCamera                                cameraSettings;

    /**
     * Exactly one of the two players is built in onCreate, chosen by useNewApi.
     */
    private SoundPlayer                         soundPlayer;
    private ActionSoundPlayer                   actionSoundPlayer;

    private RelativeLayout                      shutterContainer;
    private RotatableImageView                  shutterBackgroundImage;
    /**
     * Shorter side of watcherContainer in pixels, set in SETUP_LAYOUT_UI. It sizes the dialogs and
     * option list and decides whether ISO uses the slider; until that message runs it stays 0.
     */
    private int                                 viewSize                    = 0;
    private FrameLayout                         watcherContainer;
    private SurfaceView                         previewSurface;
    /**
     * Last decoded frame. The webpToBitmap path hands it back in as its first argument on each
     * frame and stores the result, and a failed native decode sets it to null.
     */
    private Bitmap                              frameBitmap                 = null;

    private RecyclerView                        topControlRecycler;
    private CameraMenuAdapter                   topControlAdapter;
    /**
     * Rebuilt on each sync. The names flash, timer, exposure, iso and more drive the click switch,
     * so an item with any other name does nothing when tapped.
     */
    private List<CameraItemInfo>                topControlItems;
    private LinearLayout                        secondTopPanel;

    private RecyclerView                        flashRecycler;
    private CameraMenuAdapter                   flashAdapter;
    private List<CameraItemInfo>                flashItems;

    private RecyclerView                        timerRecycler;
    private CameraMenuAdapter                   timerAdapter;
    private List<CameraItemInfo>                timerItems;

    /**
     * Holds verticalSeekBar, shared by the exposure panel and the slider form of the ISO panel;
     * verticalSeekListener reads currentPanel to know which one it serves.
     */
    private LinearLayout                        seekBarPanel;
    private RotatableImageView                  resetButton;
    VerticalSeekBar                             verticalSeekBar;
    private SeekBar.OnSeekBarChangeListener     verticalSeekListener;
    CustomTextView                              seekBarValueText;

    private RecyclerView                        isoRecycler;
    private CameraMenuAdapter                   isoAdapter;
    private List<CameraItemInfo>                isoItems;
    /**
     * Set once the ISO buttons cannot fit across viewSize; from then on ISO opens the vertical
     * slider instead of isoRecycler. Nothing in this class sets it back to false.
     */
    private boolean                             isSliderIso                 = false;

    private RecyclerView                        moreRecycler;
    private CameraMenuAdapter                   moreAdapter;
    private List<CameraItemInfo>                moreItems;

    /**
     * Exposure slider shown over the preview while recording, opened from the video mode panel and
     * hidden by a preview tap or by the stop steps.
     */
    LinearLayout                                videoModeSeekBarPanel;
    private VerticalSeekBar                     videoModeExposureSeekBar;
    private SeekBar.OnSeekBarChangeListener     videoModeSeekListener;

    private RelativeLayout                      bottomControlPanel;
    private RotatableImageView                  settingsButton;
    RotatableImageView                          screenRotationButton;
    private ShutterButton                       shutterButton;
    private RotatableImageView                  shutterImage;
    private RotatableImageView                  screenRotationFixButton;
    RotatableImageView                          gridButton;

    /**
     * Indicators are added and removed at run time. bindViews empties it, and each update method
     * adds a view only when findViewById cannot find it there.
     */
    private LinearLayout                        statusIndicatorPanel;
    private RotatableImageView                  gpsIndicator;
    private RotatableImageView                  aeLockIndicator;
    private RotatableImageView                  faceDetectionIndicator;
    private RotatableImageView                  brightnessIndicator;
    private RotatableImageView                  micIndicator;

    private RelativeLayout                      rightControlPanel;
    private AppCompatSeekBar                    zoomSeekBar;
    /**
     * Vertical strip of video controls shown only while recording; the sync rebuild leaves it
     * invisible.
     */
    RecyclerView                                videoModeRecycler;
    private CameraMenuAdapter                   videoModeAdapter;
    private List<CameraItemInfo>                videoModeItems;

    private RotatableImageView                  recIndicator;
    private CustomTextView                      shutterTimerText;

    private RelativeLayout                      dialogContainer;
    RelativeLayout                              settingsDialog;
    RecyclerView                                settingOptionItemsRecycler;
    private OptionListAdapter                   settingOptionAdapter;
    /**
     * The camera's own value list behind the open option list; the option click sends an index
     * into this list, not into the shown rows.
     */
    private List<?>                             settingOptionElements;
    RecyclerView                                settingOptionsRecycler;
    private CameraSettingsAdapter               settingItemAdapter;
    /**
     * Rows of the settings dialog, rebuilt from cameraSettings on each sync; handleCommand finds
     * rows here by name to update their labels.
     */
    private List<CameraOption>                  settingItems;
    private LinearLayout                        confirmDialog;
    private AppCompatTextView                   confirmTitle;
    private AppCompatTextView                   confirmContent;
    /**
     * Its tag holds the Integer dialog type set by showConfirmDialog; type 1 makes OK leave the
     * screen.
     */
    Button                                      confirmOkButton;
    private Button                              confirmCancelButton;

    private ScrollView                          debugScrollView;
    private TextView                            debugInfoText;

    /**
     * One rotatable toast reused for every tip, so showTipMessage hides the previous message
     * before showing a new one.
     */
    private RotatableToast                      tipPopup;

    /**
     * Layout rotation in degrees. The paths shown keep it a multiple of 90, though
     * getShutterLockedDegree can also set it.
     */
    int                                         rotation                    = 90;
    /**
     * Written only through switchPanel, which reads the old value first to know what to hide and
     * which transition to run.
     */
    int                                         currentPanel                = SP_MODE_NONE;
    /**
     * Atomic because onPause and onResume write it on the main looper while updateFrameBitmap
     * reads it on the stream thread.
     */
    private AtomicBoolean                       paused                      = new AtomicBoolean(false);
    /**
     * False until SETUP_LAYOUT_UI has sized the dialogs; before that, orientation changes only
     * update rotation and post nothing, and the setup applies it.
     */
    private boolean                             layoutReady                 = false;
    /**
     * Remembers whether the video panel was open when a confirm dialog appeared, so closing the
     * dialog can bring it back while recording.
     */
    private boolean                             videoModeWasVisible         = false;
    /**
     * True from a timer start until a shutter reset; while set, taps on the preview do not request
     * autofocus.
     */
    boolean                                     countdownActive             = false;
    /**
     * Makes only the first frame after each sync post the enable message; the frame watchdog
     * clears it.
     */
    boolean                                     syncSent                    = false;
    /**
     * False for 3 s after each real frame, so a noframe packet cannot replace a live picture
     * during that time.
     */
    private boolean                             noFrameNoticeAllowed        = true;
    /**
     * While a countdown runs the grid is not drawn over the frames.
     */
    private boolean                             timerRunning                = false;
    /**
     * Cleared for 1 s after a record command is queued; onShutterButtonClick ignores taps while it
     * is false.
     */
    private boolean                             shutterEnabled              = true;
    /**
     * False from a video snapshot until a snpd report or the 2 s timeout, which keeps a second
     * snapshot from being sent.
     */
    boolean                                     snapDone                    = true;
    /**
     * When true, onOrientationChanged moves the layout with the device; a locked shutter degree
     * sets it false.
     */
    boolean                                     orientationAuto             = false;
    /**
     * Read from preferences in onAttach. True decodes with BitmapFactory and then turns and flips
     * with NativeImageUtils; false uses NativeImageUtils.webpToBitmap for all of it.
     */
    private boolean                             useNativeLibrary            = false;
    /**
     * Nothing assigns it after this initializer, so the ActionSoundPlayer branch is the one every
     * sound path takes.
     */
    private boolean                             useNewApi                   = true;

    /**
     * Commands go to commandThreadHandler and frames to streamHandler, each on its own HandlerThread.
     * Anything that touches views is posted to shutterHandler on the main looper.
     */
    private CommandHandler.CommandListener      commandListener = new CommandHandler.CommandListener() {

        // Only queues the command on the command thread; the checks and model changes happen later
        // in handleCommand, one command at a time.
        @Override
        public void onCommand(String command, int value) {

            // arg1 carries the value and obj the command name; CommandThreadHandler unpacks them in that
            // order.
            commandThreadHandler.sendMessage(commandThreadHandler.obtainMessage(MSG_HANDLE_COMMAND, value, -1, command));
        }

        // The buffer reference goes to the stream thread without a copy, with its byte count in
        // arg1.
        @Override
        public void onData(byte[] bytes, int size) {

            streamHandler.sendMessage(streamHandler.obtainMessage(MSG_DRAW_FRAME, size, -1, bytes));
        }

        // A finished transfer needs no action on this screen.
        @Override
        public void onFinish(byte[] bytes, boolean received) {
        }

        // A partial packet carries sync text, decoded with the default charset. applySyncData
        // updates the model, then UPDATE_STATE_UI with state 0 and true rebuilds the panels and
        // enables the controls on the main looper.
        @Override
        public void onPartial(byte[] bytes, int size) {

            Log.i(TAG, "Received a sync data: " + new String(bytes, 0, size));
            String rawData = new String(bytes, 0, size);
            cameraSettings.applySyncData(rawData);

            shutterHandler.sendMessage(shutterHandler.obtainMessage(UI_MSG_UPDATE_UI, UPDATE_STATE_UI, 0, true));
        }
    };

    // Closes an opened panel when the shutter area is touched
    private View.OnTouchListener                touchListener = new BaseFragment.TouchActionListener() {

        @Override
        public boolean handleTouch(View view, MotionEvent event) {

            // Only ACTION_UP closes the panel; every touch is consumed so it does nothing else.
            if (event.getAction() == MotionEvent.ACTION_UP && currentPanel != SP_MODE_NONE) {
                switchPanel(SP_MODE_NONE);
            }
            return true;
        }
    };

    // Restores the shutter if the remote device does not answer in time
    private Runnable                            restoreShutterRunnable      = new Runnable() {

        // Posted for 20 s when a snap starts. If no snap result removes it first, it re-enables
        // the shutter, stops the spinner, clears the countdown and sets camera state 2, the same
        // value the other shutter-reset paths store.
        @Override
        public void run() {
            CameraShutterPanelFragment.this.shutterButton.setEnabled(true);
            CameraShutterPanelFragment.this.shutterImage.setImageResource(R.drawable.sp_circle);
            CameraShutterPanelFragment.this.shutterImage.clearAnimation();
            CameraShutterPanelFragment.this.shutterTimerText.setText("");
            CameraShutterPanelFragment.this.shutterTimerText.setVisibility(View.INVISIBLE);
            CameraShutterPanelFragment.this.countdownActive = false;
            CameraShutterPanelFragment.this.cameraSettings.setCameraState(2);
            CameraShutterPanelFragment.this.timerRunning = false;
            CameraShutterPanelFragment.this.setControlsHidden(false);
        }
    };

    // region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The handlers and both HandlerThreads live as long as the fragment; release quits their
        // loopers from onDestroy and they are not started again.
        super.onCreate(savedInstanceState);

        bluetoothManager = BluetoothManager.getInstance();
        shutterHandler = new CameraShutterPanelFragment.ShutterHandler(Looper.getMainLooper());

        HandlerThread commandThread = new HandlerThread("ShutterHandlerThread");
        commandThread.start();
        commandThreadHandler = new CameraShutterPanelFragment.CommandThreadHandler(commandThread.getLooper());

        HandlerThread streamThread = new HandlerThread("StreamingHandlerThread");
        streamThread.start();
        streamHandler = new CameraShutterPanelFragment.StreamHandler(streamThread.getLooper());

        // commandListener already exists here because field initializers run before onCreate.
        commandClient = new CommandHandler(commandListener, 1, "CmdHandlerClientThread");

        // Created before onCreateView, which passes it to CameraSettingsAdapter in bindViews.
        cameraSettings = new RemoteCamera();

        // Exactly one of actionSoundPlayer and soundPlayer is created. releaseAudio and the play
        // paths branch on the same flag, so useNewApi must not change after this point.
        if (useNewApi) {
            actionSoundPlayer = new ActionSoundPlayer(1);
        }
        else {
            soundPlayer = new SoundPlayer(BtCamApp.getInstance().getApplicationContext());
        }
    }

    /**
     * Views are bound and listeners registered every time the view is created; registerListeners
     * adds a new Bluetooth and activity listener on each call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                  ViewGroup container,
                  Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_camera_shutter, container, false);

        setupView(view);

        return view;
    }

    @Override
    public void onResume() {

        // Clearing paused lets updateFrameBitmap draw frames again.
        this.paused.compareAndSet(true, false);
        super.onResume();

        // Also reapplies the stored brightness level, which onPause had handed back to the system.
        enterFullscreenMode();

        // The layout setup runs on a later pass of the main looper rather than inside onResume; it
        // reads watcherContainer's width and height, which stay 0 until the view has been laid
        // out.
        this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(UI_MSG_UPDATE_UI, SETUP_LAYOUT_UI, -1));

        notifyPanelResumed();
    }

    /**
     * Sets paused before anything else, so updateFrameBitmap on the stream thread stops drawing.
     * -1 takes the default branch of setScreenBrightness, which leaves brightness to the system
     * and keeps the stored level for onResume.
     * Pending commands and frames are dropped, but the threads keep running.
     */
    @Override
    public void onPause() {

        this.paused.compareAndSet(false, true);
        super.onPause();

        this.setScreenBrightness(-1);
        this.keepScreenOn(false);
        this.switchPanel(SP_MODE_NONE);

        commandThreadHandler.removeCallbacksAndMessages(null);
        streamHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs before onCreateView, so activity, host, the frame decoding choice and the first
     * rotation are ready when the views are bound.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Fixed for this attachment; updateFrameBitmap reads it on every frame.
        this.useNativeLibrary = BtCamApp.getPreferences().getBoolean("use_native_library", false);

        // The context must be an AppCompatActivity that also implements
        // CameraPanelController, or these casts throw ClassCastException.
        this.activity = (AppCompatActivity) context;
        this.host = (BaseFragment.CameraPanelController) this.activity;

        // A null context casts to null without an exception, so this check only covers that case.
        if (this.host != null) {

            // Rounds the device angle to a multiple of 90, moving up once the angle is 30 past the
            // lower one: 29 gives 0, 30 gives 90, 299 gives 270 and 300 gives 360, which the
            // modulo turns into 0.
            rotation = (this.host.getDeviceOrientation() + 60) / 90 * 90 % 360;

            // Fix rotation values
            rotation = Math.abs(rotation - 360);
            // Maps the rounded angle to layout rotation: 0 gives 270, 90 gives 180, 180 gives 90
            // and 270 gives 0. onOrientationChanged applies the same mapping to sensor angles.
            rotation = (rotation + 270) % 360;
        }
    }

    /**
     * After this, host and activity checks make later callbacks skip navigation, window flags and
     * dialogs.
     */
    @Override
    public void onDetach() {

        super.onDetach();

        this.host = null;
        this.activity = null;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    /**
     * release runs after super.onDestroy and still uses every view field set in bindViews, so
     * those must still hold their views here.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        release();
    }

    /**
     * Starts or stops a capture from the camera state and timer mode. States 7 and 8 are the
     * recording and paused values this class stores, so a click there stops recording; 0, 1, 3, 4
     * and 6 ignore the click, 3 being the running timer and 6 a snap under way. Each branch
     * changes the UI only when its command was queued.
     */
    @Override
    public void onShutterButtonClick() {

        if (!shutterEnabled) {
            return;
        }
        // Removes a pending long-press hide, so a quick tap leaves the controls visible.
        shutterHandler.removeMessages(UI_MSG_SHOW_SHUTTER_CONTROL);
        setControlsHidden(false);
        switchPanel(SP_MODE_NONE);

        int state = this.cameraSettings.getCameraState();
        if (state == 0 || state == 1 || state == 3 || state == 4 || state == 6) {
            return;
        }
        if (state == 7 || state == 8) {
            // The stop is shown at once; a later rdsp report from the remote device runs the same
            // RECORDER_STATE_UI 4 steps and the sound again.
            if (sendCommandString("rdsp")) {
                this.handleUiMessage(RECORDER_STATE_UI, 4, null);
                this.cameraSettings.setCameraState(2);
                if (this.useNewApi) {
                    playActionSound(2);
                }
                else {
                    playSound("file:///system/media/audio/ui/VideoStop.ogg");
                }
            }
            return;
        }

        // Timer mode 0 means no self-timer, so the capture starts now; modes 1 to 3 send tmst and
        // wait for the countdown reports.
        if (this.cameraSettings.getTimerMode() == 0) {

            if (this.cameraSettings.isInVideoMode()) {

                AnalyticsEvents.logButtonSelect("ss_record", "record");
                if (sendCommandString("rdst")) {
                    // Blocks a second tap for 1 s, so a double tap cannot start and then stop
                    // recording.
                    shutterEnabled = false;
                    shutterHandler.sendEmptyMessageDelayed(UI_MSG_ALLOW_SHUTTER, 1000L);

                    this.handleUiMessage(RECORDER_STATE_UI, 1, null);
                    this.cameraSettings.setCameraState(7);
                    if (this.useNewApi) {
                        playActionSound(1);
                    }
                    else {
                        playSound("file:///system/media/audio/ui/VideoRecord.ogg");
                    }
                }
            }
            else {

                AnalyticsEvents.logButtonSelect("ss_snap", "snap");
                if (sendCommandString("snap")) {

                    // SHUTTER_STATE_UI 1 disables the button, spins the shutter image and arms the
                    // 20 s restore runnable.
                    this.handleUiMessage(SHUTTER_STATE_UI, 1, null);
                    this.cameraSettings.setCameraState(6);
                }
            }
        }
        else if (sendCommandString("tmst")) {

            // Controls stay hidden until a shutter or recorder report resets them;
            // shutterTimerText shows the tmc countdown values as they arrive.
            setControlsHidden(true);
            this.timerRunning = true;
            this.shutterTimerText.setVisibility(View.VISIBLE);
            this.countdownActive = true;
            this.cameraSettings.setCameraState(3);
        }
    }

    /**
     * Long press in photo mode: pressing schedules the controls to hide after 1 s, releasing
     * removes that message and shows them again. Video mode and the states 0, 1, 3, 4, 6, 7 and 8
     * skip this.
     */
    @Override
    public void onShutterButtonFocus(boolean pressed) {

        switchPanel(SP_MODE_NONE);
        if (this.cameraSettings.isInVideoMode()) {
            return;
        }
        int state = this.cameraSettings.getCameraState();
        if (state != 0 && state != 1 && state != 3 && state != 4 && state != 6 && state != 7 && state != 8) {
            if (pressed) {
                this.shutterHandler.sendMessageDelayed(
                        this.shutterHandler.obtainMessage(UI_MSG_SHOW_SHUTTER_CONTROL, Boolean.valueOf(true)), 1000L);
            }
            else {
                this.shutterHandler.removeMessages(UI_MSG_SHOW_SHUTTER_CONTROL);
                setControlsHidden(false);
            }
        }
    }
    // endregion

    // region Initialization

    private void setupView(View view) {

        // Binding comes first because the listeners registered next use the bound views, such as
        // the option list in onShutterBack.
        bindViews(view);
        registerListeners();
    }

    /**
     * Fills the top and more panels with placeholder items and disables the main buttons until a
     * sync arrives; UPDATE_STATE_UI later rebuilds both lists and enables the buttons. It runs at
     * the end of bindViews, after every view it touches is bound.
     */
    private void setupPanels() {

        topControlItems.add(new CameraItemInfo("flash", R.drawable.ic_flash_auto, 1, 3, true, false));
        topControlItems.add(new CameraItemInfo("timer", R.drawable.ic_timer_off, 1, 3, true, false));
        topControlItems.add(new CameraItemInfo("exposure", R.drawable.ic_exposure, 1, 3, true, false));
        topControlItems.add(new CameraItemInfo("iso", R.drawable.ic_iso, 1, 3, true, false));
        topControlItems.add(new CameraItemInfo("more", R.drawable.ic_chevron, 1, 3, false, true));
        // The span count equals the item count, giving each item its own span.
        topControlRecycler.setLayoutManager(
                new StaggeredGridLayoutManager(topControlItems.size(), StaggeredGridLayoutManager.HORIZONTAL));
        topControlRecycler.setAdapter(topControlAdapter);

        moreItems.add(new CameraItemInfo("ae_lock", R.drawable.sp_ae_unlock, 1, 4, true, false));
        moreItems.add(new CameraItemInfo("face_detection", R.drawable.sp_face_detection_on, 1, 4, true, false));
        moreItems.add(new CameraItemInfo("brightness", R.drawable.sp_brightness_manual, 1, 4, true, true));
        moreRecycler.setLayoutManager(
                new StaggeredGridLayoutManager(moreItems.size(), StaggeredGridLayoutManager.HORIZONTAL));
        moreRecycler.setAdapter(moreAdapter);

        topControlRecycler.setVisibility(View.VISIBLE);
        zoomSeekBar.setVisibility(View.INVISIBLE);

        screenRotationButton.setEnabled(false);
        screenRotationFixButton.setEnabled(false);
        shutterButton.setEnabled(false);
        gridButton.setEnabled(false);
        settingsButton.setEnabled(false);
        // Not animated, so the rotation worked out in onAttach applies at once.
        applyRotation(false);
    }

    /**
     * Finds every view, builds the adapters and their click listeners, and ends with setupPanels.
     * Adapters are created before their recyclers are found and are attached only in setupPanels
     * or in the sync rebuild.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindViews(View view) {

        shutterContainer = view.findViewById(R.id.shutter_container);
        // A touch on the empty shutter area only closes an open panel and goes no further.
        shutterContainer.setOnTouchListener(this.touchListener);
        shutterBackgroundImage = view.findViewById(R.id.shutter_background_image);

        watcherContainer = view.findViewById(R.id.watcher_container);
        // Taps on the preview close the innermost open layer first; only with nothing open can a
        // tap request autofocus.
        watcherContainer.setOnTouchListener(new BaseFragment.TouchActionListener() {

            @Override
            public boolean handleTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    if (currentPanel == SP_MODE_SETTINGS
                            && settingOptionItemsRecycler.getVisibility() == View.VISIBLE) {
                        closeSettingOptions();
                        return true;
                    }
                    if (currentPanel != SP_MODE_NONE) {
                        switchPanel(SP_MODE_NONE);
                        return true;
                    }
                    // Tap to focus: not while a self-timer countdown runs.
                    if (!countdownActive) {
                        String focusMode = cameraSettings.getFocusMode();
                        if (!Strings.isNullOrEmpty(focusMode)) {
                            int mode = cameraSettings.getFocusModeIndex(focusMode);
                            // only these focus modes support a triggered autofocus
                            if (mode == 1 || mode == 3 || mode == 6) {
                                sendCommandString("afcs");
                                showToast(R.string.toast_focusing);
                            }
                        }
                    }
                    // Runs after a focus request as well, so one tap while recording both focuses
                    // and hides the exposure slider.
                    if (videoModeSeekBarPanel.getVisibility() == View.VISIBLE) {
                        videoModeSeekBarPanel.setVisibility(View.INVISIBLE);
                    }
                }
                return true;
            }
        });

        Context context = BtCamApp.getInstance().getApplicationContext();
        previewSurface = new SurfaceView(context);
        // Added at index 0, so it is drawn beneath the other children of watcherContainer and the
        // overlays stay on top of the frames.
        watcherContainer.addView(previewSurface, 0);

        topControlItems = new ArrayList<>();
        topControlAdapter = new CameraMenuAdapter(topControlItems);
        topControlAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            // isOpen combines the clicked view's selected state with secondTopPanel's visibility,
            // so tapping the item whose panel is open closes it.
            @Override
            public void onItemClick(List<CameraItemInfo> list, View view, int position) {

                // A position outside the current list is logged and ignored.
                if (CommonUtils.CollectionUtils.isEmpty(list) || !CommonUtils.CollectionUtils.isValidIndex(list, position)) {
                    Log.e(TAG, "Top control panel is out of bounds!");
                    return;
                }
                CameraItemInfo item = list.get(position);
                if (item == null) {
                    return;
                }

                // The panel of the selected item is already open
                boolean isOpen = view.isSelected()
                        && CameraShutterPanelFragment.this.secondTopPanel.getVisibility() == View.VISIBLE;
                int panel;

                switch (item.name) {
                    case "flash":

                        AnalyticsEvents.logButtonSelect("ss_flash", "flash");
                        switchPanel(isOpen ? SP_MODE_NONE : SP_MODE_FLASH);
                        return;
                    case "timer":

                        AnalyticsEvents.logButtonSelect("ss_timer", "timer");
                        panel = isOpen ? SP_MODE_NONE : SP_MODE_TIMER;
                        break;
                    case "exposure":

                        AnalyticsEvents.logButtonSelect("ss_exposure", "exposure");

                        if (!isOpen) {

                            int max = CameraShutterPanelFragment.this.cameraSettings.getMaxExposure();
                            int min = CameraShutterPanelFragment.this.cameraSettings.getMinExposure();
                            int val = CameraShutterPanelFragment.this.cameraSettings.getExposureValue();
                            // Percent of the maximum, truncated: value 6 with max 12 gives 50 and
                            // the label +50, value -6 gives -50, which carries its own sign, and 0
                            // gives a bare 0.
                            int exposurePercent = (int) ((float) val / max * 100.0F);
                            String sign = exposurePercent > 0 ? "+" : "";

                            // The listener is detached while the bar is set, because setProgress
                            // calls onProgressChanged, which would rewrite the exposure in
                            // cameraSettings and the pending command.
                            CameraShutterPanelFragment.this.verticalSeekBar.setOnSeekBarChangeListener(null);
                            // The bar runs from 0 to max - min, so progress is the exposure minus
                            // min: min -12, max 12 and value 6 give max 24 and progress 18.
                            CameraShutterPanelFragment.this.verticalSeekBar.setMax(max - min);
                            CameraShutterPanelFragment.this.verticalSeekBar.setProgress(val - min);
                            CameraShutterPanelFragment.this.verticalSeekBar.setOnSeekBarChangeListener(
                                    CameraShutterPanelFragment.this.verticalSeekListener);
                            CameraShutterPanelFragment.this.seekBarValueText.setText(sign + exposurePercent);
                        }

                        panel = isOpen ? SP_MODE_NONE : SP_MODE_EXPOSURE;
                        break;
                    case "iso":

                        AnalyticsEvents.logButtonSelect("ss_iso", "iso");

                        if (!isOpen) {

                            // In slider mode the bar indexes getIsoValues from 0 to size - 1 and
                            // starts on the current ISO; an ISO not in the list leaves the
                            // progress where it was.
                            if (CameraShutterPanelFragment.this.isSliderIso) {
                                List<String> isoValues = CameraShutterPanelFragment.this.cameraSettings.getIsoValues();

                                if (!CommonUtils.CollectionUtils.isEmpty(isoValues)) {

                                    CameraShutterPanelFragment.this.verticalSeekBar.setOnSeekBarChangeListener(null);
                                    CameraShutterPanelFragment.this.verticalSeekBar.setMax(isoValues.size() - 1);

                                    String currentIso = CameraShutterPanelFragment.this.cameraSettings.getIsoValue();

                                    if (!Strings.isNullOrEmpty(currentIso) && isoValues.contains(currentIso)) {

                                        CameraShutterPanelFragment.this.verticalSeekBar.setProgress(
                                                isoValues.indexOf(currentIso));
                                        CameraShutterPanelFragment.this.seekBarValueText
                                                .setText(stripIsoPrefix(currentIso));
                                    }
                                    else {
                                        Log.e(TAG, "invalid ISO value: " + currentIso);
                                    }
                                }
                                else {
                                    Log.e(TAG, "Error getting ISO values");
                                }

                                CameraShutterPanelFragment.this.verticalSeekBar.setOnSeekBarChangeListener(
                                        CameraShutterPanelFragment.this.verticalSeekListener);
                            }
                            else {
                                // Button mode leaves the bar without a listener, so any change to
                                // it sends nothing.
                                CameraShutterPanelFragment.this.verticalSeekBar.setOnSeekBarChangeListener(null);
                            }
                        }

                        panel = isOpen ? SP_MODE_NONE : SP_MODE_ISO;
                        break;
                    case "more":

                        AnalyticsEvents.logButtonSelect("ss_more", "more");
                        panel = isOpen ? SP_MODE_NONE : SP_MODE_MORE;
                        break;
                    default:
                        return;
                }

                switchPanel(panel);
            }
        });
        topControlRecycler = view.findViewById(R.id.first_top_rm_camera_control_panel);
        topControlRecycler.setHasFixedSize(true);

        secondTopPanel = view.findViewById(R.id.second_top_rm_camera_control_panel);
        secondTopPanel.setOnTouchListener(this.touchListener);

        flashItems = new ArrayList<>();
        flashAdapter = new CameraMenuAdapter(flashItems);
        // Maps the item's name back to a flash value, stores it, updates the icons and sends flh
        // with the value as its fourth byte. The item names come from toFlashName during the sync
        // rebuild, so toFlashValue reverses them.
        flashAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> list, View view, int position) {

                if (CommonUtils.CollectionUtils.isEmpty(list) || !CommonUtils.CollectionUtils.isValidIndex(list, position)) {
                    Log.e(TAG, "Flash panel is out of bounds!");
                    return;
                }
                CameraItemInfo item = list.get(position);
                int flashMode = CameraShutterPanelFragment.this.cameraSettings.toFlashValue(item.name);
                CameraShutterPanelFragment.this.cameraSettings.setFlashMode(flashMode);

                updateFlashIcon(flashMode);

                sendRawCommand(appendCommandByte("flh".getBytes(), (byte) flashMode));
            }
        });
        flashRecycler = view.findViewById(R.id.rm_camera_flash_panel);
        flashRecycler.setHasFixedSize(true);

        timerItems = new ArrayList<>();
        timerAdapter = new CameraMenuAdapter(timerItems);
        // The timer items are built in order 0 to 3, so the clicked position is the timer mode
        // itself and goes out as the tmr byte.
        timerAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> list, View view, int position) {

                if (CommonUtils.CollectionUtils.isEmpty(list) || !CommonUtils.CollectionUtils.isValidIndex(list, position)) {
                    Log.e(TAG, "Timer panel is out of bounds!");
                    return;
                }
                CameraShutterPanelFragment.this.cameraSettings.setTimerMode(position);

                updateTimerIcon(position);

                sendRawCommand(appendCommandByte("tmr".getBytes(), (byte) position));
            }
        });
        timerRecycler = view.findViewById(R.id.rm_camera_timer_panel);
        timerRecycler.setHasFixedSize(true);

        seekBarPanel = view.findViewById(R.id.rm_camera_seek_bar_panel);
        verticalSeekBar = view.findViewById(R.id.rm_vertical_seek_bar);
        seekBarValueText = view.findViewById(R.id.rm_vertical_seek_bar_value_text);
        // One listener for both vertical-bar panels; currentPanel picks the ISO or exposure
        // branch, and any other panel builds nothing.
        verticalSeekListener = new SeekBar.OnSeekBarChangeListener() {

            // Holds the command built by the last progress change; onStopTrackingTouch sends it,
            // so a drag sends one command for where the finger lifts.
            private byte[] command;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                switch (CameraShutterPanelFragment.this.currentPanel) {

                    case SP_MODE_ISO:
                        List<String> isoValues = CameraShutterPanelFragment.this.cameraSettings.getIsoValues();

                        if (CommonUtils.CollectionUtils.isEmpty(isoValues)) {
                            Log.e(TAG, "Error getting ISO values");
                            return;
                        }
                        // The bar max is isoValues.size() - 1, so progress indexes the list directly.
                        String value = isoValues.get(progress);

                        if (Strings.isNullOrEmpty(value)) {
                            Log.e(TAG, "Error get an ISO value form index: " + progress);
                            return;
                        }
                        CameraShutterPanelFragment.this.cameraSettings.setIsoValue(value);
                        CameraShutterPanelFragment.this.seekBarValueText.setText(stripIsoPrefix(value));

                        // The byte carries the ISO index; a cast to byte wraps indexes above 127
                        // to negative values.
                        command = appendCommandByte("iso".getBytes(), (byte) progress);
                        break;
                    case SP_MODE_EXPOSURE:
                        int max = CameraShutterPanelFragment.this.cameraSettings.getMaxExposure();
                        // Progress back to exposure: min -12 and progress 18 give 6. The command
                        // still carries the progress, the same offset form that handleCommand
                        // decodes for an incoming exp.
                        int val = CameraShutterPanelFragment.this.cameraSettings.getMinExposure() + progress;
                        CameraShutterPanelFragment.this.cameraSettings.setExposureValue(val);
                        int exposurePercent = (int) ((float) val / max * 100.0F);
                        String sign = exposurePercent > 0 ? "+" : "";
                        CameraShutterPanelFragment.this.seekBarValueText.setText(sign + exposurePercent);

                        command = appendCommandByte("exp".getBytes(), (byte) progress);
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendRawCommand(command);
            }
        };

        // setProgress with the listener attached updates the model and the label through
        // onProgressChanged; the command is sent here directly because no touch tracking ends to
        // send it.
        resetButton = view.findViewById(R.id.button_rm_reset_value);
        resetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                switch (CameraShutterPanelFragment.this.currentPanel) {

                    case SP_MODE_EXPOSURE:
                        // Exposure value 0
                        int progress = -CameraShutterPanelFragment.this.cameraSettings.getMinExposure();
                        // With min -12 the bar moves to 12, which onProgressChanged turns back
                        // into exposure 0.
                        CameraShutterPanelFragment.this.verticalSeekBar.setProgress(progress);
                        sendRawCommand(appendCommandByte("exp".getBytes(), (byte) progress));
                        break;
                    case SP_MODE_ISO:
                        // Button-mode ISO has no reset; in slider mode the bar goes to index 0,
                        // the first ISO in the camera's list.
                        if (CameraShutterPanelFragment.this.isSliderIso) {
                            CameraShutterPanelFragment.this.verticalSeekBar.setProgress(0);
                            sendRawCommand(appendCommandByte("iso".getBytes(), (byte) 0));
                        }
                        break;
                }
            }
        });

        isoItems = new ArrayList<>();
        isoAdapter = new CameraMenuAdapter(isoItems);
        // Indexes getIsoValues rather than the clicked list, relying on the sync rebuild having
        // added the ISO items in the same order.
        isoAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> list, View view, int position) {

                List<String> values = CameraShutterPanelFragment.this.cameraSettings.getIsoValues();

                if (CommonUtils.CollectionUtils.isEmpty(values) ||
                        !CommonUtils.CollectionUtils.isValidIndex(values, position)) {
                    Log.e(TAG, "Iso panel is out of bounds!");
                    return;
                }
                String value = values.get(position);

                if (!Strings.isNullOrEmpty(value)) {

                    selectItem(CameraShutterPanelFragment.this.isoRecycler, position);
                    CameraShutterPanelFragment.this.cameraSettings.setIsoValue(value);

                    // indexOf returns the first match, which equals position unless the same
                    // string appears earlier in the list.
                    int index = values.indexOf(value);
                    sendRawCommand(appendCommandByte("iso".getBytes(), (byte) index));
                }
            }
        });
        isoRecycler = view.findViewById(R.id.rm_camera_iso_panel);
        isoRecycler.setHasFixedSize(true);

        moreItems = new ArrayList<>();
        moreAdapter = new CameraMenuAdapter(moreItems);
        // Each toggle flips the model, updates its indicator and more-panel icon, and sends a 0 or
        // 1 byte; an unsupported feature is ignored. The refresh at the end shows the changed
        // icons.
        moreAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> list, View view, int position) {

                if (CommonUtils.CollectionUtils.isEmpty(list) || !CommonUtils.CollectionUtils.isValidIndex(list, position)) {
                    Log.e(TAG, "More panel is out of bounds!");
                    return;
                }
                CameraItemInfo item = list.get(position);
                if (item == null) {
                    return;
                }

                boolean enabled;

                switch (item.name) {
                    case "ae_lock":

                        AnalyticsEvents.logButtonSelect("ss_ae_lock", "ae_lock");
                        if (CameraShutterPanelFragment.this.cameraSettings.isAutoExposureLockSupported()) {

                            enabled = !CameraShutterPanelFragment.this.cameraSettings.isAeLock();
                            CameraShutterPanelFragment.this.cameraSettings.setAutoExposureLock(enabled);

                            setAeLockIndicator(enabled);

                            sendRawCommand(appendCommandByte("ael".getBytes(), (byte) (enabled ? 1 : 0)));
                        }
                        break;
                    case "face_detection":

                        AnalyticsEvents.logButtonSelect("ss_location", "location");
                        if (CameraShutterPanelFragment.this.cameraSettings.isFaceDetectionSupported()) {

                            enabled = !CameraShutterPanelFragment.this.cameraSettings.isFaceDetection();
                            CameraShutterPanelFragment.this.cameraSettings.setFaceDetection(enabled);

                            setFaceDetectionIndicator(enabled);

                            sendRawCommand(appendCommandByte("fcd".getBytes(), (byte) (enabled ? 1 : 0)));
                        }
                        break;
                    case "brightness":

                        AnalyticsEvents.logButtonSelect("ss_birghtness", "brightness");
                        // Cycles 0 -> 1 -> 2 -> 3 -> 0. See
                        // setScreenBrightness for the levels.
                        int value = (CameraShutterPanelFragment.this.cameraSettings.getScreenBrightness() + 1) % 4;

                        setScreenBrightness(value);
                        break;
                }

                CameraShutterPanelFragment.this.moreAdapter.notifyDataSetChanged();
            }
        });
        moreRecycler = view.findViewById(R.id.rm_camera_more_control_panel);
        moreRecycler.setHasFixedSize(true);

        videoModeSeekBarPanel = view.findViewById(R.id.rm_video_mode_seek_bar_panel);
        // Same offset encoding as the exposure branch of verticalSeekListener, but the value
        // appears as a 500 ms tip over the preview instead of in a label.
        videoModeSeekListener = new SeekBar.OnSeekBarChangeListener() {

            private byte[] command;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int max = CameraShutterPanelFragment.this.cameraSettings.getMaxExposure();
                int value = CameraShutterPanelFragment.this.cameraSettings.getMinExposure() + progress;
                CameraShutterPanelFragment.this.cameraSettings.setExposureValue(value);

                int exposure = (int) ((float) value / max * 100.0F);
                String sign = exposure > 0 ? "+" : "";
                CameraShutterPanelFragment.this.showTipMessage(sign + exposure, 500);

                command = appendCommandByte("exp".getBytes(), (byte) progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendRawCommand(command);
            }
        };
        videoModeExposureSeekBar = view.findViewById(R.id.rm_video_mode_exposure_seek_bar);

        bottomControlPanel = view.findViewById(R.id.bottom_rm_camera_control_panel);
        bottomControlPanel.setOnTouchListener(this.touchListener);
        screenRotationButton = view.findViewById(R.id.screen_rotation);
        screenRotationButton.setOnClickListener(new BaseFragment.ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {

                // During recording (states 7 and 8) this button pauses or resumes instead of
                // locking the rotation; RECORDER_STATE_UI swaps its icon to match.
                switch (cameraSettings.getCameraState()) {
                    case 7:
                        AnalyticsEvents.logButtonSelect("ss_video_pause", "video_pause");
                        if (sendCommandString("rdps")) {
                            handleUiMessage(RECORDER_STATE_UI, 2, null);
                            cameraSettings.setCameraState(8);
                        }
                        break;
                    case 8:
                        AnalyticsEvents.logButtonSelect("ss_video_resume", "video_resume");
                        if (sendCommandString("rdrs")) {
                            handleUiMessage(RECORDER_STATE_UI, 3, null);
                            cameraSettings.setCameraState(7);
                        }
                        break;
                    default:
                        // Locks the layout at the current rotation, or unlocks it (-1).
                        AnalyticsEvents.logButtonSelect("ss_screen_rotation", "screen_rotation");
                        // Unlocking sets orientationAuto so the sensor moves the layout again.
                        // Locking stores the current rotation, which SETUP_LAYOUT_UI and each
                        // enable reuse.
                        if (cameraSettings.hasShutterLockedDegree()) {
                            orientationAuto = true;
                            cameraSettings.setShutterLockedDegree(-1);
                            screenRotationButton.setImageResource(R.drawable.ic_screen_rotation);
                        }
                        else {
                            orientationAuto = false;
                            screenRotationButton.setImageResource(R.drawable.ic_screen_lock_rotation);
                            cameraSettings.setShutterLockedDegree(rotation);
                        }
                        break;
                }
            }
        });
        screenRotationFixButton = view.findViewById(R.id.screen_rotation_fix);
        screenRotationFixButton.setOnClickListener(new BaseFragment.ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {

                int cameraState = cameraSettings.getCameraState();
                if (cameraState == 7 || cameraState == 8) {
                    // While recording, this is the video snapshot button; snapDone blocks repeats
                    // until UI_MSG_ALLOW_SNAP 2 s later.
                    if (snapDone) {
                        AnalyticsEvents.logButtonSelect("ss_video_snapshot", "video_snapshot");
                        if (sendCommandString("snap")) {
                            snapDone = false;
                            // The 2 s timeout reopens snapshots even when no snpd report arrives.
                            shutterHandler.sendEmptyMessageDelayed(UI_MSG_ALLOW_SNAP, 2000L);
                        }
                    }
                }
                else {
                    // Turns the drawn frames a further 90 degrees (see getSensorOrientation).
                    AnalyticsEvents.logButtonSelect("ss_screen_rotation_fix", "screen_rotation_fix");
                    cameraSettings.setShutterScreenOffset((cameraSettings.getShutterScreenOffset() + 90) % 360);
                }
            }
        });
        shutterButton = view.findViewById(R.id.button_rm_shutter);
        shutterButton.setOnShutterButtonListener(this);
        // The image that indicates the current state of the shutter
        shutterImage = view.findViewById(R.id.image_rm_shutter);
        gridButton = view.findViewById(R.id.shutter_screen_grip);
        // The grid itself is drawn per frame in updateFrameBitmap; this only flips the stored flag
        // and the icon.
        gridButton.setOnClickListener(new BaseFragment.ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {

                AnalyticsEvents.logButtonSelect("cs_grid", "video_grid");
                boolean shown = cameraSettings.isShutterScreenGrid();
                cameraSettings.setShutterScreenGrid(!shown);
                gridButton.setImageResource(!shown ? R.drawable.ic_grid_on : R.drawable.ic_grid_off);
            }
        });
        settingsButton = view.findViewById(R.id.rm_camera_settings);
        settingsButton.setOnClickListener(new BaseFragment.ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {

                int cameraState = cameraSettings.getCameraState();

                // While recording (7, 8 paused), the settings button toggles the video-mode panel
                // instead of the settings dialog.
                if (cameraSettings.isInVideoMode() && cameraState == 7 || cameraState == 8) {
                    // Toggles the video mode panel while recording
                    if (videoModeRecycler.getVisibility() == View.VISIBLE) {
                        videoModeRecycler.setVisibility(View.INVISIBLE);
                        videoModeSeekBarPanel.setVisibility(View.INVISIBLE);
                    }
                    else {
                        AnalyticsEvents.logButtonSelect("ss_video_settings", "video_settings");
                        showVideoModePanel();
                    }
                }
                else {
                    // Scrolls the settings rows back to the top each time the dialog is toggled.
                    settingOptionsRecycler.scrollToPosition(0);
                    if (settingsDialog.getVisibility() == View.VISIBLE) {
                        switchPanel(SP_MODE_NONE);
                    }
                    else {
                        AnalyticsEvents.logButtonSelect("ss_camera_settings", "camera_settings");
                        switchPanel(SP_MODE_SETTINGS);
                    }
                }
            }
        });

        statusIndicatorPanel = view.findViewById(R.id.rm_camera_status_indicator);
        gpsIndicator = view.findViewById(R.id.rm_gps_indicator);
        aeLockIndicator = view.findViewById(R.id.rm_ae_lock_indicator);
        faceDetectionIndicator = view.findViewById(R.id.rm_face_detection_indicator);
        brightnessIndicator = view.findViewById(R.id.shutter_screen_brightness_indicator);
        micIndicator = view.findViewById(R.id.rm_mic_indicator);

        // The status indicators are added dynamically
        statusIndicatorPanel.removeAllViews();

        rightControlPanel = view.findViewById(R.id.rm_right_camera_control_panel);
        zoomSeekBar = view.findViewById(R.id.rm_zoom_seek_bar);

        videoModeItems = new ArrayList<>();
        videoModeAdapter = new CameraMenuAdapter(videoModeItems);
        // Flash toggles only between 0 and 1, the two modes the video panel offers; from any other
        // mode the tap changes nothing. Brightness cycles as in the more panel, and the exposure
        // item opens or closes the exposure slider below.
        videoModeAdapter.setListener(new CameraMenuAdapter.OnCameraMenuItemClickListener() {

            @Override
            public void onItemClick(List<CameraItemInfo> list, View v, int position) {

                if (CommonUtils.CollectionUtils.isEmpty(list) || !CommonUtils.CollectionUtils.isValidIndex(list, position)) {
                    Log.e(TAG, "Video mode control panel is out of bounds!");
                    return;
                }
                CameraItemInfo item = list.get(position);
                if (item == null) {
                    return;
                }

                switch (item.name) {
                    case "flash":

                        AnalyticsEvents.logButtonSelect("ss_flash", "flash");

                        int value;
                        // Off goes to torch and torch to off; auto and on give -1 and leave the
                        // flash as it is.
                        switch (CameraShutterPanelFragment.this.cameraSettings.getFlashMode()) {
                            case 0:
                                value = 1;
                                break;
                            case 1:
                                value = 0;
                                break;
                            default:
                                value = -1;
                                break;
                        }
                        if (value != -1) {
                            CameraShutterPanelFragment.this.cameraSettings.setFlashMode(value);

                            updateFlashIcon(value);

                            sendRawCommand(appendCommandByte("flh".getBytes(), (byte) value));
                        }
                        return;
                    case "ae_lock":

                        AnalyticsEvents.logButtonSelect("ss_ae_lock", "ae_lock");
                        if (CameraShutterPanelFragment.this.cameraSettings.isAutoExposureLockSupported()) {
                            boolean enabled = !CameraShutterPanelFragment.this.cameraSettings.isAeLock();
                            CameraShutterPanelFragment.this.cameraSettings.setAutoExposureLock(enabled);

                            setAeLockIndicator(enabled);

                            sendRawCommand(appendCommandByte("ael".getBytes(), enabled ? (byte) 1 : (byte) 0));
                            return;
                        }
                        break;
                    case "exposure":
                        break;
                    case "brightness":

                        AnalyticsEvents.logButtonSelect("ss_brightness", "brightness");
                        int brightness = (CameraShutterPanelFragment.this.cameraSettings.getScreenBrightness() + 1) % 4;

                        setScreenBrightness(brightness);
                        return;
                    default:
                        return;
                }

                if (CameraShutterPanelFragment.this.videoModeSeekBarPanel.getVisibility() == View.VISIBLE) {
                    CameraShutterPanelFragment.this.videoModeSeekBarPanel.setVisibility(View.INVISIBLE);
                }
                else {
                    AnalyticsEvents.logButtonSelect("ss_exposure", "exposure");

                    // Same min and max mapping as the top-panel exposure slider, with the listener
                    // detached while the bar is set so the setup sends nothing.
                    int max = CameraShutterPanelFragment.this.cameraSettings.getMaxExposure();
                    int min = CameraShutterPanelFragment.this.cameraSettings.getMinExposure();
                    int val = CameraShutterPanelFragment.this.cameraSettings.getExposureValue();

                    CameraShutterPanelFragment.this.videoModeExposureSeekBar.setOnSeekBarChangeListener(null);
                    CameraShutterPanelFragment.this.videoModeExposureSeekBar.setMax(max - min);
                    CameraShutterPanelFragment.this.videoModeExposureSeekBar.setProgress(val - min);
                    CameraShutterPanelFragment.this.videoModeExposureSeekBar.setOnSeekBarChangeListener(
                            CameraShutterPanelFragment.this.videoModeSeekListener);
                    CameraShutterPanelFragment.this.videoModeSeekBarPanel.setVisibility(View.VISIBLE);
                }
            }
        });
        videoModeRecycler = view.findViewById(R.id.rm_video_mode_control_panel);
        videoModeRecycler.setHasFixedSize(true);
        int dividerPadding = context.getResources().getDimensionPixelSize(R.dimen.divider_padding);
        // Dividers between the video items, with none after the last one.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                context, LinearLayoutManager.HORIZONTAL, R.drawable.bg_grey_divider);
        itemDecoration.setPadding(dividerPadding);
        itemDecoration.setShowLastDivider(false);
        videoModeRecycler.addItemDecoration(itemDecoration);

        recIndicator = view.findViewById(R.id.rm_rec_indicator);
        shutterTimerText = view.findViewById(R.id.rm_shutter_timer);

        dialogContainer = view.findViewById(R.id.rm_camera_dialog_container);
        // Touches around the dialogs stop here instead of reaching the preview below.
        dialogContainer.setOnTouchListener(new BaseFragment.TouchActionListener() {

            @Override
            public boolean handleTouch(View v, MotionEvent event) {
                return true;
            }
        });

        settingsDialog = view.findViewById(R.id.rm_camera_settings_dialog);
        settingsDialog.setOnTouchListener(new BaseFragment.TouchActionListener() {

            @Override
            public boolean handleTouch(View v, MotionEvent event) {

                // A touch on the dialog closes an open option list and goes no further.
                if (settingOptionItemsRecycler.getVisibility() == View.VISIBLE) {
                    closeSettingOptions();
                }
                return true;
            }
        });
        settingOptionAdapter = new OptionListAdapter();
        // Applies a value picked from an open option list. CameraOption.getCurrentId identifies
        // the settings row whose list is open, stored when that row was clicked.
        settingOptionAdapter.setListener(new OptionListAdapter.SimpleOptionClickListener() {

            @Override
            public void onItemClick(List<ValueEntry> optionList, View view, int position) {

                if (CommonUtils.CollectionUtils.isEmpty(optionList)
                        || !CommonUtils.CollectionUtils.isValidIndex(optionList, position)) {
                    Log.e(TAG, "Settings option item is out of bounds!");
                    return;
                }
                CameraOption target = CameraShutterPanelFragment.this.settingItemAdapter
                        .getOption(CameraOption.getCurrentId());
                ValueEntry item = CameraShutterPanelFragment.this.settingOptionAdapter.getItem(position);

                if (target == null || item == null) {
                    Log.e(TAG, "Settings option or item is null");
                    return;
                }
                String[] codes = null;
                CameraParameters.CameraSize size;

                // Sizes carry a CameraSize in item.type and the other settings a string in
                // item.key; codes holds the new row label and the three-letter command name.
                switch (item.name) {
                    case "camera_picture_size":
                        size = item.type;
                        CameraShutterPanelFragment.this.cameraSettings.setPictureSize(size.width, size.height);
                        codes = new String[]{size.toString(), "psv"};
                        break;
                    case "camera_video_size":
                        size = item.type;
                        CameraShutterPanelFragment.this.cameraSettings.setVideoSize(size.width, size.height);
                        codes = new String[]{size.toString(), "vsv"};
                        break;
                    case "camera_video_fps":
                        CameraShutterPanelFragment.this.cameraSettings.setVideoFps(item.key);
                        codes = new String[]{item.key, "fps"};
                        break;
                    case "camera_video_bitrate":
                        CameraShutterPanelFragment.this.cameraSettings.setVideoBitrate(item.key);
                        codes = new String[]{item.key, "vbr"};
                        break;
                    case "camera_audio_source":
                        CameraShutterPanelFragment.this.cameraSettings.setAudioSource(item.key);
                        codes = new String[]{item.key, "ads"};
                        break;
                    case "camera_focus_mode":
                        CameraShutterPanelFragment.this.cameraSettings.setFocusMode(item.key);
                        codes = new String[]{item.key, "fcs"};
                        break;
                    case "camera_white_balance":
                        CameraShutterPanelFragment.this.cameraSettings.setWhiteBalance(item.key);
                        codes = new String[]{item.key, "wbv"};
                        break;
                    case "camera_scene_mode":
                        CameraShutterPanelFragment.this.cameraSettings.setSceneMode(item.key);
                        codes = new String[]{item.key, "smv"};
                        break;
                    case "camera_color_effect":
                        CameraShutterPanelFragment.this.cameraSettings.setColorEffect(item.key);
                        codes = new String[]{item.key, "cev"};
                        break;
                }
                if (codes != null) {

                    // The row label shows the new value once closeSettingOptions refreshes the
                    // settings adapter.
                    target.value = codes[0];
                    // The byte sent is the entry's index in the camera's own list; rows skip
                    // duplicates, so the row itself may come earlier.
                    sendRawCommand(appendCommandByte(codes[1].getBytes(),
                            (byte) settingOptionElements.indexOf(item.type != null ? item.type : item.key)));
                }
                closeSettingOptions();
            }
        });
        settingOptionItemsRecycler = view.findViewById(R.id.rm_camera_settings_option_items);
        settingOptionItemsRecycler.setLayoutManager(
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        settingOptionItemsRecycler.setAdapter(settingOptionAdapter);
        settingOptionItemsRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);

        settingItems = new ArrayList<>();
        settingItemAdapter = new CameraSettingsAdapter(this.cameraSettings, settingItems);
        // Toggle rows flip their flag and send at once; list rows open the option list with the
        // current value marked. The option list is hidden first, so another row's list never stays
        // on screen.
        settingItemAdapter.setListener(new CameraSettingsAdapter.SettingClickListener() {

            @Override
            public void onItemClick(List<CameraOption> list, View v, int position) {

                if (CommonUtils.CollectionUtils.isEmpty(list) || !CommonUtils.CollectionUtils.isValidIndex(list, position)) {
                    Log.e(TAG, "Settings option is out of bounds!");
                    return;
                }
                CameraShutterPanelFragment.this.settingOptionItemsRecycler.setVisibility(View.INVISIBLE);
                CameraOption target = CameraShutterPanelFragment.this.settingItemAdapter.getOption(position);

                if (target == null) {
                    Log.e(TAG, "Settings option is null");
                    return;
                }
                // Captured before anything changes, so showSettingOptions can mark the value that
                // was current.
                String current = target.value;
                List<?> valueList = null;
                boolean enabled;

                switch (target.name) {
                    case "camera_record_audio":

                        AnalyticsEvents.logOptionSelect("ss_record_audio", "record_audio");
                        enabled = !CameraShutterPanelFragment.this.cameraSettings.isRecordAudio();
                        CameraShutterPanelFragment.this.cameraSettings.setRecordAudio(enabled);

                        updateMicIndicator();

                        sendRawCommand(appendCommandByte("rad".getBytes(), enabled ? (byte) 1 : (byte) 0));
                        break;
                    case "camera_video_stabilization":

                        AnalyticsEvents.logOptionSelect("ss_video_stabilization", "video_stabilization");
                        enabled = !CameraShutterPanelFragment.this.cameraSettings.isVideoStabilized();
                        CameraShutterPanelFragment.this.cameraSettings.setVideoStabilized(enabled);

                        sendRawCommand(appendCommandByte("vds".getBytes(), enabled ? (byte) 1 : (byte) 0));
                        break;
                    case "camera_focus_before_snap":

                        AnalyticsEvents.logOptionSelect("ss_focus_before_snap", "focus_before_snap");
                        enabled = !CameraShutterPanelFragment.this.cameraSettings.isFocusBeforeSnap();
                        CameraShutterPanelFragment.this.cameraSettings.setFocusBeforeSnap(enabled);

                        sendRawCommand(appendCommandByte("dsf".getBytes(), enabled ? (byte) 1 : (byte) 0));
                        break;
                    case "camera_save_as_flipped":

                        AnalyticsEvents.logOptionSelect("ss_save_as_flipped", "save_as_flipped");
                        enabled = !CameraShutterPanelFragment.this.cameraSettings.isSaveAsFlipped();
                        CameraShutterPanelFragment.this.cameraSettings.setSaveAsFlipped(enabled);

                        sendRawCommand(appendCommandByte("saf".getBytes(), enabled ? (byte) 1 : (byte) 0));
                        break;
                    case "camera_picture_size":

                        AnalyticsEvents.logOptionSelect("ss_picture_size", "picture_size");
                        valueList = CameraShutterPanelFragment.this.cameraSettings.getPictureSizes();
                        break;
                    case "camera_video_size":

                        AnalyticsEvents.logOptionSelect("ss_video_size", "video_size");
                        valueList = CameraShutterPanelFragment.this.cameraSettings.getVideoSizes();
                        break;
                    case "camera_video_fps":

                        AnalyticsEvents.logOptionSelect("ss_video_fps", "video_fps");
                        valueList = CameraShutterPanelFragment.this.cameraSettings.getVideoFpsValues();
                        break;
                    case "camera_video_bitrate":

                        AnalyticsEvents.logOptionSelect("ss_video_bitrate", "video_bitrate");
                        valueList = CameraShutterPanelFragment.this.cameraSettings.getVideoBitrates();
                        break;
                    case "camera_audio_source":

                        AnalyticsEvents.logOptionSelect("ss_audio_source", "audio_source");
                        valueList = CameraShutterPanelFragment.this.cameraSettings.getAudioSources();
                        break;
                    case "camera_white_balance":

                        AnalyticsEvents.logOptionSelect("ss_white_balance", "white_balance");
                        valueList = CameraShutterPanelFragment.this.cameraSettings.getWhiteBalances();
                        break;
                    case "camera_focus_mode":

                        AnalyticsEvents.logOptionSelect("ss_focus_mode", "focus_mode");
                        valueList = CameraShutterPanelFragment.this.cameraSettings.getFocusModeList();
                        break;
                    case "camera_scene_mode":

                        AnalyticsEvents.logOptionSelect("ss_scene_mode", "scene_mode");
                        valueList = CameraShutterPanelFragment.this.cameraSettings.getSceneModes();
                        break;
                    case "camera_color_effect":

                        AnalyticsEvents.logOptionSelect("ss_color_effect", "color_effect");
                        valueList = CameraShutterPanelFragment.this.cameraSettings.getColorEffects();
                        break;
                }
                // Marks this row as current for the option click, which reads it back through
                // CameraOption.getCurrentId; closeSettingOptions clears it with
                // CameraOption.reset.
                if (target.rowType == 1) {
                    target.setCurrent(position, target.name);
                }
                CameraShutterPanelFragment.this.settingItemAdapter.notifyDataSetChanged();
                if (valueList != null) {
                    CameraShutterPanelFragment.this.showSettingOptions(valueList, target.name, current);
                }
            }
        });
        settingOptionsRecycler = view.findViewById(R.id.rm_camera_settings_options);
        settingOptionsRecycler.setLayoutManager(new LinearLayoutManager(context));

        confirmDialog = view.findViewById(R.id.rm_camera_confirm_dialog);
        confirmTitle = view.findViewById(R.id.rm_confirm_dialog_title);
        confirmContent = view.findViewById(R.id.rm_confirm_dialog_content);
        confirmOkButton = view.findViewById(R.id.rm_confirm_dialog_ok_button);
        confirmOkButton.setOnClickListener(new BaseFragment.ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {

                // The tag is the Integer set by showConfirmDialog; type 1 is the quit prompt that
                // onShutterBack posts.
                if ((Integer) confirmOkButton.getTag() == 1 && CameraShutterPanelFragment.this.host != null) {
                    // Leave the shutter panel
                    CameraShutterPanelFragment.this.host.navigateBack(true, false, -1);
                }
                switchPanel(SP_MODE_NONE);
            }
        });
        confirmCancelButton = view.findViewById(R.id.rm_confirm_dialog_cancel_button);
        confirmCancelButton.setOnClickListener(new BaseFragment.ThrottledClickListener() {

            @Override
            public void onThrottledClick(View view) {

                switchPanel(SP_MODE_NONE);
            }
        });

        debugScrollView = view.findViewById(R.id.shutter_debug_info_scrollbar);
        debugInfoText = view.findViewById(R.id.shutter_debug_info);
        // Built with activity, which onAttach has set before onCreateView runs.
        tipPopup = new RotatableToast(this.activity);
        setupPanels();
    }

    /**
     * Adds this screen's listeners to MainActivity's static lists; when either add fails and a
     * host exists, the screen leaves at once through navigateBack.
     */
    private void registerListeners() {

        this.bluetoothListener = new MainActivity.BluetoothListener() {

            @Override
            public void onDataReceived(byte[] bytes) {

                // Raw bytes go straight to commandClient, which was built with commandListener in
                // onCreate.
                CameraShutterPanelFragment.this.commandClient.onReceive(bytes);
            }

            @Override
            public void onDisconnected() {

                if (CameraShutterPanelFragment.this.host != null) {

                    CameraShutterPanelFragment.this.host.navigateBack(true, false, -1);
                }
            }

            @Override
            public void onAdapterDisabled() {

                if (CameraShutterPanelFragment.this.activity != null) {

                    Bundle args = new Bundle();
                    args.putInt("type", 2);
                    args.putInt("title", R.string.dialog_title_warning);
                    args.putInt("message", R.string.dialog_msg_bt_disabled);
                    args.putInt("extra", -1);
                    DialogFactory dialog = new DialogFactory();
                    dialog.setArguments(args);
                    dialog.showReplacingPrevious(CameraShutterPanelFragment.this.activity.getSupportFragmentManager());
                }
                else {
                    Log.e(TAG, "onBluetoothTurnedOff(): Activity is null");
                }
            }
        };
        if (!MainActivity.addBluetoothListener(this.bluetoothListener) && this.host != null) {

            this.host.navigateBack(true, false, -1);
        }

        this.activityListener = new MainActivity.ActivityListener() {

            @Override
            public void onShutterBack() {

                // A back press closes the innermost layer: an open option list, then any panel,
                // and only with nothing open does it ask to quit.
                if (CameraShutterPanelFragment.this.currentPanel == SP_MODE_SETTINGS
                        && CameraShutterPanelFragment.this.settingOptionItemsRecycler.getVisibility() == View.VISIBLE) {

                    closeSettingOptions();
                }
                else if (CameraShutterPanelFragment.this.currentPanel != SP_MODE_NONE) {

                    switchPanel(SP_MODE_NONE);
                }
                else {

                    // The Integer 1 becomes the dialog type, so OK on this dialog navigates back.
                    shutterHandler.sendMessage(shutterHandler.obtainMessage(UI_MSG_CONFIRM_DIALOG,
                            R.string.dialog_title_quit,
                            R.string.dialog_msg_shutter_quit,
                            Integer.valueOf(1)));
                }
            }

            @Override
            public void onOrientationChanged(int orientation) {

                // Ignored while the rotation is locked or while the sensor reports no angle.
                if (CameraShutterPanelFragment.this.orientationAuto && orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {

                    // This is the same mapping as in onAttach. A sensor angle of 0 becomes 270
                    // and 90 becomes 180.
                    orientation = (Math.abs(orientation - 360) + 270) % 360;

                    // Example: rotation 270 and sensor 100 map to 170, which is 100 away, so the
                    // layout moves. The wrap keeps the distance at most 180, so 350 against 10
                    // counts as 20.
                    int diff = Math.abs(orientation - CameraShutterPanelFragment.this.rotation);
                    diff = diff > 180 ? 360 - diff : diff;

                    // Only more than 60 away counts, so small tilts around the current side leave
                    // the layout alone. The angle then rounds to the nearest multiple of 90: 170
                    // gives 180, and 320 gives 360, which wraps to 0.
                    if (diff > 60) {

                        orientation = (orientation + 45) / 90 * 90 % 360;
                        if (orientation != CameraShutterPanelFragment.this.rotation) {

                            CameraShutterPanelFragment.this.rotation = orientation;

                            // Before the layout setup the new rotation is only stored;
                            // SETUP_LAYOUT_UI applies it later.
                            if (CameraShutterPanelFragment.this.layoutReady) {

                                // Drops an already queued rotation so only the latest one runs;
                                // the animation flag is false while paused.
                                shutterHandler.removeMessages(UI_MSG_APPLY_ROTATION);
                                shutterHandler.sendMessage(shutterHandler.obtainMessage(
                                        UI_MSG_APPLY_ROTATION,
                                        Boolean.valueOf(!CameraShutterPanelFragment.this.paused.get())));
                            }
                        }
                    }
                }
            }
        };
        if (!MainActivity.addActivityListener(this.activityListener) && this.host != null) {

            this.host.navigateBack(true, false, -1);
        }
    }
    // endregion

    // region Helper methods

    @SuppressLint("ClickableViewAccessibility")
    private void release() {

        // Listeners go first, so no new Bluetooth bytes reach commandClient while its queue is
        // being finished.
        unregisterListeners();
        commandClient.finishQueue();
        // Leaving this screen ends the Bluetooth link if it is still up.
        if (bluetoothManager.isConnected()) {
            bluetoothManager.disconnect();
        }
        commandThreadHandler.removeCallbacksAndMessages(null);
        // quit discards pending messages and ends each HandlerThread; nothing restarts them, so
        // this fragment instance cannot handle commands or frames after onDestroy.
        commandThreadHandler.getLooper().quit();
        streamHandler.removeCallbacksAndMessages(null);
        streamHandler.getLooper().quit();
        shutterHandler.removeCallbacksAndMessages(null);
        releaseAudio();
        topControlAdapter.setListener(null);
        flashAdapter.setListener(null);
        timerAdapter.setListener(null);
        isoAdapter.setListener(null);
        moreAdapter.setListener(null);
        settingOptionAdapter.setListener(null);
        settingItemAdapter.setListener(null);
        verticalSeekBar.setOnSeekBarChangeListener(null);
        verticalSeekListener = null;
        shutterContainer.setOnTouchListener(null);
        secondTopPanel.setOnTouchListener(null);
        watcherContainer.setOnTouchListener(null);
        settingsDialog.setOnTouchListener(null);
        resetButton.setOnClickListener(null);
        shutterButton.setOnShutterButtonListener(null);
        bottomControlPanel.setOnTouchListener(null);
        settingsButton.setOnClickListener(null);
        confirmOkButton.setOnClickListener(null);
        confirmCancelButton.setOnClickListener(null);
        screenRotationButton.setOnClickListener(null);
        screenRotationFixButton.setOnClickListener(null);
        gridButton.setOnClickListener(null);
        zoomSeekBar.setOnSeekBarChangeListener(null);
        CommonUtils.fixInputMethodManagerLeak(getContext());
    }

    private void enterFullscreenMode() {

        this.keepScreenOn(true);
        // Reapplies the stored brightness, which onPause handed back to the system with -1.
        this.setScreenBrightness(this.cameraSettings.getScreenBrightness());

        if (this.host != null) {

            this.host.setFullscreenMode(true);
            this.host.lockOrientation(true);
        }
    }

    private void notifyPanelResumed() {

        if (this.host != null) {
            this.host.setPanelVisible(true);
        }
    }

    /**
     * Each listener is removed once and then nulled, so a second call does nothing.
     */
    private void unregisterListeners() {

        if (this.bluetoothListener != null) {
            MainActivity.removeBluetoothListener(this.bluetoothListener);
            this.bluetoothListener = null;
        }
        if (this.activityListener != null) {
            MainActivity.removeActivityListener(this.activityListener);
            this.activityListener = null;
        }
    }

    /**
     * Hides the option list, clears the current CameraOption, and refreshes the settings rows.
     */
    final void closeSettingOptions() {

        this.settingOptionItemsRecycler.setVisibility(View.INVISIBLE);
        CameraOption.reset();

        this.settingItemAdapter.notifyDataSetChanged();
    }

    /**
     * Branches on useNewApi like onCreate did, since only that player exists.
     */
    private void releaseAudio() {

        if (this.useNewApi) {
            actionSoundPlayer.release();
        }
        else {
            soundPlayer.release();
        }
    }

    /**
     * The old-API player is reset and given a new file URI for each sound.
     */
    private void playSound(String uri) {

        this.soundPlayer.reset();
        this.soundPlayer.setDataSource(uri);
        this.soundPlayer.play();
    }

    private void playActionSound(int action) {

        this.actionSoundPlayer.play(action);
    }

    /**
     * Builds one ValueEntry per distinct value, marks the one equal to currentLabel, sizes the
     * list, and scrolls to the marked row. Sizes are labelled by CameraSize.toString and other
     * values by toString. An empty or null list returns before settingOptionElements changes.
     */
    private void showSettingOptions(List<?> elements, String elementId, String currentLabel) {

        if (CommonUtils.CollectionUtils.isEmpty(elements)) {
            return;
        }
        this.settingOptionElements = elements;
        List<ValueEntry> pairs = new ArrayList<>();
        int index = 0;

        for (int i = 0; i < elements.size(); i++) {

            CameraParameters.CameraSize size = null;

            if (elementId.equals("camera_picture_size")
                    || elementId.equals("camera_video_size")) {

                size = (CameraParameters.CameraSize) elements.get(i);
            }
            String val = (size != null) ? size.toString() : elements.get(i).toString();

            boolean selected = false;
            if (!Strings.isNullOrEmpty(currentLabel) && val.equals(currentLabel)) {
                // Mark the current option
                index = i;
                selected = true;
            }
            ValueEntry pair = new ValueEntry(elementId, val, size, selected);
            // Duplicates are judged by ValueEntry.equals; a repeated value keeps its first row,
            // and when it is the current value index moves to that row.
            if (!pairs.contains(pair)) {
                pairs.add(pair);
            }
            else if (!Strings.isNullOrEmpty(currentLabel) && val.equals(currentLabel)) {
                index = pairs.indexOf(pair);
            }
        }

        ViewGroup.LayoutParams layoutParams = this.settingOptionItemsRecycler.getLayoutParams();
        // More than four rows get a fixed height of half of viewSize, 540 px for a 1080 px view;
        // shorter lists wrap their content.
        layoutParams.height = pairs.size() > 4 ? (int) (this.viewSize * 0.5) :
                ViewGroup.LayoutParams.WRAP_CONTENT;
        this.settingOptionItemsRecycler.setLayoutParams(layoutParams);

        // Update the list first then scroll to the current option
        this.settingOptionAdapter.setItems(pairs);
        this.settingOptionAdapter.notifyDataSetChanged();

        this.settingOptionItemsRecycler.scrollToPosition(index);
        this.settingOptionItemsRecycler.setVisibility(View.VISIBLE);
    }

    /**
     * Checks the entry whose key equals value and unchecks the rest; the redraw and scroll happen
     * only when a key matched.
     */
    private void selectOptionValue(String value) {

        int count = this.settingOptionAdapter.getItemCount();
        int index = -1;
        for (int i = 0; i < count; i++) {

            ValueEntry entry = this.settingOptionAdapter.getItem(i);
            if (entry.key.equals(value)) {
                entry.checked = true;
                index = i;
            }
            else {
                entry.checked = false;
            }
        }
        if (index != -1) {
            this.settingOptionAdapter.notifyDataSetChanged();
            this.settingOptionItemsRecycler.scrollToPosition(index);
        }
    }

    /**
     * Turns every rotatable widget to rotation; dialogContainer and debugScrollView turn at once
     * with setRotation. Adapters get the angle for holders bound later, and rotateHolders turns
     * the holders on screen now.
     */
    void applyRotation(boolean animated) {

        this.recIndicator.rotateTo(this.rotation, animated);
        this.seekBarValueText.rotateTo(this.rotation, animated);
        this.resetButton.rotateTo(this.rotation, animated);
        this.shutterImage.rotateTo(this.rotation, animated);
        this.shutterButton.rotateTo(this.rotation, animated);
        this.shutterBackgroundImage.rotateTo(this.rotation, animated);
        this.screenRotationButton.rotateTo(this.rotation, animated);
        this.screenRotationFixButton.rotateTo(this.rotation, animated);
        this.settingsButton.rotateTo(this.rotation, animated);
        this.gridButton.rotateTo(this.rotation, animated);
        this.shutterTimerText.rotateTo(this.rotation, animated);
        this.gpsIndicator.rotateTo(this.rotation, animated);
        this.aeLockIndicator.rotateTo(this.rotation, animated);
        this.faceDetectionIndicator.rotateTo(this.rotation, animated);
        this.brightnessIndicator.rotateTo(this.rotation, animated);
        this.micIndicator.rotateTo(this.rotation, animated);

        this.dialogContainer.setRotation(this.rotation);
        this.debugScrollView.setRotation(this.rotation);

        this.topControlAdapter.setIconRotation(this.rotation);
        rotateHolders(this.topControlRecycler, this.topControlItems, animated);
        this.flashAdapter.setIconRotation(this.rotation);
        rotateHolders(this.flashRecycler, this.flashItems, animated);
        this.timerAdapter.setIconRotation(this.rotation);
        rotateHolders(this.timerRecycler, this.timerItems, animated);
        this.isoAdapter.setIconRotation(this.rotation);
        rotateHolders(this.isoRecycler, this.isoItems, animated);
        this.moreAdapter.setIconRotation(this.rotation);
        rotateHolders(this.moreRecycler, this.moreItems, animated);
        this.videoModeAdapter.setIconRotation(this.rotation);
        rotateHolders(this.videoModeRecycler, this.videoModeItems, animated);

        // A hidden tip gets its angle when showTipMessage next shows it.
        if (this.tipPopup.isShowing()) {
            this.tipPopup.setOrientation(this.rotation);
        }
    }

    /**
     * Hides the previous panel and shows the new one, with transitions only between the top row
     * and a second-row panel. FLASH to TIMER swaps the recycler inside secondTopPanel with no
     * transition; NONE to TIMER runs type 1 on the top row and secondTopPanel, and TIMER to NONE
     * type 2. With the current panel as target, hiding is skipped but the show steps still run.
     */
    void switchPanel(int panel) {

        // Whether the target panel is not one of the second top panels
        boolean topPanel = (panel == SP_MODE_NONE || panel == SP_MODE_CONFIRM || panel == SP_MODE_SETTINGS);
        int previousPanel = this.currentPanel;
        if (previousPanel != panel) {

            switch (previousPanel) {
                case SP_MODE_FLASH:
                    this.flashRecycler.setVisibility(View.GONE);
                    if (topPanel) {
                        runTransition(this.topControlRecycler, 2);
                        runTransition(this.secondTopPanel, 2);
                    }
                    // secondTopPanel is hidden even between two second-row panels; the show steps
                    // below make it visible again.
                    this.secondTopPanel.setVisibility(View.INVISIBLE);
                    break;
                case SP_MODE_TIMER:
                    this.timerRecycler.setVisibility(View.GONE);
                    if (topPanel) {
                        runTransition(this.topControlRecycler, 2);
                        runTransition(this.secondTopPanel, 2);
                    }
                    this.secondTopPanel.setVisibility(View.INVISIBLE);
                    break;
                case SP_MODE_ISO:
                    if (this.isSliderIso) {
                        this.seekBarPanel.setVisibility(View.GONE);
                    }
                    else {
                        this.isoRecycler.setVisibility(View.GONE);
                    }
                    if (topPanel) {
                        runTransition(this.topControlRecycler, 2);
                        runTransition(this.secondTopPanel, 2);
                    }
                    this.secondTopPanel.setVisibility(View.INVISIBLE);
                    break;
                case SP_MODE_EXPOSURE:
                    this.seekBarPanel.setVisibility(View.GONE);
                    if (topPanel) {
                        runTransition(this.topControlRecycler, 2);
                        runTransition(this.secondTopPanel, 2);
                    }
                    this.secondTopPanel.setVisibility(View.INVISIBLE);
                    break;
                case SP_MODE_MORE:
                    this.moreRecycler.setVisibility(View.GONE);
                    if (topPanel) {
                        runTransition(this.topControlRecycler, 2);
                        runTransition(this.secondTopPanel, 2);
                    }
                    this.secondTopPanel.setVisibility(View.INVISIBLE);
                    break;
                case SP_MODE_CONFIRM:
                    this.confirmDialog.setVisibility(View.INVISIBLE);
                    this.dialogContainer.setVisibility(View.INVISIBLE);
                    // Leaving the confirm dialog restores the video panel only if it was open when
                    // the dialog appeared and the camera is still in state 7 or 8.
                    int cameraState = this.cameraSettings.getCameraState();
                    if (this.videoModeWasVisible && (cameraState == 7 || cameraState == 8)) {
                        showVideoModePanel();
                    }
                    this.videoModeWasVisible = false;
                    break;
                case SP_MODE_SETTINGS:
                    this.settingsDialog.setVisibility(View.INVISIBLE);
                    this.dialogContainer.setVisibility(View.INVISIBLE);
                    closeSettingOptions();
                    break;
            }
        }

        // Whether the old panel was outside the second row, which decides whether the opening
        // transition runs.
        boolean fromTopPanel = (previousPanel == SP_MODE_NONE ||
                previousPanel == SP_MODE_CONFIRM ||
                previousPanel == SP_MODE_SETTINGS);
        List<CameraItemInfo> topItems = this.topControlAdapter.getItems();

        switch (panel) {

            // Closing clears the top-row highlight so no item stays selected.
            case SP_MODE_NONE:
                selectItem(this.topControlRecycler, -1);
                this.currentPanel = panel;
                return;
            case SP_MODE_FLASH:
                for (int i = 0; i < topItems.size(); i++) {

                    if (topItems.get(i).name.equals("flash")) {
                        selectItem(this.topControlRecycler, i);
                        break;
                    }
                }
                this.flashRecycler.setVisibility(View.VISIBLE);
                if (fromTopPanel) {
                    runTransition(this.topControlRecycler, 1);
                    runTransition(this.secondTopPanel, 1);
                }
                break;
            case SP_MODE_TIMER:
                for (int i = 0; i < topItems.size(); i++) {

                    if (topItems.get(i).name.equals("timer")) {
                        selectItem(this.topControlRecycler, i);
                        break;
                    }
                }
                this.timerRecycler.setVisibility(View.VISIBLE);
                if (fromTopPanel) {
                    runTransition(this.topControlRecycler, 1);
                    runTransition(this.secondTopPanel, 1);
                }
                break;
            case SP_MODE_ISO:
                for (int i = 0; i < topItems.size(); i++) {

                    if (topItems.get(i).name.equals("iso")) {
                        selectItem(this.topControlRecycler, i);
                        break;
                    }
                }
                if (this.isSliderIso) {
                    this.seekBarPanel.setVisibility(View.VISIBLE);
                }
                else {
                    this.isoRecycler.setVisibility(View.VISIBLE);
                }
                if (fromTopPanel) {
                    runTransition(this.topControlRecycler, 1);
                    runTransition(this.secondTopPanel, 1);
                }
                break;
            case SP_MODE_EXPOSURE:
                for (int i = 0; i < topItems.size(); i++) {

                    if (topItems.get(i).name.equals("exposure")) {
                        selectItem(this.topControlRecycler, i);
                        break;
                    }
                }
                this.seekBarPanel.setVisibility(View.VISIBLE);
                if (fromTopPanel) {
                    runTransition(this.topControlRecycler, 1);
                    runTransition(this.secondTopPanel, 1);
                }
                break;
            case SP_MODE_MORE:
                for (int i = 0; i < topItems.size(); i++) {

                    if (topItems.get(i).name.equals("more")) {
                        selectItem(this.topControlRecycler, i);
                        break;
                    }
                }
                this.moreRecycler.setVisibility(View.VISIBLE);
                if (fromTopPanel) {
                    runTransition(this.topControlRecycler, 1);
                    runTransition(this.secondTopPanel, 1);
                }
                break;
            case SP_MODE_CONFIRM:
                // The video panel is hidden behind the dialog and remembered for the close steps
                // above.
                this.videoModeWasVisible = (this.videoModeRecycler.getVisibility() == View.VISIBLE);
                if (this.videoModeWasVisible) {
                    this.videoModeRecycler.setVisibility(View.INVISIBLE);
                }
                this.confirmDialog.setVisibility(View.VISIBLE);
                this.dialogContainer.setVisibility(View.VISIBLE);
                this.dialogContainer.startAnimation(createFadeInAnimation(this.dialogContainer));
                selectItem(this.topControlRecycler, -1);
                this.currentPanel = panel;
                return;
            case SP_MODE_SETTINGS:
                this.settingsDialog.setVisibility(View.VISIBLE);
                this.dialogContainer.setVisibility(View.VISIBLE);
                this.dialogContainer.startAnimation(createFadeInAnimation(this.dialogContainer));
                selectItem(this.topControlRecycler, -1);
                this.currentPanel = panel;
                return;
            // Any other panel code only changes currentPanel.
            default:
                this.currentPanel = panel;
                return;
        }
        // Reached only by the five second-row panels.
        this.secondTopPanel.setVisibility(View.VISIBLE);
        this.currentPanel = panel;
    }

    /**
     * Moves the highlight in a CameraMenuAdapter recycler: clears the holder at the old selected
     * position, sets the one at position, and stores position in the adapter. Only holders bound
     * now change on screen; -1 or any index outside the list clears the highlight. Other adapters
     * and empty lists are ignored.
     */
    void selectItem(RecyclerView recycler, int position) {

        RecyclerView.Adapter adapter = recycler.getAdapter();

        if (adapter instanceof CameraMenuAdapter) {
            CameraMenuAdapter cameraMenuAdapter = (CameraMenuAdapter) adapter;
            int current = cameraMenuAdapter.getSelectedPosition();

            List<CameraItemInfo> items = cameraMenuAdapter.getItems();
            if (!CommonUtils.CollectionUtils.isEmpty(items)) {

                if (CommonUtils.CollectionUtils.isValidIndex(items, current)) {
                    // Deselect the current selected item if exists
                    RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(current);
                    if (vh instanceof CameraMenuAdapter.CameraMenuViewHolder) {
                        ((CameraMenuAdapter.CameraMenuViewHolder) vh).setSelected(false);
                    }
                }
                if (CommonUtils.CollectionUtils.isValidIndex(items, position)) {

                    RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(position);
                    if (vh instanceof CameraMenuAdapter.CameraMenuViewHolder) {
                        ((CameraMenuAdapter.CameraMenuViewHolder) vh).setSelected(true);
                    }
                }
                cameraMenuAdapter.setSelectedPosition(position);
            }
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for items without a bound holder, so only
     * items on screen turn here.
     */
    private void rotateHolders(RecyclerView recycler, List<CameraItemInfo> items, boolean animated) {

        if (CommonUtils.CollectionUtils.isEmpty(items) || recycler == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {

            RecyclerView.ViewHolder vh = recycler.findViewHolderForAdapterPosition(i);
            if (vh instanceof CameraMenuAdapter.CameraMenuViewHolder) {

                ((CameraMenuAdapter.CameraMenuViewHolder) vh).animateRotation(animated);
            }
        }
    }

    /**
     * Hiding also closes any open panel first; showing leaves the panels as they are.
     */
    void setControlsHidden(boolean hidden) {

        int visibility = View.VISIBLE;

        if (hidden) {
            this.switchPanel(SP_MODE_NONE);
            visibility = View.INVISIBLE;
        }
        this.bottomControlPanel.setVisibility(visibility);
        this.topControlRecycler.setVisibility(visibility);
        this.statusIndicatorPanel.setVisibility(visibility);
        this.rightControlPanel.setVisibility(visibility);
    }

    /**
     * The last item named paramName gets the icon; the adapter redraws in every case, even with no
     * match.
     */
    private void updateTopItem(String paramName, int iconId) {

        List<CameraItemInfo> items = topControlAdapter.getItems();
        if (CommonUtils.CollectionUtils.isEmpty(items)) {
            return;
        }
        CameraItemInfo matchingItem = null;
        for (CameraItemInfo item : items) {

            if (item.name.equals(paramName)) {
                matchingItem = item;
            }
        }
        if (matchingItem != null) {
            matchingItem.resourceId = iconId;
        }

        topControlAdapter.notifyDataSetChanged();
    }

    /**
     * Same lookup as updateTopItem, on the more panel.
     */
    private void updateMoreItem(String paramName, int iconId) {

        List<CameraItemInfo> items = moreAdapter.getItems();
        if (CommonUtils.CollectionUtils.isEmpty(items)) {
            return;
        }
        CameraItemInfo matchingItem = null;
        for (CameraItemInfo item : items) {

            if (item.name.equals(paramName)) {
                matchingItem = item;
            }
        }
        if (matchingItem != null) {
            matchingItem.resourceId = iconId;
        }

        moreAdapter.notifyDataSetChanged();
    }

    /**
     * Same lookup as updateTopItem, on the video mode strip, which uses the small icons.
     */
    private void updateVideoModeItem(String paramName, int iconId) {

        List<CameraItemInfo> items = videoModeAdapter.getItems();
        if (CommonUtils.CollectionUtils.isEmpty(items)) {
            return;
        }
        CameraItemInfo matchingItem = null;
        for (CameraItemInfo item : items) {

            if (item.name.equals(paramName)) {
                matchingItem = item;
            }
        }
        if (matchingItem != null) {
            matchingItem.resourceId = iconId;
        }

        videoModeAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first row with this name, or null when the rows are empty or none match;
     * handleCommand then skips the label update.
     */
    private CameraOption findSettingItem(String itemId) {

        if (!CommonUtils.CollectionUtils.isEmpty(this.settingItems)) {

            for (CameraOption item : this.settingItems) {

                if (item.name.equals(itemId)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Fades the strip in and makes it visible; the stop steps of RECORDER_STATE_UI and the
     * settings button hide it again.
     */
    final void showVideoModePanel() {

        this.videoModeRecycler.startAnimation(createFadeInAnimation(this.dialogContainer));
        this.videoModeRecycler.setVisibility(View.VISIBLE);
    }

    private void hideTip() {

        this.tipPopup.hide();
    }

    void showTipMessage(String message, int timeout) {

        this.hideTip();

        this.tipPopup.setTimeout(timeout);
        this.tipPopup.setOrientation(this.rotation);
        this.tipPopup.setMessage(message);
        this.tipPopup.show();
    }

    /**
     * Without an activity nothing changes and the call only logs.
     */
    private void keepScreenOn(boolean keep) {

        if (this.activity != null) {
            if (keep) {
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            else {
                this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        else {
            Log.e(TAG, "keepScreenOn(): Activity is null");
        }
    }

    /**
     * The mic icon follows the record-audio flag, and the indicator sits in the status panel only
     * in video mode. The findViewById check avoids a second addView, which Android rejects for a
     * view that already has a parent.
     */
    void updateMicIndicator() {

        int iconId = this.cameraSettings.isRecordAudio() ?
                R.drawable.sp_mic : R.drawable.sp_mic_off;
        this.micIndicator.setImageResource(iconId);

        if (this.cameraSettings.isInVideoMode()) {

            if (this.statusIndicatorPanel.findViewById(R.id.rm_mic_indicator) == null) {

                this.statusIndicatorPanel.addView(this.micIndicator);
            }
        }
        else {

            this.statusIndicatorPanel.removeView(this.micIndicator);
        }
    }

    /**
     * Maps gps state 1, 2 and 3 to unavailable, GPS and network icons; any other value removes the
     * indicator. Every icon but the GPS one blinks, and a blink already running is not restarted.
     */
    private void updateGpsIndicator(int state) {

        int iconId;

        switch (state) {
            case 1:
                iconId = R.drawable.sp_gps_unavailable;
                break;
            case 2:
                iconId = R.drawable.sp_gps_available;
                break;
            case 3:
                iconId = R.drawable.sp_network_location_available;
                break;
            default:
                iconId = -1;
                break;
        }

        if (iconId != -1) {
            this.gpsIndicator.setImageResource(iconId);
            if (this.statusIndicatorPanel.findViewById(R.id.rm_gps_indicator) == null) {
                this.statusIndicatorPanel.addView(this.gpsIndicator);
            }
            if (iconId == R.drawable.sp_gps_available) {
                this.gpsIndicator.clearAnimation();
            }
            else if (this.gpsIndicator.getAnimation() == null) {
                // Do not start the animation multiple times
                this.gpsIndicator.startAnimation(createBlinkAnimation(1.0F, 0.0F, 750L));
            }
        }
        else {
            this.gpsIndicator.clearAnimation();
            this.statusIndicatorPanel.removeView(this.gpsIndicator);
        }
    }

    /**
     * Flash value 0 off, 1 torch, 2 auto, 3 on, by the icons chosen here; other values change
     * nothing. The large icon goes to the top row and the small one to the video strip, and the
     * flash item named by toFlashName is highlighted.
     */
    void updateFlashIcon(int value) {

        int iconId;
        int smallIconId;

        switch (value) {
            case 0:
                iconId = R.drawable.ic_flash_off;
                smallIconId = R.drawable.sp_flash_off;
                break;
            case 1:
                iconId = R.drawable.ic_flash_torch;
                smallIconId = R.drawable.sp_flash_torch;
                break;
            case 2:
                iconId = R.drawable.ic_flash_auto;
                smallIconId = R.drawable.sp_flash_auto;
                break;
            case 3:
                iconId = R.drawable.ic_flash_on;
                smallIconId = R.drawable.sp_flash_on;
                break;
            default:
                iconId = -1;
                smallIconId = -1;
                break;
        }

        if (iconId != -1) {

            String flashMode = this.cameraSettings.toFlashName(value);
            int validPosition = -1;
            // Items exist only for modes the camera listed, so the search may find none and leave
            // the highlight as it was.
            for (int i = 0; i < this.flashItems.size(); i++) {

                if (flashMode.equals(this.flashItems.get(i).name)) {
                    validPosition = i;
                    break;
                }
            }
            if (validPosition != -1) {
                selectItem(this.flashRecycler, validPosition);
            }

            // Update top item and Video control panel
            updateTopItem("flash", iconId);
            updateVideoModeItem("flash", smallIconId);
        }
    }

    /**
     * Modes 0 to 3 are off, 3 s, 5 s and 10 s by their icons, and equal the positions in the timer
     * panel.
     */
    void updateTimerIcon(int mode) {

        int resource;

        switch (mode) {
            case 0:
                resource = R.drawable.ic_timer_off;
                break;
            case 1:
                resource = R.drawable.ic_timer_3s;
                break;
            case 2:
                resource = R.drawable.ic_timer_5s;
                break;
            case 3:
                resource = R.drawable.ic_timer_10s;
                break;
            default:
                resource = -1;
                break;
        }
        if (resource != -1) {

            selectItem(this.timerRecycler, mode);
            updateTopItem("timer", resource);
        }
    }

    /**
     * Once added, the brightness indicator stays in the status panel and only its icon changes.
     */
    private void updateBrightnessIndicator(int iconId) {

        this.brightnessIndicator.setImageResource(iconId);
        if (this.statusIndicatorPanel.findViewById(R.id.shutter_screen_brightness_indicator)
                == null) {

            this.statusIndicatorPanel.addView(this.brightnessIndicator);
        }
        updateMoreItem("brightness", iconId);
        updateVideoModeItem("brightness", iconId);
    }

    /**
     * Levels: 1 is full, 2 is half, 3 is 0.01, and anything else is -1.0F, which leaves brightness
     * to the system. The mode is stored for every value but -1, which onPause uses, so resume
     * restores the user's level. Nothing changes without an activity and a window.
     */
    void setScreenBrightness(int value) {

        if (this.activity != null) {

            Window window = this.activity.getWindow();

            if (window != null) {

                float brightness;
                int iconId;

                switch (value) {
                    case 1:
                        brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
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
                        brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        iconId = R.drawable.sp_brightness_manual;
                        break;
                }

                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.screenBrightness = brightness;
                window.setAttributes(layoutParams);

                if (value != -1) {
                    this.cameraSettings.setScreenBrightness(value);
                }

                updateBrightnessIndicator(iconId);
                return;
            }
            Log.e(TAG, "setScreenBrightness(): Window is null");
        }
        else {
            Log.e(TAG, "setScreenBrightness(): Activity is null");
        }
    }

    /**
     * Tips built from string resources stay for 2000 ms.
     */
    private void showToast(int stringRid) {

        showTipMessage(BtCamApp.getAppResources().getString(stringRid), 2000);
    }

    /**
     * Enabled adds the indicator to the status panel if missing; disabled removes it. The
     * more-panel icon changes in both cases.
     */
    void setFaceDetectionIndicator(boolean enabled) {

        int iconId;
        if (enabled) {
            iconId = R.drawable.sp_face_detection_on;
            if (this.statusIndicatorPanel.findViewById(R.id.rm_face_detection_indicator) == null) {
                this.statusIndicatorPanel.addView(this.faceDetectionIndicator);
            }
        }
        else {
            iconId = R.drawable.sp_face_detection_off;
            this.statusIndicatorPanel.removeView(this.faceDetectionIndicator);
        }
        updateMoreItem("face_detection", iconId);
    }

    /**
     * Works like setFaceDetectionIndicator and also updates the ae_lock icon on the video strip.
     */
    void setAeLockIndicator(boolean enabled) {

        int iconId;
        if (enabled) {
            iconId = R.drawable.sp_ae_lock;
            if (this.statusIndicatorPanel.findViewById(R.id.rm_ae_lock_indicator) == null) {
                this.statusIndicatorPanel.addView(this.aeLockIndicator);
            }
        }
        else {
            iconId = R.drawable.sp_ae_unlock;
            this.statusIndicatorPanel.removeView(this.aeLockIndicator);
        }
        updateMoreItem("ae_lock", iconId);
        updateVideoModeItem("ae_lock", iconId);
    }

    /**
     * Type 2 hides Cancel and leaves only OK, as for the recording-failure notice; the type is
     * kept on OK's tag for its click handler.
     */
    void showConfirmDialog(int type, int titleId, int contentId) {

        this.confirmTitle.setText(titleId);
        this.confirmContent.setText(contentId);
        this.confirmOkButton.setTag(Integer.valueOf(type));
        this.confirmCancelButton.setVisibility(type == 2 ? View.GONE : View.VISIBLE);

        switchPanel(SP_MODE_CONFIRM);
    }

    /**
     * Drops a leading ISO_ or ISO in any letter case: ISO_1600 and iso800 give 1600 and 800, and
     * auto stays auto. The four-character test runs first, or ISO_1600 would keep its underscore.
     */
    private String stripIsoPrefix(String iso) {

        if (iso.length() >= 4 && iso.substring(0, 4).equalsIgnoreCase("ISO_")) {
            // ISO_1600
            return iso.substring(4);
        }
        if (iso.length() >= 3 && iso.substring(0, 3).equalsIgnoreCase("ISO")) {
            // ISO1600
            return iso.substring(3);
        }
        return iso;
    }

    // Builds a four byte command from a three byte name and a value
    byte[] appendCommandByte(byte[] commandBytes, byte appendix) {

        // Example: tmr with 2 gives the bytes t, m, r, 2. copyOf pads a shorter name with zero
        // bytes and drops anything past four, and the last byte is always the value.
        byte[] command = Arrays.copyOf(commandBytes, 4);
        command[command.length - 1] = appendix;

        return command;
    }

    /**
     * The command names used here are ASCII letters, which encode the same in any common default
     * charset.
     */
    boolean sendCommandString(String command) {

        return sendRawCommand(command.getBytes());
    }

    /**
     * True only when commandClient queued the command; onShutterButtonClick and the recording
     * buttons change the UI only on true, and other callers ignore the result.
     */
    boolean sendRawCommand(byte[] commandBytes) {

        return this.commandClient.addPendingCommand(commandBytes);
    }

    /**
     * A 200 ms buzz at amplitude 100 of 255 on API 26 and later; older versions use the
     * duration-only call.
     */
    private void vibrate() {

        Context context = BtCamApp.getInstance().getApplicationContext();
        if (context != null) {

            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(200L, 100));
                }
                else {
                    vibrator.vibrate(200L);
                }
            }
        }
    }
    // endregion

    // region Incoming commands

    void handleCommand(String command, int value) {

        // Runs on the command thread for each incoming name and value. Setting commands are
        // checked against cameraSettings: a valid value updates the model and posts a UI update,
        // while an invalid one sends the stored value back under the same name. Status commands
        // only post shutter or recorder updates, and unknown names are ignored.
        switch (command) {

            case "cms":
                // Stored without a range check; onShutterButtonClick reads it to decide what a tap
                // does.
                this.cameraSettings.setCameraState(value);
                return;
            case "flh":
                // Ignored when the camera has only one flash mode.
                if (this.cameraSettings.hasMultipleFlashModes()) {

                    if (value >= 0 && value <= 3) {

                        this.cameraSettings.setFlashMode(value);
                        this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                UI_MSG_UPDATE_UI, UPDATE_FLASH_RM_PANEL, value));
                    }
                    else {
                        Log.e(TAG, "Unknown flash mode: " + value);
                        // An out-of-range value such as 5 is answered with flh and the stored
                        // mode.
                        sendRawCommand(appendCommandByte("flh".getBytes(), (byte) this.cameraSettings.getFlashMode()));
                    }
                }
                return;
            case "tmr":
                if (value >= 0 && value <= 3) {

                    this.cameraSettings.setTimerMode(value);
                    this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                            UI_MSG_UPDATE_UI, UPDATE_TIMER_RM_PANEL, value));
                }
                else {
                    Log.e(TAG, "Unknown timer mode: " + value);
                    sendRawCommand(appendCommandByte("tmr".getBytes(), (byte) this.cameraSettings.getTimerMode()));
                }
                return;
            case "exp":
                if (this.cameraSettings.hasExposureRange()) {

                    int min = this.cameraSettings.getMinExposure();
                    int max = this.cameraSettings.getMaxExposure();
                    // The value is an offset from min: with min -12, 18 gives exposure 6 and posts
                    // progress 18, while 30 gives 18, above a max of 12, and exp goes back with
                    // the current progress.
                    int requestedExposure = value + min;

                    if (requestedExposure >= min && requestedExposure <= max) {

                        this.cameraSettings.setExposureValue(requestedExposure);
                        int progress = this.cameraSettings.getExposureValue() - min;
                        this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                UI_MSG_UPDATE_UI, UPDATE_EXPOSURE_VALUE, progress));
                    }
                    else {
                        Log.e(TAG, "Unknown exposure value: " + requestedExposure);
                        int progress = this.cameraSettings.getExposureValue() - min;
                        sendRawCommand(appendCommandByte("exp".getBytes(), (byte) progress));
                    }
                }
                return;
            // An index into getIsoValues; setIsoValue must also return true for the change to
            // count.
            case "iso":
                if (this.cameraSettings.hasIsoValues()) {

                    List<String> values = this.cameraSettings.getIsoValues();
                    boolean success = false;
                    if (!CommonUtils.CollectionUtils.isEmpty(values)
                            && CommonUtils.CollectionUtils.isValidIndex(values, value)) {

                        String target = values.get(value);
                        if (!Strings.isNullOrEmpty(target) && this.cameraSettings.setIsoValue(target)) {

                            this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                    UI_MSG_UPDATE_UI, UPDATE_ISO_VALUE, value));
                            success = true;
                        }
                        else {
                            Log.e(TAG, "Failed to set iso or iso is empty");
                        }
                    }
                    else {
                        Log.e(TAG, "Iso values are empty or out of range");
                    }

                    if (!success) {

                        String iso = this.cameraSettings.getIsoValue();
                        if (!Strings.isNullOrEmpty(iso)) {
                            // Send back the current ISO setting
                            int index = values.indexOf(iso);
                            sendRawCommand(appendCommandByte("iso".getBytes(), (byte) index));
                        }
                    }
                }
                return;
            case "gps":
                // Stored directly in the model and shown by updateGpsIndicator through
                // TOGGLE_QUICK_SETTINGS 12.
                this.cameraSettings.gpsState = value;
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, TOGGLE_QUICK_SETTINGS, 12, Integer.valueOf(value)));
                return;
            case "ael":
                if (this.cameraSettings.isAutoExposureLockSupported()) {
                    // 0: unlock, 1: lock
                    if (value != 0 && value != 1) {
                        Log.e(TAG, "Unknown lock value: " + value);
                        byte lockValue = this.cameraSettings.isAeLock() ? (byte) 1 : (byte) 0;
                        sendRawCommand(appendCommandByte("ael".getBytes(), lockValue));
                    }
                    else {
                        boolean enabled = (value == 1);
                        this.cameraSettings.setAutoExposureLock(enabled);

                        this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                UI_MSG_UPDATE_UI, TOGGLE_QUICK_SETTINGS, 10, Boolean.valueOf(enabled)));
                    }
                }
                return;
            case "fcd":
                if (this.cameraSettings.isFaceDetectionSupported()) {

                    if (value != 0 && value != 1) {
                        Log.e(TAG, "Unknown face detection value: " + value);
                        byte detectionValue = this.cameraSettings.isFaceDetection() ? (byte) 1 : (byte) 0;
                        sendRawCommand(appendCommandByte("fcd".getBytes(), detectionValue));
                    }
                    else {
                        boolean on = (value == 1);
                        this.cameraSettings.setFaceDetection(on);
                        this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                UI_MSG_UPDATE_UI, TOGGLE_QUICK_SETTINGS, 11, Boolean.valueOf(on)));
                    }
                }
                return;
            case "zom":
                // The zoom seek bar runs from the max zoom to 0
                if (this.cameraSettings.isZoomSupported()) {

                    // Only the upper bound is checked. With max zoom 30, value 10 posts progress
                    // 20, since the zoom bar runs inverted.
                    if (value <= this.cameraSettings.getMaxZoom()) {

                        this.cameraSettings.setZoomValue(value);
                        this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                UI_MSG_UPDATE_UI, UPDATE_ZOOM_VALUE,
                                this.cameraSettings.getMaxZoom() - value));
                    }
                    else {
                        Log.e(TAG, "Unknown zoom value: " + value);
                        sendRawCommand(appendCommandByte("zom".getBytes(), (byte) this.cameraSettings.getZoomValue()));
                    }
                }
                return;
            case "rad":
                // rad, vds, dsf and saf share this shape: 0 or 1 is stored and refreshes its row
                // by code 15, 16, 13 or 14, and anything else is answered with the stored flag.
                if (value != 0 && value != 1) {
                    Log.e(TAG, "Unknown record_audio value: " + value);
                    byte current = this.cameraSettings.isRecordAudio() ? (byte) 1 : (byte) 0;
                    sendRawCommand(appendCommandByte("rad".getBytes(), current));
                }
                else {
                    // Code 15 also refreshes the mic indicator in handleUiMessage.
                    this.cameraSettings.setRecordAudio(value == 1);
                    this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                            UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 15));
                }
                return;
            case "vds":
                if (value != 0 && value != 1) {
                    Log.e(TAG, "Unknown video_stabilization value: " + value);
                    byte current = this.cameraSettings.isVideoStabilized() ? (byte) 1 : (byte) 0;
                    sendRawCommand(appendCommandByte("vds".getBytes(), current));
                }
                else {
                    this.cameraSettings.setVideoStabilized(value == 1);
                    this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                            UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 16));
                }
                return;
            case "dsf":
                if (value != 0 && value != 1) {
                    Log.e(TAG, "Unknown do_snap_with_focus value: " + value);
                    byte current = this.cameraSettings.isFocusBeforeSnap() ? (byte) 1 : (byte) 0;
                    sendRawCommand(appendCommandByte("dsf".getBytes(), current));
                }
                else {
                    this.cameraSettings.setFocusBeforeSnap(value == 1);
                    this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                            UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 13));
                }
                return;
            case "saf":
                if (value != 0 && value != 1) {
                    Log.e(TAG, "Unknown save as flipped value: " + value);
                    byte current = this.cameraSettings.isSaveAsFlipped() ? (byte) 1 : (byte) 0;
                    sendRawCommand(appendCommandByte("saf".getBytes(), current));
                }
                else {
                    this.cameraSettings.setSaveAsFlipped(value == 1);
                    this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                            UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 14));
                }
                return;
            case "psv":
                // psv through cev share this shape: the value indexes the camera's list, the model
                // and row label take that entry, and codes 17 to 25 mark it in an open option
                // list. On failure the current entry is found by its text and its index sent back;
                // with no match, no reply goes out.
                if (this.cameraSettings.hasPictureSizes()) {

                    List<CameraParameters.CameraSize> sizeList = this.cameraSettings.getPictureSizes();
                    boolean success = true;
                    if (CommonUtils.CollectionUtils.isValidIndex(sizeList, value)) {

                        CameraParameters.CameraSize size = sizeList.get(value);
                        if (size != null) {
                            this.cameraSettings.setPictureSize(size.width, size.height);
                            // This row exists only in photo mode, so in video mode the model
                            // changes with no label to update.
                            CameraOption option = findSettingItem("camera_picture_size");
                            if (option != null) {
                                option.value = size.toString();
                                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                        UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 17, option.value));
                            }
                        }
                        else {
                            Log.e(TAG, "Unknown picture size: " + value);
                            success = false;
                        }
                    }
                    else {
                        Log.e(TAG, "Unknown picture size is out of range: " + value);
                        success = false;
                    }

                    if (!success) {

                        CameraParameters.CameraSize size = this.cameraSettings.getPictureSize();
                        if (size != null) {

                            for (int i = 0; i < sizeList.size(); i++) {
                                if (size.toString().equals(sizeList.get(i).toString())) {
                                    sendRawCommand(appendCommandByte("psv".getBytes(), (byte) i));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case "vsv":
                if (this.cameraSettings.hasVideoSizes()) {

                    List<CameraParameters.CameraSize> sizeList = this.cameraSettings.getVideoSizes();
                    boolean success = true;
                    if (CommonUtils.CollectionUtils.isValidIndex(sizeList, value)) {

                        CameraParameters.CameraSize size = sizeList.get(value);
                        if (size != null) {
                            this.cameraSettings.setVideoSize(size.width, size.height);
                            // This row exists only in video mode.
                            CameraOption option = findSettingItem("camera_video_size");
                            if (option != null) {
                                option.value = size.toString();
                                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                        UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 18, option.value));
                            }
                        }
                        else {
                            Log.e(TAG, "Unknown video size: " + value);
                            success = false;
                        }
                    }
                    else {
                        Log.e(TAG, "Unknown video size is out of range: " + value);
                        success = false;
                    }

                    if (!success) {

                        CameraParameters.CameraSize size = this.cameraSettings.getVideoSize();
                        if (size != null) {

                            for (int i = 0; i < sizeList.size(); i++) {
                                if (size.toString().equals(sizeList.get(i).toString())) {
                                    sendRawCommand(appendCommandByte("vsv".getBytes(), (byte) i));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case "fps":
                if (this.cameraSettings.hasVideoFpsValues()) {

                    List<String> fpsList = this.cameraSettings.getVideoFpsValues();
                    boolean success = true;
                    if (CommonUtils.CollectionUtils.isValidIndex(fpsList, value)) {

                        String fps = fpsList.get(value);
                        if (!Strings.isNullOrEmpty(fps)) {
                            this.cameraSettings.setVideoFps(fps);
                            CameraOption option = findSettingItem("camera_video_fps");
                            if (option != null) {
                                option.value = fps;
                                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                        UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 19, option.value));
                            }
                        }
                        else {
                            Log.e(TAG, "Unknown video fps: " + value);
                            success = false;
                        }
                    }
                    else {
                        Log.e(TAG, "Unknown video fps is out of range: " + value);
                        success = false;
                    }

                    if (!success) {

                        String fps = this.cameraSettings.getVideoFps();
                        if (!Strings.isNullOrEmpty(fps)) {

                            for (int i = 0; i < fpsList.size(); i++) {

                                if (fps.equals(fpsList.get(i))) {
                                    sendRawCommand(appendCommandByte("fps".getBytes(), (byte) i));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case "vbr":
                if (this.cameraSettings.hasVideoBitrates()) {

                    List<String> vbrList = this.cameraSettings.getVideoBitrates();
                    boolean success = true;
                    if (CommonUtils.CollectionUtils.isValidIndex(vbrList, value)) {

                        String vbr = vbrList.get(value);
                        if (!Strings.isNullOrEmpty(vbr)) {
                            this.cameraSettings.setVideoBitrate(vbr);
                            CameraOption option = findSettingItem("camera_video_bitrate");
                            if (option != null) {
                                option.value = vbr;
                                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                        UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 20, option.value));
                            }
                        }
                        else {
                            Log.e(TAG, "Unknown video bitrate: " + value);
                            success = false;
                        }
                    }
                    else {
                        Log.e(TAG, "Unknown video bitrate is out of range: " + value);
                        success = false;
                    }

                    if (!success) {

                        String vbr = this.cameraSettings.getVideoBitrate();
                        if (!Strings.isNullOrEmpty(vbr)) {

                            for (int i = 0; i < vbrList.size(); i++) {

                                if (vbr.equals(vbrList.get(i))) {
                                    sendRawCommand(appendCommandByte("vbr".getBytes(), (byte) i));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case "ads":
                if (this.cameraSettings.hasAudioSources()) {

                    List<String> adsList = this.cameraSettings.getAudioSources();
                    boolean success = true;
                    if (CommonUtils.CollectionUtils.isValidIndex(adsList, value)) {

                        String ads = adsList.get(value);
                        if (!Strings.isNullOrEmpty(ads)) {
                            this.cameraSettings.setAudioSource(ads);
                            CameraOption option = findSettingItem("camera_audio_source");
                            if (option != null) {
                                option.value = ads;
                                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                        UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 21, option.value));
                            }
                        }
                        else {
                            Log.e(TAG, "Unknown audio source: " + value);
                            success = false;
                        }
                    }
                    else {
                        Log.e(TAG, "Unknown audio source is out of range: " + value);
                        success = false;
                    }

                    if (!success) {

                        String ads = this.cameraSettings.getAudioSource();
                        if (!Strings.isNullOrEmpty(ads)) {

                            for (int i = 0; i < adsList.size(); i++) {

                                if (ads.equals(adsList.get(i))) {
                                    sendRawCommand(appendCommandByte("ads".getBytes(), (byte) i));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case "wbv":
                if (this.cameraSettings.hasWhiteBalances()) {

                    List<String> wbvList = this.cameraSettings.getWhiteBalances();
                    boolean success = true;
                    if (CommonUtils.CollectionUtils.isValidIndex(wbvList, value)) {

                        String wbv = wbvList.get(value);
                        if (!Strings.isNullOrEmpty(wbv)) {
                            this.cameraSettings.setWhiteBalance(wbv);
                            CameraOption option = findSettingItem("camera_white_balance");
                            if (option != null) {
                                option.value = wbv;
                                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                        UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 22, option.value));
                            }
                        }
                        else {
                            Log.e(TAG, "Unknown white balance: " + value);
                            success = false;
                        }
                    }
                    else {
                        Log.e(TAG, "Unknown white balance is out of range: " + value);
                        success = false;
                    }

                    if (!success) {

                        String wbv = this.cameraSettings.getWhiteBalance();
                        if (!Strings.isNullOrEmpty(wbv)) {

                            for (int i = 0; i < wbvList.size(); i++) {

                                if (wbv.equals(wbvList.get(i))) {
                                    sendRawCommand(appendCommandByte("wbv".getBytes(), (byte) i));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case "fcs":
                if (this.cameraSettings.hasFocusModes()) {

                    List<String> fcsList = this.cameraSettings.getFocusModeList();
                    boolean success = true;
                    if (CommonUtils.CollectionUtils.isValidIndex(fcsList, value)) {

                        String fcs = fcsList.get(value);
                        if (!Strings.isNullOrEmpty(fcs)) {
                            this.cameraSettings.setFocusMode(fcs);
                            CameraOption option = findSettingItem("camera_focus_mode");
                            if (option != null) {
                                option.value = fcs;
                                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                        UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 23, option.value));
                            }
                        }
                        else {
                            Log.e(TAG, "Unknown focus mode: " + value);
                            success = false;
                        }
                    }
                    else {
                        Log.e(TAG, "Unknown focus mode is out of range: " + value);
                        success = false;
                    }

                    if (!success) {

                        String fcs = this.cameraSettings.getFocusMode();
                        if (!Strings.isNullOrEmpty(fcs)) {

                            for (int i = 0; i < fcsList.size(); i++) {

                                if (fcs.equals(fcsList.get(i))) {
                                    sendRawCommand(appendCommandByte("fcs".getBytes(), (byte) i));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case "smv":
                if (this.cameraSettings.hasSceneModeList()) {

                    List<String> smvList = this.cameraSettings.getSceneModes();
                    boolean success = true;
                    if (CommonUtils.CollectionUtils.isValidIndex(smvList, value)) {

                        String smv = smvList.get(value);
                        if (!Strings.isNullOrEmpty(smv)) {
                            // Scene modes also need setSceneMode to accept the value; a refusal
                            // counts as a failure and the current scene mode is sent back.
                            if (this.cameraSettings.setSceneMode(smv)) {

                                CameraOption option = findSettingItem("camera_scene_mode");
                                if (option != null) {
                                    option.value = smv;
                                    this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                            UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 24, option.value));
                                }
                            }
                            else {
                                Log.e(TAG, "Failed to set scene mode");
                                success = false;
                            }
                        }
                        else {
                            Log.e(TAG, "Unknown scene mode: " + value);
                            success = false;
                        }
                    }
                    else {
                        Log.e(TAG, "Unknown scene mode is out of range: " + value);
                        success = false;
                    }

                    if (!success) {

                        String smv = this.cameraSettings.getSceneMode();
                        if (!Strings.isNullOrEmpty(smv)) {

                            for (int i = 0; i < smvList.size(); i++) {

                                if (smv.equals(smvList.get(i))) {
                                    sendRawCommand(appendCommandByte("smv".getBytes(), (byte) i));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case "cev":
                if (this.cameraSettings.hasColorEffects()) {

                    List<String> cevList = this.cameraSettings.getColorEffects();
                    boolean success = true;
                    if (CommonUtils.CollectionUtils.isValidIndex(cevList, value)) {

                        String cev = cevList.get(value);
                        if (!Strings.isNullOrEmpty(cev)) {
                            this.cameraSettings.setColorEffect(cev);
                            CameraOption option = findSettingItem("camera_color_effect");
                            if (option != null) {
                                option.value = cev;
                                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                                        UI_MSG_UPDATE_UI, UPDATE_SETTING_OPTIONS, 25, option.value));
                            }
                        }
                        else {
                            Log.e(TAG, "Unknown color effect: " + value);
                            success = false;
                        }
                    }
                    else {
                        Log.e(TAG, "Unknown color effect is out of range: " + value);
                        success = false;
                    }

                    if (!success) {

                        String cev = this.cameraSettings.getColorEffect();
                        if (!Strings.isNullOrEmpty(cev)) {

                            for (int i = 0; i < cevList.size(); i++) {

                                if (cev.equals(cevList.get(i))) {
                                    sendRawCommand(appendCommandByte("cev".getBytes(), (byte) i));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            case "tmc":
                // The countdown value as text; UPDATE_SHUTTER_STATES 9 puts it in
                // shutterTimerText.
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, UPDATE_SHUTTER_STATES, 9, String.format("%s", Integer.valueOf(value))));
                return;
            case "syst":
                // Resumes the command client if it was paused and closes any open panel.
                if (this.commandClient.isStopped()) {
                    this.commandClient.reset();
                }
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(UI_MSG_SWITCH_PANEL, SP_MODE_NONE, -1));
                return;
            case "svps":
                // The preview has stopped, so the watchdog message is replaced by an immediate one
                // that disables the UI without waiting 5 s.
                this.cameraSettings.markPreviewStopped();
                this.shutterHandler.removeMessages(UI_MSG_RESET_PREVIEW_SYNC);
                this.shutterHandler.sendEmptyMessage(UI_MSG_RESET_PREVIEW_SYNC);
                return;
            case "tmst":
                // The remote device confirmed a timer start; the countdown area appears only when
                // a timer mode is set.
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, UPDATE_SHUTTER_STATES, 1));
                return;
            case "snap":
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, SHUTTER_STATE_UI, 1));
                return;
            case "snpd":
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, SHUTTER_STATE_UI, 6));
                return;
            case "spfd":
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, SHUTTER_STATE_UI, 7));
                return;
            case "spcl":
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, SHUTTER_STATE_UI, 8));
                return;
            case "spdg":
                // The shutter sound plays on the command thread and a timed capture also vibrates;
                // SHUTTER_STATE_UI 5 then resets the shutter flags and controls.
                if (this.useNewApi) {
                    playActionSound(0);
                }
                else {
                    playSound("file:///system/media/audio/ui/camera_click.ogg");
                }
                if (this.cameraSettings.getTimerMode() != 0) {
                    vibrate();
                }
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, SHUTTER_STATE_UI, 5));
                return;
            case "rdst":
                // A recording started on the remote device gets the same sound and UI as a local
                // start.
                if (this.useNewApi) {
                    playActionSound(1);
                }
                else {
                    playSound("file:///system/media/audio/ui/VideoRecord.ogg");
                }
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, RECORDER_STATE_UI, 1));
                return;
            case "rdps":
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, RECORDER_STATE_UI, 2));
                return;
            case "rdrs":
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, RECORDER_STATE_UI, 3));
                return;
            case "rdsp":
                if (this.useNewApi) {
                    playActionSound(2);
                }
                else {
                    playSound("file:///system/media/audio/ui/VideoStop.ogg");
                }
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, RECORDER_STATE_UI, 4));
                return;
            case "rdcl":
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, RECORDER_STATE_UI, 8));
                return;
            case "rdfd":
                this.shutterHandler.sendMessage(this.shutterHandler.obtainMessage(
                        UI_MSG_UPDATE_UI, RECORDER_STATE_UI, 7));
                return;
            // nocd and unknown names change nothing.
            case "nocd":
            default:
                return;
        }
    }
    // endregion

    // region UI updates

    void handleUiMessage(int type, int state, Object extra) {

        // Applies one UI update on the main looper, picked by type, with state and extra as its
        // details. Apart from the rebuild and the enable and disable steps of UPDATE_STATE_UI,
        // each case is a small view change mirroring the model.
        Resources resources = BtCamApp.getAppResources();

        switch (type) {
            case SETUP_LAYOUT_UI: {

                // A locked degree wins over the sensor-based rotation from onAttach.
                if (!this.cameraSettings.hasShutterLockedDegree()) {
                    this.orientationAuto = true;
                }
                else {
                    this.rotation = this.cameraSettings.getShutterLockedDegree();
                }
                // Dialog sizes are fractions of the shorter side: 1080 px gives an 864 by 756
                // container, 864-wide dialogs and a 540 px square option list.
                this.viewSize = Math.min(this.watcherContainer.getWidth(), this.watcherContainer.getHeight());
                this.dialogContainer.getLayoutParams().width = (int) (this.viewSize * 0.8);
                this.dialogContainer.getLayoutParams().height = (int) (this.viewSize * 0.7);
                this.settingsDialog.getLayoutParams().width = (int) (this.viewSize * 0.8);
                this.settingsDialog.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.confirmDialog.getLayoutParams().width = (int) (this.viewSize * 0.8);
                this.confirmDialog.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                this.settingOptionItemsRecycler.getLayoutParams().width = (int) (this.viewSize * 0.5);
                this.settingOptionItemsRecycler.getLayoutParams().height = (int) (this.viewSize * 0.5);
                this.debugScrollView.getLayoutParams().width = (int) (this.viewSize * 0.8);
                this.debugScrollView.getLayoutParams().height = (int) (this.viewSize * 0.8);
                // From here on, orientation changes post animated rotations.
                this.layoutReady = true;
                applyRotation(true);
                return;
            }
            case UPDATE_STATE_UI: {

                // obj is a Boolean for this type from every sender: onPartial, StreamHandler and
                // the watchdog.
                boolean show = (Boolean) extra;

                // Enabling resets a stopped commandClient and disabling stops its handler; the
                // next enable or a syst command resets it again.
                if (show) {
                    if (this.commandClient.isStopped()) {
                        this.commandClient.reset();
                    }
                }
                else if (!this.commandClient.isStopped()) {
                    this.commandClient.stopHandler();
                }
                // Runs only while the fragment is added and not being removed.
                if (isAdded() && !isRemoving()) {

                    // Rebuild the panels after the settings are synced
                    if (state == 0) {

                        // Slider test: 40 dp buttons with 3 px gaps must fit across viewSize. At
                        // density 3, seven ISO values need 7 x 120 + 8 x 3 = 864 px, so a 720 px
                        // view switches to the slider.
                        float btnSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                40.0F, resources.getDisplayMetrics());
                        List<String> isoValues = this.cameraSettings.getIsoValues();
                        if (!CommonUtils.CollectionUtils.isEmpty(isoValues)) {

                            int size = isoValues.size();
                            if (this.viewSize < (int) (btnSize * size) + (size + 1) * 3) {
                                this.isSliderIso = true;
                            }
                        }

                        // Top panel [flash, timer, exposure, iso, more]
                        this.topControlItems.clear();
                        // Flash appears only for camera id 0 with more than one mode; its icon
                        // follows the stored mode, with auto for 2 and any unknown value.
                        if (this.cameraSettings.hasMultipleFlashModes() && this.cameraSettings.getCameraId() == 0) {

                            int flashIcon;
                            switch (this.cameraSettings.getFlashMode()) {
                                case 0:
                                    flashIcon = R.drawable.ic_flash_off;
                                    break;
                                case 1:
                                    flashIcon = R.drawable.ic_flash_torch;
                                    break;
                                case 3:
                                    flashIcon = R.drawable.ic_flash_on;
                                    break;
                                default:
                                    flashIcon = R.drawable.ic_flash_auto;
                                    break;
                            }
                            this.topControlItems.add(new CameraItemInfo("flash", flashIcon, 1, 3, true, true));
                        }
                        int timerIcon;
                        switch (this.cameraSettings.getTimerMode()) {
                            case 1:
                                timerIcon = R.drawable.ic_timer_3s;
                                break;
                            case 2:
                                timerIcon = R.drawable.ic_timer_5s;
                                break;
                            case 3:
                                timerIcon = R.drawable.ic_timer_10s;
                                break;
                            default:
                                timerIcon = R.drawable.ic_timer_off;
                                break;
                        }
                        // Timer is always offered; exposure and ISO only when the camera reports a
                        // range or values; more always comes last.
                        this.topControlItems.add(new CameraItemInfo("timer", timerIcon, 1, 3, true, true));
                        if (this.cameraSettings.hasExposureRange()) {
                            this.topControlItems.add(new CameraItemInfo(
                                    "exposure", R.drawable.ic_exposure, 1, 3, true, true));
                        }
                        if (this.cameraSettings.hasIsoValues()) {
                            this.topControlItems.add(new CameraItemInfo(
                                    "iso", R.drawable.ic_iso, 1, 3, true, true));
                        }
                        this.topControlItems.add(new CameraItemInfo(
                                "more", R.drawable.ic_chevron, 1, 3, false, true));

                        // Columns equal the item count; an empty list keeps the previous layout
                        // manager.
                        int columns = this.topControlItems.size();
                        if (columns > 0) {
                            this.topControlRecycler.setLayoutManager(
                                    new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.HORIZONTAL));
                        }
                        this.topControlRecycler.setAdapter(this.topControlAdapter);

                        // Second top panel [flash]
                        this.flashItems.clear();
                        // Off and torch are offered in both modes, auto and on only in photo mode,
                        // each only when the camera lists it.
                        List<String> flashModes = this.cameraSettings.getFlashModes();
                        if (!CommonUtils.CollectionUtils.isEmpty(flashModes)) {

                            String flashMode = this.cameraSettings.toFlashName(0);
                            if (flashModes.contains(flashMode)) {
                                this.flashItems.add(new CameraItemInfo(
                                        flashMode, R.drawable.ic_flash_off, 1, 4, true, true));
                            }
                            flashMode = this.cameraSettings.toFlashName(1);
                            if (flashModes.contains(flashMode)) {
                                this.flashItems.add(new CameraItemInfo(
                                        flashMode, R.drawable.ic_flash_torch, 1, 4, true, true));
                            }
                            if (!this.cameraSettings.isInVideoMode()) {
                                flashMode = this.cameraSettings.toFlashName(2);
                                if (flashModes.contains(flashMode)) {
                                    this.flashItems.add(new CameraItemInfo(
                                            flashMode, R.drawable.ic_flash_auto, 1, 4, true, true));
                                }
                                flashMode = this.cameraSettings.toFlashName(3);
                                if (flashModes.contains(flashMode)) {
                                    this.flashItems.add(new CameraItemInfo(
                                            flashMode, R.drawable.ic_flash_on, 1, 4, true, true));
                                }
                            }
                        }

                        columns = this.flashItems.size();
                        if (columns > 0) {
                            this.flashRecycler.setLayoutManager(
                                    new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.HORIZONTAL));
                        }
                        this.flashRecycler.setAdapter(this.flashAdapter);

                        if (columns > 0) {

                            String mode = this.cameraSettings.toFlashName(this.cameraSettings.getFlashMode());
                            // Falls back to the first item when the stored mode has no item.
                            int selected = 0;
                            if (!CommonUtils.CollectionUtils.isEmpty(this.flashItems) && !Strings.isNullOrEmpty(mode)) {
                                for (int i = 0; i < this.flashItems.size(); i++) {
                                    if (this.flashItems.get(i).name.equals(mode)) {
                                        selected = i;
                                        break;
                                    }
                                }
                            }
                            this.selectItem(this.flashRecycler, selected);
                        }

                        // Second top panel [timer]
                        this.timerItems.clear();
                        // Item names are the mode numbers as text.
                        this.timerItems.add(new CameraItemInfo("0", R.drawable.ic_timer_off, 1, 4, true, true));
                        this.timerItems.add(new CameraItemInfo("1", R.drawable.ic_timer_3s, 1, 4, true, true));
                        this.timerItems.add(new CameraItemInfo("2", R.drawable.ic_timer_5s, 1, 4, true, true));
                        this.timerItems.add(new CameraItemInfo("3", R.drawable.ic_timer_10s, 1, 4, true, true));

                        columns = this.timerItems.size();
                        if (columns > 0) {
                            this.timerRecycler.setLayoutManager(
                                    new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.HORIZONTAL));
                        }
                        this.timerRecycler.setAdapter(this.timerAdapter);

                        if (columns > 0) {
                            this.selectItem(this.timerRecycler, this.cameraSettings.getTimerMode());
                        }

                        // Second top panel [iso]
                        this.isoItems.clear();
                        // Stays -1 when the current ISO is not in the list, which leaves no item
                        // highlighted.
                        int isoIndex = -1;
                        if (!CommonUtils.CollectionUtils.isEmpty(isoValues)) {

                            String iso = this.cameraSettings.getIsoValue();
                            for (int i = 0; i < isoValues.size(); i++) {

                                String value = isoValues.get(i);
                                // Labels drop the ISO prefix; the click handler goes back to
                                // getIsoValues by position.
                                this.isoItems.add(new CameraItemInfo(stripIsoPrefix(value), -1, 0, 4, true, true));
                                if (!Strings.isNullOrEmpty(iso) && iso.equals(value)) {
                                    isoIndex = i;
                                }
                            }
                        }

                        columns = this.isoItems.size();
                        if (columns > 0) {
                            this.isoRecycler.setLayoutManager(
                                    new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.HORIZONTAL));
                        }
                        this.isoRecycler.setAdapter(this.isoAdapter);

                        if (columns > 0) {
                            this.selectItem(this.isoRecycler, isoIndex);
                        }

                        // More panel [ae_lock, face_detection, brightness]
                        this.moreItems.clear();
                        // Brightness is always offered; AE lock and face detection only when
                        // supported.
                        if (this.cameraSettings.isAutoExposureLockSupported()) {
                            this.moreItems.add(new CameraItemInfo(
                                    "ae_lock", R.drawable.sp_ae_unlock, 1, 4, true, true));
                        }
                        if (this.cameraSettings.isFaceDetectionSupported()) {
                            this.moreItems.add(new CameraItemInfo(
                                    "face_detection", R.drawable.sp_face_detection_on, 1, 4, true, true));
                        }
                        this.moreItems.add(new CameraItemInfo(
                                "brightness", R.drawable.sp_brightness_manual, 1, 4, true, true));

                        columns = this.moreItems.size();
                        if (columns > 0) {
                            this.moreRecycler.setLayoutManager(
                                    new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.HORIZONTAL));
                        }
                        this.moreRecycler.setAdapter(this.moreAdapter);

                        // Options of the settings dialog
                        this.settingItems.clear();
                        // Toggle rows come first, then list rows; which appear depends on video
                        // mode, camera id 0 or 1, and supported features.
                        if (this.cameraSettings.isInVideoMode()) {
                            this.settingItems.add(new CameraOption(
                                    "camera_record_audio",
                                    resources.getString(R.string.cso_title_record_audio),
                                    resources.getString(R.string.cso_description_record_audio),
                                    2,
                                    true));
                            if (this.cameraSettings.isVideoStabilizationSupported()) {
                                this.settingItems.add(new CameraOption(
                                        "camera_video_stabilization",
                                        resources.getString(R.string.cso_title_video_stabilization),
                                        resources.getString(R.string.cso_description_video_stabilization),
                                        2,
                                        true));
                            }
                        }

                        if (this.cameraSettings.getCameraId() == 0
                                && this.cameraSettings.isAutoFocusSupported()
                                && !this.cameraSettings.isInVideoMode()) {
                            this.settingItems.add(new CameraOption(
                                    "camera_focus_before_snap",
                                    resources.getString(R.string.cso_title_focus_before_snap),
                                    resources.getString(R.string.cso_description_focus_before_snap),
                                    2,
                                    true));
                        }

                        // Save-as-flipped is offered for camera id 1, and in video mode only with
                        // snapshot support.
                        if (this.cameraSettings.getCameraId() == 1
                                && (!this.cameraSettings.isInVideoMode()
                                || this.cameraSettings.isInVideoMode() && this.cameraSettings.isVideoSnapshotSupported())) {
                            this.settingItems.add(new CameraOption(
                                    "camera_save_as_flipped",
                                    resources.getString(R.string.cso_title_save_as_flipped),
                                    resources.getString(R.string.cso_description_save_as_flipped),
                                    2,
                                    true));
                        }

                        // Video mode lists size, frame rate, bitrate and audio source; photo mode
                        // lists picture size.
                        if (this.cameraSettings.isInVideoMode()) {

                            if (this.cameraSettings.hasVideoSizes()) {
                                this.settingItems.add(new CameraOption(
                                        "camera_video_size",
                                        resources.getString(R.string.cso_title_video_quality),
                                        this.cameraSettings.getVideoSize().toString(),
                                        1,
                                        true));
                            }
                            if (this.cameraSettings.isVideoRiskOptions()) {

                                if (this.cameraSettings.hasVideoFpsValues()) {
                                    this.settingItems.add(new CameraOption(
                                            "camera_video_fps",
                                            resources.getString(R.string.cso_title_frame_rate),
                                            this.cameraSettings.getVideoFps(),
                                            1,
                                            true));
                                }
                                if (this.cameraSettings.hasVideoBitrates()) {
                                    this.settingItems.add(new CameraOption(
                                            "camera_video_bitrate",
                                            resources.getString(R.string.cso_title_bit_rate),
                                            this.cameraSettings.getVideoBitrate(),
                                            1,
                                            true));
                                }
                            }
                            if (this.cameraSettings.hasAudioSources()) {
                                this.settingItems.add(new CameraOption(
                                        "camera_audio_source",
                                        resources.getString(R.string.cso_title_audio_source),
                                        this.cameraSettings.getAudioSource(),
                                        1,
                                        true));
                            }
                        }
                        else if (this.cameraSettings.hasPictureSizes()) {
                            this.settingItems.add(new CameraOption(
                                    "camera_picture_size",
                                    resources.getString(R.string.cso_title_picture_size),
                                    this.cameraSettings.getPictureSize().toString(),
                                    1,
                                    true));
                        }
                        if (this.cameraSettings.hasWhiteBalances()) {
                            this.settingItems.add(new CameraOption(
                                    "camera_white_balance",
                                    resources.getString(R.string.cso_title_white_balance),
                                    this.cameraSettings.getWhiteBalance(),
                                    1,
                                    true));
                        }
                        if (this.cameraSettings.hasFocusModes()) {
                            this.settingItems.add(new CameraOption(
                                    "camera_focus_mode",
                                    resources.getString(R.string.cso_title_focus_mode),
                                    this.cameraSettings.getFocusMode(),
                                    1,
                                    true));
                        }
                        if (this.cameraSettings.hasSceneModeList()) {
                            this.settingItems.add(new CameraOption(
                                    "camera_scene_mode",
                                    resources.getString(R.string.cso_title_scene_mode),
                                    this.cameraSettings.getSceneMode(),
                                    1,
                                    true));
                        }
                        if (this.cameraSettings.hasColorEffects()) {
                            this.settingItems.add(new CameraOption(
                                    "camera_color_effect",
                                    resources.getString(R.string.cso_title_color_effect),
                                    this.cameraSettings.getColorEffect(),
                                    1,
                                    true));
                        }

                        this.settingOptionsRecycler.setAdapter(this.settingItemAdapter);

                        // Hide the second top panels
                        this.topControlRecycler.setVisibility(View.VISIBLE);
                        // Posted to the recycler, so the hiding runs after this message has
                        // finished.
                        this.topControlRecycler.post(new Runnable() {

                            @Override
                            public void run() {
                                CameraShutterPanelFragment.this.flashRecycler.setVisibility(View.GONE);
                                CameraShutterPanelFragment.this.timerRecycler.setVisibility(View.GONE);
                                CameraShutterPanelFragment.this.seekBarPanel.setVisibility(View.GONE);
                                CameraShutterPanelFragment.this.isoRecycler.setVisibility(View.GONE);
                                CameraShutterPanelFragment.this.moreRecycler.setVisibility(View.GONE);
                            }
                        });

                        // Video mode panel [brightness, flash, ae_lock, exposure]
                        this.videoModeItems.clear();
                        // Brightness always leads the strip; flash shows only off or torch, the
                        // two modes the strip can switch between.
                        this.videoModeItems.add(new CameraItemInfo(
                                "brightness", R.drawable.sp_brightness_manual, 1, 3, true, true));
                        if (this.cameraSettings.hasMultipleFlashModes() && this.cameraSettings.getCameraId() == 0) {

                            int flashIcon;
                            switch (this.cameraSettings.getFlashMode()) {
                                case 1:
                                    flashIcon = R.drawable.sp_flash_torch;
                                    break;
                                default:
                                    flashIcon = R.drawable.sp_flash_off;
                                    break;
                            }
                            this.videoModeItems.add(new CameraItemInfo("flash", flashIcon, 1, 3, true, true));
                        }
                        if (this.cameraSettings.isAutoExposureLockSupported()) {

                            int aeIcon = this.cameraSettings.isAeLock() ?
                                    R.drawable.sp_ae_lock : R.drawable.sp_ae_unlock;
                            this.videoModeItems.add(new CameraItemInfo("ae_lock", aeIcon, 1, 3, true, true));
                        }
                        if (this.cameraSettings.hasExposureRange()) {
                            this.videoModeItems.add(new CameraItemInfo(
                                    "exposure", R.drawable.sp_exposure, 1, 3, true, true));
                        }

                        columns = this.videoModeItems.size();
                        if (columns > 0) {

                            this.videoModeRecycler.setLayoutManager(
                                    new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL));

                            // When taller than wide, the height becomes (width / columns + width)
                            // x columns, so width 100 with 4 columns gives 500; otherwise the same
                            // formula sets the width from the height. A recycler not yet laid out
                            // reports 0 and gets 0.
                            int height = this.videoModeRecycler.getHeight();
                            int width = this.videoModeRecycler.getWidth();

                            if (height > width) {
                                height = (width / columns + width) * columns;
                            }
                            else {
                                width = (height / columns + height) * columns;
                            }

                            this.videoModeRecycler.getLayoutParams().width = width;
                            this.videoModeRecycler.getLayoutParams().height = height;
                        }
                        this.videoModeRecycler.setAdapter(this.videoModeAdapter);

                        // Shown only while recording
                        this.videoModeRecycler.setVisibility(View.INVISIBLE);

                        this.gridButton.setImageResource(this.cameraSettings.isShutterScreenGrid()
                                ? R.drawable.ic_grid_on : R.drawable.ic_grid_off);
                    }

                    // Enabling hides the paused image, refreshes indicators and zoom, unlocks the
                    // buttons, and sets the shutter look for photo or video, replaying the
                    // recorder state when recording is under way.
                    if (show) {

                        this.shutterBackgroundImage.setVisibility(View.GONE);

                        if (this.cameraSettings.isAutoExposureLockSupported()) {
                            setAeLockIndicator(this.cameraSettings.isAeLock());
                        }
                        if (this.cameraSettings.isFaceDetectionSupported()) {
                            setFaceDetectionIndicator(this.cameraSettings.isFaceDetection());
                        }

                        updateGpsIndicator(this.cameraSettings.gpsState);
                        updateMicIndicator();

                        if (this.cameraSettings.isZoomSupported()) {
                            this.zoomSeekBar.setMax(this.cameraSettings.getMaxZoom());
                            // Inverted bar: progress is max zoom minus zoom, so zoom 0 puts the
                            // thumb at the maximum.
                            this.zoomSeekBar.setProgress(this.cameraSettings.getMaxZoom()
                                    - this.cameraSettings.getZoomValue());

                            // A new listener is built on each enable; it inverts progress the same
                            // way and sends the command when the drag ends.
                            this.zoomSeekBar.setOnSeekBarChangeListener(
                                    new SeekBar.OnSeekBarChangeListener() {

                                        private byte[] command;

                                        @Override
                                        public void onProgressChanged(SeekBar seekBar,
                                                                      int progress,
                                                                      boolean fromUser) {

                                            // Max 30 and progress 20 give zoom 10.
                                            int zoom = CameraShutterPanelFragment.this.cameraSettings.getMaxZoom()
                                                    - progress;
                                            CameraShutterPanelFragment.this.cameraSettings.setZoomValue(zoom);

                                            this.command = appendCommandByte("zom".getBytes(), (byte) zoom);
                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {
                                        }

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {

                                            sendRawCommand(this.command);
                                        }
                                    }
                            );
                            this.zoomSeekBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            this.zoomSeekBar.setOnSeekBarChangeListener(null);
                            this.zoomSeekBar.setVisibility(View.INVISIBLE);
                        }

                        this.watcherContainer.setVisibility(View.VISIBLE);
                        this.rightControlPanel.setVisibility(View.VISIBLE);
                        this.statusIndicatorPanel.setVisibility(View.VISIBLE);

                        this.screenRotationButton.setEnabled(true);
                        // A locked degree fixes rotation and turns the layout now; otherwise the
                        // sensor drives it.
                        if (this.cameraSettings.hasShutterLockedDegree()) {
                            this.orientationAuto = false;
                            this.rotation = this.cameraSettings.getShutterLockedDegree();
                            this.screenRotationButton.setImageResource(R.drawable.ic_screen_lock_rotation);
                            applyRotation(true);
                        }
                        else {
                            this.orientationAuto = true;
                            this.screenRotationButton.setImageResource(R.drawable.ic_screen_rotation);
                        }

                        this.screenRotationFixButton.setEnabled(true);
                        this.shutterButton.setEnabled(true);
                        this.gridButton.setEnabled(true);
                        this.settingsButton.setEnabled(true);

                        int cameraState = this.cameraSettings.getCameraState();

                        if (this.cameraSettings.isInVideoMode()) {
                            this.shutterButton.setBackgroundResource(R.drawable.st_button_video);

                            switch (cameraState) {
                                case 7:
                                    this.handleUiMessage(RECORDER_STATE_UI, 1, null);
                                    break;
                                // Paused: replays start and then pause, so the icons and the rec
                                // indicator match a paused recording.
                                case 8:
                                    this.handleUiMessage(RECORDER_STATE_UI, 1, null);
                                    this.handleUiMessage(RECORDER_STATE_UI, 2, null);
                                    break;
                                default:
                                    this.shutterImage.setImageResource(R.drawable.sp_circle);
                                    // Idle video mode shows the plain circle in the video colour.
                                    this.shutterImage.setColorFilter(resources.getColor(R.color.video_mode));
                                    break;
                            }
                        }
                        else {
                            this.shutterButton.setBackgroundResource(R.drawable.st_button_shutter);
                            this.shutterImage.setImageResource(R.drawable.sp_circle);
                            this.shutterImage.setColorFilter(resources.getColor(R.color.white));
                        }
                    }
                    else {
                        // Disabling closes panels, paints the preview black, cancels the shutter
                        // restore, resets the timer flags, and returns every control to its idle
                        // look with the buttons disabled.
                        switchPanel(SP_MODE_NONE);

                        try {
                            SurfaceHolder holder = this.previewSurface.getHolder();
                            // The surface may not exist yet and lockCanvas can return null, so
                            // both are checked; any exception is only logged.
                            if (holder.getSurface().isValid()) {

                                Canvas canvas = holder.lockCanvas();
                                if (canvas != null) {
                                    canvas.drawColor(Color.BLACK);
                                    holder.unlockCanvasAndPost(canvas);
                                }
                            }
                        }
                        catch (Exception exc) {
                            Log.e(TAG, "updateUi(): Failed to draw surface: " + exc);
                        }

                        // A pending restore is dropped; the shutter look is reset below anyway.
                        this.shutterHandler.removeCallbacks(this.restoreShutterRunnable);

                        this.countdownActive = false;
                        this.timerRunning = false;
                        this.setControlsHidden(false);

                        this.screenRotationButton.setEnabled(false);
                        this.screenRotationFixButton.setEnabled(false);
                        this.shutterButton.setEnabled(false);
                        this.gridButton.setEnabled(false);
                        this.settingsButton.setEnabled(false);

                        this.topControlRecycler.setVisibility(View.VISIBLE);

                        this.shutterBackgroundImage.setImageResource(R.drawable.sp_linked_camera_pause);
                        this.shutterBackgroundImage.setVisibility(View.VISIBLE);

                        this.settingsButton.setImageResource(R.drawable.ic_settings);
                        this.screenRotationButton.setImageResource(R.drawable.ic_screen_rotation);
                        this.screenRotationButton.setVisibility(View.VISIBLE);
                        this.screenRotationFixButton.setImageResource(R.drawable.ic_screen_rotation_repair);
                        this.screenRotationFixButton.setVisibility(View.VISIBLE);

                        this.shutterButton.setBackgroundResource(R.drawable.st_button_shutter);
                        this.shutterImage.clearAnimation();
                        this.shutterImage.setImageResource(R.drawable.sp_circle);
                        this.shutterImage.setColorFilter(resources.getColor(R.color.white));

                        this.gridButton.setImageResource(R.drawable.ic_grid_off);
                        this.shutterTimerText.setText("");
                        this.recIndicator.clearAnimation();

                        this.watcherContainer.setVisibility(View.INVISIBLE);
                        this.recIndicator.setVisibility(View.INVISIBLE);
                        this.rightControlPanel.setVisibility(View.INVISIBLE);
                        this.videoModeSeekBarPanel.setVisibility(View.INVISIBLE);
                        this.videoModeSeekBarPanel.setVisibility(View.INVISIBLE);
                        this.statusIndicatorPanel.setVisibility(View.INVISIBLE);
                        this.shutterTimerText.setVisibility(View.INVISIBLE);

                        this.zoomSeekBar.setOnSeekBarChangeListener(null);

                        // The sensor drives the layout until the next enable applies a locked
                        // degree.
                        this.orientationAuto = true;
                    }

                    // Enable or disable the top panel items
                    for (CameraItemInfo item : this.topControlAdapter.getItems()) {

                        // more, and brightness in the loop below, keep their selectable flag;
                        // every other item follows show.
                        if (!item.name.equals("more")) {
                            item.selectable = show;
                        }
                    }
                    this.topControlAdapter.notifyDataSetChanged();
                    // Enable or disable the more panel items
                    for (CameraItemInfo item : this.moreAdapter.getItems()) {

                        if (!item.name.equals("brightness")) {
                            item.selectable = show;
                        }
                    }
                    this.moreAdapter.notifyDataSetChanged();
                }
                return;
            }
            case RECORDER_STATE_UI:
                // Any open panel closes before the recorder state changes.
                switchPanel(SP_MODE_NONE);
                switch (state) {

                    case 1:
                        // Recording started
                        this.timerRunning = false;
                        this.setControlsHidden(false);
                        this.shutterTimerText.setText("");
                        this.shutterTimerText.setVisibility(View.INVISIBLE);
                        this.countdownActive = false;
                        // The shutter becomes a stop button, and the snapshot button takes the
                        // camera icon when snapshots are supported; otherwise it hides.
                        this.shutterImage.setImageResource(R.drawable.sp_stop_recording);
                        this.shutterImage.setColorFilter(resources.getColor(R.color.video_mode));
                        if (this.cameraSettings.isVideoSnapshotSupported()) {
                            this.screenRotationFixButton.setImageResource(R.drawable.ic_camera);
                        }
                        else {
                            this.screenRotationFixButton.setVisibility(View.INVISIBLE);
                        }
                        // The pause button hides when the remote device reports an SDK below
                        // Android N.
                        if (this.cameraSettings.getRemoteSdkVersion() < Build.VERSION_CODES.N) {
                            this.screenRotationButton.setVisibility(View.INVISIBLE);
                        }
                        this.screenRotationButton.setImageResource(R.drawable.ic_pause_recording);
                        this.settingsButton.setImageResource(R.drawable.ic_menu);
                        this.statusIndicatorPanel.setVisibility(View.INVISIBLE);
                        this.topControlRecycler.setVisibility(View.INVISIBLE);
                        this.showVideoModePanel();
                        this.zoomSeekBar.setVisibility(View.INVISIBLE);
                        // Not restarted when it already blinks.
                        if (this.recIndicator.getAnimation() == null) {
                            this.recIndicator.setVisibility(View.VISIBLE);
                            this.recIndicator.startAnimation(createBlinkAnimation(1.0F, 0.3F, 1000L));
                        }
                        return;
                    case 2:
                        // Recording paused
                        this.screenRotationButton.setImageResource(R.drawable.ic_resume_recording);
                        this.recIndicator.clearAnimation();
                        return;
                    case 3:
                        // Recording resumed
                        this.screenRotationButton.setImageResource(R.drawable.ic_pause_recording);
                        if (this.recIndicator.getAnimation() == null) {
                            this.recIndicator.startAnimation(createBlinkAnimation(1.0F, 0.3F, 1000L));
                        }
                        return;
                    case 7:
                        // 7 shows the failure dialog and then falls through to the stop steps
                        // shared with 4 and 8.
                        showConfirmDialog(2, R.string.dialog_title_error, R.string.dialog_msg_recording_fail);
                    case 4:
                    case 8:
                        // Recording stopped
                        this.setControlsHidden(false);
                        this.shutterTimerText.setText("");
                        this.shutterTimerText.setVisibility(View.INVISIBLE);
                        this.countdownActive = false;
                        this.recIndicator.clearAnimation();
                        this.recIndicator.setVisibility(View.GONE);
                        this.shutterImage.setImageResource(R.drawable.sp_circle);
                        this.shutterImage.setColorFilter(resources.getColor(R.color.video_mode));
                        if (this.cameraSettings.isVideoSnapshotSupported()) {
                            this.screenRotationFixButton.setImageResource(R.drawable.ic_screen_rotation_repair);
                        }
                        else {
                            this.screenRotationFixButton.setVisibility(View.VISIBLE);
                        }

                        // The rotation button returns to its lock or unlock icon after the pause
                        // and resume icons.
                        if (this.cameraSettings.hasShutterLockedDegree()) {
                            this.screenRotationButton.setImageResource(R.drawable.ic_screen_lock_rotation);
                        }
                        else {
                            this.screenRotationButton.setImageResource(R.drawable.ic_screen_rotation);
                        }
                        this.screenRotationButton.setVisibility(View.VISIBLE);

                        this.settingsButton.setImageResource(R.drawable.ic_settings);
                        this.statusIndicatorPanel.setVisibility(View.VISIBLE);
                        this.topControlRecycler.setVisibility(View.VISIBLE);
                        if (this.cameraSettings.isZoomSupported()) {
                            this.zoomSeekBar.setVisibility(View.VISIBLE);
                        }

                        this.videoModeRecycler.setVisibility(View.INVISIBLE);
                        this.videoModeSeekBarPanel.setVisibility(View.INVISIBLE);
                        return;
                    default:
                        return;
                }
            case UPDATE_FLASH_RM_PANEL:
                updateFlashIcon(state);
                return;
            case UPDATE_TIMER_RM_PANEL:
                updateTimerIcon(state);
                return;
            case UPDATE_EXPOSURE_VALUE:
                // The bar moves only while its panel is open; its listener then updates the label
                // and model.
                if (this.currentPanel == SP_MODE_EXPOSURE) {
                    this.verticalSeekBar.setProgress(state);
                }
                if (this.videoModeExposureSeekBar.getVisibility() == View.VISIBLE) {
                    this.videoModeExposureSeekBar.setProgress(state);
                }
                return;
            case UPDATE_ISO_VALUE:
                // Slider mode moves the bar only while ISO is open; button mode highlights the
                // item.
                if (this.isSliderIso) {
                    if (this.currentPanel == SP_MODE_ISO) {
                        this.verticalSeekBar.setProgress(state);
                    }
                }
                else {
                    this.selectItem(this.isoRecycler, state);
                }
                return;
            case TOGGLE_QUICK_SETTINGS:
                switch (state) {
                    case 10:
                        setAeLockIndicator((Boolean) extra);
                        break;
                    case 11:
                        setFaceDetectionIndicator((Boolean) extra);
                        break;
                    case 12:
                        updateGpsIndicator((Integer) extra);
                        break;
                }
                return;
            case UPDATE_ZOOM_VALUE:
                this.zoomSeekBar.setProgress(state);
                return;
            case UPDATE_SETTING_OPTIONS:
                switch (state) {
                    // 17 to 25 mark the new value in the open option list, then fall through to
                    // the row refresh shared with 13 to 16.
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                        selectOptionValue((String) extra);
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        this.settingItemAdapter.notifyDataSetChanged();
                        break;
                }
                if (state == 15) {
                    updateMicIndicator();
                }
                return;
            case UPDATE_SHUTTER_STATES:
                // 1 shows the countdown only for a set timer; 9 carries the countdown text.
                if (state == 1) {
                    if (this.cameraSettings.getTimerMode() != 0) {
                        this.setControlsHidden(true);
                        this.shutterTimerText.setVisibility(View.VISIBLE);
                    }
                }
                else if (state == 9) {
                    this.shutterTimerText.setText((String) extra);
                }
                return;
            case SHUTTER_STATE_UI: {
                // Any earlier restore runnable is removed first, so only one is ever pending.
                if (state == 1) {
                    this.shutterButton.setEnabled(false);
                    this.shutterImage.setImageResource(R.drawable.sp_progress);
                    this.shutterImage.startAnimation(createRotateAnimation(1000L, Animation.INFINITE, null));
                    // Restore the shutter if the snapping does not finish in time
                    this.shutterHandler.removeCallbacks(this.restoreShutterRunnable);
                    this.shutterHandler.postDelayed(this.restoreShutterRunnable, 20000L);
                }
                else {
                    // 5 resets flags and controls but leaves the spinner and the restore runnable;
                    // 6 and 7 do nothing here in video mode, and outside it fall through to 8,
                    // which also cancels the restore and re-enables the shutter.
                    boolean resetShutter = false;
                    switch (state) {
                        case 5:
                            resetShutter = true;
                            break;
                        case 7:
                        case 6:
                            if (this.cameraSettings.isInVideoMode()) {
                                break;
                            }
                        case 8:
                            this.shutterHandler.removeCallbacks(this.restoreShutterRunnable);
                            this.shutterButton.setEnabled(true);
                            this.shutterImage.setImageResource(R.drawable.sp_circle);
                            this.shutterImage.clearAnimation();
                            resetShutter = true;
                            break;
                    }
                    if (resetShutter) {
                        this.shutterTimerText.setText("");
                        this.shutterTimerText.setVisibility(View.INVISIBLE);
                        this.countdownActive = false;
                        this.setControlsHidden(false);
                        this.cameraSettings.setCameraState(2);
                        this.timerRunning = false;
                    }
                }

                int message;
                // Only 5, 6 and 7 show a toast; 6 also ends the snapshot block early.
                if (state == 7) {
                    message = R.string.toast_fail_take_picture;
                }
                else if (state == 5) {
                    message = R.string.toast_snapping;
                }
                else if (state == 6) {
                    this.shutterHandler.removeMessages(UI_MSG_ALLOW_SNAP);
                    this.snapDone = true;
                    message = R.string.toast_snap_done;
                }
                else {
                    return;
                }
                this.showToast(message);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Runs on the stream thread for each frame packet. The payload follows a fixed signature; a
     * noframe packet draws a grey notice, anything else is decoded from just past the signature,
     * turned and mirrored for the layout, scaled to the surface height and drawn, with the grid
     * when enabled.
     */
    void updateFrameBitmap(byte[] data, int size) {

        if (this.paused.get() || data == null || size <= 0) {
            return;
        }

        byte[] signature = "reneeciou".getBytes();
        // Bytes.indexOf returns the first place the signature occurs, or -1; packets without it
        // are dropped.
        int mark = Bytes.indexOf(data, signature);

        if (mark == -1) {
            return;
        }
        int offset = mark + signature.length;

        // A "noframe" message draws a grey notice instead of a picture. It is only drawn when no
        // real frame was drawn in the last 3 s, which noFrameNoticeAllowed tracks.
        if (Bytes.indexOf(data, "noframe".getBytes()) != -1) {

            if (!this.noFrameNoticeAllowed) {
                return;
            }
            try {
                SurfaceHolder holder = this.previewSurface.getHolder();
                if (!holder.getSurface().isValid()) {
                    return;
                }
                Canvas canvas = holder.lockCanvas();
                if (canvas == null) {
                    return;
                }
                canvas.drawColor(Color.DKGRAY);

                String message = BtCamApp.getAppResources().getString(R.string.warning_msg_no_frame);
                // Text turns with the layout plus the sensor angle: rotation 270 and sensor 90
                // give 0.
                int textRotation = (this.rotation + this.cameraSettings.getSensorOrientation()) % 360;

                TextPaint textPaint = new TextPaint();
                // 16 sp, scaled by the user's font setting.
                textPaint.setTextSize(BtCamApp.getAppResources().getDisplayMetrics().scaledDensity * 16.0F);
                textPaint.setColor(Color.WHITE);

                int canvasWidth = canvas.getWidth();
                int canvasHeight = canvas.getHeight();
                // Lines wrap at 60 percent of the canvas height; the block is centred on the
                // canvas and turned around its middle.
                int layoutWidth = (int) (canvas.getHeight() * 0.6);

                StaticLayout staticLayout = new StaticLayout(
                        message, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, false);
                int textWidth = staticLayout.getWidth();
                int textHeight = staticLayout.getHeight();
                canvas.save();
                canvas.rotate(textRotation, canvasWidth / 2, canvasHeight / 2);
                canvas.translate(canvasWidth / 2 - textWidth / 2, canvasHeight / 2 - textHeight / 2);
                staticLayout.draw(canvas);
                canvas.restore();

                holder.unlockCanvasAndPost(canvas);
            }
            catch (Exception exc) {
                Log.e(TAG, "updateFrameBitmap(): Failed to draw surface: " + exc);
            }
            return;
        }

        // A real frame blocks the notice for 3 s, restarted by each frame.
        this.noFrameNoticeAllowed = false;
        this.shutterHandler.removeMessages(UI_MSG_ALLOW_FRAME_DRAWING);
        this.shutterHandler.sendEmptyMessageDelayed(UI_MSG_ALLOW_FRAME_DRAWING, 3000L);

        // The frame angle adds a quarter turn: rotation 270 and sensor 0 give 0, rotation 90 and
        // sensor 90 give 270.
        int frameRotation = (this.rotation + 90 + this.cameraSettings.getSensorOrientation()) % 360;

        // Frames of the front camera are mirrored
        int flipType = 0;
        if (this.cameraSettings.getCameraId() == 1) {
            // 1 for rotation 0 and 180, 2 for 90 and 270, the same split as the vertical and
            // horizontal flips in the native branch.
            flipType = (this.rotation != 0 && this.rotation != 180) ? 2 : 1;
        }

        if (this.useNativeLibrary) {

            // Decodes the bytes after the signature; size - offset is their length.
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, size - offset);

            // A failed decode clears frameBitmap, so nothing is drawn for this packet.
            if (bitmap == null) {
                this.frameBitmap = null;
                Log.e(TAG, "updateFrameBitmap(): Failed to decode a Webp image");
            }
            else {
                NativeImageUtils util = new NativeImageUtils(bitmap);
                util.rotate(frameRotation);

                if (this.cameraSettings.getCameraId() == 1) {

                    if (this.rotation != 0 && this.rotation != 180) {
                        util.flipHorizontal();
                    }
                    else {
                        util.flipVertical();
                    }
                }
                this.frameBitmap = util.takeBitmap();
            }
        }
        else {
            // The previous bitmap goes in with the new data; the result replaces it, and null
            // means nothing is drawn.
            this.frameBitmap = NativeImageUtils.webpToBitmap(
                    this.frameBitmap, data, offset, size - offset, frameRotation, flipType);
        }

        if (this.frameBitmap == null) {
            return;
        }

        try {
            SurfaceHolder holder = this.previewSurface.getHolder();

            // Frames arriving before the surface exists are decoded but not drawn.
            if (holder.getSurface().isValid()) {

                Canvas canvas = holder.lockCanvas();

                if (canvas != null) {

                    canvas.drawColor(Color.BLACK);

                    int originalWidth = this.frameBitmap.getWidth();
                    int originalHeight = this.frameBitmap.getHeight();
                    int height = this.previewSurface.getHeight();
                    // Scales to the surface height and keeps the aspect ratio: a 640 by 480 frame
                    // on a 1920 by 1080 surface becomes 1440 wide, 240 px from the left. offsetY
                    // is always 0 since height equals the surface height.
                    int width = originalWidth * height / originalHeight;

                    int offsetX = (this.previewSurface.getWidth() - width) / 2;
                    int offsetY = (this.previewSurface.getHeight() - height) / 2;

                    Rect dstRect = new Rect(offsetX, offsetY, width + offsetX, height + offsetY);
                    canvas.drawBitmap(this.frameBitmap, null, dstRect,
                            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

                    if (this.cameraSettings.isShutterScreenGrid() && !this.timerRunning) {

                        // Rule-of-thirds lines: each is first a 4 px black band at alpha 64, then
                        // a 2 px white line in its middle. For width 1440 the vertical lines sit
                        // at x 480 and 960 plus offsetX.
                        int oneThirdX = (int) (width / 3.0F);
                        int oneThirdY = (int) (height / 3.0F);

                        // Dark outline of the grid lines
                        Paint gridPaint = new Paint();
                        gridPaint.setStyle(Paint.Style.FILL);
                        gridPaint.setColor(Color.BLACK);
                        gridPaint.setAlpha(64);

                        int bottom = height - 1 + offsetY;
                        dstRect.set(oneThirdX - 2 + offsetX, offsetY, oneThirdX + 2 + offsetX, bottom);
                        canvas.drawRect(dstRect, gridPaint);
                        int twoThirdsX = oneThirdX * 2;
                        dstRect.set(twoThirdsX - 2 + offsetX, offsetY, twoThirdsX + 2 + offsetX, bottom);
                        canvas.drawRect(dstRect, gridPaint);
                        int right = width - 1 + offsetX;
                        dstRect.set(offsetX, oneThirdY - 2 + offsetY, right, oneThirdY + 2 + offsetY);
                        canvas.drawRect(dstRect, gridPaint);
                        int twoThirdsY = oneThirdY * 2;
                        dstRect.set(offsetX, twoThirdsY - 2 + offsetY, right, twoThirdsY + 2 + offsetY);
                        canvas.drawRect(dstRect, gridPaint);

                        // White grid lines
                        gridPaint.setColor(Color.WHITE);
                        gridPaint.setAlpha(255);
                        dstRect.set(oneThirdX - 1 + offsetX, offsetY, oneThirdX + 1 + offsetX, bottom);
                        canvas.drawRect(dstRect, gridPaint);
                        dstRect.set(twoThirdsX - 1 + offsetX, offsetY, twoThirdsX + 1 + offsetX, bottom);
                        canvas.drawRect(dstRect, gridPaint);
                        dstRect.set(offsetX, oneThirdY - 1 + offsetY, right, oneThirdY + 1 + offsetY);
                        canvas.drawRect(dstRect, gridPaint);
                        dstRect.set(offsetX, twoThirdsY - 1 + offsetY, right, twoThirdsY + 1 + offsetY);
                        canvas.drawRect(dstRect, gridPaint);
                    }

                    this.previewSurface.getHolder().unlockCanvasAndPost(canvas);
                }
            }
        }
        catch (Exception exc) {
            Log.e(TAG, "updateFrameBitmap(): Failed to draw surface: " + exc);
        }
    }
    // endregion

    // region Handlers of the incoming messages

    private class StreamHandler extends Handler {

        StreamHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // Frames that arrive before cameraSettings reports a sync are dropped.
            if (msg.what == MSG_DRAW_FRAME && CameraShutterPanelFragment.this.cameraSettings.isSynced()) {

                // The first frame after a sync enables the UI, once per sync.
                if (!CameraShutterPanelFragment.this.syncSent) {

                    CameraShutterPanelFragment.this.shutterHandler.sendMessage(
                            CameraShutterPanelFragment.this.shutterHandler.obtainMessage(
                                    UI_MSG_UPDATE_UI, UPDATE_STATE_UI, -1, Boolean.valueOf(true)));
                    CameraShutterPanelFragment.this.syncSent = true;
                }

                // Hide the preview if no frame arrives in time
                CameraShutterPanelFragment.this.shutterHandler.removeMessages(UI_MSG_RESET_PREVIEW_SYNC);
                // Each frame pushes the 5 s deadline forward.
                CameraShutterPanelFragment.this.shutterHandler.sendEmptyMessageDelayed(
                        UI_MSG_RESET_PREVIEW_SYNC, 5000L);

                CameraShutterPanelFragment.this.updateFrameBitmap((byte[]) msg.obj, msg.arg1);
            }
        }
    }

    /**
     * Handles incoming commands on their own thread, one at a time, so handleCommand never runs
     * twice at once.
     */
    private class CommandThreadHandler extends Handler {

        CommandThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == MSG_HANDLE_COMMAND) {

                CameraShutterPanelFragment.this.handleCommand((String) msg.obj, msg.arg1);
            }
        }
    }

    /**
     * Main-looper dispatcher for the UI_MSG_* codes. The obj casts follow the senders: Boolean for
     * rotation and shutter control, Integer for the confirm type.
     */
    class ShutterHandler extends Handler {

        ShutterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case UI_MSG_UPDATE_UI:
                    handleUiMessage(msg.arg1, msg.arg2, msg.obj);
                    break;
                case UI_MSG_APPLY_ROTATION:
                    applyRotation((Boolean) msg.obj);
                    break;
                case UI_MSG_SWITCH_PANEL:
                    switchPanel(msg.arg1);
                    break;
                case UI_MSG_CONFIRM_DIALOG:
                    showConfirmDialog((Integer) msg.obj, msg.arg1, msg.arg2);
                    break;
                case UI_MSG_SHOW_SHUTTER_CONTROL:
                    setControlsHidden((Boolean) msg.obj);
                    break;
                case UI_MSG_RESET_PREVIEW_SYNC:
                    // Clearing syncSent lets the next frame enable the UI again.
                    syncSent = false;
                    handleUiMessage(UPDATE_STATE_UI, -1, false);
                    break;
                case UI_MSG_ALLOW_FRAME_DRAWING:
                    noFrameNoticeAllowed = true;
                    break;
                case UI_MSG_ALLOW_SHUTTER:
                    shutterEnabled = true;
                    break;
                case UI_MSG_ALLOW_SNAP:
                    snapDone = true;
                    break;
            }
        }
    }
    // endregion
}
