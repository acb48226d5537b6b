package pelvatia.kdc.sdk;

import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.util.List;

/**
 * One link to a reader (Bluetooth classic, Bluetooth LE, USB, the VSP service or the software
 * decoder). States reach the ConnectionStateListenerEx: 0 stopped by the user, 1 listening,
 * 2 connecting, 3 connected, 4 lost, 5 failed.
 */
interface KDCConnection {
    void setService(String packageName, IBinder binder);
    KDCDevice getDevice();
    void start();
    boolean connect(KDCDevice device);
    void stop(boolean isUserRequest);
    boolean isConnected();
    boolean isSecureSocket();
    void enableSecureSocket(boolean enable);
    boolean isWakeupNeeded();
    boolean writeCommand(byte[] data, long delay) throws IOException, InterruptedException, RemoteException;
    void enableConnectionStateListener(boolean isEnable);
    void enableHandleDataListener(boolean isEnable);
    void setCachedKDCDeviceInfo(KDCDeviceInfo info);
    KDCDeviceInfo getCachedKDCDeviceInfo();
    boolean startScan(KDCConnectionObserver.ScanListener listener, List<String> serviceUuids);
    void stopScan();
    void release();
}
