package pelvatia.kdc.sdk;

/**
 * Receives any data that has no listener of its own.
 */
public interface KDCDataReceivedListener {
    void DataReceived(KDCData data);
}
