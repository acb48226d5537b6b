package pelvatia.kdc.sdk;

/**
 * What an agent made of one command: the status (true only for a positive acknowledgement) and
 * the bytes received before the acknowledgement, null when there were none.
 */
class KDCCommandResult {

    private final KDCCommand _command;
    private boolean _status;
    private byte[] _rawResult;

    KDCCommandResult(KDCCommand command) {
        _command = command;
    }

    void setStatus(boolean status) {
        _status = status;
    }

    boolean getStatus() {
        return _status;
    }

    void setRawResult(byte[] rawResult) {
        _rawResult = rawResult;
    }

    byte[] getRawResult() {
        return _rawResult;
    }

    /**
     * The raw result as text, null when there is no raw result.
     */
    String getResult() {
        return (_rawResult == null) ? null : new String(_rawResult);
    }
}
