package pelvatia.kdc.sdk;

/**
 * The reply frame of a KPOSCommand, kept whole.
 */
class KPOSCommandResult extends KDCCommandResult {

    KPOSCommandResult(KPOSCommand command) {
        super(command);
    }

    /**
     * The result code at bytes 10 and 11 of the reply; 1 when no complete reply came.
     */
    int getResultCode() {
        byte[] raw = getRawResult();
        if (!getStatus() || raw == null || raw.length < KPOSCommand.HEADER_LENGTH + 2) return 1;
        return KDCConverter.ToShort(raw[10], raw[11]) & 0xFFFF;
    }
}
