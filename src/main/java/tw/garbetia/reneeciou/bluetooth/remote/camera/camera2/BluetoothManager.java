/*
 * Wraps the default Bluetooth adapter as a process-wide singleton that discovers nearby devices,
 * keeps them in a list sorted by signal strength for a DeviceAdapter, and runs a single RFCOMM
 * link either as a client through connect or as a server through startListening. A broadcast
 * receiver registered on construction turns adapter, discovery, bond and SDP broadcasts into list
 * updates and numbered messages on the caller's Handler. An outgoing link runs ConnectThread,
 * which opens the socket and its streams, and then ConnectedThread, which reads until the
 * connected flag drops. An accepted link runs AcceptThread, then ConnectThread with the accepted
 * socket, then ConnectedThread. The socket, the streams and the connected flag are shared by these
 * threads and guarded by connectLock, while received bytes go to the activity given to initialize.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.widget.DeviceAdapter;

/**
 * initialize must run once before getInstance returns anything other than null.
 */
public class BluetoothManager {

    /**
     * Callback for bytes read from the connected socket; it runs on ConnectedThread rather than
     * the main thread, and each call gets a new array holding only the bytes from one read.
     */
    public interface DataListener {
        void onDataReceived(byte[] data);
    }

    private static final String TAG = "BluetoothManager";
    private static BluetoothManager instance;
    /**
     * listLock guards the device list, connectLock the socket and its streams, and handlerLock the
     * handler; all three are separate from the instance monitor that the synchronized methods such
     * as write and disconnect use.
     */
    private final Object listLock = new Object(), connectLock = new Object(), handlerLock = new Object();
    private BluetoothAdapter bluetoothAdapter = null;
    private DeviceAdapter deviceAdapter = null;
    /**
     * Backs deviceAdapter and is sorted in place, so each new entry lands at its sorted position.
     */
    private ItemList devices = null;
    /**
     * The one active link, whether opened by connectSocket or handed over from AcceptThread;
     * disconnect and cancelConnect close it and set it to null.
     */
    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    private AcceptThread acceptThread = null;
    /**
     * Kept so that cancelConnect can tell whether an outgoing attempt is still running and wait
     * for it.
     */
    private ConnectThread connectThread = null;
    private DataListener listener;
    private Handler handler;
    // 0 = normal, 1 = connecting canceled by the user
    private int connectState = 0;
    /**
     * connected is set as soon as a socket is ready, and clearing it ends the read loop; incoming
     * marks a link made by the server side; listening is true while an AcceptThread is active;
     * scanning decides whether ACTION_FOUND results are kept.
     */
    private AtomicBoolean connected = new AtomicBoolean(false),
            listening = new AtomicBoolean(false),
            incoming = new AtomicBoolean(false),
            scanning = new AtomicBoolean(false),
            locationGranted = new AtomicBoolean(false);

