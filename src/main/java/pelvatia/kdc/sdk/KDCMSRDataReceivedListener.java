package pelvatia.kdc.sdk;

/**
 * Receives magnetic card data.
 */
public interface KDCMSRDataReceivedListener {
    void MSRDataReceived(KDCData data);
}
