package pelvatia.kdc.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecoder;
import com.honeywell.license.ActivationManager;
import com.honeywell.license.ActivationResult;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import pelvatia.kdc.sdk.KDCConstants.AIMIDStatus;
import pelvatia.kdc.sdk.KDCConstants.BluetoothAutoPowerOffDelay;
import pelvatia.kdc.sdk.KDCConstants.BluetoothAutoPowerOnDelay;
import pelvatia.kdc.sdk.KDCConstants.ChargingThreshold;
import pelvatia.kdc.sdk.KDCConstants.DataDelimiter;
import pelvatia.kdc.sdk.KDCConstants.DataFormat;
import pelvatia.kdc.sdk.KDCConstants.DataProcess;
import pelvatia.kdc.sdk.KDCConstants.DeviceProfile;
import pelvatia.kdc.sdk.KDCConstants.HibernationTimeout;
import pelvatia.kdc.sdk.KDCConstants.KDCConnectionMode;
import pelvatia.kdc.sdk.KDCConstants.MRZMode;
import pelvatia.kdc.sdk.KDCConstants.ReadingBeep;
import pelvatia.kdc.sdk.KDCConstants.RecordDelimiter;
import pelvatia.kdc.sdk.KDCConstants.UHFPowerTime;
import pelvatia.kdc.sdk.KDCConstants.USBMode;
import pelvatia.kdc.sdk.KDCConstants.Volume;
import pelvatia.kdc.sdk.KDCConstants.WiFiProtocol;
import pelvatia.kdc.sdk.KDCConstantsPrivate.KDC.ModelConfig;

