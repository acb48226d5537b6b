package pelvatia.kdc.sdk;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.honeywell.barcode.DecodeManager;
import com.honeywell.barcode.HSMDecoder;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Device events arrive through the observer callbacks and are handed to listeners on worker
 * threads. Threads waiting on connLock and connCond are woken on every connection ending and on
 * cleanup.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener {
    private boolean isStartOnly;
    private final ReentrantLock connLock = new ReentrantLock();
    private final Condition connCond = connLock.newCondition();
    private KDCConnection connection;
    private int mConnectionState = 0;
    private WeakReference<Context> wrContext = new WeakReference<>(null);
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private KDCConnectionListener kdcConnectionListener;
    private KDCConnectionListenerEx kdcConnectionListenerEx;
    private volatile boolean eventFired;
    private KDCBarcodeDataReceivedListener barcodeDataReceivedListener;
    private KDCGPSDataReceivedListener gpsDataReceivedListener;
    private boolean isUniqueUhfEnabled;
    private KDCMSRDataReceivedListener msrDataReceivedListener;
    private Thread activateThread;
    private byte[] aesKey;
    private boolean bIsSoftwareTrigger;
    private BarcodeDataThread barcodeThread;
    private ConfigThread configThread;
    private KDCDataReceivedListener dataReceivedListener;
    private DataThread dataThread;
    private volatile boolean disconnectByUser;
    private GetStoredDataSingleThread getStoredDataThread;
    private GPSDataThread gpsThread;
    private boolean isDecryptEnabled;
    private KDCDeviceInfo kdcDeviceInfo;
    private KDCUsbBroadcastReceiver mKdcUsbReceiver;
    private MSRDataThread msrThread;
    private KDCNFCDataReceivedListener nfcDataReceivedListener;
    private NFCDataThread nfcThread;
    private KPOSDataReceivedListener posDataReceivedListener;
    private KPOSDataThread posThread;
    private ServiceConnection serviceConn;
    private KVSPServiceStateListener serviceListener;
    private int soundId;
    private UsbActionThread usbActionThread;
    private KDCConstants.ReadingBeep readingBeep = KDCConstants.ReadingBeep.NONE;
    private int toneType = 92;
    private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
    private KDCConnectionAgent connectionAgent;
    private ToneGenerator toneGenerator;
    private SoundPool soundPool;
    private Map<String, String> uniqueUhfData;

    private void setupVSP(final String startAction, final String bindAction, KVSPServiceStateListener listener, boolean startService) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "setupVSP: " + startAction + " " + startService);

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

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "onServiceConnected");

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
                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "onServiceDisconnected");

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
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        sendSignalAll();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    public void Dispose() {
        Context context = wrContext.get();

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Dispose");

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

        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "Activate " + GetConnectionMode());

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

                LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "It will retry getting KDCDeviceInfo asynchronously.");

                activateThread = new Thread(new Runnable() {
                    public void run() {
                        if (!Thread.currentThread().isInterrupted()) {
                            setCurrentDevice(connection.getDevice());
                            configureKDCReader(connection);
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
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER, "KDCReader", "DeActivate");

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
            Log.e("KDCReader", "wedgeData is null.");
        } else if (mConnectionState != 3) { // 3: connected
            Log.e("KDCReader", "KDC Device is not connected.");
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
                                            toneGenerator.startTone(toneType, 150);
                                        }
                                    } catch (RuntimeException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case SOUND:
                                    if (soundPool != null) {
                                        // Stopping first restarts the sound on each scan.
                                        soundPool.stop(soundId);
                                        soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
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
            Log.e("KDCReader", "wedgeData is null.");
        } else if (mConnectionState != 3) { // 3: connected
            Log.e("KDCReader", "KDC Device is not connected.");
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
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        sendSignalAll();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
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
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        sendSignalAll();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");

        synchronized (KDCReader.this) {
            disconnectByUser = false;
        }
    }

    /**
     * Unlike connectionNone and connectionLost, the config thread is not interrupted here.
     */
    private void connectionFailed() {
        long start = System.currentTimeMillis();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "connLock cnt:" + connLock.getHoldCount());
        sendSignalAll();
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_READER_LOCK, "KDCReader", "The time used to send signal all " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * signalAll requires holding the condition's lock. The lock is reentrant, so this also works
     * when the caller already holds connLock.
     */
    private void sendSignal(Lock lock, Condition condition) {
        lock.lock();
        try {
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
     * Worker threads hold the reader weakly, so a pending thread does not keep it alive. The
     * listener is read when the thread runs, not when it is created.
     */
    private static class DataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        DataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<>(reader);
            this.wedgedData = data;
        }

        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                if (kdcReader.dataReceivedListener != null) {
                    kdcReader.dataReceivedListener.DataReceived(wedgedData);
                }

                // This is set even when the listener was cleared before the thread ran.
                kdcReader.setEventFired(true);
            }
        }
    }

    private static class GPSDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        GPSDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<>(reader);
            this.wedgedData = data;
        }

        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                // GPS
                if (kdcReader.gpsDataReceivedListener != null) {
                    kdcReader.gpsDataReceivedListener.GPSDataReceived(wedgedData);
                }

                // Trigger event fired
                kdcReader.setEventFired(true);
            }
        }
    }

    private static class MSRDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        MSRDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<>(reader);
            this.wedgedData = data;
        }

        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                // MSR
                if (kdcReader.msrDataReceivedListener != null) {
                    kdcReader.msrDataReceivedListener.MSRDataReceived(wedgedData);
                }

                // Trigger event fired
                kdcReader.setEventFired(true);
            }
        }
    }

    private static class NFCDataThread extends Thread {
        private WeakReference<KDCReader> wrReader;
        private KDCData wedgedData;

        NFCDataThread(KDCReader reader, KDCData data) {
            wrReader = new WeakReference<>(reader);
            this.wedgedData = data;
        }

        public void run() {
            KDCReader kdcReader = wrReader.get();

            if (kdcReader != null) {
                // NFC
                if (kdcReader.nfcDataReceivedListener != null) {
                    kdcReader.nfcDataReceivedListener.NFCDataReceived(wedgedData);
                }

                // Trigger event fired
                kdcReader.setEventFired(true);
            }
        }
    }
}
