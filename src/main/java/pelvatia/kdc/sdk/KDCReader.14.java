package pelvatia.kdc.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx,
        KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener,
        KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    private boolean bIsSoftwareTrigger;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCConnection connection;
    private KDCDataReceivedListener dataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private KDCDeviceInfo kdcDeviceInfo;
    private KDCErrorListener kdcErrorListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private KPOSDataReceivedListener posDataReceivedListener;
    /**
     * Lock and condition signalled by the config thread once a connection is fully configured.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    private KDCConnectionAgent connectionAgent;
    private KDCSWDecoderActivationManager activationManager;

    /**
     * Runs the two-step licence check: the Pelvatia code is checked by the server, which returns
     * the Honeywell key. Then Honeywell activation runs if needed. The result always holds a
     * numeric code, even when the decoder is absent or the context is null.
     */
    public KDCSWDecoderActivationResult ActivateSoftwareDecoder(Context context, String activationCode) {
        KDCSWDecoderActivationResult swDecoderActivationResult = new KDCSWDecoderActivationResult();
        String resultMessage = null;
        String deviceId = null;
        // Default result, equal to the FAILED_UNKNOWN entry below. It is returned when the decoder
        // library is absent, when the context is null, and on any path that sets neither
        // activationResult nor another code.
        int returnCode = 62720;

        if (!isSwiftDecoderLoaded()) {
            swDecoderActivationResult.setResultCode(returnCode);
            return swDecoderActivationResult;
        }
        // Setup Mapping Table
        Map<ActivationResult, Integer> honeywellMappingTable = new HashMap<>();
        honeywellMappingTable.put(ActivationResult.FAILED_UNKNOWN, 62720);
        honeywellMappingTable.put(ActivationResult.SUCCESS, 0);
        honeywellMappingTable.put(ActivationResult.FAILED_NOT_CREATED, 62721);
        honeywellMappingTable.put(ActivationResult.FAILED_INSUFFICIENT_MEMORY, 62722);
        honeywellMappingTable.put(ActivationResult.FAILED_ALREADY_CREATED, 62723);
        honeywellMappingTable.put(ActivationResult.FAILED_FOLDER_PATH_ERROR, 62724);
        honeywellMappingTable.put(ActivationResult.FAILED_DEVICEID_ERROR, 62725);
        honeywellMappingTable.put(ActivationResult.FAILED_DEVICETYPE_ERROR, 62726);
        honeywellMappingTable.put(ActivationResult.FAILED_CUSTOMERID_ERROR, 62727);
        honeywellMappingTable.put(ActivationResult.FAILED_DEACTIVATION_NOT_ALLOWED, 62728);
        honeywellMappingTable.put(ActivationResult.FAILED_CURL_FAILURE, 62729);
        honeywellMappingTable.put(ActivationResult.FAILED_FLEXERA_FAILURE, 62730);
        honeywellMappingTable.put(ActivationResult.FAILED_INVALID_KEY, 62731);
        honeywellMappingTable.put(ActivationResult.FAILED_CLOCK_WINDBACK_DETECTED, 62732);
        honeywellMappingTable.put(ActivationResult.FAILED_NO_LICENSE_AVAILABLE, 62733);
        honeywellMappingTable.put(ActivationResult.FAILED_FLEXERA_COM, 62734);
        honeywellMappingTable.put(ActivationResult.FAILED_FLEXERA_NO_RESPONSE, 62735);
        // Pelvatia specific error
        honeywellMappingTable.put(ActivationResult.FAILED_NOT_ACTIVATED, 62770);

        Map<Integer, Integer> pelvatiaMappingTable = new HashMap<>();
        pelvatiaMappingTable.put(1001, 62821);
        pelvatiaMappingTable.put(1002, 62822);
        pelvatiaMappingTable.put(1003, 62823);
        pelvatiaMappingTable.put(1004, 62824);
        pelvatiaMappingTable.put(1005, 62825);
        pelvatiaMappingTable.put(1006, 62826);
        pelvatiaMappingTable.put(1100, 62827);
        ActivationResult activationResult = null;

        if (context != null) {
            deviceId = GetSoftwareDecoderDeviceId(context);
            Calendar calendar = Calendar.getInstance();
            if (!activationManager.isSamePelvatiaCode(context, activationCode)) {
                // activation code is updated.
                activationManager.setPelvatiaCode(context, activationCode);
            }
            // Cached path: a stored activation still inside its check period skips the server and
            // reuses the stored Honeywell code. If that stored code is null or empty,
            // activationResult stays null and the method returns the default 62720 without
            // contacting the server.
            if (activationManager.isPelvatiaCodeActivated(context) && !activationManager.isPelvatiaCodeCheckRequired(context, calendar.getTime())) {
                // pelvatia code is activated already and not expired yet.
                String honeywellActivationCode = activationManager.getHoneywellCode(context);
                if (honeywellActivationCode != null && !honeywellActivationCode.isEmpty()) {
                    if (!ActivationManager.isActivated(context)) {
                        // Call Honeywell activation
                        activationResult = ActivationManager.activate(context, honeywellActivationCode);
                    } else {
                        activationResult = ActivationResult.SUCCESS; // Already activated
                    }
                }
            } else {
                // Pelvatia activation check, which yields the Honeywell code
                try {
                    // deviceId is the ANDROID_ID value. It is null only when context is null, and
                    // this branch never runs then.
                    HashMap<String, Object> response = activationManager.activate(context, activationCode, deviceId);
                    String honeywellActivationCode = (String) response.get("refKey");
                    int resultCode = (Integer) response.get("code");
                    resultMessage = (String) response.get("codeMsg");
                    // Only server code 1000 with a non-empty refKey counts as success. Any other
                    // combination goes to the failure branch.
                    if (resultCode == 1000 && honeywellActivationCode != null && !honeywellActivationCode.isEmpty()) {
                        if (activationManager.setHoneywellCode(context, honeywellActivationCode)) {
                            if (!ActivationManager.isActivated(context)) {
                                // Call Honeywell activation
                                activationResult = ActivationManager.activate(context, honeywellActivationCode);
                            } else {
                                activationResult = ActivationResult.SUCCESS; // Already activated
                            }
                            // The activation time is stored only after Honeywell succeeds, so a
                            // failed Honeywell activation repeats the server check on the next
                            // call.
                            if (activationResult == ActivationResult.SUCCESS) {
                                // remember the activation time so the check is not repeated every call
                                activationManager.setPelvatiaCodeActivationStatus(context, true, calendar.getTime());
                            }
                        } else {
                            // activationResult stays null here, so the final table lookup cannot
                            // overwrite 62771.
                            returnCode = 62771; // failed to save Honeywell code
                        }
                    } else {
                        // Server codes missing from the table fall back to 62720. For example,
                        // 1003 maps to 62823 and 1007 maps to 62720.
                        if (pelvatiaMappingTable.get(resultCode) != null) {
                            returnCode = pelvatiaMappingTable.get(resultCode);
                        } else {
                            returnCode = 62720;
                        }
                        // Clearing the stored code and the activated flag makes the next call take
                        // the server path again.
                        activationManager.setHoneywellCode(context, "");
                        activationManager.setPelvatiaCodeActivationStatus(context, false, null); // Set Activating Failed
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    // A network or parse failure maps through the table to 62720. resultMessage
                    // stays null in that case.
                    activationResult = ActivationResult.FAILED_UNKNOWN;
                }
            }
        }

        // A non-null activationResult replaces any code set earlier. A result missing from the
        // table leaves returnCode unchanged.
        if (activationResult != null) {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, "KDCReader", "Activation Result is " + activationResult.getValue());
            if (honeywellMappingTable.get(activationResult) != null) {
                returnCode = honeywellMappingTable.get(activationResult);
            }
        }

        swDecoderActivationResult.setResultCode(returnCode);
        swDecoderActivationResult.setResultMessage(resultMessage);
        swDecoderActivationResult.setDeviceId(deviceId);

        return swDecoderActivationResult;
    }

    public boolean IsSoftwareDecoderActivated(Context context) {
        boolean bRet = false;
        if (isSwiftDecoderLoaded() && context != null && activationManager != null) {
            if (activationManager.isPelvatiaCodeActivated(context)) {
                // Both the stored Pelvatia flag and Honeywell's own state must report activation.
                bRet = ActivationManager.isActivated(context);
            }
        }
        return bRet;
    }

    public void SetSoftwareDecoderActivationPeriod(Context context, int period) {
        if (context != null && activationManager != null) {
            // Negative periods are clamped to 0.
            activationManager.setActivationPeriod(context, Math.max(period, 0));
        }
    }

    @SuppressLint("HardwareIds")
    public String GetSoftwareDecoderDeviceId(Context context) {
        String deviceId = null;
        if (context != null) {
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    public boolean SetSoftwareDecoderSetting(KDCSWDecoderSetting setting) {
        boolean bRet = false;

        // Decoder commands go out only when the software decoder library is loaded and the current
        // agent is the software-decode agent. Otherwise the method returns false, and nothing is
        // sent.
        if (isSwiftDecoderLoaded() && connectionAgent instanceof KDCConnectionSWDecodeAgent) {
            byte[] byteParam = KDCUtils.serialize(setting);
            // A setting that cannot be serialized returns false without sending a command.
            if (byteParam != null) {
                KDCCommandResult result = execCommand(new KDCCommand("SWdS", byteParam.length, byteParam));
                bRet = result.getStatus();
            }
        }
        return bRet;
    }

    public KDCSWDecoderSetting GetSoftwareDecoderSetting() {
        KDCSWDecoderSetting setting = null;

        if (isSwiftDecoderLoaded() && connectionAgent instanceof KDCConnectionSWDecodeAgent) {
            KDCCommandResult result = execCommand(new KDCCommand("SWdG"));
            try {
                // A payload of the wrong type gives a null setting instead of an exception.
                setting = KDCUtils.deserialize(result.getRawResult(), KDCSWDecoderSetting.class);
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        return setting;
    }

    public boolean SetSoftwareDecoderFullMatching(String matchString) {
        boolean bRet = false;

        if (isSwiftDecoderLoaded() && connectionAgent instanceof KDCConnectionSWDecodeAgent) {
            // A null match string is sent as an empty one.
            KDCCommandResult result = execCommand(new KDCCommand("SWdfmS", matchString == null ? "" : matchString));
            bRet = result.getStatus();
        }
        return bRet;
    }

    public boolean SetSoftwareDecoderPartialMatching(String matchString, int offset) {
        boolean bRet = false;

        if (isSwiftDecoderLoaded() && connectionAgent instanceof KDCConnectionSWDecodeAgent) {
            // The offset follows '#' as 8 upper-case hex digits. "ABC" with offset 10 gives
            // "ABC#0000000A", and offset -1 gives "ABC#FFFFFFFF".
            String param = String.format(Locale.US, "%s#%08X", matchString == null ? "" : matchString, offset);
            KDCCommandResult result = execCommand(new KDCCommand("SWdpmS", param));
            bRet = result.getStatus();
        }
        return bRet;
    }

    public boolean EnableSoftwareDecoderSendAll(boolean isEnable) {
        boolean bRet = false;

        if (isSwiftDecoderLoaded() && connectionAgent instanceof KDCConnectionSWDecodeAgent) {
            KDCCommandResult result = execCommand(new KDCCommand("SWdsaS", isEnable));
            bRet = result.getStatus();
        }
        return bRet;
    }

    /**
     * Detects the Honeywell decoder by loading its class. Every software-decoder method calls
     * this, and each call logs a stack trace when the class is absent.
     */
    private boolean isSwiftDecoderLoaded() {
        boolean bRet = false;
        try {
            Class.forName("com.honeywell.barcode.HSMDecoder");
            bRet = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    public static String GetKDCReaderVersion() {
        return "3.05.32.SW08";
    }

    public String GetSDKRevisionHistory() {
        return "Please refer to Android.SDK.ReleaseNote.pdf instead.";
    }

    /**
     * Fetches stored records one at a time. After each request it polls the reader's event flag,
     * which the data-dispatch threads set once a listener has returned.
     */
    private static class GetStoredDataSingleThread extends Thread {
        private static final String NAME = "KDCGetStoredDataThread";
        private static final int START_DELAY_TIME = 100; // milliseconds

        private volatile boolean isCancelled;
        private WeakReference<KDCReader> wrReader;
        private KDCProgressListener progressListener;

        GetStoredDataSingleThread(KDCReader kdcReader, KDCProgressListener progressListener) {
            super(NAME);
            wrReader = new WeakReference<>(kdcReader);
            this.progressListener = progressListener;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                if (progressListener != null) {
                    progressListener.onStarted();
                }

                try {
                    // An interrupt during the start delay reports onFailed(0) without sending any
                    // request.
                    Thread.sleep(START_DELAY_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    cancel();
                    if (progressListener != null) {
                        progressListener.onFailed(0);
                    }
                    return;
                }

                int index = 0;
                // The polling below sleeps 10 ms per try. 300 tries allow about 3 s per record,
                // and 1000 tries allow about 10 s for POS-capable readers.
                int retryMaxNum = 300;
                int storedBarcodeNum = kdcReader.GetNumberOfStoredBarcode();

                // POS-capable readers get a longer wait per record
                if (kdcReader.IsPOSSupported())
                    retryMaxNum = 1000;

                for (; !isInterrupted() && !isCancelled && index < storedBarcodeNum; index++) {
                    // A disconnect stops the transfer and ends in onFailed with the records
                    // received so far.
                    if (!kdcReader.IsConnected()) {
                        break;
                    }
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "index: 0x" + Integer.toHexString(index));
                    int numberOfTries = 0;
                    // The flag is cleared before the request is sent, so an event from an earlier
                    // record does not count as this record's reply.
                    kdcReader.setEventFired(false);
                    KDCCommand command = new KDCCommand("p", index)
                            .setTerminator("#").setWakeupNeeded(false);
                    kdcReader.execCommandNoWait(command);

                    // wait till receiving event - data received event.
                    while (!kdcReader.isEventFired() && !isCancelled) {
                        numberOfTries++;
                        try {
                            // Past the limit only the cancel flag is set. The loop ends at its
                            // next check, after one more sleep.
                            if (numberOfTries > retryMaxNum) {
                                cancel();
                            }
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            cancel();
                        }
                    }
                    // This breaks before index is incremented, so onFailed(index) reports how many
                    // records arrived before the failure.
                    if (!kdcReader.isEventFired() || isCancelled) {
                        break;
                    }
                    if (progressListener != null) {
                        progressListener.onProgress(storedBarcodeNum, index);
                    }
                }

                if (progressListener != null) {
                    // With zero stored records the loop never runs, and onCompleted fires at once.
                    if (index >= storedBarcodeNum) {
                        progressListener.onCompleted();
                    } else {
                        progressListener.onFailed(index);
                    }
                }
            } else {
                Log.e("KDCReader", "KDCReader is released already.");
                if (progressListener != null) {
                    progressListener.onFailed(0);
                }
            }
        }

        void cancel() {
            isCancelled = true;
        }
    }

    /**
     * Each dispatch thread holds the reader weakly, so a pending delivery does not keep a released
     * reader alive. The event flag is set only after the listener returns.
     */
    private static class KPOSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KPOSData posData;

        KPOSDataThread(KDCReader kdcReader, KPOSData posData) {
            wrReader = new WeakReference<>(kdcReader);
            this.posData = posData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                if (kdcReader.posDataReceivedListener != null) {
                    kdcReader.posDataReceivedListener.POSDataReceived(posData);
                }

                kdcReader.setEventFired(true);
            }
        }
    }

    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        DataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                if (kdcReader.dataReceivedListener != null) {
                    kdcReader.dataReceivedListener.DataReceived(wedgedData);
                }

                kdcReader.setEventFired(true);
            }
        }
    }

    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        GPSDataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                if (kdcReader.gpsDataReceivedListener != null) {
                    kdcReader.gpsDataReceivedListener.GPSDataReceived(wedgedData);
                }

                kdcReader.setEventFired(true);
            }
        }
    }

    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        MSRDataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                if (kdcReader.msrDataReceivedListener != null) {
                    kdcReader.msrDataReceivedListener.MSRDataReceived(wedgedData);
                }

                kdcReader.setEventFired(true);
            }
        }
    }

    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        NFCDataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                if (kdcReader.nfcDataReceivedListener != null) {
                    kdcReader.nfcDataReceivedListener.NFCDataReceived(wedgedData);
                }

                kdcReader.setEventFired(true);
            }
        }
    }

    private static class BarcodeDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        BarcodeDataThread(KDCReader kdcReader, KDCData wedgedData) {
            wrReader = new WeakReference<>(kdcReader);
            this.wedgedData = wedgedData;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                // The software-trigger flag is cleared before listeners run, for every delivered
                // barcode.
                kdcReader.bIsSoftwareTrigger = false;

                if (kdcReader.barcodeDataReceivedListener != null) {
                    kdcReader.barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);
                }
                // Barcode data that carries GPS is also passed to the GPS listener, before the
                // event flag is set.
                if (wedgedData._gpsData != null && kdcReader.gpsDataReceivedListener != null) {
                    kdcReader.gpsDataReceivedListener.GPSDataReceived(wedgedData);
                }

                kdcReader.setEventFired(true);
            }
        }
    }

    private static class UsbActionThread extends Thread {
        private static final String NAME = "UsbActionThread";
        private static final int WAIT_TIME = 1000;
        private WeakReference<KDCReader> wrReader;
        private boolean isAttached;

        UsbActionThread(KDCReader kdcReader, boolean isAttached) {
            super(NAME);
            wrReader = new WeakReference<>(kdcReader);
            this.isAttached = isAttached;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                KDCDevice prevDevice = kdcReader.getCurrentDevice();

                if (isAttached) {
                    // Check if permission is granted to access the newly-attached USB device
                    ArrayList<KDCDevice<?>> devices = kdcReader.GetAvailableDeviceListEx("AttachedUsbDevice");

                    // Stops at the first device without USB permission, reports 62464 for it and
                    // tries no further devices. Otherwise stops at the first successful connect.
                    for (KDCDevice<?> device : devices) {
                        if (!kdcReader.hasUsbPermission(device)) {
                            if (kdcReader.kdcErrorListener != null) {
                                kdcReader.kdcErrorListener.ErrorReceived(device, 62464);
                            }
                            break;
                        }

                        if (isInterrupted() || kdcReader.connectSync(device)) {
                            // Connected, finish this loop.
                            break;
                        }
                    }
                } else {
                    try {
                        // Waits WAIT_TIME (1000 ms) after a detach before looking for the
                        // Bluetooth device.
                        Thread.sleep(WAIT_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }

                    // Without a previous device name there is nothing to match, so no reconnect is
                    // attempted.
                    if (prevDevice == null || prevDevice.GetKdcName() == null) {
                        return;
                    }

                    // After detach, reconnect to the bonded Bluetooth device with the same name.
                    ArrayList<KDCDevice<?>> devices = kdcReader.GetAvailableDeviceListEx("BondedBluetooth");

                    for (KDCDevice device : devices) {
                        // Only the first bonded device with the same KDC name is tried, and the
                        // connect result is not checked.
                        if (prevDevice.GetKdcName().equals(device.GetKdcName())) {
                            kdcReader.connectSync(device);
                            break;
                        }
                    }
                }

            }
        }
    }

    private static class ConfigThread extends Thread {
        private static final String NAME = "ConfigThread";
        private WeakReference<KDCReader> wrReader;
        private KDCConnection storedConnection;
        private KDCDevice storedDevice;

        ConfigThread(KDCReader reader, KDCConnection connection, KDCDevice device) {
            setName(NAME);
            wrReader = new WeakReference<>(reader);
            this.storedConnection = connection;
            this.storedDevice = device;
        }

        @Override
        public void run() {
            KDCReader kdcReader = wrReader.get();

            boolean isNotificationAllowed = true;
            boolean isInitialized = false;
            BluetoothDevice btDevice = null;

            if (kdcReader != null && storedConnection != null && storedDevice != null
                    && !Thread.currentThread().isInterrupted()) {
                // Only BLUETOOTH devices supply a BluetoothDevice. Other types pass null to the
                // listeners.
                if (storedDevice.GetType().equals("BLUETOOTH")) {
                    try {
                        btDevice = (BluetoothDevice) storedDevice.GetDevice();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }

                // State 7 fires before configuration starts. The end states follow: 3 on success,
                // 8 on failure, and none if the connection was dropped.
                kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 7);
                try {
                    // A NullPointerException during configuration counts as a failed
                    // initialization.
                    isInitialized = kdcReader.configureKDCReader(storedConnection);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                // Check if connection has been terminated.
                if (isInterrupted() && !storedConnection.isConnected()) {
                    // consider this connection to be terminated already
                    isNotificationAllowed = false;
                    Log.i("KDCReader", "connection closed. stored: " + storedConnection + "(" + storedConnection.isConnected()
                            + ") current:" + kdcReader.getConnection() + "(" + kdcReader.IsConnected() + ")");
                } else if (isInitialized) {
                    KDCDeviceInfo kdcDeviceInfo = kdcReader.kdcDeviceInfo;

                    Log.i("KDCReader", "ConfigureKDCReader success...");

                    if (kdcDeviceInfo != null && storedDevice.GetType().equals("USB")) {
                        String serialNumber = kdcDeviceInfo.GetSerialNumber();
                        String modelName = kdcDeviceInfo.GetModelName();

                        if (serialNumber != null && modelName != null) {
                            String subName = modelName;
                            // The USB name is the "KDC" plus digits part of the model name, plus
                            // the last 6 serial characters. Model "KDC270C" with serial
                            // "AB123456789" gives "KDC270[456789]". A serial shorter than 6
                            // characters leaves the name unchanged.
                            Pattern kdcPattern = Pattern.compile("KDC[0-9]+");
                            Matcher kdcMatcher = kdcPattern.matcher(modelName);

                            if (kdcMatcher.find()) {
                                subName = kdcMatcher.group();
                            }

                            try {
                                String subSerialNumber = serialNumber.substring(serialNumber.length() - 6);
                                storedDevice.setKdcName(subName + "[" + subSerialNumber + "]");
                            } catch (IndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Waiters on connLock/connCond are woken only after a successful
                    // configuration, before state 3 fires.
                    kdcReader.sendSignal(kdcReader.connLock, kdcReader.connCond);
                } else {
                    Log.w("KDCReader", "ConfigureKDCReader failed...");
                    isNotificationAllowed = false;
                    kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 8);
                    // On failure the reader disconnects, and the agent listener is detached so the
                    // agent sends no further callbacks.
                    kdcReader.disconnect(false, false);
                    kdcReader.connectionAgent.setAgentListener(null);
                }

                if (isNotificationAllowed) {
                    kdcReader.fireKDCConnectionListener(storedDevice, btDevice, 3);
                }
            } else {
                Log.i("KDCReader", "Reader: " + kdcReader + " Connection: " + storedConnection + " Device:" + storedDevice);
            }
        }
    }
}