    /**
     * Registered with the application context, so onReceive runs on the main thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    // Results that arrive while scanning is false are dropped without touching the
                    // list.
                    if (!scanning.get())
                        break;
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    BluetoothClass bc = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                    // A missing RSSI extra reads as 0, which sorts above every negative reading.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    if (device == null || bc == null)
                        break;
                    BluetoothDeviceInfo info = new BluetoothDeviceInfo(device, bc, rssi);
                    // For a device that is already paired, the cached service UUIDs are copied in
                    // as strings, so the entry carries them before any SDP answer arrives.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                        ParcelUuid[] uuids = device.getUuids();
                        if (uuids != null && uuids.length > 0) {
                            ArrayList<String> uuidStrings = new ArrayList<>(uuids.length);
                            for (ParcelUuid uuid : uuids)
                                uuidStrings.add(uuid.toString());
                            info.uuids = uuidStrings;
                        }
                    }
                    addDevice(info);
                    // A bonded device also gets a fresh SDP query; its answer comes back as
                    // ACTION_UUID and is merged into the entry further down.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && device.getBondState() == BluetoothDevice.BOND_BONDED)
                        device.fetchUuidsWithSdp();
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Only ON and OFF are handled; the turning states and a missing extra
                    // (MIN_VALUE) do nothing.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE)) {
                        case BluetoothAdapter.STATE_ON:
                            notifyHandler(1, null);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            // When the adapter goes off, the list is emptied under listLock before
                            // the handler gets code 2.
                            synchronized (listLock) {
                                devices.clear();
                                deviceAdapter.notifyDataSetChanged();
                            }
                            notifyHandler(2, null);
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_SCAN_MODE_CHANGED:
                    // Discoverable maps to code 8 with true; connectable-only or none maps to code
                    // 8 with false.
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE)) {
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                            notifyHandler(8, true);
                            break;
                        case BluetoothAdapter.SCAN_MODE_NONE:
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                            notifyHandler(8, false);
                            break;
                    }
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    notifyHandler(5, null);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    notifyHandler(6, null);
                    break;
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                    // Only asks the adapter to refresh; the list itself is not changed.
                    deviceAdapter.notifyDataSetChanged();
                    break;

                case BluetoothDevice.ACTION_UUID:
                    // Runs under listLock so that the merge can't interleave with addDevice or
                    // with the clear when the adapter goes off.
                    synchronized (listLock) {
                        BluetoothDevice sdpDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                            // This break leaves the whole switch, so an answer with no device or
                            // no UUIDs changes nothing.
                            if (sdpDevice == null || uuids == null || uuids.length <= 0)
                                break;
                            // listCopy and devices share indices because both are read under the
                            // same lock. Entries are matched by device name, not address, and only
                            // the first matching entry is updated; for example, if two entries are
                            // both named X, only the earlier one in the sorted list gets the
                            // UUIDs. A device with no name is never matched.
                            Object[] listCopy = devices.toArray();
                            for (int i = 0; i < listCopy.length; i++) {
                                BluetoothDevice tmpDevice = ((BluetoothDeviceInfo)listCopy[i]).device;
                                if (tmpDevice == null)
                                    continue;
                                String name1 = sdpDevice.getName();
                                String name2 = tmpDevice.getName();
                                if (name1 == null || name2 == null || !tmpDevice.getName().equals(sdpDevice.getName()))
                                    continue;
                                // New UUID strings are added to the existing list without
                                // duplicates; for example, cached [A] merged with an answer of [A,
                                // B] gives [A, B].
                                ArrayList<String> list = devices.get(i).uuids;
                                if (list == null)
                                    list = new ArrayList<>(uuids.length);
                                for (Parcelable uuid : uuids) {
                                    if (!list.contains(uuid.toString()))
                                        list.add(uuid.toString());
                                }
                                devices.get(i).uuids = list;
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    };

    /**
     * The activity is cast to DataListener here, so an activity that doesn't implement it makes
     * initialize throw ClassCastException.
     */
    private BluetoothManager(final AppCompatActivity activity, Handler handler) {
        listener = (DataListener)activity;
        this.handler = handler;
        setUpDevicesAndReceiver();
    }

    // Sends a state message with the given code to the handler
    private void notifyHandler(int cmd, Object obj) {
        // The lock is shared with clearHandlerMessages; the code travels as the message's what
        // field and the payload as obj.
        synchronized (handlerLock) {
            if (handler != null)
                handler.sendMessage(handler.obtainMessage(cmd, obj));
        }
    }

    /**
     * Returns null until initialize has run.
     */
    public static BluetoothManager getInstance() {
        return instance;
    }

    /**
     * Only the first call builds the instance; later calls keep the first activity and handler
     * whatever their arguments.
     */
    public static void initialize(AppCompatActivity activity, Handler handler) {
        if (instance == null)
            instance = new BluetoothManager(activity, handler);
    }

    /**
     * Duplicates are found through contains, which relies on BluetoothDeviceInfo's equality. Each
     * accepted add triggers a full re-sort and an adapter refresh.
     */
    private void addDevice(BluetoothDeviceInfo device) {
        synchronized (listLock) {
            if (device != null && !devices.contains(device)) {
                devices.add(device);
                sortDevices();
            }
        }
    }

