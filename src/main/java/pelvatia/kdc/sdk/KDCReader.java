package pelvatia.kdc.sdk;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {

    private static final String TAG = "KDCReader";
    private static final String SKX_NAME_PREFIX = "SKX";
    private static final String KDC_NAME_PREFIX = "KDC";
    private static final String KDC_NAME_PATTERN = "KDC[0-9]+";
    private static final String SKX_NAME_PATTERN = "SKX[0-9|A-Z]+";
    private static final int KDC_NAME_SERIAL_LENGTH = 6;
    private static final int READING_BEEP_TONE_VOLUME = 100;
    private static final int READING_BEEP_TONE_DURATION = 150;
    private static final String KDCReaderVersion = "3.05.32.SW08";
    private static final int RETRY_NUM_OF_GET_SERIAL_NUMBER = 4;
    private static final String HSMDECODER_NAME = "com.honeywell.barcode.HSMDecoder";
    private static final int MAX_MANUFACTURER_DATA = 16;
    private static final int IMAGER_FIRST_OPTION_ALL = -2146435064;
    private static final int LASER_OPTION_ALL = -53936639;
    private static final int IMAGER_SECOND_OPTON_ALL = 71585379;
    private static final int LASER_SYMBOL_ALL = 0x000FFFFF;
    private static final int IMAGER_FIRST_SYMBOL_ALL = 0x01FFFFFF;
    private static final int IMAGER_SECOND_SYMBOL_ALL = 2095103;
    private static final int IMAGER_SECOND_SYMBOL_EXCEPT_POSTAL = 0x000007FF;
    private static final int SD_FINDING_CUSTOM_KEY_LENGTH = 8;
    private static final String STR_EMPTY = "";

    private static final String UHF_HEADER_MARK = "H";
    private static final String UHF_PADDING_STRING = "0";
    private static final String UHF_MODULE_VERSION_PREFIX = "1.";
    private static final int UHF_HEADER_LENGTH = 5;
    private static final int UHF_MESSAGE_UNIT_LENGTH = 8;
    private static final int UHF_DATA_UNIT_LENGTH = 2;
    private static final int UHF_CONTROL_LENGTH = 1;
    private static final int UHF_PASSWORD_LENGTH = 4;
    private static final int UHF_TIMEOUT_UNIT = 100;
    private static final int UHF_SELECT_PARAM_SIZE = 7;
    private static final int UHF_QUERY_PARAM_SIZE = 7;
    /**
     * Each UHF_MIN_/UHF_MAX_ pair is an inclusive range for the matching parameter.
     */
    private static final int UHF_MIN_SEL_RANGE = 0;
    private static final int UHF_MAX_SEL_RANGE = 3;
    private static final int UHF_MIN_SESSION_RANGE = 0;
    private static final int UHF_MAX_SESSION_RANGE = 3;
    private static final int UHF_MIN_TREXT_RANGE = 0;
    private static final int UHF_MAX_TREXT_RANGE = 1;
    private static final int UHF_MIN_DR_RANGE = 0;
    private static final int UHF_MAX_DR_RANGE = 1;
    private static final int UHF_MIN_INVENTORY_FLAG_RANGE = 0;
    private static final int UHF_MAX_INVENTORY_FLAG_RANGE = 1;
    private static final int UHF_MIN_ACTION_RANGE = 0;
    private static final int UHF_MAX_ACTION_RANGE = 7;
    private static final int UHF_MIN_CYCLE_RANGE = 0;
    private static final int UHF_MAX_CYCLE_RANGE = 3;
    private static final int UHF_MIN_SLOT_NUM_RANGE = 0;
    private static final int UHF_MAX_SLOT_NUM_RANGE = 15;
    private static final int UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT = 1;
    private static final int UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT = 600;
    private static final int UHF_MIN_READING_TIMEOUT = 0;
    private static final int UHF_MAX_READING_TIMEOUT = 65535;
    private static final int UHF_MIN_BEEP_COUNT = 0;
    private static final int UHF_MAX_BEEP_COUNT = 50;
    private static final int UHF_MIN_MASK_LENGTH = 0;
    private static final int UHF_MAX_MASK_LENGTH = 0xFF;
    private static final int UHF_MAX_READ_TAG_LENGTH = 128;
    private static final int UHF_MAX_WRITE_TAG_LENGTH = 64;
    private static final int UHF_MIN_TIMEOUT = 0;
    private static final int UHF_MAX_TIMEOUT = 0xFF;
    private static final int UHF_MASK_MAX_LENGTH = 32;
    private static final int UHF_MIN_READ_TID_LENGTH = 0;
    private static final int UHF_MAX_READ_TID_LENGTH = 31;
    private static final int UHF_MIN_READ_TID_ADDRESS = 0;
    private static final int UHF_MAX_READ_TID_ADDRESS = 31;

    /**
     * As a signed byte, -2 is 0xFE, the TLV terminator. 0x03 below is the NDEF message TLV type.
     */
    private static final byte NDEF_TLV_TERMINATOR = -2;
    private static final byte NDEF_FORMAT_INDICATOR = 0x03;

    private int mConnectionState = 0;
    private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
    private int toneType = 92;
    private WeakReference<Context> wrContext = new WeakReference<>(null);
    private KDCDeviceInfo kdcDeviceInfo;
    private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;
    private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();
    private boolean bIsSoftwareTrigger;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private KDCSWDecoderActivationManager activationManager;
    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
    private Map<String, String> uniqueUhfData;
    private boolean isUniqueUhfEnabled;

    /**
     * Each data thread holds the reader only weakly, so a queued delivery does not keep the reader
     * alive. If the reader has been collected, nothing is delivered and eventFired stays
     * unchanged.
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
                if (kdcReader.posDataReceivedListener != null) kdcReader.posDataReceivedListener.POSDataReceived(posData);
                // Set even when no listener is registered, so eventFired means the event was
                // handled, not that a listener saw it.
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
                if (kdcReader.msrDataReceivedListener != null) kdcReader.msrDataReceivedListener.MSRDataReceived(wedgedData);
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
                if (kdcReader.nfcDataReceivedListener != null) kdcReader.nfcDataReceivedListener.NFCDataReceived(wedgedData);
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
                if (kdcReader.dataReceivedListener != null) kdcReader.dataReceivedListener.DataReceived(wedgedData);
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
                if (kdcReader.gpsDataReceivedListener != null) kdcReader.gpsDataReceivedListener.GPSDataReceived(wedgedData);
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
                KDCReader reader = kdcReader;
                // Cleared before the listener runs, so a listener that reads the trigger state
                // sees the trigger as finished.
                reader.bIsSoftwareTrigger = false;
                if (reader.barcodeDataReceivedListener != null)
                    reader.barcodeDataReceivedListener.BarcodeDataReceived(wedgedData);
                // A barcode that carries GPS data is also sent to the GPS listener, after the
                // barcode listener.
                if (wedgedData._gpsData != null && reader.gpsDataReceivedListener != null)
                    reader.gpsDataReceivedListener.GPSDataReceived(wedgedData);
                // Set only after both listeners have returned.
                reader.setEventFired(true);
            }
        }
    }

    private Thread activateThread;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private BarcodeDataThread barcodeThread;
    private ConfigThread configThread;
    private KDCConnection connection;
    private KDCDevice<?> currentDevice;
    private KDCDataReceivedListener dataReceivedListener;
    private DataThread dataThread;
    private volatile boolean disconnectByUser;
    private volatile boolean eventFired;
    private GetStoredDataSingleThread getStoredDataThread;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private GPSDataThread gpsThread;
    private boolean isStartOnly;
    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private KDCErrorListener kdcErrorListener;
    private KDCUsbBroadcastReceiver mKdcUsbReceiver;
    private KDCScanResultListener mScanResultListener;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private MSRDataThread msrThread;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private NFCDataThread nfcThread;
    private KPOSDataReceivedListener posDataReceivedListener;
    private KPOSDataThread posThread;
    private boolean secureSocket;
    private ServiceConnection serviceConn;
    private KVSPServiceStateListener serviceListener;
    private int soundId;
    private UsbActionThread usbActionThread;
    private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList = new ArrayList<>();
    private KDCConnectionAgent connectionAgent;
    private ToneGenerator toneGenerator;
    private SoundPool soundPool;


    public KDCReader() {
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);

        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        // Volume 100 is the top of the ToneGenerator range.
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        // One stream at most, so a new reading sound preempts one still playing.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<>();
        activationManager = new KDCSWDecoderActivationManager();
        setCurrentDevice(new KDCDevice<>());
    }

    public KDCReader(BluetoothDevice btDevice, KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);

        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<>();
        activationManager = new KDCSWDecoderActivationManager();
        initialize(btDevice, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, null, kdcConnectionListener, secureSocket);
    }

    public KDCReader(BluetoothDevice btDevice, KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KPOSDataReceivedListener posDataReceivedListener, KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);

        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<>();
        activationManager = new KDCSWDecoderActivationManager();
        initialize(btDevice, false, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, posDataReceivedListener, kdcConnectionListener, secureSocket);
    }

    public KDCReader(KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);

        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<>();
        activationManager = new KDCSWDecoderActivationManager();
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, null, kdcConnectionListener, secureSocket);
    }

    public KDCReader(KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KPOSDataReceivedListener posDataReceivedListener, KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE);
        settingManager.add(KDCReaderSettingManager.Setting.AUTO_USB_RECONNECTION);

        connectionAgent = new KDCConnectionDeviceAgent(wrContext.get());
        toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, READING_BEEP_TONE_VOLUME);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

        uniqueUhfData = new HashMap<>();
        activationManager = new KDCSWDecoderActivationManager();
        initialize(null, true, dataReceivedListener, barcodeDataReceivedListener, gpsDataReceivedListener, msrDataReceivedListener, nfcDataReceivedListener, posDataReceivedListener, kdcConnectionListener, secureSocket);
    }

    private void initialize(BluetoothDevice btDevice, boolean isStartOnly, KDCDataReceivedListener dataReceivedListener, KDCBarcodeDataReceivedListener barcodeDataReceivedListener, KDCGPSDataReceivedListener gpsDataReceivedListener, KDCMSRDataReceivedListener msrDataReceivedListener, KDCNFCDataReceivedListener nfcDataReceivedListener, KPOSDataReceivedListener posDataReceivedListener, KDCConnectionListener kdcConnectionListener, boolean secureSocket) {
        this.isStartOnly = isStartOnly;
        this.secureSocket = secureSocket;
        // A null device gives an empty KDCDevice. The listen-only constructors always pass null.
        setCurrentDevice((btDevice == null) ? new KDCDevice<>() : new KDCDevice<BluetoothDevice>("BLUETOOTH", "CLASSIC", btDevice));
        // The mode is always reset to Bluetooth classic here, whatever mode was set before.
        SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);

        // Listeners are stored before any connect or listen call below, so state changes raised by
        // that call reach them.
        this.dataReceivedListener = dataReceivedListener;
        this.gpsDataReceivedListener = gpsDataReceivedListener;
        this.barcodeDataReceivedListener = barcodeDataReceivedListener;
        this.msrDataReceivedListener = msrDataReceivedListener;
        this.nfcDataReceivedListener = nfcDataReceivedListener;
        this.posDataReceivedListener = posDataReceivedListener;
        this.kdcConnectionListener = kdcConnectionListener;

        // With no device: start-only mode just starts an existing connection and does nothing if
        // there is none. Otherwise it tries Connect and falls back to Listen when that returns
        // false.
        if (btDevice == null) {
            if (this.isStartOnly) {
                if (connection != null) connection.start();
            } else
                if (!Connect()) {
                    Listen();
                }
        } else
            connectSync(getCurrentDevice());
    }

    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();

    /**
     * The state is recorded before listeners run, so a listener that queries the reader sees the
     * new state. Only one listener fires, and the Ex listener takes precedence.
     */
    private void fireKDCConnectionListener(KDCDevice kdcDevice, BluetoothDevice btDevice, int state) {
        mConnectionState = state;
        if (kdcConnectionListenerEx != null)
            kdcConnectionListenerEx.ConnectionChangedEx(kdcDevice, state);
        else if (kdcConnectionListener != null)
            kdcConnectionListener.ConnectionChanged(btDevice, state);
    }

    /**
     * These three vectors are parallel queues. Index 0 of each belongs to the same event, so they
     * must always be added to and removed from together.
     */
    private Vector<KDCConnection> connectionVector = new Vector<>();
    private Vector<KDCDevice> deviceVector = new Vector<>();
    private Vector<Integer> stateVector = new Vector<>();

    @Override
    public void onConnectionChangedEx(KDCDevice device, int newState) {
        Log.i(TAG, "ConnectionChangedEx (" + newState + ")");
        // The connection captured here is the one current when the event arrives, not when it is
        // handled.
        deviceVector.add(device);
        stateVector.add(newState);
        connectionVector.add(connection);

        // Each call drains every queued event, including ones added by other calls while this loop
        // runs, so events are handled in arrival order.
        while (true) {
            if (!stateVector.isEmpty()) {
                boolean isNotificationAllowed = true;
                int storedState;
                KDCConnection storedConnection;
                KDCDevice storedDevice;

                // Vector.remove(0) throws ArrayIndexOutOfBoundsException when another caller
                // emptied the queue after the isEmpty check. That ends this drain.
                try {
                    storedState = stateVector.remove(0);
                    storedConnection = connectionVector.remove(0);
                    storedDevice = deviceVector.remove(0);
                } catch (ArrayIndexOutOfBoundsException e) {
                    break;
                }

                BluetoothDevice btDevice = null;

                // Only Bluetooth devices yield a BluetoothDevice. For other types, or a failed
                // cast, the plain listener receives null.
                if (storedDevice != null && storedDevice.GetType().equals("BLUETOOTH")) {
                    try {
                        btDevice = (BluetoothDevice) storedDevice.GetDevice();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }

                switch (storedState) {
                    // States 0, 4 and 5 end a session. The agent stops reporting, cached device
                    // info is dropped, and unique UHF tracking restarts empty for the next
                    // connection.
                    case 0:
                    case 4:
                    case 5:
                        connectionAgent.setAgentListener(null);
                        if (storedConnection != null) storedConnection.setCachedKDCDeviceInfo(null);

                        uniqueUhfData.clear();
                        isUniqueUhfEnabled = false;

                        // 0 maps to connectionNone, 4 to connectionLost, and 5 to
                        // connectionFailed.
                        if (storedState == 0) {
                            connectionNone();
                        } else if (storedState == 4) {
                            connectionLost();
                        } else {
                            connectionFailed();
                        }

                        break;

                    case 3:
                        // Without a stored connection, the current device is left unchanged.
                        if (storedConnection != null)
                            setCurrentDevice(storedConnection.getDevice());

                        // listeners are notified once configuration has finished
                        isNotificationAllowed = false;

                        // A newer state 3 replaces any configuration still running, so only one
                        // ConfigThread is live at a time.
                        if (configThread != null) configThread.interrupt();
                        configThread = new ConfigThread(this, storedConnection, storedDevice);
                        configThread.start();

                        break;

                    case 6:
                        // Configuration finishes before the signal, so a thread waiting on
                        // connCond wakes to a configured reader. Listeners are then told state 6.
                        configureKDCReader(storedConnection);
                        sendSignal(connLock, connCond);

                        break;
                }

                // Every state other than 3, including ones not listed in the switch, is passed
                // straight to the listeners.
                if (isNotificationAllowed)
                    fireKDCConnectionListener(storedDevice, btDevice, storedState);
            } else break;
        }
    }

    private boolean isDecryptEnabled;
    private byte[] aesKey;

    private String mManufacturerData;

    @Override
    public void onHandleReceivedData(byte[] buf, int length) {
        // Raw bytes go to exactly one parser, chosen by whether POS is supported at the moment
        // each buffer arrives.
        if (IsPOSSupported()) {
            connectionAgent.handleReceivedPOSData(buf, length);
        } else {
            connectionAgent.handleReceivedKDCData(buf, length);
        }
    }
}
