/*
 * Shows the role selection screen, where the user picks the camera role, the shutter role or the
 * tips, and the host activity, cast to a CameraPanelController in onAttach, is asked to switch
 * modes. In auto-detect shutter mode it tries the bonded phones and computers one connection at a
 * time. connectShutterDevices starts the first attempt, and the Bluetooth listener's
 * onClientConnectFailed starts each next one until a connection succeeds, the list runs out or the
 * user cancels. Bluetooth events reach the fragment through a listener registered in onResume and
 * removed in onPause, and screen-on changes and startup dialogs go through a main-looper handler.
 * The view also runs looping logo animations and an ad banner, all torn down in onDestroyView.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.MainActivity;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.PictureCallback;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DialogFactory;

public class CameraRoleSelectionFragment extends BaseFragment {

    /**
     * Set in onAttach and cleared in onDetach; while it is null, showDialog and keepScreenOn only
     * log.
     */
    private AppCompatActivity activity;
    /**
     * The progress dialog shown during shutter connection attempts. onClientConnected,
     * onClientConnectFailed and onPause read and clear it inside synchronized blocks on this
     * fragment, so only one of them dismisses it.
     */
    private DialogFactory dialog;
    /**
     * Created on the main looper in initViews and released in releaseViews. Besides its two
     * messages, it also carries the delayed posts that keep the logo animations looping.
     */
    private CameraRoleSelectionFragment.MessageHandler handler;
    /**
     * Anchor for the cancellation and share-failure snackbars; emptied and nulled in releaseViews.
     */
    private CoordinatorLayout container;
    private AppCompatImageView cheersLogo;
    private AppCompatImageView flashLogo;
    private AppCompatImageView eyesLogo;
    private AppCompatImageView tipsLogo;
    /**
     * Ad status views, shown or hidden by the ad listener; nulled in releaseViews, so the listener
     * checks them for null.
     */
    private TextView noAdsText;
    private ProgressBar adsProgressBar;
    private AdView adView;
    private AdRequest adRequest;
    /**
     * Devices still to try, in the bonded set's iteration order. The first is removed and
     * connected in connectShutterDevices, and each later one in onClientConnectFailed.
     */
    private CopyOnWriteArrayList<BluetoothDevice> pendingDevices =
            new CopyOnWriteArrayList<BluetoothDevice>();
    /**
     * Restarts the cheers fade. The flash animation posts it 5000 ms after it ends, so one cycle
     * is 1500 ms cheers, 750 ms flash and a 5000 ms pause, about 7.25 s.
     */
    private Runnable cheersAnimRunnable;
    /**
     * Restarts the eyes fade, posted 3000 ms after each 300 ms fade ends, so one blink comes about
     * every 3.3 s.
     */
    private Runnable eyesAnimRunnable;
    /**
     * A pending flag is set while the user is asked to enable Bluetooth. It is acted on in
     * onAdapterEnabled and dropped in onEnableDeclined.
     */
    boolean cameraRolePending = false;
    boolean shutterRolePending = false;
    /**
     * Set by onConnectCancelled and reset before each new auto-detect run. While it is set,
     * running out of devices ends quietly instead of showing the failure warning.
     */
    boolean connectionCancelled = false;

    private static final String LOG_TAG = "CamRoleSelectionFrag";
    /**
     * Non-null only between registerBtListener and unregisterBtListener, so unregistering twice
     * does nothing the second time.
     */
    private MainActivity.BluetoothListener btListener;
    /**
     * Singleton taken in onCreate and nulled in onDestroy; the click handlers, connect callbacks
     * and onPause all dereference it.
     */
    BluetoothManager bluetoothManager;
    /**
     * The host activity seen as a controller. The mode numbers used here are 0 from the camera
     * role, 2 from the shutter role and 3 from the tips logo and the first-run wizard.
     */
    BaseFragment.CameraPanelController callback;

    /**
     * Packs the type and the title and message resource ids into the arguments of a new
     * DialogFactory, which replaces any dialog it had already shown on the activity's fragment
     * manager. Returns the new dialog, or null when the fragment is detached, so a caller that
     * keeps the result must allow for null.
     */
    private DialogFactory showDialog(int type, int title, int message) {
        if (activity != null) {
            Bundle arguments = new Bundle();
            arguments.putInt("type", type);
            arguments.putInt("title", title);
            arguments.putInt("message", message);
            DialogFactory dialog = new DialogFactory();
            dialog.setArguments(arguments);
            dialog.showReplacingPrevious(activity.getSupportFragmentManager());
            return dialog;
        } else {
            Log.e(LOG_TAG, "showDialog(): Activity is null");
        }

        return null;
    }

    /**
     * Reached only through MSG_SCREEN_ON, so the window flag changes on the main looper whichever
     * thread sends the message.
     */
    private void keepScreenOn(boolean on) {
        if (activity != null) {
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            Log.e(LOG_TAG, "keepScreenOn(): Activity is null");
        }
    }

    /**
     * Needs the adapter enabled and the view created, because handler must be non-null. Devices
     * are appended to pendingDevices, not swapped in, so it relies on the previous run having
     * emptied the list, which onPause, onClientConnected, onConnectCancelled and the last
     * onClientConnectFailed all do. Example: a bonded headset, phone and laptop give the list
     * [phone, laptop]; the phone is removed and connected here, and the laptop is left for
     * onClientConnectFailed.
     */
    final void connectShutterDevices() {
        Set<BluetoothDevice> devices = bluetoothManager.getBondedDevices();
        // Stays true when the bonded set is null or empty, or when no device passes the class
        // filter. In those cases the failure dialog appears at once, with no progress dialog and
        // no screen-on.
        boolean warning = true;

        if (devices != null && devices.size() > 0) {
            // search through paired devices, keeping phones, computers and devices of unknown class
            for (BluetoothDevice device : devices) {
                BluetoothClass deviceClass = device.getBluetoothClass();
                // A device whose class is unknown is kept, because its type can't be ruled out.
                if (deviceClass == null || deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.PHONE ||
                        deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.COMPUTER) {
                    pendingDevices.add(device);
                }
            }
            if (pendingDevices.size() > 0) {
                warning = false;
                // The screen stays on until onClientConnectFailed runs out of devices, onClientConnected fires,
                // or onPause() runs; each of these sends false.
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_SCREEN_ON, true));
                // The returned dialog is stored in the shared field that the connect callbacks
                // dismiss; it is null if the fragment has detached.
                dialog = showDialog(4,
                        R.string.progress_dialog_title,
                        R.string.progress_dialog_msg_bt_socket_connection);
                // Only the first device is connected here; the rest are tried by onClientConnectFailed
                // after each attempt ends.
                bluetoothManager.connect(pendingDevices.remove(0));
            }
        }
        if (warning) {
            showDialog(13, R.string.dialog_title_warning,
                    R.string.dialog_msg_shutter_connect_failed);
        }
    }

    /**
     * Fades the cheers logo from opaque to clear once in 1500 ms. When it ends, the flash logo
     * starts its own fade, so the two logos animate one after the other and never together.
     */
    private AlphaAnimation createCheersAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(1500);
        animation.setRepeatCount(0);
        animation.setRepeatMode(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener is dropped at the end so the finished animation no longer holds a
                // reference to this fragment.
                animation.setAnimationListener(null);
                flashLogo.startAnimation(createFlashAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Fades the flash logo once in 750 ms and then schedules cheersAnimRunnable 5000 ms later,
     * which closes the loop back to the cheers fade.
     */
    private AlphaAnimation createFlashAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(750);
        animation.setRepeatCount(0);
        animation.setRepeatMode(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setAnimationListener(null);
                // After releaseViews nulls the handler and runnable, this check ends the loop
                // instead of throwing.
                if (handler != null && cheersAnimRunnable != null) {
                    handler.postDelayed(cheersAnimRunnable, 5000);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        return animation;
    }

    /**
     * Fades the eyes logo once in 300 ms and reposts eyesAnimRunnable after 3000 ms. This loop
     * runs on its own, separate from the cheers and flash loop.
     */
    private AlphaAnimation createEyesAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(300);
        animation.setRepeatCount(0);
        animation.setRepeatMode(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setAnimationListener(null);
                if (handler != null && eyesAnimRunnable != null) {
                    handler.postDelayed(eyesAnimRunnable, 3000);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    /**
     * Shows at most one dialog per call. The version info appears when the stored version string
     * differs, and otherwise the use warning appears on first use or after 30 days. Example: on a
     * fresh install "app_version_info" is empty, so the version info is shown and stored;
     * "use_warning" is still 0, so the next call shows the use warning and stores the current
     * time.
     */
    private void showStartupDialogs() {
        SharedPreferences pref = BtCamApp.getPreferences();
        String version = pref.getString("app_version_info", "");
        int type;
        int title;
        int message;
        // elapsedSeconds stays 0 when no timestamp has been stored, and the lastWarningMillis == 0
        // test covers that case on its own.
        long lastWarningMillis, now, elapsedSeconds = 0;

        // check if show app version info/announcement
        if (!version.equals("1.5.1")) {
            type = 0;
            title = R.string.dialog_title_info;
            message = R.string.dialog_msg_version_info;
            // Stored at once, so the version info shows only once for each version string, even if
            // the dialog can't be shown because the fragment has detached.
            pref.edit().putString("app_version_info", "1.5.1").apply();
        } else {
            // check when user using app first time, or after 30 days
            lastWarningMillis = pref.getLong("use_warning", 0);
            now = System.currentTimeMillis();
            if (lastWarningMillis != 0) {
                elapsedSeconds = (now - lastWarningMillis) / DateUtils.SECOND_IN_MILLIS;
            }
            // The threshold is 86400 s × 30 = 2,592,000 s. A timestamp 31 days old gives 2,678,400
            // s, so the warning is shown and the timestamp is reset. If the clock went backwards,
            // elapsedSeconds is negative and nothing is shown.
            if (lastWarningMillis == 0 || elapsedSeconds >= (DateUtils.DAY_IN_MILLIS / DateUtils.SECOND_IN_MILLIS) * 30) {
                type = 2;
                title = R.string.dialog_title_warning;
                message = R.string.dialog_msg_use_warning;
                // The timestamp is written when the warning is chosen, so the next 30-day window
                // starts now.
                pref.edit().putLong("use_warning", now).apply();
            } else {
                // Nothing is due, so no dialog is shown.
                return;
            }
        }

        showDialog(type, title, message);
    }

    private void unregisterBtListener() {
        if (btListener != null) {
            MainActivity.removeBluetoothListener(btListener);
            btListener = null;
        }
    }

    /**
     * Builds a new listener on every call and keeps it in btListener, so unregisterBtListener
     * removes the instance that was added last. onResume and onPause bracket it.
     */
    private void registerBtListener() {
        btListener = new MainActivity.BluetoothListener() {
            @Override
            public void onConnectCancelled() {
                // Setting this flag and clearing the list stop further device attempts. The later
                // onClientConnectFailed then ends without the failure warning.
                connectionCancelled = true;
                // The screen-on flag is dropped here rather than waiting for the last connect
                // failure, which might never come.
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_SCREEN_ON, false));
                pendingDevices.clear();
                // White, centered text on the cyan gradient; the APK share failure snackbar uses
                // the same style.
                Snackbar snackbar = Snackbar.make(container,
                        R.string.snackbar_bt_connection_cancelled, Snackbar.LENGTH_LONG);
                View view = snackbar.getView();
                view.setBackgroundResource(R.drawable.bg_cyan_gradient);
                TextView textView = view.findViewById(
                        R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(BtCamApp.getInstance().getApplicationContext(),
                        R.color.white));
                textView.setGravity(Gravity.CENTER);
                snackbar.show();
            }

            @Override
            public void onAdapterEnabled() {
                // Both pending roles can be handled in one call. Each flag is cleared before its
                // action runs, so a repeated enable event doesn't start the role a second time.
                if (cameraRolePending) {
                    cameraRolePending = false;
                    if (callback != null) {
                        callback.setMode(0);
                    }
                }
                if (shutterRolePending) {
                    shutterRolePending = false;
                    // Resets any earlier cancellation so this run's failure warning is not
                    // suppressed.
                    connectionCancelled = false;
                    connectShutterDevices();
                }
            }

            @Override
            public void onApkShared(final boolean success) {
                // Arrives on the export thread; the Snackbar is built on the main looper.
                if (!success) {
                    PictureCallback.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            Snackbar snackbar = Snackbar.make(container,
                                    R.string.snackbar_apk_share_failed, Snackbar.LENGTH_LONG);
                            View view = snackbar.getView();
                            view.setBackgroundResource(R.drawable.bg_cyan_gradient);
                            TextView textView = view.findViewById(
                                    R.id.snackbar_text);
                            textView.setTextColor(ContextCompat.getColor(BtCamApp.getInstance().getApplicationContext(),
                                    R.color.white));
                            textView.setGravity(Gravity.CENTER);
                            snackbar.show();
                        }
                    });
                }
            }

            @Override
            public void onClientConnectFailed() {
                // Each failure uses up one device. Example: after the first attempt the list is
                // [laptop]; when the phone fails, the laptop is removed and connected, leaving [];
                // when the laptop fails, the else branch turns the screen flag off, dismisses the
                // dialog and, unless cancelled, shows the warning.
                if (pendingDevices.size() > 0) {
                    bluetoothManager.connect(pendingDevices.remove(0));
                } else {
                    handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_SCREEN_ON, false));
                    // Uses the same monitor as onClientConnected and onPause, so the progress
                    // dialog is dismissed and nulled by only one of them.
                    synchronized (CameraRoleSelectionFragment.this) {
                        if (dialog != null) {
                            dialog.dismissAllowingStateLoss();
                            dialog = null;
                        }
                    }
                    if (!connectionCancelled) {
                        showDialog(13,
                                R.string.dialog_title_warning,
                                R.string.dialog_msg_shutter_connect_failed);
                    }
                }
            }

            @Override
            public void onAdapterDisabled() {
                showDialog(2,
                        R.string.dialog_title_warning,
                        R.string.dialog_msg_bt_disabled);
            }

            @Override
            public void onEnableFailed(int error) {
                // The error value goes in the message slot of the dialog arguments, where the
                // other calls pass a string resource id.
                showDialog(1,
                        R.string.dialog_title_error,
                        error);
            }

            @Override
            public void onClientConnected() {
                // Ends the attempt: the screen flag is dropped and the progress dialog closed. The
                // connected session itself is handled outside this fragment.
                handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_SCREEN_ON, false));
                synchronized (CameraRoleSelectionFragment.this) {
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                        dialog = null;
                    }
                    // Emptying the list makes any later onClientConnectFailed go to its final branch
                    // instead of connecting again.
                    pendingDevices.clear();
                }
            }

            @Override
            public void onEnableDeclined() {
                // Both roles are dropped, so a later enable event from any source won't start a
                // role the user didn't finish asking for.
                cameraRolePending = false;
                shutterRolePending = false;
            }
        };
        MainActivity.addBluetoothListener(btListener);
    }

    /**
     * Called from onCreateView. The handler is created first because the runnables, the animation
     * listeners and onResume all use it.
     */
    private void initViews(View rootView) {
        handler = new MessageHandler(Looper.getMainLooper());
        // initialize animation runnable
        cheersAnimRunnable = new Runnable() {
            @Override
            public void run() {
                if (cheersLogo != null) {
                    cheersLogo.startAnimation(createCheersAnimation());
                }
            }
        };
        eyesAnimRunnable = new Runnable() {
            @Override
            public void run() {
                if (eyesLogo != null) {
                    eyesLogo.startAnimation(createEyesAnimation());
                }
            }
        };

        container = rootView.findViewById(R.id.camera_role_container);

        // allow user to show settings dialog
        AppCompatImageView settings = rootView.findViewById(
                R.id.camera_role_settings);
        settings.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDialog(10,
                        R.string.dialog_title_app_settings, -1);
            }
        });
        // allow user to show app contributor list
        AppCompatImageView contributorList = rootView.findViewById(R.id.app_contributor_list);
        contributorList.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AnalyticsEvents.logButtonSelect("role_author", "author");
                showDialog(11,
                        R.string.dialog_title_app_contributors, -1);
            }
        });

        // allow user to select camera role
        RelativeLayout cameraRole = rootView.findViewById(R.id.role_camera);
        cameraRole.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // A camera role click is ignored while BtCamApp.panelVisible is set; the shutter
                // role has no such check.
                if (!BtCamApp.panelVisible) {
                    AnalyticsEvents.logButtonSelect("role_camera", "camera");
                    // The flag is set first and cleared once the role starts. It stays set only
                    // when the user is asked to enable Bluetooth, and onAdapterEnabled picks it up
                    // from there.
                    cameraRolePending = true;
                    if (bluetoothManager.isAdapterEnabled()) {
                        cameraRolePending = false;
                        if (callback != null) {
                            callback.setMode(0);
                        }
                    } else {
                        // With an adapter that is off, the user is asked to enable it and
                        // cameraRolePending stays set for onAdapterEnabled. With no adapter at
                        // all, the camera role still starts.
                        if (bluetoothManager.hasAdapter()) {
                            showDialog(6,
                                    R.string.dialog_title_permission_request,
                                    R.string.dialog_msg_enable_bt_request);
                        } else {
                            cameraRolePending = false;
                            if (callback != null) {
                                callback.setMode(0);
                            }
                        }
                    }
                }
            }
        });

        // allow user to select shutter role
        RelativeLayout shutterRole = rootView.findViewById(R.id.role_shutter);
        shutterRole.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AnalyticsEvents.logButtonSelect("role_shutter", "shutter");
                SharedPreferences pref = BtCamApp.getPreferences();
                // Defaults to false, so manual mode is used unless auto-detect has been turned on.
                boolean autoDetect = pref.getBoolean("panel_auto_detect", false);
                if (!autoDetect) { // manual mode
                    // In manual mode any adapter, even a disabled one, is enough to switch to mode
                    // 2. Without an adapter it falls through to the not-supported dialog.
                    if (bluetoothManager.hasAdapter()) {
                        if (callback != null) {
                            callback.setMode(2);
                        }
                        return;
                    }
                } else { // auto detection mode, connect to the paired devices one by one
                    shutterRolePending = true;
                    if (bluetoothManager.isAdapterEnabled()) {
                        shutterRolePending = false;
                        connectionCancelled = false;
                        connectShutterDevices();
                        return;
                    } else if (bluetoothManager.hasAdapter()) {
                        showDialog(6,
                                R.string.dialog_title_permission_request,
                                R.string.dialog_msg_enable_bt_request);
                        return;
                    } else {
                        // No adapter: the flag is cleared and control falls through to the same
                        // error dialog that manual mode uses.
                        shutterRolePending = false;
                    }
                }
                // Reached only when the device has no Bluetooth adapter, in either mode.
                showDialog(1,
                        R.string.dialog_title_error,
                        R.string.dialog_msg_bt_not_supported);
            }
        });

        cheersLogo = rootView.findViewById(R.id.camera_role_logo_cheers);
        // Starts both loops. The flash logo is not started here because the end of the cheers fade
        // starts it.
        cheersLogo.startAnimation(createCheersAnimation());
        flashLogo = rootView.findViewById(R.id.camera_role_logo_flash);
        eyesLogo = rootView.findViewById(R.id.camera_role_logo_eyes);
        eyesLogo.startAnimation(createEyesAnimation());
        tipsLogo = rootView.findViewById(R.id.camera_role_logo_tips);
        tipsLogo.startAnimation(AnimationUtils.loadAnimation(BtCamApp.getInstance().getApplicationContext(),
                R.anim.shaking));
        tipsLogo.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (callback != null) {
                    callback.setMode(3);
                }
            }
        });
        // A long click shares the APK. Returning true consumes the long click, so the tips click
        // does not also fire.
        tipsLogo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (callback != null) {
                    callback.shareApk();
                }
                return true;
            }
        });

        AppCompatTextView version = rootView.findViewById(R.id.version);
        version.setText("v1.5.1");

        // load google admob
        noAdsText = rootView.findViewById(R.id.no_ads_available);
        adsProgressBar = rootView.findViewById(R.id.ads_loading_progress_bar);
        // The spinner stays visible until the ad either loads or fails, and both callbacks hide
        // it.
        adsProgressBar.setVisibility(View.VISIBLE);
        // MULTIPLY with white keeps the drawable's own colors and alpha while applying the tint.
        adsProgressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(BtCamApp.getInstance().getApplicationContext(), R.color.white),
                PorterDuff.Mode.MULTIPLY);
        adView = rootView.findViewById(R.id.ad_view);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The null checks cover an ad load that finishes after releaseViews has nulled
                // these views.
                if (noAdsText != null) {
                    noAdsText.setVisibility(View.GONE);
                }
                if (adsProgressBar != null) {
                    adsProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (noAdsText != null) {
                    noAdsText.setVisibility(View.VISIBLE);
                }
                if (adsProgressBar != null) {
                    adsProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        // A new request is built and loaded each time the view is created; releaseViews drops it.
        adRequest = new AdRequest.Builder()
                .addTestDevice("TEST_DEVICE_ID_PLACEHOLDER") // test device
                .build();
        adView.loadAd(adRequest);
    }

    /**
     * Called from onDestroyView and undoes initViews. Each animation's listener is cleared before
     * clearAnimation, so ending it can't run the end callbacks that schedule the next loop step.
     */
    private void releaseViews() {
        container.removeAllViews();
        container = null;

        if (adView != null) {
            adRequest = null;
            adView.removeAllViews();
            adView.setAdListener(null);
            ViewParent parent = adView.getParent();
            // The ad view is detached from its parent before destroy, so the view tree no longer
            // holds it.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        noAdsText = null;
        adsProgressBar = null;

        Animation animation;
        if (tipsLogo != null) {
            animation = tipsLogo.getAnimation();
            if (animation != null) {
                animation.setAnimationListener(null);
                tipsLogo.clearAnimation();
            }
            tipsLogo = null;
        }
        if (cheersLogo != null) {
            animation = cheersLogo.getAnimation();
            if (animation != null) {
                animation.setAnimationListener(null);
                cheersLogo.clearAnimation();
            }
            cheersLogo = null;
        }
        if (eyesLogo != null) {
            animation = eyesLogo.getAnimation();
            if (animation != null) {
                animation.setAnimationListener(null);
                eyesLogo.clearAnimation();
            }
            eyesLogo = null;
        }
        if (flashLogo != null) {
            animation = flashLogo.getAnimation();
            if (animation != null) {
                animation.setAnimationListener(null);
                flashLogo.clearAnimation();
            }
            flashLogo = null;
        }
        if (handler != null) {
            // Drops any pending animation runnables and any queued MSG_SCREEN_ON or startup-dialog
            // message that had not yet run.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        cheersAnimRunnable = null;
        eyesAnimRunnable = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onCreate() reassigns bluetoothManager. Any code reaching it after this line throws.
        bluetoothManager = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera_role_selection, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException if the host is not an AppCompatActivity that also
        // implements CameraPanelController.
        this.activity = (AppCompatActivity) activity;
        callback = (BaseFragment.CameraPanelController) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bluetoothManager = BluetoothManager.getInstance();
    }

    /**
     * Switches straight to mode 2, without the adapter and auto-detect checks that the shutter
     * role click makes.
     */
    public void selectShutterRole() {
        if (callback != null) {
            callback.setMode(2);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With callback null, any later click or Bluetooth event skips setMode instead of reaching
        // a detached activity.
        callback = null;
        activity = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // Runs after onPause, so the listener is already unregistered when the handler and views
        // are released here.
        super.onDestroyView();
        releaseViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The wizard's first run takes precedence, and the startup dialogs are skipped while it is
        // active or the panel is visible.
        if (callback != null) {
            callback.setPanelVisible(true);
        }
        // The listener is registered on every call and removed in onPause().
        registerBtListener();
        if (BtCamApp.wizardFirstRun) {
            if (callback != null) {
                callback.setMode(3);
            }
        } else if (!BtCamApp.panelVisible) {
            // Queued on the main looper, so the startup dialog appears after onResume has
            // returned.
            handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_SHOW_STARTUP_DIALOGS));
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        // The listener is removed first. Then the dialog and the device list are cleared under the
        // monitor, so no further device is tried, and then the connection in progress is
        // cancelled.
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        unregisterBtListener();
        synchronized (this) {
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
                dialog = null;
            }
            pendingDevices.clear();
        }
        bluetoothManager.cancelConnect();
        // Drops the screen-on flag set by connectShutterDevices in case the attempt was still
        // running.
        handler.sendMessage(handler.obtainMessage(MessageHandler.MSG_SCREEN_ON, false));
    }

    //------------------------- Inner classes-----------------------------------------

    private class MessageHandler extends Handler {
        //-------------- messages --------------------
        public static final int MSG_SCREEN_ON = 0;
        /**
         * Shows at most one startup dialog through showStartupDialogs; onResume sends it.
         */
        public static final int MSG_SHOW_STARTUP_DIALOGS = 1;

        //---------------- methods ----------------------
        MessageHandler(Looper looper) {
            super(looper);
        }

        //------------- Handler methods -------------------

        @Override
        public void handleMessage(Message msg) {
            // MSG_SCREEN_ON needs a Boolean in obj, because unboxing a null throws. Other message
            // codes are ignored.
            switch (msg.what) {
                case MSG_SCREEN_ON:
                    keepScreenOn((Boolean) msg.obj);
                    break;
                case MSG_SHOW_STARTUP_DIALOGS:
                    showStartupDialogs();
                    break;
            }
        }

    }// MessageHandler


}
