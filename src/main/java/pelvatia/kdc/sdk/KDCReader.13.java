package pelvatia.kdc.sdk;

import android.content.Context;
import com.honeywell.barcode.HSMDecoder;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

/**
 * Each _POS method checks checkExecCondition() first and returns its nonzero code unchanged.
 * Argument checks that come after it yield 514, so a busy or inactive reader reports 3 or 5 even
 * when the arguments are also bad.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
		KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
		KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
	/* 리더 설정 상태 관리 */
	private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
	private KDCConnectionAgent connectionAgent;

	/* 리더등록 */

	public int LoadKICCPINEncryptionKey_POS(byte[] KIA, short KIALen) {
		int ret;

		if(KIA == null)
			return 514;

		ret = checkExecCondition();

		if(ret != 0)
			return ret;

		byte[] param = new byte[1+KIALen];

		// The length is sent in a single byte ahead of the key, so a 16-byte key gives a 17-byte
		// parameter whose first byte is 0x10.
		param[0] = (byte)(KIALen&0xFF);
		System.arraycopy(KIA, 0, param, 1, KIALen);

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 16897), param);
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public KPOSResult GetKICCSessionKeyForIPEKPublicKey_POS() {
		KPOSResult kposResult = new KPOSResult();
		int ret = checkExecCondition();

		if(ret != 0) {
			kposResult.setResultCode(ret);
			return kposResult;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16898)));
		byte[] data  = cmdResult.getRawResult();

		if(data == null) {
			kposResult.setResultCode(1);
			return kposResult;
		}

		else if(data.length < 12) {
			kposResult.setResultCode(1);
			return kposResult;
		}
		else {
			// The result code is read from offset 10, and the payload starts at offset 12.
			// Responses shorter than 12 bytes are rejected before offset 10 is read.
			kposResult.setResultCode(data, 10);

			if(kposResult.GetResultCode() == 0) {
				int idx = 12;
				// Two bytes must follow the result code to hold the key length.
				if(data.length < idx + 2) {
					kposResult.setResultCode(1);
					return kposResult;
				}
				byte[] keyLength = new byte[2];
				keyLength[0] = data[idx++];
				keyLength[1] = data[idx++];
				int nKS_len = KDCConverter.ToInt(keyLength);

				// The key is copied only when the declared length fits in the remaining bytes. A
				// zero length returns success with no session key set.
				if(nKS_len > data.length - idx) {
					kposResult.setResultCode(1);
					return kposResult;
				}

				if(nKS_len > 0) {
					byte[] abKIA = new byte[nKS_len];
					System.arraycopy(data, idx, abKIA, 0, nKS_len);
					kposResult.setKICCSessionKeyBytes(abKIA, nKS_len);
				}
			}

			return kposResult;
		}
	}

	public int LoadKICCIPEKPublicKey_POS(byte[] KIA, short KIALen) {
		int ret;

		if(KIA == null)
			return 514;

		ret = checkExecCondition();

		if(ret != 0)
			return ret;

		byte[] param = new byte[2+KIALen];

		// The length is sent as two bytes, high byte first. For example, 300 is sent as 0x01 0x2C,
		// followed by the key bytes.
		param[0] = (byte)((KIALen >> 8)&0xFF);
		param[1] = (byte)(KIALen&0xFF);

		System.arraycopy(KIA, 0, param, 2, KIALen);

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 16899), param);
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	/**
	 * The response layout and length checks are the same as GetKICCSessionKeyForIPEKPublicKey_POS;
	 * only the command code differs.
	 */
	public KPOSResult GetKICCSessionKeyForIPEK_POS() {
		KPOSResult kposResult = new KPOSResult();

		int ret = checkExecCondition();

		if(ret != 0)
		{
			kposResult.setResultCode(ret);
			return kposResult;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16900)));
		byte[] data  = cmdResult.getRawResult();

		if(data == null) {
			kposResult.setResultCode(1);
			return kposResult;
		}
		else if(data.length < 12) {
			kposResult.setResultCode(1);
			return kposResult;
		}
		else {
			kposResult.setResultCode(data, 10);

			if(kposResult.GetResultCode() == 0) {
				int idx = 12;

				if(data.length < idx + 2) {
					kposResult.setResultCode(1);
					return kposResult;
				}

				byte[] keyLengthRaw = new byte[2];

				keyLengthRaw[0] = data[idx++];
				keyLengthRaw[1] = data[idx++];
				int nKS_len = KDCConverter.ToInt(keyLengthRaw);

				if(nKS_len > data.length - idx) {
					kposResult.setResultCode(1);
					return kposResult;
				}

				if(nKS_len > 0) {
					byte[] abKIA = new byte[nKS_len];
					System.arraycopy(data, idx, abKIA, 0, nKS_len);
					kposResult.setKICCSessionKeyBytes(abKIA, nKS_len);
				}
			}

			return kposResult;
		}
	}

	public int LoadKICCIPEK_POS(byte[] IPEK, short IPEKLen) {
		int ret;

		if(IPEK == null)
			return 514;

		ret = checkExecCondition();
		if(ret != 0)	return ret;

		byte[] param = new byte[2+IPEKLen];

		param[0] = (byte)((IPEKLen >> 8)&0xFF);
		param[1] = (byte)(IPEKLen&0xFF);

		System.arraycopy(IPEK, 0, param, 2, IPEKLen);

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 16901), param);
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public int CheckKTCDeviceIntegrity_POS() {
		int ret;

		ret = checkExecCondition();

		if(ret != 0)
			return ret;

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 17667));
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public int VerifyKTCPOSTerminal_POS(String terminalId) {
		int ret;

		if(terminalId == null) return 514;

		ret = checkExecCondition();

		if(ret != 0)	return ret;

		// The terminal id always fills a 16-byte field. Shorter ids are zero-padded and longer
		// ones are cut to 16 bytes. The bytes use the platform default charset.
		byte[] param = new byte[16];
		Arrays.fill(param, (byte)0x00);

		byte[] id = terminalId.getBytes();

		if(id.length > 16)
			System.arraycopy(id, 0, param, 0, 16);
		else
			System.arraycopy(id, 0, param, 0, id.length);

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 17668), param);
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public KPOSResult GetKICCKCVs_POS() {
		KPOSResult kposResult = new KPOSResult();
		int ret = checkExecCondition();

		if(ret != 0) {
			kposResult.setResultCode(ret);
			return kposResult;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17968)));
		byte[] data  = cmdResult.getRawResult();

		if(data == null) {
			kposResult.setResultCode(1);
			return kposResult;
		}

		else if(data.length < 12) {
			kposResult.setResultCode(1);
			return kposResult;
		}
		else {
			kposResult.setResultCode(data, 10);

			if(kposResult.GetResultCode() == 0) {
				int idx = 12;
				if(data.length <= idx) {
					kposResult.setResultCode(1);
					return kposResult;
				}
				// One count byte is followed by 8-byte entries: a 1-byte slot, a 4-byte XOR value
				// and a 3-byte IV. For example, 2 keys need 16 bytes after the count, so at least
				// 29 bytes in total.
				int keyCnt = data[idx++] & 0x000000FF;

				if(keyCnt * 8 > data.length - idx) {
					kposResult.setResultCode(1);
					return kposResult;
				}

				if(keyCnt > 0) {
					KPOSKeyCheckValue[] kcvs = new KPOSKeyCheckValue[keyCnt];
					short keySlot;
					byte[] kcv_xor, kcv_iv;

					for(int i=0; i<keyCnt; i++)
					{
						keySlot = (short)(data[idx++]	&0x000000FF);
						kcv_xor = new byte[4];
						System.arraycopy(data, idx, kcv_xor, 0, 4);
						idx += 4;
						kcv_iv = new byte[3];
						System.arraycopy(data, idx, kcv_iv, 0, 3);
						idx += 3;
						kcvs[i] = new KPOSKeyCheckValue(keySlot, kcv_xor, kcv_iv);
					}
					kposResult.setKeyCheckValueList(kcvs);
				}
			}

			return kposResult;
		}
	}

	public KPOSResult GetSupportedLocales_POS() {
		int ret;

		KPOSResult kposResult = new KPOSResult();

		ret = checkExecCondition();
		if(ret != 0)
		{
			kposResult.setResultCode(ret);
			return null;
		}

		KDCCommandResult cmdResult = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20993)));
		byte[] data  = cmdResult.getRawResult();

		if(data == null) {
			kposResult.setResultCode(1);
			return kposResult;
		}
		else if(data.length < 12) {
			kposResult.setResultCode(1);
			return kposResult;
		}
		else {
			kposResult.setResultCode(data, 10);

			if(kposResult.GetResultCode() == 0) {
				// The locale byte is optional. A 12-byte success response leaves the supported
				// locales unset.
				if(data.length >= 13) {
					kposResult.setSupportedLocales(data[12]);
				}
			}

			return kposResult;
		}
	}

	/**
	 * Each message takes exactly 14 bytes: one length byte and a 13-byte text field. For example,
	 * "HELLO" in a single-byte encoding writes 5 and then 5 text bytes, and the returned position
	 * is 14 past the length byte. A null message or a failed encoding writes length 0 and leaves
	 * the field zero.
	 */
	private int setMessageParam(String message, int startOffset, byte[] paramByte, int paramPos, KPOSConstants.KPOSLocale locale) {
		byte[] messageByte = null;
		int byteCount = 0;

		if(message != null) {
			if(locale == null) {
				messageByte = message.getBytes();
			} else {
				try {
					messageByte = message.getBytes(locale.getEncoding());
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}

		if(messageByte != null) {
			// Text longer than 13 bytes is cut at the byte level, so a multibyte character can be
			// split.
			byteCount = messageByte.length < 13 ? messageByte.length : 13;
		}

		paramByte[paramPos++] = (byte)(byteCount&0xFF);

		if(messageByte != null) {
			System.arraycopy(messageByte, 0, paramByte, paramPos, byteCount);
		}

		return (paramPos + 13);
	}

	public int SetDisplayMessage_POS(String message1, String message2, String message3, String message4, KPOSConstants.KPOSLocale locale, short idleTimeout) {
		int ret;

		ret = checkExecCondition();
		if(ret != 0)
			return ret;

		if(locale == null)
			locale = KPOSConstants.KPOSLocale.ENGLISH;

		// 3 header bytes plus 4 messages of 14 bytes each gives 59 bytes.
		int len = 46 + 13;
		byte[] param = new byte[len];
		int paramPos = 0;

		param[paramPos++] = (byte)((idleTimeout >> 8)&0xFF);
		param[paramPos++] = (byte)(idleTimeout&0xFF);
		param[paramPos++] = locale.getId();

		paramPos = setMessageParam(message1, 0, param, paramPos, locale);
		paramPos = setMessageParam(message2, 0, param, paramPos, locale);
		paramPos = setMessageParam(message3, 0, param, paramPos, locale);
		// The returned position is not needed because nothing follows the fourth message.
		setMessageParam(message4, 0, param, paramPos, locale);

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 20994), param);
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public int SetDisplayMessageAndReadKeypad_POS(short messageID1, short messageID2, short messageID3, short messageID4, KPOSConstants.KPOSLocale locale, short keypadType, boolean useMask, short maskPosition, KPOSConstants.KPOSAlign maskAlign, short maxLength, short idleTimeout) {
		int ret;

		ret = checkExecCondition();
		if(ret != 0)
			return ret;

		if(locale == null)
			locale = KPOSConstants.KPOSLocale.ENGLISH;

		if(keypadType != 0 && keypadType != 1)
			return 514;

		if(maskPosition < 1 || maskPosition > 4)
			return 514;

		if(maxLength < 1 || maxLength > 13)
			return 514;

		// 3 header bytes, four 2-byte message IDs and 5 keypad bytes give 16 bytes.
		int len = 3 + 2 + 2 + 2 + 2 + 5;
		int paramPos = 0;

		byte[] param = new byte[len];

		param[paramPos++] = (byte)((idleTimeout >> 8)&0xFF);
		param[paramPos++] = (byte)(idleTimeout&0xFF);
		param[paramPos++] = locale.getId();
		param[paramPos++] = (byte)((messageID1 >> 8)&0xFF);
		param[paramPos++] = (byte)(messageID1&0xFF);
		param[paramPos++] = (byte)((messageID2 >> 8)&0xFF);
		param[paramPos++] = (byte)(messageID2&0xFF);
		param[paramPos++] = (byte)((messageID3 >> 8)&0xFF);
		param[paramPos++] = (byte)(messageID3&0xFF);
		param[paramPos++] = (byte)((messageID4 >> 8)&0xFF);
		param[paramPos++] = (byte)(messageID4&0xFF);
		// The five keypad bytes follow in this order: type, mask flag, mask position, mask
		// alignment and maximum length. Both overloads use this same order.
		param[paramPos++] = (byte)((keypadType)&0xFF);
		param[paramPos++] = (byte)((useMask ? 0x01 : 0x00)&0xFF);
		param[paramPos++] = (byte)(maskPosition&0xFF);
		param[paramPos++] = (byte)maskAlign.value();
		param[paramPos++] = (byte)(maxLength&0xFF);

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 20995), param);
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public int SetDisplayMessageAndReadKeypad_POS(String message1, String message2, String message3, String message4, KPOSConstants.KPOSLocale locale, short keypadType, boolean useMask, short maskPosition, KPOSConstants.KPOSAlign maskAlign, short maxLength, short idleTimeout) {
		int ret;

		ret = checkExecCondition();
		if(ret != 0)
			return ret;

		if(locale == null)
			locale = KPOSConstants.KPOSLocale.ENGLISH;

		if(keypadType != 0 && keypadType != 1)
			return 514;

		if(maskPosition < 1 || maskPosition > 4)
			return 514;

		if(maxLength < 1 || maxLength > 13)
			return 514;

		// 3 header bytes, 4 messages of 14 bytes and 5 keypad bytes give 64 bytes.
		int len = 46 + 13 + 5;
		int paramPos = 0;

		byte[] param = new byte[len];

		param[paramPos++] = (byte)((idleTimeout >> 8)&0xFF);
		param[paramPos++] = (byte)(idleTimeout&0xFF);
		param[paramPos++] = locale.getId();

		paramPos = setMessageParam(message1, 0, param, paramPos, locale);
		paramPos = setMessageParam(message2, 0, param, paramPos, locale);
		paramPos = setMessageParam(message3, 0, param, paramPos, locale);
		paramPos = setMessageParam(message4, 0, param, paramPos, locale);

		param[paramPos++] = (byte)((keypadType)&0xFF);
		param[paramPos++] = (byte)((useMask ? 0x01 : 0x00)&0xFF);
		param[paramPos++] = (byte)(maskPosition&0xFF);
		param[paramPos++] = (byte)maskAlign.value();
		param[paramPos++] = (byte)(maxLength&0xFF);

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 20996), param);
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public int SetDisplayMessageAndSelectItem_POS(String message1, String message2, String message3, KPOSConstants.KPOSLocale locale, short selectTextIdStart, String[] textList, short idleTimeout) {
		int ret;

		ret = checkExecCondition();
		if(ret != 0)
			return ret;

		if(locale == null)
			locale = KPOSConstants.KPOSLocale.ENGLISH;

		if(textList == null || textList.length == 0)
			return 514;

		if(selectTextIdStart < 1 || selectTextIdStart > 4)
			return 514;

		List<String> list;

		// At most 8 items are sent, and any extra items are dropped.
		if(textList.length > 8)
			list = Arrays.asList(textList).subList(0, 8);
		else
			list = Arrays.asList(textList);

		int listTotalLen = (list.size() * 13);
		// The layout is 3 header bytes, 3 messages of 14 bytes, the start id, the item count and
		// then 13 bytes per item. With 3 items, this is 3 + 42 + 2 + 39 = 86 bytes.
		int len = 3 + 14 + 14 + 14 + 1 + 1 + listTotalLen;
		int paramPos = 0;

		byte[] param = new byte[len];

		param[paramPos++] = (byte)((idleTimeout >> 8)&0xFF);
		param[paramPos++] = (byte)(idleTimeout&0xFF);
		param[paramPos++] = locale.getId();

		paramPos = setMessageParam(message1, 0, param, paramPos, locale);
		paramPos = setMessageParam(message2, 0, param, paramPos, locale);
		paramPos = setMessageParam(message3, 0, param, paramPos, locale);

		param[paramPos++] = (byte)((selectTextIdStart)&0xFF);
		param[paramPos++] = (byte)(list.size()&0xFF);

		byte[] itemByte;

		for(String item : list) {
			try {
				itemByte = item.getBytes(locale.getEncoding());
				// Items have no length byte, unlike messages. Each is cut to 13 bytes, and shorter
				// items are zero-padded. If encoding fails, the slot stays all zero.
				System.arraycopy(itemByte, 0, param, paramPos, itemByte.length < 13 ? itemByte.length : 13);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// The position advances by 13 even when encoding fails, so later items stay in their
			// fixed slots.
			paramPos += 13;
		}

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 20997), param);
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public int ClearDisplayAndCancelKeypad_POS() {
		int ret;

		ret = checkExecCondition();
		if(ret != 0)
			return ret;

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 20998));
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public int StartDownload_POS() {
		int ret;

		ret = checkExecCondition();
		if(ret != 0)
			return ret;

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 17409));
		KPOSCommandResult rst = execCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	public int SendDownloadData_POS(short sequenceNumber, byte[] fileBytes) {
		int ret;

		ret = checkExecCondition();
		if(ret != 0)
			return ret;

		// The parameter is a 2-byte sequence number, high byte first, followed by the file bytes.
		// This is the only command here that goes through execDownloadCommand.
		int dataSize = 2 + fileBytes.length;
		byte[] downloadBytes = new byte[dataSize];

		downloadBytes[0] = (byte)((sequenceNumber >> 8)&0xFF);
		downloadBytes[1] = (byte)(sequenceNumber&0xFF);

		System.arraycopy(fileBytes, 0, downloadBytes, 2, fileBytes.length);

		KPOSCommand cmd = new KPOSCommand(KDCConverter.To2ByteArray((short) 17410), downloadBytes);
		KPOSCommandResult rst = execDownloadCommand(cmd);

		ret = rst.getResultCode();

		return ret;
	}

	/**
	 * 가리킨 리더가 리더 명령을 받도록 활성화되어 있는지 확인한다.
	 * @return 리더 명령을 사용할 수 있는 경우 true , 아니면 false이다.
	 */
	public boolean IsKDCReaderActivated() {
		return settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED);
	}

	/**
	 * 재초기화 과정 설정이 되어 있는지 확인한다.
	 * @return 설정되어 있으면 true, 아니면 false
	 */
	public boolean IsReInitProcessEnabled() {
		return settingManager.exist(KDCReaderSettingManager.Setting.REINITIALIZATION_PROCESS);
	}

	/**
	 * 아무 동작도 하지 않는다.
	 * @param enabled 사용되지 않음
	 */
	public void EnableReInitProcess(boolean enabled) {}

	/**
	 * 리더에 연결 끊김을 알리는 명령 'bTX'를 보낸다.
	 * @return 명령이 성공적으로 실행되었으면 true, 아니면 false
	 */
	public boolean SendDisconnectNotification() {
		// This returns the command status rather than a result code, and it does not check
		// checkExecCondition(), so it is sent even when the reader is busy or inactive.
		KDCCommandResult cmdResult = execCommand(new KDCCommand("bTX").setWaitTime(2000));
		return cmdResult.getStatus();
	}

	/* 통신 중이면 3, 리더가 활성화되지 않았으면 5, 명령을 실행할 수 있으면 0 */
	private int checkExecCondition() {
		// Busy is tested before activation, so a busy reader that is also inactive reports 3, not
		// 5.
		return connectionAgent.isBusy() ? 3 : !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) ? 5 : 0;
	}

	/**
	 * 소프트웨어 디코더가 로드되어 있으면 애플리케이션의 Context로 HSMDecoder를 초기화한다.
	 *
	 * @param context 개발 중인 애플리케이션의 Context
	 */
	public void SetSoftwareDecoderContext(Context context) {
		// The decoder instance is requested only when the software decoder is loaded, and the
		// returned instance is not kept.
		if(isSwiftDecoderLoaded()) {
			HSMDecoder.getInstance(context);
		}
	}
}
