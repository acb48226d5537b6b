package pelvatia.kdc.sdk;

/**
 * Receives the state of the VSP service binding.
 */
public interface KVSPServiceStateListener {
    void onServiceStateChanged(KVSPServiceInfo serviceInfo);
}
