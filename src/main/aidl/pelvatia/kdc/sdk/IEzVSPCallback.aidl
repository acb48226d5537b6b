package pelvatia.kdc.sdk;

import pelvatia.kdc.sdk.KDCDevice;

/**
 * What the VSP service tells each bound client: the link's states and the bytes it received.
 */
interface IEzVSPCallback {
    void onConnectionChangedEx(in KDCDevice device, int state);
    void onHandleReceivedData(in byte[] buf, int length);
}
