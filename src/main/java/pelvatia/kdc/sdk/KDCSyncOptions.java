package pelvatia.kdc.sdk;

/**
 * What the host adds to each barcode record: serial number, type, GPS location, timestamp and
 * quantity, joined by the data delimiter and closed by the record delimiter.
 */
class KDCSyncOptions {
    boolean attachType;
    boolean attachSerialNumber;
    boolean attachTimestamp;
    boolean attachLocation;
    boolean attachAppQuantity;
    KDCConstants.DataDelimiter dataDelimiter = KDCConstants.DataDelimiter.NONE;
    KDCConstants.RecordDelimiter recordDelimiter = KDCConstants.RecordDelimiter.NONE;
}
