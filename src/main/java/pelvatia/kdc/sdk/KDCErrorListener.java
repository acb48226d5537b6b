package pelvatia.kdc.sdk;

/**
 * Receives errors of a connection, such as 62464 (no USB permission).
 */
public interface KDCErrorListener {
    void ErrorReceived(KDCDevice device, int errorCode);
}
