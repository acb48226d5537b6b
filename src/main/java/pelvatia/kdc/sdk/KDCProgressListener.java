package pelvatia.kdc.sdk;

/**
 * Follows the transfer of the records stored in the reader.
 */
public interface KDCProgressListener {
    void onStarted();
    void onProgress(int total, int index);
    void onCompleted();
    void onFailed(int receivedCount);
}
