/*
 * Hosts the app's pages in one fragment container and turns Bluetooth and permission events into
 * calls on registered listeners. BluetoothManager gets uiHandler, an EventHandler on the main
 * looper, and its numbered messages fan out to the static bluetoothListeners list, while received
 * bytes pass through onDataReceived to DataHandler on its own thread. Fragments call back through
 * the CameraPanelController methods to switch pages, go back, lock orientation, toggle fullscreen
 * and check permissions. Permission results return as messages 30 to 36, which continue the camera
 * permission chain or the APK export, and onResume replays a page change deferred while paused and
 * a Back that failed.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.fragment.BaseFragment;
import tw.garbetia.reneeciou.bluetooth.remote.camera.fragment.CameraPanelFragment;
import tw.garbetia.reneeciou.bluetooth.remote.camera.fragment.CameraRoleSelectionFragment;
import tw.garbetia.reneeciou.bluetooth.remote.camera.fragment.CameraShutterPanelFragment;
import tw.garbetia.reneeciou.bluetooth.remote.camera.fragment.ScanFragment;
import tw.garbetia.reneeciou.bluetooth.remote.camera.fragment.WizardContainerFragment;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DialogFactory;

/**
 * Passes itself and uiHandler to BluetoothManager.initialize in onCreate; as a DataListener its
 * onDataReceived moves incoming bytes onto the data thread, and as a CameraPanelController it
 * serves the page, window and permission calls made by fragments.
 */
