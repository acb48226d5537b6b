/*
 * Holds one device command together with the send settings an agent reads from it: wait time,
 * per-byte delay, whether a wakeup comes first, and the expected response length. The constructors
 * turn each kind of parameter into a string or byte parameter. getCommandWoTerminator and
 * getCommandBytes build fresh arrays from these on every call, except for a raw command. The
 * setters return this so they can be chained after a constructor.
 */
package pelvatia.kdc.sdk;

import java.util.Arrays;
import java.util.Date;

/**
 * One device command: the command name, its parameter and an optional terminator. The bytes
 * sent are name + parameter + terminator; a command built from raw bytes is sent unchanged.
 * An int parameter goes out as hex text, a boolean as "1" or "0", a date as six bytes and a
 * length-prefixed parameter as a 2-byte big-endian length followed by its bytes.
 */
class KDCCommand {

    /**
     * Default per-byte delay; a command keeps it unless setDelayTime is called.
     */
    private static final int DEFAULT_DELAY_TIME = 1;

    private final String _command;
    private final String _param;
    private final byte[] _byteParam;
    private final byte[] _rawCommand;
    /**
     * Set only by the byte-array length constructor and returned as given by getByteParam; it is
     * null for every other constructor.
     */
    private byte[] _data;
    private String _terminator = "";
    private long _waitTime;
    private int _delayTime = DEFAULT_DELAY_TIME;
    private boolean _isWakeupNeeded = true;
    private int _responseLength;

    private KDCCommand(String command, String param, byte[] byteParam, byte[] rawCommand) {
        _command = command;
        _param = param;
        _byteParam = byteParam;
        _rawCommand = rawCommand;
    }

    KDCCommand(String command) {
        this(command, null, null, null);
    }

    KDCCommand(String command, boolean param) {
        this(command, param ? "1" : "0", null, null);
    }

    KDCCommand(String command, int param) {
        // The hex is lower case and unpadded: 255 gives "ff", and -1 gives "ffffffff".
        this(command, Integer.toHexString(param), null, null);
    }

    KDCCommand(String command, String param) {
        this(command, param, null, null);
    }

    KDCCommand(String command, Date param) {
        this(command, null, KDCConverter.ToDateBytes(param), null);
    }

    KDCCommand(String command, int length, String param) {
        // The string stays in _param for getParam, but the prefixed bytes take precedence when the
        // command is built. The cast keeps only the low 16 bits of length, and the length is not
        // checked against the string.
        this(command, param, concat(KDCConverter.To2ByteArray((short) length), param.getBytes()), null);
    }

    KDCCommand(String command, int length, byte[] param) {
        // copyOf pads with zeros or cuts to length. For example, length 4 with param {1, 2} gives
        // 00 04 01 02 00 00.
        this(command, null, concat(KDCConverter.To2ByteArray((short) length), Arrays.copyOf(param, length)), null);
        _data = param;
    }

    KDCCommand(byte[] rawCommand) {
        // A raw command has an empty name and no parameter, so both builders return its bytes
        // unchanged.
        this("", null, null, rawCommand);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    KDCCommand setTerminator(String terminator) {
        _terminator = terminator;
        return this;
    }

    KDCCommand setWaitTime(long waitTime) {
        _waitTime = waitTime;
        return this;
    }

    KDCCommand setDelayTime(int delayTime) {
        _delayTime = delayTime;
        return this;
    }

    KDCCommand setWakeupNeeded(boolean isWakeupNeeded) {
        _isWakeupNeeded = isWakeupNeeded;
        return this;
    }

    KDCCommand setResponseLength(int responseLength) {
        _responseLength = responseLength;
        return this;
    }

    String getCommandString() {
        return _command;
    }

    String getParam() {
        return _param;
    }

    byte[] getByteParam() {
        return _data;
    }

    byte[] getCommandWoTerminator() {
        if (_rawCommand != null) return _rawCommand;
        // The byte parameter comes first, then the string parameter; with neither, only the name
        // is sent. Strings are encoded with the platform default charset.
        byte[] param = (_byteParam != null) ? _byteParam : (_param != null) ? _param.getBytes() : new byte[0];
        return concat(_command.getBytes(), param);
    }

    byte[] getCommandBytes() {
        // A raw command never gets the terminator.
        if (_rawCommand != null) return _rawCommand;
        return concat(getCommandWoTerminator(), _terminator.getBytes());
    }

    long getWaitTime() {
        return _waitTime;
    }

    int getDelayTime() {
        return _delayTime;
    }

    boolean isWakeupNeeded() {
        return _isWakeupNeeded;
    }

    int getResponseLength() {
        return _responseLength;
    }
}
