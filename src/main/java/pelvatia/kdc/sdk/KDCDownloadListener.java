package pelvatia.kdc.sdk;

/**
 * Follows a firmware download: errors are KDCConstants.RCODE_DOWNLOAD_*.
 */
public interface KDCDownloadListener {
    void onPrepare();
    void onStart();
    void onStatus(int totalPages, int currentPage);
    void onFinish();
    void onError(int errorCode);
}
