/*
 * Stands in for a device connection when decoding is done in software, so there is no link to open
 * or data to send. Only connect and stop change state: each queues a task on one single-thread
 * executor that sets the connected flag and the current device, then notifies the state listener.
 * Because the tasks run one at a time in the order submitted, a stop queued after a connect always
 * sees the device that connect set. Most other interface methods do nothing or return fixed
 * values. After release shuts the executor down, further connect or stop calls make submit throw
 * RejectedExecutionException.
 */
package pelvatia.kdc.sdk;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

class KDCSWDecoderConnection implements KDCConnection {
    // Volatile: written on the executor thread, read by callers on theirs.
    private volatile KDCDevice<SoftwareDevice> connectedDevice;
    /**
     * Set to true by the connect task and to false by the stop task, so it changes only when the
     * queued task runs, not when connect or stop returns.
     */
    private volatile boolean isConnected;
    private WeakReference<Context> wrContext;
    private KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx;
    private KDCConnectionObserver.HandleDataListener dataListener;
    private KDCConnectionObserver.ErrorListener errorListener;
    /**
     * Single thread, so state changes and listener callbacks never overlap and keep the order of
     * the calls that queued them.
     */
    private ExecutorService stateExecutorService;
    private KDCUsbSerialDriver usbSerialDriver;
    /**
     * Milliseconds that release waits for queued tasks to finish before it interrupts them with
     * shutdownNow.
     */
    private static int EXECUTOR_TERMINATION_WAIT_TIME = 1000;

    KDCSWDecoderConnection(Context context, KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx, KDCConnectionObserver.HandleDataListener dataListener, KDCConnectionObserver.ErrorListener errorListener) {
        this.wrContext = new WeakReference<>(context);
        this.stateListenerEx = stateListenerEx;
        this.dataListener = dataListener;
        this.errorListener = errorListener;
        
        this.stateExecutorService = Executors.newSingleThreadExecutor();
    }

    @Override
    public void start() {
        // do nothing.
    }

    @Override
    public boolean isSecureSocket() {
        return false;
    }

    @Override
    public void enableSecureSocket(boolean bEnabled) {

    }

    @Override
    public boolean isWakeupNeeded() {
        return false;
    }

    @Override
    public void enableConnectionStateListener(boolean bEnable) {
        
    }
    
    @Override
    public void enableHandleDataListener(boolean bEnabled) {
        
    }

    @Override
    public boolean connect(KDCDevice device) {
        final KDCDevice kdcDevice = device;
        this.stateExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                isConnected = true;
                connectedDevice = kdcDevice;

                // Read once, since release() may clear the field between the check and the call.
                KDCConnectionObserver.ConnectionStateListenerEx listener = stateListenerEx;
                if (listener != null) {
                    // The listener receives the device that was stored just above.
                    listener.onConnectionChangedEx(connectedDevice, KDCConstants.CONNECTION_STATE_CONNECTED);
                }
            }
        });
        return true;
    }

    @Override
    public void stop(final boolean isUserRequest) {
        this.stateExecutorService.submit(new Runnable() {
            @Override
            public void run() {

                isConnected = false;

                KDCConnectionObserver.ConnectionStateListenerEx listener = stateListenerEx;
                if (listener != null) {
                    // A user request reports CONNECTION_STATE_NONE; any other stop reports
                    // CONNECTION_STATE_LOST.
                    listener.onConnectionChangedEx(connectedDevice, (!isUserRequest ? KDCConstants.CONNECTION_STATE_LOST : KDCConstants.CONNECTION_STATE_NONE));
                }

                // Cleared only after the callback, so the listener can still read the device it is
                // losing.
                connectedDevice = null;

            }
        });
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public boolean writeCommand(byte[] writeData, long timeout) throws IOException, InterruptedException, RemoteException {
        // Sends nothing and reports success for any data and timeout.
        return true;
    }

    @Override
    public void setService(String descriptor, IBinder binder) {

    }

    @Override
    public KDCDevice getDevice() {
        // Null until a connect task has run, and null again once a stop task has run.
        return connectedDevice;
    }
    
    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo kdcDeviceInfo) {

    }
    
    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
    	return null;
    }

    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener listener, List<String> serviceUuids) {
        return false;
    }

    @Override
    public void stopScan() {

    }

    @Override
    public void release() {

        // Makes a second release skip the shutdown and the wait.
        if (stateExecutorService.isShutdown() == false) {
            stateExecutorService.shutdown();
            try {
                if (!stateExecutorService.awaitTermination(EXECUTOR_TERMINATION_WAIT_TIME, TimeUnit.MILLISECONDS)) {
                    // Interrupts a task that is still running once the wait runs out.
                    stateExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Cleared after the executor has drained, so a late task reads null from its local copy
        // and skips the callback.
        stateListenerEx = null;
        dataListener = null;
        errorListener = null;

    }
}
