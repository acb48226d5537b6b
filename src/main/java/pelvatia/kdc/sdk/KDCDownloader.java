package pelvatia.kdc.sdk;

/**
 * Sends a firmware image to the reader over a download agent.
 */
interface KDCDownloader {
    void setConnection(KDCConnectionAgent connectionAgent);
    void setListener(KDCDownloadListener listener);
    void downloadToDevice(byte[] image);
    void dispose();
}
