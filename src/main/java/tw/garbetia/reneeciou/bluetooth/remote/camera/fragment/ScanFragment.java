/*
 * Runs a timed Bluetooth discovery screen: the scan button toggles startScan and stopScan, which
 * share the scanning flag, a 60-second CountDownTimer and the header, timer and tip views.
 * startScan discovers only when the adapter is on and location permission is held; otherwise it
 * sets awaitingPermission and either shows a dialog or asks the host, and the listener registered
 * with MainActivity resumes the scan when the matching callback arrives. While scanning, each
 * ended discovery round restarts until the timer ends, the adapter turns off or a device is
 * chosen. initViews builds views, timer and listener in onCreateView; release undoes them in
 * onDestroyView.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.MainActivity;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DeviceAdapter;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DialogFactory;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DividerItemDecoration;

/**
 * Fragment that shows the bluetooth scan view.
 *
 * <p>Scanning starts and stops with the scan button and stops by itself
 * after 60 seconds.</p>
 */
public class ScanFragment extends BaseFragment {

    private static final String TAG = "ScanFrag";

    private TextView headerTitle;
    private TextView timerText;
    private ProgressBar progressBar;
    /**
     * Built once per view by createCountDownTimer; startScan starts it, stopScan cancels it, and
     * its onFinish ends the scan.
     */
    private CountDownTimer countDownTimer;
    private RecyclerView devicesList;
    private FloatingActionButton scanButton;
    private TextView tipText;

    private DialogFactory progressDialog;

    /**
     * The BluetoothManager singleton, fetched in bindViews; the scan, header and listener code
     * call it without null checks, so it must be bound before any of them run.
     */
    private BluetoothManager scanner;
    private MainActivity.BluetoothListener scanListener;
    /**
     * True only from a successful startScan until the next stopScan; the button, timer and
     * listener callbacks read it to choose between stopping, restarting or doing nothing.
     */
    boolean scanning = false;
    /**
     * Set when startScan has to ask for Bluetooth or location instead of scanning; while set, scan
     * button clicks and further requests are ignored until onEnableDeclined,
     * onCoarseLocationPermissionResult or a successful onAdapterEnabled clears it.
     */
    boolean awaitingPermission = false;

    /**
     * Taken from the manager rather than created here, so release detaches it from the list and
     * drops its click listeners, which capture this fragment.
     */
    private DeviceAdapter deviceAdapter;

    /**
     * Set in onAttach and cleared in onDetach; every dialog and fragment transaction here checks
     * it for null first.
     */
    private AppCompatActivity activity;

    /**
     * The same attached activity cast to CameraPanelController, null outside attachment.
     */
    private CameraPanelController host;

    /**
     * Last onTick value, so bindViews can redraw the timer; stopScan resets it to 0.
     */
    private long remainingMillis = 0;

    /**
     * Formats milliseconds as mm:ss, dropping partial seconds: 59500 gives 59 s and "00:59", 65000
     * gives "01:05".
     */
    private String formatRemainingTime(long millis) {
        long sec = millis / 1000;
        int minute = (int) (sec / 60);
        int second = (int) (sec % 60);
        // Pads one-digit values with a leading zero, so 5 becomes "05"; two or more digits pass
        // through unchanged.
        String m = minute == 0 ? "00" : minute / 10 == 0 ? "0" + minute : Integer.toString(minute);
        String s = second == 0 ? "00" : second / 10 == 0 ? "0" + second : Integer.toString(second);
        return String.format("%s:%s", m, s);
    }

    /**
     * Shows a DialogFactory whose type, title and message resource ids travel in its argument
     * bundle, replacing any dialog already shown; returns that dialog, or null with nothing shown
     * while no activity is attached.
     */
    private DialogFactory showDialog(int type,
                                     int resTitle,
                                     int resMessage) {
        if (activity == null) {
            Log.e(TAG, "showDialog(): Activity is null");
            return null;
        }
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putInt("title", resTitle);
        args.putInt("message", resMessage);
        DialogFactory dialogFactory = new DialogFactory();
        dialogFactory.setArguments(args);
        dialogFactory.showReplacingPrevious(activity.getSupportFragmentManager());
        return dialogFactory;
    }