public class MainActivity extends AppCompatActivity
        implements BluetoothManager.DataListener, BaseFragment.CameraPanelController
{
    private static final String TAG = "MainActivity";
    /**
     * FRAGMENT_TAG and DIALOG_FRAGMENT_TAG are only looked up, in clearFragments; every page is
     * added under one of the per-page tags below, and navigateBack, onBackPressed and onResume
     * find the camera, shutter and wizard pages by those tags.
     */
    private static final String FRAGMENT_TAG = "fragment";
    private static final String DIALOG_FRAGMENT_TAG = "dialog";
    private static final String CAMERA_FRAGMENT_TAG = "camera_frag";
    private static final String ROLE_FRAGMENT_TAG = "role_frag";
    private static final String WIZARD_FRAGMENT_TAG = "wizard_frag";
    private static final String SCAN_FRAGMENT_TAG = "scan_frag";
    private static final String SHUTTER_FRAGMENT_TAG = "shutter_frag";

    /**
     * Request codes handed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult; the same code also goes to the denial dialog as its extra. Codes
     * 103 and 106 both ask for WRITE_EXTERNAL_STORAGE and differ only in what the grant resumes:
     * the camera permission chain or the APK export.
     */
    private static final int REQUEST_PERMISSION_FINE_LOCATION = 100;
    private static final int REQUEST_PERMISSION_COARSE_LOCATION = 101;
    private static final int REQUEST_PERMISSION_CAMERA = 102;
    private static final int REQUEST_PERMISSION_WRITE_STORAGE = 103;
    private static final int REQUEST_PERMISSION_READ_STORAGE = 104;
    private static final int REQUEST_PERMISSION_RECORD_AUDIO = 105;
    private static final int REQUEST_PERMISSION_APK_SHARE_STORAGE = 106;

    /**
     * Page selectors for setMode; pendingPage holds one of them, or -1, while the activity is
     * paused.
     */
    private static final int CAMERA_MODE = 0;
    private static final int SHUTTER_MODE = 1;
    private static final int SCAN_MODE = 2;
    private static final int WIZARD_MODE = 3;

    /**
     * Used only with dataHandler, which is a separate Handler from uiHandler, so this value is not
     * part of the numbering EventHandler switches on.
     */
    private static final int MSG_DATA_RECEIVED = 15;

    /**
     * No-op base class: listeners override only the callbacks they need and register through
     * addActivityListener. onOrientationChanged comes from the orientation sensor listener,
     * onTrimMemory from the activity's onTrimMemory, and onCameraBack and onShutterBack from
     * navigateBack when a visible camera or shutter page should handle Back itself.
     */
    public static class ActivityListener
    {
        public void onTrimMemory(int level)
        {
        }
        public void onOrientationChanged(int orientation)
        {
        }
        public void onCameraBack()
        {
        }
        public void onShutterBack()
        {
        }
    }

    /**
     * No-op base class for Bluetooth events, registered through addBluetoothListener. Most
     * callbacks run on the main thread from EventHandler; onDataReceived runs on the data thread
     * and onApkShared on the worker thread exportApk starts. onDiscoveryBegun is package-private,
     * so only classes in this package can override it.
     */
    public static class BluetoothListener
    {
        public void onDiscoverableChanged(boolean isDiscoverable)
        {
        }
        void onDiscoveryBegun()
        {
        }
        public void onAdapterEnabled()
        {
        }
        public void onConnectStarted()
        {
        }
        public void onClientConnected()
        {
        }
        public void onDisconnected()
        {
        }
        public void onClientConnectFailed()
        {
        }
        public void onListeningFailed()
        {
        }
        public void onConnectCancelled()
        {
        }
        public void onAdapterDisabled()
        {
        }
        public void onEnableFailed(int errorMessageId)
        {
        }
        public void onDiscoveryEnded()
        {
        }
        public void onEnableDeclined()
        {
        }
        public void onDeviceChosen()
        {
        }
        public void onCoarseLocationPermissionResult(boolean granted)
        {
        }
        public void onApkShared(boolean success)
        {
        }
        public void onDataReceived(byte[] data)
        {
        }
    }

    /**
     * Runs on the main looper given in onCreate, so every listener it calls may touch views.
     * BluetoothManager posts codes 0 to 14 to it, this activity posts 30 to 37, and the same
     * handler also runs the Runnables posted by setMode, lockOrientation, navigateBack and the
     * delayed dialogs.
     */
    private class EventHandler extends Handler
    {
        EventHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Codes 0 - 14 are sent by BluetoothManager.
            switch (msg.what)
            {
                // Code 0 only shows an error dialog; no listener is told.
                case 0:
                    showDialog(1, R.string.dialog_title_error,
                            R.string.dialog_msg_bt_not_supported, -1);
                    break;
                case 1:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onAdapterEnabled();
                    }
                    break;
                case 2:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onAdapterDisabled();
                    }
                    break;
                case 3:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onDeviceChosen();
                    }
                    break;
                case 4:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onConnectCancelled();
                    }
                    break;
                case 5:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onDiscoveryBegun();
                    }
                    break;
                case 6:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onDiscoveryEnded();
                    }
                    break;
                case 7:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onEnableDeclined();
                    }
                    break;
                // Codes 8 and 9 carry a Boolean and an Integer in msg.obj; the casts unbox them,
                // so a null obj would throw NullPointerException here, and the same holds for the
                // Boolean casts below.
                case 8:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onDiscoverableChanged((boolean)msg.obj);
                    }
                    break;
                case 9:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onEnableFailed((int)msg.obj);
                    }
                    break;
                case 10:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onConnectStarted();
                    }
                    break;
                case 11:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onClientConnected();
                    }
                    // The Boolean in msg.obj decides whether the shutter page follows: when it is
                    // false, setMode(SHUTTER_MODE) is called after all listeners have been told of
                    // the connection.
                    if (!(boolean)msg.obj)
                    {
                        setMode(SHUTTER_MODE);
                    }
                    break;
                case 12:
                    // Listeners hear of the failed connect only when msg.obj is false; a true
                    // value is dropped here.
                    if (!(boolean)msg.obj)
                    {
                        for (BluetoothListener listener: bluetoothListeners)
                        {
                            listener.onClientConnectFailed();
                        }
                    }
                    break;
                case 13:
                    // Disconnects first if a socket is still connected, then forwards msg.obj as
                    // MSG_CLIENT_ONLY_UI_UPDATE after 150 ms, so listeners get onDisconnected only
                    // after disconnect has returned. With a false obj the warning dialog follows
                    // 300 ms after that, about 450 ms after code 13 arrived.
                    if (bluetoothController.isConnected())
                    {
                        bluetoothController.disconnect();
                    }
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(MSG_CLIENT_ONLY_UI_UPDATE, msg.obj), 150);
                    break;
                case 14:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onListeningFailed();
                    }
                    break;
                // Results for the camera chain permissions. A true result asks for the next
                // permission in pendingPermissions; a false one does not call
                // requestNextCameraPermission, so no further permission is asked for and the
                // camera is not started from this path.
                case REQUEST_PERMISSION_FINE_LOCATION_WITHOUT_QUITTING_APP:
                case REQUEST_PERMISSION_CAMERA_WITHOUT_QUITTING_APP:
                case REQUEST_PERMISSION_WRITE_STORAGE_WITHOUT_QUITTING_APP:
                case REQUEST_PERMISSION_READ_STORAGE_WITHOUT_QUITTING_APP:
                case REQUEST_PERMISSION_RECORD_AUDIO_WITHOUT_QUITTING_APP:
                    if ((boolean)msg.obj)
                    {
                        requestNextCameraPermission();
                    }
                    break;
                // Coarse location is asked for outside the camera chain, so its result only goes
                // to the listeners, carrying the granted flag.
                case REQUEST_PERMISSION_COARSE_LOCATION_WITHOUT_QUITTING_APP:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onCoarseLocationPermissionResult((boolean)msg.obj);
                    }
                    break;
                // A grant re-runs exportApk, which now passes its storage check and starts the
                // copy; a denial ends the export without any onApkShared call.
                case REQUEST_PERMISSION_APK_SHARE_STORAGE_WITHOUT_QUITTING_APP:
                    if ((boolean)msg.obj)
                    {
                        exportApk();
                    }
                    break;
                // Sent by code 13 after it disconnects. warningDialogId keeps what showDialog
                // returns, so onResume can show the disconnection dialog again if the activity was
                // paused when it appeared.
                case MSG_CLIENT_ONLY_UI_UPDATE:
                    for (BluetoothListener listener: bluetoothListeners)
                    {
                        listener.onDisconnected();
                    }
                    if (!(boolean)msg.obj)
                    {
                        // launch a delayed pop up message for final disconnection state
                        uiHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                warningDialogId = showDialog(0,
                                        R.string.dialog_title_info,
                                        R.string.dialog_msg_bt_socket_disconnection_warning, -1);
                            }
                        }, 300);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Codes this activity sends to uiHandler itself, each with a Boolean in msg.obj. They start at
     * 30, above BluetoothManager's 0 to 14, so both sets can share one switch. As static final
     * constants they can serve as case labels even though they are declared after EventHandler.
     */
    private static final int REQUEST_PERMISSION_FINE_LOCATION_WITHOUT_QUITTING_APP = 30;
    private static final int REQUEST_PERMISSION_COARSE_LOCATION_WITHOUT_QUITTING_APP = 31;
    private static final int REQUEST_PERMISSION_CAMERA_WITHOUT_QUITTING_APP = 32;
    private static final int REQUEST_PERMISSION_WRITE_STORAGE_WITHOUT_QUITTING_APP = 33;
    private static final int REQUEST_PERMISSION_READ_STORAGE_WITHOUT_QUITTING_APP = 34;
    private static final int REQUEST_PERMISSION_RECORD_AUDIO_WITHOUT_QUITTING_APP = 35;
    private static final int REQUEST_PERMISSION_APK_SHARE_STORAGE_WITHOUT_QUITTING_APP = 36;
    private static final int MSG_CLIENT_ONLY_UI_UPDATE = 37;

    /**
     * Runs on the DataReceivedThread HandlerThread created in onCreate, so onDataReceived
     * listeners are called off the main thread and have to post to the main thread before touching
     * views. Messages are handled in the order onDataReceived queued them.
     */
    private class DataHandler extends Handler
    {
        DataHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Any other what value is ignored.
            if (msg.what == MSG_DATA_RECEIVED)
            {
                for (BluetoothListener listener: bluetoothListeners)
                {
                    listener.onDataReceived((byte[])msg.obj);
                }
            }
        }
    }

    /**
     * Static, so the lists are shared by every instance of the activity and outlive a recreation.
     * CopyOnWriteArrayList lets the main thread, the data thread and the export worker iterate
     * while listeners are added or removed; each loop walks a snapshot. Duplicates are not
     * checked, so a listener added twice is called twice.
     */
    private static CopyOnWriteArrayList<BluetoothListener> bluetoothListeners =
            new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<ActivityListener> activityListeners =
            new CopyOnWriteArrayList<>();
    private FragmentManager fragmentManager;
    private EventHandler uiHandler;
    private DataHandler dataHandler;
    private OrientationEventListener orientationListener;
    /**
     * Set in onCreate from BluetoothManager.getInstance(); later methods call it without a null
     * check, so they rely on onCreate having run first.
     */
    private BluetoothManager bluetoothController = null;
    /**
     * Permissions still to request for the camera, in the order collected; permissionIndex points
     * at the next one. Both are reset only when requestNextCameraPermission reaches the end of the list.
     */
    private CopyOnWriteArrayList<String> pendingPermissions = new CopyOnWriteArrayList<>();
    private RelativeLayout contentLayout;
    /**
     * Last angle in degrees from the orientation sensor listener, returned by
     * getDeviceOrientation; -1 until the first callback. OrientationEventListener itself also
     * reports ORIENTATION_UNKNOWN, which is -1, when the device lies flat.
     */
    private int orientation = -1;
    /**
     * Index of the next pendingPermissions entry to ask for; requestNextCameraPermission moves it
     * on before each request.
     */
    private int permissionIndex = 0;
    /**
     * Holds what the last disconnection or adapter dialog returned from showDialog, or -1.
     * onResume shows the dialog again when it is 0 or 2 and resets it to -1 otherwise.
     */
    private int warningDialogId = -1;
    /**
     * Mode passed to setMode while paused, or -1; only the most recent call is kept, and onResume
     * replays it only when Bluetooth is connected.
     */
    private int pendingPage = -1;
    /**
     * Set when navigateBack's fragment transaction throws IllegalStateException; onResume then
     * calls onBackPressed once and clears it.
     */
    private boolean pendingBack = false;
    /**
     * True from onResume until onPause, except that onPause leaves it true in camera-only mode;
     * navigateBack also sets it when leaving camera-only mode. setMode defers its work while this
     * is false and camera-only mode is off.
     */
    private boolean resumed = false;
    /**
     * From the use_portrait_mode preference, read at the end of onCreate. When true,
     * startCameraSequence does not lock landscape and navigateBack does not lock portrait.
     */
    private boolean portraitMode = false;

    /**
     * Appends each missing camera-related permission to pendingPermissions and returns true only
     * if the list ends up empty. It adds to whatever the list already holds, and requestNextCameraPermission clears
     * the list. Append order is the order requestNextCameraPermission asks in. READ_EXTERNAL_STORAGE exists only from
     * API 16, hence the version check.
     */
    private boolean collectMissingPermissions()
    {
        Context context = BtCamApp.getInstance().getApplicationContext();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
        {
            pendingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED)
        {
            pendingPermissions.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            pendingPermissions.add(Manifest.permission.RECORD_AUDIO);
        }

        // Example: with only CAMERA and RECORD_AUDIO missing and an empty list, the list becomes
        // [CAMERA, RECORD_AUDIO] and false is returned, so setMode starts the permission chain
        // instead of the camera.
        return pendingPermissions.size() == 0;
    }

    /**
     * Copies the installed APK to a share file and opens the share chooser on a worker thread, so
     * onApkShared reaches listeners on that thread. Without write storage it requests the
     * permission with REQUEST_PERMISSION_APK_SHARE_STORAGE and returns; the grant comes back as
     * message 36 and calls this again.
     */
    private void exportApk()
    {
        // The permission request is asynchronous, so this returns at once; listeners hear nothing
        // until the grant arrives as message 36 and the export starts again.
        if (!checkWriteStoragePermission(REQUEST_PERMISSION_APK_SHARE_STORAGE))
        {
            return;
        }
        // The copy runs on a plain worker thread, so onApkShared listeners are called on that
        // thread and shareFile starts the chooser from it too.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    // getShareFile returns null only when external storage is not mounted and
                    // there is no application context; that case reports failure below.
                    File shareFile = getShareFile();
                    if (shareFile != null)
                    {
                        // An existing share file is shared as it is, without copying again;
                        // deleteShareFiles removes these files when the activity is destroyed.
                        if (!shareFile.exists())
                        {
                            File srcFile = getInstalledApkFile();
                            if (srcFile != null)
                            {
                                // Both streams are closed also when the copy fails part way.
                                try (InputStream in = new FileInputStream(srcFile);
                                     OutputStream out = new FileOutputStream(shareFile))
                                {
                                    // Copies in 1024-byte chunks; read returns -1 at the end of
                                    // the file, which ends the loop.
                                    byte[] data = new byte[1024];
                                    int cnt;
                                    while ((cnt = in.read(data)) > 0)
                                    {
                                        out.write(data, 0, cnt);
                                    }
                                }
                                // Success is reported once the chooser has been started, not once
                                // the user picks a target.
                                shareFile(shareFile);
                                for (BluetoothListener listener : bluetoothListeners)
                                {
                                    listener.onApkShared(true);
                                }
                                return;
                            }
                            // No installed APK path could be found, so nothing is copied and
                            // failure is reported.
                            for (BluetoothListener listener : bluetoothListeners)
                            {
                                listener.onApkShared(false);
                            }
                            return;
                        }
                        Log.i(TAG, shareFile + "  existed!");
                        shareFile(shareFile);
                        for (BluetoothListener listener : bluetoothListeners)
                        {
                            listener.onApkShared(true);
                        }
                        return;
                    }
                    for (BluetoothListener listener : bluetoothListeners)
                    {
                        listener.onApkShared(false);
                    }
                }
                catch (Exception ignored)
                {
                    // Any exception from getting the files, copying or starting the chooser is
                    // reported as failure.
                    for (BluetoothListener listener : bluetoothListeners)
                    {
                        listener.onApkShared(false);
                    }
                }
            }
        }.start();
    }

    /**
     * Returns the installed APK as listed in the package's public source directory, or null when
     * the context, package manager, package name or application info is missing or the path is
     * empty.
     */
    private File getInstalledApkFile()
    {
        Context context = BtCamApp.getInstance().getApplicationContext();
        if (context != null)
        {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            if (pm != null && packageName != null && packageName.length() > 0)
            {
                ApplicationInfo applicationInfo = null;
                try
                {
                    // Flags 0 asks for the plain ApplicationInfo; NameNotFoundException leaves it
                    // null, which falls through to the null return.
                    applicationInfo = pm.getApplicationInfo(packageName, 0);
                }
                catch (PackageManager.NameNotFoundException ignored)
                {
                }
                if (applicationInfo != null)
                {
                    String publicSourceDir = applicationInfo.publicSourceDir;
                    if (publicSourceDir != null && publicSourceDir.length() > 0)
                    {
                        return new File(publicSourceDir);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Chooses where the copy goes: the public Downloads directory on mounted external storage, or
     * the app's private files directory otherwise. The use_zip_extension preference picks the
     * name; for example, with it true and storage mounted the result is Downloads/BtCam.zip.
     */
    private File getShareFile()
    {
        boolean useZip = BtCamApp.getPreferences().getBoolean("use_zip_extension", false);
        if (isExternalStorageMounted())
        {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Creates the Downloads directory if needed; mkdirs returns false when it already
            // exists, and the result is not used.
            dir.mkdirs();
            return new File(dir, useZip?"BtCam.zip":"BtCam.apk");
        }
        Context context = BtCamApp.getInstance().getApplicationContext();
        if (context != null)
        {
            return new File(context.getFilesDir(), useZip?"BtCam.zip":"BtCam.apk");
        }
        return null;
    }

    // This function is to remove files that is generated during sharing APK.
    private void deleteShareFiles()
    {
        try
        {
            // Downloads copies are deleted only with write permission on mounted storage. Both
            // names are tried because either may have been written, depending on use_zip_extension
            // at export time.
            if (hasWriteStoragePermission() && isExternalStorageMounted())
            {
                File file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "BtCam.zip");
                if (file.exists())
                {
                    file.delete();
                }
                file = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "BtCam.apk");
                if (file.exists())
                {
                    file.delete();
                }
            }
            // The private-directory copies are checked whatever the external storage state; every
            // failure in this method is swallowed.
            Context context = BtCamApp.getInstance().getApplicationContext();
            if (context != null)
            {
                File file = new File(context.getFilesDir(), "BtCam.zip");
                if (file.exists())
                {
                    file.delete();
                }
                file = new File(context.getFilesDir(), "BtCam.apk");
                if (file.exists())
                {
                    file.delete();
                }
            }
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Builds the DialogFactory arguments: type, title and message resource ids, and extra, which
     * is the request code for permission dialogs or -1. Returns whatever
     * DialogFactory.showReplacingPrevious returns.
     */
    private int showDialog(int dialogType, int titleId, int messageId, int extra)
    {
        // The four values are stored under the keys type, title, message and extra as the
        // DialogFactory fragment's arguments.
        Bundle bundle = new Bundle();
        bundle.putInt("type", dialogType);
        bundle.putInt("title", titleId);
        bundle.putInt("message", messageId);
        bundle.putInt("extra", extra);
        DialogFactory factory = new DialogFactory();
        factory.setArguments(bundle);
        // The returned value is what warningDialogId stores; only the disconnection and adapter
        // dialog callers keep it.
        return factory.showReplacingPrevious(getSupportFragmentManager());
    }

    /**
     * Finds the panel layout that setPanelVisible toggles and caches the support fragment manager
     * first, since navigateBack, showFragment and clearFragments use fragmentManager without a
     * null check.
     */
    private void initContent(Bundle savedInstanceState)
    {
        contentLayout = findViewById(R.id.activity_main_content);
        fragmentManager = getSupportFragmentManager();

        // If activity is recreated
        if (savedInstanceState != null)
        {
            // ignore
            return;
        }

        // Reached only on a fresh start, since a recreation returns above and leaves the restored
        // pages in place. In camera-only mode setMode passes its paused check only because
        // panelCameraOnly is true; resumed is still false during onCreate.
        if (BtCamApp.panelCameraOnly)
        {
            setMode(CAMERA_MODE);
        }
        else
        {
            try
            {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The role page is added without addToBackStack, so Back on it finds an empty back
                // stack and navigateBack offers the exit dialog.
                transaction.add(R.id.fragment_container, new CameraRoleSelectionFragment(), ROLE_FRAGMENT_TAG);
                transaction.commitAllowingStateLoss();
            }
            catch (IllegalStateException e)
            {
                Log.e(TAG, "processView(): IllegalStateException with commitAllowingStateLoss: ", e);
            }
        }
    }

    /**
     * Opens a share chooser for the file. From Android 7 a FileProvider content URI with a read
     * grant is used, since plain file URIs may not be handed to other apps there; older versions
     * use a file URI directly.
     */
    private void shareFile(File shareFile)
    {
        Context context = BtCamApp.getInstance().getApplicationContext();
        if (context != null)
        {
            Uri uri;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(context, "tw.garbetia.reneeciou.bluetooth.remote.camera.apk_provider", shareFile);
            }
            else
            {
                uri = Uri.fromFile(shareFile);
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The MIME type is application/zip whichever file name getShareFile chose.
            intent.setType("application/zip");
            startActivity(Intent.createChooser(intent, getString(R.string.button_share)));
        }
        else
        {
            // Without a context no chooser opens and failure is reported here.
            for (BluetoothListener listener : bluetoothListeners)
            {
                listener.onApkShared(false);
            }
        }
    }

    /**
     * A null listener is ignored; removing one that was never added changes nothing.
     */
    public static void removeActivityListener(ActivityListener listener)
    {
        if (listener == null)
        {
            return;
        }
        activityListeners.remove(listener);
    }

    public static void removeBluetoothListener(BluetoothListener listener)
    {
        if (listener == null)
        {
            return;
        }
        bluetoothListeners.remove(listener);
    }

    /**
     * Returns false only for null; otherwise the listener is appended even if it is already
     * present.
     */
    public static boolean addActivityListener(ActivityListener listener)
    {
        if (listener == null)
        {
            return false;
        }
        activityListeners.add(listener);
        return true;
    }

    public static boolean addBluetoothListener(BluetoothListener listener)
    {
        if (listener == null)
        {
            return false;
        }
        bluetoothListeners.add(listener);
        return true;
    }

    /**
     * Each enable creates and enables a new OrientationEventListener; disable turns off only the
     * one created last.
     */
    private void setOrientationListening(boolean enabled)
    {
        if (enabled)
        {
            orientationListener = new OrientationEventListener(BtCamApp.getInstance()
                    .getApplicationContext())
            {
                @Override
                public void onOrientationChanged(int newOrientation)
                {
                    // Stores the angle for getDeviceOrientation before forwarding it to every
                    // registered ActivityListener.
                    orientation = newOrientation;
                    for (ActivityListener listener: activityListeners)
                    {
                        listener.onOrientationChanged(newOrientation);
                    }
                }
            };
            orientationListener.enable();
        }
        else if (orientationListener != null)
        {
            orientationListener.disable();
        }
    }

    /**
     * Removes only the fragments tagged dialog and fragment; pages under the per-page tags stay
     * until showFragment replaces them. A failed commit is logged and otherwise ignored.
     */
    private void clearFragments()
    {
        try
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG);
            if (fragment != null)
            {
                transaction.remove(fragment);
            }
            fragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
            if (fragment != null)
            {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "clearPreviousFragment(): IllegalStateException with commitAllowingStateLoss: ", e);
        }
    }

    /**
     * Hides the panel and goes fullscreen at once, then waits 400 ms before the orientation step
     * and another 250 ms before the camera page, about 650 ms in all. On the first camera run the
     * first-run flag is cleared in memory and in preferences and orientation is left alone; on
     * later runs landscape is locked unless portraitMode is set.
     */
    private void startCameraSequence()
    {
        setPanelVisible(false);
        setFullscreenMode(true);
        uiHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (BtCamApp.cameraFirstRun)
                {
                    BtCamApp.getPreferences().edit().putBoolean("camera_first_run", false).apply();
                    BtCamApp.cameraFirstRun = false;
                }
                else if (!portraitMode)
                {
                    lockOrientation(true);
                }
                uiHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showFragment(new CameraPanelFragment(), CAMERA_FRAGMENT_TAG);
                    }
                }, 250);
            }
        }, 400);
    }

    /**
     * Read against the application context each time; the result is not cached, so every call sees
     * the current grant.
     */
    private boolean hasWriteStoragePermission()
    {
        return ContextCompat.checkSelfPermission(BtCamApp.getInstance()
                .getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every page is swapped in, so the container holds one page at a time. In camera-only mode
     * nothing goes on the back stack, so Back there always reaches the empty-stack branch of
     * navigateBack.
     */
    public void showFragment(Fragment fragment, String fragmentTag)
    {
        // commitAllowingStateLoss lets the swap go through even after state was saved; if the
        // fragment manager still throws IllegalStateException, the page change is only logged and
        // does not happen.
        try
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Always use replace, it will trigger remove().
            transaction.replace(R.id.fragment_container, fragment, fragmentTag);
            if (!BtCamApp.panelCameraOnly)
            {
                transaction.addToBackStack(null);
            }
            transaction.commitAllowingStateLoss();
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "startTransaction(): IllegalStateException with commitAllowingStateLoss: ", e);
        }
    }

    //
    // interface BaseFragment.CameraPanelController
    //
    @Override
    public void setPanelVisible(boolean visible)
    {
        // INVISIBLE keeps the layout's space in the hierarchy; before initContent has run
        // contentLayout is null and the call does nothing.
        if (contentLayout != null)
        {
            contentLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * isSubCall skips handing Back to the camera or shutter page and later restores portrait and
     * the normal window; isMultipleCall leaves camera-only mode on an empty back stack and shows
     * errorMessage, a string resource id, as an error dialog 500 ms later.
     */
    @Override
    public void navigateBack(boolean isSubCall, boolean isMultipleCall, final int errorMessage)
    {
        // Let a visible camera or shutter panel handle the back action first.
        if (!isSubCall)
        {
            Fragment fragment = fragmentManager.findFragmentByTag(CAMERA_FRAGMENT_TAG);
            if (fragment != null && fragment.isVisible())
            {
                for (ActivityListener listener : activityListeners)
                {
                    listener.onCameraBack();
                }
                return;
            }
            fragment = fragmentManager.findFragmentByTag(SHUTTER_FRAGMENT_TAG);
            // The shutter page handles Back itself only while a connection is open; without one,
            // Back falls through to the back stack.
            if (fragment != null && fragment.isVisible() && bluetoothController.isConnected())
            {
                for (ActivityListener listener : activityListeners)
                {
                    listener.onShutterBack();
                }
                return;
            }
        }

        try
        {
            // Camera-only mode is left only when isMultipleCall is set; a plain Back on an empty
            // stack, in camera-only mode too, offers the exit dialog.
            if (fragmentManager.getBackStackEntryCount() == 0)
            {
                // Leave camera-only mode back to the role selection page.
                if (isMultipleCall && BtCamApp.panelCameraOnly)
                {
                    BtCamApp.panelCameraOnly = false;
                    // Marked resumed so that setMode calls made after leaving camera-only mode are
                    // not deferred, since with panelCameraOnly now false setMode checks resumed
                    // again.
                    resumed = true;
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragment_container, new CameraRoleSelectionFragment(), ROLE_FRAGMENT_TAG);
                    transaction.commitAllowingStateLoss();
                }
                else
                {
                    // Nothing left on the back stack, ask whether to exit the app.
                    showDialog(3, R.string.dialog_title_exit, R.string.dialog_msg_app_exit, -1);
                }
            }
            else
            {
                // The slide animations are set on a transaction with no operations of its own,
                // committed before popBackStack, which enqueues the pop to run asynchronously.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setCustomAnimations(R.anim.fragment_slide_top_enter, R.anim.fragment_slide_bottom_exit, R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
                transaction.commitAllowingStateLoss();
                fragmentManager.popBackStack();
            }
        }
        catch (IllegalStateException e)
        {
            // The Back is left undone here; pendingBack makes onResume replay it through
            // onBackPressed.
            pendingBack = true;
            Log.e(TAG, "goBack(): IllegalStateException caught: ", e);
        }

        // Restore the window after leaving the camera panel.
        if (isSubCall)
        {
            // Posted, so it runs after the current message; portrait is locked again unless
            // portraitMode is set, in which case orientation is left as it is.
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!portraitMode)
                    {
                        lockOrientation(false);
                    }
                    setFullscreenMode(false);
                }
            });
        }

        if (isMultipleCall)
        {
            // Posted 500 ms later, after the back-stack change above has been queued.
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showDialog(1, R.string.dialog_title_error,
                        errorMessage, -1);
                }
            }, 500);
        }
    }

    //
    // BluetoothManager.DataListener
    //
    @Override
    public void onDataReceived(byte[] data)
    {
        // Hand the data over to the data thread.
        dataHandler.sendMessage(dataHandler.obtainMessage(MSG_DATA_RECEIVED, data));
    }

    /**
     * Turns fullscreen on or off for the camera page. From KitKat the bars become translucent and
     * the decor view gets immersive flags; older versions use FLAG_FULLSCREEN with a low-profile
     * system UI. Turning it off clears what the matching branch set and shows the action bar
     * again.
     */
    @Override
    public void setFullscreenMode(boolean enabled)
    {
        Window window = getWindow();
        ActionBar actionBar = getSupportActionBar();
        if (enabled)
        {
            int flag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (actionBar != null)
            {
                // Without the animation: the stable layout flag below switches the bar's content
                // animation off while it runs, and the content would stay shifted by the bar.
                actionBar.setShowHideAnimationEnabled(false);
                actionBar.hide();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // LOW_PROFILE, HIDE_NAVIGATION and FULLSCREEN hide the bars, the three LAYOUT_
                // flags keep content laid out as if they were hidden, and IMMERSIVE_STICKY lets a
                // swipe show them briefly without clearing the flags.
                flag = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            else
            {
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            window.getDecorView().setSystemUiVisibility(flag);
        }
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag set when
                // entering fullscreen.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
            else
            {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            if (actionBar != null)
            {
                actionBar.show();
            }
        }
    }

    /**
     * While paused, and not in camera-only mode, only the latest mode is remembered for onResume.
     * Otherwise the change is posted to the main looper and tagged fragments are cleared first.
     * CAMERA_MODE with a permission missing starts the permission chain in requestNextCameraPermission instead of the
     * camera; the camera starts when that chain ends with everything granted.
     */
    @Override
    public void setMode(final int mode)
    {
        // Example: two calls while paused, SCAN_MODE then SHUTTER_MODE, leave pendingPage at
        // SHUTTER_MODE; onResume runs it only if Bluetooth is connected, and the SCAN_MODE request
        // is lost.
        if (!resumed && !BtCamApp.panelCameraOnly)
        {
            pendingPage = mode;
            return;
        }

        // Posting to uiHandler lets callers on any thread use setMode; the page swap runs on the
        // main thread after the current message finishes.
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                clearFragments();
                switch (mode)
                {
                    case CAMERA_MODE:
                        if (collectMissingPermissions())
                        {
                            startCameraSequence();
                        }
                        else
                        {
                            // panelVisible stays set while the chain runs; requestNextCameraPermission clears it at
                            // the end.
                            BtCamApp.panelVisible = true;
                            requestNextCameraPermission();
                        }
                        break;
                    // Each non-camera mode swaps in a fresh fragment under its own tag through
                    // showFragment, with no permission check.
                    case SHUTTER_MODE:
                        showFragment(new CameraShutterPanelFragment(), SHUTTER_FRAGMENT_TAG);
                        break;
                    case SCAN_MODE:
                        showFragment(new ScanFragment(), SCAN_FRAGMENT_TAG);
                        break;
                    case WIZARD_MODE:
                        showFragment(new WizardContainerFragment(), WIZARD_FRAGMENT_TAG);
                        break;
                }
            }
        });
    }

    /**
     * Posts the change to the main looper. false locks portrait rather than releasing the lock;
     * unlockOrientation is what hands orientation back to the system.
     */
    @Override
    public void lockOrientation(final boolean landscape)
    {
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (landscape)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        });
    }

    /**
     * Checks write storage. If it is missing, this requests it with the caller's code and returns
     * false at once; the result arrives later in onRequestPermissionsResult.
     * REQUEST_PERMISSION_WRITE_STORAGE continues the camera chain, and
     * REQUEST_PERMISSION_APK_SHARE_STORAGE resumes the APK export.
     */
    @Override
    public boolean checkWriteStoragePermission(int requestCode)
    {
        // Requests the write storage permission with the given request code if it is missing.
        if (!hasWriteStoragePermission())
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return false;
        }
        return true;
    }

    /**
     * When coarse location is already held nothing happens and no callback follows. Otherwise the
     * result comes back as code 101, which updates bluetoothController and then reaches the
     * listeners through message 31.
     */
    @Override
    public void requestCoarseLocationPermission()
    {
        boolean hasLocationPermission = (ContextCompat.checkSelfPermission(BtCamApp.getInstance().getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (!hasLocationPermission)
        {
            // The app does not have coarse location permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION_COARSE_LOCATION);
        }
    }

    /**
     * Returns whether fine location is held and requests it when it is not. checkCameraPermission, checkReadStoragePermission
     * and checkRecordAudioPermission do the same for camera, read storage and record audio.
     */
    @Override
    public boolean checkFineLocationPermission()
    {
        // Check if the app has fine location permission.
        boolean hasLocationPermission = (ContextCompat.checkSelfPermission(BtCamApp.getInstance().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        if (!hasLocationPermission)
        {
            // The app does not have fine location permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_FINE_LOCATION);
        }
        return hasLocationPermission;
    }

    @Override
    public boolean checkCameraPermission()
    {
        // Check if the app has camera permission.
        boolean hasPermission = (ContextCompat.checkSelfPermission(BtCamApp.getInstance().getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission)
        {
            // The app does not have camera permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
        }
        return hasPermission;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean checkReadStoragePermission()
    {
        Context context = BtCamApp.getInstance().getApplicationContext();
        // Check if the app has read storage permission.
        boolean hasPermission = true;
        // Below API 16 there is no read storage permission, so it counts as held and nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            hasPermission = (ContextCompat
                    .checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        }

        if (!hasPermission)
        {
            // The app does not have read storage permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_READ_STORAGE);
        }
        return hasPermission;
    }

    @Override
    public boolean checkRecordAudioPermission()
    {
        // Check if the app has record audio permission.
        boolean hasPermission = (ContextCompat
                .checkSelfPermission(BtCamApp.getInstance().getApplicationContext(),
                        Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);

        if (!hasPermission)
        {
            // The app does not have record audio permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_PERMISSION_RECORD_AUDIO);
        }
        return hasPermission;
    }

    /**
     * Inside the wizard, Back first steps back a page: on page 2 it moves to page 1 and stops. On
     * page 0 during the first wizard run Back is swallowed entirely; otherwise the call goes on to
     * navigateBack as a plain Back.
     */
    @Override
    public void onBackPressed()
    {
        // handle wizard case
        Fragment fragment = fragmentManager.findFragmentByTag(WIZARD_FRAGMENT_TAG);
        if (fragment != null && fragment.isVisible() && fragment instanceof WizardContainerFragment)
        {
            if (((WizardContainerFragment) fragment).getCurrentPage() != 0)
            {
                ((WizardContainerFragment) fragment).setCurrentPage(((WizardContainerFragment) fragment).getCurrentPage() - 1);
                return;
            }
            else if (BtCamApp.wizardFirstRun)
            {
                return;
            }
        }
        navigateBack(false, false, -1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Fabric.with(this, new Crashlytics());

        // The handlers and BluetoothManager are set up before super.onCreate, which restores saved
        // fragments, so they already exist if a restored fragment calls into the activity or
        // registers a listener.
        uiHandler = new EventHandler(Looper.getMainLooper());
        HandlerThread dataThread = new HandlerThread("DataReceivedThread");
        // The thread is started before getLooper, which waits until its looper is ready; onDestroy
        // quits that looper.
        dataThread.start();
        dataHandler = new DataHandler(dataThread.getLooper());
        // Make sure to initialize BluetoothManager.
        BluetoothManager.initialize(this, uiHandler);
        bluetoothController = BluetoothManager.getInstance();
        // A new orientation listener is enabled on each onCreate; onDestroy disables it.
        setOrientationListening(true);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // initContent's setMode call only posts its work, so it runs after onCreate returns, once
        // portraitMode below has been read.
        initContent(savedInstanceState);

        try
        {
            // Debuggable builds get the first id and other builds the second; an exception from
            // the ads library is only logged so startup continues.
            MobileAds.initialize(this,
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ?
                            // Google's sample ad unit for non-release builds
                            "ca-app-pub-3940256099942544/6300978111" :
                            "YOUR_ADMOB_APP_ID");
        }
        catch (Exception e)
        {
            Log.e(TAG, "onCreate(): Exception caught: ", e);
        }
        portraitMode = BtCamApp.getPreferences().getBoolean("use_portrait_mode", false);
    }

    @Override
    protected void onDestroy()
    {
        // Teardown runs in this order: stop discovery and the receiver while the adapter exists,
        // drop queued Bluetooth messages and all Bluetooth listeners, disconnect and stop
        // listening, stop the data thread, optionally turn the adapter off, and delete the share
        // files.
        super.onDestroy();
        setOrientationListening(false);
        if (bluetoothController.isAdapterAvailable())
        {
            bluetoothController.stopDiscovery();
            bluetoothController.unregisterReceiver();
        }
        bluetoothController.clearHandlerMessages();
        // Cleared before the disconnect below, so any event dispatched after this point reaches no
        // Bluetooth listener.
        bluetoothListeners.clear();
        if (bluetoothController.isConnected())
        {
            bluetoothController.disconnect();
        }
        if (bluetoothController.isListening())
        {
            bluetoothController.stopListening();
        }
        // Pending data messages are dropped and the data looper quits, which ends the
        // DataReceivedThread.
        dataHandler.removeCallbacksAndMessages(null);
        dataHandler.getLooper().quit();
        // Turns the adapter off only when the bt_auto_disable preference is set.
        if (BtCamApp.getPreferences().getBoolean("bt_auto_disable", false))
        {
            bluetoothController.disableAdapter();
        }
        // Cleanup the files left from sharing the APK.
        deleteShareFiles();

        // finish, then killing the process and System.exit, end the app outright: static state
        // such as the listener lists and the BtCamApp flags does not carry into a later launch.
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    protected void onPause()
    {
        // In camera-only mode resumed stays true, so setMode keeps acting while paused there.
        super.onPause();
        if (!BtCamApp.panelCameraOnly)
        {
            resumed = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                    final String[] permissions,
                                    final int[] grantResults)
    {
        // Before Android 6 permissions are granted at install time and not requested at runtime,
        // so there are no results to handle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return;
        }

        // Each case looks for its own permission in the result arrays. A denial posts a dialog and
        // sends the matching message from 30 to 36 with false; a grant sends it with true. A
        // cancelled request delivers empty arrays, so no message is sent and the camera chain or
        // export goes no further.
        switch (requestCode)
        {
            case REQUEST_PERMISSION_FINE_LOCATION:
                for (int i = 0, max = permissions.length; i < max; i++)
                {
                    final String permission = permissions[i];
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                        {
                            // The dialog type differs, 9 here and 8 in the other branch, and the
                            // request code goes along as the dialog's extra.
                            if (!shouldShowRequestPermissionRationale(permission))
                            {
                                // Permission denied with checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(9, R.string.dialog_title_permission_denied, R.string.dialog_msg_fine_location_permission_request_type2, REQUEST_PERMISSION_FINE_LOCATION);
                                    }
                                });
                            }
                            else
                            {
                                // Permission denied without checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(8, R.string.dialog_title_permission_denied, R.string.dialog_msg_fine_location_permission_request_type1, REQUEST_PERMISSION_FINE_LOCATION);
                                    }
                                });
                            }
                            // The dialog Runnable was posted to the same looper before this
                            // message, so the dialog is shown before the false result is handled.
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_FINE_LOCATION_WITHOUT_QUITTING_APP, false));
                        }
                        else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_FINE_LOCATION_WITHOUT_QUITTING_APP, true));
                        }
                    }
                }
                break;
            case REQUEST_PERMISSION_COARSE_LOCATION:
                for (int i = 0, max = permissions.length; i < max; i++)
                {
                    final String permission = permissions[i];
                    if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                        {
                            if (!shouldShowRequestPermissionRationale(permission))
                            {
                                // Permission denied with checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(9, R.string.dialog_title_permission_denied, R.string.dialog_msg_coarse_location_permission_request_type2, REQUEST_PERMISSION_COARSE_LOCATION);
                                    }
                                });
                            }
                            else
                            {
                                // Permission denied without checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(8, R.string.dialog_title_permission_denied, R.string.dialog_msg_coarse_location_permission_request_type1, REQUEST_PERMISSION_COARSE_LOCATION);
                                    }
                                });
                            }
                            // bluetoothController learns the coarse location result before the
                            // listeners hear it through message 31.
                            bluetoothController.setLocationGranted(false);
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_COARSE_LOCATION_WITHOUT_QUITTING_APP, false));
                        }
                        else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            bluetoothController.setLocationGranted(true);
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_COARSE_LOCATION_WITHOUT_QUITTING_APP, true));
                        }
                    }
                }
                break;
            case REQUEST_PERMISSION_CAMERA:
                for (int i = 0, max = permissions.length; i < max; i++)
                {
                    final String permission = permissions[i];
                    if (Manifest.permission.CAMERA.equals(permission))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                        {
                            if (!shouldShowRequestPermissionRationale(permission))
                            {
                                // Permission denied with checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(9, R.string.dialog_title_permission_denied, R.string.dialog_msg_camera_permission_request_type2, REQUEST_PERMISSION_CAMERA);
                                    }
                                });
                            }
                            else
                            {
                                // Permission denied without checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(8, R.string.dialog_title_permission_denied, R.string.dialog_msg_camera_permission_request_type1, REQUEST_PERMISSION_CAMERA);
                                    }
                                });
                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_CAMERA_WITHOUT_QUITTING_APP, false));
                        }
                        else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_CAMERA_WITHOUT_QUITTING_APP, true));
                        }
                    }
                }
                break;
            // Write storage asked for by the camera chain; the same permission asked for by the
            // APK export arrives under REQUEST_PERMISSION_APK_SHARE_STORAGE and resumes the export
            // instead.
            case REQUEST_PERMISSION_WRITE_STORAGE:
                for (int i = 0, max = permissions.length; i < max; i++)
                {
                    final String permission = permissions[i];
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                        {
                            if (!shouldShowRequestPermissionRationale(permission))
                            {
                                // Permission denied with checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(9, R.string.dialog_title_permission_denied, R.string.dialog_msg_storage_permission_request_type2, REQUEST_PERMISSION_WRITE_STORAGE);
                                    }
                                });
                            }
                            else
                            {
                                // Permission denied without checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(8, R.string.dialog_title_permission_denied, R.string.dialog_msg_storage_permission_request_type1, REQUEST_PERMISSION_WRITE_STORAGE);
                                    }
                                });
                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_WRITE_STORAGE_WITHOUT_QUITTING_APP, false));
                        }
                        else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_WRITE_STORAGE_WITHOUT_QUITTING_APP, true));
                        }
                    }
                }
                break;
            case REQUEST_PERMISSION_READ_STORAGE:
                for (int i = 0, max = permissions.length; i < max; i++)
                {
                    final String permission = permissions[i];
                    if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                        {
                            if (!shouldShowRequestPermissionRationale(permission))
                            {
                                // Permission denied with checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(9, R.string.dialog_title_permission_denied, R.string.dialog_msg_storage_permission_request_type2, REQUEST_PERMISSION_READ_STORAGE);
                                    }
                                });
                            }
                            else
                            {
                                // Permission denied without checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(8, R.string.dialog_title_permission_denied, R.string.dialog_msg_storage_permission_request_type1, REQUEST_PERMISSION_READ_STORAGE);
                                    }
                                });
                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_READ_STORAGE_WITHOUT_QUITTING_APP, false));
                        }
                        else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_READ_STORAGE_WITHOUT_QUITTING_APP, true));
                        }
                    }
                }
                break;
            case REQUEST_PERMISSION_RECORD_AUDIO:
                for (int i = 0, max = permissions.length; i < max; i++)
                {
                    final String permission = permissions[i];
                    if (Manifest.permission.RECORD_AUDIO.equals(permission))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                        {
                            if (!shouldShowRequestPermissionRationale(permission))
                            {
                                // Permission denied with checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(9, R.string.dialog_title_permission_denied, R.string.dialog_msg_audio_permission_request_type2, REQUEST_PERMISSION_RECORD_AUDIO);
                                    }
                                });
                            }
                            else
                            {
                                // Permission denied without checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(8, R.string.dialog_title_permission_denied, R.string.dialog_msg_audio_permission_request_type1, REQUEST_PERMISSION_RECORD_AUDIO);
                                    }
                                });
                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_RECORD_AUDIO_WITHOUT_QUITTING_APP, false));
                        }
                        else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_RECORD_AUDIO_WITHOUT_QUITTING_APP, true));
                        }
                    }
                }
                break;
            // A grant sends message 36, which calls exportApk again.
            case REQUEST_PERMISSION_APK_SHARE_STORAGE:
                for (int i = 0, max = permissions.length; i < max; i++)
                {
                    final String permission = permissions[i];
                    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                        {
                            if (!shouldShowRequestPermissionRationale(permission))
                            {
                                // Permission denied with checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(9, R.string.dialog_title_permission_denied, R.string.dialog_msg_apk_share_storage_permission_request_type2, REQUEST_PERMISSION_APK_SHARE_STORAGE);
                                    }
                                });
                            }
                            else
                            {
                                // Permission denied without checking "Do not ask again".
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        MainActivity.super.onPostResume();
                                        showDialog(8, R.string.dialog_title_permission_denied, R.string.dialog_msg_apk_share_storage_permission_request_type1, REQUEST_PERMISSION_APK_SHARE_STORAGE);
                                    }
                                });
                            }
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_APK_SHARE_STORAGE_WITHOUT_QUITTING_APP, false));
                        }
                        else if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_APK_SHARE_STORAGE_WITHOUT_QUITTING_APP, true));
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set before the pending work below, so setMode no longer defers it.
        resumed = true;
        // Shows the disconnection or adapter dialog again if one was up when the activity paused,
        // storing the new return value; any other value is reset to -1.
        switch (warningDialogId)
        {
            case 0:
                warningDialogId = showDialog(0, R.string.dialog_title_info,
                        R.string.dialog_msg_bt_socket_disconnection_warning, -1);
                break;
            case 2:
                warningDialogId = showDialog(2, R.string
                        .dialog_title_warning, R.string.dialog_msg_bt_disabled, -1);
                break;
            default:
                warningDialogId = -1;
                break;
        }
        // A Back whose transaction failed is replayed once.
        if (pendingBack)
        {
            onBackPressed();
            pendingBack = false;
        }
        // A page change made while paused is replayed only with an open connection; either way
        // pendingPage goes back to -1.
        if (pendingPage >= 0)
        {
            if (bluetoothController.isConnected())
            {
                setMode(pendingPage);
            }
            pendingPage = -1;
        }
        // A shutter page left over after the connection dropped is backed out of, and the
        // disconnection dialog follows 500 ms later. With the connection closed, navigateBack does
        // not hand this Back to the shutter page.
        if (!BtCamApp.panelCameraOnly && !bluetoothController.isConnected() && fragmentManager.findFragmentByTag(SHUTTER_FRAGMENT_TAG) != null)
        {
            onBackPressed();
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    showDialog(0, R.string.dialog_title_info,
                            R.string.dialog_msg_bt_socket_disconnection_warning, -1);
                }
            }, 500);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level)
    {
        // Forwards the trim level to every registered ActivityListener after the framework has
        // handled it.
        super.onTrimMemory(level);
        for (ActivityListener listener: activityListeners)
        {
            listener.onTrimMemory(level);
        }
    }

    //
    // interface BaseFragment.CameraPanelController
    //
    @Override
    public void requestNextCameraPermission()
    {
        // Request the next missing permission, or finish once all have been asked for.
        if (permissionIndex < pendingPermissions.size())
        {
            // Each call handles one permission. permissionIndex moves on before the request, so a
            // later result cannot ask for the same permission twice. If the permission is missing,
            // the check below requests it and returns, and a grant comes back as a true message
            // that calls requestNextCameraPermission again. If it is already held, the true message is posted
            // directly, with the same effect.
            final String permission = pendingPermissions.get(permissionIndex);
            // Example: with pendingPermissions [CAMERA, RECORD_AUDIO], the first call takes CAMERA
            // and moves permissionIndex to 1; checkCameraPermission requests code 102 and returns.
            // The grant becomes message 32 with true, which calls this again for RECORD_AUDIO,
            // index 2, code 105. That grant becomes message 35, and the next call finds index 2
            // equal to the size, so hasAllPermissions starts the camera and the state is reset.
            permissionIndex++;
            // A local index 0 to 4 that picks the check below, not one of the REQUEST_PERMISSION
            // codes.
            int requestCode;
            switch (permission)
            {
                case Manifest.permission.ACCESS_FINE_LOCATION:
                    requestCode = 0;
                    break;
                case Manifest.permission.CAMERA:
                    requestCode = 1;
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    requestCode = 2;
                    break;
                case Manifest.permission.READ_EXTERNAL_STORAGE:
                    requestCode = 3;
                    break;
                case Manifest.permission.RECORD_AUDIO:
                    requestCode = 4;
                    break;
                default:
                    // collectMissingPermissions adds only the five names above, so this branch is
                    // not reached through it.
                    requestCode = -1;
                    break;
            }
            switch (requestCode)
            {
                case 0:
                    if (!checkFineLocationPermission())
                    {
                        return;
                    }
                    // Already granted: the true message goes through uiHandler instead of a direct
                    // call, so each permission step runs as its own handler message.
                    uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_FINE_LOCATION_WITHOUT_QUITTING_APP, true));
                    break;
                case 1:
                    if (!checkCameraPermission())
                    {
                        return;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_CAMERA_WITHOUT_QUITTING_APP, true));
                    break;
                case 2:
                    if (!checkWriteStoragePermission(REQUEST_PERMISSION_WRITE_STORAGE))
                    {
                        return;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_WRITE_STORAGE_WITHOUT_QUITTING_APP, true));
                    break;
                case 3:
                    if (!checkReadStoragePermission())
                    {
                        return;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_READ_STORAGE_WITHOUT_QUITTING_APP, true));
                    break;
                case 4:
                    if (!checkRecordAudioPermission())
                    {
                        return;
                    }
                    uiHandler.sendMessage(uiHandler.obtainMessage(REQUEST_PERMISSION_RECORD_AUDIO_WITHOUT_QUITTING_APP, true));
                    break;
                default:
                    break;
            }
        }
        else
        {
            // Reached once the last entry has been asked for, which is also the first call when
            // the list is empty.
            if (hasAllPermissions())
            {
                startCameraSequence();
            }
            else
            {
                // With a permission still missing, camera-only mode falls back to the role
                // selection page; otherwise an open connection is closed.
                if (BtCamApp.panelCameraOnly)
                {
                    BtCamApp.panelCameraOnly = false;
                    try
                    {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // The role page is added, not swapped in, and kept off the back stack.
                        transaction.add(R.id.fragment_container, new CameraRoleSelectionFragment(), ROLE_FRAGMENT_TAG);
                        transaction.commitAllowingStateLoss();
                    }
                    catch (IllegalStateException e)
                    {
                        Log.e(TAG,
                                "requestNextPermissionForCamera(): IllegalStateException with commitAllowingStateLoss: ", e);
                    }
                }
                else if (bluetoothController.isConnected())
                {
                    bluetoothController.disconnect();
                }
            }
            // These resets run on both branches, leaving an empty list and index 0 for the next
            // setMode(CAMERA_MODE).
            permissionIndex = 0;
            BtCamApp.panelVisible = false;
            pendingPermissions.clear();
        }
    }

    /**
     * Rechecks the same five permissions collectMissingPermissions uses, with read storage counted
     * as held below API 16; returns true only if all are granted at this moment.
     */
    public boolean hasAllPermissions()
    {
        Context context = BtCamApp.getInstance().getApplicationContext();
        boolean fineLocationPermission =
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;

        boolean cameraPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;

        boolean writeStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;

        boolean readStoragePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            readStoragePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        }

        boolean recordPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;

        return fineLocationPermission && cameraPermission && writeStoragePermission && readStoragePermission && recordPermission;
    }

    /**
     * Fragment entry point for the APK export; the permission check, the copy and the result
     * callbacks all happen in exportApk.
     */
    @Override
    public void shareApk()
    {
        exportApk();
    }

    /**
     * Hands orientation back to the sensor and user settings after lockOrientation locked it.
     */
    @Override
    public void unlockOrientation()
    {
        try
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        catch (Exception e)
        {
            Log.e(TAG, "setUnspecifiedOrientation(): Exception caught: " + e);
        }
    }

    /**
     * Last sensor angle in degrees, or -1 before the first reading.
     */
    @Override
    public int getDeviceOrientation()
    {
        return orientation;
    }

    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY and unmounted states return false,
     * which sends share files to the private directory.
     */
    public boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
