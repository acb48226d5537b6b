package pelvatia.kdc.sdk;

/**
 * Receives barcodes; an empty barcode when a software trigger read nothing.
 */
public interface KDCBarcodeDataReceivedListener {
    void BarcodeDataReceived(KDCData data);
}
