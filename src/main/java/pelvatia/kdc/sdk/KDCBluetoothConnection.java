/*
 * Connect and accept attempts and the read loop each run on a thread whose identity is stored in
 * connectThread or readThread. A thread may report success, failure or loss only while its field
 * still holds it. Because stop() and a fresh connect() replace those fields, a stale thread that
 * finishes late closes its socket or stays silent rather than changing state. State changes are
 * made under the object's monitor and handed to the notify executor. Writes are serialized
 * separately by writeLock.
 */
package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.IBinder;
import android.os.ParcelUuid;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Bluetooth classic (SPP over RFCOMM) link to a reader. It connects or accepts on a thread of
 * its own, reads on one read thread that hands each chunk on as it came, and reports its states
 * in order on one notify thread.
 */
class KDCBluetoothConnection implements KDCConnection {
    private static final String TAG = "KDCBluetoothConn";
    private static final String SERVICE_NAME = "KDCReader";
    /**
     * Used to listen, to connect, and by isClassicDevice to find SPP among a device's listed
     * services.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * At most 3072 bytes reach the data listener at once, the size the VSP service copies.
     */
    private static final int READ_BUFFER_SIZE = 2048;

    private final KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx;
    private final KDCConnectionObserver.HandleDataListener dataListener;
    /**
     * With a single thread, callbacks keep the order in which setState queued them and run outside
     * this object's monitor. release() shuts it down, and after that setState stops queuing
     * callbacks.
     */
    private final ExecutorService stateExecutor = Executors.newSingleThreadExecutor();

    /**
     * These volatile flags are read by the read thread, the notify thread and writeCommand without
     * taking the monitor.
     */
    private volatile boolean secureSocket;
    private volatile boolean isConnectionListenerEnabled = true;
    private volatile boolean isDataListenerEnabled = true;
    private volatile boolean mIsConnected;
    /**
     * Set by connect() before the link exists, so CONNECTING and FAILED callbacks carry the
     * device. On the accept path it is set only once a reader has connected.
     */
    private KDCDevice connectedDevice;
    /**
     * 0 idle, 1 listening, 2 connecting, 3 connected.
     */
    private int mState;
    /**
     * Set by stop() and read by connectionLost to choose between 0 and 4.
     */
    private boolean isDisconnectByUser;
    private BluetoothSocket socket;
    private BluetoothServerSocket serverSocket;
    /**
     * While set, a connect or accept attempt is still current; stop() and connect() replace it to
     * make an older attempt stale.
     */
    private Thread connectThread;
    private Thread readThread;
    /**
     * This lock is separate from the object's monitor, so a slow byte-by-byte write does not hold
     * up state changes or stop().
     */
    private final Object writeLock = new Object();

    KDCBluetoothConnection(KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx, KDCConnectionObserver.HandleDataListener dataListener, boolean secureSocket) {
        this.stateListenerEx = stateListenerEx;
        this.dataListener = dataListener;
        this.secureSocket = secureSocket;
    }

    /**
     * Classic is the default: false only for a device that lists its services without SPP.
     */
    static boolean isClassicDevice(BluetoothDevice device) {
        try {
            ParcelUuid[] uuids = device.getUuids();
            // A null result means no services are known, and such a device is still treated as
            // classic.
            if (uuids == null) return true;
            for (ParcelUuid uuid : uuids) {
                if (SPP_UUID.equals(uuid.getUuid())) return true;
            }
            return false;
        } catch (SecurityException e) {
            // Without permission to read the services, the device is assumed to be classic.
            return true;
        }
    }

