/*
 * Builds and shows one of several custom dialogs, chosen by an integer "type" that onCreate reads
 * from the argument Bundle along with a title resource, a message resource, an "extra" code and a
 * BluetoothDevice. onAttach keeps the hosting activity twice, as an AppCompatActivity and as a
 * CameraPanelController. onCreateDialog builds the custom content only while that activity is
 * attached. createDialog inflates a single layout, reveals its settings/contributors recycler
 * list, its Bluetooth action list or its default message area, and then wires OK, Cancel and Back
 * to BluetoothManager or to the controller. Most handlers end by dismissing. showReplacingPrevious
 * swaps out any earlier fragment tagged "dialog", so the arguments must be set before the fragment
 * is created.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.BluetoothManager;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ImageInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ContributorInfo;
import tw.garbetia.reneeciou.bluetooth.remote.camera.fragment.BaseFragment;
import tw.garbetia.reneeciou.bluetooth.remote.camera.fragment.CameraRoleSelectionFragment;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

public class DialogFactory extends DialogFragment {
    private final static String TAG = "DialogFactory";

    /**
     * Dialog type codes, compared with the "type" argument. A value matching none of them, such as
     * -1 when the argument is absent, gets the default message layout with an OK button that only
     * dismisses.
     */
    private static final int DIALOG_TYPE_REQUIRE_RELEASE_AND_APP_RESTART = 3;
    private static final int DIALOG_TYPE_BT_CONNECTING = 4;
    private static final int DIALOG_TYPE_WAITING = 5;
    private static final int DIALOG_TYPE_ENABLE_BT_REQ = 6;
    private static final int DIALOG_TYPE_ACTION_CHOICE = 7;
    private static final int DIALOG_TYPE_CAMERA_IS_BUSY = 8;
    private static final int DIALOG_TYPE_GOT_IT = 9;
    private static final int DIALOG_TYPE_SETTINGS = 10;
    private static final int DIALOG_TYPE_CONTRIBUTORS = 11;
    private static final int DIALOG_TYPE_CLOSE_ONLY = 12;
    private static final int DIALOG_TYPE_CAMERA_ROLE_SELECTION = 13;

    /**
     * Values for the "extra" argument, used only by DIALOG_TYPE_CAMERA_IS_BUSY to choose what
     * Retry does. 103 and 106 are passed unchanged to checkWriteStoragePermission.
     */
    private static final int EXTRA_ERROR_RECORDING = 100;
    private static final int EXTRA_ERROR_CONNECTION = 101;
    private static final int EXTRA_ERROR_TAKE_PHOTO = 102;
    private static final int EXTRA_ERROR_VISIBLE_CHANGED_PHOTO = 103;
    private static final int EXTRA_ERROR_RELEASE = 104;
    private static final int EXTRA_ERROR_RESIZE = 105;
    private static final int EXTRA_ERROR_MODE_CHANGED = 106;

    /**
     * Both fields refer to the same host object. They are set in onAttach and nulled in onDetach,
     * which is why every click handler tests them before use.
     */
    private AppCompatActivity activity;
    private BaseFragment.CameraPanelController callback;
    /**
     * Taken from BluetoothManager.getInstance() in onCreate. Handlers still check it for null
     * before calling pair, connect, enableAdapter and the rest.
     */
    private BluetoothManager controller;
    /**
     * Read from the "data" Parcelable argument and cleared in onDestroyView. When present, its
     * name takes precedence over titleRes for the title.
     */
    private BluetoothDevice device;

    /**
     * -1 means the argument was not supplied. For messageRes and extra it selects the "N/A" text
     * or the no-op branch.
     */
    private int type = -1;
    private int titleRes = -1;
    private int messageRes = -1;
    private int extra = -1;

    /**
     * Called only from onCreateDialog when activity is non-null. It uses the custom style and
     * drops the system title bar, because the inflated layout carries its own title view.
     */
    private Dialog createDialog() {
        final Dialog dialog = new Dialog(activity, R.style.MyCustomDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = activity.getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_factory, null);

        TextView title = v.findViewById(R.id.dialog_title);
        String name;
        // Title precedence is the device name, then the titleRes string, then "N/A". Example: a
        // device whose getName() returns null shows "N/A" even if titleRes was passed.
        if (device != null) {
            name = device.getName();
            if ((name == null) || name.equals("")) {
                name = "N/A";
            }
        } else if (titleRes != -1) {
            try {
                name = BtCamApp.getAppResources().getString(titleRes);
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "processView(): Resources.NotFoundExceptio caught: ", e);
                name = "N/A";
            }
        } else {
            name = "N/A";
        }
        title.setText(name);

        ListView list = v.findViewById(R.id.choice_list);
        RecyclerView recyclerListView = v.findViewById(R.id.common_recycler_list);
        RecyclerView.LayoutManager layoutManager;
        RecyclerView.Adapter adapter = null;
        LinearLayout layout;
        ProgressBar bar;
        TextView message;
        Button okBtn;
        Button cancelBtn;
        // The application context, not the activity, supplies the layout managers and colour
        // lookups below.
        Context context = BtCamApp.getInstance().getApplicationContext();
        switch (type) {
            case DIALOG_TYPE_SETTINGS:
                // Each row pairs a preference key with title and message strings. The key must
                // match a case label in the click handler, or a click on that row changes nothing.
                List<ImageInfo> cameraModes = new ArrayList<ImageInfo>();
                cameraModes.add(new ImageInfo("panel_camera_only", R.string.dialog_title_camera_only, R.string.dialog_msg_camera_only, 1, true));
                cameraModes.add(new ImageInfo("panel_auto_detect", R.string.dialog_title_auto_detect, R.string.dialog_msg_auto_detect, 1, true));
                cameraModes.add(new ImageInfo("bt_auto_disable", R.string.dialog_title_bt_auto_disable, R.string.dialog_msg_bt_auto_disable, 1, true));
                cameraModes.add(new ImageInfo("enable_video_risk_options", R.string.dialog_title_enable_video_risk_options, R.string.dialog_msg_enable_video_risk_options, 1, true));
                cameraModes.add(new ImageInfo("use_zip_extension", R.string.dialog_title_use_zip_extension, R.string.dialog_msg_use_zip_extension, 1, true));

                final SettingsAdapter settingsAdapter = new SettingsAdapter(cameraModes);
                // A click flips the boolean preference named by the row and rebinds that row.
                // Analytics is logged only on a false-to-true change. Example: "bt_auto_disable"
                // stored false becomes true and logs option_auto_disable; a second click stores
                // false and logs nothing.
                settingsAdapter.setListener(new SettingsAdapter.OnSettingClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        ImageInfo cameraMode = settingsAdapter.getItem(position);
                        SharedPreferences preferences = BtCamApp.getPreferences();
                        // String switch compares by equals, so the keys must match exactly,
                        // including case.
                        switch (cameraMode.name) {
                            case "panel_camera_only":
                                boolean cameraOnlyNow = preferences.getBoolean("panel_camera_only", false);
                                // apply() updates the in-memory preferences at once and writes
                                // them to disk in the background, so the rebind right after can
                                // read the new value.
                                preferences.edit().putBoolean("panel_camera_only", !cameraOnlyNow).apply();
                                settingsAdapter.notifyItemChanged(position);

                                // cameraOnlyNow holds the value before the toggle, so
                                // !cameraOnlyNow means the option has just been turned on.
                                if (!cameraOnlyNow) AnalyticsEvents.logOptionSelect("option_camera_only", "camera_only");

                                break;
                            case "panel_auto_detect":
                                boolean autoDetectNow = preferences.getBoolean("panel_auto_detect", false);
                                preferences.edit().putBoolean("panel_auto_detect", !autoDetectNow).apply();
                                settingsAdapter.notifyItemChanged(position);

                                if (!autoDetectNow) AnalyticsEvents.logOptionSelect("option_auto_detect", "auto_detect");

                                break;
                            case "bt_auto_disable":
                                boolean autoDisableNow = preferences.getBoolean("bt_auto_disable", false);
                                preferences.edit().putBoolean("bt_auto_disable", !autoDisableNow).apply();
                                settingsAdapter.notifyItemChanged(position);

                                if (!autoDisableNow) AnalyticsEvents.logOptionSelect("option_auto_disable", "auto_disable");

                                break;
                            case "enable_video_risk_options":
                                boolean riskNow = preferences.getBoolean("enable_video_risk_options", false);
                                preferences.edit().putBoolean("enable_video_risk_options", !riskNow).apply();
                                settingsAdapter.notifyItemChanged(position);

                                if (!riskNow) AnalyticsEvents.logOptionSelect("option_video_enable_risk", "enable_video_risk");

                                break;
                            case "use_zip_extension":
                                boolean enableNow = preferences.getBoolean("use_zip_extension", false);
                                preferences.edit().putBoolean("use_zip_extension", !enableNow).apply();
                                settingsAdapter.notifyItemChanged(position);

                                if (!enableNow) AnalyticsEvents.logOptionSelect("option_zip_extension", "zip_extension");

                                break;
                            case "use_camera2_api":
                                boolean cameraNow = preferences.getBoolean("use_camera2_api", false);
                                preferences.edit().putBoolean("use_camera2_api", !cameraNow).apply();
                                settingsAdapter.notifyItemChanged(position);
                                break;
                            case "use_portrait_mode":
                                boolean portraitNow = preferences.getBoolean("use_portrait_mode", false);
                                preferences.edit().putBoolean("use_portrait_mode", !portraitNow).apply();
                                settingsAdapter.notifyItemChanged(position);
                                break;
                            case "use_native_library":
                                boolean nativeNow = preferences.getBoolean("use_native_library", false);
                                preferences.edit().putBoolean("use_native_library", !nativeNow).apply();
                                settingsAdapter.notifyItemChanged(position);
                                break;
                        }
                    }
                });
                adapter = settingsAdapter;

                layoutManager = new LinearLayoutManager(context);
                recyclerListView.setLayoutManager(layoutManager);
                recyclerListView.setAdapter(adapter);
                recyclerListView.setVisibility(View.VISIBLE);
                break;
            case DIALOG_TYPE_CONTRIBUTORS:
                // Fixed list of two entries, each built from a name string resource and a
                // description string resource.
                List<ContributorInfo> contributorInfos = new ArrayList<ContributorInfo>();
                contributorInfos.add(new ContributorInfo(R.string.contributor1_name, R.string.contributor1_description));
                contributorInfos.add(new ContributorInfo(R.string.contributor2_name, R.string.contributor2_description));

                adapter = new ContributorAdapter(contributorInfos);

                layoutManager = new LinearLayoutManager(context);
                recyclerListView.setLayoutManager(layoutManager);
                recyclerListView.setAdapter(adapter);
                recyclerListView.setVisibility(View.VISIBLE);
                break;
            // This branch calls device.getBondState() without a null check, so the ACTION_CHOICE
            // arguments must include a device.
            case DIALOG_TYPE_ACTION_CHOICE:
                final ArrayAdapter<String> actionAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
                int bondState = device.getBondState();
                // An unbonded device offers only Pair, and a bonded one offers Connect and Unpair.
                // BOND_BONDING matches neither case and leaves the list empty.
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        actionAdapter.add(BtCamApp.getAppResources().getString(R.string.button_bt_action_pair));
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        actionAdapter.add(BtCamApp.getAppResources().getString(R.string.button_bt_action_connect));
                        actionAdapter.add(BtCamApp.getAppResources().getString(R.string.button_bt_action_unpair));
                        break;
                }

                list.setAdapter(actionAdapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The action is chosen by comparing the clicked label with the same string
                        // resources used to fill the list. Any click dismisses, even if the
                        // controller is null.
                        String item = actionAdapter.getItem(position);
                        if ((item != null) && (item.length() > 0)) {
                            if (item.equals(BtCamApp.getAppResources().getString(R.string.button_bt_action_pair))) {
                                if (controller != null) {
                                    controller.pair(device);
                                }
                            } else if (item.equals(BtCamApp.getAppResources().getString(R.string.button_bt_action_connect))) {
                                if (controller != null) {
                                    controller.connect(device);
                                }
                            } else if (item.equals(BtCamApp.getAppResources().getString(R.string.button_bt_action_unpair))) {
                                if (controller != null) {
                                    controller.unpair(device);
                                }
                            }
                        }
                        dismissAllowingStateLoss();
                    }
                });
                list.setVisibility(View.VISIBLE);
                break;
            default:
                // Every type other than settings, contributors and action choice comes here,
                // including unknown values.
                layout = v.findViewById(R.id.default_dialog_content);
                layout.setVisibility(View.VISIBLE);
                // Progress-style dialogs hide the title and show an indeterminate bar tinted blue
                // by a MULTIPLY colour filter.
                if ((type == DIALOG_TYPE_BT_CONNECTING) || (type == DIALOG_TYPE_WAITING)) {
                    title.setVisibility(View.GONE);
                    bar = v.findViewById(R.id.progress_bar);
                    bar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.blue_500), PorterDuff.Mode.MULTIPLY);
                    bar.setVisibility(View.VISIBLE);
                }

                message = v.findViewById(R.id.dialog_message);
                // messageRes is used directly as a string resource id. -1 shows "N/A" instead.
                if (messageRes != -1) {
                    message.setText(messageRes);
                } else {
                    message.setText("N/A");
                }
                message.setLinkTextColor(ContextCompat.getColor(context, R.color.blue_500));
                // Makes links in the message text clickable, with the link colour set just above.
                message.setMovementMethod(LinkMovementMethod.getInstance());
                message.setVisibility(View.VISIBLE);
                break;
        }

        okBtn = v.findViewById(R.id.ok_button);
        // OK is shown for ENABLE_BT_REQ, CAMERA_IS_BUSY, REQUIRE_RELEASE_AND_APP_RESTART and
        // CAMERA_ROLE_SELECTION, and for any unnamed type value such as -1.
        if ((type != DIALOG_TYPE_ACTION_CHOICE) && (type != DIALOG_TYPE_BT_CONNECTING)
                && (type != DIALOG_TYPE_WAITING)
                && (type != DIALOG_TYPE_GOT_IT) && (type != DIALOG_TYPE_CLOSE_ONLY)
                && (type != DIALOG_TYPE_SETTINGS) && (type != DIALOG_TYPE_CONTRIBUTORS)) {
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == DIALOG_TYPE_ENABLE_BT_REQ) {
                        // The action depends on which message resource was passed. Any other
                        // message makes OK a plain dismiss.
                        switch (messageRes) {
                            case R.string.dialog_msg_enable_bt_request:
                                if (controller != null) {
                                    controller.enableAdapter();
                                }
                                break;
                            // Turns on the adapter and also starts the coarse location permission
                            // request through the host.
                            case R.string.dialog_msg_enable_bt_and_location_permission_request:
                                if (controller != null) {
                                    controller.enableAdapter();
                                }
                                if (callback != null) {
                                    callback.requestCoarseLocationPermission();
                                }
                                break;
                        }
                    } else if (type == DIALOG_TYPE_CAMERA_IS_BUSY) {
                        if (callback != null) {
                            // extra decides which permission check Retry runs. An unmatched value
                            // such as -1 just dismisses. Example: 105 calls
                            // checkRecordAudioPermission.
                            switch (extra) {
                                case DialogFactory.EXTRA_ERROR_RECORDING:
                                    callback.checkFineLocationPermission();
                                    break;
                                case DialogFactory.EXTRA_ERROR_CONNECTION:
                                    callback.requestCoarseLocationPermission();
                                    break;
                                case DialogFactory.EXTRA_ERROR_TAKE_PHOTO:
                                    callback.checkCameraPermission();
                                    break;
                                case DialogFactory.EXTRA_ERROR_VISIBLE_CHANGED_PHOTO:
                                    callback.checkWriteStoragePermission(DialogFactory.EXTRA_ERROR_VISIBLE_CHANGED_PHOTO);
                                    break;
                                case DialogFactory.EXTRA_ERROR_RELEASE:
                                    callback.checkReadStoragePermission();
                                    break;
                                case DialogFactory.EXTRA_ERROR_RESIZE:
                                    callback.checkRecordAudioPermission();
                                    break;
                                case DialogFactory.EXTRA_ERROR_MODE_CHANGED:
                                    callback.checkWriteStoragePermission(DialogFactory.EXTRA_ERROR_MODE_CHANGED);
                                    break;
                            }
                        }
                    } else if (type == DIALOG_TYPE_REQUIRE_RELEASE_AND_APP_RESTART) {
                        // Finishes the host activity and returns before dismissAllowingStateLoss,
                        // so this handler does not dismiss the dialog itself.
                        if (activity != null) {
                            activity.finish();
                        }
                        return;
                    } else if (type == DIALOG_TYPE_CAMERA_ROLE_SELECTION) {
                        if (activity != null) {
                            FragmentManager fm = activity.getSupportFragmentManager();
                            if (fm != null) {
                                // Looks up the fragment tagged "role_frag". If it is absent, OK
                                // just dismisses.
                                CameraRoleSelectionFragment roleFrag = (CameraRoleSelectionFragment) fm.findFragmentByTag("role_frag");
                                if (roleFrag != null) {
                                    roleFrag.selectShutterRole();
                                }
                            }
                        }
                    }
                    dismissAllowingStateLoss();
                }
            });
            okBtn.setVisibility(View.VISIBLE);
        }

        cancelBtn = v.findViewById(R.id.cancel_button);
        // Cancel is shown for eight types. Connecting, waiting, action-choice and unknown types
        // get no Cancel button.
        if ((type == DIALOG_TYPE_ENABLE_BT_REQ) || (type == DIALOG_TYPE_CAMERA_IS_BUSY)
                || (type == DIALOG_TYPE_GOT_IT) || (type == DIALOG_TYPE_REQUIRE_RELEASE_AND_APP_RESTART)
                || (type == DIALOG_TYPE_CAMERA_ROLE_SELECTION) || (type == DIALOG_TYPE_SETTINGS)
                || (type == DIALOG_TYPE_CONTRIBUTORS) || (type == DIALOG_TYPE_CLOSE_ONLY)) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Declining here is reported to BluetoothManager in the same way as pressing
                    // Back on this dialog.
                    if (type == DIALOG_TYPE_ENABLE_BT_REQ) {
                        if (controller != null) {
                            controller.notifyEnableDeclined();
                        }
                    }
                    // requestNextCameraPermission runs only while BtCamApp.panelVisible is true, so Cancel on a hidden
                    // panel just dismisses.
                    if ((type == DIALOG_TYPE_CAMERA_IS_BUSY) || (type == DIALOG_TYPE_GOT_IT)) {
                        if ((callback != null) && BtCamApp.panelVisible) {
                            callback.requestNextCameraPermission();
                        }
                    }
                    dismissAllowingStateLoss();
                }
            });
            cancelBtn.setVisibility(View.VISIBLE);
        }

        // Relabels whichever buttons were made visible. CAMERA_ROLE_SELECTION has no break, so it
        // falls through and its Cancel also reads Close.
        switch (type) {
            case DIALOG_TYPE_CAMERA_IS_BUSY:
                okBtn.setText(R.string.dialog_button_retry);
                cancelBtn.setText(R.string.dialog_button_sure);
                break;
            case DIALOG_TYPE_GOT_IT:
                cancelBtn.setText(R.string.dialog_button_got_it);
                break;
            case DIALOG_TYPE_CAMERA_ROLE_SELECTION:
                okBtn.setText(R.string.dialog_button_manual);
            case DIALOG_TYPE_SETTINGS:
            case DIALOG_TYPE_CLOSE_ONLY:
                cancelBtn.setText(R.string.dialog_button_close);
                break;
            case DIALOG_TYPE_CONTRIBUTORS:
                cancelBtn.setText(R.string.dialog_button_thanks);
                break;
        }

        // Back handling exists only for these two types. Back cancels the connection attempt or
        // reports the decline, then dismisses. Returning true consumes the key, and other keys
        // return false and keep their normal handling.
        if ((type == DIALOG_TYPE_BT_CONNECTING) || (type == DIALOG_TYPE_ENABLE_BT_REQ)) {
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        switch (type) {
                            case DIALOG_TYPE_BT_CONNECTING:
                                if (controller != null) {
                                    controller.cancelConnect();
                                }
                                break;
                            case DIALOG_TYPE_ENABLE_BT_REQ:
                                if (controller != null) {
                                    controller.notifyEnableDeclined();
                                }
                                break;
                            default:
                                return true;
                        }
                        dismissAllowingStateLoss();
                        return true;
                    }
                    return false;
                }
            });
        }

        Window window = dialog.getWindow();
        // For the restart dialog in camera-only panel mode, an outside tap cancels it. The window
        // takes no key focus, the system bars are hidden (through FLAG_FULLSCREEN below API 16),
        // and the dim behind it is removed. Every other dialog ignores outside taps.
        if (BtCamApp.panelCameraOnly && (type == DIALOG_TYPE_REQUIRE_RELEASE_AND_APP_RESTART)) {
            dialog.setCanceledOnTouchOutside(true);
            if (window != null) {
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                int uiOptions = 0;
                // Below API 16, uiOptions stays 0 and only the window flag hides the status bar.
                if (Build.VERSION.SDK_INT >= 16) {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                } else {
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                // From API 19, sticky immersive mode lets swiped-in bars hide again, and both bars
                // are made translucent.
                if (Build.VERSION.SDK_INT >= 19) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
                window.getDecorView().setSystemUiVisibility(uiOptions);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        } else {
            dialog.setCanceledOnTouchOutside(false);
        }

        // The content is attached only after all views, listeners and labels are configured.
        dialog.setContentView(v);
        return dialog;
    }

    /**
     * Drops the device reference when the view goes away. A later rebuild without onCreate would
     * fall back to titleRes for the title.
     */
    @Override public void onDestroyView() {
        super.onDestroyView();
        device = null;
    }

    /**
     * Commits the removal of any fragment already tagged "dialog", then shows this one under that
     * tag, so only one stays registered under it. It returns -1 on success, or this dialog's type
     * if either step throws IllegalStateException, so the caller learns which dialog failed. msg
     * is switched between the steps so the log names the step that threw.
     */
    public int showReplacingPrevious(FragmentManager fm) {
        String msg = "showDialog(): IllegalStateException with commitAllowingStateLoss: ";
        try {
            final FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.commitAllowingStateLoss();
            msg = "showDialog(): IllegalStateException with commit: ";
            super.show(fm, "dialog");
        } catch (IllegalStateException e) {
            Log.e(TAG, msg, e);
            return type;
        }

        return -1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without an attached activity there is no inflater or host, so the base blank Dialog is
        // returned instead.
        return activity == null ? super.onCreateDialog(savedInstanceState) : createDialog();
    }

    /**
     * The host must be an AppCompatActivity that also implements CameraPanelController. Otherwise
     * either cast throws ClassCastException.
     */
    @Override public void onAttach(Context activity) {
        super.onAttach(activity);

        this.activity = (AppCompatActivity) activity;
        callback = (BaseFragment.CameraPanelController) this.activity;
    }

    /**
     * Missing argument keys leave the -1 defaults, and a missing "data" leaves device null. A null
     * Bundle skips all of them.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            type = arguments.getInt("type", -1);
            titleRes = arguments.getInt("title", -1);
            messageRes = arguments.getInt("message", -1);
            extra = arguments.getInt("extra", -1);
            this.device = arguments.getParcelable("data");
        }
        controller = BluetoothManager.getInstance();
    }

    /**
     * Wraps the base dismiss and logs a NullPointerException instead of letting it propagate.
     */
    @Override
    public void dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss();
        } catch (NullPointerException e) {
            Log.e(TAG, "dismissAllowingStateLoss(): NullPointerException caught: ", e);
        }
    }

    /**
     * Clears both host references so click handlers after detach find them null and skip their
     * calls.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        callback = null;
        activity = null;
    }
}
