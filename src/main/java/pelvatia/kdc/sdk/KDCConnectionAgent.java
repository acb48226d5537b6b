/*
 * Gives a reader two command paths, KDC and KPOS, with waiting, non-waiting and download forms. It
 * takes received bytes through a separate KDC or POS entry and returns decoded data through the
 * KDCConnectionAgentListener. A KDCConnection and device info are supplied through setConnection
 * and initialize.
 */
package pelvatia.kdc.sdk;

import android.content.Context;

/**
 * Turns commands into bytes on a KDCConnection and received bytes into results and data.
 */
interface KDCConnectionAgent {
    /**
     * A result's status is true only for a positive acknowledgement.
     */
    KDCCommandResult execCommand(KDCCommand command);
    void execCommandNoWait(KDCCommand command);
    KDCCommandResult execCommandWoTerminator(KDCCommand command);
    KPOSCommandResult execCommand(KPOSCommand command);
    KPOSCommandResult execDownloadCommand(KPOSCommand command);
    void handleReceivedKDCData(byte[] buf, int length);
    void handleReceivedPOSData(byte[] buf, int length);
    void setContext(Context context);
    void setAgentListener(KDCConnectionAgentListener listener);
    void setConnection(KDCConnection connection);
    void initialize(KDCDeviceInfo deviceInfo, KDCSyncOptions syncOptions);
    void dispose();
    void sendSignal();
    boolean isBusy();
    void clearBuffer();
}
