package pelvatia.kdc.sdk;

import pelvatia.kdc.sdk.KDCDevice;
import pelvatia.kdc.sdk.KDCDeviceInfo;
import pelvatia.kdc.sdk.IEzVSPCallback;

/**
 * The VSP service's one reader link, shared by the apps bound to it.
 */
interface IEzVSPService {
    KDCDevice getDevice();
    boolean registerCallback(String pkgName, IEzVSPCallback cb);
    boolean unregisterCallback(IEzVSPCallback cb);
    void start();
    void stop(boolean isUserRequest);
    boolean connect(in KDCDevice device);
    boolean isConnected();
    boolean writeCommand(in byte[] buffer, long delay);
    boolean isSecureSocket();
    void enableSecureSocket(boolean enable);
    boolean isWakeupNeeded();
    void setCachedKDCDeviceInfo(in KDCDeviceInfo deviceInfo);
    KDCDeviceInfo getCachedKDCDeviceInfo();
}
