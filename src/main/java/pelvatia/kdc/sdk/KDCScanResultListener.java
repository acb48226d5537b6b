package pelvatia.kdc.sdk;

/**
 * Receives the readers a Bluetooth LE scan finds, on the main thread.
 */
public interface KDCScanResultListener {
    void onDeviceScanned(KDCDevice device);
    void onScanFailed(int errorCode);
}
