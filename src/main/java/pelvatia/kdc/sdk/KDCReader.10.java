package pelvatia.kdc.sdk;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "unused"})
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

	/******************************************************************
	 * UHF
	 ******************************************************************/
	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Selects the UHF RFID tag whose EPC matches the given value.
	 * @param epc  - EPC Id of a UHF RFID Tag.
	 * <br>If "null" or length is '0', nothing is sent and false is returned.
	 * <br>The EPC is padded with '0' to a multiple of 4 hex digits.
	 * @param status - record UHFStatus
	 * @return true if the tag was selected, otherwise false.
	 */
	public boolean SelectUHFTag(byte[] epc, UHFStatus status) {
		boolean bRet = false;
		status = status != null ? status : new UHFStatus();
		// Error code 256 is set before validation, so every early return and every case where the
		// module is not attached leaves it at 256. Only parseUHFResponseHeader replaces it. A null
		// status is swapped for a local one, so the caller then sees nothing.
		status.setErrorCode(256);

		//region Parameters validation
		if (epc == null || epc.length == 0) {
			return bRet;
		}

		// The format comes from the caller's status. In HEX_DECIMAL the byte array is taken as hex
		// text as it is; otherwise KDCConverter.ToHexString converts it first.
		boolean isHexDecimal = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;
		//endregion

		if (isUHFAttached()) {
			String epcStr = (isHexDecimal) ? new String(epc) : KDCConverter.ToHexString(epc);
			final int EPC_EValueUnit = 4;
			// The EPC is sent in whole 4-digit words. For example, "ABCDE" (5 digits) gives yu=1,
			// three '0's are appended and "ABCDE000" is sent.
			int yu = epcStr.length() % EPC_EValueUnit;
			if (yu != 0) {
				StringBuilder strBuilder = new StringBuilder(epcStr);
				for (int n = yu; n < EPC_EValueUnit; ++n) {
					strBuilder.append("0");
				}
				epcStr = strBuilder.toString();
			}

			// GRUT and the other setters end with '#' and wait 15 s per call unless a longer wait
			// is computed.
			KDCCommand command = new KDCCommand("GRUT", epcStr);
			command.setTerminator("#").setWaitTime(15000);

			KDCCommandResult result = execCommand(command);
			if (parseUHFResponseHeader(result, status)) {
				bRet = (status.GetErrorCode() == 0);
			}
		}
		return bRet;
	}

	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Read memory of selected tag for specified location and length.
	 * @param pwd - 'Access Code' or 'Password' for memory reading.
	 * <br>Truncated or padded with '0' to 8 hex digits.
	 * @param memoryBank - Tag memory area to read (reserved, epc, tid, user memory).
	 * @param startAddr - Read start address within the memory area.
	 * @param lenOfReadWord - Read length within the memory area.
	 * @param status - record UHFStatus
	 * @return If success, returns the read memory data, if fail, returns null.
	 */
	public byte[] ReadUHFTagMemory(byte[] pwd, KDCConstants.UHFMemoryBank memoryBank, int startAddr, int lenOfReadWord, UHFStatus status) {
		byte[] result = null;

		status = status != null ? status : new UHFStatus();
		status.setErrorCode(256);

		//region Parameters validation
		if (pwd == null || pwd.length == 0) {
			return result;
		}

		boolean isHexDecimal = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;
		//endregion

		if (isUHFAttached()) {
			// The memory bank goes out as its enum ordinal, so reordering UHFMemoryBank changes
			// what the module receives.
			String memBankStr = String.format(Locale.US, "%02X", memoryBank.ordinal() & 0xFF);
			String accessCodeStr = (isHexDecimal) ? new String(pwd) : KDCConverter.ToHexString(pwd);
			// The access code is always exactly 8 hex digits: "1234" becomes "12340000" and
			// "1234567890" becomes "12345678".
			if (accessCodeStr.length() > 8)
				accessCodeStr = accessCodeStr.substring(0, 8);
			else if (accessCodeStr.length() < 8) {
				StringBuilder strBuilder = new StringBuilder(accessCodeStr);
				for (int n = accessCodeStr.length(); n < 8; ++n) {
					strBuilder.append("0");
				}
				accessCodeStr = strBuilder.toString();
			}
			// wait time grows with every started 128-word slice
			int slice = lenOfReadWord / 128;
			if (lenOfReadWord % 128 != 0) slice += 1;
			int WaitTime = 15000;
			if (slice > 1) WaitTime = slice * 15000;
			// Address and length keep only their low 16 bits as 4 hex digits, so 0x12345 is sent
			// as "2345".
			String startAddrStr = String.format(Locale.US, "%04X", startAddr & 0xFFFF);
			String lenOfReadWordStr = String.format(Locale.US, "%04X", lenOfReadWord & 0xFFFF);

			String cmdParams = String.format(Locale.US, "%s;%s;%s;%s", accessCodeStr, memBankStr, startAddrStr, lenOfReadWordStr);

			KDCCommand command = new KDCCommand("GRUR", cmdParams);
			command.setTerminator("#").setWaitTime(WaitTime);

			KDCCommandResult stringResult = execCommand(command);
			if (parseUHFResponseHeader(stringResult, status)) {
				if (status.GetErrorCode() == 0) {
					try {
						// The first five characters of the response are skipped. A shorter
						// response returns null even though the status error code is 0.
						String data = stringResult.getResult().substring(5);
						result = isHexDecimal ? data.getBytes() : KDCConverter.ASCIIHexString2HexArray(data);
					} catch (IndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Write data to memory of selected tag for specified area and length.
	 * @param pwd - 'Access Code' or 'Password' for memory writing.
	 * <br>Truncated or padded with '0' to 8 hex digits.
	 * @param memoryBank - Tag memory area to write (reserved, epc, tid, user memory).
	 * @param startAddr - Write start address within the memory area.
	 * @param writtenWordLen - Write length within memory area in words.
	 * <br>If it is set to '0', the entire data is written.
	 * <br>If it is bigger than the length of the data, the entire data is written.
	 * @param data - Data value to write
	 * <br>Truncated to the length given by 'writtenWordLen' when that is shorter.
	 * @param status - record UHFStatus
	 * @return If success writing data to memory of selected tag for specified area and length, if fail, return false.
	 */
	public boolean WriteUHFTagMemory(byte[] pwd, KDCConstants.UHFMemoryBank memoryBank, int startAddr, int writtenWordLen, byte[] data, UHFStatus status) {
		boolean bRet = false;

		status = status != null ? status : new UHFStatus();
		status.setErrorCode(256);

		//region Parameters validation
		if (pwd == null || data == null || pwd.length == 0 || data.length == 0) {
			return bRet;
		}

		boolean isHexDecimal = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;
		//endregion

		if (isUHFAttached()) {
			String dataStr = (isHexDecimal) ? new String(data) : KDCConverter.ToHexString(data);
			String memBankStr = String.format(Locale.US, "%02X", memoryBank.ordinal() & 0xFF);
			String startAddrStr = String.format(Locale.US, "%04X", startAddr & 0xFFFF);
			String accessCodeStr = (isHexDecimal) ? new String(pwd) : KDCConverter.ToHexString(pwd);
			if (accessCodeStr.length() > 8)
				accessCodeStr = accessCodeStr.substring(0, 8);
			else if (accessCodeStr.length() < 8) {
				StringBuilder strBuilder = new StringBuilder(accessCodeStr);
				for (int n = accessCodeStr.length(); n < 8; ++n) {
					strBuilder.append("0");
				}
				accessCodeStr = strBuilder.toString();
			}
			// Data is padded to whole 4-digit words before the word count is compared. For
			// example, "ABCDEF" becomes "ABCDEF00", which is 2 words.
			final int EPC_DValueUnit = 4;
			int yu = dataStr.length() % EPC_DValueUnit;
			if (yu != 0) {
				StringBuilder strBuilder = new StringBuilder(dataStr);
				for (int n = yu; n < EPC_DValueUnit; ++n) {
					strBuilder.append("0");
				}
				dataStr = strBuilder.toString();
			}
			// A count of 0 sends all the data with length "0000". With "ABCDEF00", a count of 1
			// cuts the data to "ABCD", and a count of 5 is lowered to 2.
			if (writtenWordLen != 0) {
				if (writtenWordLen * EPC_DValueUnit < dataStr.length()) {
					dataStr = dataStr.substring(0, writtenWordLen * EPC_DValueUnit);
				} else if (writtenWordLen * EPC_DValueUnit > dataStr.length()) {
					writtenWordLen = dataStr.length() / EPC_DValueUnit;
				}
			}

			// Writes are timed in 64-word chunks. For example, 200 words gives 4 chunks and a wait
			// of 60000 ms; 64 words or fewer keeps 15000 ms.
			final int WRITE_CHUCK = 64;
			int slice = writtenWordLen / WRITE_CHUCK;
			if (writtenWordLen % WRITE_CHUCK != 0) slice += 1;
			int WaitTime = 15000;
			if (slice > 1) WaitTime = slice * 15000;

			String lenOfWordToWriteStr = String.format(Locale.US, "%04X", writtenWordLen & 0xFFFF);

			String cmdParams = String.format(Locale.US, "%s;%s;%s;%s;%s", accessCodeStr, memBankStr, startAddrStr, lenOfWordToWriteStr, dataStr);

			KDCCommand command = new KDCCommand("GRUW", cmdParams);
			command.setTerminator("#").setWaitTime(WaitTime);

			KDCCommandResult result = execCommand(command);
			if (parseUHFResponseHeader(result, status)) {
				bRet = (status.GetErrorCode() == 0);
			}
		}
		return bRet;
	}

	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Lock memory of the selected UHF RFID Tag.
	 * @param pwd - Access password
	 * @param lockdata - Data value for locking the tag. Only the lower 24 bits are sent.
	 * @param status - record UHFStatus
	 * @return If success locking the tag memory, true, if not, return false.
	 */
	public boolean SetUHFTagLock(byte[] pwd, int lockdata, UHFStatus status) {
		boolean bRet = false;

		status = status != null ? status : new UHFStatus();
		status.setErrorCode(256);

		//region Parameters validation
		if (pwd == null || pwd.length == 0) {
			return bRet;
		}

		boolean isHexDecimal = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;
		//endregion

		if (isUHFAttached()) {
			String accessCodeStr = (isHexDecimal) ? new String(pwd) : KDCConverter.ToHexString(pwd);
			if (accessCodeStr.length() > 8)
				accessCodeStr = accessCodeStr.substring(0, 8);
			else if (accessCodeStr.length() < 8) {
				StringBuilder strBuilder = new StringBuilder(accessCodeStr);
				for (int n = accessCodeStr.length(); n < 8; ++n) {
					strBuilder.append("0");
				}
				accessCodeStr = strBuilder.toString();
			}
			// Only 24 bits are kept, so 0x12345678 is sent as "345678".
			lockdata &= 0x00FFFFFF;
			String lockdataStr = String.format(Locale.US, "%06X", lockdata);

			String param = String.format(Locale.US, "%s;%s", accessCodeStr, lockdataStr);

			KDCCommand command = new KDCCommand("GRUL", param);
			command.setTerminator("#").setWaitTime(15000);

			KDCCommandResult result = execCommand(command);
			if (parseUHFResponseHeader(result, status)) {
				bRet = (status.GetErrorCode() == 0);
			}
		}
		return bRet;
	}

	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Make UHF RFID Tag unavailable.
	 * @param pwd - Kill password
	 * @param status - record UHFStatus
	 * @return If success make UHF RFID Tag unavailable, if fail, return false.
	 */
	public boolean KillUHFTag(byte[] pwd, UHFStatus status) {
		boolean bRet = false;

		status = status != null ? status : new UHFStatus();
		status.setErrorCode(256);

		//region Parameters validation
		if (pwd == null || pwd.length == 0) {
			return bRet;
		}

		boolean isHexDecimal = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;
		//endregion

		if (isUHFAttached()) {
			String accessCodeStr = (isHexDecimal) ? new String(pwd) : KDCConverter.ToHexString(pwd);
			if (accessCodeStr.length() > 8)
				accessCodeStr = accessCodeStr.substring(0, 8);
			else if (accessCodeStr.length() < 8) {
				StringBuilder strBuilder = new StringBuilder(accessCodeStr);
				for (int n = accessCodeStr.length(); n < 8; ++n) {
					strBuilder.append("0");
				}
				accessCodeStr = strBuilder.toString();
			}

			KDCCommand command = new KDCCommand("GRUZ", accessCodeStr);
			command.setTerminator("#").setWaitTime(15000);

			KDCCommandResult result = execCommand(command);
			if (parseUHFResponseHeader(result, status)) {
				bRet = (status.GetErrorCode() == 0);
			}
		}
		return bRet;
	}

	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Make the UHF RFID Tag untraceable.
	 * @param XPC - XPC memory protection control.
	 * @param EPC - EPC memory protection control.
	 * @param TID - TID memory protection control.
	 * @param User - USER memory protection control.
	 * @param EPCLength - Length of EPC to protect.
	 * @param pwd - Access password
	 * @param status - record UHFStatus
	 * @return true if the tag was made untraceable, otherwise false.
	 */
	public boolean SetUHFUntraceable(int XPC, int EPC, int TID, int User, int EPCLength, byte[] pwd, UHFStatus status) {
		boolean bRet = false;
		List<Integer> lstParam = new ArrayList<>();

		status = status != null ? status : new UHFStatus();
		status.setErrorCode(256);

		//region Parameters validation
		if (pwd == null || pwd.length == 0) {
			return bRet;
		}

		boolean isHexDecimal = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		// The order of this list is the order of the fields on the wire. Each value is cut to its
		// low byte.
		lstParam.add(XPC);
		lstParam.add(EPC);
		lstParam.add(TID);
		lstParam.add(User);
		lstParam.add(EPCLength);
		//endregion

		if (isUHFAttached()) {
			StringBuilder strBuilder = new StringBuilder();
			for (Integer input : lstParam) {
				// The trailing ';' after the last value separates it from the access code that
				// follows.
				strBuilder.append(KDCConverter.ToHexString(input & 0xFF)).append(";");
			}

			String accessCodeStr = (isHexDecimal) ? new String(pwd) : KDCConverter.ToHexString(pwd);

			if (accessCodeStr.length() > 8)
				accessCodeStr = accessCodeStr.substring(0, 8);
			else if (accessCodeStr.length() < 8) {
				StringBuilder strBuilder1 = new StringBuilder(accessCodeStr);
				for (int n = accessCodeStr.length(); n < 8; ++n) {
					strBuilder1.append("0");
				}
				accessCodeStr = strBuilder1.toString();
			}
			strBuilder.append(accessCodeStr);

			KDCCommand command = new KDCCommand("GRUS", strBuilder.toString());
			command.setTerminator("#").setWaitTime(15000);

			KDCCommandResult result = execCommand(command);
			if (parseUHFResponseHeader(result, status)) {
				bRet = (status.GetErrorCode() == 0);
			}
		}
		return bRet;
	}

	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Set tag to be read through filter setting.
	 * @param target - Tag target attribute.
	 * @param action - Tag reading operation
	 * @param memBank - Memory classification for filtering of tags to read (reserved, epc, tid, user of the UHF RFID tag memory).
	 * @param ptr - The starting reading location inside the selected memory area.
	 * @param maskLength - Length in bits of the value to compare for filtering of tags to read.
	 * @param mask - Compare value for filtering with memory value of the UHF RFID tag to read.
	 * <br>If 'maskLength' is bigger than the mask, the entire mask is used.
	 * @param truncating - Truncating option assignment.
	 * @param status - record UHFStatus
	 * @return If success tag able to read through filter, if fail, return false.
	 */
	public boolean SetUHFSelectParameter(int target, int action, KDCConstants.UHFMemoryBank memBank, int ptr, int maskLength, byte[] mask, boolean truncating, UHFStatus status) {
		boolean bRet = false;

		status = status != null ? status : new UHFStatus();
		status.setErrorCode(256);

		//region Parameters validation
		if (memBank == null || mask == null) {
			return bRet;
		}

		StringBuilder strBuilder = new StringBuilder();

		boolean isHexDecimal = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		// Both limits allow 64 hex digits: 64 characters of hex text, or 32 raw bytes that become
		// 64 digits.
		int MASK_DATA_MAX = (isHexDecimal ? 64 : 32);

		if (mask.length > MASK_DATA_MAX) {
			return bRet;
		}
		//endregion

		if (isUHFAttached()) {
			String maskStr = (isHexDecimal) ? new String(mask) : KDCConverter.ToHexString(mask);
			// The mask is padded to a whole byte, so "ABC" becomes "ABC0".
			int yu = maskStr.length() % 2;
			if (yu != 0) {
				strBuilder.setLength(0);
				strBuilder.trimToSize();
				strBuilder.append(maskStr);
				for (int n = yu; n < 2; ++n) {
					strBuilder.append("0");
				}
				maskStr = strBuilder.toString();
			}
			// number of hex digits covered by maskLength bits
			int slice = maskLength / 8;
			if (maskLength % 8 != 0) slice += 1;
			slice *= 2;
			if (slice != 0) {
				// If the mask is too short, the bit length shrinks to match it: "AB" with
				// maskLength 16 gives slice 4 > 2, so maskLength becomes 8. A maskLength of 0
				// leaves both mask and length as they are.
				if (slice > maskStr.length()) {
					maskLength = (maskStr.length() * 8) / 2;
				} else if (slice < maskStr.length()) {
					maskStr = maskStr.substring(0, slice);
				}
			}

			// The builder is reused for the command, so it is cleared first.
			strBuilder.setLength(0);
			strBuilder.trimToSize();
			// ptr is sent through To4ByteArray, while target, action, bank and maskLength are cut
			// to one byte, so a maskLength above 255 wraps. Truncating is sent as 1 or 0.
			strBuilder.append(KDCConverter.ToHexString(target & 0xFF)).append(";").append(KDCConverter.ToHexString(action & 0xFF))
					.append(";").append(KDCConverter.ToHexString(memBank.ordinal() & 0xFF)).append(";")
					.append(KDCConverter.ToHexString(KDCConverter.To4ByteArray(ptr))).append(";").append(KDCConverter.ToHexString(maskLength & 0xFF))
					.append(";").append(maskStr).append(";").append(KDCConverter.ToHexString(truncating ? 1 : 0));

			KDCCommand command = new KDCCommand("GRUES", strBuilder.toString());
			command.setTerminator("#").setWaitTime(15000);

			KDCCommandResult result = execCommand(command);
			if (parseUHFResponseHeader(result, status)) {
				bRet = (status.GetErrorCode() == 0);
			}
		}
		return bRet;
	}

	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Get Select Parameter setting information of the UHF RFID Device.
	 * @param status - record UHFStatus
	 * @return If success to get tag-filter setting information form the current UHF RFID Device, if not return null.
	 */
	public UHFResult GetUHFSelectParameter(UHFStatus status) {
		UHFResult result = null;

		status = status != null ? status : new UHFStatus();
		status.setErrorCode(256);

		boolean isHexDecimal = status.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;

		if (isUHFAttached()) {
			// Unlike the setters, the getters set no '#' terminator.
			KDCCommand command = new KDCCommand("GRUEG");
			command.setWaitTime(15000);

			KDCCommandResult strResult = execCommand(command);
			if (parseUHFResponseHeader(strResult, status)) {
				if (status.GetErrorCode() == 0) {
					try {
						// Fields are positional: target, action, bank, ptr, mask length, mask,
						// truncating. Fewer than 7 fields, or a field that will not parse as hex,
						// returns null while the status error code stays 0.
						String value = strResult.getResult().substring(5);
						String[] datas = value.split(";");
						if (datas.length >= 7) {
							int target = Integer.valueOf(datas[0], 16);
							int action = Integer.valueOf(datas[1], 16);
							KDCConstants.UHFMemoryBank memBank = KDCConstants.UHFMemoryBank.getMemoryBank(Integer.valueOf(datas[2], 16));
							int ptr = Integer.valueOf(datas[3], 16);
							int maskLength = Integer.valueOf(datas[4], 16);
							boolean truncating = KDCConverter.ToBoolean(datas[6].getBytes());
							// Field 5 comes back in the same format the status selects: hex text
							// kept as bytes, or converted to raw bytes.
							byte[] mask = isHexDecimal ? datas[5].getBytes() : KDCConverter.ASCIIHexString2HexArray(datas[5]);

							result = new UHFResult();
							result.setSelectParameter(new UHFResult.SelectParameter(target, action, memBank, ptr, maskLength, mask, truncating));
						}
					} catch (NumberFormatException | NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Set default setting parameters for data reading from the UHF RFID Module.
	 * <br>Only the lower byte of each value is sent.
	 * @param blf - Divide ratio value.
	 * @param millerValue - Cycle value.
	 * @param tagEncodingType - TRext value.
	 * @param sel  - Target Reading Mode.
	 * @param session  - Session information for Session to use.
	 * @param target - Current Session setting for tag to read.
	 * @param tagCount - Slot number value.
	 * @param status - record UHFStatus
	 * @return If success to set data reading value(s) to the UHF RFID Module, if fail, return false.
	 */
	public boolean SetUHFQueryParameter(int blf, int millerValue, int tagEncodingType, int sel, int session, int target, int tagCount, UHFStatus status) {
		boolean bRet = false;

		status = status != null ? status : new UHFStatus();
		status.setErrorCode(256);

		if (isUHFAttached()) {
			StringBuilder strBuilder = new StringBuilder();
			// The field order here is the wire order that GetUHFQueryParameter reads back.
			strBuilder.append(KDCConverter.ToHexString(blf & 0xFF)).append(";").append(KDCConverter.ToHexString(millerValue & 0xFF))
					.append(";").append(KDCConverter.ToHexString(tagEncodingType & 0xFF)).append(";").append(KDCConverter.ToHexString(sel & 0xFF))
					.append(";").append(KDCConverter.ToHexString(session & 0xFF)).append(";").append(KDCConverter.ToHexString(target & 0xFF))
					.append(";").append(KDCConverter.ToHexString(tagCount & 0xFF));

			KDCCommand command = new KDCCommand("GRUYS", strBuilder.toString());
			command.setTerminator("#").setWaitTime(15000);

			KDCCommandResult result = execCommand(command);
			if (parseUHFResponseHeader(result, status)) {
				bRet = (status.GetErrorCode() == 0);
			}
		}
		return bRet;
	}

	@SuppressWarnings("JavaDoc")
	/**
	 * 설명 : Get basic setting values from the UHF RFID Module.
	 * @param status - record UHFStatus
	 * @return If success to get default setting values for data reading of the UHF RFID Module, if fail, return null.
	 */
	public UHFResult GetUHFQueryParameter(UHFStatus status) {
		UHFResult result = null;

		status = status != null ? status : new UHFStatus();
		status.setErrorCode(256);

		if (isUHFAttached()) {
			KDCCommand command = new KDCCommand("GRUYG");
			command.setWaitTime(15000);

			KDCCommandResult strResult = execCommand(command);
			if (parseUHFResponseHeader(strResult, status)) {
				if (status.GetErrorCode() == 0) {
					try {
						// Same positional layout as SetUHFQueryParameter. Fewer than 7 fields, or
						// a value that is not hex, returns null.
						String value = strResult.getResult().substring(5);
						String[] datas = value.split(";");
						if (datas.length >= 7) {
							int blf = Integer.parseInt(datas[0], 16);
							int miller = Integer.parseInt(datas[1], 16);
							int tagEncoding = Integer.parseInt(datas[2], 16);
							int sel = Integer.parseInt(datas[3], 16);
							int session = Integer.parseInt(datas[4], 16);
							int target = Integer.parseInt(datas[5], 16);
							int slotNum = Integer.parseInt(datas[6], 16);

							result = new UHFResult();
							result.setQueryParameter(new UHFResult.QueryParameter(blf, miller, tagEncoding, sel, session, target, slotNum));
						}
					} catch (NumberFormatException | NullPointerException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
}