    /**
     * Start to scan when Bluetooth is enabled and the location permission is granted.
     *
     * <p>Otherwise Bluetooth and/or the location permission is requested first.</p>
     *
     */
    final void startScan() {
        // Both checks must pass to scan; if either fails, control falls through to the request
        // branch.
        if (scanner.isAdapterEnabled() && scanner.hasLocationPermission()) {
            scanning = true;
            // Runs after scanning is set so the header reads as scanning and the tip hides.
            updateHeader();
            timerText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // The timer starts before discovery; when it runs out, its onFinish calls stopScan.
            countDownTimer.start();
            scanner.setScanning(true);
            scanner.startDiscovery();
        } else if (!awaitingPermission){
            awaitingPermission = true;
            // Adapter off and permission missing: one dialog asks for both.
            if (!scanner.isAdapterEnabled() && !scanner.hasLocationPermission()) {
                showDialog(
                        6,
                        R.string.dialog_title_permission_request,
                        R.string.dialog_msg_enable_bt_and_location_permission_request
                );
            } else if (scanner.isAdapterEnabled()) {
                // Adapter on, permission missing: the host asks for the permission directly, and
                // the answer returns through onCoarseLocationPermissionResult.
                if (!scanner.hasLocationPermission()) {
                    if (this.host != null) {
                        this.host.requestCoarseLocationPermission();
                    }
                }
            }
            else {
                // Only remaining case: adapter off with permission held, so only enabling
                // Bluetooth is asked for.
                showDialog(
                        6,
                        R.string.dialog_title_permission_request,
                        R.string.dialog_msg_enable_bt_request
                );
            }
        }
    }

    /**
     * Counts down the remaining scanning time and animates the scan button.
     *
     */
    private void createCountDownTimer() {
        // One minute in total, one tick per second.
        final long scanDuration = 60 * 1000;	// 60 seconds
        final long durationInterval = 1000;
        countDownTimer = new CountDownTimer(scanDuration, durationInterval) {
            @Override
            public void onFinish() {
                // Stops only if the scan is still marked active.
                if (scanning) {
                    stopScan();
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Kept so a recreated view can show the remaining time.
                remainingMillis = millisUntilFinished;
                timerText.setText(formatRemainingTime(millisUntilFinished));
                // running animation of the scan button
                switch ((int) (millisUntilFinished / 1000 % 60) % 4) {
                    // Whole seconds left, mod 4, choose the frame: 59 s gives 3 (plain icon), 58
                    // gives 2, 57 gives 1, 56 gives 0, so the icon cycles every four seconds as
                    // time falls.
                    case 0:
                        scanButton.setImageResource(R.drawable.sp_bluetooth_searching3);
                        break;
                    case 1:
                        scanButton.setImageResource(R.drawable.sp_bluetooth_searching2);
                        break;
                    case 2:
                        scanButton.setImageResource(R.drawable.sp_bluetooth_searching1);
                        break;
                    case 3:
                        scanButton.setImageResource(R.drawable.sp_bluetooth);
                        break;
                }
            }
        };
    }

    /**
     * Chooses the header: the scanning text while scanning; otherwise, when getDeviceCount() is 0,
     * the adapter name or "N/A" if that is null; otherwise a found-devices message with the
     * adapter's item count. The two counts come from different calls and can differ, and a
     * negative getDeviceCount() leaves text null, which becomes an empty string.
     */
    private String buildHeaderText() {
        final int devicesCount = scanner.getDeviceAdapter().getItemCount();
        final int bondDevicesCount = scanner.getDeviceCount();
        final Resources resources = BtCamApp.getAppResources();
        String text = null;
        if (scanning) {
            text = resources.getString(R.string.scanning);
        } else if (bondDevicesCount == 0) {
            text = scanner.getAdapterName();
            if (text == null) {
                text = "N/A";
            }
        } else if (bondDevicesCount > 0) {
            // 0 and 1 use the singular string, so 1 shows with header_device_found and 3 with
            // header_devices_found.
            if (devicesCount == 0 || devicesCount == 1) {
                text = resources.getString(R.string.header_device_found, devicesCount);
            } else {
                text = resources.getString(R.string.header_devices_found, devicesCount);
            }
        }
        if (text == null)
            text = "";
        // Collapses each run of whitespace, newlines included, to one space and trims the ends, so
        // "  My   Phone " becomes "My Phone".
        return text.replaceAll("\\s+"," ").trim();
    }

    /**
     * Update the UI texts.
     *
     */
    private void updateHeader() {
        // Idle with getDeviceCount() at 0 shows the tip; scanning, or idle with list items, hides
        // it; idle with a nonzero count but an empty list leaves it as it was.
        if ((!scanning && scanner.getDeviceCount() == 0)) {
            tipText.setVisibility(View.VISIBLE);
        } else if ((!scanning && scanner.getDeviceAdapter().getItemCount() > 0) || scanning) {
            tipText.setVisibility(View.GONE);
        }
        headerTitle.setText(buildHeaderText());
    }

    /**
     * Registers the Bluetooth callbacks at the activity.
     *
     */
    private void registerScanListener() {
        // Builds one listener per view creation; it captures this fragment and stays in
        // MainActivity's static list until unregisterScanListener removes it.
        scanListener = new MainActivity.BluetoothListener() {
            @Override
            public void onDiscoveryEnded() {
                // Restarts discovery each time a round ends, so it keeps running for the whole
                // timer window; once scanning is false or the adapter is off, rounds are left to
                // end.
                if (scanning && scanner.isAdapterEnabled()) {
                    scanner.startDiscovery();
                }
            }

            @Override
            public void onAdapterDisabled() {
                // Warns first, then either stops the scan, which refreshes the header itself, or
                // only refreshes the header so it shows the idle state.
                showDialog(
                        2,
                        R.string.dialog_title_warning,
                        R.string.dialog_msg_bt_disabled
                );
                if (scanning) {
                    stopScan();
                } else {
                    updateHeader();
                }
            }

            @Override
            public void onAdapterEnabled() {
                // Resumes a pending request only when permission is now held too; startScan then
                // passes its first check, and the flag is cleared afterwards. Without permission
                // the flag stays set.
                if (awaitingPermission && scanner.hasLocationPermission()) {
                    startScan();
                    awaitingPermission = false;
                }
            }

            @Override
            public void onDeviceChosen() {
                // Picking a device ends any running scan.
                if (scanning) {
                    stopScan();
                }
            }

            @Override
            public void onEnableDeclined() {
                // Clears the pending flag so the scan button works again.
                awaitingPermission = false;
            }

            @Override
            public void onEnableFailed(int resId) {
                showDialog(
                        1,
                        R.string.dialog_title_error,
                        resId
                );
            }

            @Override
            public void onConnectStarted() {
                // Kept so onClientConnected can act on it. It is null if no activity was attached.
                progressDialog = showDialog(
                        4,
                        R.string.progress_dialog_title,
                        R.string.progress_dialog_msg_bt_socket_connection
                );
            }

            @Override
            public void onClientConnected() {
                // Dismisses the dialog kept by onConnectStarted, if one was shown; state loss is
                // allowed so this works after the activity has saved its state.
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }
            }

            @Override
            public void onClientConnectFailed() {
                showDialog(
                        1,
                        R.string.dialog_title_error,
                        R.string.dialog_msg_bt_socket_connection_error
                );
            }

            @Override
            public void onCoarseLocationPermissionResult(boolean granted) {
                // Scans only if a request is pending and the adapter is on; the flag is cleared
                // whatever the outcome, so a denial re-enables the button.
                if (granted && awaitingPermission && scanner.isAdapterEnabled()) {
                    startScan();
                }
                awaitingPermission = false;
            }
        };
        // Static registration; it must be paired with unregisterScanListener or the listener
        // outlives the view.
        MainActivity.addBluetoothListener(scanListener);
    }

