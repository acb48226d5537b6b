package pelvatia.kdc.sdk;

/**
 * What an agent hands back to the reader.
 */
interface KDCConnectionAgentListener {
    void onDeviceDataReceived(KDCData data);
    void onDeviceDataReceived(KPOSData data);
    void onNoBarcodeDataReceived();
    void onSWDecoderDataReceived(KDCData data);
    boolean isDecryptRequired();
    byte[] requestDecryptKey();
}
