package pelvatia.kdc.sdk;
import java.util.Calendar;

/**
 * \ko Pelvatia Data Collection (KDC) API --- POS 명령어 method
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener,
        KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener,
        KDCConnectionAgentListener {

/*******************************************************************************
 *
 *
 * POS Command
 *
 *
 ******************************************************************************/

    /**
     * Get Beep Setting
     *
     * @return Immediate result
     */
    public KPOSResult GetBeepSound_POS() {
        KPOSResult posResult = new KPOSResult();
        // Every command first runs checkExecCondition. A non-zero code is returned as is and
        // nothing is sent.
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17954)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    // The result code sits at offset 10, so 12 bytes is the minimum reply that
                    // carries it. Payload always starts at offset 12.
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        // Fields are read at offsets 12 through 17, so 2 + 8 + 8 = 18 bytes are
                        // needed. A shorter reply keeps the device's result code and leaves the
                        // beep fields unset.
                        if (respMessage.length >= (2 + 8 + 8)) {
                            posResult.setKeytoneVolume((short) respMessage[12]);
                            posResult.setBeepVolume((short) respMessage[13]);
                            posResult.setBeepSoundFlag((short) respMessage[14]);
                            posResult.setBeepOnPowerOnEvent((short) respMessage[15]);
                            posResult.setBeepOnBarcodeScanEvent((short) respMessage[16]);
                            posResult.setBeepOnConnectionEvent((short) respMessage[17]);
                        }
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    // A reply too short to hold the result code is reported as result code 1.
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                // A missing reply is reported the same way as a short one, with result code 1.
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Enable/Disable KDC keypad entry
     *
     * @param enableKeypad
     * @return Immediate result
     */
    public int SetKeypadMenuEntry_POS(boolean enableKeypad) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            byte[] paramByte = new byte[1];
            // The flag is sent as a single byte, 1 to enable and 0 to disable.
            paramByte[0] = (byte) (enableKeypad ? 1 : 0);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17960), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Set Date/Time of KDC to current local time
     *
     * @return Immediate result
     */
    public int SyncDateTime_POS() {
        // Calendar.getInstance uses the default time zone and locale, so the device receives the
        // host's local wall-clock time.
        Calendar appDateTime = Calendar.getInstance();
        return setDateTime_POS(appDateTime);
    }

    /**
     * Set Date/Time of KDC
     *
     * @return Immediate result
     */
    private int setDateTime_POS(Calendar cal) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The wire order is year, month, day, hour, minute, second, one byte each.
            byte[] paramByte = new byte[6];
            int paramPos = 0;
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH); /// CAVEAT: need +1;
            int date = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // Only 2000 to 2099 can be sent, because the year travels as a single byte holding
            // year - 2000 (0 to 99). When the year is out of range nothing is sent and 514 is
            // returned.
            if (year < 2000 || year > 2099) {
                resultCode = 514;
            } else {
                year -= 2000; /// CAVEAT:: convert to a 2-digit year
                paramByte[paramPos++] = (byte) (year & 0xFF);
                // Calendar.MONTH is zero-based, so 0 is sent as 1 and 11 as 12. This has to happen
                // before the byte is written.
                month += 1;
                paramByte[paramPos++] = (byte) (month & 0xFF);
                paramByte[paramPos++] = (byte) (date & 0xFF);
                paramByte[paramPos++] = (byte) (hour & 0xFF);
                paramByte[paramPos++] = (byte) (minute & 0xFF);
                paramByte[paramPos++] = (byte) (second & 0xFF);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17965), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Get Date/Time of KDC
     *
     * @return Immediate result
     */
    public KPOSResult GetDateTime_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17966)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        // Year through second are one byte each at offsets 12 to 17, and they are
                        // passed on exactly as received.
                        if (respMessage.length >= (2 + 8 + 8)) {
                            int year = respMessage[12];
                            int month = respMessage[13];
                            int date = respMessage[14];
                            int hour = respMessage[15];
                            int minute = respMessage[16];
                            int second = respMessage[17];
                            posResult.setDateTime(year, month, date, hour, minute, second);
                        }
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Enable Battery Alarm
     *
     * @param interval range: 1-3600
     * @param level
     * @return Immediate result
     */
    public int EnableBatteryAlarm_POS(short interval, short level) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The interval must be 1 to 3600 and is sent big-endian in two bytes; 3600 = 0x0E10
            // goes out as 0x0E, 0x10. Only the low byte of level is sent.
            if (interval <= 0 || interval > 3600) {
                resultCode = 514;
            } else {
                byte[] paramByte = new byte[3];
                int paramPos = 0;
                paramByte[paramPos++] = (byte) ((interval >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (interval & 0xFF);
                paramByte[paramPos++] = (byte) (level & 0xFF);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17927), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Disable Battery Alarm (stop monitoring)
     *
     * @return Immediate result
     */
    public int DisableBatteryAlarm_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17928)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Start Read Data Function
     *
     * @param titleID
     * @param target
     * @param timeout
     * @param maxDigit
     * @param enableMask
     * @return Immediate result
     */
    public int ReadData_POS(short titleID, short target, short timeout, short maxDigit, boolean enableMask) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The layout is titleID (2 bytes, big-endian), target (1), timeout (2, big-endian),
            // maxDigit (1) and the mask flag (1), for 7 bytes in total.
            byte[] paramByte = new byte[7];
            int paramPos = 0;
            paramByte[paramPos++] = (byte) ((titleID >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (titleID & 0xFF);
            paramByte[paramPos++] = (byte) (target & 0xFF);
            paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (timeout & 0xFF);
            paramByte[paramPos++] = (byte) (maxDigit & 0xFF);
            paramByte[paramPos++] = (byte) (enableMask ? 1 : 0);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16645), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;

    }

    /**
     * Cancel Read Data Function
     *
     * @return Immediate result
     */
    public int CancelReadData_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16646)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Find My KDC
     *
     * @param count
     * @return Immediate result
     */
    public int FindMyKDC_POS(short count) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // Only the low byte of count is sent.
            byte[] paramByte = new byte[]{(byte) (count & 0xFF)};
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16650), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Direct display message
     *
     * @param line1Message
     * @param line2Message
     * @param line3Message
     * @param line4Message
     * @param timeout
     * @return Immediate result
     */
    public int SetDisplayMessage_POS(String line1Message, String line2Message, String line3Message, String line4Message, short timeout) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // This is 2 bytes of big-endian timeout plus 56 bytes left for the four lines that
            // setMessageParam writes in order.
            byte[] paramByte = new byte[58];
            int paramPos = 0;
            paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (timeout & 0xFF);

            paramPos = setMessageParam(line1Message, 0, paramByte, paramPos, null);
            paramPos = setMessageParam(line2Message, 0, paramByte, paramPos, null);
            paramPos = setMessageParam(line3Message, 0, paramByte, paramPos, null);
            // Nothing follows line 4, so its returned position is not needed.
            setMessageParam(line4Message, 0, paramByte, paramPos, null);

            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16652), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Clear POS Display
     *
     * @return Immediate result
     */
    public int ClearDisplay_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16642)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Start KDC keypad Entry
     *
     * @param line       1-4
     * @param maxDigit
     * @param clearFlag
     * @param enableMask
     * @param timeout
     * @return Immediate result
     */
    public int EnableKeypad_POS(short line, short maxDigit, boolean clearFlag, boolean enableMask, short timeout) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The range checks run after checkExecCondition, so a not-ready code takes precedence
            // over 514. Only an upper bound is enforced on maxDigit.
            if (line < 1 || line > 4) {/// 화면에서 1-4만 유효;
                resultCode = 514;
            } else if (maxDigit > 13) {
                resultCode = 514;
            } else {
                // The layout is line, maxDigit, clear flag, mask flag, and then the timeout as two
                // big-endian bytes.
                byte[] paramByte = new byte[6];
                int paramPos = 0;
                paramByte[paramPos++] = (byte) (line & 0xFF);
                paramByte[paramPos++] = (byte) (maxDigit & 0xFF);
                paramByte[paramPos++] = (byte) (clearFlag ? 1 : 0);
                paramByte[paramPos++] = (byte) (enableMask ? 1 : 0);
                paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (timeout & 0xFF);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16653), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Start KDC keypad Entry Current Event only
     *
     * @return Immediate result
     */
    public int EnableKeypadEventOnly_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16654)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * End KDC keypad
     *
     * @param clearFlag
     * @return Immediate result
     */
    public int DisableKeypad_POS(boolean clearFlag) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            byte[] paramByte = new byte[1];
            // The clear flag is sent as one byte, 1 or 0.
            paramByte[0] = (byte) (clearFlag ? 1 : 0);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16655), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Read EMV CL Card
     *
     * @param pinblockFormat
     * @param maxDigit
     * @param transType
     * @param amount
     * @param otherAmount
     * @param onlinePINSupport
     * @param timeout
     * @return Immediate result
     */
    public int ReadEmvCLCard_POS(short pinblockFormat,
                                 short maxDigit,
                                 short transType,
                                 int amount,
                                 int otherAmount,
                                 short onlinePINSupport,
                                 short timeout)

    {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The 16 bytes are timeout (2) + pinblockFormat, maxDigit, transType (1 each) + amount
            // (4) + otherAmount (4) + onlinePINSupport (1) + two trailing zero bytes.
            byte[] paramByte = new byte[16];
            int paramPos = 0;
            paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (timeout & 0xFF);
            paramByte[paramPos++] = (byte) (pinblockFormat & 0xFF);
            paramByte[paramPos++] = (byte) (maxDigit & 0xFF);
            paramByte[paramPos++] = (byte) (transType & 0xFF);
            // Both amounts are laid out by KDCConverter.To4ByteArray, so their byte order follows
            // that converter rather than the manual shifts used for the timeout.
            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, paramPos, 4);
            paramPos += 4;
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, paramPos, 4);
            paramPos += 4;
            paramByte[paramPos++] = (byte) (onlinePINSupport & 0xFF);
            // The last two bytes are written as zero explicitly, so the block is always full
            // length.
            paramByte[paramPos++] = 0;
            paramByte[paramPos++] = 0;
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20491), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;

    }

    /**
     * End EMV CL Transaction
     *
     * @return Immediate result
     */
    public int StopEmvCLTransaction_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20493)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Begin RKL mode
     *
     * @param target 1 or 2
     * @return Immediate result
     */
    public int BeginRKLMode_POS(short target) {
        int resultCode;
        // Unlike most commands here, the target is checked before checkExecCondition, so 514 takes
        // precedence over a not-ready code.
        if (target != 0x01 && target != 0x02) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                byte[] paramByte = new byte[1];
                int paramPos = 0;
                paramByte[paramPos++] = (byte) (target & 0xFF);
                // The target byte is 1 or 2, as checked above.
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18177), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Close RKL mode
     *
     * @return Immediate result
     */
    public int EndRKLMode_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18178)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Get RKL Serial Number & Signature
     *
     * @return Immediate result
     */
    public KPOSResult GetRKLSerialNumberAndSignature_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18179)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        // The payload begins after the 8 + 4 = 12-byte header.
                        int paramPos = 8 + 4;
                        byte[] serialNumber = new byte[6];
                        byte[] signature = new byte[512];
                        // The reply needs 6 serial bytes plus a 512-byte signature after the
                        // 12-byte header, so at least 530 bytes in total. A shorter reply turns
                        // success into result code 1.
                        if (respMessage.length - paramPos < serialNumber.length + signature.length) {
                            posResult.setResultCode(1);
                        } else {
                            System.arraycopy(respMessage, paramPos, serialNumber, 0, serialNumber.length);
                            posResult.setRKLSerialNumber(serialNumber, serialNumber.length);
                            paramPos += serialNumber.length;
                            System.arraycopy(respMessage, paramPos, signature, 0, signature.length);
                            posResult.setRKLSerialNumberSignature(signature);
                        }
                    }
                } else { /// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Get KDC Public Key & KDC Public Key Signature
     *
     * @return Immediate result
     */
    public KPOSResult GetKDCPublicKeyAndSignature_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18180)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        int paramPos = 8 + 4;
                        // The two bytes at offsets 12 and 13 carry the key length. A reply too
                        // short to hold them is reported as result code 1.
                        if (respMessage.length < paramPos + 2) {
                            posResult.setResultCode(1);
                        } else {
                            byte[] len = new byte[2];
                            len[0] = respMessage[paramPos++];
                            len[1] = respMessage[paramPos++];
                            int lenInt = KDCConverter.ToInt(len);
                            byte[] signature = new byte[512];
                            // A non-positive length is treated as "no key", so the signature is
                            // then read straight after the two length bytes. The sum is done in
                            // long so that a large length cannot wrap the comparison.
                            long keyLen = lenInt > 0 ? lenInt : 0;
                            // The key starts at offset 14 and is followed by a fixed 512-byte
                            // signature. For example, a length of 270 needs a reply of at least 14
                            // + 270 + 512 = 796 bytes, or success is turned into result code 1.
                            if ((long) respMessage.length - paramPos < keyLen + signature.length) {
                                posResult.setResultCode(1);
                            } else {
                                if (lenInt > 0) {
                                    byte[] pubKey = new byte[lenInt];
                                    System.arraycopy(respMessage, paramPos, pubKey, 0, lenInt);
                                    posResult.setKDCPublicKey(pubKey, lenInt);
                                    paramPos += lenInt;
                                }
                                System.arraycopy(respMessage, paramPos, signature, 0, signature.length);
                                posResult.setKDCPublicKeySignature(signature);
                            }
                        }
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Load HSM Public Key & HSM Public Key Signature
     *
     * @param publicKey
     * @param signature
     * @return Immediate result
     */
    public int LoadHSMPublicKeyAndSignature_POS(byte[] publicKey, byte[] signature) {
        int resultCode;
        // The signature must be exactly 256 bytes. Argument checks run before checkExecCondition
        // here, so a bad argument returns 514 even when the reader is not ready.
        if (publicKey == null || signature == null || signature.length != 256) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                // The key is hex-encoded only after its SEQUENCE_HEADER prefix, but the two-byte
                // length written below is the raw publicKey.length with that prefix included. The
                // receiver therefore gets a length that differs from the number of encoded key
                // bytes that follow.
                byte[] asciiHexEncodedPK = KDCConverter.HexArray2ASCIIHexArray(publicKey, KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length, publicKey.length - KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length);
                byte[] asciiHexEncodedSign = KDCConverter.HexArray2ASCIIHexArray(signature, 0, signature.length);
                byte[] paramByte = new byte[asciiHexEncodedPK.length +
                        2 + /// len byte
                        asciiHexEncodedSign.length];
                int paramPos = 0;
                // The length is big-endian in two bytes, followed by the encoded key and then the
                // encoded signature.
                paramByte[paramPos++] = (byte) ((publicKey.length >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (publicKey.length & 0xFF);
                System.arraycopy(asciiHexEncodedPK, 0, paramByte, paramPos, asciiHexEncodedPK.length);

                paramPos += asciiHexEncodedPK.length;
                System.arraycopy(asciiHexEncodedSign, 0, paramByte, paramPos, asciiHexEncodedSign.length);

                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18181), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Get KDC Random Number
     *
     * @return Immediate result
     */
    public KPOSResult GetKDCRandomNumber_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18182)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        int paramPos = 8 + 4;
                        byte[] randomNumber = new byte[6];
                        // Six random bytes must follow the 12-byte header, so the reply must be at
                        // least 18 bytes.
                        if (respMessage.length - paramPos < randomNumber.length) {
                            posResult.setResultCode(1);
                        } else {
                            System.arraycopy(respMessage, paramPos, randomNumber, 0, randomNumber.length);
                            posResult.setRandomNumber(randomNumber, 6);
                        }
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Load RKL Key (Encrypted By RSA Public Key)
     *
     * @param encryptedKey
     * @param ksn
     * @return Immediate result
     */
    public int LoadDUKPTKeyWithRSAkey_POS(byte[] encryptedKey, byte[] ksn) {
        int resultCode;
        if (encryptedKey == null || ksn == null) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                // The layout is a two-byte big-endian length of encryptedKey, then the key, then
                // the ksn. The ksn has no length field of its own, so its size is whatever follows
                // the key.
                byte[] paramByte = new byte[encryptedKey.length +
                        ksn.length +
                        2]; /// 2-length bytes
                int paramPos = 0;
                paramByte[paramPos++] = (byte) ((encryptedKey.length >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (encryptedKey.length & 0xFF);
                System.arraycopy(encryptedKey, 0, paramByte, paramPos, encryptedKey.length);
                paramPos += encryptedKey.length;
                System.arraycopy(ksn, 0, paramByte, paramPos, ksn.length);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18183), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Load Fixed Key (Encrypted By RSA Public Key)
     *
     * @param encryptedKey
     * @return Immediate result
     */

    public int LoadFixedKeyWithRSAkey_POS(byte[] encryptedKey) {
        int resultCode;
        if (encryptedKey == null) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                // The layout is a two-byte big-endian key length followed by the key bytes.
                byte[] paramByte = new byte[encryptedKey.length +
                        2]; /// 2-length bytes
                int paramPos = 0;
                paramByte[paramPos++] = (byte) ((encryptedKey.length >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (encryptedKey.length & 0xFF);
                System.arraycopy(encryptedKey, 0, paramByte, paramPos, encryptedKey.length);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18184), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Get KTC Hardware Model Number
     *
     * @return Immediate result
     */


    public KPOSResult GetKTCHardwareModelNumber_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17963)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        // The payload from offset 12 is handed to setKTCHWModelNumber with no
                        // length check beyond the 12-byte header.
                        posResult.setKTCHWModelNumber(respMessage, 12);
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }


    /**
     * Load SSG Encryption Seed (PAN)
     *
     * @param seed
     * @return Immediate result
     */


    public int SetSSGEncryptSeedPAN_POS(byte[] seed) {
        int resultCode;
        // The seed must be exactly 16 bytes. It is copied into a fresh array, so later changes to
        // the caller's array do not affect the command that is sent.
        if (seed == null || seed.length != 16) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                byte[] paramByte = new byte[seed.length];
                System.arraycopy(seed, 0, paramByte, 0, seed.length);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17964), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Start Read IC Cash Function
     *
     * @param timeout
     * @param pinFlag
     * @return Immediate result
     */
    public int ReadICCash_POS(short timeout, boolean pinFlag) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            byte[] paramByte = new byte[3];
            int paramPos = 0;
            paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (timeout & 0xFF);
            // The flag is inverted on the wire: pinFlag true sends 0 and false sends 1.
            paramByte[paramPos++] = (byte) (pinFlag ? 0 : 1);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20497), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }


    /**
     * Select IC Cash Account
     *
     * @param accountIndex
     * @return Immediate result
     */
    public int SelectICCashAccount_POS(short accountIndex) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            byte[] paramByte = new byte[1];
            // Only the low byte of accountIndex is sent.
            paramByte[0] = (byte) (accountIndex & 0xFF);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20498), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

}
