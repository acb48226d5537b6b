package pelvatia.kdc.sdk;
import java.nio.ByteBuffer;
import java.util.Arrays;

import pelvatia.kdc.sdk.KDCConstants.AIMIDStatus;
import pelvatia.kdc.sdk.KDCConstants.BluetoothAutoPowerOffDelay;
import pelvatia.kdc.sdk.KDCConstants.BluetoothAutoPowerOnDelay;
import pelvatia.kdc.sdk.KDCConstants.DataFormat;
import pelvatia.kdc.sdk.KDCConstants.DataProcess;
import pelvatia.kdc.sdk.KDCConstants.DeviceProfile;
import pelvatia.kdc.sdk.KDCConstants.MRZMode;
import pelvatia.kdc.sdk.KDCConstants.Volume;
import pelvatia.kdc.sdk.KDCConstantsPrivate.KDC.ModelConfig;

/**
 * Each public getter or setter sends one device command through execCommand or
 * execCommandWoTerminator and reads back either the status or the raw result. Model details are
 * cached in kdcDeviceInfo once the barcode option or symbology is first read.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    private GetStoredDataSingleThread getStoredDataThread;
    private KDCDeviceInfo kdcDeviceInfo;

    public String SetDisplayMessageAndGetUserConfirmation(String message)
    {

        // The command waits up to 60000 ms (60 s) for the user to confirm on the device. It is
        // sent without a terminator, so the message text forms the rest of the command.
        KDCCommandResult result = execCommandWoTerminator(new KDCCommand("GMQ", message).setWaitTime(60000));

        return result.getResult();
    }

    public String SetDisplayMessageAndGetUserConfirmation(byte[] messageBuffer)
    {
        final byte[] cmd = "GMQ".getBytes();
        String resultData = null;
        // A null or empty buffer sends nothing and returns null. Otherwise the command is "GMQ"
        // followed by the raw bytes. For example, a 5-byte message gives an 8-byte command.
        if (messageBuffer != null && messageBuffer.length != 0) {
            byte[] commandBytes = new byte[cmd.length + messageBuffer.length];
            System.arraycopy(cmd, 0, commandBytes, 0, cmd.length);
            System.arraycopy(messageBuffer, 0, commandBytes, cmd.length, messageBuffer.length);
            KDCCommandResult result = execCommandWoTerminator(new KDCCommand(commandBytes).setWaitTime(60000));
            resultData = result.getResult();
        }
        return resultData;
    }

    public boolean EnablePartialDisplayMenuEntry(boolean partialDisplayMenuEntry)
    {
        KDCCommandResult result = execCommand(new KDCCommand("Gpm", partialDisplayMenuEntry));
        return result.getStatus();
    }

    public boolean SetPartialDataDisplayStartPosition(int partialDisplayStartPostion)
    {
        // Numeric arguments are closed with "#" so the device can tell where the number ends.
        KDCCommand command = new KDCCommand("Gps", partialDisplayStartPostion).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetPartialDataDisplayLength(int partialDisplayDatalength)
    {
        KDCCommand command = new KDCCommand("Gpl", partialDisplayDatalength).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public Volume GetBeepVolume() {
        // NONE stands for "beep off". The stored level is only queried while beeping is enabled.
        return IsBeepSoundEnabled() ? getBeeperVolume() : Volume.NONE;
    }

    public void SetBeepVolume(Volume volume) {

        // NONE only turns beeping off and leaves the stored level untouched. Any other volume
        // first turns beeping on and then sets the level.
        if (volume == Volume.NONE) {
            EnableBeepSound(false);
        }
        else
        {
            EnableBeepSound(true);
            setBeeperVolume(volume);
        }
    }

    private Volume getBeeperVolume() {
        KDCCommandResult result = execCommand(new KDCCommand("Gb3"));
        // The raw value is shifted by one before the lookup, so a raw 0 becomes index 1.
        return Volume.GetVolume(KDCConverter.ToInt32(result.getRawResult()) + 1);
    }

    private boolean setBeeperVolume(Volume volume) {
        // The device takes only a high/not-high flag. HIGH sends true, and every other volume, LOW
        // included, sends false.
        KDCCommandResult result = execCommand(new KDCCommand("GbV", volume == Volume.HIGH));
        return result.getStatus();
    }

    public boolean EnableHighBeepVolume(boolean isEnable) {
        Volume volume = isEnable ? Volume.HIGH : Volume.LOW;
        return setBeeperVolume(volume);
    }

    public boolean IsHighBeepVolumeEnabled() {
        Volume volume = getBeeperVolume();
        return volume == Volume.HIGH;
    }

    public boolean EnableBeepSound(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("Gb", isEnable));
        return result.getStatus();
    }

    public boolean IsBeepSoundEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("Gb2"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnablePowerOnBeep(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("GbPS", isEnable));
        return result.getStatus();
    }

    public boolean IsPowerOnBeepEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GbPG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableBeepOnScan(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("GbSS", isEnable));
        return result.getStatus();
    }

    public boolean IsBeepOnScanEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GbSG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableBeepOnConnect(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("GbCS", isEnable));
        return result.getStatus();
    }

    public boolean IsBeepOnConnectEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GbCG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableVibrator(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("GnVS", isEnable));
        return result.getStatus();
    }

    public boolean IsVibratorEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GnVG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableBluetoothPower(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bT1", isEnable));
        return result.getStatus();
    }

    // "bT0" returns the Bluetooth settings as a bit mask; each getter below tests one bit.
    public boolean IsBluetoothPowerEnabled() {
        // The second argument selects the setting within the mask: 1 toggle, 2 power, 4 power-off
        // message, 8 auto connect, 16 auto power on, 32 auto power off, 64 beep warning, 128
        // wakeup nulls. Each getter queries the device again; nothing is cached.
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 2);
    }

    public boolean EnableBluetoothAutoConnect(boolean autoBTConnectON) {
        KDCCommandResult result = execCommand(new KDCCommand("bT3", autoBTConnectON));
        return result.getStatus();
    }

    public boolean IsAutoConnectEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 8);
    }

    public boolean EnableBluetoothAutoPowerOn(boolean autoBTPowerON) {
        KDCCommandResult result = execCommand(new KDCCommand("bT4", autoBTPowerON));
        return result.getStatus();
    }

    public boolean IsAutoPowerOnEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 16);
    }

    public boolean EnableBluetoothAutoPowerOff(boolean autoBTPowerOff) {
        KDCCommandResult result = execCommand(new KDCCommand("bT5", autoBTPowerOff));
        return result.getStatus();
    }

    public boolean IsBluetoothAutoPowerOffEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 32);
    }

    public boolean EnableBluetoothBeepWarning(boolean enableDisconnectionBeepWarning) {
        KDCCommandResult result = execCommand(new KDCCommand("bT6", enableDisconnectionBeepWarning));
        return result.getStatus();
    }

    public boolean IsBluetoothBeepWarningEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 64);
    }

    public boolean SetDeviceProfile(DeviceProfile profile) {
        KDCCommand command = new KDCCommand("bTc", profile.GetValue()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public DeviceProfile GetDeviceProfile() {
        KDCCommandResult result = execCommand(new KDCCommand("bTcG"));
        return DeviceProfile.GetDeviceProfile(KDCConverter.ToInt32(result.getRawResult()));
    }

    public BluetoothAutoPowerOffDelay GetBluetoothAutoPowerOffTimeout() {
        KDCCommandResult result = execCommand(new KDCCommand("bT70"));
        return BluetoothAutoPowerOffDelay.GetBluetoothAutoPowerOffDelay(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetBluetoothAutoPowerOffTimeout(BluetoothAutoPowerOffDelay bluetoothAutoPowerOffDelay) {
        // The delay is sent as the decimal text of GetMinutes(), followed by "#".
        KDCCommand command = new KDCCommand("bT71", bluetoothAutoPowerOffDelay.GetMinutes() + "").setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean EnableBluetoothPowerOffMessage(boolean btPowerMessageToHostOn)
    {
        // On or off is carried by the command name itself ("bT81" or "bT80"), with no argument.
        KDCCommandResult result = execCommand(new KDCCommand(btPowerMessageToHostOn ? "bT81" : "bT80"));
        return result.getStatus();
    }

    public boolean IsPowerOffMessageEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 4);
    }

    public String GetBluetoothMACAddress() {
        KDCCommandResult result = execCommand(new KDCCommand("bT9"));
        return result.getResult();
    }

    public BluetoothAutoPowerOnDelay GetBluetoothAutoPowerOnDelay() {
        KDCCommandResult result = execCommand(new KDCCommand("bTO0"));
        return BluetoothAutoPowerOnDelay.GetBluetoothAutoPowerOnDelay(KDCConverter.ToInt(result.getRawResult()));
    }

    public boolean SetBluetoothAutoPowerOnDelay(BluetoothAutoPowerOnDelay delay)
    {
        // The enum's ordinal is what goes to the device, so reordering BluetoothAutoPowerOnDelay
        // constants changes the value sent.
        KDCCommand command = new KDCCommand("bTO1", delay.ordinal() + "").setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }
    public String GetBluetoothFirmwareVersion() {
        KDCCommandResult result = execCommand(new KDCCommand("bTV"));
        return result.getResult();
    }

    public boolean EnableBluetoothWakeupNull(boolean BTWakeupNullON)
    {
        KDCCommandResult result = execCommand(new KDCCommand(BTWakeupNullON ? "bTW1" : "bTW0"));
        return result.getStatus();
    }

    public boolean IsWakeupNullsEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 128);
    }

    public boolean EnableBluetoothToggle(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTHA", isEnable));
        return result.getStatus();
    }

    public boolean IsBluetoothToggleEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bT0"));
        return KDCConverter.ToBoolean(result.getRawResult(), 1);
    }

    public boolean EnableBluetoothDisconnectButton(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("bTdS", isEnable));
        return result.getStatus();
    }

    public boolean IsBluetoothDisconnectButtonEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("bTdG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public int GetMinimumBarcodeLength()
    {
        KDCCommandResult result = execCommand(new KDCCommand("l"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetMinimumBarcodeLength(int minimumBarcodeLength)
    {
        // Allows up to 10000 ms for the device to answer.
        KDCCommand command = new KDCCommand("L", minimumBarcodeLength).setTerminator("#").setWaitTime(10000);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public int GetNumberOfStoredBarcode() {
        KDCCommandResult result = execCommand(new KDCCommand("N"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public void GetStoredDataSingle()
    {
        // Same as the overload below, with no progress listener.
        GetStoredDataSingle(null);
    }

    public void GetStoredDataSingle(KDCProgressListener progressListener) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "GetStoredDataSingle");

        // At most one stored-data thread runs at a time. A previous thread is interrupted if still
        // alive and is always cancelled before the new one starts.
        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive()) {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();
        }
        getStoredDataThread = new GetStoredDataSingleThread(this, progressListener);
        getStoredDataThread.start();
    }

    public KDCBarcodeOption GetBarcodeOption() {
        // Device info is built on first use from the serial number. When the serial number leaves
        // the model UNVERIFIED, the feature string is queried and parsed as well. Later calls
        // reuse the cached object.
        if (kdcDeviceInfo == null) {
            kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
            if (kdcDeviceInfo.getModelConfig() == ModelConfig.UNVERIFIED) {
                String featureStr = GetModelFeatureString();
                kdcDeviceInfo.parseModelFeatureStr(featureStr);
            }
        }

        // The reply is 8 bytes on 2D models and 4 bytes otherwise. The expected length must match
        // so that the whole option block is read.
        KDCCommand kdcCommand = new KDCCommand("o").setResponseLength(kdcDeviceInfo.IsModel2D() ? 8 : 4);
        KDCCommandResult result = execCommand(kdcCommand);
        KDCBarcodeOption kdcBarcodeOption = new KDCBarcodeOption(result.getRawResult());

        kdcBarcodeOption.Initialize(kdcDeviceInfo);

        return kdcBarcodeOption;
    }

    public boolean SetBarcodeOption(KDCBarcodeOption barcodeOption, KDCDeviceInfo kdcDeviceInfo) {
        KDCCommand command = new KDCCommand("O", barcodeOption.GetCommand(kdcDeviceInfo)).setTerminator("#").setWaitTime(10000);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean DisableAllOptions() {
        byte[] disabledAllOptions = new byte[8];
        Arrays.fill(disabledAllOptions, (byte) 0);
        // Returns false without sending anything when device info has not yet been built by
        // GetBarcodeOption or GetSymbology.
        return kdcDeviceInfo != null && SetBarcodeOption(new KDCBarcodeOption(disabledAllOptions), kdcDeviceInfo);
    }

    public boolean EnableAllOptions() {
        byte[] enabledAllOptions;
        // 2D models take an 8-byte pattern and other models a 4-byte one, matching the lengths
        // read back by "o".
        if (IsModel2D()) {
            enabledAllOptions = ByteBuffer.allocate(8)
                    .putInt(-2146435064)
                    .putInt(4, 71585379)
                    .array();
        } else {
            enabledAllOptions = ByteBuffer.allocate(4).putInt(-53936639).array();
        }
        return kdcDeviceInfo != null && SetBarcodeOption(new KDCBarcodeOption(enabledAllOptions), kdcDeviceInfo);
    }

    public KDCSymbology GetSymbology() {
        if (kdcDeviceInfo == null) {
            kdcDeviceInfo = new KDCDeviceInfo(getSerialNumber());
            if (kdcDeviceInfo.getModelConfig() == ModelConfig.UNVERIFIED) {
                String featureStr = GetModelFeatureString();
                kdcDeviceInfo.parseModelFeatureStr(featureStr);
            }
        }

        // Uses the same 8-or-4-byte reply length as the "o" query. The MRZ mode needs the device
        // info, so it is resolved after the info is cached.
        KDCCommand kdcCommand = new KDCCommand("s").setResponseLength(kdcDeviceInfo.IsModel2D() ? 8 : 4);
        KDCCommandResult result = execCommand(kdcCommand);
        KDCSymbology kdcSymbology = new KDCSymbology(result.getRawResult());
        MRZMode mrzMode = GetMRZMode(kdcDeviceInfo);
        kdcSymbology.Initialize(kdcDeviceInfo, mrzMode);

        return kdcSymbology;
    }

    public boolean SetSymbology(KDCSymbology symbology, KDCDeviceInfo kdcDeviceInfo) {
        KDCCommand command = new KDCCommand("S", symbology.GetCommand(kdcDeviceInfo)).setTerminator("#").setWaitTime(10000);
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean DisableAllSymbologies() {
        byte[] disabledAllSymbol = new byte[8];
        Arrays.fill(disabledAllSymbol, (byte) 0);
        return kdcDeviceInfo != null && SetSymbology(new KDCSymbology(disabledAllSymbol), kdcDeviceInfo);
    }

    public boolean EnableAllSymbologies() {
        ByteBuffer byteBuffer;
        if (IsModel2D()) byteBuffer = ByteBuffer.allocate(8);
        else byteBuffer = ByteBuffer.allocate(4);

        // SKXPRO uses its own value for the second 4-byte word. The first word is the same for all
        // 2D models.
        if (IsModel2D()) {
            byteBuffer.putInt(33554431);
            if (kdcDeviceInfo.getModelConfig() != ModelConfig.SKXPRO) {
                byteBuffer.putInt(4, 2095103);
            } else {
                byteBuffer.putInt(4, 2047);
            }
        } else {
            byteBuffer.putInt(1048575);
        }
        return kdcDeviceInfo != null && SetSymbology(new KDCSymbology(byteBuffer.array()), kdcDeviceInfo);
    }

    public MRZMode GetMRZMode(KDCDeviceInfo kdcDeviceInfo) {
        MRZMode mrzMode = MRZMode.MRZ_MODE_NONE;
        // Only 2D barcode models can have an MRZ mode. Null device info returns MRZ_MODE_NONE
        // without talking to the device.
        if (kdcDeviceInfo != null && kdcDeviceInfo.IsBarcode() && kdcDeviceInfo.IsModel2D()) {
            ModelConfig modelConfig = kdcDeviceInfo.getModelConfig();
            switch (modelConfig) {
                case KDC30:
                case KDC30i:
                    mrzMode = MRZMode.MRZ_MODE_NONE;
                    break;

                // These models are fixed to OCR mode and are never queried.
                case KDC300:
                case KDC420:
                case KDC425:
                case KDC350C:
                case KDC450:
                case KDC425R2:
                case KDC421:
                case KDC450UHF:
                case KDCSWDECODER:
                    mrzMode = MRZMode.MRZ_MODE_OCR;
                    break;

                default:
                    // Other models report MRZ support through the "IDV" response.
                    KDCCommandResult result = execCommand(new KDCCommand("IDV"));
                    // MRZ is reported only when the command succeeds and its text starts with
                    // "BD". A failure or a null result gives MRZ_MODE_NONE.
                    mrzMode = result.getStatus() && result.getResult() != null && result.getResult().startsWith("BD") ? MRZMode.MRZ_MODE_MRZ : MRZMode.MRZ_MODE_NONE;
                    break;

            }
        }
        return mrzMode;
    }

    public int GetScanTimeout()
    {
        KDCCommandResult result = execCommand(new KDCCommand("t"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public boolean SetScanTimeout(int scanTimeout)
    {
        // The value is clamped to 100..10000 before sending. For example, 50 becomes 100 and 20000
        // becomes 10000.
        if(scanTimeout < 100) { scanTimeout = 100; }
        else if(scanTimeout > 10000) { scanTimeout = 10000; }
        KDCCommand command = new KDCCommand("T", scanTimeout).setWaitTime(5000).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public boolean SetDataProcessMode(DataProcess dataProcess)
    {
        // Sends the enum ordinal as text, so the order of the DataProcess constants is part of the
        // protocol.
        KDCCommand command = new KDCCommand("U", Integer.toString(dataProcess.ordinal())).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public DataProcess GetDataProcessMode()
    {
        KDCCommandResult result = execCommand(new KDCCommand("u"));
        return DataProcess.GetDataProcess(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetDataFormat(DataFormat dataFormat) {
        // Sends the ordinal, so reordering DataFormat constants changes the value sent. This is
        // written with "w" but read back with "GnF".
        KDCCommand command = new KDCCommand("w", dataFormat.ordinal()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        // The cached format is updated only if device info already exists; it is not created here.
        if (kdcDeviceInfo != null) {
            kdcDeviceInfo.setDataFormat(dataFormat);
        }
        return result.getStatus();
    }

    public DataFormat GetDataFormat() {
        KDCCommandResult result = execCommand(new KDCCommand("GnF"));
        // Returns null when the device reports failure.
        return result.getStatus() ? DataFormat.GetDataFormat(KDCConverter.ToInt32(result.getRawResult())) : null;
    }

    public boolean SetSecurityLevel(int level)
    {
        KDCCommand command = new KDCCommand("Z", level).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public int GetSecurityLevel()
    {
        KDCCommandResult result = execCommand(new KDCCommand("z"));
        return KDCConverter.ToInt32(result.getRawResult());
    }

    public String GetDataPrefix() {
        KDCCommandResult result = execCommand(new KDCCommand("GEGP"));
        String prefix = result.getResult();

        // A successful reply with no text becomes "", so "" means "no prefix" and null means the
        // query failed.
        if (result.getStatus()) {
            if (prefix == null) {
                prefix = "";
            }
        }
        return prefix;
    }

    public boolean SetDataPrefix(String prefix) {
        // The length is sent before the text, without a terminator. For example, "AB" sends length
        // 2 then "AB". A null prefix throws NullPointerException at length().
        KDCCommandResult result = execCommandWoTerminator(new KDCCommand("GESP", prefix.length(), prefix));
        return result.getStatus();
    }

    public String GetDataSuffix() {
        KDCCommandResult result = execCommand(new KDCCommand("GEGS"));
        String suffix = result.getResult();

        // As with the prefix, "" means "no suffix" and null means the query failed.
        if (result.getStatus()) {
            if (suffix == null) {
                suffix = "";
            }
        }
        return suffix;
    }

    public boolean SetDataSuffix(String suffix) {
        // Same length-then-text encoding as SetDataPrefix. A null suffix throws at length().
        KDCCommandResult result = execCommandWoTerminator(new KDCCommand("GESS", suffix.length(), suffix));
        return result.getStatus();
    }

    public boolean EnableAgeVerify(boolean isEnable) {
        KDCCommandResult result = execCommand(new KDCCommand("GVAS", isEnable));
        return result.getStatus();
    }

    public boolean IsAgeVerifyEnabled() {
        KDCCommandResult result = execCommand(new KDCCommand("GVAG"));
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean SetAIMIDSetting(AIMIDStatus status)
    {
        KDCCommand command = new KDCCommand("GESA", status.GetValue()).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        return result.getStatus();
    }

    public AIMIDStatus GetAIMIDSetting()
    {
        KDCCommandResult result = execCommand(new KDCCommand("GEGA"));
        return AIMIDStatus.GetAIMIDStatus(KDCConverter.ToInt32(result.getRawResult()));
    }

    public KDCPartialDataOptions GetBarcodePartialDataOption()
    {
        // Issues three separate device queries, one for each field.
        return new KDCPartialDataOptions(GetPartialDataStartPosition(),GetPartialDataLength(), GetPartialDataAction());
    }
}
