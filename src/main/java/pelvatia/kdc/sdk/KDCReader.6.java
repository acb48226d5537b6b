package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener
{
    private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList        = new ArrayList<>();

    private WeakReference<Context> wrContext = new WeakReference<>(null);

    private String                  mManufacturerData       = null;
    private KDCConstants.ConnectionMode mConnectionMode        = KDCConstants.ConnectionMode.NONE;

    private boolean                 secureSocket            = false;

    private KDCConnection connection;
    private KDCConnectionAgent      connectionAgent;
    private KDCScanResultListener mScanResultListener     = null;

    private KDCDeviceInfo           kdcDeviceInfo           = null;

    private KDCReaderSettingManager settingManager          = new KDCReaderSettingManager();

    private KDCUsbBroadcastReceiver mKdcUsbReceiver = null;

    private KDCConnectionListener   kdcConnectionListener               = null;
    private KDCConnectionListenerEx kdcConnectionListenerEx             = null;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener  = null;
    private KDCDataReceivedListener dataReceivedListener                = null;
    private KDCMSRDataReceivedListener msrDataReceivedListener          = null;
    private KDCNFCDataReceivedListener nfcDataReceivedListener          = null;
    private KDCGPSDataReceivedListener gpsDataReceivedListener          = null;
    private KDCErrorListener kdcErrorListener                           = null;
    private KPOSDataReceivedListener posDataReceivedListener            = null;

    public byte[] SendMSRICData(byte[] data)
    {
        byte[] baRet = null;

        if(isMSRICAttached())
        {
            // Null, empty or longer than 0x101 (257) bytes returns null without sending anything.
            // Null is also returned when no MSR/IC unit is attached or the command fails.
            if (data == null || data.length == 0 || data.length > 0x101) {
                return baRet;
            }

            // The byte count goes out as four uppercase hex digits, e.g. 3 bytes gives "0003" and
            // the 257-byte maximum gives "0101". The mask never changes a length that passed the
            // check above.
            String byteLenHexStr = String.format(Locale.US, "%04X", data.length & 0xFFFF);
            String dataHexStr = KDCConverter.ToHexString(data);
            // The parameter is the length field, a semicolon, then the hex text of the data.
            String parameterString = String.format(Locale.US,"%s;%s",byteLenHexStr, dataHexStr);
            // This command alone sets a wait time of 10000, along with the '#' terminator.
            KDCCommand command = new KDCCommand("GnIA", parameterString).setTerminator("#").setWaitTime(10000);
            KDCCommandResult commandResult = execCommand(command);
            if (commandResult.getStatus()) {
                baRet = KDCConverter.ASCIIHexString2HexArray(commandResult.getResult());
            }
        }

        return baRet;
    }

    public boolean SetFailureAlertBeep()
    {
        KDCCommand command = new KDCCommand("GMB0");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public boolean SetSuccessAlertBeep()
    {
        KDCCommand command = new KDCCommand("GMB1");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public boolean SetCustomBeepTone(int onTime, int offTime, int repeat)
    {
        // Values are unpadded lowercase hex joined by '#', e.g. onTime 100, offTime 50, repeat 3
        // gives "64#32#3". A negative value goes out as eight hex digits, e.g. -1 gives
        // "ffffffff".
        String commandStr = Integer.toHexString(onTime) + "#" +
                Integer.toHexString(offTime) + "#" +
                Integer.toHexString(repeat);
        KDCCommand command = new KDCCommand("GMBC", commandStr).setTerminator("#");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public boolean SetCustomVibration(int onTime, int offTime, int repeat)
    {
        String commandStr = Integer.toHexString(onTime) + "#" +
                Integer.toHexString(offTime) + "#" +
                Integer.toHexString(repeat);
        KDCCommand command = new KDCCommand("GMVC", commandStr).setTerminator("#");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public boolean SetLEDState(KDCConstants.LEDState ledState)
    {
        // The enum ordinal is the value sent, so reordering LEDState constants changes what the
        // device receives.
        KDCCommand command = new KDCCommand("GML", ledState.ordinal()).setTerminator("#");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public boolean SetLEDControlMode(KDCLedState.LEDControlMode mode)
    {
        KDCCommand command = new KDCCommand("GnlS", mode.ordinal()).setTerminator("#");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public KDCLedState.LEDControlMode GetLEDControlMode()
    {
        KDCCommand command = new KDCCommand("GnlG");
        KDCCommandResult commandResult = execCommand(command);
        return KDCLedState.LEDControlMode.GetMode(KDCConverter.ToInt32Ex(commandResult.getRawResult()));
    }

    public boolean SetLEDStateEx(List<KDCLedState> stateList)
    {
        boolean bRet = false;
        if (stateList != null && !stateList.isEmpty()) {
            StringBuilder stateValue = new StringBuilder();
            for (KDCLedState state : stateList) {
                // Entries with a null id or color are skipped silently. If every entry is skipped,
                // the command is still sent with an empty parameter and length 0.
                if (state.getId() != null && state.getColor() != null) {
                    // Each entry is 14 hex characters: id, on flag, brightness, color (two each),
                    // then RGB (six). E.g. id 1, on, brightness 50, color 2, rgb 0xFF0000 gives
                    // "01013202FF0000". Brightness must stay within 0..255 and RGB within
                    // 0..0xFFFFFF, or the field widens and later fields shift.
                    stateValue.append(String.format(Locale.ENGLISH, "%02X", state.getId().ordinal()));
                    stateValue.append(String.format(Locale.ENGLISH, "%02X", state.isOn() ? 1 : 0));
                    stateValue.append(String.format(Locale.ENGLISH, "%02X", state.getBrightness()));
                    stateValue.append(String.format(Locale.ENGLISH, "%02X", state.getColor().ordinal()));
                    stateValue.append(String.format(Locale.ENGLISH, "%06X", state.getRgb()));
                }
            }
            String parameterString = stateValue.toString();
            // The length passed is the character count of the hex text, 14 per kept entry.
            KDCCommand command = new KDCCommand("GnlL", parameterString.length(), parameterString).setTerminator("#");
            KDCCommandResult commandResult = execCommand(command);
            bRet = commandResult.getStatus();
        }
        return bRet;
    }

    public boolean SetLEDBrightnessLevel(int level)
    {
        KDCCommand command = new KDCCommand("GnkS", level).setTerminator("#");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public int GetLEDBrightnessLevel()
    {
        KDCCommand command = new KDCCommand("GnkG");
        KDCCommandResult commandResult = execCommand(command);
        return KDCConverter.ToInt32Ex(commandResult.getRawResult());
    }

    public boolean SetBrightnessLevel(KDCConstants.BrightnessLevel level)
    {
        KDCCommand command = new KDCCommand("GMOS", level.ordinal()).setTerminator("#");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public KDCConstants.BrightnessLevel GetBrightnessLevel()
    {
        KDCCommand command = new KDCCommand("GMOG");
        KDCCommandResult commandResult = execCommand(command);
        return KDCConstants.BrightnessLevel.GetBrightnessLevel(KDCConverter.ToInt32(commandResult.getRawResult()));
    }

    public boolean SetLanguage(KDCConstants.Language language)
    {
        KDCCommand command = new KDCCommand("GnOLS", language.GetValue()).setTerminator("#");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public KDCConstants.Language GetLanguage()
    {
        KDCCommand command = new KDCCommand("GnOLG");
        KDCCommandResult commandResult = execCommand(command);
        return KDCConstants.Language.GetLanguage(KDCConverter.ToInt32(commandResult.getRawResult()));
    }

    public boolean SetPartialDisplayActionFlag(KDCConstants.PartialDataAction actionFlag)
    {
        // Unlike SetPartialDisplayAction, a null flag here throws NullPointerException. Both send
        // "Gpt" with the ordinal.
        KDCCommand command = new KDCCommand("Gpt", actionFlag.ordinal()).setTerminator("#");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public boolean SetPartialDisplayAction(KDCConstants.PartialDataAction action)
    {
        boolean bRet = false;
        if (action != null) {
            KDCCommand command = new KDCCommand("Gpt", action.ordinal()).setTerminator("#");
            KDCCommandResult commandResult = execCommand(command);
            bRet = commandResult.getStatus();
        }
        return bRet;
    }

    public KDCConstants.PartialDataAction GetPartialDisplayAction()
    {
        // The current action is read with "Gpt2", not "Gpt".
        KDCCommand command = new KDCCommand("Gpt2");
        KDCCommandResult commandResult = execCommand(command);
        return KDCConstants.PartialDataAction.GetActionFlag(KDCConverter.ToInt32(commandResult.getRawResult()));
    }


    public boolean EnableAutoReconnect(boolean enable)
    {
        KDCCommand command = new KDCCommand("bTRS", enable);
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public boolean IsAutoReconnectEnabled()
    {
        KDCCommand command = new KDCCommand("bTRG");
        KDCCommandResult commandResult = execCommand(command);
        return KDCConverter.ToBoolean(commandResult.getRawResult());
    }

    public boolean EnableWakeupLeadingNullBytes(boolean enable)
    {
        // The on/off state is carried by the command name itself, not by a parameter.
        KDCCommand command = new KDCCommand(enable ? "bTW1" : "bTW0");
        KDCCommandResult commandResult = execCommand(command);
        return commandResult.getStatus();
    }

    public KDCConstants.DataFormat GetCurrentDataFormat()
    {
        // Null until device information has been obtained.
        return kdcDeviceInfo != null ? kdcDeviceInfo.GetDataFormat() : null;
    }

    public boolean IsModel2D() {
        return kdcDeviceInfo != null && kdcDeviceInfo.IsModel2D();
    }
    public boolean IsDisplay() { return kdcDeviceInfo != null && kdcDeviceInfo.IsDisp();}

    public KDCConnectionListener GetKDCConnectionListener() {
        return kdcConnectionListener;
    }

    public void SetKDCConnectionListener(KDCConnectionListener connectionListener) {
        this.kdcConnectionListener = connectionListener;
    }

    public KDCConnectionListenerEx GetKDCConnectionListenerEx() {
        return kdcConnectionListenerEx;
    }

    public void SetKDCConnectionListenerEx(KDCConnectionListenerEx connectionListener) {
        this.kdcConnectionListenerEx = connectionListener;
    }

    public KDCBarcodeDataReceivedListener GetBarcodeDataReceivedListener() {
        return barcodeDataReceivedListener;
    }

    public void SetBarcodeDataReceivedListener(KDCBarcodeDataReceivedListener barcodeDataReceivedListener) {
        this.barcodeDataReceivedListener = barcodeDataReceivedListener;
    }

    public KDCDataReceivedListener GetDataReceivedListener() {
        return dataReceivedListener;
    }

    public void SetDataReceivedListener(KDCDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public KDCMSRDataReceivedListener GetMSRDataReceivedListener() {
        return msrDataReceivedListener;
    }

    public void SetMSRDataReceivedListener(KDCMSRDataReceivedListener msrDataReceivedListener) {
        this.msrDataReceivedListener = msrDataReceivedListener;
    }

    public KDCNFCDataReceivedListener GetNFCDataReceivedListener() {
        return nfcDataReceivedListener;
    }

    public void SetNFCDataReceivedListener(KDCNFCDataReceivedListener nfcDataReceivedListener) {
        this.nfcDataReceivedListener = nfcDataReceivedListener;
    }

    public KDCGPSDataReceivedListener GetGPSDataReceivedListener() {
        return gpsDataReceivedListener;
    }

    public void SetGPSDataReceivedListener(KDCGPSDataReceivedListener gpsDataReceivedListener) {
        this.gpsDataReceivedListener = gpsDataReceivedListener;
    }

    public KDCErrorListener GetKDCErrorListener() {
        return kdcErrorListener;
    }

    public void SetKDCErrorListener(KDCErrorListener kdcErrorListener) {
        this.kdcErrorListener = kdcErrorListener;
    }

    public KPOSDataReceivedListener GetKPOSDataReceivedListener() {
        return posDataReceivedListener;
    }

    public void SetKPOSDataReceivedListener(KPOSDataReceivedListener posDataReceivedListener) {
        this.posDataReceivedListener = posDataReceivedListener;
    }

    public void SetContext(Context context) {
        // Only a weak reference is held, so the reader never keeps the context alive. Later
        // wrContext.get() calls can return null, and then modes that need a context fail with
        // 61952.
        wrContext = new WeakReference<>(context);

        if (connectionAgent != null)
            connectionAgent.setContext(context);
    }

    // Only For USB Port
    public boolean IsUsbAutoReconnectEnabled()
    {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
    }

    // Only For USB Port.
    @TargetApi(12)
    public int EnableUsbAutoReconnect(Context context, boolean enable)
    {
        // 61952 is returned when the context is null or the API level is below 18, even though the
        // annotation targets 12.
        int iRet = 61952;

        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return iRet;

        // Any earlier receiver is unregistered first, so at most one is registered.
        // unregisterReceiver throws IllegalArgumentException if the receiver was registered on a
        // different context.
        if(mKdcUsbReceiver != null)
        {
            context.unregisterReceiver(mKdcUsbReceiver);
        }
        mKdcUsbReceiver = null;

        if(enable)
        {
            IntentFilter filter = new IntentFilter();

            // Device Attatched - ACTION_USB_DEVICE_ATTACHED

            // Device Detatched - ACTION_USB_DEVICE_DETACHED
            filter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_DETACHED);
            mKdcUsbReceiver = new KDCUsbBroadcastReceiver(this);
            context.registerReceiver(mKdcUsbReceiver, filter);
            // This setting is the only record that the receiver is registered;
            // IsUsbAutoReconnectEnabled reads it.
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);
        }

        // Disabling also returns 0.
        iRet = 0;

        return iRet;
    }

    public int SetConnectionMode(KDCConstants.ConnectionMode newMode)
    {
        int iRet = 61952;

        // Asking for the current mode returns 0 and keeps the existing connection untouched.
        if(GetConnectionMode() != newMode)
        {
            KDCConnection newConnection = null;
            switch (newMode)
            {
                case BLUETOOTH_CLASSIC:
                    newConnection = new KDCBluetoothConnection(this, this, secureSocket);
                    settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                    iRet = 0;
                    break;
                case BLUETOOTH_SMART:
                    // BLE needs API 18, a live context and the BLE feature. Otherwise the result
                    // stays 61952 and the current mode and connection are left as they were.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Context context = wrContext.get();
                        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                            newConnection = new KDCLeSmartConnection(context, this, this, this, this);
                            settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                            iRet = 0;
                        }
                    }
                    break;
                case USB_HOST:
                    // USB host mode needs API 12, a live context and the USB host feature.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        Context context = wrContext.get();
                        if (context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
                            newConnection = new KDCUsbConnection(context, this, this, this);
                            settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                            iRet = 0;
                        }
                    }
                    break;
                case SOFTWARE_DECODER:
                    Context context = wrContext.get();
                    if (context != null) {
                        newConnection = new KDCSWDecoderConnection(context, this, this, this);
                        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);
                        iRet = 0;
                    }
                    break;
                case EZVSP:
                    // EZVSP is the only mode that clears ACTIVATED; every other mode sets it.
                    newConnection = new KDCServiceConnection(this, this, secureSocket);
                    settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
                    iRet = 0;
                    break;
            }
            // The old connection is torn down only after a new one was built, and before the field
            // is replaced.
            if(iRet == 0)
            {
                Log.i("KDCReader", "New Connection Mode : " + newMode);

                cleanupConnection();
                mConnectionMode = newMode;
                connection = newConnection;
            }
        } else {
            iRet = 0;
        }

        return iRet;
    }

    /**
     * In auto mode the connection mode follows the device subtype, but never switches away from
     * EZVSP. An agent is then chosen: the decoder agent for non-KDC USB devices, the
     * software-decode agent for SWDECODER, and the device agent otherwise. An agent of the right
     * type is reused; any other one is disposed before it is replaced.
     */
    private void selectConnectionMode(KDCDevice kdcDevice)
    {
        if(settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE))
        {
            if(GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP)
            {
                // Switching on a String throws NullPointerException if the subtype is null.
                switch (kdcDevice.GetSubType())
                {
                    case "SMART":
                        SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                        break;
                    case "USBDEVICE":
                        SetConnectionMode(KDCConstants.ConnectionMode.USB_HOST);
                        break;
                    case "SWDECODER":
                        SetConnectionMode(KDCConstants.ConnectionMode.SOFTWARE_DECODER);
                        break;
                    default:
                        SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
                        break;
                }
            }
        }
        boolean isActiveAgent = false;

        if (GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP) {
            switch (kdcDevice.GetSubType()) {
                case "USBDEVICE":
                    // Non-KDC USB devices are handled by the decoder agent
                    if (!KDCUsbConnection.isKDCDevice((UsbDevice) kdcDevice.GetDevice())) {
                        isActiveAgent = true;
                        if (!(connectionAgent instanceof KDCConnectionDecoderAgent)) {
                            if (connectionAgent != null) {
                                connectionAgent.dispose();
                            }
                            // wrContext.get() may already be null when the agent is created.
                            connectionAgent = new KDCConnectionDecoderAgent(wrContext.get());
                        }
                    }
                    break;
                case "SWDECODER":
                    isActiveAgent = true;
                    if (!(connectionAgent instanceof KDCConnectionSWDecodeAgent)) {
                        if (connectionAgent != null) {
                            connectionAgent.dispose();
                        }
                        connectionAgent = new KDCConnectionSWDecodeAgent(wrContext.get());
                    }
                    break;
            }
        }

        if (!isActiveAgent && !(connectionAgent instanceof KDCConnectionDeviceAgent)) {
            if (connectionAgent != null) {
                connectionAgent.dispose();
            }
            connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        }
    }

    public KDCConstants.ConnectionMode GetConnectionMode()
    {
        return mConnectionMode;
    }

    public boolean IsAutoConnectionModeEnabled()
    {
        return settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
    }

    public void EnableAutoConnectionMode(boolean enable)
    {
        if(enable)
        {
            settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        } else {
            settingManager.remove(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        }
    }

    KDCConnection getConnection(){
        return this.connection;
    }

    /**
     * Returns false if no connection exists yet. Earlier results and the manufacturer filter are
     * cleared first. In auto mode BLE is forced, and in EZVSP the scan is refused. Without auto
     * mode the scan runs on whatever connection is current.
     */
    public boolean StartScan(KDCScanResultListener listener)
    {
        boolean bRet = false;
        int iRet = 0;

        KDCConstants.ConnectionMode connectionMode = GetConnectionMode();

        if (connection != null) {
            mScanResultListener = listener;
            mManufacturerData = null;
            mAvailScannedDeviceList.clear();

            if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
                if (connectionMode != KDCConstants.ConnectionMode.EZVSP) {
                    // This may replace the connection field; startScan below reads the field
                    // again, so it targets the new connection.
                    iRet = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                } else {
                    iRet = 61952;
                }
            }

            ArrayList<String> serviceUuidList = new ArrayList<>();
            serviceUuidList.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
            serviceUuidList.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
            serviceUuidList.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());

            if (iRet == 0) {
                // The service UUID list is UART, immediate alert and device info.
                if (connection.startScan(this, serviceUuidList)) {
                    bRet = true;
                }
            }
        }
        return bRet;
    }

    public boolean StartScan(KDCScanResultListener listener, String manufacturerData, boolean includeHID)
    {
        boolean bRet = false;
        int iRet = 0;

        KDCConstants.ConnectionMode connectionMode = GetConnectionMode();

        if (connection != null) {
            // Check Manufacturer-Specific Data
            if (manufacturerData != null && !manufacturerData.isEmpty()) {
                mScanResultListener = listener;
                // The filter is cut to its first 16 characters.
                mManufacturerData = (manufacturerData.length() > 16) ? manufacturerData.substring(0, 16) : manufacturerData;
                mAvailScannedDeviceList.clear();

                if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
                    if (connectionMode != KDCConstants.ConnectionMode.EZVSP) {
                        iRet = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                    } else {
                        iRet = 61952;
                    }
                }

                ArrayList<String> serviceUuidList = new ArrayList<>();
                serviceUuidList.add(KDCLeSmartConnection.UART_SERVICE_UUID.toString());
                serviceUuidList.add(KDCLeSmartConnection.IMMEDIATE_ALERT_SERVICE_UUID.toString());
                serviceUuidList.add(KDCLeSmartConnection.DEVICE_INFO_SERVICE_UUID.toString());

                // The HID service is only added to the UUID list on request.
                if (includeHID)
                    serviceUuidList.add(KDCLeSmartConnection.HID_SERVICE_UUID.toString());

                if (iRet == 0) {
                    if (connection.startScan(this, serviceUuidList)) {
                        bRet = true;
                    }
                }
            }
        }
        return bRet;
    }

    public void StopScan()
    {
        // Listener and filter are cleared even when there is no connection.
        mScanResultListener = null;
        mManufacturerData = null;
        if (connection != null)
        {
            connection.stopScan();
        }
    }

    public boolean SetVSPServiceContext(Context context)
    {
        // A null context gives 61440, unlike the 61952 used elsewhere.
        int iRet = 61440;

        if(context != null)
        {
            wrContext = new WeakReference<>(context);

            if (this.connectionAgent != null)
                this.connectionAgent.setContext(context);

            iRet = SetConnectionMode(KDCConstants.ConnectionMode.EZVSP);
            if(iRet == 0)
            {
                // Auto connection mode is turned off so later scans and device selection do not
                // switch away from EZVSP.
                EnableAutoConnectionMode(false);
            }
        }

        return (iRet == 0);
    }

    public void StartVSPService(KVSPServiceStateListener listener) {
        // The last argument picks start (true) or bind (false). Null actions are passed on as they
        // are.
        setupVSP(null, null, listener, true);
    }

    public void StartVSPService(String startAction, String bindAction, KVSPServiceStateListener listener) {
        setupVSP(startAction, bindAction, listener, true);
    }

    public void BindVSPService(KVSPServiceStateListener listener) {
        setupVSP(null, null, listener, false);
    }

    public void BindVSPService(String action, KVSPServiceStateListener listener) {
        setupVSP(null, action, listener, false);
    }

}
