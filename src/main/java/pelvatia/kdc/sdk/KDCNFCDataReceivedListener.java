package pelvatia.kdc.sdk;

/**
 * Receives NFC tag data and UHF tag lists.
 */
public interface KDCNFCDataReceivedListener {
    void NFCDataReceived(KDCData data);
}