    private void unregisterScanListener() {
        // The null check makes repeat calls harmless.
        if (scanListener != null) {
            MainActivity.removeBluetoothListener(scanListener);
            scanListener = null;
        }
    }

    private void release() {

        // Unregisters first so no Bluetooth callback reaches this fragment while it is torn down.
        unregisterScanListener();

        // stopScan needs the views, timer and scanner bound by initViews; it cancels the timer and
        // any running discovery.
        stopScan();

        if (scanButton != null) scanButton.setOnClickListener(null);

        // The adapter belongs to the manager and is reused, so it is detached from this list and
        // its listeners are dropped.
        if (this.devicesList != null) this.devicesList.setAdapter(null);
        if (this.deviceAdapter != null) {
            this.deviceAdapter.setOnItemLongClickListener(null);
            this.deviceAdapter.setOnItemClickListener(null);
        }

        CommonUtils.fixInputMethodManagerLeak(getActivity());

    }

    private void initViews(View view) {

        // Binding comes first because the timer and listener callbacks use the views and scanner
        // it sets.
        bindViews(view);
        createCountDownTimer();
        registerScanListener();

    }

    /**
     * Stop to scan the nearby bluetooth devices.
     *
     */
    final void stopScan() {
        // Cleared first so updateHeader shows the idle text.
        scanning = false;
        updateHeader();
        // Resets the icon the tick animation may have left on another frame.
        scanButton.setImageResource(R.drawable.sp_bluetooth);
        timerText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // Cancelling stops further ticks and the onFinish call.
        countDownTimer.cancel();
        // Discovery calls and setScanning(false) happen only while the adapter is on; after
        // onAdapterDisabled both are skipped.
        if (scanner.isAdapterEnabled()) {
            scanner.stopDiscovery();
            scanner.setScanning(false);
        }
        remainingMillis = 0;
    }