    /**
     * Records the state and tells the listener. 4 and 5 leave the link idle.
     */
    private synchronized void setState(final int state) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BLUETOOTH, TAG, "setState() " + mState + " -> " + state);
        // For example, a lost link (4) is stored as idle (0), so start() can listen again, while
        // the listener is still told 4.
        mState = (state == KDCConstants.CONNECTION_STATE_LOST || state == KDCConstants.CONNECTION_STATE_FAILED) ? KDCConstants.CONNECTION_STATE_NONE : state;
        mIsConnected = (state == KDCConstants.CONNECTION_STATE_CONNECTED);
        // Captured now because connectedDevice may change before the executor runs this callback.
        final KDCDevice device = connectedDevice;
        // Once release() has shut the executor down, the new state is still stored but is no
        // longer reported.
        if (stateExecutor.isShutdown()) return;
        stateExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The enable flag is checked when the callback runs, not when it is queued.
                if (isConnectionListenerEnabled && stateListenerEx != null)
                    stateListenerEx.onConnectionChangedEx(device, state);
            }
        });
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static BluetoothAdapter getEnabledAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns null for a missing or disabled adapter; start() then does nothing and connect()
        // returns false.
        return (adapter != null && adapter.isEnabled()) ? adapter : null;
    }

    @Override
    public void setService(String packageName, IBinder binder) {

    }

    @Override
    public synchronized KDCDevice getDevice() {
        return connectedDevice;
    }

    /**
     * Listens for one reader to connect.
     */
    @Override
    public void start() {
        final BluetoothAdapter adapter = getEnabledAdapter();
        synchronized (this) {
            // Listening starts only from idle; a link that is listening, connecting or connected
            // ignores this call.
            if (adapter == null || mState != KDCConstants.CONNECTION_STATE_NONE) return;
            try {
                // Kept in a field so stop() can close it and end a blocked accept.
                serverSocket = secureSocket ? adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID)
                        : adapter.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                return;
            }
            // A local copy, because stop() may set the field to null while the thread is still
            // running.
            final BluetoothServerSocket server = serverSocket;
            connectThread = new Thread("BtAcceptThread") {
                @Override
                public void run() {
                    try {
                        // Blocks until one reader connects; the server socket is closed right
                        // after, so no second reader is accepted.
                        BluetoothSocket accepted = server.accept();
                        closeQuietly(server);
                        connected(accepted, new KDCDevice<>(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_CLASSIC, accepted.getRemoteDevice()));
                    } catch (IOException e) {
                        // Also reached when stop() closes the server socket; attemptFailed then
                        // reports nothing because connectThread no longer holds this thread.
                        closeQuietly(server);
                        attemptFailed();
                    }
                }
            };
            setState(KDCConstants.CONNECTION_STATE_LISTEN);
            connectThread.start();
        }
    }

    @Override
    public boolean connect(final KDCDevice device) {
        final BluetoothAdapter adapter = getEnabledAdapter();
        // Returns false before any state change or thread is created.
        if (device == null || !(device.GetDevice() instanceof BluetoothDevice) || adapter == null) return false;
        final BluetoothDevice btDevice = (BluetoothDevice) device.GetDevice();
        // mState is not checked here. The new thread replaces any earlier attempt, which then
        // finds itself stale in connected() or attemptFailed().
        synchronized (this) {
            connectedDevice = device;
            connectThread = new Thread("BtConnectThread") {
                @Override
                public void run() {
                    BluetoothSocket btSocket = null;
                    try {
                        // A discovery still in progress slows an RFCOMM connect.
                        adapter.cancelDiscovery();
                        btSocket = secureSocket ? btDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                                : btDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                        // Stored before the blocking connect so stop() can close the socket and
                        // cut the attempt short.
                        synchronized (KDCBluetoothConnection.this) {
                            socket = btSocket;
                        }
                        btSocket.connect();
                        connected(btSocket, device);
                    } catch (IOException | SecurityException e) {
                        // A missing Bluetooth permission also ends the attempt as failed.
                        closeQuietly(btSocket);
                        attemptFailed();
                    }
                }
            };
            setState(KDCConstants.CONNECTION_STATE_CONNECTING);
            connectThread.start();
        }
        return true;
    }

    /**
     * Ends a connect or accept attempt that stop() has not already ended.
     */
    private synchronized void attemptFailed() {
        // After stop() or a newer connect(), this thread is stale; stop() has already reported
        // what was needed.
        if (connectThread == Thread.currentThread()) {
            connectThread = null;
            setState(KDCConstants.CONNECTION_STATE_FAILED);
        }
    }

    private synchronized void connected(final BluetoothSocket btSocket, KDCDevice device) {
        // A late success from a stale attempt only closes its socket, so the socket is not left
        // open.
        if (connectThread != Thread.currentThread()) {
            closeQuietly(btSocket);
            return;
        }
        connectThread = null;
        socket = btSocket;
        connectedDevice = device;
        // The thread reads from btSocket, the socket it was given, not from the field, which
        // stop() may clear.
        readThread = new Thread("BtReadThread") {
            @Override
            public void run() {
                byte[] buffer = new byte[READ_BUFFER_SIZE];
                try {
                    InputStream in = btSocket.getInputStream();
                    while (!isInterrupted()) {
                        int length = in.read(buffer);
                        // A negative count is end of stream, meaning the reader closed the link;
                        // the loop ends and connectionLost runs.
                        if (length < 0) break;
                        // The buffer is reused on the next read, so the listener gets a copy
                        // trimmed to length. Empty reads are skipped.
                        if (length > 0 && isDataListenerEnabled && dataListener != null)
                            dataListener.onHandleReceivedData(Arrays.copyOf(buffer, length), length);
                    }
                } catch (IOException e) {
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_BLUETOOTH, TAG, "read ended: " + e.getMessage());
                }
                // The thread passes itself so connectionLost can tell whether it is still the
                // current reader.
                connectionLost(this);
            }
        };
        // The state is set before the thread starts, so CONNECTED is queued before any data can
        // arrive.
        setState(KDCConstants.CONNECTION_STATE_CONNECTED);
        readThread.start();
    }

    private synchronized void connectionLost(Thread thread) {
        // If stop() already cleared readThread, the read ends silently because stop() has reported
        // the change.
        if (readThread != thread) return;
        readThread = null;
        closeQuietly(socket);
        socket = null;
        // A remote close without a stop() call reports 4, and setState stores it as idle.
        setState(isDisconnectByUser ? KDCConstants.CONNECTION_STATE_NONE : KDCConstants.CONNECTION_STATE_LOST);
    }

    /**
     * Reports 5 when a connect attempt is cut short, 0 (a user request) or 4 when a link ends, and
     * nothing when the link was idle or listening.
     */
    @Override
    public void stop(boolean isUserRequest) {
        Thread[] threads;
        synchronized (this) {
            // The fields are cleared and sockets closed under the monitor, so any thread that
            // finishes afterwards sees that it is stale.
            isDisconnectByUser = isUserRequest;
            threads = new Thread[] { connectThread, readThread };
            connectThread = null;
            readThread = null;
            closeQuietly(socket);
            closeQuietly(serverSocket);
            socket = null;
            serverSocket = null;
            if (mState == KDCConstants.CONNECTION_STATE_CONNECTING) {
                setState(KDCConstants.CONNECTION_STATE_FAILED);
            } else if (mState == KDCConstants.CONNECTION_STATE_CONNECTED) {
                setState(isUserRequest ? KDCConstants.CONNECTION_STATE_NONE : KDCConstants.CONNECTION_STATE_LOST);
            } else {
                // An idle or listening link just becomes idle, and no callback is made.
                mState = KDCConstants.CONNECTION_STATE_NONE;
            }
        }
        // Closing a socket does not always unblock a read or an accept.
        for (Thread thread : threads) {
            if (thread != null) thread.interrupt();
        }
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean isSecureSocket() {
        return secureSocket;
    }

    @Override
    public void enableSecureSocket(boolean enable) {
        secureSocket = enable;
    }

    @Override
    public boolean isWakeupNeeded() {
        // This link always asks for the wakeup step.
        return true;
    }

    /**
     * With a delay, writes one byte at a time and waits delay ms after each.
     */
    @Override
    public boolean writeCommand(byte[] data, long delay) throws IOException, InterruptedException {
        OutputStream out;
        synchronized (this) {
            // Returns false rather than throwing when there is no open link.
            if (!mIsConnected || socket == null) return false;
            // The stream is taken under the monitor, but the write happens outside it, so stop()
            // can close the socket during a long write.
            out = socket.getOutputStream();
        }
        synchronized (writeLock) {
            // For example, 3 bytes with a delay of 5 give three single-byte writes, each flushed
            // and followed by a 5 ms sleep, about 15 ms in all. An interrupt during a sleep throws
            // InterruptedException partway through the command.
            if (delay > 0) {
                for (byte value : data) {
                    out.write(value);
                    out.flush();
                    Thread.sleep(delay);
                }
            } else {
                out.write(data);
            }
            out.flush();
        }
        return true;
    }

    @Override
    public void enableConnectionStateListener(boolean isEnable) {
        isConnectionListenerEnabled = isEnable;
    }

    @Override
    public void enableHandleDataListener(boolean isEnable) {
        isDataListenerEnabled = isEnable;
    }

    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo info) {

    }

    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        // This link keeps no cached device info.
        return null;
    }

    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener listener, List<String> serviceUuids) {
        // No scanning over this link; the listener is never called.
        return false;
    }

    @Override
    public void stopScan() {

    }

    @Override
    public void release() {
        // A connected link first reports 0; the executor's shutdown still lets callbacks already
        // queued run.
        stop(true);
        stateExecutor.shutdown();
    }
}
