package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx
        ,KDCConnectionObserver.HandleDataListener
        ,KDCConnectionObserver.ScanListener
        ,KDCConnectionObserver.ErrorListener
		,KDCConnectionAgentListener{

	private final ReentrantLock connLock = new ReentrantLock();
	private final Condition connCond = connLock.newCondition();
	private KDCConnectionAgent connectionAgent;
	private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();
	private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
	private KDCConnection connection;
	private KDCDeviceInfo kdcDeviceInfo;
	private UsbActionThread usbActionThread;
	private boolean bIsSoftwareTrigger;
	private volatile boolean disconnectByUser;

	/*================================================================================
		Configuration
	 ================================================================================*/
	private boolean configureKDCReader(KDCConnection storedConnection) {
	Log.i("KDCReader","ConfigureKDCReader SDK V3.05.32.SW08");
		if(connectionAgent != null) {
			connectionAgent.clearBuffer();
			connectionAgent.setAgentListener(this);
			connectionAgent.setConnection(connection);
			//get kdc device info 
			if(connection != null && (kdcDeviceInfo = connection.getCachedKDCDeviceInfo()) != null ) {
				if(kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) {
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo ");
					
					connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
					
					return true;
				} else {
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "get Cached KDCDeviceInfo but invalid.");
					connection.setCachedKDCDeviceInfo(null);
				}
			}
			LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "getSerialNumber");
			boolean bInitSuccess = true;

			String serialNo = null;
			// Up to 4 serial-number attempts. An UNKNOWN model is discarded and retried, so after
			// 4 unknown results kdcDeviceInfo is null and setup fails.
			for (int i =0; i<4; i++) {
				// Checked on every attempt, so a dropped link or a missing ACTIVATED setting ends
				// setup without retrying.
				if (!storedConnection.isConnected() || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
					Log.i("KDCReader","isConnected: " + this.IsConnected() + " " + storedConnection.isConnected() + " activate: " + settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED));
					return false;
				}
				serialNo = getSerialNumber();
				// An interrupt during the query aborts setup even if a serial number came back.
				if (Thread.currentThread().isInterrupted()) {
					return false;
				} else if (serialNo != null) {
					kdcDeviceInfo = new KDCDeviceInfo(serialNo);
					if (kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN)
						break;

					Log.e("KDCReader", "Detected as unknown device");
					kdcDeviceInfo = null;
				}
			}
			
			if(kdcDeviceInfo != null && kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) {
				// An UNVERIFIED model needs the feature string parsed before use. A parse failure
				// fails the whole setup.
				if (kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNVERIFIED) {
					// get model feature str
					String strModelFeature = GetModelFeatureString();
					if( kdcDeviceInfo.parseModelFeatureStr(strModelFeature) == false ) {
						return false;
					}
				}
				// The agent is initialized before the device-specific commands below are sent.
				connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
				
				if(!IsPOSSupported()){
					Log.i("KDCReader","Non POS device");
				
					// Each command below rechecks the link and returns false on loss. Nothing is
					// cached then, because caching happens only at the end.
					if (storedConnection.isConnected()) {
						// get firmware version and set in device info
						String fwVersion = getFirmwareVersion();

						// A missing firmware reply is stored as an empty string rather than null.
						kdcDeviceInfo.setFirmwareVersion(fwVersion != null ? fwVersion : "");
					}
					else
						return false;

					if (storedConnection.isConnected())
						SetDataFormat(KDCConstants.DataFormat.PACKET_DATA);
					else
						return false;
					
					// The MSR/IC module check must run before the MSR test below, which reads
					// isMSRICAttached.
					if(kdcDeviceInfo.IsMSRIC()) {
						if (storedConnection.isConnected())
							kdcDeviceInfo.setMSRICAttached(IsMSRICModuleAttached());
						else
							return false;
					}
						
					if(kdcDeviceInfo.IsMSR() || kdcDeviceInfo.isMSRICAttached()) {
						if (storedConnection.isConnected())
							SetMSRDataType(KDCConstants.MSRDataType.PACKET);
						else
							return false;
					}

					// The recorded format is set whatever status SetDataFormat returned.
					kdcDeviceInfo.setDataFormat(KDCConstants.DataFormat.PACKET_DATA);
					
					if(kdcDeviceInfo.IsNFC()) {
						if (storedConnection.isConnected())
							EnableNFCUIDOnly(true);
						else
							return false;
					}

					if(kdcDeviceInfo.IsUHF()) {
						if (storedConnection.isConnected())
							kdcDeviceInfo.setUHFAttached(IsUHFModuleAttached());
						else
							return false;
					}
					
					Log.i("KDCReader","Non POS device init done");
				}else{
					Log.i("KDCReader","POS device");
				}

                if(kdcDeviceInfo.IsBluetooth()) {
                    //get device info for Bluetooth
                    boolean bGetBluetothDeviceInfo = false;
                    // Name and address are read only when the current device type is exactly
                    // "BLUETOOTH". Any other case falls through to empty values.
                    KDCDevice<?> device = this.getCurrentDevice();
                    if(device != null) {
                        String strDevType = device.GetType();
                        if(strDevType.equals("BLUETOOTH")) {
                            BluetoothDevice btDevice = (BluetoothDevice)device.GetDevice();
                            kdcDeviceInfo.setBluetoothName(btDevice.getName());
                            kdcDeviceInfo.setBluetoothAddress(btDevice.getAddress());

                            if(!IsPOSSupported()){
								if (storedConnection.isConnected())
									kdcDeviceInfo.setBluetoothFirmware(GetBluetoothFirmwareVersion());
								else
									return false;
							}
                            bGetBluetothDeviceInfo = true;
                        }
                    }
                    // Blank values keep Bluetooth fields non-null when the current device gives no
                    // Bluetooth details. POS devices never get a firmware value.
                    if(!bGetBluetothDeviceInfo) {
                        kdcDeviceInfo.setBluetoothName("");
                        kdcDeviceInfo.setBluetoothAddress("");

                        if(!IsPOSSupported())
                            kdcDeviceInfo.setBluetoothFirmware("");
                    }
                }
				
				// Caching only after full success lets the next setup on this connection skip the
				// serial-number query.
				if (connection != null)
					connection.setCachedKDCDeviceInfo(kdcDeviceInfo);
			} else {
				bInitSuccess = false;
			}
			return bInitSuccess;
		}
		return false;
	}
	/*================================================================================
		Connection Manager
	 ================================================================================*/
	public boolean IsConnected() {
		return connection != null && connection.isConnected();
	}

	public void Disconnect() {
		this.disconnect(false, true);
	}

	/**
	 * Both the stop and the cache clear run under the object lock, and disconnectByUser is set
	 * first. A forced call stops the connection even when it no longer reports connected.
	 */
	private void disconnect(boolean bForce,boolean stopAll) {
		int sleepDelayTime;


		synchronized(this) {
			disconnectByUser = true;
			
			if(connection != null && (bForce || connection.isConnected())) {
				connection.stop(true);
				connection.setCachedKDCDeviceInfo(null);
				// Waits 1500 after a real stop and 750 otherwise before clearing device info and
				// waking waiters.
				sleepDelayTime = 1500;
			} else {
				sleepDelayTime = 750;
			}
		}
		try {
			Thread.sleep(sleepDelayTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag so callers further up can still see the interruption
			// after the shortened sleep.
			Thread.currentThread().interrupt();
		}
		kdcDeviceInfo = null;
		// Only a full stop interrupts the USB action thread and signals connCond, releasing any
		// thread waiting on connLock.
		if (stopAll) {
			if (usbActionThread != null && usbActionThread.isAlive())
				usbActionThread.interrupt();
			sendSignal(connLock, connCond);
		}
	}

	/**
	 * Returns the result text whatever the command status is. The caller maps null to an empty
	 * string.
	 */
	private String getFirmwareVersion() {
		KDCCommandResult res;
		
		res = this.execCommand(new KDCCommand("V"));
		return res.getResult();
	}	
	private String getSerialNumber() {
		KDCCommandResult res;

		res = this.execCommand(new KDCCommand("M"));
		// A failed status yields null, which the retry loop treats as no answer.
		return res.getStatus() ? res.getResult() : null;
	}	

	/*================================================================================
		Button Lock Setting	
	 ================================================================================*/

	public boolean EnableButtonLock(boolean enable) {			
		KDCCommandResult res = this.execCommand(new KDCCommand("GB", enable));
		return res.getStatus();
	}

	public boolean EnableScanButtonLock(boolean enable) {
		// The GNS flag is the inverse of the lock state: 0 locks and 1 unlocks, as LockButtons and
		// UnlockButtons also show.
		KDCCommandResult res = this.execCommand(new KDCCommand("GNS", !enable));
		return res.getStatus();
	}
	
	/**
	 * For ALL_BUTTONS the GB result is discarded, and the return value reflects only the GNS
	 * command.
	 */
	public boolean LockButtons(KDCConstants.ButtonLockType type) {
		KDCCommandResult res2 = null;
		switch(type) {
		case UP_DOWN_SCAN:
			res2 = this.execCommand(new KDCCommand("GB", true));
			break;
		case SCAN_BUTTON_ONLY:
			res2 = this.execCommand(new KDCCommand("GNS", 0));
			break;
		case ALL_BUTTONS:
			this.execCommand(new KDCCommand("GB", true));
			res2 = this.execCommand(new KDCCommand("GNS", 0));
			break;
		}
		return res2 != null && res2.getStatus();
	}

	/**
	 * Mirrors LockButtons. For ALL_BUTTONS only the GNS status is returned.
	 */
	public boolean UnlockButtons(KDCConstants.ButtonLockType type) {
		KDCCommandResult res2 = null;	
		switch(type) {
		case UP_DOWN_SCAN:
			res2 = this.execCommand(new KDCCommand("GB", false));		
			break;
		case SCAN_BUTTON_ONLY:
			res2 = this.execCommand(new KDCCommand("GNS", 1));
			break;
		case ALL_BUTTONS:
			this.execCommand(new KDCCommand("GB", false));
			res2 = this.execCommand(new KDCCommand("GNS", 1));
			break;
		}
		
		return res2 != null && res2.getStatus();
	}
	
	/*================================================================================
		Misc
	 ================================================================================*/

	public int GetBatteryLevel() {
		KDCCommandResult res = this.execCommand(new KDCCommand("B"));
		return KDCConverter.ToInt32(res.getRawResult());
	}
	
	public boolean SetTime(Date datetime) {
		KDCCommandResult res = this.execCommand(new KDCCommand("C", datetime));
		return res.getStatus();
		
	}
	
	public Date GetTime() {
		KDCCommandResult res = this.execCommand(new KDCCommand("c"));
		return KDCConverter.ToDateTime(res.getRawResult());		
	}
	
	public boolean SyncSystemTime() {
		return this.SetTime(new Date(System.currentTimeMillis()));
	}

	// resets the device clock to 2000-01-01 00:00:00
	public boolean ResetSystemTime() {
		Calendar cal = Calendar.getInstance();
		cal.set(2000, 0, 1, 0, 0, 0);
		return this.SetTime(cal.getTime());
	}

	public boolean LockDateTimeSetting(boolean enable) {		
		KDCCommandResult res = this.execCommand(new KDCCommand("GD",enable));
		return res.getStatus();
	}	

	//軟體Trigger	
	public void SoftwareTrigger() {
		// Only this no-argument form sets bIsSoftwareTrigger. The wakeup overload leaves it
		// unchanged.
		bIsSoftwareTrigger = true;
		this.execCommandNoWait(new KDCCommand("D"));
	}

	public void SoftwareTrigger(boolean isWakeup) {
		KDCCommand cmd = new KDCCommand("D").setWakeupNeeded(isWakeup);
		this.execCommandNoWait(cmd);
	}
	
	/*================================================================================
		Scanner Setting	
	 ================================================================================*/
	public boolean EraseMemory() {
		// Erase gets a wait time of 30000, and factory default below gets 60000.
		KDCCommandResult res = this.execCommand(new KDCCommand("E").setWaitTime(30000));
		return res.getStatus();
	}

	public boolean EraseLastData() {
		KDCCommandResult res = this.execCommand(new KDCCommand("e"));
		return res.getStatus();
	}

	public boolean SetFactoryDefault() {
		KDCCommandResult res = this.execCommand(new KDCCommand("F").setWaitTime(60000));
		return res.getStatus();
		
	}

	public int GetMemoryLeft() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GnS1"));
		return KDCConverter.ToInt32(res.getRawResult());				
	}

	public KDCConstants.SleepTimeout GetSleepTimeout() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GnTG"));
		return KDCConstants.SleepTimeout.GetSleepTimeout(KDCConverter.ToInt32(res.getRawResult()));				
	}

	public boolean SetSleepTimeout(KDCConstants.SleepTimeout timeout) {
		KDCCommand cmd = new KDCCommand("GnTS", timeout.GetValue()).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
		return res.getStatus();
	}
	
	public KDCConstants.HIDAutoLockTime GetHIDAutoLockTime() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GHTG"));
		return KDCConstants.HIDAutoLockTime.GetHIDAutoLockTime(KDCConverter.ToInt32(res.getRawResult()));				
	}

	public boolean SetHIDAutoLockTime(KDCConstants.HIDAutoLockTime timeout) {
		KDCCommand cmd = new KDCCommand("GHTS", timeout.GetValue()).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
		return res.getStatus();
	}

	public KDCConstants.HIDKeyboard GetHIDKeyboard() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GHKG"));
		return KDCConstants.HIDKeyboard.GetHIDKeyboard(KDCConverter.ToInt32(res.getRawResult()));				
	}

	public boolean SetHIDKeyboard(KDCConstants.HIDKeyboard keyboard) {
		KDCCommand cmd = new KDCCommand("GHKS", keyboard.GetValue()).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
		return res.getStatus();
	}

	public KDCConstants.HIDInitialDelay GetHIDInitialDelay() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GndBG"));
		return KDCConstants.HIDInitialDelay.GetHIDInitialDelay(KDCConverter.ToInt32(res.getRawResult()));				
	}

	public boolean SetHIDInitialDelay(KDCConstants.HIDInitialDelay delay) {
		KDCCommand cmd = new KDCCommand("GndBS", delay.GetValue()).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
		return res.getStatus();
	}

	public KDCConstants.HIDInterDelay GetHIDInterDelay() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GndCG"));
		return KDCConstants.HIDInterDelay.GetHIDInterDelay(KDCConverter.ToInt32(res.getRawResult()));				
	}

	public boolean SetHIDInterDelay(KDCConstants.HIDInterDelay delay) {
		KDCCommand cmd = new KDCCommand("GndCS", delay.GetValue()).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
		return res.getStatus();
	}

	public KDCConstants.HIDControlCharacter GetHIDControlCharacter() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GnCG"));
		return KDCConstants.HIDControlCharacter.GetHIDControlCharacter(KDCConverter.ToInt32(res.getRawResult()));				
	}

	public boolean SetHIDControlCharacter(KDCConstants.HIDControlCharacter controlChar) {
		// Sends the enum ordinal, so reordering HIDControlCharacter constants changes the value
		// written to the device.
		KDCCommand cmd = new KDCCommand("GnCS", controlChar.ordinal()).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
		return res.getStatus();
	}

	public boolean EnableDisplayConnectionStatus(boolean displayConnectionStatusFlag) {
		KDCCommandResult res = this.execCommand(new KDCCommand("GC", displayConnectionStatusFlag));
		return res.getStatus();
	}	
	
	public boolean IsDisplayConnectionStatusEnabled() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GC2"));
		return KDCConverter.ToBoolean(res.getRawResult(), '1');
	}

	
	public KDCConstants.OperationMode GetKDCMode() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GKG"));
		return KDCConstants.OperationMode.GetOperationMode(KDCConverter.ToInt32(res.getRawResult()));				
	}

	public boolean SetKDCMode(KDCConstants.OperationMode mode) {
		KDCCommand cmd = new KDCCommand("GKS", mode.GetMode()).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
	
		return res.getStatus();
	}
	
	/*================================================================================
		Menu Barcode
	 ================================================================================*/

	public boolean IsMenuBarcodeStateEnabled() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GnBG"));
		return KDCConverter.ToBoolean(res.getRawResult());
	}
	
	public boolean EnableMenuBarcodeState(boolean enable) {		
		KDCCommandResult res = this.execCommand(new KDCCommand("GnBS",enable));
		return res.getStatus();
	}

	public int GetCurrentDBMemorySize() {
        KDCCommandResult res = this.execCommand(new KDCCommand("GFM"));
         return KDCConverter.ToInt32(res.getRawResult());
    }


	public boolean EnableEnterKeyFunction(boolean enableEnterKeyFunction){
        KDCCommandResult res2 = this.execCommand(new KDCCommand("GESE",enableEnterKeyFunction));
        return res2.getStatus();
    }
    public boolean IsEnterKeyFunctionEnabled(){
        KDCCommandResult res2 = this.execCommand(new KDCCommand("GEGE"));
        return KDCConverter.ToBoolean(res2.getRawResult());
    }

    public boolean EnableExtendKeypad(boolean enableExtendKey){
        KDCCommandResult res2 = this.execCommand(new KDCCommand("GESX",enableExtendKey));
        return res2.getStatus();
    }

    public boolean IsExtendKeypadEnabled(){
        KDCCommandResult res2 = this.execCommand(new KDCCommand("GEGX"));
        return KDCConverter.ToBoolean(res2.getRawResult());
    }

    public boolean EnableKeypad(boolean enable){
        KDCCommandResult res2 = this.execCommand(new KDCCommand("GkNS",enable));
        return res2.getStatus();
    }

    public boolean IsKeypadEnabled() {
        KDCCommandResult res2 = this.execCommand(new KDCCommand("GkNG"));
        return KDCConverter.ToBoolean(res2.getRawResult());
    }

    public boolean EnableMFiMode(boolean enable) {
		KDCCommandResult res2 = this.execCommand(new KDCCommand("GfS", enable));
		return res2.getStatus();
    }

	public boolean IsMFiEnabled() {
        KDCCommandResult res2 = this.execCommand(new KDCCommand("GfG"));
        return KDCConverter.ToBoolean(res2.getRawResult());
    }

	public boolean IsMFiAuthChipInstalled(){
		KDCCommandResult res2 = this.execCommand(new KDCCommand("bTi"));
		return KDCConverter.ToBoolean(res2.getRawResult());
	}
	
	/*================================================================================
		Port Connection
	 ================================================================================*/
	
	public boolean EnablePortConnectionStatusMessage(boolean enablePortConnectionstatusDisplay){
		// Sends the same GC command as EnableDisplayConnectionStatus.
		KDCCommandResult res = this.execCommand(new KDCCommand("GC", enablePortConnectionstatusDisplay));
		return res.getStatus();
	}
	
	/*================================================================================
		Flash
	 ================================================================================*/
	public KDCConstants.MemoryConfiguration GetMemoryConfiguration(){

		KDCConstants.MemoryConfiguration cfg;
		// Without flash support the device is not queried and MEMORY_0P5M_3P5M is reported.
		if (!IsFlashSupported())
			cfg = KDCConstants.MemoryConfiguration.MEMORY_0P5M_3P5M;
		else
        {
            KDCCommandResult res = this.execCommand(new KDCCommand("GFCG"));
            cfg = KDCConstants.MemoryConfiguration.GetMemoryConfiguration(KDCConverter.ToInt32(res.getRawResult()));
        }
		return cfg;
	}

	/**
	 * Requires flash support, a non-null value, and a successful GFCC confirmation before GFCS is
	 * sent. Otherwise it returns false and sends nothing further.
	 */
	public boolean SetMemoryConfiguration(KDCConstants.MemoryConfiguration memoryConfiguration){
		if( !IsFlashSupported())
			return false;
		
		if (memoryConfiguration == null)
			return false;
		
		if(confirmMemoryConfigurationChange()) {
			KDCCommand cmd = new KDCCommand("GFCS",memoryConfiguration.GetValue()).setTerminator("#");
			KDCCommandResult res2 = this.execCommand(cmd);		
			return res2.getStatus();
		}
		return false;
	}

	private boolean confirmMemoryConfigurationChange() {
		KDCCommandResult res2 = this.execCommand(new KDCCommand("GFCC"));		
		return res2.getStatus();
	}

	/*================================================================================
		Display Setting
	 ================================================================================*/

	public boolean EnableDisplayScroll(boolean scrollStatus){
		KDCCommandResult res = this.execCommand(new KDCCommand("GL", scrollStatus));
		return res.getStatus();		
	}

	public boolean IsScrollingEnabled() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GL2"));

		return KDCConverter.ToBoolean(res.getRawResult(), '1');		
	}
	
	// row and column are sent as hex values separated by ';'
	public boolean SetDisplayPosition(int row, int column){
		KDCCommand cmd = new KDCCommand("GM", Integer.toHexString(row) + ";" + Integer.toHexString(column)).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);		
		return res.getStatus();
	}	

	public boolean ClearDisplay(){
		KDCCommandResult res2 = this.execCommand(new KDCCommand("GMC0"));		
		return res2.getStatus();
	}

	public boolean DisplayBitmap(int index){
		KDCCommand cmd = new KDCCommand("GMd", index).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);		
		return res.getStatus();
	}

	public boolean DisplayBitmapWithClearScreen(int index){
		KDCCommand cmd = new KDCCommand("GMD",index).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);		
		return res.getStatus();		
	}
	
	public boolean SetDisplayMessageFontSize(KDCConstants.FontSize fontSize){
		// Sends the FontSize ordinal, so constant order must match the device's numbering.
		KDCCommand cmd = new KDCCommand("GMf", fontSize.ordinal()).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
		return res.getStatus();		
	}	
	
	public boolean SetDisplayMessageDuration(int messageDisplayDuration){
		KDCCommand cmd = new KDCCommand("GMS", messageDisplayDuration).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
		return res.getStatus();
		
	}	
	
	public boolean SetMessageTextAttribute(KDCConstants.MessageTextAttribute messageTextAttribute){
		// Only REVERSE_TEXT sends true. Every other attribute sends false.
		KDCCommand cmd = new KDCCommand("GMR", (messageTextAttribute == KDCConstants.MessageTextAttribute.REVERSE_TEXT)).setTerminator("#");
		KDCCommandResult res = this.execCommand(cmd);
		return res.getStatus();		
	}	
	
	public boolean SetDisplayMessage(String message){
		// Sent without a terminator, like the byte-array form below.
		KDCCommandResult res = this.execCommandWoTerminator(new KDCCommand("GMT", message));
		return res.getStatus();
	}
	
	public boolean SetDisplayMessage(byte[] message){
		boolean result = false;
		byte[] cmd = "GMT".getBytes();
		// Null or empty input returns false without sending anything.
		if(message != null && message.length != 0) {
			// command prefix followed by the raw message bytes
			byte[] tempCmd = new byte[cmd.length + message.length]; 
			System.arraycopy(cmd, 0, tempCmd, 0, cmd.length);
			System.arraycopy(message, 0, tempCmd, cmd.length, message.length);
			KDCCommandResult res2 = this.execCommandWoTerminator(new KDCCommand(tempCmd));
			result = res2.getStatus();
		}
		return result;
	}

}