    /**
     * The list and its adapter are created even without Bluetooth hardware, so getDeviceAdapter
     * and getDeviceCount still work; with no adapter, the receiver is never registered.
     */
    private void setUpDevicesAndReceiver() {
        devices = new ItemList();
        deviceAdapter = new DeviceAdapter(devices);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null)
            return;
        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // ACTION_UUID is only filtered for on API 15 and above, matching the version checks in the
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            intentFilter.addAction(BluetoothDevice.ACTION_UUID);
        BtCamApp.getInstance().registerReceiver(receiver, intentFilter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that isn't registered, as
     * when no adapter was found or it was already removed; the exception is only logged.
     */
    public void unregisterReceiver() {
        try {
            BtCamApp.getInstance().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to unregister receiver: ", e);
        }
    }

    /**
     * Has two roles. Built with a device, it opens an outgoing socket itself; built with an
     * accepted socket, it only takes over that socket. run picks the branch from the incoming
     * flag, which AcceptThread sets before starting the socket form.
     */
    private class ConnectThread extends Thread {
        private BluetoothDevice device = null;

        /**
         * Stores the accepted socket straight into the shared field; device stays null and the
         * thread keeps its default name.
         */
        ConnectThread(BluetoothSocket socket) {
            BluetoothManager.this.socket = socket;
        }

        /**
         * Resets connectState so that a cancel from an earlier attempt doesn't stop this one.
         */
        ConnectThread(BluetoothDevice deviceToUse, String name) {
            super(name);
            this.device = deviceToUse;
            connectState = 0;
        }

        /**
         * Makes at most two attempts and stops early on success or once cancelConnect sets
         * connectState to 1. For example, if the first connect throws and the second succeeds, it
         * returns true after attempt 2; if both throw, it returns false with socket null.
         */
        private boolean connectSocket() {
            if (device == null)
                return false;
            boolean retVal = false;
            for (int i = 1; i <= 2 && connectState == 0; i++) {
                try {
                    // Serial Port Profile UUID
                    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                    socket = device.createRfcommSocketToServiceRecord(uuid);
                } catch (IOException e) {
                    socket = null;
                    Log.e(TAG, "Failed to create the rfcomm socket: ", e);
                }
                try {
                    if (socket != null) {
                        // connect blocks until the link is made or fails; if cancelConnect closes
                        // the socket from another thread, connect throws, and the loop ends
                        // because connectState is now 1.
                        socket.connect();
                        retVal = true;
                    }
                } catch (IOException e) {
                    socket = null;
                    retVal = false;
                    Log.e(TAG, "Failed to connect to remote device: ", e);
                }
                if (retVal)
                    break;
            }
            return retVal;
        }

        @Override
        public void run() {
            // Outgoing path: connect first, then fetch the streams under connectLock so that
            // cancelConnect or disconnect can't close them halfway.
            if (!incoming.get()) {
                boolean socketReady = connectSocket();
                synchronized (connectLock) {
                    if (socket != null && socketReady) {
                        // connected has to be true before the stream fetches, because disconnect
                        // only closes and clears the socket while connected is set.
                        connected.compareAndSet(false, true);
                        try {
                            outputStream = socket.getOutputStream();
                        } catch (IOException e) {
                            disconnect();
                            Log.e(TAG, "Output stream creation failed: ", e);
                        }
                        // A failed output stream fetch has closed and cleared the socket.
                        if (socket != null) {
                            try {
                                inputStream = socket.getInputStream();
                            } catch (IOException e) {
                                disconnect();
                                Log.e(TAG, "Input stream creation failed: ", e);
                            }
                        }
                        // The reader starts only if both streams were obtained; a failed fetch has
                        // already cleared connected through disconnect.
                        if (connected.get())
                            new ConnectedThread("BtConnectedThread").start();
                    }
                }
                // Without a cancel, code 12 means connecting failed and code 4 means stream setup
                // dropped the socket; a full success is announced later by the reader as code 11.
                // After a cancel, code 4 is sent whatever happened, and connectState is reset for
                // the next attempt.
                if (connectState == 0) {
                    if (!socketReady)
                        notifyHandler(12, incoming.get());
                    else {
                        if (socket == null)
                            notifyHandler(4, null);
                    }
                } else {
                    notifyHandler(4, null);
                    connectState = 0;
                }
            } else {
                // Incoming path: AcceptThread has already set connected and incoming for this
                // socket.
                synchronized (connectLock) {
                    if (socket != null) {
                        try {
                            outputStream = socket.getOutputStream();
                        } catch (IOException e) {
                            disconnect();
                            Log.e(TAG, "Output stream creation failed: ", e);
                        }
                        // A failed output stream fetch has closed and cleared the socket.
                        if (socket != null) {
                            try {
                                inputStream = socket.getInputStream();
                            } catch (IOException e) {
                                disconnect();
                                Log.e(TAG, "Input stream creation failed: ", e);
                            }
                        }
                        if (connected.get())
                            new ConnectedThread("BtConnectedThread").start();
                    }
                }
                // incoming is cleared here only when setup failed; otherwise ConnectedThread
                // clears it when the link ends.
                if (!connected.get())
                    incoming.compareAndSet(true, false);
            }
        }
    }

    public DeviceAdapter getDeviceAdapter() {
        return deviceAdapter;
    }

    /**
     * Stable sort by RSSI, strongest first; for example, -40 comes before -70, which comes before
     * -90. Equal values and null entries keep their order. The only caller, addDevice, holds
     * listLock.
     */
    private void sortDevices() {
        Collections.sort(devices, new Comparator<BluetoothDeviceInfo>() {
            public int compareDevices(BluetoothDeviceInfo device1, BluetoothDeviceInfo device2) {
                if (device1 != null && device2 != null) {
                    if (device1.rssi > device2.rssi)
                        return -1;
                    if (device1.rssi < device2.rssi)
                        return 1;
                }
                return 0;
            }

            @Override
            public int compare(BluetoothDeviceInfo o1, BluetoothDeviceInfo o2) {
                return compareDevices(o1, o2);
            }
        });
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the shared inputStream until connected goes false or a read throws; closing the stream
     * from disconnect or cancelConnect makes a blocked read throw.
     */
    private class ConnectedThread extends Thread {

        ConnectedThread(String name) {
            super(name);
        }

        @Override
        public void run() {
            // Each read returns at most 1024 bytes, so 1500 bytes sent at once may arrive as two
            // calls of 1024 and 476.
            final int MAX_BUFFER_LEN = 1024;
            byte[] buffer = new byte[MAX_BUFFER_LEN];
            // Code 11 announces the live link, and its payload tells whether the link was
            // incoming.
            notifyHandler(11, incoming.get());
            while (connected.get()) {
                try {
                    if (inputStream != null) {
                        int bytesRead = inputStream.read(buffer);
                        // Only the bytes actually read are copied out, so the listener never sees
                        // leftovers from an earlier, longer read.
                        if (bytesRead > 0 && listener != null) {
                            byte[] copiedBuffer = Arrays.copyOfRange(buffer, 0, bytesRead);
                            listener.onDataReceived(copiedBuffer);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to read data. Thread died: " + e.toString());
                    break;
                }
            }
            // Code 13 reports that the link ended and carries the incoming flag as it was before
            // being cleared.
            notifyHandler(13, incoming.get());
            incoming.compareAndSet(true, false);
        }
    }

    /**
     * Uses the instance monitor shared with connect, disconnect and the listening methods, so
     * writes never overlap one another. Null or empty input and a missing stream are skipped
     * without a message.
     */
    synchronized void write(byte[] bytes) {
        if (!connected.get()) {
            Log.e(TAG, "Failed to send request to remote device. Bluetooth socket doesn't connect yet.");
            return;
        }
        if (bytes != null && bytes.length > 0) {
            try {
                if (outputStream != null) {
                    outputStream.write(bytes);
                    outputStream.flush();
                }
            } catch (IOException e) {
                // On failure the payload is logged as hex; for example, the bytes {1, 26} log as
                // "0x1 0x1a ".
                StringBuilder sb = new StringBuilder();
                for (byte aByte : bytes) {
                    sb.append(String.format("0x%x ", aByte));
                }
                Log.e(TAG, "Failed to send request(" + sb.toString() + "): ", e);
            }
        }
    }

    /**
     * Only decides whether discovery results are kept; it doesn't start or stop discovery.
     */
    public void setScanning(boolean scanning) {
        this.scanning.set(scanning);
    }

    /**
     * Code 10 is sent before the thread starts. A new call replaces the stored ConnectThread, so
     * cancelConnect only reaches the latest one.
     */
    public synchronized void connect(BluetoothDevice device) {
        notifyHandler(10, null);
        connectThread = new ConnectThread(device, "BtConnectThread");
        connectThread.start();
    }

    /**
     * createBond is called by reflection, and any failure, including a missing method, is only
     * logged; the outcome arrives later as ACTION_BOND_STATE_CHANGED.
     */
    public void pair(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("createBond", (Class[])null);
            method.invoke(device, (Object[])null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to pair the " + device.getName() + " device: ", e);
        }
    }

    /**
     * Read only by hasLocationPermission.
     */
    public void setLocationGranted(boolean granted) {
        locationGranted.set(granted);
    }

    public boolean isConnected() {
        return connected.get();
    }

    /**
     * Does nothing while the adapter is off. The AcceptThread constructor sets listening, so
     * isListening is already true when this returns.
     */
    public synchronized void startListening() {
        if (isAdapterEnabled()) {
            acceptThread = new AcceptThread("BtAcceptThread");
            acceptThread.start();
        }
    }

    /**
     * Same reflective pattern as pair, calling removeBond instead.
     */
    public void unpair(BluetoothDevice device) {
        try {
            Method method = device.getClass().getMethod("removeBond", (Class[])null);
            method.invoke(device, (Object[])null);
        } catch (Exception e) {
            Log.e(TAG, "Failed to unpair the " + device.getName() + " device: ", e);
        }
    }

    /**
     * Acts only while a thread exists and listening is still true; cancel closes the server
     * socket, which makes a blocked accept throw.
     */
    public synchronized void stopListening() {
        if (acceptThread != null && listening.get()) {
            acceptThread.interrupt();
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    public boolean isListening() {
        return listening.get();
    }

    /**
     * Serves one SPP connection: it opens a server socket, blocks in accept, hands any accepted
     * socket to ConnectThread, then closes the server socket and ends.
     */
    private class AcceptThread extends Thread {

        private BluetoothServerSocket serverSocket = null;
        private final Object serverLock = new Object();
        /**
         * The same service UUID that connectSocket uses on the client side.
         */
        private UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
        /**
         * Set by cancel; a stopped thread neither hands over a socket nor sends code 14.
         */
        private AtomicBoolean stopped = new AtomicBoolean(false);

        AcceptThread(String name) {
            super(name);
            listening.compareAndSet(false, true);
        }

        /**
         * Runs on the caller's thread; holding serverLock keeps the close from racing with run
         * creating or closing the same socket.
         */
        void cancel() {
            synchronized (serverLock) {
                stopped.compareAndSet(false, true);
                try {
                    if (serverSocket != null)
                        serverSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to stop a SPP server: ", e);
                }
            }
        }

        @Override
        public void run() {
            // The body normally runs once, because the interrupt() at its end makes interrupted()
            // true on the next check; only a null result from accept loops back without that
            // interrupt.
            while (!interrupted() && listening.get()) {
                synchronized (serverLock) {
                    if (serverSocket == null) {
                        try {
                            // If the server can't be created, listening is cleared, so the accept
                            // step is skipped and code 14 is sent at the end.
                            serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("SppBtServer", uuid);
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to start a SPP server: ", e);
                            listening.compareAndSet(true, false);
                        }
                    }
                }
                if (listening.get() && serverSocket != null && !stopped.get()) {
                    BluetoothSocket socket = null;
                    try {
                        // accept blocks until a client connects or cancel closes the server
                        // socket; in the second case it throws and listening is cleared.
                        socket = serverSocket.accept();
                        if (socket == null)
                            continue;
                    } catch (IOException ex) {
                        socket = null;
                        Log.e(TAG, "The SPP server is stopped dut to a exception in listening: " + ex.toString());
                        listening.compareAndSet(true, false);
                    }
                    // connected and incoming are set before ConnectThread starts, so its run takes
                    // the incoming branch.
                    if (listening.get() && socket != null && !stopped.get()) {
                        connected.compareAndSet(false, true);
                        incoming.compareAndSet(false, true);
                        new ConnectThread(socket).start();
                    }
                }
                // Only a single connection is accepted per thread
                interrupt();
            }
            // After a cancel, the server socket has already been closed by cancel, so it is only
            // closed here when not stopped; either way the field is reset to null.
            synchronized (serverLock) {
                if (serverSocket != null) {
                    try {
                        if (!stopped.get())
                            serverSocket.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to stop a SPP server: ", e);
                    }
                    serverSocket = null;
                }
            }
            // Code 14 is sent only when listening ended through an error rather than through
            // cancel or a successful accept.
            if (!listening.get() && !stopped.get())
                notifyHandler(14, null);
            // listening is cleared at the end in every case, including after a successful accept.
            listening.compareAndSet(true, false);
        }
    }

    /**
     * Only sends code 7.
     */
    public void notifyEnableDeclined() {
        notifyHandler(7, null);
    }

    /**
     * Returns null rather than an empty set when there is no adapter.
     */
    public Set<BluetoothDevice> getBondedDevices() {
        return bluetoothAdapter != null ? bluetoothAdapter.getBondedDevices() : null;
    }

    /**
     * On success it returns without a message, and the state change arrives later as
     * ACTION_STATE_CHANGED. If enable throws, a message resource is chosen, with its own text for
     * SecurityException, and sent as code 9.
     */
    public void enableAdapter() {
        if (bluetoothAdapter != null) {
            int stringId = R.string.dialog_msg_bt_enable_exception;
            try {
                bluetoothAdapter.enable();
                return;
            } catch (SecurityException ex) {
                stringId = R.string.dialog_msg_bt_security_exception;
            } catch (Exception ex) {
                stringId = R.string.dialog_msg_bt_enable_exception;
            }
            notifyHandler(9, stringId);
        }
    }

    /**
     * Does nothing without an adapter or while it is off; the start and finish of discovery come
     * back through the receiver as codes 5 and 6.
     */
    public void startDiscovery() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            bluetoothAdapter.startDiscovery();
    }

    public void stopDiscovery() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Empties the list without taking listLock, unlike the path taken when the adapter goes off,
     * then restarts discovery; scanning must be true for the new results to be kept.
     */
    public void rescan() {
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            bluetoothAdapter.startDiscovery();
    }

    /**
     * Only sends code 3.
     */
    public void notifyDeviceChosen() {
        notifyHandler(3, null);
    }

    /**
     * Without an adapter this reports SCAN_MODE_NONE, the same value that the receiver turns into
     * code 8 with false.
     */
    public int getScanMode() {
        return bluetoothAdapter != null ? bluetoothAdapter.getScanMode() : BluetoothAdapter.SCAN_MODE_NONE;
    }

    /**
     * Failures are only logged; a successful change arrives later as ACTION_STATE_CHANGED.
     */
    public void disableAdapter() {
        if (bluetoothAdapter != null) {
            try {
                bluetoothAdapter.disable();
            } catch (Exception ex) {
                Log.e(TAG, "Exception caught: ", ex);
            }
        }
    }

    /**
     * Any exception from the adapter yields false.
     */
    public boolean isAdapterEnabled() {
        boolean enabled = false;
        try {
            enabled = bluetoothAdapter != null ? bluetoothAdapter.isEnabled() : false;
        } catch (Exception e) {
            Log.e(TAG, "Exception caught: ", e);
        }
        return enabled;
    }

    public boolean hasAdapter() {
        return bluetoothAdapter != null;
    }

    /**
     * Runtime permissions exist only from API 23, so earlier versions always get true; from API 23
     * on, it returns what setLocationGranted stored.
     */
    public boolean hasLocationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? locationGranted.get() : true;
    }

    /**
     * Reads the size without listLock.
     */
    public int getDeviceCount() {
        return devices.size();
    }

    /**
     * Returns null when there is no adapter or when reading the name throws.
     */
    public String getAdapterName() {
        String name = null;
        try {
            name = bluetoothAdapter != null ? bluetoothAdapter.getName() : null;
        } catch (Exception ex) {
            Log.e(TAG, "Exception caught: ", ex);
        }
        return name;
    }

    /**
     * Closes the streams and the socket only while connected is set, then clears connected, which
     * ends ConnectedThread's loop. If one close throws, the remaining closes are skipped, but
     * connected is still cleared.
     */
    public synchronized void disconnect() {
        synchronized (connectLock) {
            if (connected.get()) {
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close socket: ", e);
                }
                connected.compareAndSet(true, false);
            }
        }
    }

    /**
     * Acts only while the outgoing ConnectThread is alive. It sets connectState to 1 so
     * connectSocket stops retrying, and closes whatever socket exists so that a blocked connect
     * fails. Unlike disconnect, it closes even when connected is false. The join then blocks the
     * caller until run has returned and sent code 4.
     */
    public void cancelConnect() {
        if (connectThread != null && connectThread.isAlive()) {
            synchronized (connectLock) {
                connectState = 1;
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close socket: ", e);
                }
                connected.compareAndSet(true, false);
            }
            try {
                connectThread.join();
            } catch (InterruptedException ex) {
                Log.e(TAG, "InterruptedException caught: ", ex);
            }
        }
    }

    /**
     * The same check as hasAdapter.
     */
    public boolean isAdapterAvailable() {
        return bluetoothAdapter !=  null;
    }

    /**
     * Drops every pending message and callback on the handler; messages sent afterwards are still
     * delivered.
     */
    public void clearHandlerMessages() {
        synchronized (handlerLock) {
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
        }
    }
}
