/*
 * Holds one state of the VSP service binding for listeners; the state is null until the package
 * calls setStateCode.
 */
package pelvatia.kdc.sdk;

/**
 * The state of the binding to the VSP service.
 */
public class KVSPServiceInfo
{
    public enum KVSPState {
        CONNECTED,
        DISCONNECTED,
        SERVICE_NOT_EXIST,
        SECURITY_PROBLEM,
        START_SERVICE_FAILED,
        BIND_SERVICE_FAILED,
        NULL_POINTER
    }

    private KVSPState stateCode;

    KVSPServiceInfo()
    {

    }

    void setStateCode(KVSPState stateCode)
    {
        this.stateCode = stateCode;
    }

    public KVSPState getStateCode()
    {
        return stateCode;
    }
}
