package pelvatia.kdc.sdk;

import android.annotation.SuppressLint;
import java.util.Arrays;
import java.util.Locale;

/**
 * Each setting method below sends one KDCCommand through execCommand. Setters return the command
 * status, and getters convert the raw result. Value setters end the command with a "#" terminator.
 * Most boolean toggles are sent without one, though GnMBS and GnMIS add it.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
		KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
		KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
	
	/** Flag showing whether MSR data decryption is enabled*/
	private boolean isDecryptEnabled = false;
	
	/** AES Key used for decryption*/
	private byte[] aesKey = null;
	
	/**
	 * Sets the KDCBarcodePartialData option
	 * @param kdcPartialDataOption Pre-defined KDCPartialDataOptions
	 * @see KDCPartialDataOptions
	 */	
	public void SetBarcodePartialDataOption(KDCPartialDataOptions kdcPartialDataOption){
		// The three commands are sent in order and their results are discarded, so a failure in
		// one does not stop the rest and the caller gets no status. A null option throws before
		// anything is sent.
		SetPartialDataStartPosition(kdcPartialDataOption.GetStartingPosition());
		SetPartialDataLength(kdcPartialDataOption.GetLength());
		SetPartialDataAction(kdcPartialDataOption.GetDataAction());
	}
									
	/**
	 * Sets KDC partial data start position
	 * @param position Starting position of the partial data
	 * @return true if successful, otherwise false
	 **/
	public boolean SetPartialDataStartPosition(int position) {
		KDCCommand command = new KDCCommand("GESO", position).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
     * Gets KDC partial data start position
     * @return KDC barcode reader partial data start position value
     */
	public int GetPartialDataStartPosition(){
		KDCCommandResult result = execCommand(new KDCCommand("GEGO"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
     * Sets KDC partial data length
     * @param partialDataLength partial data length
     * @return true if successful, otherwise false
     */
	public boolean SetPartialDataLength(int partialDataLength){
		KDCCommand command = new KDCCommand("GESL", partialDataLength).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
     * Gets KDC partial data length
     * @return partial data length
     */
	public int GetPartialDataLength(){
		KDCCommandResult result = execCommand(new KDCCommand("GEGL"));
		return KDCConverter.ToInt32(result.getRawResult());
	}

	/**
     * Sets KDC partial data action
     * @param actionFlag partial data action
     * @return true if successful, otherwise false
     * @see KDCConstants.PartialDataAction
     */
	public boolean SetPartialDataAction(KDCConstants.PartialDataAction actionFlag){
		// The enum ordinal is sent, so reordering or inserting PartialDataAction constants changes
		// the value the reader receives. GetActionFlag must map the same numbers back.
		KDCCommand command = new KDCCommand("GEST", actionFlag.ordinal()).setTerminator("#");
		KDCCommandResult result = execCommand(command);
		return result.getStatus();
	}

	/**
     * Gets KDC partial data action
     * @return barcode reader partial data action value
     * @see KDCConstants.PartialDataAction
     */
    public KDCConstants.PartialDataAction GetPartialDataAction(){
    	KDCCommandResult result = execCommand(new KDCCommand("GEGT"));
    	return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }
        
    /**
     * Gets KDC duplicate check setting
     * @return duplicate check value
     */
    public boolean IsDuplicateCheckEnabled(){
    	KDCCommandResult result = execCommand(new KDCCommand("GnDG"));
    	return KDCConverter.ToBoolean(result.getRawResult());
    }
    
    /**
     * Enables KDC duplicate check
     * @param duplicateCheckON true to have duplicate checking function
     * @return true if successful, otherwise false
     */
    public boolean EnableDuplicateCheck(boolean duplicateCheckON){
    	KDCCommandResult result = execCommand(new KDCCommand("GnDS", duplicateCheckON));
    	return result.getStatus();
    }
    
    /**
     * Gets KDC auto erase setting
     * @return the KDC auto erase value
     */
    public boolean IsAutoEraseEnabled(){
    	KDCCommandResult result = execCommand(new KDCCommand("GnEG"));
    	return KDCConverter.ToBoolean(result.getRawResult());
    }
    
    /**
     * Enables KDC auto erase setting
     * @param autoEraseON true to have auto erase function
     * @return true if successful, otherwise false
     */
    public boolean EnableAutoErase(boolean autoEraseON){
    	KDCCommandResult result = execCommand(new KDCCommand("GnES", autoEraseON));
    	return result.getStatus();
    }
    
    /**
     * Checks if KDC reader auto scan is enabled when connected
     * @return KDC auto scan enabled
     */
    public boolean IsScanIfConnectedEnabled(){
    	KDCCommandResult result = execCommand(new KDCCommand("GnsG"));
    	return KDCConverter.ToBoolean(result.getRawResult());
    }
    
    /**
     * Enables KDC auto scan enabled when connected
     * @param isEnable true to have auto scan enabled when connected
     * @return true if successful, otherwise false
     */
    public boolean EnableScanIfConnected(boolean isEnable){
    	KDCCommandResult result = execCommand(new KDCCommand("GnsS", isEnable));
    	return result.getStatus();
    }
    
    /**
     * Checks if KDC MSR error beep is enabled
     * @return true when KDC MSR error beep is enabled
     */
    public boolean IsMSRErrorBeepEnabled(){
    	// This is the MSR guard used throughout. A command goes out only when the reader supports
    	// MSR or an MSRIC module is attached; otherwise false is returned without contacting the
    	// reader.
    	if(!IsMSRSupported() && !isMSRICAttached()) return false;
    	KDCCommandResult result = execCommand(new KDCCommand("GnMBG"));
    	return KDCConverter.ToBoolean(result.getRawResult());    	
    }
    
    /**
     * Enables KDC MSR error beep
     * @param isEnable true to have MSR error beep
     * @return true if successful, otherwise false
     */
    public boolean EnableMSRErrorBeep(boolean isEnable){
    	if(!IsMSRSupported() && !isMSRICAttached()) return false;
    	KDCCommand command = new KDCCommand("GnMBS", isEnable).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }
    
    /**
     * Gets KDC MSR data type
     * @return MSR data type value
     * @see KDCConstants.MSRDataType
     */
    public KDCConstants.MSRDataType GetMSRDataType(){
    	KDCCommandResult result = execCommand(new KDCCommand("GnMDG"));
    	return KDCConstants.MSRDataType.GetMSRDataType(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * Sets KDC MSR data type
     * @param type KDC MSR Data type will be set
     * @return true if successful, otherwise false
     * @see KDCConstants.MSRDataType
     */
    public boolean SetMSRDataType(KDCConstants.MSRDataType type){
    	// The ordinal is sent, so the order of the MSRDataType constants must match the reader's
    	// numbering.
    	KDCCommand command = new KDCCommand("GnMDS", type.ordinal()).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }

    /**
     * Gets KDC card data encryption setting
     * @return encryption type value
     * @see KDCConstants.MSRDataEncryption
     */
    public KDCConstants.MSRDataEncryption GetMSRDataEncryption(){
    	KDCCommandResult result = execCommand(new KDCCommand("GnMEG"));
    	return KDCConstants.MSRDataEncryption.GetMSRDataEncryption(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * Sets KDC card data encryption setting
     * @param type encryption type
     * @return true if successful, otherwise false
     * @see KDCConstants.MSRDataEncryption
     */
    public boolean SetMSRDataEncryption(KDCConstants.MSRDataEncryption type){
    	// The ordinal is sent, so the order of the MSRDataEncryption constants must match the
    	// reader's numbering.
    	KDCCommand command = new KDCCommand("GnMES", type.ordinal()).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }

    /**
     * Gets KDC MSR track separator
     * @return the KDC Card track separator value
     * @see KDCConstants.MSRTrackSeparator
     */
    public KDCConstants.MSRTrackSeparator GetMSRTrackSeparator(){
    	KDCCommandResult result = execCommand(new KDCCommand("GnMSG"));
    	return KDCConstants.MSRTrackSeparator.GetMSRTrackSeparator(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * Sets KDC MSR track separator
     * @param separator the track separator to be set
     * @return true if successful, otherwise false
     * @see KDCConstants.MSRTrackSeparator
     */
    public boolean SetMSRTrackSeparator(KDCConstants.MSRTrackSeparator separator){
    	// The ordinal is sent, so the order of the MSRTrackSeparator constants must match the
    	// reader's numbering.
    	KDCCommand command = new KDCCommand("GnMSS", separator.ordinal()).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }

    /**
     * Gets KDC MSR track selection
     * @return KDC MSR track selection value
     * @see KDCMSRTrack
     */
    public KDCMSRTrack GetMSRTrackSelection(){
    	KDCCommandResult result = execCommand(new KDCCommand("GnMTG"));
    	return new KDCMSRTrack(result.getRawResult());
    }

    /**
     * Sets KDC MSR track selection
     * @param tracks KDC MSR track selection
     * @return true if successful, otherwise false
     * @see KDCMSRTrack
     */
    public boolean SetMSRTrackSelection(KDCMSRTrack tracks){
    	// The track selection is sent as the hex string of GetTracks().
    	KDCCommand command = new KDCCommand("GnMTS", KDCConverter.ToHexString(tracks.GetTracks())).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }
    
    /**
     * Finishes the KDC connection synchronization
     * @return true if successful, otherwise false
     */
    public boolean FinishSynchronization(){
    	// Closes the session that StartSynchronization opens with GS1.
    	KDCCommandResult result = execCommand(new KDCCommand("GS0"));
    	return result.getStatus();
    }

    /**
     * Starts a synchronization session with the KDC
     * @return true if successful, otherwise false
     */
    public boolean StartSynchronization(){
    	KDCCommandResult result = execCommand(new KDCCommand("GS1"));
    	return result.getStatus();
    }
    
    /**
     * Sets KDC data terminator
     * @param terminator the terminator to be set
     * @return true if successful, otherwise false
     * @see KDCConstants.DataTerminator
     * */
    public boolean SetDataTerminator(KDCConstants.DataTerminator terminator){
    	// The ordinal is sent, but GetDataTerminator parses the string result, so both directions
    	// must agree on the same numbering.
    	KDCCommand command = new KDCCommand("GTS", terminator.ordinal()).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }
    
    /**
     * Gets the KDC data terminator
     * @return KDC data terminator
     * @see KDCConstants.DataTerminator
     */
    public KDCConstants.DataTerminator GetDataTerminator(){
    	KDCCommandResult result = execCommand(new KDCCommand("GTG"));
    	// Parsed from the string result, unlike the other getters, which convert raw bytes.
    	return KDCConstants.DataTerminator.GetDataTerminator(result.getResult());
    }
    
    
    /**
     * Gets the KDC auto trigger reread delay
     * @return the KDC auto trigger delay value
     * */
    public KDCConstants.RereadDelay GetAutoTriggerRereadDelay(){
    	KDCCommandResult result = execCommand(new KDCCommand("GtGD"));
    	return KDCConstants.RereadDelay.GetRereadDelay(KDCConverter.ToInt32(result.getRawResult()));
    }
    
    /**
     * Sets the KDC auto trigger reread delay
     * @param delay KDC auto trigger reread/rescan delay
     * @return true if successful, otherwise false
     * @see KDCConstants.RereadDelay
     * */
    public boolean SetAutoTriggerRereadDelay(KDCConstants.RereadDelay delay){
    	// The ordinal is sent, so the order of the RereadDelay constants must match the reader's
    	// numbering.
    	KDCCommand command = new KDCCommand("GtSD", delay.ordinal()).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }
    
    /**
     * Checks if KDC reader auto trigger is enabled
     * @return KDC auto trigger mode
     * */
    public int IsAutoTriggerEnabled(){
    	KDCCommandResult result = execCommand(new KDCCommand("GtGM"));
    	// A raw result that is not exactly 4 bytes returns -1, so callers must treat -1 as an
    	// unknown mode rather than as a boolean.
    	if(result.getRawResult().length != 4) return -1;
    	return KDCConverter.ToInt(result.getRawResult());
    }
    
    /**
     * Enables the KDC auto trigger mode
     * @param autoTriggerON true to have the KDC auto trigger mode enabled, otherwise disabled
     * @return true if successful, otherwise false
     * */
    public boolean EnableAutoTrigger(boolean autoTriggerON){
    	KDCCommandResult result = execCommand(new KDCCommand("GtSM", autoTriggerON));
    	return result.getStatus();
    }

    /**
     * Sets KDC menu password
     * @param password the KDC menu password to be set
     * @return true if successful, otherwise false
     */
    @SuppressLint("DefaultLocale")
    public boolean SetMenuPassword(String password){
    	// Null or "0" clears the password with GW0, and no other input reaches that command.
    	if(password == null || password.equals("0")){
    		KDCCommandResult result = execCommand(new KDCCommand("GW0"));
    		return result.getStatus();
    	}
    	else if(password.length() == 5){
    		// Uppercasing uses the default locale, hence the lint suppression. "ab12c" becomes
    		// "AB12C" before validation and sending.
    		password = password.toUpperCase();
    		for(int i=0; i<5; i++){
    			// Each of the five characters must have a PasswordValue entry. One unknown
    			// character rejects the whole password before any command is sent.
    			if(KDCConstantsPrivate.KDC.PasswordValue.GetPasswordValue(password.charAt(i)) == null){
    				return false;
    			}
    		}
    		KDCCommand command = new KDCCommand("GW1", password).setTerminator("#");
    		KDCCommandResult result = execCommand(command);
    		return result.getStatus();
    	}

    	return false;
    }

    /**
     * Enables KDC auto menu exit
     * @param autoExitMenuON true to enable KDC auto menu exit
     * @return true if successful, otherwise false
     */
    public boolean EnableAutoMenuExit(boolean autoExitMenuON){
    	KDCCommandResult result = execCommand(new KDCCommand("GX", autoExitMenuON));
    	return result.getStatus();
    }
    
    /**
     * Checks if KDC auto menu exit is enabled
     * @return true if KDC auto menu exit is enabled
     */
    public boolean IsAutoMenuExitEnabled(){
    	KDCCommandResult result = execCommand(new KDCCommand("GX2"));
    	return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Sets KDC display format
     * @param displayFormat the display format to be set
     * @return true if successful, otherwise false
     * @see KDCConstants.DisplayFormat
     * */
    public boolean SetDisplayFormat(KDCConstants.DisplayFormat displayFormat){
    	// Sends GetValue() rather than the ordinal, unlike most setters here.
    	KDCCommand command = new KDCCommand("GY", displayFormat.GetValue()).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }
    
    /**
     * Gets the KDC display format
     * @return the KDC display format value
     * @see KDCConstants.DisplayFormat
     * */
    public KDCConstants.DisplayFormat GetDisplayFormat(){
    	KDCCommandResult result = execCommand(new KDCCommand("GYG"));
    	return KDCConstants.DisplayFormat.GetDisplayFormat(KDCConverter.ToInt32(result.getRawResult()));
    }
    
    /**
     * Sets the GPS module power in order to use GPS function
     * @param powerFlag will be set
     * @return true if successful, otherwise false
     */
    public boolean EnableGPSModulePower(boolean powerFlag){
    	KDCCommandResult result = execCommand(new KDCCommand("GG1", powerFlag));
    	return result.getStatus();
    }

    /**
     * Enables GPS bypass data mode
     * @param byPassDataFlag GPS bypass mode will be set
     * @return true if successful, otherwise false
     */
    public boolean EnableGPSBypassDataMode(boolean byPassDataFlag){
    	KDCCommandResult result = execCommand(new KDCCommand("GG2", byPassDataFlag));
    	return result.getStatus();
    }

    /**
     * Resets the GPS module
     * @return true if successful, otherwise false
     */
    public boolean ResetGPSModule(){
    	KDCCommandResult result = execCommand(new KDCCommand("GG3"));
    	return result.getStatus();
    }

    /**
     * Requests whether the GPS module can acquire GPS signal or not
     * @return true if GPS module can acquire GPS location
     */
    public boolean GPSAcquireTest(){
    	KDCCommandResult result = execCommand(new KDCCommand("GG4"));
    	return result.getStatus();
    }

    /**
     * Enables GPS auto power off mode
     * KDC turns off the GPS power automatically if it can't read/acquire GPS location
     * @param autoPowerOffFlag true to set the GPS auto power off mode
     * @return true if successful, otherwise false
     */
    public boolean EnableGPSAutoPowerOff(boolean autoPowerOffFlag){
    	KDCCommandResult result = execCommand(new KDCCommand("GG5", autoPowerOffFlag));
    	return result.getStatus();
    }
    
    /**
     * Gets the KDC GPS Power Mode
     * @return the KDC GPS Power Mode
     * @see KDCConstants.GPSPowerMode
     * */
    public KDCConstants.GPSPowerMode GetGPSPowerMode(){
    	KDCCommandResult result = execCommand(new KDCCommand("GG6G"));
    	return KDCConstants.GPSPowerMode.GetGPSPowerMode(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * Sets the GPS power mode
     * @param mode GPS power mode to be set
     * @return true if successful, otherwise false
     * @see KDCConstants.GPSPowerMode
     */
    public boolean SetGPSPowerMode(KDCConstants.GPSPowerMode mode){
    	// Sends GetValue() rather than the ordinal, and without a "#" terminator.
    	KDCCommandResult result = execCommand(new KDCCommand("GG6S", mode.GetValue()));
    	return result.getStatus();
    }
     
    /**
     * Gets GPS Auto Power Off timeout duration
     * The KDC turns off GPS power automatically when it can't read/acquire GPS location within the timeout duration
     * @return GPS auto power off timeout value
     */
    public int GetGPSAutoPowerOffTimeout(){
    	KDCCommandResult result = execCommand(new KDCCommand("GG7G"));
    	return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * Sets the GPS auto power off timeout duration
     * The KDC turns off the GPS power automatically when it can't read/acquire GPS signal within the time duration
     * @param timeout timeout to be set
     * @return true if successful, otherwise false
     */
    public boolean SetGPSAutoPowerOffTimeout(int timeout){
    	KDCCommand command = new KDCCommand("GG7S", timeout).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }

    /**
     * Gets the auto power off timeout duration
     * @return auto power off timeout value
     */
    public int GetAutoPowerOffTimeout(){
    	// This sends the same GG7G query as GetGPSAutoPowerOffTimeout, so both methods read one
    	// setting.
    	KDCCommandResult result = execCommand(new KDCCommand("GG7G"));
    	return KDCConverter.ToInt32(result.getRawResult());
    }
    
    /**
     * Sets the auto power off timeout
     * @param timeout auto power off timeout to be set
     * @return true if successful, otherwise false
     */
    public boolean SetAutoPowerOffTimeout(int timeout){
    	// This writes the same GG7S setting as SetGPSAutoPowerOffTimeout; changing either changes
    	// both.
    	KDCCommand command = new KDCCommand("GG7S", timeout).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }
    
    /**
     * Sets the NFC data format
     * @param nfcDataFormat The NFC data format to be set
     * @return true if successful, otherwise false
     * @see KDCConstants.NFCDataFormat
     */
    public boolean SetNFCDataFormat(KDCConstants.NFCDataFormat nfcDataFormat){
    	// The ordinal is sent as a decimal string rather than as an int.
    	KDCCommand command = new KDCCommand("GRDS", ""+nfcDataFormat.ordinal()).setTerminator("#");
    	KDCCommandResult result = execCommand(command);
    	return result.getStatus();
    }
    
    /**
     * Gets KDC NFC data format
     * @return The KDC NFC data format value
     * @see KDCConstants.NFCDataFormat
     */
    public KDCConstants.NFCDataFormat GetNFCDataFormat(){
    	KDCCommandResult result = execCommand(new KDCCommand("GRDG"));
    	return KDCConstants.NFCDataFormat.GetNFCDataFormat(KDCConverter.ToInt32(result.getRawResult()));
    }
    
    /**
     * Checks if KDC NFC Power is enabled
     * @return true if KDC NFC Power is enabled
     */
    public boolean IsNFCPowerEnabled(){
    	// Without NFC support this returns false without querying, the same value as power being
    	// off.
    	if(!IsNFCSupported()) return false;
    	KDCCommandResult result = execCommand(new KDCCommand("GRNG"));
    	return KDCConverter.ToBoolean(result.getRawResult());
    }
    
    /**
     * Enables the KDC NFC Power supply.
     * @param enableNFCPower true to enable KDC NFC power supply
     * @return true if the command was successful, otherwise false
     */
    public boolean EnableNFCPower(boolean enableNFCPower){
    	// Without NFC support nothing is sent and false is returned.
    	if(!IsNFCSupported()) return false;
    	KDCCommandResult result = execCommand(new KDCCommand("GRNS", enableNFCPower));
    	return result.getStatus();
    }
    
    /**
     * Checks KDC NFC UID only is enabled.
     * @return true if KDC NFC UID only is enabled
     */
    public boolean IsNFCUIDOnlyEnabled(){
    	KDCCommandResult result = execCommand(new KDCCommand("GRFG"));
    	return KDCConverter.ToBoolean(result.getRawResult());
    }
    
    /**
     * Enables KDC NFC UID only
     * @param enableNFCUIDOnly true when KDC will read UID only from NFC chip
     * @return true if the command was successful, otherwise false
     */
    public boolean EnableNFCUIDOnly(boolean enableNFCUIDOnly){
    	KDCCommandResult result = execCommand(new KDCCommand("GRFS", enableNFCUIDOnly));
    	return result.getStatus();
    }
    
    /**
     * Checks KDC NFC extended format is enabled.
     * @return true if KDC NFC extended format is enabled
     */
    public boolean IsNFCExtendedFormatEnabled(){
    	KDCCommandResult result = execCommand(new KDCCommand("GRfG"));
    	return KDCConverter.ToBoolean(result.getRawResult());
    }
    
    /**
     * Enables KDC NFC extended format
     * @param enableNFCExtendedFormat true to enable KDC NFC extended format
     * @return true if the command was successful, otherwise false
     */
    public boolean EnableNFCExtendedFormat(boolean enableNFCExtendedFormat){
    	KDCCommandResult result = execCommand(new KDCCommand("GRfS", enableNFCExtendedFormat));
    	return result.getStatus();
    }
    
    /**
     * Identifies whether an NFC chip is installed or not
     * @return true if an NFC chip is installed in the KDC
     */
    public boolean IsNFCInstalled(){
    	KDCCommandResult result = execCommand(new KDCCommand("GRQN"));
    	return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Writes NFC data in NDEF format
     * @param nfcNDEFData NFC data to be written to chip
     * @return true if the command was successful, otherwise false
     */
    public boolean WriteNDEFDataToNFCTag(byte[] nfcNDEFData)
    {
        // Rejects null or empty payloads, and readers without NFC support, before the frame is
        // built.
        if (!IsNFCSupported() || nfcNDEFData == null || nfcNDEFData.length < 1) {
            return false;
        }

        // building format
        // NDEF format: [0x03][length][data content][Last terminator byte: 0xFE]
        int nfcDataLength = nfcNDEFData.length + 2 + 1;

        // The frame is the payload plus two header bytes and one trailer. A 4-byte payload gives a
        // 7-byte frame: 03 04 p0 p1 p2 p3 FE.
        byte[] nfcData = new byte[nfcDataLength];
        nfcData[0] = (byte)0x03;
        nfcData[1] = (byte)nfcNDEFData.length;
        nfcData[nfcDataLength - 1] = (byte)0xFE;

        // copy data content
        System.arraycopy(nfcNDEFData, 0, nfcData, 2, nfcNDEFData.length);

        // write NFC data to chip
        execCommand(new KDCCommand("GRW",nfcData.length, nfcData));

        return true;
    }

    /**
     * Writes NFC raw data
     * @param nfcData NFC data to be written to chip
     * @param nfcDataLength length of nfc data
     * @return true if the command was successful, otherwise false
     */
    public boolean WriteBinaryDataToNFCTag(byte[] nfcData, int nfcDataLength)
    {
        // Null data, a length below 1, or no NFC support returns false without sending.
        if (!IsNFCSupported() || nfcData == null || nfcDataLength < 1) {
            return false;
        }
        // write NFC data to chip
        execCommand(new KDCCommand("GRW",nfcDataLength, nfcData));

        return true;
    }

    /**
     * Enable KDC decrypt MSR data ON/OFF
     * @param isEnable true / false
     * @param aesKey AES key, or null to use the key stored in the reader
     * @param keyLength AES key length
     * @return false if MSR is not supported or no AES key or key length is available
     * @see KDCConstants.AESBitLengths
     */
    public boolean EnableDecryptMSRData(boolean isEnable, String aesKey, KDCConstants.AESBitLengths keyLength) {
        // Only IsMSRSupported is checked here, unlike the other MSR methods, so an attached MSRIC
        // module alone does not allow decryption to be enabled. On this early return,
        // isDecryptEnabled and the stored key stay as they were.
        if (!IsMSRSupported()) return false;

        // The flag is set before the key is resolved and is cleared on failure, so a call that
        // returns false leaves decryption disabled. Disabling returns true and keeps the key bytes
        // copied by an earlier call.
        isDecryptEnabled = isEnable;
        if (isDecryptEnabled) {
            // Read the key from the reader when none is given
            if (aesKey == null) {
                // The parameter shadows the field. When no key is passed, both the key and its
                // length are read from the reader, and any keyLength the caller gave is replaced.
                aesKey = GetAESKey();
                keyLength = GetAESKeyLength();
            }

            // A null key from either source fails here, as does a null length, even one the caller
            // passed along with a key. Past this check, the key's getBytes() output in the
            // platform default charset is copied into a zero-filled array of keyLength.GetValue()
            // bytes. With a 16-byte array, a 20-character key keeps its first 16 bytes and a
            // 10-character key gets 6 trailing zero bytes.
            if (aesKey == null || keyLength == null) {
                isDecryptEnabled = false;
                return false;
            }

            // Reallocating new array with the size given by the keyLength enum
            this.aesKey = new byte[keyLength.GetValue()];
            // Fills the byte array with 0.
            Arrays.fill(this.aesKey, (byte)0);

            // copy aes key to the key array
            System.arraycopy(aesKey.getBytes(), 0, this.aesKey, 0, Math.min(aesKey.getBytes().length, this.aesKey.length));
        }

        return true;
    }

    /**
     * Gets the currently saved AES Key
     * @return String: AES 128-256 bit Key
     */
    public String GetAESKey(){
        // Null here means neither MSR support nor an MSRIC module is present. EnableDecryptMSRData
        // treats a null key as failure.
        if (!IsMSRSupported() && !isMSRICAttached()) {
            return null;
        }

        KDCCommandResult result = execCommand(new KDCCommand("GnMKG"));

        return result.getResult();
    }

    /**
     * Sets the AES Key to be used in Get Encrypted MSR Data function
     * @param aesKey AES Key that will be saved (128-256 bit)
     * @return Success information about the command.
     */
    public boolean SetAESKey(String aesKey){
        // A null key is rejected before sending. The length sent is the key's character count cast
        // to a byte: a 32-character key sends 32 (0x20), then "#", then the key.
        if ((!IsMSRSupported() && !isMSRICAttached()) || aesKey == null) return false;

        // Key length in hex, followed by the key itself
        KDCCommand command = new KDCCommand("GnMKS", KDCConverter.ToHexString((byte)aesKey.length()) + "#" + aesKey).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Gets the currently saved AES Key length
     * @return AESBitLengths: AES 128-256 bit Key length
     * @see KDCConstants.AESBitLengths
     */
    public KDCConstants.AESBitLengths GetAESKeyLength(){
        KDCCommandResult result = execCommand(new KDCCommand("GnMkG"));

        return KDCConstants.AESBitLengths.GetAESBitLengths(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * Sets the AES Key length to be used in Get Encrypted MSR Data function
     * @param keyLength the AES Key will be save (128-256 bit)
     * @return Success information about the command.
     * @see KDCConstants.AESBitLengths
     */
    public boolean SetAESKeyLength(KDCConstants.AESBitLengths keyLength){
        if (!IsMSRSupported() && !isMSRICAttached()) return false;

        // The ordinal is sent, so the order of the AESBitLengths constants must match the reader's
        // numbering.
        KDCCommand command = new KDCCommand("GnMkS", keyLength.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Gets the KDCMSRPartialData option
     * @return KDCPartialDataOptions: the MSR partial data option
     */
    public KDCPartialDataOptions GetMSRPartialDataOption(){
        if (!IsMSRSupported() && !isMSRICAttached()) return null;

        // Returns null without querying when neither MSR support nor an MSRIC module is present.
        // Otherwise, three separate queries build the option.
        return new KDCPartialDataOptions(GetPartialDataMSRStartPosition(), GetPartialDataMSRLength(), GetPartialDataMSRAction());
    }

    /**
     * Sets the KDCMSRPartialData option
     * @param kdcPartialDataOption the MSR partial data option
     */
    public void SetMSRPartialDataOption(KDCPartialDataOptions kdcPartialDataOption){
        if (!IsMSRSupported() && !isMSRICAttached()) return;

        // The order and behaviour match SetBarcodePartialDataOption, except that nothing is sent
        // when neither MSR support nor an MSRIC module is present.
        SetPartialDataMSRStartPosition(kdcPartialDataOption.GetStartingPosition());
        SetPartialDataMSRLength(kdcPartialDataOption.GetLength());
        SetPartialDataMSRAction(kdcPartialDataOption.GetDataAction());
    }

    /**
     * Gets the KDC MSR partial data start position value.<p>
     * @return the KDC MSR partial data start position value.
     */
    public int GetPartialDataMSRStartPosition(){
        // -1 is returned without querying when neither MSR support nor an MSRIC module is present.
        if (!IsMSRSupported() && !isMSRICAttached()) return -1;

        KDCCommandResult result = execCommand(new KDCCommand("GnMPOG"));

        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * Sets the KDC MSR partial data start position value.<p>
     * @param position  the starting position of the partial data.
     * @return Success information about the command.
     */
    public boolean SetPartialDataMSRStartPosition(int position) {
        if (!IsMSRSupported() && !isMSRICAttached()) return false;

        KDCCommand command = new KDCCommand("GnMPOS", position).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Gets the KDC MSR partial data action value.
     * @return the KDC MSR partial data action value.
     */
    public KDCConstants.PartialDataAction GetPartialDataMSRAction(){
        // This getter, like GetMSRDataType, GetMSRCardType, GetAESKeyLength and
        // IsMSRSentinelEnabled, sends its query without the MSR guard.
        KDCCommandResult result = execCommand(new KDCCommand("GnMPTG"));

        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * Sets the KDC MSR partial data action value.
     * @param msrPartialDataAction MSR partial data action to be set.
     * @return Success information about the command.
     */
    public boolean SetPartialDataMSRAction(KDCConstants.PartialDataAction msrPartialDataAction){
        if (!IsMSRSupported() && !isMSRICAttached()) return false;

        KDCCommand command = new KDCCommand("GnMPTS", msrPartialDataAction.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Gets the KDC MSR partial data data length value.
     * @return the KDC MSR partial data data  length value.
     */
    public int GetPartialDataMSRLength(){
        if (!IsMSRSupported() && !isMSRICAttached()) return -1;

        KDCCommandResult result = execCommand(new KDCCommand("GnMPLG"));

        return KDCConverter.ToInt32(result.getRawResult());
    }

    /**
     * Sets the KDC MSR partial data data length value.
     * @param msrPartialDataLength MSR partial data data length to be set (int).
     * @return Success information about the command.
     */
    public boolean SetPartialDataMSRLength(int msrPartialDataLength){
        if (!IsMSRSupported() && !isMSRICAttached()) return false;

        // The length is sent as a hex string, while SetPartialDataLength sends a plain int for the
        // barcode equivalent.
        KDCCommand command = new KDCCommand("GnMPLS", KDCConverter.ToHexString(msrPartialDataLength)).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Gets the KDC MSR Card Type.
     * @return MSR card type enum value.
     */
    public KDCConstants.MSRCardType GetMSRCardType(){
        KDCCommandResult result = execCommand(new KDCCommand("GnMYG"));

        return KDCConstants.MSRCardType.GetMSRCardType(KDCConverter.ToInt32(result.getRawResult()));
    }

    /**
     * Sets the KDC MSR Card Type.
     * @param msrCardType MSR card type to be set.
     * @return Success information about the command.
     */
    public boolean SetMSRCardType(KDCConstants.MSRCardType msrCardType){
        if (!IsMSRSupported() && !isMSRICAttached()) return false;

        // The ordinal is sent as a decimal string rather than as an int, as in SetNFCDataFormat.
        KDCCommand command = new KDCCommand("GnMYS", ""+msrCardType.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Gets if KDC MSR Sentinel feature is enabled or disabled
     * @return true if enabled
     */
    public boolean IsMSRSentinelEnabled(){
        KDCCommandResult result = execCommand(new KDCCommand("GnMIG"));

        return KDCConverter.ToBoolean(result.getRawResult());
    }

    /**
     * Enable or Disable KDC MSR Sentinel feature
     * @param isEnable to enable MSR sentinel
     * @return Success information about the command.
     */
    public boolean EnableMSRSentinel(boolean isEnable){
        KDCCommand command = new KDCCommand("GnMIS", isEnable).setTerminator("#");
        KDCCommandResult result = execCommand(command);

        return result.getStatus();
    }

    /**
     * Checks whether the KDC MSRIC (detachable MSR/ICC) module is attached
     * @return true if the MSRIC module is attached
     */
    public boolean IsMSRICModuleAttached(){
        // Returns false without sending when MSRIC is not supported. Otherwise the command status
        // is the answer, not a converted raw result.
        if (!IsMSRICSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GnIQ"));

        return result.getStatus();
    }

    /**
     * Send MSRIC (detachable MSR/ICC) data
     * @param message: A hexadecimal, even length string, not larger than 257 bytes (514 chars).
     * @return the MSRIC response, or null on failure
     */
    public String SendMSRICData(String message){
        // Must be hexadecimal, even length, not larger than 257 bytes (514 chars).
        if (!isMSRICAttached() || message == null || message.isEmpty() || message.length() % 2 != 0 || message.length() > 514 || !message.matches("[0-9a-fA-F]+")) {
            // Nothing is sent for null, empty, odd-length, non-hex or over-514-character input, or
            // when no MSRIC module is attached.
            return null;
        }

        // The length field is the byte count as four uppercase hex digits. "A1B2" gives "0002",
        // and the 514-character limit gives 257, "0101". The mask never alters a value that small.
        // Locale.US keeps the formatting independent of the device locale.
        String lengthHex = String.format(Locale.US, "%04X", (message.length() / 2) & 0xFFFF);
        // The parameter takes the form "length;hexdata", for example "0002;A1B2", and goes out
        // with a "#" terminator.
        String param = String.format(Locale.US, "%s;%s", lengthHex, message);

        // Send a command; if successful, return its result, otherwise null.
        KDCCommandResult result = execCommand(new KDCCommand("GnIA", param).setTerminator("#").setWaitTime(10 * 1000));
        // This is the only command here with an explicit wait (10 * 1000). A failed status yields
        // null, the same as rejected input, so callers cannot tell the two apart.
        String ret = null;
        if (result.getStatus()){
            ret = result.getResult();
        }

        return ret;
    }
}
