package pelvatia.kdc.sdk;

/**
 * Receives GPS fixes, and barcodes that carry one.
 */
public interface KDCGPSDataReceivedListener {
    void GPSDataReceived(KDCData data);
}