    /**
     * The view binding functionality
     *
     */
    private void bindViews(View view) {

        // The application context, not the activity, backs the permission check, list layout and
        // divider.
        final Context appContext = BtCamApp.getInstance().getApplicationContext();

        this.scanner = BluetoothManager.getInstance();

        // With no manager, no adapter listeners are set and the list gets whatever deviceAdapter
        // already holds.
        if (this.scanner != null) {
            boolean coarseLocationGranted;
            // A RuntimeException from the check counts as denied; the result is handed to the
            // manager before any scan check reads it.
            try {
                coarseLocationGranted = ContextCompat.checkSelfPermission(appContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            } catch (RuntimeException re) {
                coarseLocationGranted = false;
            }
            scanner.setLocationGranted(coarseLocationGranted);
            this.deviceAdapter = this.scanner.getDeviceAdapter();

            if (this.deviceAdapter != null) {
                // A tap opens DeviceDetailsFragment with the tapped item as "data", replacing
                // fragment_container and going on the back stack so back returns to this list.
                this.deviceAdapter.setOnItemClickListener(
                        new DeviceAdapter.OnDeviceClickListener() {
                            @Override
                            public void onItemClick(View view, int position) {
                                Bundle args = new Bundle();
                                args.putParcelable("data", deviceAdapter.getItem(position));
                                DeviceDetailsFragment deviceDetails = new DeviceDetailsFragment();
                                deviceDetails.setArguments(args);
                                try {
                                    // activity is null before attachment and after onDetach() clears it;
                                    // in that case the details view is not opened.
                                    if (activity != null) {
                                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                        transaction.setCustomAnimations(
                                                R.anim.fragment_slide_top_enter,
                                                R.anim.fragment_slide_bottom_exit,
                                                R.anim.fragment_slide_right_enter,
                                                R.anim.fragment_slide_right_exit
                                        );
                                        transaction.replace(R.id.fragment_container, deviceDetails);
                                        transaction.addToBackStack(null);
                                        // Allows a commit after state is saved; an
                                        // IllegalStateException is still caught and logged.
                                        transaction.commitAllowingStateLoss();
                                    } else {
                                        Log.e(TAG, "setOnItemClickListener(): Activity is null");
                                    }
                                } catch (IllegalStateException e) {
                                    Log.e(TAG, "processView(): IllegalStateException caught - exception with commitAllowingStateLoss: ", e);
                                }
                            }
                        }
                );

                // A long press shows a type 7 dialog with the item's device as "data".
                this.deviceAdapter.setOnItemLongClickListener(
                        new DeviceAdapter.OnDeviceLongClickListener() {
                            @Override
                            public void onItemLongClick(View view, int position) {
                                // Reads the field once so the null check and the use see the same
                                // value.
                                AppCompatActivity activity = ScanFragment.this.activity;
                                if (activity != null) {
                                    Bundle args = new Bundle();
                                    args.putInt("type", 7);
                                    args.putParcelable("data", deviceAdapter.getItem(position).device);
                                    DialogFactory dialogFactory = new DialogFactory();
                                    dialogFactory.setArguments(args);
                                    dialogFactory.showReplacingPrevious(activity.getSupportFragmentManager());
                                } else {
                                    Log.e(TAG, "onItemLongClick(): Activity is null");
                                }
                            }
                        }
                );

            }
        }

        this.devicesList = view.findViewById(R.id.devices_found);
        this.devicesList.setLayoutManager(new LinearLayoutManager(appContext));
        this.devicesList.addItemDecoration(
                new DividerItemDecoration(
                        appContext,
                        LinearLayoutManager.VERTICAL,
                        R.drawable.bg_blue_divider
                )
        );
        // deviceAdapter may be null here if no manager was found.
        this.devicesList.setAdapter(this.deviceAdapter);

        headerTitle = view.findViewById(R.id.header_title);
        timerText = view.findViewById(R.id.header_timer);
        progressBar = view.findViewById(R.id.header_timer_progress_bar);
        // Tints the progress spinner white.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(appContext, R.color.white), PorterDuff.Mode.MULTIPLY
        );
        scanButton = view.findViewById(R.id.fab);
        scanButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Clicks do nothing while a request is pending; otherwise they toggle the scan.
                if (awaitingPermission) return;
                if (scanning) {
                    stopScan();
                } else {
                    startScan();
                }
            }
        });

        tipText = view.findViewById(R.id.scan_tip);
        // Header and tip start from the current state.
        updateHeader();

        // Recover the time when the view is recreated while scanning
        if (scanning) {
            timerText.setVisibility(View.VISIBLE);
            timerText.setText(formatRemainingTime(remainingMillis));
            progressBar.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the view to the container.
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must be an AppCompatActivity that implements CameraPanelController, or
        // these casts throw ClassCastException.
        this.activity = (AppCompatActivity) context;
        this.host = (CameraPanelController) activity;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so later callbacks skip activity work instead of using a detached activity.
        this.host = null;
        this.activity = null;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases listeners, scan and adapter links each time the view is destroyed.
        release();
    }

    @Override
    public void onResume() {
        // Shows the host's panel on each resume while attached.
        if (this.host != null) {
            this.host.setPanelVisible(true);
        }
        super.onResume();
    }
}
