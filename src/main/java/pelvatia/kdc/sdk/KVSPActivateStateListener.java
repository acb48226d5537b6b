package pelvatia.kdc.sdk;

/**
 * Told on the main thread when communication through the VSP service is active.
 */
public interface KVSPActivateStateListener {
    void onActivated();
}