/**
 * This class is for interacting with a KDCReader.
 *
 * Each public getter or setter sends one device command through execCommand or
 * execCommandWoTerminator and reads back either the status or the raw result. Model details are
 * cached in kdcDeviceInfo once the barcode option or symbology is first read.
 *
 * Each setting method below sends one KDCCommand through execCommand. Setters return the command
 * status, and getters convert the raw result. Value setters end the command with a "#" terminator.
 * Most boolean toggles are sent without one, though GnMBS and GnMIS add it.
 *
 * Device events arrive through the observer callbacks and are handed to listeners on worker
 * threads. Threads waiting on connLock and connCond are woken on every connection ending and on
 * cleanup.
 *
 * Reader facade for one KDC device. It turns typed settings into KDC command strings, caches
 * device info for capability checks, and holds the local barcode sync options and reading-beep
 * settings.
 *
 * The UHF section below sends each setting as a KDCCommand through execCommand. Getters return
 * null, -1 or false when UHF is unsupported or not attached, or when the command fails.
 *
 * A reader serves commands by name through execCommand and POS commands through KPOSCommand. It
 * also listens for connection, data, scan and error events.
 *
 * \ko Pelvatia Data Collection (KDC) API --- POS 명령어 method
 *
 * Each _POS method checks checkExecCondition() first and returns its nonzero code unchanged.
 * Argument checks that come after it yield 514, so a busy or inactive reader reports 3 or 5 even
 * when the arguments are also bad.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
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
    private static final int IMAGER_SECOND_OPTION_ALL = 71585379;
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

    private int mConnectionState = KDCConstants.CONNECTION_STATE_NONE;
	/**
	 * Starts as NONE. GenerateReadingBeep keeps it non-null.
	 */
	private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
	/**
	 * Default tone type, kept until SetReadingBeepToneType replaces it.
	 */
	private int toneType = ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK;
    private WeakReference<Context> wrContext = new WeakReference<>(null);
    private KDCDeviceInfo kdcDeviceInfo;
    private KDCConstants.ConnectionMode mConnectionMode = KDCConstants.ConnectionMode.NONE;
	/**
	 * Created at construction so the option setters never meet a null object.
	 */
	private KDCSyncOptions kdcSyncOptions = new KDCSyncOptions();
    private boolean bIsSoftwareTrigger;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private KDCSWDecoderActivationManager activationManager;
    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();

    /**
     * Cleared by SendUHFUniqueTag and ClearUHFUniqueTag, so it must be non-null before either is
     * called.
     */
    private Map<String, String> uniqueUhfData;

    /**
     * Set only by SendUHFUniqueTag: true after a successful EPC, TID or EPC_TID data-type write,
     * false for any other type.
     */
    private boolean isUniqueUhfEnabled = false;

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

    /**
     * Worker threads hold the reader weakly, so a pending thread does not keep it alive. The
     * listener is read when the thread runs, not when it is created.
     */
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
    /** The stream the last reading beep plays on, which stop() takes. */
    private int soundStreamId;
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
        setCurrentDevice((btDevice == null) ? new KDCDevice<>() : new KDCDevice<BluetoothDevice>(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_CLASSIC, btDevice));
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
    /**
     * Lock and condition signalled by the config thread once a connection is fully configured.
     */
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    /**
     * Set with every signal on connCond and cleared as a connect attempt starts, so connectSync
     * sees an attempt that ended before it began to wait.
     */
    private volatile boolean connSignalled;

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
     * are always added to and removed from together, holding stateVector's lock.
     */
    private Vector<KDCConnection> connectionVector = new Vector<>();
    private Vector<KDCDevice> deviceVector = new Vector<>();
    private Vector<Integer> stateVector = new Vector<>();

    @Override
    public void onConnectionChangedEx(KDCDevice device, int newState) {
        Log.i(TAG, "ConnectionChangedEx (" + newState + ")");
        // The connection captured here is the one current when the event arrives, not when it is
        // handled.
        synchronized (stateVector) {
            deviceVector.add(device);
            stateVector.add(newState);
            connectionVector.add(connection);
        }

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
                    synchronized (stateVector) {
                        storedState = stateVector.remove(0);
                        storedConnection = connectionVector.remove(0);
                        storedDevice = deviceVector.remove(0);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    break;
                }

                BluetoothDevice btDevice = null;

                // Only Bluetooth devices yield a BluetoothDevice. For other types, or a failed
                // cast, the plain listener receives null.
                if (storedDevice != null && storedDevice.GetType().equals(KDCDevice.Type.BLUETOOTH)) {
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
                    case KDCConstants.CONNECTION_STATE_NONE:
                    case KDCConstants.CONNECTION_STATE_LOST:
                    case KDCConstants.CONNECTION_STATE_FAILED:
                        connectionAgent.setAgentListener(null);
                        if (storedConnection != null) storedConnection.setCachedKDCDeviceInfo(null);

                        uniqueUhfData.clear();
                        isUniqueUhfEnabled = false;

                        // 0 maps to connectionNone, 4 to connectionLost, and 5 to
                        // connectionFailed.
                        if (storedState == KDCConstants.CONNECTION_STATE_NONE) {
                            connectionNone();
                        } else if (storedState == KDCConstants.CONNECTION_STATE_LOST) {
                            connectionLost();
                        } else {
                            connectionFailed();
                        }

                        break;

                    case KDCConstants.CONNECTION_STATE_CONNECTED:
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

                    case KDCConstants.CONNECTION_STATE_CONNECTED_XP67:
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
	
	/** Flag showing whether MSR data decryption is enabled*/
	private boolean isDecryptEnabled = false;
	
	/** AES Key used for decryption*/
	private byte[] aesKey = null;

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

	@Override
	public void onDeviceScanned(final String type, final String subType, final String name, BluetoothDevice device, String manufacturerData) {
		boolean bExist = false;
		
		// Only devices named with a KDC or SKX prefix are kept. Devices with a null name are
		// ignored.
		if( device.getName() != null && ( device.getName().startsWith(KDC_NAME_PREFIX) || device.getName().startsWith(SKX_NAME_PREFIX) ) )
		{
			// A null or empty filter accepts every device. Otherwise the scanned manufacturer data
			// must match exactly, and null scanned data is rejected.
			if( mManufacturerData == null 
					|| mManufacturerData.isEmpty()
					|| (manufacturerData != null && mManufacturerData.contentEquals(manufacturerData)))
			{
				// Skips devices already in the list, compared by BluetoothDevice.equals, so each
				// device is reported once per list.
				for ( KDCDevice kdcDevice : mAvailScannedDeviceList) {
					if( kdcDevice.GetDevice().equals(device) ) {
						bExist = true;
						break;
					}
				}
				
				if( bExist == false ) {
					final KDCDevice<BluetoothDevice> retKdcDevice = new KDCDevice<BluetoothDevice>();
					retKdcDevice.setType( type );
					retKdcDevice.setSubType(subType);
					retKdcDevice.setDevice(device);
					
					mAvailScannedDeviceList.add( retKdcDevice );
						
					// The listener runs on the main thread and is read when the Runnable runs, so
					// clearing it before then drops the report.
					if( mainHandler != null )
						mainHandler.post( new Runnable() {
	
							@Override
							public void run() {
								if( mScanResultListener != null )
									mScanResultListener.onDeviceScanned(retKdcDevice);									
							}
						});
				}
			}
		}
	}

	@Override
	public void onScanFailed(final int errorCode) {
		if( mainHandler != null )
			mainHandler.post( new Runnable() {

				@Override
				public void run() {
					if( mScanResultListener != null )
						mScanResultListener.onScanFailed(errorCode);				
				}
			});
	}
 
	
	@Override
	public void onError(KDCDevice kdcDevice, int resultCode) {
		if( kdcErrorListener != null ) {
			kdcErrorListener.ErrorReceived(kdcDevice, resultCode);
		}
	}
 	
	public ArrayList<KDCDevice<?>> GetAvailableDeviceListEx(String deviceListType) 
	{
		ArrayList<KDCDevice<?>> retList = new ArrayList<KDCDevice<?>>();
		// An unrecognised list type gives an empty list, never null.
		switch(deviceListType)
		{
		case KDCConstants.DeviceListType.BONDED_BLUETOOTH_LIST:
			ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();
			for(BluetoothDevice device : devices)
			{
				KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<BluetoothDevice>(device);
				retList.add(kdcDevice);
			}
			break;
		case KDCConstants.DeviceListType.SCANNED_BLUETOOTH_LIST:
			retList.addAll(mAvailScannedDeviceList);
			break;
		case KDCConstants.DeviceListType.ATTACHED_USB_LIST:
			// The USB host API needs API level 12. Without a context or the USB host feature the
			// list stays empty.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
				Context context = wrContext.get();

				UsbManager usbManager = null;
				Collection<UsbDevice> usbDeviceList = new ArrayList<UsbDevice>();
				if( context != null ) {
                                       PackageManager packageManager = context.getPackageManager();
                                       if(packageManager != null){
                                        if(packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)){
                                            usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
                                        }
                                       }
				}

				if( usbManager != null && usbManager.getDeviceList() != null)
                        usbDeviceList = usbManager.getDeviceList().values();
		        for( UsbDevice usbDevice: usbDeviceList ) {
		        	if( KDCUsbConnection.isSupportedDevice(usbDevice) ) {
		        		KDCDevice<UsbDevice> kdcDevice = new KDCDevice<UsbDevice>(usbDevice); 
		        		kdcDevice.setSubType(KDCDevice.Subtype.USB_DEVICE);
		        		kdcDevice.setDeviceName( usbDevice.getDeviceName() );
		        		retList.add(kdcDevice);
		        	}
		        }
			}
			break;
		case KDCConstants.DeviceListType.SOFTWARE_DECODER_LIST:
			if( IsSoftwareDecoderActivated(wrContext.get()) ) {
				KDCDevice kdcDevice = new KDCDevice<SoftwareDevice>(new SoftwareDevice());
				retList.add(kdcDevice);
			}
			break;
		}
		
		return retList;
	}
	
	public <T extends Parcelable> ArrayList<KDCDevice<T>> GetAvailableDeviceListEx(String deviceListType, Class<T> tClass) 
	{
		ArrayList<KDCDevice<T>> retList = new ArrayList<KDCDevice<T>>();
		switch(deviceListType)
		{
		case KDCConstants.DeviceListType.BONDED_BLUETOOTH_LIST:
			ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();
			for(BluetoothDevice device : devices)
				if( tClass.isInstance(device) )
				{
					KDCDevice<T> kdcDevice = new KDCDevice<T>(tClass.cast(device));
					retList.add(kdcDevice);
				}
			break;
		// The unchecked cast is guarded by testing the wrapped device, not the KDCDevice itself.
		case KDCConstants.DeviceListType.SCANNED_BLUETOOTH_LIST:
			for(KDCDevice<BluetoothDevice> device : mAvailScannedDeviceList )
			{
				if(tClass.isInstance(device.GetDevice()))
					retList.add((KDCDevice<T>)device);
			}
			break;
		case KDCConstants.DeviceListType.ATTACHED_USB_LIST:
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
				Context context = wrContext.get();

				UsbManager usbManager = null;
				Collection<UsbDevice> usbDeviceList = new ArrayList<UsbDevice>();
				if( context != null )
					usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
				
				if( usbManager != null && usbManager.getDeviceList() != null)
				        usbDeviceList = usbManager.getDeviceList().values();
		        
		        for( UsbDevice usbDevice: usbDeviceList ) {
		        	if( KDCUsbConnection.isSupportedDevice(usbDevice) ) {
		        		if(tClass.isInstance(usbDevice))
		        		{
		        			KDCDevice<T> kdcDevice = new KDCDevice<T>(tClass.cast(usbDevice));
		        			kdcDevice.setSubType(KDCDevice.Subtype.USB_DEVICE);
		        			kdcDevice.setDeviceName( usbDevice.getDeviceName() );
		        			retList.add(kdcDevice);
		        		}                            
		        	}                      
		        }
			}
			break;
		case KDCConstants.DeviceListType.SOFTWARE_DECODER_LIST:
			if( IsSoftwareDecoderActivated(wrContext.get()) ) {
				SoftwareDevice device = new SoftwareDevice();
				if(tClass.isInstance(device))
				{
					KDCDevice<T> kdcDevice = new KDCDevice<T>(tClass.cast(device));
					retList.add(kdcDevice);
				}
			}
			break;
		}
		
		return retList;
	}
	
	private synchronized void setCurrentDevice(KDCDevice<?> kdcDevice) {
		currentDevice = kdcDevice;
	}
	
	private synchronized KDCDevice<?> getCurrentDevice() {
		return currentDevice;
	}

	/**
	 * When there is no connection or the reader is not activated, a result wrapping the command is
	 * returned instead of null.
	 */
	private KDCCommandResult execCommand( KDCCommand command ){
		if(connection != null && settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)){
			return connectionAgent.execCommand(command);
		}else{
			return new KDCCommandResult(command);
		}
	}

	private KPOSCommandResult execCommand( KPOSCommand command ){
		// The event flag is cleared before the POS support check, so it is reset even when the
		// command is not sent.
		setEventFired(false);
		if( IsPOSSupported() == false ) 
			return new KPOSCommandResult(command);
		
		if(connection != null && settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)){
			return connectionAgent.execCommand(command);
		}else{
			return new KPOSCommandResult(command);
		}
	}

	private KPOSCommandResult execDownloadCommand(KPOSCommand command ) {
		setEventFired(false);
		if( IsPOSSupported() == false )
			return new KPOSCommandResult(command);

		if(connection != null && settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)){
			return connectionAgent.execDownloadCommand(command);
		}else{
			return new KPOSCommandResult(command);
		}
	}

	/**
	 * Without a connection or activation the command is dropped without notice.
	 */
	private void execCommandNoWait(KDCCommand command){
		if(connection!=null && settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
			connectionAgent.execCommandNoWait(command);
	}
	
	private KDCCommandResult execCommandWoTerminator(KDCCommand command) {
		setEventFired(false);
		if(connection!=null && settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED))
			return connectionAgent.execCommandWoTerminator(command);
		else
 			return new KDCCommandResult(command);
	}
	
	private boolean connectSync(KDCDevice targetDevice) {
		boolean bRet = false;
		synchronized(this) {
			
			if( connection != null ) {
				connection.stop(true);
				connection.setCachedKDCDeviceInfo(null);
			}
			
			disconnectByUser = false;
			
			selectConnectionMode(targetDevice);
			
			if (connection == null) {
				Log.i(TAG,"connection is null");
				return bRet;
			}
			
			connSignalled = false;
			bRet = connection.connect(targetDevice);
			if( !bRet )
				return bRet;
		}

		// wait until the connection attempt has finished
		connLock.lock();
		try {
			// Waits outside synchronized(this), so other synchronized methods such as
			// setCurrentDevice are not held off during the attempt. The connect call above only
			// starts the attempt; this returns once connCond has been signalled since then, even
			// when the signal came before this wait.
			while (!connSignalled)
				connCond.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag so the device loops in ConnectEx and Connect see
			// isInterrupted() and stop trying further devices.
			Thread.currentThread().interrupt();
		} finally {
			connLock.unlock();
		}
		
		// The result comes from the connection state after the wait, not from the return value of
		// connect().
		bRet = connection != null && connection.isConnected() ? true : false;
		return bRet;
	}
	
	/**
	 * Disconnects before taking the monitor, then selects the mode and records the target before
	 * starting the connection.
	 */
	private void connect(KDCDevice<?> targetDevice, boolean bForce) {
		
		disconnect(bForce, false);		
		
		synchronized(this) {
			disconnectByUser = false;
			selectConnectionMode( targetDevice );
			setCurrentDevice( targetDevice );
			if (connection != null) 
				connection.connect( targetDevice );
		}
	}
	
	void handleUsbStatusChanged(boolean isUsbAttached ) {
		// A running action thread is interrupted rather than joined, so the new thread may start
		// before the old one ends.
		if( usbActionThread != null && usbActionThread.isAlive() )
			usbActionThread.interrupt();
			
		usbActionThread =  new UsbActionThread(this, isUsbAttached);
		usbActionThread.start();
	}
	
	/**
	 * Tries attached USB devices first, then bonded Bluetooth devices, then the software decoder,
	 * and returns on the first success. A user disconnect or an interrupt ends the whole search.
	 */
	public boolean ConnectEx() {
		ArrayList<KDCDevice<?>> devices = GetAvailableDeviceListEx(KDCConstants.DeviceListType.ATTACHED_USB_LIST);
		for(KDCDevice<?> device : devices) {
			// The first USB device without permission aborts the search with error 62464, even if
			// Bluetooth devices are available.
			if( !hasUsbPermission(device) ) {
				if( kdcErrorListener != null )
					kdcErrorListener.ErrorReceived(device, KDCConstants.RCODE_USB_NO_PERMISSION);
				return false;
			}
			else if( connectSync(device) ) {
				return true;
			} 
			else if( disconnectByUser || Thread.currentThread().isInterrupted() )
				return false;				
		}

		// A SecurityException while listing or connecting bonded devices skips the rest of them,
		// and the search falls through to the software decoder.
		try {
			ArrayList<KDCDevice<?>> bondedDevices = GetAvailableDeviceListEx(KDCConstants.DeviceListType.BONDED_BLUETOOTH_LIST);
			for(KDCDevice<?> device : bondedDevices) {
				if( connectSync(device) ) {
					return true;
				} 
				else if( disconnectByUser || Thread.currentThread().isInterrupted() )
					return false;				
			}
		}
		catch(SecurityException e) {
			e.printStackTrace();
		}
		
		if( IsSoftwareDecoderActivated(wrContext.get()) ) {
			ArrayList<KDCDevice<?>> softwareDevices = GetAvailableDeviceListEx(KDCConstants.DeviceListType.SOFTWARE_DECODER_LIST);
			for(KDCDevice<?> device : softwareDevices) {
				if( connectSync(device) ) {
					return true;
				} 
				else if( disconnectByUser || Thread.currentThread().isInterrupted() )
					return false;				
			}
		}
		
		return false;
	}
	
	public boolean ConnectEx(KDCDevice<?> targetDevice) {
		boolean bRet = false;
		
		KDCDevice<?> prevDevice = null;
		if( connection != null && connection.isConnected() )
			prevDevice = getCurrentDevice();
		
		Disconnect();
		
		// The 1.5 s pause happens only when a Bluetooth device was connected before Disconnect();
		// there is no pause after USB or the software decoder.
		if( prevDevice != null &&  prevDevice.GetType().equals(KDCDevice.Type.BLUETOOTH) ) {
			try {
				Thread.sleep(1500);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}				
		}
		
		// Checked after Disconnect(), so a null target still drops the current connection.
		if (targetDevice == null) {
			return bRet = false;
		}	

		synchronized(this) {
			disconnectByUser = false;
		}
		
		if( targetDevice.GetSubType().equals(KDCDevice.Subtype.USB_DEVICE) ) {
			if( !hasUsbPermission(targetDevice) ) {
				if( kdcErrorListener != null )
					kdcErrorListener.ErrorReceived(targetDevice, KDCConstants.RCODE_USB_NO_PERMISSION);
				return false;
			}
		}
		else if( targetDevice.GetSubType().equals(KDCDevice.Subtype.SOFTWARE_DECODER)) { 
			if( !IsSoftwareDecoderActivated(wrContext.get()) ) {
				if( kdcErrorListener != null )
					kdcErrorListener.ErrorReceived(targetDevice, 62770);
				return false;
			}
		}
		
		synchronized(this) {
			selectConnectionMode( targetDevice );
			setCurrentDevice( targetDevice );
			if (connection != null) 
				bRet = connection.connect(targetDevice);
		}
		
		return bRet;		
	}
	
	public boolean Connect() {
		// try to connect to bonded bluetooth devices in order as default setting
		
		ArrayList<BluetoothDevice> list = GetAvailableDeviceList();
		try{
		for(BluetoothDevice targetDevice : list) {    
			// getType() needs API level 18. Below that, every device is treated as CLASSIC, and LE
			// or dual-mode devices become SMART.
			boolean isLeDevice = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE || targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL));
			setCurrentDevice(new KDCDevice<BluetoothDevice>(KDCDevice.Type.BLUETOOTH, ( isLeDevice ? KDCDevice.Subtype.BLUETOOTH_SMART : KDCDevice.Subtype.BLUETOOTH_CLASSIC), targetDevice));
			if( connectSync(getCurrentDevice()) ) {
				return true;
			}
			else if( disconnectByUser || Thread.currentThread().isInterrupted() )
				break;				
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
 
 	public boolean Connect(KDCDevice<? extends BluetoothDevice> targetDevice) {
 		
 		// Returns before Disconnect(), unlike Connect(BluetoothDevice) with null, which drops the
 		// current connection first.
 		if( targetDevice == null )
 			return false;
 		else {
			
			return Connect(targetDevice.GetDevice());
 		}
 	}
	 
	public boolean Connect(BluetoothDevice targetDevice) {
		boolean bRet = false;
		
		KDCDevice<?> prevDevice = null;
		if( connection != null && connection.isConnected() )
			prevDevice = getCurrentDevice();
		
		Disconnect();
		
		if( prevDevice != null &&  prevDevice.GetType().equals(KDCDevice.Type.BLUETOOTH) ) {
			try {
				Thread.sleep(1500);
			}
			catch(InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}				
		}
				
		if (targetDevice == null) {
			return bRet = false;
		}
		else
		{
			boolean isLeDevice = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && (targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE || targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL));
			synchronized(this) {
				disconnectByUser = false;
				
				KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<BluetoothDevice>(KDCDevice.Type.BLUETOOTH, ( isLeDevice ? KDCDevice.Subtype.BLUETOOTH_SMART : KDCDevice.Subtype.BLUETOOTH_CLASSIC), targetDevice); 
				setCurrentDevice(kdcDevice);
				// The current device is set before the mode is chosen, so selectConnectionMode
				// sees the SMART or CLASSIC subtype.
				selectConnectionMode( kdcDevice );

				if (connection != null) 
					bRet = connection.connect( getCurrentDevice() );
			}
		}

		return bRet;
	}
	
	private boolean hasUsbPermission(KDCDevice kdcDevice) {
		boolean hasPermission = false;

		// Below API level 12, or for a device that does not wrap a UsbDevice, this is always
		// false.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ) {
			Context context = wrContext.get();
			UsbDevice usbDevice = null;
			
			try {
				usbDevice = (UsbDevice)kdcDevice.GetDevice();
			}
			catch(ClassCastException e) {
				e.printStackTrace();
			}
			
			if( context != null && usbDevice != null ) {
				UsbManager usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
				hasPermission = usbManager.hasPermission(usbDevice);
			}
		}
		
		return hasPermission;
	}
	
	public void Listen() {
		Disconnect();
		
		// With auto connection mode, listening always uses classic Bluetooth unless EZVSP is
		// selected.
		if( settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)
				&& GetConnectionMode() != KDCConstants.ConnectionMode.EZVSP )
			SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_CLASSIC);
		
		synchronized(this) {
			// An empty KDCDevice marks that no specific target is being connected while listening.
			setCurrentDevice(new KDCDevice<>());
			disconnectByUser = false;
			if (connection != null) 
				connection.start();
		}
	}

	/*================================================================================
		Configuration
	 ================================================================================*/
	private boolean configureKDCReader(KDCConnection storedConnection) {
	Log.i(TAG,"ConfigureKDCReader SDK V" + KDCReaderVersion);
		if(connectionAgent != null) {
			connectionAgent.clearBuffer();
			connectionAgent.setAgentListener(this);
			connectionAgent.setConnection(connection);
			//get kdc device info 
			if(connection != null && (kdcDeviceInfo = connection.getCachedKDCDeviceInfo()) != null ) {
				if(kdcDeviceInfo.getModelConfig() != KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN) {
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "get Cached KDCDeviceInfo ");
					
					connectionAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
					
					return true;
				} else {
					LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "get Cached KDCDeviceInfo but invalid.");
					connection.setCachedKDCDeviceInfo(null);
				}
			}
			LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "getSerialNumber");
			boolean bInitSuccess = true;

			String serialNo = null;
			// Up to 4 serial-number attempts. An UNKNOWN model is discarded and retried, so after
			// 4 unknown results kdcDeviceInfo is null and setup fails.
			for (int i =0; i<RETRY_NUM_OF_GET_SERIAL_NUMBER; i++) {
				// Checked on every attempt, so a dropped link or a missing ACTIVATED setting ends
				// setup without retrying.
				if (!storedConnection.isConnected() || !settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED)) {
					Log.i(TAG,"isConnected: " + this.IsConnected() + " " + storedConnection.isConnected() + " activate: " + settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED));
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

					Log.e(TAG, "Detected as unknown device");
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
					Log.i(TAG,"Non POS device");
				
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
					
					Log.i(TAG,"Non POS device init done");
				}else{
					Log.i(TAG,"POS device");
				}

                if(kdcDeviceInfo.IsBluetooth()) {
                    //get device info for Bluetooth
                    boolean bGetBluetoothDeviceInfo = false;
                    // Name and address are read only when the current device type is exactly
                    // "BLUETOOTH". Any other case falls through to empty values.
                    KDCDevice<?> device = this.getCurrentDevice();
                    if(device != null) {
                        String strDevType = device.GetType();
                        if(strDevType.equals(KDCDevice.Type.BLUETOOTH)) {
                            BluetoothDevice btDevice = (BluetoothDevice)device.GetDevice();
                            kdcDeviceInfo.setBluetoothName(btDevice.getName());
                            kdcDeviceInfo.setBluetoothAddress(btDevice.getAddress());

                            if(!IsPOSSupported()){
								if (storedConnection.isConnected())
									kdcDeviceInfo.setBluetoothFirmware(GetBluetoothFirmwareVersion());
								else
									return false;
							}
                            bGetBluetoothDeviceInfo = true;
                        }
                    }
                    // Blank values keep Bluetooth fields non-null when the current device gives no
                    // Bluetooth details. POS devices never get a firmware value.
                    if(!bGetBluetoothDeviceInfo) {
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
		KDCCommandResult res = null;
		switch(type) {
		case UP_DOWN_SCAN:
			res = this.execCommand(new KDCCommand("GB", true));
			break;
		case SCAN_BUTTON_ONLY:
			res = this.execCommand(new KDCCommand("GNS", 0));
			break;
		case ALL_BUTTONS:
			this.execCommand(new KDCCommand("GB", true));
			res = this.execCommand(new KDCCommand("GNS", 0));
			break;
		}
		return res != null && res.getStatus();
	}

	/**
	 * Mirrors LockButtons. For ALL_BUTTONS only the GNS status is returned.
	 */
	public boolean UnlockButtons(KDCConstants.ButtonLockType type) {
		KDCCommandResult res = null;	
		switch(type) {
		case UP_DOWN_SCAN:
			res = this.execCommand(new KDCCommand("GB", false));		
			break;
		case SCAN_BUTTON_ONLY:
			res = this.execCommand(new KDCCommand("GNS", 1));
			break;
		case ALL_BUTTONS:
			this.execCommand(new KDCCommand("GB", false));
			res = this.execCommand(new KDCCommand("GNS", 1));
			break;
		}
		
		return res != null && res.getStatus();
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
        KDCCommandResult res = this.execCommand(new KDCCommand("GESE",enableEnterKeyFunction));
        return res.getStatus();
    }
    public boolean IsEnterKeyFunctionEnabled(){
        KDCCommandResult res = this.execCommand(new KDCCommand("GEGE"));
        return KDCConverter.ToBoolean(res.getRawResult());
    }

    public boolean EnableExtendKeypad(boolean enableExtendKey){
        KDCCommandResult res = this.execCommand(new KDCCommand("GESX",enableExtendKey));
        return res.getStatus();
    }

    public boolean IsExtendKeypadEnabled(){
        KDCCommandResult res = this.execCommand(new KDCCommand("GEGX"));
        return KDCConverter.ToBoolean(res.getRawResult());
    }

    public boolean EnableKeypad(boolean enable){
        KDCCommandResult res = this.execCommand(new KDCCommand("GkNS",enable));
        return res.getStatus();
    }

    public boolean IsKeypadEnabled() {
        KDCCommandResult res = this.execCommand(new KDCCommand("GkNG"));
        return KDCConverter.ToBoolean(res.getRawResult());
    }

    public boolean EnableMFiMode(boolean enable) {
		KDCCommandResult res = this.execCommand(new KDCCommand("GfS", enable));
		return res.getStatus();
    }

	public boolean IsMFiEnabled() {
        KDCCommandResult res = this.execCommand(new KDCCommand("GfG"));
        return KDCConverter.ToBoolean(res.getRawResult());
    }

	public boolean IsMFiAuthChipInstalled(){
		KDCCommandResult res = this.execCommand(new KDCCommand("bTi"));
		return KDCConverter.ToBoolean(res.getRawResult());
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
			KDCCommandResult res = this.execCommand(cmd);		
			return res.getStatus();
		}
		return false;
	}

	private boolean confirmMemoryConfigurationChange() {
		KDCCommandResult res = this.execCommand(new KDCCommand("GFCC"));		
		return res.getStatus();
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
		KDCCommandResult res = this.execCommand(new KDCCommand("GMC0"));		
		return res.getStatus();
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
			KDCCommandResult res = this.execCommandWoTerminator(new KDCCommand(tempCmd));
			result = res.getStatus();
		}
		return result;
	}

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
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "GetStoredDataSingle");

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
                    .putInt(IMAGER_FIRST_OPTION_ALL)
                    .putInt(4, IMAGER_SECOND_OPTION_ALL)
                    .array();
        } else {
            enabledAllOptions = ByteBuffer.allocate(4).putInt(LASER_OPTION_ALL).array();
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
            byteBuffer.putInt(IMAGER_FIRST_SYMBOL_ALL);
            if (kdcDeviceInfo.getModelConfig() != ModelConfig.SKXPRO) {
                byteBuffer.putInt(4, IMAGER_SECOND_SYMBOL_ALL);
            } else {
                byteBuffer.putInt(4, IMAGER_SECOND_SYMBOL_EXCEPT_POSTAL);
            }
        } else {
            byteBuffer.putInt(LASER_SYMBOL_ALL);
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
        // The cached format is updated only if the reader took the command and device info already
        // exists; it is not created here.
        if (kdcDeviceInfo != null && result.getStatus()) {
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
    	// A missing raw result, or one that is not exactly 4 bytes, returns -1, so callers must
    	// treat -1 as an unknown mode rather than as a boolean.
    	if(result.getRawResult() == null || result.getRawResult().length != 4) return -1;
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
        // NDEF format: [0x03][length][data content][Last terminator byte: 0xFE]. A length of 255
        // or more takes three bytes: 0xFF, then the length high byte first.
        int lengthSize = (nfcNDEFData.length < 0xFF) ? 1 : 3;
        int nfcDataLength = nfcNDEFData.length + 1 + lengthSize + 1;

        // The frame is the payload plus the header bytes and one trailer. A 4-byte payload gives a
        // 7-byte frame: 03 04 p0 p1 p2 p3 FE.
        byte[] nfcData = new byte[nfcDataLength];
        nfcData[0] = NDEF_FORMAT_INDICATOR;
        if (lengthSize == 1) {
            nfcData[1] = (byte)nfcNDEFData.length;
        } else {
            nfcData[1] = (byte)0xFF;
            nfcData[2] = (byte)(nfcNDEFData.length >> 8);
            nfcData[3] = (byte)nfcNDEFData.length;
        }
        nfcData[nfcDataLength - 1] = NDEF_TLV_TERMINATOR;

        // copy data content
        System.arraycopy(nfcNDEFData, 0, nfcData, 1 + lengthSize, nfcNDEFData.length);

        // write NFC data to chip
        KDCCommandResult result = execCommand(new KDCCommand("GRW",nfcData.length, nfcData));

        return result.getStatus();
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
        KDCCommandResult result = execCommand(new KDCCommand("GRW",nfcDataLength, nfcData));

        return result.getStatus();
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
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public int EnableUsbAutoReconnect(Context context, boolean enable)
    {
        // 61952 is returned when the context is null or the API level is below 18, even though the
        // annotation targets 12.
        int iRet = KDCConstants.RCODE_UNAVAILABLE;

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
        int iRet = KDCConstants.RCODE_UNAVAILABLE;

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
                Log.i(TAG, "New Connection Mode : " + newMode);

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
                    case KDCDevice.Subtype.BLUETOOTH_SMART:
                        SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                        break;
                    case KDCDevice.Subtype.USB_DEVICE:
                        SetConnectionMode(KDCConstants.ConnectionMode.USB_HOST);
                        break;
                    case KDCDevice.Subtype.SOFTWARE_DECODER:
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
                case KDCDevice.Subtype.USB_DEVICE:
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
                case KDCDevice.Subtype.SOFTWARE_DECODER:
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
                    iRet = KDCConstants.RCODE_UNAVAILABLE;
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
                mManufacturerData = (manufacturerData.length() > MAX_MANUFACTURER_DATA) ? manufacturerData.substring(0, MAX_MANUFACTURER_DATA) : manufacturerData;
                mAvailScannedDeviceList.clear();

                if (settingManager.exist(KDCReaderSettingManager.Setting.AUTO_CONNECTION_MODE)) {
                    if (connectionMode != KDCConstants.ConnectionMode.EZVSP) {
                        iRet = SetConnectionMode(KDCConstants.ConnectionMode.BLUETOOTH_SMART);
                    } else {
                        iRet = KDCConstants.RCODE_UNAVAILABLE;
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
        int iRet = KDCConstants.RCODE_UNKNOWN_FAILED;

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

    private void setupVSP(final String startAction, final String bindAction, KVSPServiceStateListener listener, boolean startService) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "setupVSP: " + startAction + " " + startService);

        // Set passed KVSPServiceStateListener
        serviceListener = listener;

        // No need to "Start, Bind" the Service if not KDCServiceConnection Connection type
        if (!(connection instanceof KDCServiceConnection)) {
            // Only service connections need a bound service, so every other connection type
            // reports CONNECTED at once with nothing to bind.
            notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
            return;
        }

        // Prepare serviceConn
        serviceConn = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
                // packageName is always null here, so setService receives only the binder.
                String packageName = null;

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "onServiceConnected");

                // Pass Service IBinder
                if (service != null) {
                    connection.setService(packageName, service);

                    // If applicable Connect if not already connected
                    if (!connection.isConnected()) {
                        // A known device is reconnected synchronously. Without one, start-only
                        // mode just starts the connection; otherwise it tries Connect and falls
                        // back to Listen when that fails.
                        KDCDevice dev = getCurrentDevice();
                        if (dev != null && dev.GetDevice() != null) {
                            connectSync(getCurrentDevice());
                        } else {
                            // Connect
                            if (isStartOnly) {
                                connection.start();
                            } else {
                                boolean connected = Connect();

                                // Try Listen if not connected
                                if (!connected) {
                                    Listen();
                                }
                            }
                        }
                    }

                    // Call listener
                    notifyServiceState(KVSPServiceInfo.KVSPState.CONNECTED);
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "onServiceDisconnected");

                // Reset
                if (connection != null) {
                    connection.setService(null, null);
                }

                // Call listener
                notifyServiceState(KVSPServiceInfo.KVSPState.DISCONNECTED);
            }
        };

        // Start Service if necessary
        if (startService) {
            startService(startAction);
        }

        // Bind Service
        bindService(bindAction);
    }

    private void cleanupConnection() {
        if (connection != null) {
            unBindService();

            connection.setService(null, null);
            connection.stopScan();
            connection.stop(true);
            connection.release();
        }

        // The field is cleared before the waiters are signalled, so a thread woken on connCond
        // sees that the connection is gone rather than a stale object.
        connection = null;

        if (configThread != null) {
            configThread.interrupt();
        }

        // Wake up threads waiting on the connection
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "connLock cnt:" + connLock.getHoldCount());
        sendSignalAll();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    public void Dispose() {
        Context context = wrContext.get();

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "Dispose");

        // Set disconnectByUser is true
        synchronized (KDCReader.this) {
            disconnectByUser = true;
        }

        // Unregister broadcast receiver
        if (context != null && mKdcUsbReceiver != null) {
            context.unregisterReceiver(mKdcUsbReceiver);
        }

        // Stop USB action if alive
        if (usbActionThread != null && usbActionThread.isAlive()) {
            usbActionThread.interrupt();
        }

        // Stop activate thread if alive
        if (activateThread != null && activateThread.isAlive()) {
            activateThread.interrupt();
        }

        if (getStoredDataThread != null) {
            if (getStoredDataThread.isAlive()) {
                getStoredDataThread.interrupt();
            }
            getStoredDataThread.cancel();
        }

        // Clean up connection
        cleanupConnection();

        if (connectionAgent != null) {
            connectionAgent.dispose();
        }

        // Release Tone Generator
        if (toneGenerator != null) {
            toneGenerator.release();
        }

        // Release Sound Pool
        if (soundPool != null) {
            soundPool.release();
        }

        // Clean up
        if (isSwiftDecoderLoaded()) {
            HSMDecoder.disposeInstance();
            DecodeManager.destroyInstance();
        }

        // Pending posts are dropped, and mainHandler is then nulled. The null checks in
        // ActivateVSPCommunication therefore skip any callback after Dispose.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        // Clean up
        mainHandler = null;
        serviceConn = null;
        serviceListener = null;

        // Listeners are nulled last. Worker threads read the listener when they run, so data still
        // in flight after this point is not delivered.
        kdcConnectionListener = null;
        kdcConnectionListenerEx = null;
        barcodeDataReceivedListener = null;
        dataReceivedListener = null;
        msrDataReceivedListener = null;
        nfcDataReceivedListener = null;
        gpsDataReceivedListener = null;
        posDataReceivedListener = null;
    }

    private void startService(String startAction) {
        // Variable declaration
        Context context;
        // DISCONNECTED doubles as "no error" here. Any other value at the end is reported straight
        // away.
        KVSPServiceInfo.KVSPState ezvspStateCodes = KVSPServiceInfo.KVSPState.DISCONNECTED;

        // Get Context
        context = wrContext.get();

        // Check Connection
        if (connection instanceof KDCServiceConnection) {
            // Start Service
            if (context != null) {
                // Prepare Start Service Intent
                Intent startServiceIntent = new Intent();
                if (startAction != null) {
                    startServiceIntent.setAction(startAction);
                } else {
                    // A null action falls back to the default start action.
                    startServiceIntent.setAction("intent.action.pelvatia.kdc.ezvsp.START");
                }

                // Check if Service exist
                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(startServiceIntent, 0);
                if (resolveInfos != null) {
                    if (resolveInfos.isEmpty()) {
                        ezvspStateCodes = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                    } else if (resolveInfos.size() > 1) {
                        ezvspStateCodes = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    } else {
                        startServiceIntent.setComponent(new ComponentName(resolveInfos.get(0).serviceInfo.packageName, resolveInfos.get(0).serviceInfo.name));
                        // Start Service
                        try {
                            context.startService(startServiceIntent);
                        } catch (SecurityException | IllegalArgumentException e) {
                            e.printStackTrace();
                            ezvspStateCodes = KVSPServiceInfo.KVSPState.START_SERVICE_FAILED;
                        }
                    }
                } else {
                    ezvspStateCodes = KVSPServiceInfo.KVSPState.NULL_POINTER;
                }
            } else {
                ezvspStateCodes = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }

            // Notify error immediately
            if (ezvspStateCodes != KVSPServiceInfo.KVSPState.DISCONNECTED) {
                notifyServiceState(ezvspStateCodes);
            }
        }
    }

    /**
     * This mirrors startService but binds with BIND_AUTO_CREATE, which creates the service if it
     * is not running. Results arrive later through serviceConn.
     */
    private void bindService(String bindAction) {
        // Variable declaration
        Context context;
        KVSPServiceInfo.KVSPState ezvspStateCodes = KVSPServiceInfo.KVSPState.DISCONNECTED;

        // Get Context
        context = wrContext.get();

        // Check Connection
        if (connection instanceof KDCServiceConnection) {
            // Bind Service
            if (context != null) {
                // Prepare Bind Service Intent
                Intent bindServiceIntent = new Intent();
                if (bindAction != null) {
                    bindServiceIntent.setAction(bindAction);
                } else {
                    // A null action falls back to the default bind action.
                    bindServiceIntent.setAction("intent.action.pelvatia.kdc.ezvsp.BIND");
                }

                // Check if Service exist
                List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentServices(bindServiceIntent, 0);
                if (resolveInfos != null) {
                    if (resolveInfos.isEmpty()) {
                        ezvspStateCodes = KVSPServiceInfo.KVSPState.SERVICE_NOT_EXIST;
                    } else if (resolveInfos.size() > 1) {
                        ezvspStateCodes = KVSPServiceInfo.KVSPState.SECURITY_PROBLEM;
                    } else {
                        bindServiceIntent.setComponent(new ComponentName(resolveInfos.get(0).serviceInfo.packageName, resolveInfos.get(0).serviceInfo.name));
                        try {
                            // Bind Service
                            context.bindService(bindServiceIntent, serviceConn, Context.BIND_AUTO_CREATE);
                        } catch (SecurityException | IllegalArgumentException e) {
                            e.printStackTrace();
                            ezvspStateCodes = KVSPServiceInfo.KVSPState.BIND_SERVICE_FAILED;
                        }
                    }
                } else {
                    ezvspStateCodes = KVSPServiceInfo.KVSPState.NULL_POINTER;
                }
            } else {
                ezvspStateCodes = KVSPServiceInfo.KVSPState.NULL_POINTER;
            }

            // Notify error immediately
            if (ezvspStateCodes != KVSPServiceInfo.KVSPState.DISCONNECTED) {
                notifyServiceState(ezvspStateCodes);
            }
        }
    }

    private void notifyServiceState(KVSPServiceInfo.KVSPState kvspState) {
        if (serviceListener != null) {
            // Prepare KVSP serviceInfo
            KVSPServiceInfo serviceInfo = new KVSPServiceInfo();
            serviceInfo.setStateCode(kvspState);
            serviceListener.onServiceStateChanged(serviceInfo);
        }
    }

    /**
     * serviceConn is cleared in finally, so a second call, or a call after a failed unbind, does
     * nothing. The IllegalArgumentException from unbinding a connection that is not bound is
     * caught.
     */
    private void unBindService() {
        Context context = wrContext.get();
        if ((context != null) && (serviceConn != null)) {
            // Unbind Service
            try {
                context.unbindService(serviceConn);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                serviceConn = null;
            }
        }
    }

    /**
     * ACTIVATED is recorded even when there is no connection. The listener fires exactly once on
     * the main thread, either from the activate thread or from the post at the end.
     */
    public void ActivateVSPCommunication(final KVSPActivateStateListener listener) {
        boolean willCallbackFire = true;

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "Activate " + GetConnectionMode());

        settingManager.add(KDCReaderSettingManager.Setting.ACTIVATED);

        if (connection != null) {
            connection.enableHandleDataListener(true);

            // Device info still unknown on a connected service connection: configure again asynchronously
            if ((connection instanceof KDCServiceConnection)
                    && ((kdcDeviceInfo == null) || (kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.UNKNOWN))
                    && connection.isConnected()) {
                // Only one activate thread runs at a time, so a running one is interrupted before
                // it is replaced. Interruption is checked only once, before any work starts.
                if (activateThread != null && activateThread.isAlive()) {
                    activateThread.interrupt();
                }

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "It will retry getting KDCDeviceInfo asynchronously.");

                // Taken now, since Dispose may clear the field while the thread runs.
                final KDCConnection activateConnection = connection;
                activateThread = new Thread(new Runnable() {
                    public void run() {
                        if (!Thread.currentThread().isInterrupted()) {
                            setCurrentDevice(activateConnection.getDevice());
                            configureKDCReader(activateConnection);
                            // Waiters on connCond are woken after the device and configuration are
                            // refreshed.
                            sendSignal(connLock, connCond);

                            // Call listener on main thread
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    public void run() {
                                        if (listener != null) {
                                            listener.onActivated();
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                activateThread.start();

                // Callback is fired by activate thread
                willCallbackFire = false;
            }
        }

        // Call listener on main thread
        if (mainHandler != null && willCallbackFire) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onActivated();
                    }
                }
            });
        }
    }

    public void DeactivateVSPCommunication() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "DeActivate");

        // ACTIVATED is removed only for service connections, but data handling is disabled for
        // every connection type.
        if (connection != null) {
            if (connection instanceof KDCServiceConnection) {
                settingManager.remove(KDCReaderSettingManager.Setting.ACTIVATED);
            }
            connection.enableHandleDataListener(false);
        }
    }

    private void setEventFired(boolean isFired) {
        eventFired = isFired;
    }

    private boolean isEventFired() {
        return eventFired;
    }

    @Override
    public void onDeviceDataReceived(KDCData kdcData) {
        boolean isHandled = false;

        // Reset event fired
        setEventFired(false);

        if (kdcData == null) {
            Log.e(TAG, "wedgeData is null.");
        } else if (mConnectionState != KDCConstants.CONNECTION_STATE_CONNECTED) {
            Log.e(TAG, "KDC Device is not connected.");
        } else {
            switch (kdcData._dataType) {
                case BARCODE:
                    if (barcodeDataReceivedListener != null) {
                        // Each data type keeps only its latest worker thread, and the previous one
                        // is interrupted before the new one starts.
                        if (barcodeThread != null) {
                            barcodeThread.interrupt();
                        }

                        // Reading beep for device agent
                        if ((connectionAgent instanceof KDCConnectionDeviceAgent) && (kdcData._data != null)) {
                            switch (readingBeep) {
                                case TONE:
                                    try {
                                        if (toneGenerator != null) {
                                            // Stopping first restarts the tone on each scan
                                            // instead of overlapping it. The tone lasts 150 ms,
                                            // and runtime errors from the generator are swallowed.
                                            toneGenerator.stopTone();
                                            toneGenerator.startTone(toneType, READING_BEEP_TONE_DURATION);
                                        }
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case SOUND:
                                    if (soundPool != null) {
                                        // Stopping the last stream first restarts the sound on
                                        // each scan.
                                        soundPool.stop(soundStreamId);
                                        soundStreamId = soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        barcodeThread = new BarcodeDataThread(this, kdcData);
                        barcodeThread.start();
                        isHandled = true;
                    }
                    break;
                case NFC:
                case UHF_LIST:
                    // Drop UHF data already received
                    if (isUniqueUhfEnabled && (kdcData.GetNFCTagType() == KDCConstants.NFCTag.RFID)) {
                        String uhfData = kdcData.GetNFCData();
                        if (uhfData != null) {
                            // A duplicate RFID value returns from the method entirely, so it
                            // neither reaches the generic data listener nor is ever marked as
                            // fired. Values are kept for the reader's lifetime, and uniqueUhfData
                            // must be non-null whenever isUniqueUhfEnabled is set.
                            if (uniqueUhfData.containsKey(uhfData)) {
                                return;
                            }
                            uniqueUhfData.put(uhfData, uhfData);
                        }
                    }

                    if (nfcDataReceivedListener != null) {
                        if (nfcThread != null) {
                            nfcThread.interrupt();
                        }
                        nfcThread = new NFCDataThread(this, kdcData);
                        nfcThread.start();
                        isHandled = true;
                    }
                    break;
                case MSR:
                    if (msrDataReceivedListener != null) {
                        if (msrThread != null) {
                            msrThread.interrupt();
                        }
                        msrThread = new MSRDataThread(this, kdcData);
                        msrThread.start();
                        isHandled = true;
                    }
                    break;
                case GPS:
                    if (gpsDataReceivedListener != null) {
                        if (gpsThread != null) {
                            gpsThread.interrupt();
                        }
                        gpsThread = new GPSDataThread(this, kdcData);
                        gpsThread.start();
                        isHandled = true;
                    }
                    break;
                default:
                    break;
            }

            // Fall back to generic data listener
            if (!isHandled && dataReceivedListener != null) {
                if (dataThread != null) {
                    dataThread.interrupt();
                }
                dataThread = new DataThread(this, kdcData);
                dataThread.start();
            }
        }
    }

    @Override
    public void onDeviceDataReceived(KPOSData posData) {
        // Data that fails to parse is dropped silently.
        if (posData.ParseData() && posDataReceivedListener != null) {
            if (posThread != null) {
                posThread.interrupt();
            }
            posThread = new KPOSDataThread(this, posData);
            posThread.start();
        }
    }

    @Override
    public void onNoBarcodeDataReceived() {
        // Report empty barcode data for software trigger
        if (bIsSoftwareTrigger) {
            KDCData kdcData = new KDCData();
            kdcData._dataType = KDCConstants.DataType.BARCODE;
            onDeviceDataReceived(kdcData);
        }
    }

    /**
     * Unlike device data, this delivers barcodes synchronously on the calling thread and does not
     * touch eventFired.
     */
    @Override
    public void onSWDecoderDataReceived(KDCData kdcData) {
        boolean isHandled = false;

        if (kdcData == null) {
            Log.e(TAG, "wedgeData is null.");
        } else if (mConnectionState != KDCConstants.CONNECTION_STATE_CONNECTED) {
            Log.e(TAG, "KDC Device is not connected.");
        } else {
            switch (kdcData._dataType) {
                case BARCODE:
                    if (barcodeDataReceivedListener != null) {
                        // A decoded barcode ends the software trigger, so a later no-barcode event
                        // is not reported as empty data.
                        bIsSoftwareTrigger = false;
                        barcodeDataReceivedListener.BarcodeDataReceived(kdcData);

                        // GPS data carried with the barcode also goes to the GPS listener.
                        if ((kdcData._gpsData != null) && (gpsDataReceivedListener != null)) {
                            gpsDataReceivedListener.GPSDataReceived(kdcData);
                        }
                        isHandled = true;
                    }
                    break;
                default:
                    break;
            }

            // Fall back to generic data listener
            if (!isHandled && dataReceivedListener != null) {
                if (dataThread != null) {
                    dataThread.interrupt();
                }
                dataThread = new DataThread(this, kdcData);
                dataThread.start();
            }
        }
    }

    @Override
    public boolean isDecryptRequired() {
        return isDecryptEnabled;
    }

    @Override
    public byte[] requestDecryptKey() {
        return aesKey;
    }

    private void connectionNone() {
        if (configThread != null) {
            configThread.interrupt();
        }

        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "connLock cnt:" + connLock.getHoldCount());
        sendSignalAll();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Unlike a failed connection, a lost one also stops the config thread and clears
     * disconnectByUser once the waiters are woken.
     */
    private void connectionLost() {
        if (configThread != null) {
            configThread.interrupt();
        }

        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "connLock cnt:" + connLock.getHoldCount());
        sendSignalAll();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");

        synchronized (KDCReader.this) {
            disconnectByUser = false;
        }
    }

    /**
     * Unlike connectionNone and connectionLost, the config thread is not interrupted here.
     */
    private void connectionFailed() {
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "connLock cnt:" + connLock.getHoldCount());
        sendSignalAll();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, TAG, "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * signalAll requires holding the condition's lock. The lock is reentrant, so this also works
     * when the caller already holds connLock.
     */
    private void sendSignal(Lock lock, Condition condition) {
        lock.lock();
        try {
            connSignalled = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * connectionAgent must be non-null here. The agent's waiters are woken before those on
     * connCond.
     */
    private void sendSignalAll() {
        connectionAgent.sendSignal();
        sendSignal(connLock, connCond);
    }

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
						if (device.getName().startsWith(KDC_NAME_PREFIX) || device.getName().startsWith(SKX_NAME_PREFIX)) {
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

    //=====================================================//

    /**
     * This is UHF Data Format setting command.
     * The hex data can be converted to readable string when this option is enabled.
     *
     * @return If success, data format type is returned.
     *         if failed, Null is returned.
     */
    public KDCConstants.UHFDataFormat GetUHFDataFormat() {
        KDCConstants.UHFDataFormat dataFormat = null;
        if (IsUHFSupported()) {
            // Null is returned both when UHF is unsupported and when the command fails.
            KDCCommandResult result = execCommand(new KDCCommand("GRUDG"));
            if (result.getStatus()) {
                dataFormat = KDCConstants.UHFDataFormat.getDataFormat(KDCConverter.ToInt32(result.getRawResult()));
            } else {
                dataFormat = null;
            }
        }

        return dataFormat;
    }

    /**
     * This is UHF Data Format setting command.
     * The hex data can be converted to readable string when this option is enabled.
     *
     * @param format of data.
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFDataFormat(KDCConstants.UHFDataFormat format) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (format != null) {
                // The enum ordinal is what goes to the device, while GetUHFDataFormat maps the
                // reply back through getDataFormat. Reordering the enum constants therefore
                // changes the value sent.
                KDCCommand command = new KDCCommand("GRUDS", format.ordinal()).setTerminator("#");
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Get the RF Power Level
     *
     * @return If success, power level type is returned.
     *         If failed, Null is returned.
     */
    public KDCConstants.UHFPowerLevel GetUHFPowerLevel() {
        KDCConstants.UHFPowerLevel powerLevel = null;

        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUAG"));
            if (result.getStatus()) {
                powerLevel = KDCConstants.UHFPowerLevel.getPowerLevel(KDCConverter.ToInt32(result.getRawResult()));
            } else {
                powerLevel = null;
            }
        }

        return powerLevel;
    }

    /**
     * Sets the RF Power Level
     *
     * @param level is power level type.
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFPowerLevel(KDCConstants.UHFPowerLevel level) {
        boolean bRet = false;
        if (isUHFAttached()) {
            if (level != null) {
                // The ordinal is sent, so UHFPowerLevel constant order must line up with
                // getPowerLevel. This command is gated on isUHFAttached rather than IsUHFSupported
                // and allows a 5000 wait time.
                KDCCommand command = new KDCCommand("GRUAS", level.ordinal()).setTerminator("#").setWaitTime(5000);
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }

        return bRet;
    }

    //=====================================================//

    /**
     * checks if the single RF Read Operation Mode is enabled for the specified
     * scanner.
     *
     * @return true when the single RF Read Operation Mode is enabled
     */
    public boolean IsUHFSingleReadEnabled() {
        int readOperationMode = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROG"));
            if (result.getStatus()) {
                readOperationMode = KDCConverter.ToInt32(result.getRawResult());
            } else {
                readOperationMode = -1;
            }
        }

        // Only the value 0 means single read, so failure, lack of support and multiple read all
        // return false.
        return (readOperationMode == 0);
    }

    /**
     * enables the single RF Read Operation Mode
     *
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFSingleRead() {
        boolean bRet = false;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROS", 0));
            bRet = result.getStatus();
        }
        return bRet;
    }

    /**
     * checks if the multiple RF Read Operation Mode is enabled for the specified
     * scanner.
     *
     * @return true when the multiple RF Read Operation Mode is enabled
     */
    public boolean IsUHFMultipleReadEnabled() {
        int readOperationMode = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROG"));
            // The raw result is converted without checking status, and true requires the value to
            // be exactly 1. An unsupported reader keeps -1 and returns false.
            readOperationMode = KDCConverter.ToInt32(result.getRawResult());
        }

        return (readOperationMode == 1) ? true : false;
    }

    /**
     * Enable the multiple read operation mode
     *
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFMultipleRead() {
        boolean bRet = false;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GROS", 1));
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Gets the RF read mode.
     *
     * @return Returns a RF read mode for the scanner, or null on failure.
     */
    public KDCConstants.UHFReadMode GetUHFReadMode() {
        KDCConstants.UHFReadMode mode = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRRG"));
            if (result.getStatus()) {
                mode = KDCConstants.UHFReadMode.getReadMode(KDCConverter.ToInt32(result.getRawResult()));
            } else {
                mode = null;
            }
        }
        return mode;
    }

    /**
     * Sets the RF read mode.
     *
     * @param mode defines the read mode
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFReadMode(KDCConstants.UHFReadMode mode) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (mode != null) {
                // The ordinal is sent and GetUHFReadMode decodes through getReadMode, so both
                // depend on the same constant order.
                KDCCommand command = new KDCCommand("GRRS", mode.ordinal()).setTerminator("#");
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Gets the Data Type setting for the RF read.
     *
     * @return Returns a data type, or null on failure.
     */
    public KDCConstants.UHFDataType GetUHFDataType() {
        KDCConstants.UHFDataType dataType = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUMG"));
            if (result.getStatus()) {
                dataType = KDCConstants.UHFDataType.getDataType(KDCConverter.ToInt32(result.getRawResult()));
            } else {
                dataType = null;
            }
        }

        return dataType;
    }

    /**
     * Sets the Data Type setting for the RF read.
     *
     * @param type defines the RF Read Data Type
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFDataType(KDCConstants.UHFDataType type) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (type != null) {
                // The ordinal is sent, and SendUHFUniqueTag relies on this method to switch EPC,
                // TID and EPC_TID.
                KDCCommand command = new KDCCommand("GRUMS", type.ordinal())
                        .setTerminator("#");
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }

        return bRet;
    }

    //=====================================================//

    /**
     * checks if the RF duplicate check is enabled for the specified scanner.
     *
     * @return true when the RF duplicate check is enabled
     */
    public boolean IsUHFDuplicateCheckEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUdG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the RF duplicate check
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFDuplicateCheck(boolean isEnabled) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUdS", isEnabled));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Gets the RF Module ID
     *
     * @return If success, RF Module ID is returned.
     *         if failed, Null is returned.
     */
    public String GetUHFId() {
        String sRet = null;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUq"));
            if (result.getStatus()) {
                // The ID is taken from getResult() as text rather than converted from the raw
                // result.
                sRet = result.getResult();
            } else {
                sRet = null;
            }
        }

        return sRet;
    }

    //=====================================================//

    /**
     * Gets the RF Read Timeout of the scanner.
     *
     * @return timeout value on success, else -1
     */
    public int GetUHFReadingTimeout() {
        // -1 is returned both when UHF is unsupported and when the command fails.
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUtG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return i;
    }

    /**
     * Sets the RF Read Timeout for the scanner.
     *
     * @param timeout value clamped to 0 ~ 65535
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFReadingTimeout(int timeout) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // Out-of-range values are clamped rather than rejected, so -5 sends 0 and 70000 sends
        // 65535.
        if (timeout < UHF_MIN_READING_TIMEOUT) {
            timeout = UHF_MIN_READING_TIMEOUT;
        } else if (timeout > UHF_MAX_READING_TIMEOUT) {
            timeout = UHF_MAX_READING_TIMEOUT;
        }

        KDCCommand command = new KDCCommand("GRUtS", timeout).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Gets the RF Tag Mode.
     *
     * @return Returns read tag mode
     */
    public KDCConstants.UHFReadTagMode GetUHFReadTagMode() {
        KDCConstants.UHFReadTagMode mode = null;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUsG"));
            if (result.getStatus()) {
                int r = KDCConverter.ToInt32(result.getRawResult());
                // A nonzero GRUsG value means ACTIVE, and GROG is never queried. Only zero leads
                // to the second query, where nonzero means MULTIPLE and zero means SINGLE.
                if (r == 0) {
                    result = execCommand(new KDCCommand("GROG"));
                    // If the second query fails, the method returns null even though the first
                    // query succeeded.
                    if (result.getStatus()) {
                        r = KDCConverter.ToInt32(result.getRawResult());
                        if (r != 0) {
                            mode = KDCConstants.UHFReadTagMode.MULTIPLE;
                        } else {
                            mode = KDCConstants.UHFReadTagMode.SINGLE;
                        }
                    }
                } else {
                    mode = KDCConstants.UHFReadTagMode.ACTIVE;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the RF Tag Mode.
     *
     * @param mode Read tag mode
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFReadTagMode(KDCConstants.UHFReadTagMode mode) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            if (mode != null) {
                // The active flag is written first and GROS is sent only if that write succeeds.
                // ACTIVE leaves the single/multiple setting on the device untouched.
                KDCCommandResult result = execCommand(new KDCCommand("GRUsS", (mode == KDCConstants.UHFReadTagMode.ACTIVE)));
                bRet = result.getStatus();
                if (bRet) {
                    if (mode != KDCConstants.UHFReadTagMode.ACTIVE) {
                        // MULTIPLE sends true and SINGLE sends false, matching the 1 and 0 that
                        // EnableUHFMultipleRead and EnableUHFSingleRead send with GROS. If this
                        // second write fails, the first one is not undone.
                        result = execCommand(new KDCCommand("GROS", (mode != KDCConstants.UHFReadTagMode.MULTIPLE) ? false : true));
                        // The result reflects only the GROS write, and the GRUsS write has already
                        // been applied.
                        bRet = result.getStatus();
                    }
                }
            }
        }
        return bRet;
    }

    //=====================================================//

    /**
     * checks if the StopActiveRead is allowed for the specified scanner.
     *
     * @return true when the StopActiveRead is allowed
     */
    public boolean IsUHFStopActiveReadEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUoG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the StopActiveRead
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFStopActiveRead(boolean isEnabled) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUoS", isEnabled));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * checks the RF Beep Counts.
     *
     * @return beep count on success, else -1
     */
    public int GetUHFBeepCount() {
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUcG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }

        return i;
    }

    /**
     * Sets the RF Beep Counts.
     *
     * @param count defines number of beeps. Range should be between 0~50
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFBeepCount(int count) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // Counts are clamped to 0..50, so 80 sends 50.
        if (count < UHF_MIN_BEEP_COUNT) {
            count = UHF_MIN_BEEP_COUNT;
        } else if (count > UHF_MAX_BEEP_COUNT) {
            count = UHF_MAX_BEEP_COUNT;
        }

        KDCCommand command = new KDCCommand("GRUcS", count).setTerminator("#");
        KDCCommandResult result = execCommand(command);
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * checks if the RF StoreData is allowed for the specified scanner.
     *
     * @return true when the RF StoreData is allowed
     */
    public boolean IsUHFStoreDataEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUrG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the RF StoreData
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFStoreData(boolean isEnabled) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUrS", isEnabled));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * checks if the RF Charging is allowed for the specified scanner.
     *
     * @return true when the RF Charging is allowed
     */
    public boolean IsUHFChargingEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUpG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the RF Charging
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFCharging(boolean isEnabled) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUpS", isEnabled));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Enables the RF Burst Mode
     *
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFBurstMode() {
        boolean bRet = false;
        if (isUHFAttached()) {
            // The no-argument overload sends GRUf, a different command from the GRUBS that
            // EnableUHFBurstMode(boolean) sends.
            KDCCommandResult result = execCommand(new KDCCommand("GRUf"));
            bRet = result.getStatus();
        }
        return bRet;
    }

    /**
     * checks if the RF Burst Mode is allowed for the specified scanner.
     *
     * @return true when the RF Burst Mode is allowed
     */
    public boolean IsUHFBurstModeEnabled() {
        boolean bRet = false;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUBG"));
            bRet = KDCConverter.ToBoolean(result.getRawResult());
        }
        return bRet;
    }

    /**
     * Enables the RF Burst Mode
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFBurstMode(boolean isEnabled) {
        boolean bRet = false;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUBS", isEnabled));
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * checks if the RF key event is allowed for the specified scanner.
     *
     * @return true when the RF key event mode is allowed
     */
    public boolean IsUHFKeyEventEnabled() {
        boolean bRet = false;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUGG"));
            bRet = KDCConverter.ToBoolean(result.getRawResult());
        }
        return bRet;
    }

    /**
     * enables the RF Key Event Mode
     *
     * @param isEnabled defines whether the feature is enabled/disabled
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFKeyEvent(boolean isEnabled) {
        boolean bRet = false;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUGS", isEnabled));
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Checks if the RF Module is attached.
     *
     * @return true, If RF module is Attached
     */
    public boolean IsUHFModuleAttached() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // The reply is not inspected; the method is true exactly when GRUQ reports success.
        KDCCommandResult result = execCommand(new KDCCommand("GRUQ"));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Gets the RF Region.
     *
     * @return Returns UHF Region
     */
    public KDCConstants.UHFRegion GetUHFRegion() {
        KDCConstants.UHFRegion region = null;
        if (isUHFAttached()) {
            // Reading the region allows a 5000 wait time.
            KDCCommandResult result = execCommand(new KDCCommand("GRUCG").setWaitTime(5000));
            // The raw result is mapped without checking the command status.
            region = KDCConstants.UHFRegion.getRegion(KDCConverter.ToInt32(result.getRawResult()));
        }
        return region;
    }

    /**
     * Sets the RF Region.
     *
     * @param region Defines region used for RF operation
     * @return true when the operation is successful, else false
     */
    public boolean SetUHFRegion(KDCConstants.UHFRegion region) {
        boolean bRet = false;
        if (isUHFAttached()) {
            if (region != null) {
                // Unlike the other enum setters, this one sends region.GetValue() rather than the
                // ordinal.
                KDCCommand command = new KDCCommand("GRUCS", region.GetValue()).setTerminator("#").setWaitTime(5000);
                KDCCommandResult result = execCommand(command);
                bRet = result.getStatus();
            }
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Executes the RF Smart Hopping.
     *
     * @return true when the operation is successful, else false
     */
    public boolean ExecuteUHFSmartHopping() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // Smart hopping allows a 10000 wait time for the reply.
        KDCCommandResult result = execCommand(new KDCCommand("GRUH").setWaitTime(10000));
        bRet = result.getStatus();

        return bRet;
    }

    /**
     * checks the RF Smart Hopping.
     *
     * @return true when the scanner is set to the RF Smart Hopping Mode
     */
    public boolean IsUHFSmartHoppingEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUhG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * Enables the RF Smart Hopping.
     *
     * @param isEnable true, to enable the RF Smart Hopping
     * @return true when the operation is successful, else false
     */
    public boolean EnableUHFSmartHopping(boolean isEnable) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUhS", isEnable));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Cancels the RF Reading operation.
     */
    public void CancelUHFReading() {
        if (IsUHFSupported()) {
            // This is sent with wakeup turned off.
            KDCCommand command = new KDCCommand("a")
                    .setWakeupNeeded(false);
            // The command is sent without waiting for a reply, so no status is available and
            // nothing is returned.
            execCommandNoWait(command);
        }
    }

    //=====================================================//

    /**
     * Gets the UHF Module Type.
     *
     * @return UHF Module Type on success, else null
     */
    public KDCConstants.UHFModuleType GetUHFModuleType() {
        KDCConstants.UHFModuleType type = null;

        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUm"));
            if (result.getStatus()) {
                // The reply is converted with ToInt32Ex, not ToInt32, before the enum lookup.
                type = KDCConstants.UHFModuleType.getModuleType(KDCConverter.ToInt32Ex(result.getRawResult()));
            }
        }

        return type;
    }

    /**
     * Gets the UHF Power Level as a raw value.
     *
     * @return Returns the UHF Power Level, or -1 on failure
     */
    public int GetUHFPowerLevelEx() {
        int powerLevel = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUIG"));
            if (result.getStatus()) {
                powerLevel = KDCConverter.ToInt32Ex(result.getRawResult());
            }
        }
        return powerLevel;
    }

    /**
     * Sets the UHF Power Level as a raw value.
     *
     * @param level the power level value.
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFPowerLevelEx(int level) {
        boolean bRet = false;
        if (isUHFAttached()) {
            // The level is sent as given with no range check, unlike the clamped setters above.
            KDCCommand command = new KDCCommand("GRUIS", level)
                    .setTerminator("#")
                    .setWaitTime(5000);
            KDCCommandResult result = execCommand(command);
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * Gets the UHF Power timeout.
     *
     * @return Returns the UHF Power timeout, or -1 on failure
     */
    public int GetUHFPowerTimeout() {
        int timeout = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUzG"));
            if (result.getStatus()) {
                timeout = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return timeout;
    }

    /**
     * This is UHF Power timeout setting command.
     * @param timeout the power timeout value.
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFPowerTimeout(int timeout) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            // The timeout is sent as given, with no clamping.
            KDCCommand command = new KDCCommand("GRUzS", timeout)
                    .setTerminator("#")
                    .setWaitTime(5000);
            KDCCommandResult result = execCommand(command);
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * This is UHF Tag Id Data length setting command.
     * @return Returns the UHF Tag IdData Length, or -1 on failure
     */
    public int GetUHFReadTIDLength() {
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUXG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return i;
    }

    /**
     * This is UHF Tag ID Data length setting command.
     * range : 0 ~ 31
     * @param length the TID data length.
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFReadTIDLength(int length) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            // Length is clamped to 0..31, so 40 sends 31.
            if (length < UHF_MIN_READ_TID_LENGTH) {
                length = UHF_MIN_READ_TID_LENGTH;
            } else if (length > UHF_MAX_READ_TID_LENGTH) {
                length = UHF_MAX_READ_TID_LENGTH;
            }
            KDCCommand command = new KDCCommand("GRUXS", length)
                    .setTerminator("#");
            KDCCommandResult result = execCommand(command);
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * This is UHF Tag Id Data Address setting command (TID Command).
     * @return Returns the UHF Tag IdData Address, or -1 on failure
     */
    public int GetUHFReadTIDAddress() {
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUJG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return i;
    }

    /**
     * This is UHF Tag ID Data Read Address setting command (TID Command).
     * range : 0 ~ 31
     * @param address the TID read address.
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFReadTIDAddress(int address) {
        boolean bRet = false;
        if (IsUHFSupported()) {
            // Address is clamped to 0..31, so -1 sends 0.
            if (address < UHF_MIN_READ_TID_ADDRESS) {
                address = UHF_MIN_READ_TID_ADDRESS;
            } else if (address > UHF_MAX_READ_TID_ADDRESS) {
                address = UHF_MAX_READ_TID_ADDRESS;
            }
            KDCCommand command = new KDCCommand("GRUJS", address)
                    .setTerminator("#");
            KDCCommandResult result = execCommand(command);
            bRet = result.getStatus();
        }
        return bRet;
    }

    //=====================================================//

    /**
     * This is UHF auto session control setting command.
     * @return Returns true, when the command is enabled.
     */
    public boolean IsUHFAutoSessionControlEnabled() {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUkG"));
        bRet = KDCConverter.ToBoolean(result.getRawResult());

        return bRet;
    }

    /**
     * This is UHF auto session control setting command.
     * @param isEnable activates the UHF Auto Session Control
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean EnableUHFAutoSessionControl(boolean isEnable) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        KDCCommandResult result = execCommand(new KDCCommand("GRUkS", isEnable));
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * This is UHF auto session control timeout setting command.
     * @return Returns the UHF Auto Session Control Timeout, or -1 on failure
     */
    public int GetUHFAutoSessionControlTimeout() {
        int i = -1;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUjG"));
            if (result.getStatus()) {
                i = KDCConverter.ToInt32(result.getRawResult());
            }
        }
        return i;
    }

    /**
     * This is UHF auto session control timeout setting command.
     * @param timeout set the timeout. (range : 1~600)
     * @return Returns the operation status. If success, TRUE is returned. if failed, FALSE is returned
     */
    public boolean SetUHFAutoSessionControlTimeout(int timeout) {
        boolean bRet = false;

        if (!IsUHFSupported()) return false;

        // The lower bound is 1, not 0, so 0 or a negative value sends 1, and 900 sends 600.
        if (timeout < UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT) {
            timeout = UHF_MIN_AUTO_SESSION_CONTROL_TIMEOUT;
        } else if (timeout > UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT) {
            timeout = UHF_MAX_AUTO_SESSION_CONTROL_TIMEOUT;
        }
        KDCCommand command = new KDCCommand("GRUjS", timeout)
                .setTerminator("#");
        KDCCommandResult result = execCommand(command);
        bRet = result.getStatus();

        return bRet;
    }

    //=====================================================//

    /**
     * Enables unique RF Tag reporting for the given type; any other type disables it.
     *
     * @param type Defines the type of RF Tag to read
     * @return true when the operation is successful, else false
     */
    public boolean SendUHFUniqueTag(KDCConstants.UHFUniqueType type) {
        boolean bRet = false;
        // Returns false without clearing the collected data when disconnected or unsupported.
        if (!IsConnected() || !IsUHFSupported()) return false;

        // The collected tag data is cleared for every call that gets past the connection check,
        // including the default branch that disables reporting.
        uniqueUhfData.clear();

        KDCConstants.UHFDataType dataType = null;
        // Switching on a null enum throws NullPointerException, so type must not be null.
        switch (type) {
            case EPC:
                dataType = KDCConstants.UHFDataType.EPC;
                break;
            case TID:
                dataType = KDCConstants.UHFDataType.TID;
                break;
            case EPC_TID:
                dataType = KDCConstants.UHFDataType.EPC_TID;
                break;
            default:
                // Any type other than the three listed disables unique reporting locally and
                // returns true without sending anything to the device.
                bRet = true;
                isUniqueUhfEnabled = false;
                break;
        }

        if (dataType != null) {
            bRet = SetUHFDataType(dataType);
            // The flag is raised only after the data type is accepted. A failed write leaves
            // isUniqueUhfEnabled as it was, including true from an earlier call.
            if (bRet) isUniqueUhfEnabled = true;
        }

        return bRet;
    }

    /**
     * Clear the unique UHF Tag data list.
     *
     */
    public void ClearUHFUniqueTag() {
        // This clears the collected data only; isUniqueUhfEnabled keeps its value.
        uniqueUhfData.clear();
    }

    //=====================================================//

    /**
     * Gets the RF Module Version
     *
     * @return If success, RF Module Version is returned.
     *         if failed, Null is returned.
     */
    public String GetUHFModuleVersion() {
        String sRet = null;
        if (isUHFAttached()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUv"));
            if (result.getStatus()) {
                sRet = result.getResult();
                if ((sRet != null) && (!sRet.isEmpty())) {
                    // A non-empty reply is trimmed and prefixed with "1.", so " 23 " becomes
                    // "1.23". An empty string is returned unchanged.
                    sRet = UHF_MODULE_VERSION_PREFIX + sRet.trim();
                }
            } else {
                sRet = null;
            }
        }

        return sRet;
    }

    //=====================================================//

    /**
     * Starts the user read/write mode
     *
     * @return TRUE, the command is successfully executed. FALSE, error executing the command.
     */
    public boolean StartUHFUserReadWriteMode() {
        boolean bRet = false;
        if (IsUHFSupported()) {
            // Start and finish send the same command, GRUUS, with true and false respectively.
            KDCCommandResult result = execCommand(new KDCCommand("GRUUS", true));
            bRet = result.getStatus();
        }

        return bRet;
    }

    /**
     * finishes the user read/write mode
     *
     * @return TRUE, the command is successfully executed. FALSE, error executing the command.
     */
    public boolean FinishUHFUserReadWriteMode() {
        boolean bRet = false;
        if (IsUHFSupported()) {
            KDCCommandResult result = execCommand(new KDCCommand("GRUUS", false));
            bRet = result.getStatus();
        }

        return bRet;
    }

    //=====================================================//

    /**
     * Gets the list of the RF Tag.
     *
     * @param timeout the value of the timeout for the specific operation.
     * @param status  the value of the status.
     * @return A RF Tag list object, the command is successfully executed.
     */
    public ArrayList<byte[]> GetUHFTagList(int timeout, UHFStatus status) {
        ArrayList<byte[]> retList = null;
        // With a null status a local one is created, so the caller gets the list but cannot read
        // the error code.
        if (status == null) {
            status = new UHFStatus();
        }
        // 256: no response yet
        status.setErrorCode(256);
        boolean isHexString = false;

        KDCConstants.UHFDataFormat dataFormat = status.GetUHFDataFormat();
        // The format comes from the status object the caller passed, not from the device. A fresh
        // UHFStatus supplies its own default.
        if (dataFormat == KDCConstants.UHFDataFormat.HEX_DECIMAL) {
            isHexString = true;
        }

        // When this check fails, the error code stays 256 and null is returned, and the 128 rule
        // below never applies.
        if (isUHFAttached()) {
            // Integer division truncates, so any timeout from 0 to 99 sends "0", and a negative
            // timeout also sends "0" after the clamp below.
            int time = timeout / UHF_TIMEOUT_UNIT;
            if (time > UHF_MAX_TIMEOUT) {
                time = UHF_MAX_TIMEOUT;
            } else if (time < UHF_MIN_TIMEOUT) {
                time = UHF_MIN_TIMEOUT;
            }

            String timeStr = Integer.toString(time);
            KDCCommand command = new KDCCommand("GRUK", timeStr)
                    .setTerminator("#")
                    .setWaitTime(timeout + 15000);
            // The send-time value is the caller's timeout divided by 100, clamped to 0..255, while
            // the reply wait is the full timeout plus 15000. For example, 3000 sends "30" and
            // waits 18000, and 40000 sends "255" but still waits 55000.
            KDCCommandResult result = execCommand(command);
            if (parseUHFResponseHeader(result, status)) {
                if (status.GetErrorCode() == 0) {
                    try {
                        // The first five characters of the reply are dropped before splitting on
                        // ';'. A reply shorter than five characters throws
                        // IndexOutOfBoundsException, which leaves retList null so the check below
                        // reports code 128.
                        String[] tags = result.getResult().substring(UHF_HEADER_LENGTH).split(";");
                        // Duplicate tag strings collapse into the set, so each tag appears once,
                        // but the list order no longer follows the reply order.
                        HashSet<String> tagList = new HashSet<>();
                        Collections.addAll(tagList, tags);
                        retList = new ArrayList<>();
                        for (String tag : tagList) {
                            // Empty pieces from ";;" or a trailing ';' are skipped rather than
                            // returned as zero-length arrays.
                            if (!tag.isEmpty()) {
                                // With HEX_DECIMAL the tag text's own bytes are returned; any
                                // other format passes the text through ASCIIHexString2HexArray.
                                if (isHexString) {
                                    retList.add(tag.getBytes());
                                } else {
                                    retList.add(KDCConverter.ASCIIHexString2HexArray(tag));
                                }
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }

            // a response without any tag is reported as error code 128
            if ((status.GetErrorCode() != 256) && ((retList == null) || (retList.isEmpty()))) {
                status.setErrorCode(128);
            }
        }

        return retList;
    }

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
			// The EPC is sent in whole 4-digit words. For example, "ABCDE" (5 digits) gives remainder=1,
			// three '0's are appended and "ABCDE000" is sent.
			int remainder = epcStr.length() % EPC_EValueUnit;
			if (remainder != 0) {
				StringBuilder strBuilder = new StringBuilder(epcStr);
				for (int n = remainder; n < EPC_EValueUnit; ++n) {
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
						String data = stringResult.getResult().substring(UHF_HEADER_LENGTH);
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
			int remainder = dataStr.length() % EPC_DValueUnit;
			if (remainder != 0) {
				StringBuilder strBuilder = new StringBuilder(dataStr);
				for (int n = remainder; n < EPC_DValueUnit; ++n) {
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

			// Writes are timed in 64-word chunks of the words sent, all the data for a count of 0.
			// For example, 200 words gives 4 chunks and a wait of 60000 ms; 64 words or fewer keeps
			// 15000 ms.
			final int WRITE_CHUNK = 64;
			int wordsToWrite = (writtenWordLen != 0) ? writtenWordLen : dataStr.length() / EPC_DValueUnit;
			int slice = wordsToWrite / WRITE_CHUNK;
			if (wordsToWrite % WRITE_CHUNK != 0) slice += 1;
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
			int remainder = maskStr.length() % 2;
			if (remainder != 0) {
				strBuilder.setLength(0);
				strBuilder.trimToSize();
				strBuilder.append(maskStr);
				for (int n = remainder; n < 2; ++n) {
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
						String value = strResult.getResult().substring(UHF_HEADER_LENGTH);
						String[] datas = value.split(";");
						if (datas.length >= UHF_SELECT_PARAM_SIZE) {
							int target = Integer.valueOf(datas[0], 16);
							int action = Integer.valueOf(datas[1], 16);
							KDCConstants.UHFMemoryBank memBank = KDCConstants.UHFMemoryBank.getMemoryBank(Integer.valueOf(datas[2], 16));
							int ptr = Integer.valueOf(datas[3], 16);
							int maskLength = Integer.valueOf(datas[4], 16);
							boolean truncating = Integer.valueOf(datas[6], 16) == 1;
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
						String value = strResult.getResult().substring(UHF_HEADER_LENGTH);
						String[] datas = value.split(";");
						if (datas.length >= UHF_QUERY_PARAM_SIZE) {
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

    public byte[] AuthenticateUHFTag(int senRep, int incRepLen, int csi, int length, byte[] message, UHFStatus status) {
        byte[] respMessage = null;
        StringBuilder buf = new StringBuilder();
        UHFStatus stat;
        if(status != null) {
            stat = status;
        } else {
            stat = new UHFStatus();
        }

        // The status starts at error 256 so that an empty message, a missing UHF module or an
        // unreadable reply all leave a non-zero code. Only a reply header that parses replaces it.
        stat.setErrorCode(256);
        if(message != null && message.length != 0) {
            // In HEX_DECIMAL format the bytes are already ASCII hex characters and are used as
            // text. Any other format converts the raw bytes to hex first, and the reply is decoded
            // back the same way.
            boolean isHexString = stat.GetUHFDataFormat() == KDCConstants.UHFDataFormat.HEX_DECIMAL;
            if(this.isUHFAttached()) {
                String messageHex;
                if(isHexString) {
                    messageHex = new String(message);
                } else {
                    messageHex = KDCConverter.ToHexString(message);
                }

                int quotient;
                int i;
                // pad the hex message to an even number of digits
                int remain = messageHex.length() % 2;
                if(remain != 0) {
                    buf.setLength(0);
                    buf.trimToSize();
                    buf.append(messageHex);

                    for(i = remain; i < 2; ++i) {
                        buf.append("0");
                    }

                    messageHex = buf.toString();
                }

                // length is in bits; clamp it and the message to each other
                quotient = length / 8;
                if(length % 8 != 0) {
                    ++quotient;
                }

                quotient = quotient * 2;
                // With a length of 0 the message is sent as is and the length field is 0000.
                // Otherwise the two are clamped to each other: a message shorter than the length
                // shrinks the length (message "ABCD" with length 40 becomes length 16), and a
                // longer message is cut to the length's digit count.
                if(quotient != 0) {
                    if(quotient > messageHex.length()) {
                        length = messageHex.length() * 8 / 2;
                    } else if(quotient < messageHex.length()) {
                        messageHex = messageHex.substring(0, quotient);
                    }
                }

                buf.setLength(0);
                buf.trimToSize();
                // The parameters are joined with ';'. The first three are masked to one byte as 2
                // hex digits, and the length to 16 bits as 4 hex digits. For example, 1, 0, 0, 16,
                // "ABCD" gives "01;00;00;0010;ABCD".
                buf.append(String.format(Locale.US, "%02X", senRep & 0xFF)).append(";").
                        append(String.format(Locale.US, "%02X", incRepLen & 0xFF)).append(";").
                        append(String.format(Locale.US, "%02X", csi & 0xFF)).append(";").
                        append(String.format(Locale.US, "%04X", length & 0xFFFF)).append(";").
                        append(messageHex);
                KDCCommand command = new KDCCommand("GRUN", buf.toString());
                // UHF authentication replies can take up to 15 s.
                command.setTerminator("#").setWaitTime(15000);
                KDCCommandResult result = this.execCommand(command);
                if(this.parseUHFResponseHeader(result, stat) && stat.GetErrorCode() == 0) {
                    try {
                        // Skips the 'H' and the four header digits that parseUHFResponseHeader has
                        // already read. A reply shorter than that is caught and leaves the result
                        // null.
                        String memoryData = result.getResult().substring(UHF_HEADER_LENGTH);

                        if(isHexString) {
                            // getBytes() without a charset uses the platform default.
                            respMessage = memoryData.getBytes();
                        } else {
                            respMessage = KDCConverter.ASCIIHexString2HexArray(memoryData);
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return respMessage;
    }

    /**
     * Returns true only when the reply starts with 'H' in either case and has four more
     * characters. It then stores their value as the error code even when that code is non-zero.
     * Short replies are caught and give false.
     */
    private boolean parseUHFResponseHeader(KDCCommandResult result, UHFStatus status) {
        boolean bRet = false;
        if(result != null && result.getResult() != null) {
            try {
                if(result.getResult().substring(0, 1).equalsIgnoreCase(UHF_HEADER_MARK)) {
                    String header = result.getResult().substring(1, UHF_HEADER_LENGTH);
                    int errorCode = KDCConverter.ToInt32(KDCConverter.HexString2HexBytes(header));
                    if(status != null) {
                        status.setErrorCode(errorCode);
                    }

                    bRet = true;
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    public KDCConstants.SDFindingRange GetSDFindingRange() {
        KDCCommand command = new KDCCommand("bTS1G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConstants.SDFindingRange.getSDFindingRangeByValue(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    public boolean SetSDFindingRange(KDCConstants.SDFindingRange range) {
        // A null range returns false without contacting the device.
        if(range == null) {
            return false;
        } else {
            KDCCommand command = new KDCCommand("bTS1S", range.GetValue());
            command.setTerminator("#");
            KDCCommandResult result = this.execCommand(command);
            return result.getStatus();
        }
    }

    public boolean IsSDFindingHostAlertEnabled() {
        KDCCommand command = new KDCCommand("bTS2G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableSDFindingHostAlert(boolean isEnable) {
        KDCCommand command = new KDCCommand("bTS2S", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();
    }

    public boolean IsSDFindingBeepEnabled() {
        KDCCommand command = new KDCCommand("bTS3G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableSDFindingBeep(boolean isEnable) {
        KDCCommand command = new KDCCommand("bTS3S", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();
    }

    public boolean IsSDFindingVibratorEnabled() {
        KDCCommand command = new KDCCommand("bTS4G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableSDFindingVibrator(boolean isEnable) {
        KDCCommand command = new KDCCommand("bTS4S", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();
    }

    public boolean IsSDFindingStoreEnabled() {
        KDCCommand command = new KDCCommand("bTS5G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());
    }

    public boolean EnableSDFindingStore(boolean isEnable) {
        KDCCommand command = new KDCCommand("bTS5S", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();
    }

    public KDCConstants.SDFindingSecurity GetSDFindingSecurity() {
        KDCCommand command = new KDCCommand("bTS6G");
        KDCCommandResult result = this.execCommand(command);
        return KDCConstants.SDFindingSecurity.getSDFindingSecurityByValue(KDCConverter.ToInt32Ex(result.getRawResult()));
    }

    public boolean SetSDFindingSecurity(KDCConstants.SDFindingSecurity security) {
        if(security == null) {
            return false;
        } else {
            KDCCommand command = new KDCCommand("bTS6S", security.GetValue());
            command.setTerminator("#");
            KDCCommandResult result = this.execCommand(command);
            return result.getStatus();
        }
    }

    public String GetSDFindingCustomKeyData() {
        KDCCommand command = new KDCCommand("bTS7G");
        KDCCommandResult result = this.execCommand(command);
        String hexString = result.getResult();
        // Only an 8-character reply is accepted, and it is returned in upper case. Anything else
        // gives null.
        return hexString != null && hexString.length() == SD_FINDING_CUSTOM_KEY_LENGTH? hexString.toUpperCase():null;
    }

    public boolean SetSDFindingCustomKeyData(String hexKey) {
        // Exactly 8 hex digits are required, in either case. Any other value returns false without
        // sending a command.
        if(hexKey != null && hexKey.length() == SD_FINDING_CUSTOM_KEY_LENGTH && hexKey.matches("[a-fA-F0-9]+")) {
            KDCCommand command = new KDCCommand("bTS7S", hexKey);
            command.setTerminator("#");
            KDCCommandResult result = this.execCommand(command);
            return result.getStatus();
        } else {
            return false;
        }
    }

    public String GetInterfaceVersion() {
        String ret = null;
        // Only an SKXPRO device answers this. Other models, or a reader whose device info is not
        // yet known, get null and no command is sent.
        if(this.kdcDeviceInfo != null && this.kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO) {
            KDCCommand command = new KDCCommand("Ib");
            KDCCommandResult result = this.execCommandWoTerminator(command);
            ret = result.getResult();
        }

        return ret;
    }

    public String GetPowerDeliveryVersion() {
        String ret = null;
        if(this.kdcDeviceInfo != null && this.kdcDeviceInfo.getModelConfig() == KDCConstantsPrivate.KDC.ModelConfig.SKXPRO) {
            KDCCommand command = new KDCCommand("Id");
            KDCCommandResult result = this.execCommandWoTerminator(command);
            ret = result.getResult();
        }

        return ret;
    }

    public String GetBootloaderVersion() {
        KDCCommand command = new KDCCommand("IB");
        KDCCommandResult result = this.execCommandWoTerminator(command);
        return result.getResult();

    }

    public KDCConstants.TestDataSize GetTestDataSize() {
        KDCCommand command = new KDCCommand("GoBG");
        KDCCommandResult result = this.execCommand(command);
        return KDCConstants.TestDataSize.getTestDataSizeByIndex(KDCConverter.ToInt32(result.getRawResult()));
    }

    public boolean SetTestDataSize(KDCConstants.TestDataSize size) {
        // The enum's ordinal is what gets sent, and GetTestDataSize maps the reply back by index.
        // Reordering TestDataSize constants therefore changes the device value. size must not be
        // null.
        KDCCommand command = new KDCCommand("GoBS", size.ordinal());
        command.setTerminator("#");
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();

    }

    public String ReadTestData() {
        KDCCommand command = new KDCCommand("GoBP");
        // This waits up to 10 s and skips the wakeup step. It returns null unless the command
        // reports success.
        command.setWaitTime(10000).setWakeupNeeded(false);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus()?result.getResult():null;

    }

    public WakeResult doWakeupTest(int nullCount, int interval, int numberOfAttempt) {
        // This runs only when a connection exists that needs wakeup, the ACTIVATED setting is
        // present, and the agent is a KDCConnectionDeviceAgent. Otherwise it returns an empty
        // WakeResult.
        return connection != null && connection.isWakeupNeeded() && this.settingManager.exist(KDCReaderSettingManager.Setting.ACTIVATED) && this.connectionAgent instanceof KDCConnectionDeviceAgent ? ((KDCConnectionDeviceAgent)this.connectionAgent).doWakeupTest(nullCount, interval, numberOfAttempt):new WakeResult();
    }

    public boolean IsAgingTestEnabled() {
        KDCCommand command = new KDCCommand("GyZSG");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToBoolean(result.getRawResult());

    }

    public boolean EnableAgingTest(boolean isEnable) {
        KDCCommand command = new KDCCommand("GyZSS", isEnable);
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();

    }

    public KDCConstants.AgingTestMode GetAgingTestMode() {
        KDCCommand command = new KDCCommand("GyZMG");
        KDCCommandResult result = this.execCommand(command);
        return KDCConstants.AgingTestMode.getAgingTestModeByRawValue(KDCConverter.ToInt32(result.getRawResult()));

    }

    public boolean SetAgingTestMode(KDCConstants.AgingTestMode mode) {
        // mode must not be null.
        KDCCommand command = new KDCCommand("GyZMS", mode.GetValue());
        command.setTerminator("#");
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();

    }

    public int GetAgingTestInterval() {
        KDCCommand command = new KDCCommand("GyZTG");
        KDCCommandResult result = this.execCommand(command);
        return KDCConverter.ToInt32Ex(result.getRawResult());

    }

    public boolean SetAgingTestInterval(int minutes) {
        KDCCommand command = new KDCCommand("GyZTS", minutes);
        command.setTerminator("#");
        KDCCommandResult result = this.execCommand(command);
        return result.getStatus();

    }

    /**
     * This is static, so it applies without any reader instance.
     */
    public static void EnableDebug(KDCConstants.DebugCategory category, boolean isEnable) {
        LogUtils.enableDebugCategory(category, isEnable);
    }

    public int SoftwareTrigger_POS() {
        int ret = this.checkExecCondition();
        // A non-zero result from checkExecCondition is returned unchanged and nothing is sent. The
        // same holds for every _POS method.
        if(ret == 0) {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)16651));
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int EnableNFC_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // The enable command carries four zero parameter bytes.
            byte[] paramByte = new byte[]{0, 0, 0, 0};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17923), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int DisableNFC_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17924));
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int EnableMSR_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{0};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17921), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int DisableMSR_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17922));
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int EnableCardReader_POS(short target) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{(byte)(target & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17925), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int DisableCardReader_POS(short target) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{(byte)(target & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17926), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int ReadCard_POS(short target, short timeout) {
        // Public reads always pass encryption flag 0.
        return this.readCard_POS(target, (short)0, timeout);
    }

    private int readCard_POS(short target, short encryptionFlag, short timeout) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // The timeout is sent high byte first. For example, 300 is sent as 0x01 0x2C. Target
            // and encryption flag are one byte each.
            byte[] paramByte = new byte[]{(byte)(target & 255), (byte)(encryptionFlag & 255), (byte)(timeout >> 8 & 255), (byte)(timeout & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)20483), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int CancelReadCard_POS(short target) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{(byte)(target & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)20484), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int SelectEMVApplication_POS(short aid) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            byte[] paramByte = new byte[]{(byte)(aid & 255)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)20494), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int InitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short transType, int amount, int otherAmount, short additionalOperation) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // The 12-byte layout is: [0] pinblock format, [1] max digits, [2] transaction type,
            // [3..6] amount, [7..10] other amount, [11] additional operation.
            byte[] paramByte = new byte[12];
            paramByte[0] = (byte) (pinblockFormat & 255);
            paramByte[1] = (byte) (maxDigit & 255);
            paramByte[2] = (byte) (transType & 255);
            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, 3, 4);
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, 7, 4);
            paramByte[11] = (byte) (additionalOperation & 255);
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20495), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int SelectApplicationAndInitiateEMVTransaction_POS(short pinblockFormat, short maxDigit, short aid, short transType, int amount, int otherAmount, short additionalOperation) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // This is the same layout with aid inserted at [2], so every later field moves up by
            // one byte, to 13 bytes.
            byte[] paramByte = new byte[13];
            paramByte[0] = (byte)(pinblockFormat & 255);
            paramByte[1] = (byte)(maxDigit & 255);
            paramByte[2] = (byte)(aid & 255);
            paramByte[3] = (byte)(transType & 255);
            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, 4, 4);
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, 8, 4);
            paramByte[12] = (byte)(additionalOperation & 255);
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20489), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

    public int ReplyEMVTransaction_POS(KPOSEMVTagList tlvList) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            short len = 0;
            if(tlvList != null) {
                len = tlvList.GetLength();
            }

            // The payload is a 2-byte length, high byte first, followed by the TLV bytes. A null
            // or empty list sends only 00 00.
            byte[] paramByte = new byte[len + 2];
            paramByte[0] = (byte)(len >> 8 & 255);
            paramByte[1] = (byte)(len & 255);
            if(len > 0) {
                System.arraycopy(tlvList.GetTLVs(), 0, paramByte, 2, len);
            }

            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20490), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }

        return ret;
    }

    public int EnterPIN_POS(String pan, short pinblockFormat, short maxDigit, short timeout) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            int panLen = 0;
            if(pan != null) {
                panLen = pan.length();
            }

            // The parameters are a 5-byte header followed by the PAN as ASCII. Each character
            // becomes one byte, so a 12-character PAN gives 17 bytes. The length byte keeps only
            // the low 8 bits of the character count.
            byte[] paramByte = new byte[panLen + 5];
            Arrays.fill(paramByte, (byte)0);
            paramByte[0] = (byte)(pinblockFormat & 255);
            paramByte[1] = (byte)(maxDigit & 255);
            paramByte[2] = (byte)(timeout >> 8 & 255);
            paramByte[3] = (byte)(timeout & 255);
            paramByte[4] = (byte)panLen;
            if(panLen != 0) {
                byte[] panAsciiByte;
                try {
                    panAsciiByte = pan.getBytes("US-ASCII");
                } catch (Exception e) {
                    e.printStackTrace();
                    // If encoding fails, the PAN area is left as zeros of the same length, so the
                    // layout and length byte still match.
                    panAsciiByte = new byte[panLen];
                    Arrays.fill(panAsciiByte, (byte)0);
                }

                System.arraycopy(panAsciiByte, 0, paramByte, 5, panAsciiByte.length);
            }

            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short) 20485), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }

        return ret;
    }

    public int CancelEnterPIN_POS() {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)20486));
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }

        return ret;
    }

    public KPOSResult GetDeviceStatus_POS() {
        KPOSResult posResult = new KPOSResult();
        int ret = this.checkExecCondition();
        if(ret != 0) {
            posResult.setResultCode(ret);
        } else {
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17952));
            KPOSCommandResult result = this.execCommand(command);
            byte[] respMessage = result.getRawResult();
            if(respMessage != null) {
                // Status replies use fixed offsets. The result code is at offset 10, so fewer than
                // 12 bytes, or no reply at all, is reported as result code 1.
                if(respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    // The version fields are read only when the code is 0 and at least 87 bytes
                    // arrived. Bytes 58 to 69 are not read.
                    if(posResult.GetResultCode() == 0 && respMessage.length >= 87) {
                        // One 13-byte buffer serves every version field. Byte 12 is set to 0 again
                        // after each copy so that every field ends with a zero.
                        byte[] bVersion = new byte[13];
                        System.arraycopy(respMessage, 12, bVersion, 0, 10);
                        bVersion[12] = 0;
                        posResult.setSerialNumber(bVersion);
                        System.arraycopy(respMessage, 22, bVersion, 0, 12);
                        bVersion[12] = 0;
                        posResult.setLoaderVersion(bVersion);
                        System.arraycopy(respMessage, 34, bVersion, 0, 12);
                        bVersion[12] = 0;
                        posResult.setFirmwareVersion(bVersion);
                        System.arraycopy(respMessage, 46, bVersion, 0, 12);
                        bVersion[12] = 0;
                        posResult.setApplicationVersion(bVersion);
                        System.arraycopy(respMessage, 70, bVersion, 0, 12);
                        bVersion[12] = 0;
                        posResult.setBluetoothVersion(bVersion);
                        posResult.setBarcodeType(respMessage[82]);
                        posResult.setBatteryStatus(respMessage[84]);
                        // Longer replies carry extra fields. At least 108 bytes add the batch
                        // count at 85, a 14-byte name at 87 that ends with a zero, and the card
                        // status at 101. At least 109 bytes add the keypad flag at offset 106.
                        if(respMessage.length >= 108) {
                            posResult.setNumOfEMVBatchData(respMessage, 85);
                            byte[] bName = new byte[15];
                            System.arraycopy(respMessage, 87, bName, 0, 14);
                            bName[14] = 0;
                            posResult.setBTName(bName);
                            posResult.setCardEnableStatus(respMessage[101]);
                            if(respMessage.length >= 109) {
                                posResult.setKeypadMenuEntryEnabled(respMessage[106]);
                            }
                        }
                    }
                } else {
                    posResult.setResultCode(1);
                }
            } else {
                posResult.setResultCode(1);
            }
        }

        return posResult;
    }

    public int SetBeepSound_POS(short keytoneVolume, short beepVolume, boolean beepSoundFlag, boolean enableBeepPowerOn, boolean enableBeepBarcode, boolean enableBeepConnection) {
        int ret = this.checkExecCondition();
        if(ret == 0) {
            // There are six bytes: two volumes masked to 8 bits, then four flags as 1 or 0.
            byte[] paramByte = new byte[]{(byte)(keytoneVolume & 255), (byte)(beepVolume & 255), (byte)(beepSoundFlag?1:0), (byte)(enableBeepPowerOn?1:0), (byte)(enableBeepBarcode?1:0), (byte)(enableBeepConnection?1:0)};
            KPOSCommand command = new KPOSCommand(KDCConverter.To2ByteArray((short)17953), paramByte);
            KPOSCommandResult result = this.execCommand(command);
            ret = result.getResultCode();
        }
        return ret;
    }

/*******************************************************************************
 *
 *
 * POS Command
 *
 *
 ******************************************************************************/

    /**
     * Get Beep Setting
     *
     * @return Immediate result
     */
    public KPOSResult GetBeepSound_POS() {
        KPOSResult posResult = new KPOSResult();
        // Every command first runs checkExecCondition. A non-zero code is returned as is and
        // nothing is sent.
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17954)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    // The result code sits at offset 10, so 12 bytes is the minimum reply that
                    // carries it. Payload always starts at offset 12.
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        // Fields are read at offsets 12 through 17, so 2 + 8 + 8 = 18 bytes are
                        // needed. A shorter reply keeps the device's result code and leaves the
                        // beep fields unset.
                        if (respMessage.length >= (2 + 8 + 8)) {
                            posResult.setKeytoneVolume(respMessage[12]);
                            posResult.setBeepVolume(respMessage[13]);
                            posResult.setBeepSoundFlag(respMessage[14]);
                            posResult.setBeepOnPowerOnEvent(respMessage[15]);
                            posResult.setBeepOnBarcodeScanEvent(respMessage[16]);
                            posResult.setBeepOnConnectionEvent(respMessage[17]);
                        }
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    // A reply too short to hold the result code is reported as result code 1.
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                // A missing reply is reported the same way as a short one, with result code 1.
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Enable/Disable KDC keypad entry
     *
     * @param enableKeypad
     * @return Immediate result
     */
    public int SetKeypadMenuEntry_POS(boolean enableKeypad) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            byte[] paramByte = new byte[1];
            // The flag is sent as a single byte, 1 to enable and 0 to disable.
            paramByte[0] = (byte) (enableKeypad ? 1 : 0);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17960), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Set Date/Time of KDC to current local time
     *
     * @return Immediate result
     */
    public int SyncDateTime_POS() {
        // Calendar.getInstance uses the default time zone and locale, so the device receives the
        // host's local wall-clock time.
        Calendar appDateTime = Calendar.getInstance();
        return setDateTime_POS(appDateTime);
    }

    /**
     * Set Date/Time of KDC
     *
     * @return Immediate result
     */
    private int setDateTime_POS(Calendar cal) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The wire order is year, month, day, hour, minute, second, one byte each.
            byte[] paramByte = new byte[6];
            int paramPos = 0;
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH); /// CAVEAT: need +1;
            int date = cal.get(Calendar.DAY_OF_MONTH);
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            // Only 2000 to 2099 can be sent, because the year travels as a single byte holding
            // year - 2000 (0 to 99). When the year is out of range nothing is sent and 514 is
            // returned.
            if (year < 2000 || year > 2099) {
                resultCode = 514;
            } else {
                year -= 2000; /// CAVEAT:: convert to a 2-digit year
                paramByte[paramPos++] = (byte) (year & 0xFF);
                // Calendar.MONTH is zero-based, so 0 is sent as 1 and 11 as 12. This has to happen
                // before the byte is written.
                month += 1;
                paramByte[paramPos++] = (byte) (month & 0xFF);
                paramByte[paramPos++] = (byte) (date & 0xFF);
                paramByte[paramPos++] = (byte) (hour & 0xFF);
                paramByte[paramPos++] = (byte) (minute & 0xFF);
                paramByte[paramPos++] = (byte) (second & 0xFF);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17965), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Get Date/Time of KDC
     *
     * @return Immediate result
     */
    public KPOSResult GetDateTime_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17966)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        // Year through second are one byte each at offsets 12 to 17, and they are
                        // passed on exactly as received.
                        if (respMessage.length >= (2 + 8 + 8)) {
                            int year = respMessage[12];
                            int month = respMessage[13];
                            int date = respMessage[14];
                            int hour = respMessage[15];
                            int minute = respMessage[16];
                            int second = respMessage[17];
                            posResult.setDateTime(year, month, date, hour, minute, second);
                        }
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Enable Battery Alarm
     *
     * @param interval range: 1-3600
     * @param level
     * @return Immediate result
     */
    public int EnableBatteryAlarm_POS(short interval, short level) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The interval must be 1 to 3600 and is sent big-endian in two bytes; 3600 = 0x0E10
            // goes out as 0x0E, 0x10. Only the low byte of level is sent.
            if (interval <= 0 || interval > 3600) {
                resultCode = 514;
            } else {
                byte[] paramByte = new byte[3];
                int paramPos = 0;
                paramByte[paramPos++] = (byte) ((interval >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (interval & 0xFF);
                paramByte[paramPos++] = (byte) (level & 0xFF);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17927), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Disable Battery Alarm (stop monitoring)
     *
     * @return Immediate result
     */
    public int DisableBatteryAlarm_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17928)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Start Read Data Function
     *
     * @param titleID
     * @param target
     * @param timeout
     * @param maxDigit
     * @param enableMask
     * @return Immediate result
     */
    public int ReadData_POS(short titleID, short target, short timeout, short maxDigit, boolean enableMask) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The layout is titleID (2 bytes, big-endian), target (1), timeout (2, big-endian),
            // maxDigit (1) and the mask flag (1), for 7 bytes in total.
            byte[] paramByte = new byte[7];
            int paramPos = 0;
            paramByte[paramPos++] = (byte) ((titleID >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (titleID & 0xFF);
            paramByte[paramPos++] = (byte) (target & 0xFF);
            paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (timeout & 0xFF);
            paramByte[paramPos++] = (byte) (maxDigit & 0xFF);
            paramByte[paramPos++] = (byte) (enableMask ? 1 : 0);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16645), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;

    }

    /**
     * Cancel Read Data Function
     *
     * @return Immediate result
     */
    public int CancelReadData_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16646)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Find My KDC
     *
     * @param count
     * @return Immediate result
     */
    public int FindMyKDC_POS(short count) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // Only the low byte of count is sent.
            byte[] paramByte = new byte[]{(byte) (count & 0xFF)};
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16650), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Direct display message
     *
     * @param line1Message
     * @param line2Message
     * @param line3Message
     * @param line4Message
     * @param timeout
     * @return Immediate result
     */
    public int SetDisplayMessage_POS(String line1Message, String line2Message, String line3Message, String line4Message, short timeout) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // This is 2 bytes of big-endian timeout plus 56 bytes left for the four lines that
            // setMessageParam writes in order.
            byte[] paramByte = new byte[58];
            int paramPos = 0;
            paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (timeout & 0xFF);

            paramPos = setMessageParam(line1Message, 0, paramByte, paramPos, null);
            paramPos = setMessageParam(line2Message, 0, paramByte, paramPos, null);
            paramPos = setMessageParam(line3Message, 0, paramByte, paramPos, null);
            // Nothing follows line 4, so its returned position is not needed.
            setMessageParam(line4Message, 0, paramByte, paramPos, null);

            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16652), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Clear POS Display
     *
     * @return Immediate result
     */
    public int ClearDisplay_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16642)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Start KDC keypad Entry
     *
     * @param line       1-4
     * @param maxDigit
     * @param clearFlag
     * @param enableMask
     * @param timeout
     * @return Immediate result
     */
    public int EnableKeypad_POS(short line, short maxDigit, boolean clearFlag, boolean enableMask, short timeout) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The range checks run after checkExecCondition, so a not-ready code takes precedence
            // over 514. Only an upper bound is enforced on maxDigit.
            if (line < 1 || line > 4) {/// 화면에서 1-4만 유효;
                resultCode = 514;
            } else if (maxDigit > 13) {
                resultCode = 514;
            } else {
                // The layout is line, maxDigit, clear flag, mask flag, and then the timeout as two
                // big-endian bytes.
                byte[] paramByte = new byte[6];
                int paramPos = 0;
                paramByte[paramPos++] = (byte) (line & 0xFF);
                paramByte[paramPos++] = (byte) (maxDigit & 0xFF);
                paramByte[paramPos++] = (byte) (clearFlag ? 1 : 0);
                paramByte[paramPos++] = (byte) (enableMask ? 1 : 0);
                paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (timeout & 0xFF);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16653), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Start KDC keypad Entry Current Event only
     *
     * @return Immediate result
     */
    public int EnableKeypadEventOnly_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16654)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * End KDC keypad
     *
     * @param clearFlag
     * @return Immediate result
     */
    public int DisableKeypad_POS(boolean clearFlag) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            byte[] paramByte = new byte[1];
            // The clear flag is sent as one byte, 1 or 0.
            paramByte[0] = (byte) (clearFlag ? 1 : 0);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 16655), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Read EMV CL Card
     *
     * @param pinblockFormat
     * @param maxDigit
     * @param transType
     * @param amount
     * @param otherAmount
     * @param onlinePINSupport
     * @param timeout
     * @return Immediate result
     */
    public int ReadEmvCLCard_POS(short pinblockFormat,
                                 short maxDigit,
                                 short transType,
                                 int amount,
                                 int otherAmount,
                                 short onlinePINSupport,
                                 short timeout)

    {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            // The 16 bytes are timeout (2) + pinblockFormat, maxDigit, transType (1 each) + amount
            // (4) + otherAmount (4) + onlinePINSupport (1) + two trailing zero bytes.
            byte[] paramByte = new byte[16];
            int paramPos = 0;
            paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (timeout & 0xFF);
            paramByte[paramPos++] = (byte) (pinblockFormat & 0xFF);
            paramByte[paramPos++] = (byte) (maxDigit & 0xFF);
            paramByte[paramPos++] = (byte) (transType & 0xFF);
            // Both amounts are laid out by KDCConverter.To4ByteArray, so their byte order follows
            // that converter rather than the manual shifts used for the timeout.
            System.arraycopy(KDCConverter.To4ByteArray(amount), 0, paramByte, paramPos, 4);
            paramPos += 4;
            System.arraycopy(KDCConverter.To4ByteArray(otherAmount), 0, paramByte, paramPos, 4);
            paramPos += 4;
            paramByte[paramPos++] = (byte) (onlinePINSupport & 0xFF);
            // The last two bytes are written as zero explicitly, so the block is always full
            // length.
            paramByte[paramPos++] = 0;
            paramByte[paramPos++] = 0;
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20491), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;

    }

    /**
     * End EMV CL Transaction
     *
     * @return Immediate result
     */
    public int StopEmvCLTransaction_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20493)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Begin RKL mode
     *
     * @param target 1 or 2
     * @return Immediate result
     */
    public int BeginRKLMode_POS(short target) {
        int resultCode;
        // Unlike most commands here, the target is checked before checkExecCondition, so 514 takes
        // precedence over a not-ready code.
        if (target != 0x01 && target != 0x02) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                byte[] paramByte = new byte[1];
                int paramPos = 0;
                paramByte[paramPos++] = (byte) (target & 0xFF);
                // The target byte is 1 or 2, as checked above.
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18177), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Close RKL mode
     *
     * @return Immediate result
     */
    public int EndRKLMode_POS() {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18178)));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Get RKL Serial Number & Signature
     *
     * @return Immediate result
     */
    public KPOSResult GetRKLSerialNumberAndSignature_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18179)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        // The payload begins after the 8 + 4 = 12-byte header.
                        int paramPos = 8 + 4;
                        byte[] serialNumber = new byte[6];
                        byte[] signature = new byte[512];
                        // The reply needs 6 serial bytes plus a 512-byte signature after the
                        // 12-byte header, so at least 530 bytes in total. A shorter reply turns
                        // success into result code 1.
                        if (respMessage.length - paramPos < serialNumber.length + signature.length) {
                            posResult.setResultCode(1);
                        } else {
                            System.arraycopy(respMessage, paramPos, serialNumber, 0, serialNumber.length);
                            posResult.setRKLSerialNumber(serialNumber, serialNumber.length);
                            paramPos += serialNumber.length;
                            System.arraycopy(respMessage, paramPos, signature, 0, signature.length);
                            posResult.setRKLSerialNumberSignature(signature);
                        }
                    }
                } else { /// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Get KDC Public Key & KDC Public Key Signature
     *
     * @return Immediate result
     */
    public KPOSResult GetKDCPublicKeyAndSignature_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18180)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        int paramPos = 8 + 4;
                        // The two bytes at offsets 12 and 13 carry the key length. A reply too
                        // short to hold them is reported as result code 1.
                        if (respMessage.length < paramPos + 2) {
                            posResult.setResultCode(1);
                        } else {
                            byte[] len = new byte[2];
                            len[0] = respMessage[paramPos++];
                            len[1] = respMessage[paramPos++];
                            int lenInt = KDCConverter.ToInt(len);
                            byte[] signature = new byte[512];
                            // A non-positive length is treated as "no key", so the signature is
                            // then read straight after the two length bytes. The sum is done in
                            // long so that a large length cannot wrap the comparison.
                            long keyLen = lenInt > 0 ? lenInt : 0;
                            // The key starts at offset 14 and is followed by a fixed 512-byte
                            // signature. For example, a length of 270 needs a reply of at least 14
                            // + 270 + 512 = 796 bytes, or success is turned into result code 1.
                            if (respMessage.length - paramPos < keyLen + signature.length) {
                                posResult.setResultCode(1);
                            } else {
                                if (lenInt > 0) {
                                    byte[] pubKey = new byte[lenInt];
                                    System.arraycopy(respMessage, paramPos, pubKey, 0, lenInt);
                                    posResult.setKDCPublicKey(pubKey, lenInt);
                                    paramPos += lenInt;
                                }
                                System.arraycopy(respMessage, paramPos, signature, 0, signature.length);
                                posResult.setKDCPublicKeySignature(signature);
                            }
                        }
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Load HSM Public Key & HSM Public Key Signature
     *
     * @param publicKey
     * @param signature
     * @return Immediate result
     */
    public int LoadHSMPublicKeyAndSignature_POS(byte[] publicKey, byte[] signature) {
        int resultCode;
        // The signature must be exactly 256 bytes. Argument checks run before checkExecCondition
        // here, so a bad argument returns 514 even when the reader is not ready.
        if (publicKey == null || signature == null || signature.length != 256) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                // The key is hex-encoded only after its SEQUENCE_HEADER prefix, but the two-byte
                // length written below is the raw publicKey.length with that prefix included. The
                // receiver therefore gets a length that differs from the number of encoded key
                // bytes that follow.
                byte[] asciiHexEncodedPK = KDCConverter.HexArray2ASCIIHexArray(publicKey, KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length, publicKey.length - KPOSConstantsPrivate.KPOS.SEQUENCE_HEADER.length);
                byte[] asciiHexEncodedSign = KDCConverter.HexArray2ASCIIHexArray(signature, 0, signature.length);
                byte[] paramByte = new byte[asciiHexEncodedPK.length +
                        2 + /// len byte
                        asciiHexEncodedSign.length];
                int paramPos = 0;
                // The length is big-endian in two bytes, followed by the encoded key and then the
                // encoded signature.
                paramByte[paramPos++] = (byte) ((publicKey.length >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (publicKey.length & 0xFF);
                System.arraycopy(asciiHexEncodedPK, 0, paramByte, paramPos, asciiHexEncodedPK.length);

                paramPos += asciiHexEncodedPK.length;
                System.arraycopy(asciiHexEncodedSign, 0, paramByte, paramPos, asciiHexEncodedSign.length);

                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18181), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Get KDC Random Number
     *
     * @return Immediate result
     */
    public KPOSResult GetKDCRandomNumber_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18182)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        int paramPos = 8 + 4;
                        byte[] randomNumber = new byte[6];
                        // Six random bytes must follow the 12-byte header, so the reply must be at
                        // least 18 bytes.
                        if (respMessage.length - paramPos < randomNumber.length) {
                            posResult.setResultCode(1);
                        } else {
                            System.arraycopy(respMessage, paramPos, randomNumber, 0, randomNumber.length);
                            posResult.setRandomNumber(randomNumber, 6);
                        }
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Load RKL Key (Encrypted By RSA Public Key)
     *
     * @param encryptedKey
     * @param ksn
     * @return Immediate result
     */
    public int LoadDUKPTKeyWithRSAkey_POS(byte[] encryptedKey, byte[] ksn) {
        int resultCode;
        if (encryptedKey == null || ksn == null) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                // The layout is a two-byte big-endian length of encryptedKey, then the key, then
                // the ksn. The ksn has no length field of its own, so its size is whatever follows
                // the key.
                byte[] paramByte = new byte[encryptedKey.length +
                        ksn.length +
                        2]; /// 2-length bytes
                int paramPos = 0;
                paramByte[paramPos++] = (byte) ((encryptedKey.length >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (encryptedKey.length & 0xFF);
                System.arraycopy(encryptedKey, 0, paramByte, paramPos, encryptedKey.length);
                paramPos += encryptedKey.length;
                System.arraycopy(ksn, 0, paramByte, paramPos, ksn.length);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18183), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Load Fixed Key (Encrypted By RSA Public Key)
     *
     * @param encryptedKey
     * @return Immediate result
     */

    public int LoadFixedKeyWithRSAkey_POS(byte[] encryptedKey) {
        int resultCode;
        if (encryptedKey == null) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                // The layout is a two-byte big-endian key length followed by the key bytes.
                byte[] paramByte = new byte[encryptedKey.length +
                        2]; /// 2-length bytes
                int paramPos = 0;
                paramByte[paramPos++] = (byte) ((encryptedKey.length >> 8) & 0xFF);
                paramByte[paramPos++] = (byte) (encryptedKey.length & 0xFF);
                System.arraycopy(encryptedKey, 0, paramByte, paramPos, encryptedKey.length);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 18184), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Get KTC Hardware Model Number
     *
     * @return Immediate result
     */

    public KPOSResult GetKTCHardwareModelNumber_POS() {
        KPOSResult posResult = new KPOSResult();
        int resultCode = checkExecCondition();
        if (resultCode != 0) {
            posResult.setResultCode(resultCode);
        } else {
            KDCCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17963)));
            byte[] respMessage = result.getRawResult();
            if (respMessage != null) {
                if (respMessage.length >= 12) {
                    posResult.setResultCode(respMessage, 10);
                    if (posResult.GetResultCode() == 0) {
                        // The payload from offset 12 is handed to setKTCHWModelNumber with no
                        // length check beyond the 12-byte header.
                        posResult.setKTCHWModelNumber(respMessage, 12);
                    }
                } else {/// 결과 메시지에서 자료가 부족
                    posResult.setResultCode(1);
                }
            } else {/// 결과 자료 누락
                posResult.setResultCode(1);
            }
        }
        return posResult;
    }

    /**
     * Load SSG Encryption Seed (PAN)
     *
     * @param seed
     * @return Immediate result
     */

    public int SetSSGEncryptSeedPAN_POS(byte[] seed) {
        int resultCode;
        // The seed must be exactly 16 bytes. It is copied into a fresh array, so later changes to
        // the caller's array do not affect the command that is sent.
        if (seed == null || seed.length != 16) {
            resultCode = 514;
        } else {
            resultCode = checkExecCondition();
            if (resultCode == 0) {
                byte[] paramByte = new byte[seed.length];
                System.arraycopy(seed, 0, paramByte, 0, seed.length);
                KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 17964), paramByte));
                resultCode = result.getResultCode();
            }
        }
        return resultCode;
    }

    /**
     * Start Read IC Cash Function
     *
     * @param timeout
     * @param pinFlag
     * @return Immediate result
     */
    public int ReadICCash_POS(short timeout, boolean pinFlag) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            byte[] paramByte = new byte[3];
            int paramPos = 0;
            paramByte[paramPos++] = (byte) ((timeout >> 8) & 0xFF);
            paramByte[paramPos++] = (byte) (timeout & 0xFF);
            // The flag is inverted on the wire: pinFlag true sends 0 and false sends 1.
            paramByte[paramPos++] = (byte) (pinFlag ? 0 : 1);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20497), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

    /**
     * Select IC Cash Account
     *
     * @param accountIndex
     * @return Immediate result
     */
    public int SelectICCashAccount_POS(short accountIndex) {
        int resultCode = checkExecCondition();
        if (resultCode == 0) {
            byte[] paramByte = new byte[1];
            // Only the low byte of accountIndex is sent.
            paramByte[0] = (byte) (accountIndex & 0xFF);
            KPOSCommandResult result = execCommand(new KPOSCommand(KDCConverter.To2ByteArray((short) 20498), paramByte));
            resultCode = result.getResultCode();
        }
        return resultCode;
    }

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
			return kposResult;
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
	 * Updates the reader's own firmware: the main firmware, the interface controller's or the
	 * power-delivery controller's. Blocks until the download ends; the listener sees each step,
	 * or an error code (62976 refused or timed out, 62977 no connected reader, 62978 bad image).
	 * While it runs, the bytes the reader sends go to the download agent; the reader's own agent
	 * is restored afterwards.
	 * @param type which firmware the image holds
	 * @param image the firmware image: a binary for KDC_FIRMWARE, a text file for the others
	 * @param listener follows the download
	 */
	public void DownloadFirmware(KDCConstants.DownloadType type, byte[] image, KDCDownloadListener listener) {
		KDCDownloader downloader;
		switch (type) {
			case INTERFACE_FIRMWARE:
				downloader = new AtmegaDownloader();
				break;
			case POWER_DELIVERY_FIRMWARE:
				downloader = new CCGDownloader();
				break;
			default:
				downloader = new KDCFirmwareDownloader(GetKDCFirmwareVersion(), IsConnected() ? GetBootloaderVersion() : null);
				break;
		}

		KDCConnectionAgent readerAgent = connectionAgent;
		KDCConnectionDownloadAgent downloadAgent = new KDCConnectionDownloadAgent(wrContext.get());
		downloadAgent.setConnection(connection);
		downloadAgent.initialize(kdcDeviceInfo, kdcSyncOptions);
		connectionAgent = downloadAgent;
		try {
			downloader.setConnection(IsConnected() ? downloadAgent : null);
			downloader.setListener(listener);
			downloader.downloadToDevice(image);
		} finally {
			downloader.dispose();
			connectionAgent = readerAgent;
		}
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
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_SW, TAG, "Activation Result is " + activationResult.getValue());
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
            Class.forName(HSMDECODER_NAME);
            bRet = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    public static String GetKDCReaderVersion() {
        return KDCReaderVersion;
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
                    LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, TAG, "index: 0x" + Integer.toHexString(index));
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
                Log.e(TAG, "KDCReader is released already.");
                if (progressListener != null) {
                    progressListener.onFailed(0);
                }
            }
        }

        void cancel() {
            isCancelled = true;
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
                    ArrayList<KDCDevice<?>> devices = kdcReader.GetAvailableDeviceListEx(KDCConstants.DeviceListType.ATTACHED_USB_LIST);

                    // Stops at the first device without USB permission, reports 62464 for it and
                    // tries no further devices. Otherwise stops at the first successful connect.
                    for (KDCDevice<?> device : devices) {
                        if (!kdcReader.hasUsbPermission(device)) {
                            if (kdcReader.kdcErrorListener != null) {
                                kdcReader.kdcErrorListener.ErrorReceived(device, KDCConstants.RCODE_USB_NO_PERMISSION);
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
                    ArrayList<KDCDevice<?>> devices = kdcReader.GetAvailableDeviceListEx(KDCConstants.DeviceListType.BONDED_BLUETOOTH_LIST);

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
                if (storedDevice.GetType().equals(KDCDevice.Type.BLUETOOTH)) {
                    try {
                        btDevice = (BluetoothDevice) storedDevice.GetDevice();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }

                // State 7 fires before configuration starts. The end states follow: 3 on success,
                // 8 on failure, and none if the connection was dropped.
                kdcReader.fireKDCConnectionListener(storedDevice, btDevice, KDCConstants.CONNECTION_STATE_INITIALIZING);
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
                    Log.i(TAG, "connection closed. stored: " + storedConnection + "(" + storedConnection.isConnected()
                            + ") current:" + kdcReader.getConnection() + "(" + kdcReader.IsConnected() + ")");
                } else if (isInitialized) {
                    KDCDeviceInfo kdcDeviceInfo = kdcReader.kdcDeviceInfo;

                    Log.i(TAG, "ConfigureKDCReader success...");

                    if (kdcDeviceInfo != null && storedDevice.GetType().equals(KDCDevice.Type.USB)) {
                        String serialNumber = kdcDeviceInfo.GetSerialNumber();
                        String modelName = kdcDeviceInfo.GetModelName();

                        if (serialNumber != null && modelName != null) {
                            String subName = modelName;
                            // The USB name is the "KDC" plus digits part of the model name, plus
                            // the last 6 serial characters. Model "KDC270C" with serial
                            // "AB123456789" gives "KDC270[456789]". A serial shorter than 6
                            // characters leaves the name unchanged.
                            Pattern kdcPattern = Pattern.compile(KDC_NAME_PATTERN);
                            Matcher kdcMatcher = kdcPattern.matcher(modelName);

                            if (kdcMatcher.find()) {
                                subName = kdcMatcher.group();
                            }

                            try {
                                String subSerialNumber = serialNumber.substring(serialNumber.length() - KDC_NAME_SERIAL_LENGTH);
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
                    Log.w(TAG, "ConfigureKDCReader failed...");
                    isNotificationAllowed = false;
                    kdcReader.fireKDCConnectionListener(storedDevice, btDevice, KDCConstants.CONNECTION_STATE_INITIALIZING_FAILED);
                    // On failure the reader disconnects, and the agent listener is detached so the
                    // agent sends no further callbacks.
                    kdcReader.disconnect(false, false);
                    kdcReader.connectionAgent.setAgentListener(null);
                }

                if (isNotificationAllowed) {
                    kdcReader.fireKDCConnectionListener(storedDevice, btDevice, KDCConstants.CONNECTION_STATE_CONNECTED);
                }
            } else {
                Log.i(TAG, "Reader: " + kdcReader + " Connection: " + storedConnection + " Device:" + storedDevice);
            }
        }
    }
}
