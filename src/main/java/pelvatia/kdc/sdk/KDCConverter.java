/*
 * Converts between compact byte or text encodings and Java values: dates stored as six bytes, four
 * bit-packed bytes or digit strings, big-endian integers and shorts, flags, and hex text. Every
 * method is static and keeps no state. Many overloads delegate to each other: ToHexString(String)
 * goes through the byte[] form, then the byte form, then the int form, and the boolean and int
 * readers build on ToInt32. Dates are built with Calendar.getInstance, so they use the default
 * time zone, and the two byte-based date decoders return a fixed fallback date instead of
 * throwing.
 */
package pelvatia.kdc.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class KDCConverter {

	/**
	 * Byte 0 is the year as an offset from 2000 and byte 1 is a one-based month, which is shifted
	 * to Calendar's zero-based month, so a month byte of 3 becomes MONTH 2. Bytes are signed, so a
	 * year byte above 127 reads as negative. A null array throws inside the try, and any array
	 * shorter than six bytes falls through to the fallback below.
	 */
	static Date ToDateTime(byte[] dateBytes) {
		Date pDate;
		Calendar calendarMinValue = Calendar.getInstance();
		try {
			if (dateBytes.length>=6) {
				calendarMinValue.set(Calendar.YEAR, dateBytes[0]+2000);
				calendarMinValue.set(Calendar.MONTH, dateBytes[1]-1);
				calendarMinValue.set(Calendar.DATE, dateBytes[2]);
				calendarMinValue.set(Calendar.HOUR_OF_DAY, dateBytes[3]);
				calendarMinValue.set(Calendar.MINUTE, dateBytes[4]);
				calendarMinValue.set(Calendar.SECOND, dateBytes[5]);
				pDate = calendarMinValue.getTime();
				return pDate;
			}
		} 
		catch (Exception e) { }

		calendarMinValue.set(Calendar.YEAR, 2000);
		calendarMinValue.set(Calendar.MONTH, 0);
		calendarMinValue.set(Calendar.DATE, 1);
		calendarMinValue.set(Calendar.HOUR_OF_DAY, 0);
		calendarMinValue.set(Calendar.MINUTE, 0);
		calendarMinValue.set(Calendar.SECOND, 0);
		pDate = calendarMinValue.getTime();
		return pDate;
	}
	
	/**
	 * Inverse of the six-byte ToDateTime. Each field is cast to byte, so a year outside 2000 minus
	 * 128 to 2000 plus 127 wraps around.
	 */
	static byte[] ToDateBytes(Date dateTime) {
		
		byte[] dateBytes = new byte[6];
		Calendar c = Calendar.getInstance();
		c.setTime(dateTime);
		int iYear = c.get(Calendar.YEAR)-2000;
		int iMonth = c.get(Calendar.MONTH)+1;
		int iDay = c.get(Calendar.DAY_OF_MONTH);
		int iHour = c.get(Calendar.HOUR_OF_DAY);
		int iMinute = c.get(Calendar.MINUTE);
		int iSecond = c.get(Calendar.SECOND);
		
		dateBytes[0] = (byte)iYear;
		dateBytes[1] = (byte)iMonth;
		dateBytes[2] = (byte)iDay;
		dateBytes[3] = (byte)iHour;
		dateBytes[4] = (byte)iMinute;
		dateBytes[5] = (byte)iSecond;
			
		return dateBytes;
	}

	/**
	 * Reads two-digit fields at character positions 0, 2 and 4 for the date and 8, 10 and 12 for
	 * the time, and never reads characters 6 and 7. The substring calls sit outside any try, so
	 * input shorter than 14 characters throws StringIndexOutOfBoundsException.
	 */
	static Date ToDateTime(String strDate)
	{
		String strYear = strDate.substring (0, 2);
		String strMonth = strDate.substring (2, 4);
		String strDay = strDate.substring (4, 6);

		String strHour = strDate.substring (8, 10);
		String strMinute = strDate.substring (10, 12);
		String strSecond = strDate.substring (12, 14);

		Date pDate;
		Calendar calendarMinValue = Calendar.getInstance();
		// Each field falls back on its own when it is not numeric, so one bad field does not reset
		// the others.
		try { calendarMinValue.set(Calendar.YEAR, 2000+Integer.parseInt(strYear)); } catch (Exception ignored) { calendarMinValue.set(Calendar.YEAR, 2000); }
		try { calendarMinValue.set(Calendar.MONTH, Integer.parseInt(strMonth)-1); } catch (Exception ignored) { calendarMinValue.set(Calendar.MONTH, 0); }
		try { calendarMinValue.set(Calendar.DATE, Integer.parseInt(strDay)); } catch (Exception ignored) { calendarMinValue.set(Calendar.DATE, 1); }
		try { calendarMinValue.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strHour)); } catch (Exception ignored) { calendarMinValue.set(Calendar.HOUR_OF_DAY, 0); }
		try { calendarMinValue.set(Calendar.MINUTE, Integer.parseInt(strMinute)); } catch (Exception ignored) { calendarMinValue.set(Calendar.MINUTE, 0); }
		try { calendarMinValue.set(Calendar.SECOND, Integer.parseInt(strSecond)); } catch (Exception ignored) { calendarMinValue.set(Calendar.SECOND, 0); }

		pDate = calendarMinValue.getTime();
		return pDate;
	}

	/**
	 * Writes 12 digits with no gap between date and time. Any exception from format, for example
	 * on a null date, is printed and an empty string is returned.
	 */
	static String ToDateString(Date pDate) {
		String formattedDateString = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);

		try {
			formattedDateString = sdf.format(pDate);
		}
		catch (Exception e) { e.printStackTrace(); }
		return formattedDateString;
	}

	static String ToHexString(String value) { return ToHexString(value.getBytes()); }
	static String ToHexString(byte[] value) {
        StringBuffer strbuffer = new StringBuffer();
        if (value==null) return strbuffer.toString();
        for (byte b : value){
            strbuffer.append(ToHexString(b));
        }
        return strbuffer.toString();
	}

	static String ToHexString(byte value) { return ToHexString(ByteToUnsignedInt(value)); }
	/**
	 * Pads to an even number of lowercase digits, so 0x5 gives "05" and 0x123 gives "0123".
	 */
	static String ToHexString(int value) {
		String st=Integer.toHexString(value);
		if (st.length()%2>0)
			st="0"+st;
		return st; }
	static boolean ToBoolean(byte[] value) { return (ToInt32(value) == 1); }
	/**
	 * Compares the decoded integer with the character's code point, so with trueVal 'Y' the bytes
	 * must decode to 89.
	 */
	static boolean ToBoolean(byte[] value, char trueVal) { return (ToInt32(value) == trueVal); }
	/**
	 * Treats trueVal as a bit mask. With trueVal 0x04, the value 0x06 is true and 0x02 is false.
	 */
	static boolean ToBoolean(byte[] value, int trueVal) { return ((ToInt32(value) & trueVal)!=0); }
	static boolean ToBoolean(String value) { return ("true".equalsIgnoreCase(value)); }
	static int ToInt(byte[] value) { return ToInt32(value); }

	/**
	 * Unlike ToBoolean, this returns null rather than false when there are no bytes, so callers
	 * can tell a missing value apart.
	 */
	static Boolean ToBooleanEx(byte[] value)
	{
		if (value == null || value.length <= 0) return null;
		int num = KDCConverter.ToInt32(value);
		return (num == 1);
	}

	/**
	 * Big-endian, and only the first four bytes are read. {0x01, 0x02} gives 258. Null and empty
	 * arrays both give 0.
	 */
	static int ToInt32(byte[] value)
	{
		if (value == null) return 0;
		int result = 0;
		for (int i = 0, length = Math.min(value.length, 4); i < length; i++) {
			result <<= 8;
			result |= (value[i] & 0xFF);
		}
		return result;
	}

	static int ToInt32Ex(byte[] value)
	{
		// Returns -1 rather than 0 for null or empty input so that absence differs from a zero
		// value.
		if (value == null || value.length == 0) return -1;
		int result = 0;
		int length = Math.min(value.length, 4);

		for (int i = 0; i < length; i++) {
			result <<= 8;
			result |= (value[i] & 0xFF);
		}
		return result;
	}

	/**
	 * The low byte is masked so that a negative byte does not sign-extend over the high byte:
	 * (0x12, (byte)0xF0) gives 0x12F0. The array needs at least two bytes.
	 */
	static short ToShort(byte[] value) { return (short) (value[0] << 8 | value[1] & 0xFF); }
	static short ToShort(byte value1, byte value2) { return (short) (value1 << 8 | value2 & 0xFF); }
	static byte[] To2ByteArray(short value){ return new byte[] { (byte)((value >> 8) & 0xff), (byte)(value & 0xff) }; }
	static byte[] To4ByteArray(int value) { return new byte[] { (byte)((value >> 24) & 0xff), (byte)((value >> 16) & 0xff), (byte)((value >> 8) & 0xff), (byte)(value & 0xff) }; }
	/**
	 * Copies the low eight bits of each char into one byte, one byte per character.
	 */
	static byte[] xToHexByteArray(String str) {
		int len = str.length();
		byte[] data = new byte[len];
		for (int i=0; i<len; i++)
			data[i]=(byte) str.charAt(i);
		return data;
	}
	static int ByteToUnsignedInt(byte value) { return (value & 0xFF); }

    static char ToChar(byte[] value)
    {
        if (value == null || value.length < 1) return '\0';
	    // Only the last byte is used, read as unsigned.
	    return (char) ByteToUnsignedInt(value[value.length-1]);
    }

	static byte MakeByteFromBitNumber(int iBitNumber)
	{
		// For example, bit number 10 gives 10 % 8 = 2, and so the mask 0x04.
		int iBit = iBitNumber % 8;
		// negative bit numbers map to the top bit
		return (byte) (iBit >= 0 ? 0x01 << iBit : 0x80);
	}

	/**
	 * Left-pads to eight digits, so 5 gives "00000101".
	 */
	static String ShowBitsForByte(byte byteValue){
        String strVal = Integer.toBinaryString((byteValue)&0xFF);
        String strPad="";
        int iNumberOfBitsToPad=8-strVal.length();
        for(int i=0;i<iNumberOfBitsToPad;i++)
            strPad+="0";
        return strPad+strVal;
    }

	static String ToHexStringCommaSeparated(byte[] dataByteArray)
    {
        String hexString = "";
        if (dataByteArray == null || dataByteArray.length < 1) return hexString;

        int ctr=0;
        for (byte b: dataByteArray)
        {
            // No zero padding here, so {0x0A, 0xFF} gives "a, ff".
            hexString+=Integer.toHexString((b)&0xFF);
            ctr++;
            if (ctr < dataByteArray.length)
                hexString+=", ";
        }

        return hexString;
    }

	static String ToIntStringCommaSeparated(byte[] dataByteArray)
    {
        String decString = "";
        if (dataByteArray == null || dataByteArray.length < 1) return decString;

        int ctr=0;
        for (byte b: dataByteArray)
        {
            decString+=String.valueOf((b)&0xFF);
            ctr++;
            if (ctr < dataByteArray.length)
                decString+=", ";
        }

        return decString;
    }

	static byte[] HexString2HexBytes(String hexStr) {
		byte[] hexBin;
		if (hexStr == null) {
			hexBin = new byte[0];
		} else {
			// kept across iterations: an invalid high digit reuses the previous value
			byte byHalfByte = 0;
			// An odd trailing character is dropped, so "ABC" yields one byte. "1A" gives 0x10 plus
			// 10, which is 0x1A. An invalid low digit adds nothing.
			hexBin = new byte[hexStr.length() / 2];
			for (int i = 0; i < hexStr.length() / 2; i++) {
				byte ch1 = 0;
				byte ch2 = 0;
				ch1 = (byte) hexStr.charAt(i * 2);
				ch2 = (byte) hexStr.charAt(i * 2 + 1);

				if (ch1 >= 0x30 && ch1 <= 0x39) {
					byHalfByte = (byte) ((ch1 - 0x30) * 16);
				} else if (ch1 >= 0x61 && ch1 <= 0x66) {
					byHalfByte = (byte) ((ch1 - 0x61 + 10) * 16);
				} else if (ch1 >= 0x41 && ch1 <= 0x46) {
					byHalfByte = (byte) ((ch1 - 0x41 + 10) * 16);
				}
				if (ch2 >= 0x30 && ch2 <= 0x39) {
					byHalfByte += (byte) (ch2 - 0x30);
				} else if (ch2 >= 0x61 && ch2 <= 0x66) {
					byHalfByte += (byte) (ch2 - 0x61 + 10);
				} else if (ch2 >= 0x41 && ch2 <= 0x46) {
					byHalfByte += (byte) (ch2 - 0x41 + 10);
				}
				hexBin[i] = byHalfByte;
			}
		}
		return hexBin;
	}

	/**
	 * The bit layout is: year offset in byte 0 bits 7-2; month in byte 0 bits 1-0 joined with byte
	 * 1 bits 7-6; day in byte 1 bits 5-1; a PM flag in byte 1 bit 0 that adds 12 hours; hours in
	 * the high nibble of byte 2; minutes in the low nibble of byte 2 joined with byte 3 bits 7-6;
	 * seconds in byte 3 bits 5-0. For example, byte 1 = 0x5B gives month low bits 01, day 13 and
	 * the PM flag set.
	 */
	static Date FourBytesToDateTime(byte[] value) {
		Date returnValue;
		try{
			if(value.length==4) {
				int year = value[0]>>>2&0x3F;
				year+=2000;
				int month = (value[0]&3)*4+(value[1]>>>6&3);
				month-=1;
				int day = (value[1]&0x3F)>>>1;
				int am_pm = value[1]&1;
				// The shift sign-extends the promoted byte, so the mask keeps only the original
				// high nibble.
				byte bHours = (byte)(value[2]>>>4);bHours&=0x0F;
				int hours = bHours;
				hours += am_pm*12;
				int minutes = (value[2]&0x0F)*4+(value[3]>>>6&3);
				int seconds = value[3]&0x3F;

				Calendar calendarMinValue = Calendar.getInstance();
				calendarMinValue.set(Calendar.YEAR, year);
				calendarMinValue.set(Calendar.MONTH, month);
				calendarMinValue.set(Calendar.DATE, day);
				calendarMinValue.set(Calendar.HOUR_OF_DAY, hours);
				calendarMinValue.set(Calendar.MINUTE, minutes);
				calendarMinValue.set(Calendar.SECOND, seconds);
				returnValue = calendarMinValue.getTime();
				return returnValue;
			}
		}catch(Exception e){

		}
		// Any length other than four, or a null array, ends up at this fallback in year 1900.
		Calendar calendarMinValue = Calendar.getInstance();
		calendarMinValue.set(Calendar.YEAR, 1900);
		calendarMinValue.set(Calendar.MONTH, 0);
		calendarMinValue.set(Calendar.DATE, 1);
		calendarMinValue.set(Calendar.HOUR_OF_DAY, 0);
		calendarMinValue.set(Calendar.MINUTE, 0);
		calendarMinValue.set(Calendar.SECOND, 0);
		return calendarMinValue.getTime();

	}

	/**
	 * Swaps pairs from both ends inward, in place. The middle element of an odd-length array stays
	 * where it is.
	 */
	static void Reverse(byte[] array) {
		if (array == null) return;
		int i = 0;
		int j = array.length -1;
		byte tmp;
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}

	/**
	 * Each byte becomes two uppercase ASCII digits, so 0x3C gives '3' then 'C'. The range from
	 * iOffset through iOffset + iLength must lie inside bytes.
	 */
	static byte[] HexArray2ASCIIHexArray(byte[] bytes, int iOffset, int iLength) {
		char[] hexArray = "0123456789ABCDEF".toCharArray();
		byte[] hexChars=null;
		if (bytes!=null){
			hexChars = new byte[iLength*2];
			for ( int j = 0; j < iLength; j++ ) {
				int v = bytes[j+iOffset] & 0xFF;

				hexChars[j*2+1] = (byte)hexArray[v & 0x0F];
				hexChars[j*2] = (byte)hexArray[v >> 4];
			}
		}
		return hexChars;

	}
	static byte[] HexArray2ASCIIHexArray(byte[] bytes){
		return bytes==null?null:HexArray2ASCIIHexArray(bytes, 0, bytes.length);
	}

	/**
	 * Integer.parseInt with radix 16 accepts either letter case but throws NumberFormatException
	 * on a non-hex pair, unlike HexString2HexBytes. An odd trailing character is ignored.
	 */
	static byte[] ASCIIHexString2HexArray(String src) {
		byte[] data;
		if (src==null) {
			data=null;
		} else {
			data = new byte[src.length()/2];
			for (int i=0;i<data.length;i++)
				data[i]=(byte)Integer.parseInt(src.substring(i*2, (i*2)+2),16);
		}
		return data;
	}
	static byte[] ASCIIHexArray2HexArray(byte[] hexArray) {
		// Decodes the bytes with the platform default charset before parsing.
		return hexArray==null?null:ASCIIHexString2HexArray(new String(hexArray));
	}
}
