package pelvatia.kdc.sdk;

/**
 * Receives the events of a payment terminal.
 */
public interface KPOSDataReceivedListener {
    void POSDataReceived(KPOSData posData);
}
