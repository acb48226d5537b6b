package pelvatia.kdc.sdk;

/**
 * Receives the connection states of any reader (KDCConstants.CONNECTION_STATE_*).
 */
public interface KDCConnectionListenerEx {
    void ConnectionChangedEx(KDCDevice device, int state);
}
