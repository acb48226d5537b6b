package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.SoundPool;
import java.util.ArrayList;
import java.util.Set;
import pelvatia.kdc.sdk.KDCConstants.ChargingThreshold;
import pelvatia.kdc.sdk.KDCConstants.DataDelimiter;
import pelvatia.kdc.sdk.KDCConstants.HibernationTimeout;
import pelvatia.kdc.sdk.KDCConstants.KDCConnectionMode;
import pelvatia.kdc.sdk.KDCConstants.ReadingBeep;
import pelvatia.kdc.sdk.KDCConstants.RecordDelimiter;
import pelvatia.kdc.sdk.KDCConstants.UHFPowerTime;
import pelvatia.kdc.sdk.KDCConstants.USBMode;
import pelvatia.kdc.sdk.KDCConstants.WiFiProtocol;

/**
 * Reader facade for one KDC device. It turns typed settings into KDC command strings, caches
 * device info for capability checks, and holds the local barcode sync options and reading-beep
 * settings.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
	private KDCConnection connection;
	private KDCDeviceInfo kdcDeviceInfo;
	private SoundPool soundPool;
	private int soundId;
	/**
	 * Starts as NONE. GenerateReadingBeep keeps it non-null.
	 */
	private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
	/**
	 * Default tone type, kept until SetReadingBeepToneType replaces it.
	 */
	private int toneType = 92;
	/**
	 * Created at construction so the option setters never meet a null object.
	 */
	private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();

	/**
	 * Get a list of (previously paired) available KDC devices. The pairing step is handled by the operating system
	 * @return List of available Bluetooth devices
	 */
	public static ArrayList<BluetoothDevice> GetAvailableDeviceList() {
		// Only bonded devices are listed and no discovery is started. The result is an empty list,
		// never null, when there is no Bluetooth adapter or no matching device.
		ArrayList<BluetoothDevice> availableDeviceList = new ArrayList<BluetoothDevice>();
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter != null) {
			Set<BluetoothDevice> allDevices = btAdapter.getBondedDevices();
			for (BluetoothDevice device: allDevices) {
				if (device != null) {
					// Devices whose name is null are skipped because the prefix test needs a name.
					if (device.getName() != null) {
						// The prefix test is case-sensitive, so only names starting exactly with
						// "KDC" or "SKX" are kept.
						if (device.getName().startsWith("KDC") || device.getName().startsWith("SKX")) {
							availableDeviceList.add(device);
						}
					}
				}
			}
		}
		return availableDeviceList;
	}
	/**
	 * Converts DataDelimiter. Compatible OS
	 * Returns:
	 * DataDelimiter.TAB    : 0x09 - Tab
	 * DataDelimiter.SPACE  : 0x20 - Space
	 * DataDelimiter.COMMA  : 0x2C - Comma
	 * DataDelimiter.SEMICOLON : 0x3B - Semicolon
	 * @param barcodeDataDelimiter BarcodeDataDelimiter value
	 * @return dataDelimiter BarcodeDataDelimiter
	 */
	public static String GetDataDelimiterString(DataDelimiter barcodeDataDelimiter) {
		// null, or a constant not listed here, yields "" and never null. The output is the same as
		// GetDataDelimiter.
		if (barcodeDataDelimiter != null) {
			switch (barcodeDataDelimiter) {
				case TAB: return "\t";
				case SPACE: return " ";
				case COMMA: return ",";
				case SEMICOLON: return ";";
			}
		}
		return "";
	}

	/**
	 * Converts DataDelimiter. Compatible OS
	 * Returns:
	 * DataDelimiter.TAB    : '0x09' - Tab
	 * DataDelimiter.SPACE  : '0x20' - Space
	 * DataDelimiter.COMMA  : '0x2C' - Comma
	 * DataDelimiter.SEMICOLON : '0x3B' - Semicolon
	 * @param barcodeDataDelimiter BarcodeDataDelimiter value
	 * @return dataDelimiter BarcodeDataDelimiter
	 */
	public static String GetDataDelimiter(DataDelimiter barcodeDataDelimiter) {
		// Same mapping as GetDataDelimiterString.
		if (barcodeDataDelimiter != null) {
			switch (barcodeDataDelimiter) {
				case TAB: return "\t";
				case SPACE: return " ";
				case COMMA: return ",";
				case SEMICOLON: return ";";
			}
		}
		return "";
	}

	/**
	 * Converts BarcodeRecordDelimiter
	 * Returns:
	 * RecordDelimiter.LF   : 0x0A - Line Feed
	 * RecordDelimiter.CR   : 0x0D - Carriage Return
	 * RecordDelimiter.CRnLF: 0x0D,0x0A - Carriage Return and Line Feed
	 * RecordDelimiter.TAB  : 0x09 - Tab
	 * @param barcodeRecordDelimiter BarcodeRecordDelimiter value
	 * @return BarcodeRecordDelimiter
	 */
	public static String GetRecordDelimiterString(RecordDelimiter barcodeRecordDelimiter) {
		// CRnLF is the only two-character delimiter. null yields "".
		if (barcodeRecordDelimiter != null) {
			switch (barcodeRecordDelimiter) {
				case LF: return "\n";
				case CR: return "\r";
				case CRnLF: return "\r\n";
				case TAB: return "\t";
			}
		}
		return "";
	}

	/**
	 * Converts BarcodeRecordDelimiter. Compatible OS
	 * Returns:
	 * RecordDelimiter.LF   : '0x0A' - Line Feed
	 * RecordDelimiter.CR   : '0x0D' - Carriage Return
	 * RecordDelimiter.CRnLF: '0x0D','0x0A' - Carriage Return and Line Feed
	 * RecordDelimiter.TAB  : '0x09' - Tab
	 * @param barcodeRecordDelimiter BarcodeRecordDelimiter value
	 * @return recordDelimiter BarcodeRecordDelimiter
	 */
	public static String GetRecordDelimiter(RecordDelimiter barcodeRecordDelimiter) {
		// Same mapping as GetRecordDelimiterString.
		if (barcodeRecordDelimiter != null) {
			switch (barcodeRecordDelimiter) {
				case LF: return "\n";
				case CR: return "\r";
				case CRnLF: return "\r\n";
				case TAB: return "\t";
			}
		}
		return "";
	}

	@SuppressWarnings("WeakerAccess")
	void enableSecureSocket(boolean isEnable){
		// Without a connection the flag is dropped rather than stored, so it only takes effect
		// once a connection exists.
		if(connection!=null){
			connection.enableSecureSocket(isEnable);
		}
	}

	/**
	 * Enable the Label Type attachment to each barcode scanned
	 * @param isEnable Enable/Disable the option
	 */
	public void EnableAttachType(boolean isEnable) {
		// Only the local options object changes; nothing is sent to the device here. The other
		// Enable and Set option methods below behave the same way.
		this.kdcSyncOptions.attachType = isEnable;
	}

	/**
	 * Enable the serial number attachment to each barcode scanned
	 * @param isEnable Enable/Disable the option
	 */
	public void EnableAttachSerialNumber(boolean isEnable) {
		this.kdcSyncOptions.attachSerialNumber = isEnable;
	}

	/**
	 * Enable the timestamp attachment to each barcode scanned
	 * @param isEnable Enable/Disable the option
	 */
	public void EnableAttachTimestamp(boolean isEnable) {
		this.kdcSyncOptions.attachTimestamp = isEnable;
	}

	/**
	 * Enable the location data attachment to each barcode scanned
	 * @param isEnable Enable/Disable the option
	 */
	public void EnableAttachLocation(boolean isEnable) {
		this.kdcSyncOptions.attachLocation = isEnable;
	}

	/**
	 * Enable the quantity attachment to each barcode scanned
	 * @param isEnable Enable/Disable the option
	 */
	public void EnableAttachAppQuantity(boolean isEnable) {
		this.kdcSyncOptions.attachAppQuantity = isEnable;
	}

	/**
	 * Set delimiter character for separating components within a single barcode record.
	 * Note: If all of the optional data attachment options (Serial Number, Timestamp, Quantity, etc.) are
	 * disabled, there is no need to specify a delimiter character.
	 * @param dataDelimiter Delimiter between barcode component
	 */
	public void SetDataDelimiter(DataDelimiter dataDelimiter) {
		this.kdcSyncOptions.dataDelimiter = dataDelimiter;
	}

	/**
	 * Set delimiter character(s) for separating barcode records from each other, if multiple records
	 * are sent in a string.
	 * @param recordDelimiter end of the record
	 */
	public void SetRecordDelimiter(RecordDelimiter recordDelimiter) {
		this.kdcSyncOptions.recordDelimiter = recordDelimiter;
	}

	/**
	 * Returns device information that was gathered in the initialization steps.
	 * Returns NULL if device information is not available
	 * @return DeviceInfo to the specified connecting device
	 */
	public KDCDeviceInfo GetKDCDeviceInfo() {
		return kdcDeviceInfo;
	}

	/**
	 * KDCDeviceInfo.kdcModelName
	 * @return KDC model name
	 */
	public String GetKDCModelName() {
		return kdcDeviceInfo != null ? kdcDeviceInfo.GetModelName() : "";
	}

	/**
	 * KDCDeviceInfo.kdcSerialNumberReported
	 * This method refreshes the cached serial number from the device before returning it.
	 * Please consider whether to call this method in main thread or not.
	 * @return serial number
	 */
	public String GetKDCSerialNumber() {
		if (kdcDeviceInfo != null) {
			// Without cached device info the device is not queried at all, and "" is returned.
			kdcDeviceInfo.setSerialNumber(getSerialNumber());
		}

		return kdcDeviceInfo != null ? kdcDeviceInfo.GetSerialNumber() : "";
	}

	/**
	 * Firmware Main Version from memory
	 * @return KDC firmware main version
	 */
	public String GetKDCFirmwareVersion() {
		return GetKDCFirmwareVersion(false);
	}

	/**
	 * Firmware Main Version from memory or from peer
	 * @param isFromPeer Read data from peer
	 * @return KDC firmware main version
	 */
	public String GetKDCFirmwareVersion(boolean isFromPeer) {
		String firmwareVersion;

		// Reading from the peer updates the cached version only for a non-null reply. A null reply
		// leaves the cache as it was and returns "".
		if (isFromPeer) {
			firmwareVersion = getFirmwareVersion();

			if (kdcDeviceInfo != null && firmwareVersion != null) {
				kdcDeviceInfo.setFirmwareVersion(firmwareVersion);
			}

			if (firmwareVersion == null) {
				firmwareVersion = "";
			}
		}
		else {
			firmwareVersion = kdcDeviceInfo != null ? kdcDeviceInfo.GetFirmwareVersion() : "";
		}

		return firmwareVersion;
	}

	/**
	 * Firmware Build Version
	 * @return KDC firmware build version
	 */
	public String GetKDCFirmwareBuild() {
		// The reply text is returned as is. Cached device info is neither consulted nor updated.
		KDCCommandResult result = execCommand(new KDCCommand("Iv"));
		return result.getResult();
	}

	/**
	 * KDCDeviceInfo.btDevice
	 * @return Bluetooth device
	 */
	public BluetoothDevice GetBluetoothDevice() {
		KDCDevice<?> kdcDevice = getCurrentDevice();
		// Returns null when there is no current device, or when its underlying device is not a
		// BluetoothDevice. Unlike GetConnectedDeviceEx, this does not check IsConnected.
		return kdcDevice != null ? (kdcDevice.GetDevice() instanceof BluetoothDevice ? (BluetoothDevice) kdcDevice.GetDevice() : null) : null;
	}

	/**
	 * KDCDeviceInfo.kdcBluetoothName
	 * @return Full name of the Bluetooth device
	 */
	public String GetBluetoothName() {
		return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
	}

	/**
	 * KDCDeviceInfo.kdcMAC
	 * @return MAC of the Bluetooth device
	 */
	public String GetBluetoothAddress() {
		return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothAddress() : "";
	}

	/**
	 * Device currently connected to
	 * @return Bluetooth device
	 */
	public BluetoothDevice GetConnectedDevice() {
		KDCDevice<?> kdcDevice = getCurrentDevice();
		// Same result as GetBluetoothDevice, and it does not check IsConnected either.
		return kdcDevice != null ? (kdcDevice.GetDevice() instanceof BluetoothDevice ? (BluetoothDevice) kdcDevice.GetDevice() : null) : null;
	}

	/**
	 * Device currently connected to
	 * @return KDC device, or null if not connected
	 */
	public KDCDevice<?> GetConnectedDeviceEx() {
		// Returns null when not connected, even if a current device is set.
		return IsConnected() ? getCurrentDevice() : null;
	}

	/**
	 * Current device, whether connected or not
	 * @return KDC device
	 */
	public KDCDevice<?> GetCurrentDeviceEx() {
		return getCurrentDevice();
	}

	/**
	 * Check KDC device connected name
	 * @return Name of Bluetooth device currently connected
	 */
	public String GetConnectedDeviceName() {
		return kdcDeviceInfo != null ? kdcDeviceInfo.GetBluetoothName() : "";
	}

	/**
	 * Get a flag indicating whether the MSR (Magnetic Stripe Reader) is supported by the connected device
	 * @return true if MSR is supported, false otherwise
	 */
	public boolean IsMSRSupported() {
		// Every capability check returns false while no device info is cached. A false result can
		// therefore mean unknown as well as unsupported.
		return kdcDeviceInfo != null && kdcDeviceInfo.IsMSR();
	}

	/**
	 * Get a flag indicating whether the GPS (Global Positioning System) is supported by the connected device
	 * @return true if GPS is supported, false otherwise
	 */
	public boolean IsGPSSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsGPS();
	}

	/**
	 * Get a flag indicating whether the UHF is supported by the connected device
	 * @return true if UHF is supported, false otherwise
	 */
	public boolean IsUHFSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsUHF();
	}

	/**
	 * Check the connected KDC supports NFC
	 * @return true if supports NFC otherwise false
	 */
	public boolean IsNFCSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsNFC();
	}

	/**
	 * Check the connected KDC supports Vibrator
	 * @return true if supports Vibrator otherwise false
	 */
	public boolean IsVibratorSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsVib();
	}

	/**
	 * Check the connected KDC supports Flash
	 * @return true if supports Flash otherwise false
	 */
	public boolean IsFlashSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsFlash();
	}

	/**
	 * Check the connected KDC supports Keypad
	 * @return true if supports Keypad otherwise false
	 */
	public boolean IsKeyPadSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsKeypad();
	}

	/**
	 * Check the connected KDC supports Barcode
	 * @return true if supports Barcode otherwise false
	 */
	public boolean IsBarcodeSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsBarcode();
	}

	/**
	 * Check the connected KDC supports Built-in WIFI
	 * @return true if supports Built-in WIFI otherwise false
	 */
	public boolean IsWiFiSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsWiFi();
	}

	/**
	 * Check the connected KDC supports POS
	 * @return true if supports POS otherwise false
	 */
	public boolean IsPOSSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsPOS();
	}

	/**
	 * Check the connected KDC supports Passport reader
	 * @return true if supports Passport reader otherwise false
	 */
	public boolean IsPassportReaderSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsPassportReader();
	}

	/**
	 * Check the connected KDC supports Fingerprint reader
	 * @return true if supports Fingerprint reader otherwise false
	 */
	public boolean IsFingerPrintSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsFingerPrint();
	}

	/**
	 * Check the connected KDC supports Bluetooth
	 * @return true if supports Bluetooth otherwise false
	 */
	public boolean IsBluetoothSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsBluetooth();
	}

	/**
	 * Check the connected KDC supports MSR IC reader
	 * @return true if supports MSR IC reader otherwise false
	 */
	public boolean IsMSRICSupported() {
		return kdcDeviceInfo != null && kdcDeviceInfo.IsMSRIC();
	}

	/**
	 * Attached state is separate from the IsUHFSupported capability. It gates only the UHF power
	 * commands.
	 */
	private boolean isUHFAttached() {
		return kdcDeviceInfo != null && kdcDeviceInfo.isUHFAttached();
	}
	private boolean isMSRICAttached() {
		return kdcDeviceInfo != null && kdcDeviceInfo.isMSRICAttached();
	}

	/**
	 * Check whether WIFI module installed or not.
	 *
	 * @return It returns true if WIFI module is installed, false otherwise.
	 */
	public boolean IsWiFiInstalled() {
		boolean bRet = false;
		// The device is queried only when the cached info reports Wi-Fi support; otherwise false
		// is returned without sending a command. Most other Wi-Fi methods send their command
		// regardless.
		if (IsWiFiSupported()) {
			KDCCommandResult retResult = execCommand(new KDCCommand("GwQ"));
			bRet = KDCConverter.ToBoolean(retResult.getRawResult());
		}
		return bRet;
	}

	/**
	 * Enable or disable the WIFI power control
	 *
	 * @param isEnabled Set true, to enable  the WIFI power control.
	 * @return It returns true, if successfully set the current settings. false otherwise.
	 */
	public boolean EnableWiFiPower(boolean isEnabled) {
		boolean bRet = false;
		// Like IsWiFiInstalled, this returns false without sending when Wi-Fi is not supported.
		if (IsWiFiSupported()) {
			KDCCommandResult retResult = execCommand(new KDCCommand("GwPS", isEnabled));
			bRet = retResult.getStatus();
		}
		return bRet;
	}

	/**
	 * Get the current setting about WIFI Power Control.
	 *
	 * @return It returns true if WIFI power control is enabled by the previous setting. false otherwise.
	 */
	public boolean IsWiFiPowerEnabled() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwPG"));
		return KDCConverter.ToBoolean(retResult.getRawResult());
	}

	/**
	 * Set the WIFI Auto-Connection feature ON/OFF.
	 *
	 * @param isEnabled Set true, to enable  the WIFI automatic connection feature.
	 * @return It returns true, if successfully set the current settings. false otherwise.
	 */
	public boolean EnableWiFiAutoConnect(boolean isEnabled) {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwCS", isEnabled));
		return retResult.getStatus();
	}

	/**
	 * Get the current setting about WIFI Automatic connection feature.
	 *
	 * @return It returns true, if WIFI Automatic connection feature is enabled, false otherwise.
	 */
	public boolean IsWiFiAutoConnectEnabled() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwCG"));
		return KDCConverter.ToBoolean(retResult.getRawResult());
	}

	/**
	 * Set WIFI Data Sharing server's IP address.
	 *
	 * @param ipAddress Data Sharing server's IP address; null is sent as "0.0.0.0".
	 * @return It returns true, if successfully set the current setting, false otherwise.
	 */
	public boolean SetWiFiServerIPAddress(String ipAddress) {
		if (ipAddress == null) {
			ipAddress = "0.0.0.0";
		}

		// In this class string values end with "\r", numeric values end with "#", and boolean
		// commands set no terminator.
		KDCCommand command = new KDCCommand("GwSIS", ipAddress).setTerminator("\r");
		KDCCommandResult retResult = execCommand(command);
		return retResult.getStatus();
	}

	/**
	 * Get IP address about Data Sharing Server.
	 *
	 * @return Data Sharing server's IP address.
	 */
	public String GetWiFiServerIPAddress() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwSIG"));
		return retResult.getResult();
	}

	/**
	 * Set the Domain URL address about Data Sharing Server.
	 *
	 * @param url Data Sharing Server's domain URL address.
	 * @return It returns true, if successfully set the current setting, false otherwise.
	 */
	public boolean SetWiFiServerURLAddress(String url) {
		// null is sent as an empty value rather than rejected.
		if (url == null) {
			url = "";
		}

		KDCCommand command = new KDCCommand("GwSUS", url).setTerminator("\r");
		KDCCommandResult retResult = execCommand(command);
		return retResult.getStatus();
	}

	/**
	 * Get the Domain URL address about Data Sharing Server
	 *
	 * @return Data Sharing Server's domain URL address
	 */
	public String GetWiFiServerURLAddress() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwSUG"));
		return retResult.getResult();
	}

	/**
	 * Set Data Sharing server's IP port number.
	 *
	 * @param portNumber Data Sharing server's port number.
	 * @return It returns true, if successfully set the current setting, false otherwise.
	 */
	public boolean SetWiFiServerPortNumber(int portNumber) {
		// The port is sent unchecked, so any int, including a negative one, reaches the device.
		KDCCommand command = new KDCCommand("GwSNS", portNumber).setTerminator("#");
		KDCCommandResult retResult = execCommand(command);
		return retResult.getStatus();
	}

	/**
	 * Get IP port number about Data Sharing Server.
	 *
	 * @return Data Sharing Server's port number.
	 */
	public int GetWiFiServerPortNumber() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwSNG"));
		return KDCConverter.ToInt32(retResult.getRawResult());
	}

	/**
	 * Set Data Sharing Server Protocol.
	 *
	 * @param wifiProtocol Data Sharing Server's protocol.
	 * @return It returns true, if successfully set the current setting, false otherwise (also when wifiProtocol is null).
	 */
	public boolean SetWiFiProtocol(WiFiProtocol wifiProtocol) {
		boolean bReturn = false;
		if (wifiProtocol != null) {
			// The protocol is sent as its ordinal, so the declaration order of WiFiProtocol is the
			// value the device receives. GetWiFiProtocol decodes by the same ordinal, so
			// reordering the enum changes both directions.
			KDCCommand command = new KDCCommand("GwSLS", wifiProtocol.ordinal()).setTerminator("#");
			KDCCommandResult retResult = execCommand(command);
			bReturn = retResult.getStatus();
		}
		return bReturn;
	}

	/**
	 * Get the Data Sharing protocol currently set.
	 *
	 * @return It returns the Data Sharing Protocol, or UDP if the reply matches none.
	 */
	public WiFiProtocol GetWiFiProtocol() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwSLG"));
		// UDP is the fallback when the reply's number matches no ordinal, which includes an empty
		// or failed reply. The result is therefore never null.
		WiFiProtocol retProtocol = WiFiProtocol.UDP;

		int colorValue = KDCConverter.ToInt32(retResult.getRawResult());
		for (WiFiProtocol protocol: WiFiProtocol.values()) {
			if (colorValue == protocol.ordinal()) {
				retProtocol = protocol;
				break;
			}
		}

		return retProtocol;
	}

	/**
	 * Set whether the Data Sharing protocol is SSL(Secure Socket Layer)/HTTPS or TCP/IP
	 *
	 * @param isEnable true to use SSL/HTTPS.
	 * @return It returns true, if successfully set the current setting, false otherwise.
	 */
	public boolean EnableWiFiSSL(boolean isEnable) {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwSSS", isEnable));
		return retResult.getStatus();
	}

	/**
	 * Get whether the Data Sharing protocol is SSL(Secure Socket Layer)/HTTPS or TCP/IP
	 *
	 * @return If SSL/HTTPS is set, it returns true. It returns false, otherwise.
	 */
	public boolean IsWiFiSSLEnabled() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwSSG"));
		return KDCConverter.ToBoolean(retResult.getRawResult());
	}

	/**
	 * Set the Data Sharing Server page.
	 *
	 * @param serverPage Data Sharing Server page's name
	 * @return It returns true, if successfully set the current setting. It returns false, otherwise.
	 */
	public boolean SetWiFiServerPage(String serverPage) {
		if (serverPage == null) {
			serverPage = "";
		}

		KDCCommand command = new KDCCommand("GwSPS", serverPage).setTerminator("\r");
		KDCCommandResult retResult = execCommand(command);
		return retResult.getStatus();
	}

	/**
	 * Get the Data Sharing Server page.
	 *
	 * @return Data Sharing Server page's name
	 */
	public String GetWiFiServerPage() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwSPG"));
		return retResult.getResult();
	}

	/**
	 * Set the SSL Certificate used to create a secure connection.
	 * @param certificateData SSL Certificate data
	 * @return this method will returns true if it set the SSL certificate. It returns false otherwise.
	 */
	public boolean SetWiFiCertification(byte[] certificateData) {
		boolean bRet = false;

		if (certificateData != null) {
			// The length is passed ahead of the bytes. A null array returns false without sending
			// anything.
			KDCCommandResult retResult = execCommand(new KDCCommand("GwSCS", certificateData.length, certificateData));
			bRet = retResult.getStatus();
		}

		return bRet;
	}

	/**
	 * Get the SSL Certificate used to create a secure connection.
	 *
	 * @return SSL Certificate data
	 */
	public byte[] GetWiFiCertification() {
		byte[] certificate = null;
		KDCCommandResult retResult = execCommand(new KDCCommand("GwSCG"));
		// Only a successful reply with data is trimmed; otherwise null is returned. For example, a
		// 10-byte reply yields an 8-byte certificate copied from offset 2.
		if (retResult.getStatus() && retResult.getRawResult() != null) {
			// the first two bytes of the reply are not part of the certificate
			int dataSize = retResult.getRawResult().length - 2;
			certificate = new byte[dataSize];
			System.arraycopy(retResult.getRawResult(), 2, certificate, 0, dataSize);
		}

		return certificate;
	}

	/**
	 * Set Wi-Fi SSID used when an accessory operates to Access Point(AP) mode.
	 *
	 * @param apSSID Wifi SSID used when an accessory operates to AP mode.
	 * @return returns true if it sets the Wi-Fi SSID. It returns false otherwise.
	 */
	public boolean SetWiFiApSSID(String apSSID) {
		if (apSSID == null) {
			apSSID = "";
		}

		KDCCommand command = new KDCCommand("GwASS", apSSID).setTerminator("\r");
		KDCCommandResult retResult = execCommand(command);
		return retResult.getStatus();
	}

	/**
	 * Get Wi-Fi SSID used when an accessory operates to AP mode.
	 *
	 * @return Wi-Fi SSID used when an accessory operates to AP mode.
	 */
	public String GetWiFiApSSID() {
	   KDCCommandResult retResult = execCommand(new KDCCommand("GwASG"));
		return retResult.getResult();
	}

	/**
	 * Set Wi-Fi passcode used when an accessory operates to AP mode.
	 *
	 * @param apPassCode Wi-Fi passcode used when an accessory operates to AP mode.
	 * @return It returns true if it sets the Wi-Fi passcode. It returns false otherwise.
	 */
	public boolean SetWiFiApPasscode(String apPassCode) {
		if (apPassCode == null) {
			apPassCode = "";
		}

		KDCCommand command = new KDCCommand("GwAPS", apPassCode).setTerminator("\r");
		KDCCommandResult retResult = execCommand(command);
		return retResult.getStatus();
	}

	/**
	 * Get Wi-Fi passcode used when an accessory operates to AP mode.
	 *
	 * @return Wi-Fi passcode used when an accessory operates to AP mode.
	 */
	public String GetWiFiApPasscode() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GwAPG"));
		return retResult.getResult();
	}

	/**
	 * Get KDC's connection mode.
	 *
	 * @return connection mode of current KDC
	 */
	public KDCConnectionMode GetKDCConnectionMode() {
		KDCCommandResult retResult = execCommand (new KDCCommand("GhCG"));
		// The numeric reply is mapped back through KDCConnectionMode.getMode.
		return KDCConnectionMode.getMode(KDCConverter.ToInt32(retResult.getRawResult()));
	}

	/**
	 * Set KDC's connection mode.
	 * It returns true if current connection mode was changed to parameter. It return false otherwise.
	 *
	 * @param commMode connection mode to use
	 * @return true if success to change connection mode
	 */
	public boolean SetKDCConnectionMode(KDCConnectionMode commMode) {
		boolean bRet = false;
		if (commMode != null) {
			// Sent as the mode's own value. A null mode returns false without sending.
			KDCCommand command = new KDCCommand("GhCS", commMode.getValue()).setTerminator("#");
			KDCCommandResult retResult = execCommand(command);
			bRet = retResult.getStatus();
		}
		return bRet;
	}

	/**
	 * Get Charging Status.
	 * It returns true if current charging status was started. It return false otherwise.
	 *
	 * @return true if current KDC is charging
	 */
	public boolean GetChargingStatus() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GhPG"));
		return KDCConverter.ToBoolean(retResult.getRawResult());
	}

	/**
	 * Set Charging Status.
	 * It returns true if current charging status was changed to parameter. It return false otherwise.
	 *
	 * @param isStart true to start charging, false to stop
	 * @return true if success
	 */
	public boolean SetChargingStatus(boolean isStart) {
		KDCCommandResult retResult = execCommand(new KDCCommand("GhPS", isStart));
		return retResult.getStatus();
	}

	/**
	 * Get Charging Threshold.
	 *
	 * @return Charging Threshold
	 */
	public ChargingThreshold GetChargingThreshold() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GhTG"));
		return ChargingThreshold.getThreshold(KDCConverter.ToInt32(retResult.getRawResult()));
	}

	/**
	 * Set Charging Threshold.
	 * It returns true if current charging threshold is changed to parameter. It return false otherwise.
	 *
	 * @param chargingThreshold charging threshold
	 * @return true if success
	 */
	public boolean SetChargingThreshold(ChargingThreshold chargingThreshold) {
		boolean bRet = false;
		if (chargingThreshold != null) {
			// A null threshold returns false without sending.
			KDCCommand command = new KDCCommand("GhTS", chargingThreshold.GetValue()).setTerminator("#");
			KDCCommandResult retResult = execCommand(command);
			bRet = retResult.getStatus();
		}
		return bRet;
	}

	/**
	 * Get Hibernation Timeout.
	 * It returns HibernationTimeout
	 *
	 * @return HibernationTimeout
	 */
	public HibernationTimeout GetHibernationTimeout() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GPHG"));
		return HibernationTimeout.getHibernationTimeoutByValue(KDCConverter.ToInt32(retResult.getRawResult()));
	}

	/**
	 * Set Hibernation Timeout.
	 * It returns true if success to set hibernation timeout. It returns false otherwise.
	 *
	 * @param hibernationTimeout HibernationTimeout to use
	 * @return true if success to change the value
	 */
	public boolean SetHibernationTimeout(HibernationTimeout hibernationTimeout) {
		boolean bRet = false;
		if (hibernationTimeout != null) {
			// A null timeout returns false without sending.
			KDCCommand command = new KDCCommand("GPHS", hibernationTimeout.GetValue()).setTerminator("#");
			KDCCommandResult retResult = execCommand(command);
			bRet = retResult.getStatus();
		}
		return bRet;
	}

	/**
	 * Send KDC Command
	 * @param commandText Command text
	 * @param waitTime wait time in milli seconds to wait result
	 * @param isNeedWakeUp if KDC was in hibernation and need wake-up
	 * @return instance of KDCRawResult, or null if not waiting for a result
	 */
	public KDCRawResult SendKDCCommand(byte[] commandText, int waitTime, boolean isNeedWakeUp) {
		// Returns null in three cases: commandText is null, the reader is not connected, or
		// waitTime is 0 or less. In the last case the command is sent without waiting for a reply.
		KDCCommand command = new KDCCommand(commandText);
		KDCRawResult kdcRawResult = null;
		if (commandText != null && IsConnected()) {
			command.setWakeupNeeded(isNeedWakeUp);
			if (waitTime > 0) {
				command.setWaitTime(waitTime);
				KDCCommandResult retResult = execCommand(command);
				kdcRawResult = new KDCRawResult(retResult.getRawResult(), retResult.getStatus());
			}
			else {
				execCommandNoWait(command);
			}
		}
		return kdcRawResult;
	}

	/**
	 * Get battery level
	 * @return battery level from Gx command
	 */
	public int GetExtendedBatteryLevel() {
		KDCCommandResult retResult = execCommand (new KDCCommand("Gx"));
		return KDCConverter.ToInt32(retResult.getRawResult());
	}


	/**
	 * Get the setting value about sleep immediately after scanning
	 *
	 * @return It returns true if setting Sleep immediately after scanning is used. It returns false otherwise.
	 */
	public boolean IsImmediateSleepAfterScanEnabled() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GySG"));
		return KDCConverter.ToBoolean(retResult.getRawResult());
	}

	/**
	 * Set the Enable/Disable of Sleep State after scanning barcode. If it is enable,
	 * it sets to be changed to Sleep state immediately after scanning barcode.
	 * If it is disable, Sleep state does not follow after Scanning.
	 *
	 * @param bEnabled If bEnabled is true, Sleep Immediately after Scan can be enabled otherwise disabled.
	 * @return It returns true, if successfully set the current settings. It return false otherwise.
	 */
	public boolean EnableImmediateSleepAfterScan(boolean bEnabled) {
		KDCCommandResult retResult = execCommand(new KDCCommand("GySS", bEnabled));
		return retResult.getStatus();
	}

	/**
	 * Get the setting value of power off when the battery level is so low
	 * @return It returns true if low battery power off is enabled. It returns false otherwise.
	 */
	public boolean IsLowBatteryPowerOffEnabled() {
		KDCCommandResult retResult = execCommand(new KDCCommand("GyPG"));
		return KDCConverter.ToBoolean(retResult.getRawResult());
	}

	/**
	 * Enable the low battery power off when the battery level is so low.
	 * If it is disabled, power is not turned off even though battery level is so low.
	 *
	 * @param isEnabled true to enable low battery power off.
	 * @return It returns true, if successfully set the current feature. It returns false otherwise.
	 */
	public boolean EnableLowBatteryPowerOff(boolean isEnabled) {
		KDCCommandResult retResult = execCommand(new KDCCommand("GyPS", isEnabled));
		return retResult.getStatus();
	}

	/**
	 * Get KDC's USB mode.
	 * It returns null if the command failed.
	 * @return USB mode
	 */
	public USBMode GetUSBMode() {
		KDCCommandResult retResult = execCommand (new KDCCommand("GnUG"));
		if (retResult.getStatus()) {
			// A failed command returns null instead of decoding its reply.
			return USBMode.getUSBModeByValue(KDCConverter.ToInt32Ex(retResult.getRawResult()));
		}
		return null;
	}

	/**
	 * Set KDC's USB mode.
	 *
	 * @param usbMode USB mode to use
	 */
	public void SetUSBMode(USBMode usbMode) {
		KDCCommand command;
		// usbMode must not be null because GetValue is called on it directly. The command is sent
		// without waiting, so the caller gets no success indication.
		command = new KDCCommand("GnUS", usbMode.GetValue()).setTerminator("#");
		execCommandNoWait(command);
	}

	/**
	 * Generates the Reading beep by the type after scanning the barcode.
	 *
	 * @param readingBeepType Reading beep type
	 */
	public void GenerateReadingBeep(ReadingBeep readingBeepType) {
		// null is stored as NONE, so readingBeep is never null.
		this.readingBeep = readingBeepType == null ? ReadingBeep.NONE : readingBeepType;
	}

	/**
	 * Set the Reading Beep Tone type.
	 * @param toneType ToneGenerator value may be used only beep type is generated with tone.
	 */
	public void SetReadingBeepToneType(int toneType) {
		this.toneType = toneType;
	}

	/**
	 * Set the Reading Beep Sound resource.
	 * @param context Context to load resource from
	 * @param resSoundId R.raw.beep sound resource
	 */
	public void SetReadingBeepSound(Context context, int resSoundId) {
		// Nothing happens while soundPool is null. The old sound is unloaded before the new one
		// loads, so only one sound id is held. SoundPool loads asynchronously, so the new sound
		// may not be playable right away.
		if (soundPool != null) {
			soundPool.unload(soundId);
			soundId = soundPool.load(context, resSoundId, 1);
		}
	}

	/**
	 * Check KDC Scan Key Event is enabled.
	 * @return true if enabled
	 */
	public boolean IsScanKeyEventEnabled() {
		KDCCommandResult retResult = execCommand (new KDCCommand("GVEG"));
		return KDCConverter.ToBoolean(retResult.getRawResult());
	}

	/**
	 * Enable/Disable Scan Key Event.
	 * @param isScanKeyEnabled Scan Key Event is enabled
	 * @return true if the setting was applied
	 */
	public boolean EnableScanKeyEvent(boolean isScanKeyEnabled) {
		KDCCommandResult retResult = execCommand (new KDCCommand("GVES", isScanKeyEnabled));
		return retResult.getStatus();
	}

	/**
	 * Check kdc charging status by GVb
	 * @return kdc charging status
	 */
	public boolean IsKDCChargingStatus() {
		// Reports only whether the GVb command succeeded and does not parse the reply.
		// GetChargingStatus, by contrast, converts the raw reply to a boolean.
		KDCCommandResult retResult = execCommand (new KDCCommand("GVb"));
		return retResult.getStatus();
	}

	/**
	 * Returns just String representation of Model Features
	 * @return KDC Model Features raw data
	 */
	public String GetModelFeatureString() {
		KDCCommandResult retResult = execCommand (new KDCCommand("IC"));
		return retResult.getResult();
	}

	/**
	 * Get UHF power state. (On/Off)
	 * @return  It returns true when power is enabled. False Otherwise.
	 */
	public boolean IsUHFPowerEnabled() {
		boolean bRet = false;
		// UHF power get/set is gated on the module being attached. The power on/off time methods
		// below check only IsUHFSupported.
		if (isUHFAttached()) {
			KDCCommandResult retResult = execCommand(new KDCCommand("GRUPG"));
			bRet = KDCConverter.ToBoolean(retResult.getRawResult());
		}
		return bRet;
	}

	/**
	 * Enable/Disable UHF power state. (On/Off)
	 * @param isEnable  true to turn the UHF power on, false to turn it off.
	 * @return  It returns true, if successfully set the current settings. It return false otherwise.
	 */
	public boolean EnableUHFPower(boolean isEnable) {
		boolean bRet = false;
		if (isUHFAttached()) {
			KDCCommandResult retResult = execCommand(new KDCCommand("GRUPS", isEnable));
			bRet = retResult.getStatus();
		}
		return bRet;
	}

	/**
	 * Get how long time after the system is power on to turn on the UHF power.
	 * @return It returns time.
	 */
	public UHFPowerTime GetUHFPowerOnTime() {
		// Returns null both when UHF is unsupported and when the command fails.
		if (IsUHFSupported()) {
			KDCCommandResult retResult = execCommand(new KDCCommand("GRUOG"));	
			if (retResult.getStatus()) {
				return UHFPowerTime.getPowerTime(KDCConverter.ToInt32(retResult.getRawResult()));
			}
		}
		return null;
	}

	/**
	 * Set the time to turn on the UHF power after the system is power on.
	 * @param powerOnTime How long time after the system is power on to turn on the UHF power.
	 * @return It returns true, if successfully set the current settings. It return false otherwise.
	 */
	public boolean SetUHFPowerOnTime(UHFPowerTime powerOnTime) {
		boolean bRet = false;
		// Both UHF support and a non-null time are required; otherwise false is returned without
		// sending.
		if (IsUHFSupported() && powerOnTime != null) {
			// Sent as the ordinal of UHFPowerTime, so the enum order is part of the command.
			// Connection mode, charging threshold, hibernation timeout and USB mode instead send
			// their own value.
			KDCCommand command = new KDCCommand("GRUOS", powerOnTime.ordinal()).setTerminator("#");
			KDCCommandResult retResult = execCommand(command);
			bRet = retResult.getStatus();
		}
		return bRet;
	}

	/**
	 * Get how long time to turn off UHF power after the system is power on.
 	 * @return It returns time.
	 */
	public UHFPowerTime GetUHFPowerOffTime() {
		if (IsUHFSupported()) {
			KDCCommandResult retResult = execCommand(new KDCCommand("GRUFG"));	
			if (retResult.getStatus()) {
				return UHFPowerTime.getPowerTime(KDCConverter.ToInt32(retResult.getRawResult()));
			}
		}
		return null;
	}

	/**
	 * Set time to turn off UHF with power after the system is power on.
	 * @param powerOffTime Time to turn off the power.
	 * @return It returns true, if successfully set the current settings. It return false otherwise.
	 */
	public boolean SetUHFPowerOffTime(UHFPowerTime powerOffTime) {
		boolean bRet = false;
		if (IsUHFSupported() && powerOffTime != null) {
			// Also sent as an ordinal, matching how GetUHFPowerOffTime decodes the reply.
			KDCCommand command = new KDCCommand("GRUFS", powerOffTime.ordinal()).setTerminator("#");
			KDCCommandResult retResult = execCommand(command);
			bRet = retResult.getStatus();
		}
		return bRet;
	}
}
