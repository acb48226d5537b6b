package pelvatia.kdc.sdk;

import java.util.Arrays;
import java.util.Locale;

/**
 * A reader serves commands by name through execCommand and POS commands through KPOSCommand. It
 * also listens for connection, data, scan and error events.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    private KDCConnection connection;
    private KDCDeviceInfo kdcDeviceInfo;
    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
    private KDCConnectionAgent connectionAgent;

    public byte[] AuthenticateUHFTag(int senRep, int incRepLen, int csi, int length, byte[] message, UHFStatus status) {
        byte[] respMessage = null;
        StringBuilder buf = new StringBuilder();
        UHFStatus stat;
        if(status != null) {
            stat = status;
        } else {
            stat = new UHFStatus();
        }

        // The status starts at error 256 so that an empty message, a missing UHF module or an
        // unreadable reply all leave a non-zero code. Only a reply header that parses replaces it.
        stat.setErrorCode(256);
        if(message != null && message.length != 0) {
            // In HEX_DECIMAL format the bytes are already ASCII hex characters and are used as
            // text. Any other format converts the raw bytes to hex first, and the reply is decoded
            // back the same way.
            boolean isHexString = stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;
            if(this.isUHFAttached()) {
                String messageHex;
                if(isHexString) {
                    messageHex = new String(message);
                } else {
                    messageHex = KDCConverter.ToHexString(message);
                }

                int quotient;
                int i;
                // pad the hex message to an even number of digits
                int remain = messageHex.length() % 2;
                if(remain != 0) {
                    buf.setLength(0);
                    buf.trimToSize();
                    buf.append(messageHex);

                    for(i = remain; i < 2; ++i) {
                        buf.append("0");
                    }

                    messageHex = buf.toString();
                }

                // length is in bits; clamp it and the message to each other
                quotient = length / 8;
                if(length % 8 != 0) {
                    ++quotient;
                }

                quotient = quotient * 2;
                // With a length of 0 the message is sent as is and the length field is 0000.
                // Otherwise the two are clamped to each other: a message shorter than the length
                // shrinks the length (message "ABCD" with length 40 becomes length 16), and a
                // longer message is cut to the length's digit count.
                if(quotient != 0) {
                    if(quotient > messageHex.length()) {
                        length = messageHex.length() * 8 / 2;
                    } else if(quotient < messageHex.length()) {
                        messageHex = messageHex.substring(0, quotient);
                    }
                }

                buf.setLength(0);
                buf.trimToSize();
                // The parameters are joined with ';'. The first three are masked to one byte as 2
                // hex digits, and the length to 16 bits as 4 hex digits. For example, 1, 0, 0, 16,
                // "ABCD" gives "01;00;00;0010;ABCD".
                buf.append(String.format(Locale.US, "%02X", new Object[]{Integer.valueOf(senRep & 255)})).append(";").
                        append(String.format(Locale.US, "%02X", new Object[]{Integer.valueOf(incRepLen & 255)})).append(";").
                        append(String.format(Locale.US, "%02X", new Object[]{Integer.valueOf(csi & 255)})).append(";").
                        append(String.format(Locale.US, "%04X", new Object[]{Integer.valueOf('\uffff' & length)})).append(";").
                        append(messageHex);
                KDCCommand command = new KDCCommand("GRUN", buf.toString());
                // UHF authentication replies can take up to 15 s.
                command.setTerminator("#").setWaitTime(15000);
                KDCCommandResult result = this.execCommand(command);
                if(this.parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) {
                    try {
                        // Skips the 'H' and the four header digits that parseUHFResponseHeader has
                        // already read. A reply shorter than that is caught and leaves the result
                        // null.
                        String memoryData = result.getResult().substring(5);

                        if(isHexString) {
                            // getBytes() without a charset uses the platform default.
                            respMessage = memoryData.getBytes();
                        } else {
                            respMessage = KDCConverter.ASCIIHexString2HexArray(memoryData);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return respMessage;
    }

    /**
     * Returns true only when the reply starts with 'H' in either case and has four more
     * characters. It then stores their value as the error code even when that code is non-zero.
     * Short replies are caught and give false.
     */
    private boolean parseUHFResponseHeader(KDCCommandResult result, UHFStatus status) {
        boolean bRet = false;
        if(result != null && result.getResult() != null) {
            try {
                if(result.getResult().substring(0, 1).equalsIgnoreCase("H")) {
                    String header = result.getResult().substring(1, 5);
                    int errorCode = KDCConverter.ToInt32(KDCConverter.HexString2HexBytes(header));
                    if(status != null) {
                        status.setErrorCode(errorCode);
                    }

                    bRet = true;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    public KDCConstants.SDFindingRange GetSDFindingRange() {
        KDCCommand command = new KDCCommand("bTS1G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConstants.SDFindingRange.getSDFindingRangeByValue(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    public boolean SetSDFindingRange(KDCConstants.SDFindingRange range) {
        // A null range returns false without contacting the device.
        if(range == null) {
            return false;
        } else {
            KDCCommand command = new KDCCommand("bTS1S", range.GetValue());
            command.setTerminator("#");
            KDCCommandResult result = this.execCommand(command);
            return result.getStatus();
        }
    }

    public boolean IsSDFindingHostAlertEnabled() {
        KDCCommand command = new KDCCommand("bTS2G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableSDFindingHostAlert(boolean isEnable) {
        KDCCommand command = new KDCCommand("bTS2S", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();
    }

    public boolean IsSDFindingBeepEnabled() {
        KDCCommand command = new KDCCommand("bTS3G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableSDFindingBeep(boolean isEnable) {
        KDCCommand command = new KDCCommand("bTS3S", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();
    }

    public boolean IsSDFindingVibratorEnabled() {
        KDCCommand command = new KDCCommand("bTS4G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableSDFindingVibrator(boolean isEnable) {
        KDCCommand command = new KDCCommand("bTS4S", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();
    }

    public boolean IsSDFindingStoreEnabled() {
        KDCCommand command = new KDCCommand("bTS5G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableSDFindingStore(boolean isEnable) {
        KDCCommand command = new KDCCommand("bTS5S", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.SDFindingSecurity GetSDFindingSecurity() {
        KDCCommand command = new KDCCommand("bTS6G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConstants.SDFindingSecurity.getSDFindingSecurityByValue(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    public boolean SetSDFindingSecurity(KDCConstants.SDFindingSecurity security) {
        if(security == null) {
            return false;
        } else {
            KDCCommand command = new KDCCommand("bTS6S", security.GetValue());
            command.setTerminator("#");
            KDCCommandResult result = this.execCommand(command);
            return result.getStatus();
        }
    }

    public String GetSDFindingCustomKeyData() {
        KDCCommand command = new KDCCommand("bTS7G");
        KDCCommandResult result = this.execCommand(command);
        String hexString = result.getResult();
        // Only an 8-character reply is accepted, and it is returned in upper case. Anything else
        // gives null.
        return hexString != null && hexString.length() == 8? hexString.toUpperCase():null;
    }

    public boolean SetSDFindingCustomKeyData(String hexKey) {
        // Exactly 8 hex digits are required, in either case. Any other value returns false without
        // sending a command.
        if(hexKey != null && hexKey.length() == 8 && hexKey.matches("[a-fA-F0-9]+")) {
            KDCCommand command = new KDCCommand("bTS7S", hexKey);
            command.setTerminator("#");
            KDCCommandResult result = this.execCommand(command);
            return result.getStatus();
        } else {
            return false;
        }
    }

    public String GetInterfaceVersion() {
        String ret = null;
        // Only an SKXPRO device answers this. Other models, or a reader whose device info is not
        // yet known, get null and no command is sent.
        if(this.kdcDeviceInfo != null && this.kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO) {
            KDCCommand command = new KDCCommand("Ib");
            KDCCommandResult result = this.execCommandWoTerminator(command);
            ret = result.getResult();
        }

        return ret;
    }

    public String GetPowerDeliveryVersion() {
        String ret = null;
        if(this.kdcDeviceInfo != null && this.kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO) {
            KDCCommand command = new KDCCommand("Id");
            KDCCommandResult result = this.execCommandWoTerminator(command);
            ret = result.getResult();
        }

        return ret;
    }

    public String GetBootloaderVersion() {
        KDCCommand command = new KDCCommand("IB");
        KDCCommandResult result = this.execCommandWoTerminator(command);
        return result.getResult();

    }


    public KDCConstants.TestDataSize GetTestDataSize() {
        KDCCommand command = new KDCCommand("GoBG");
        KDCCommandResult result = this.execCommand(command);
        return KDCConstants.TestDataSize.getTestDataSizeByIndex(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetTestDataSize(KDCConstants.TestDataSize size) {
        // The enum's ordinal is what gets sent, and GetTestDataSize maps the reply back by index.
        // Reordering TestDataSize constants therefore changes the device value. size must not be
        // null.
        KDCCommand command = new KDCCommand("GoBS", size.ordinal());
        command.setTerminator("#");
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();

    }

    public String ReadTestData() {
        KDCCommand command = new KDCCommand("GoBP");
        // This waits up to 10 s and skips the wakeup step. It returns null unless the command
        // reports success.
        command.setWaitTime(10000).setWakeupNeeded(false);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus()?result.getResult():null;

    }

    public WakeResult doWakeupTest(int nullCount, int interval, int numberOfAttempt) {
        // This runs only when a connection exists that needs wakeup, the ACTIVATED setting is
        // present, and the agent is a KDCConnectionDeviceAgent. Otherwise it returns an empty
        // WakeResult.
        return connection != null && connection.isWakeupNeeded() && this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) && this.connectionAgent instanceof KDCConnectionDeviceAgent ? ((KDCConnectionDeviceAgent)this.connectionAgent).doWakeupTest(nullCount, interval, numberOfAttempt):new WakeResult();
    }

    public boolean IsAgingTestEnabled() {
        KDCCommand command = new KDCCommand("GyZSG");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());

    }

    public boolean EnableAgingTest(boolean isEnable) {
        KDCCommand command = new KDCCommand("GyZSS", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();

    }

    public KDCConstants.AgingTestMode GetAgingTestMode() {
        KDCCommand command = new KDCCommand("GyZMG");
        KDCCommandResult result = this.execCommand(command);
        return KDCConstants.AgingTestMode.getAgingTestModeByRawValue(KDCConverter.ToInt32(result.getRawResult()));

    }

    public boolean SetAgingTestMode(KDCConstants.AgingTestMode mode) {
        // mode must not be null.
        KDCCommand command = new KDCCommand("GyZMS", mode.GetValue());
        command.setTerminator("#");
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();

    }

    public int GetAgingTestInterval() {
        KDCCommand command = new KDCCommand("GyZTG");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToInt32Ex(result.getRawResult());

    }

    public boolean SetAgingTestInterval(int minutes) {
        KDCCommand command = new KDCCommand("GyZTS", minutes);
        command.setTerminator("#");
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();

    }

    /**
     * This is static, so it applies without any reader instance.
     */
    public static void EnableDebug(KDCConstants.DebugCategory category, boolean isEnable) {
        LogUtils.enableDebugCategory(category, isEnable);
    }

    public int SoftwareTrigger_POS() {
        int ret = this.checkExecCondition();
        // A non-zero result from checkExecCondition is returned unchanged and nothing is sent. The
        // same holds for every _POS method.
        if(ret == 0) {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)16651));
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int EnableNFC_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // The enable command carries four zero parameter bytes.
            byte[] paramByte = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17923), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int DisableNFC_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17924));
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int EnableMSR_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{(byte)0};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17921), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int DisableMSR_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17922));
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int EnableCardReader_POS(short target) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{(byte)(target & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17925), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int DisableCardReader_POS(short target) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{(byte)(target & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17926), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }


    public int ReadCard_POS(short target, short timeout) {
        // Public reads always pass encryption flag 0.
        return this.readCard_POS(target, (short)0, timeout);
    }

    private int readCard_POS(short target, short encryptionFlag, short timeout) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // The timeout is sent high byte first. For example, 300 is sent as 0x01 0x2C. Target
            // and encryption flag are one byte each.
            byte[] paramByte = new byte[]{(byte)(target & 255), (byte)(encryptionFlag & 255), (byte)(timeout >> 8 & 255), (byte)(timeout & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)20483), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int CancelReadCard_POS(short target) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{(byte)(target & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)20484), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int SelectEMVApplication_POS(short aid) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{(byte)(aid & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)20494), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int InitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short additionalOperation) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // The 12-byte layout is: [0] pinblock format, [1] max digits, [2] transaction type,
            // [3..6] amount, [7..10] other amount, [11] additional operation.
            byte[] paramByte = new byte[12];
            paramByte[0] = (byte) (pinblockFormat & 255);
            paramByte[1] = (byte) (maxDigit & 255);
            paramByte[2] = (byte) (transType & 255);
            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, 3, 4);
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, 7, 4);
            paramByte[11] = (byte) (additionalOperation & 255);
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20495), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int SelectApplicationAndInitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short aid, short transType, int amount, int otherAmount, short additionalOperation) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // This is the same layout with aid inserted at [2], so every later field moves up by
            // one byte, to 13 bytes.
            byte[] paramByte = new byte[13];
            paramByte[0] = (byte)(pinblockFormat & 255);
            paramByte[1] = (byte)(maxDigit & 255);
            paramByte[2] = (byte)(aid & 255);
            paramByte[3] = (byte)(transType & 255);
            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, 4, 4);
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, 8, 4);
            paramByte[12] = (byte)(additionalOperation & 255);
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20489), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int ReplyEMVTransaction_POS(KPOSEMVTagList tlvList) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            short len = 0;
            if(tlvList != null) {
                len = tlvList.GetLength();
            }

            // The payload is a 2-byte length, high byte first, followed by the TLV bytes. A null
            // or empty list sends only 00 00.
            byte[] paramByte = new byte[len + 2];
            paramByte[0] = (byte)(len >> 8 & 255);
            paramByte[1] = (byte)(len & 255);
            if(len > 0) {
                System.arraycopy(tlvList.GetTLVs(), 0, paramByte, 2, len);
            }

            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20490), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }

        return ret;
    }

    public int EnterPIN_POS(String pan, short pinblockFormat, short maxDigit, short timeout) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            int panLen = 0;
            if(pan != null) {
                panLen = pan.length();
            }

            // The parameters are a 5-byte header followed by the PAN as ASCII. Each character
            // becomes one byte, so a 12-character PAN gives 17 bytes. The length byte keeps only
            // the low 8 bits of the character count.
            byte[] paramByte = new byte[panLen + 5];
            Arrays.fill(paramByte, (byte)0);
            paramByte[0] = (byte)(pinblockFormat & 255);
            paramByte[1] = (byte)(maxDigit & 255);
            paramByte[2] = (byte)(timeout >> 8 & 255);
            paramByte[3] = (byte)(timeout & 255);
            paramByte[4] = (byte)panLen;
            if(panLen != 0) {
                byte[] panAsciiByte;
                try {
                    panAsciiByte = pan.getBytes("US-ASCII");
                } catch (Exception e) {
                    e.printStackTrace();
                    // If encoding fails, the PAN area is left as zeros of the same length, so the
                    // layout and length byte still match.
                    panAsciiByte = new byte[panLen];
                    Arrays.fill(panAsciiByte, (byte)0);
                }

                System.arraycopy(panAsciiByte, 0, paramByte, 5, panAsciiByte.length);
            }

            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20485), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }

        return ret;
    }

    public int CancelEnterPIN_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)20486));
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }

        return ret;
    }

    public KPOSResult GetDeviceStatus_POS() {
        KPOSResult posResult = new KPOSResult();
        int ret = this.checkExecCondition();
        if(ret != 0) {
            posResult.setResultCode(ret);
        } else {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17952));
            KPOSCommandResult result = this.execCommand(command);
            byte[] respMessage = result.getRawResult();
            if(respMessage != null) {
                // Status replies use fixed offsets. The result code is at offset 10, so fewer than
                // 12 bytes, or no reply at all, is reported as result code 1.
                if(respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    // The version fields are read only when the code is 0 and at least 87 bytes
                    // arrived. Bytes 58 to 69 are not read.
                    if(posResult.GetResultCode() == 0 && respMessage.length >= 87) {
                        // One 13-byte buffer serves every version field. Byte 12 is set to 0 again
                        // after each copy so that every field ends with a zero.
                        byte[] bVersion = new byte[13];
                        System.arraycopy(respMessage, 12, bVersion, 0, 10);
                        bVersion[12] = 0;
                        posResult.setSerialNumber(bVersion);
                        System.arraycopy(respMessage, 22, bVersion, 0, 12);
                        bVersion[12] = 0;
                        posResult.setLoaderVersion(bVersion);
                        System.arraycopy(respMessage, 34, bVersion, 0, 12);
                        bVersion[12] = 0;
                        posResult.setFirmwareVersion(bVersion);
                        System.arraycopy(respMessage, 46, bVersion, 0, 12);
                        bVersion[12] = 0;
                        posResult.setApplicationVersion(bVersion);
                        System.arraycopy(respMessage, 70, bVersion, 0, 12);
                        bVersion[12] = 0;
                        posResult.setBluetoothVersion(bVersion);
                        posResult.setBarcodeType((short)respMessage[82]);
                        posResult.setBatteryStatus((short)respMessage[84]);
                        // Longer replies carry extra fields. At least 108 bytes add the batch
                        // count at 85, a 14-byte name at 87 that ends with a zero, and the card
                        // status at 101. At least 109 bytes add the keypad flag at offset 106.
                        if(respMessage.length >= 108) {
                            posResult.setNumOfEMVBatchData(respMessage, 85);
                            byte[] bName = new byte[15];
                            System.arraycopy(respMessage, 87, bName, 0, 14);
                            bName[14] = 0;
                            posResult.setBTName(bName);
                            posResult.setCardEnableStatus((short)respMessage[101]);
                            if(respMessage.length >= 109) {
                                posResult.setKeypadMenuEntryEnabled((short)respMessage[106]);
                            }
                        }
                    }
                } else {
                    posResult.setResultCode(1);
                }
            } else {
                posResult.setResultCode(1);
            }
        }

        return posResult;
    }

    public int SetBeepSound_POS(short keytoneVolume, short beepVolume, boolean beepSoundFlag, boolean enableBeepPowerOn, boolean enableBeepBarcode, boolean enableBeepConnection) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // There are six bytes: two volumes masked to 8 bits, then four flags as 1 or 0.
            byte[] paramByte = new byte[]{(byte)(keytoneVolume & 255), (byte)(beepVolume & 255), (byte)(beepSoundFlag?1:0), (byte)(enableBeepPowerOn?1:0), (byte)(enableBeepBarcode?1:0), (byte)(enableBeepConnection?1:0)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17953), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }
}
