/*
 * Manages a USB serial link to a supported device on Android. connect() checks the device against
 * a vendor/product table, opens the CDC serial driver, flushes it and starts a ReadThread. That
 * thread marks the link CONNECTED, polls the driver, and posts each chunk of bytes to a separate
 * looper thread that hands it to the data listener. Every state change goes through setState,
 * which updates mIsConnected and queues the listener callback on a single-thread executor. stop()
 * and release() cancel the read thread and close the driver; release() also shuts the executor
 * down, so later state changes are not reported.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class KDCUsbConnection implements KDCConnection {
    private static final String TAG = "KDCUsbConn";
    private static final String USB_READ_THREAD_NAME = "UsbReadThread";
    private static final int WRITE_WAIT_TIME = 200;
    /**
     * Timeout passed to each driver read; a read that times out yields no data and the loop simply
     * polls again.
     */
    private static final int READ_WAIT_TIME = 300;
    private static final String USB_STATE_THREAD_NAME = "UsbStateThread";

    // use separated looper thread to notify read data
    private static final String USB_NOTIFY_THREAD_NAME = "UsbNotifyThread";
    /**
     * When false, the read thread calls the data listener itself, so a slow listener would delay
     * the next read.
     */
    private static final boolean USE_NOTIFY_THREAD = true;

    /**
     * Replaced on each connect and set to null by stop, release and cancelReadThread.
     */
    private ReadThread usbReadThread;
    /**
     * Set by connect before the driver is opened and cleared by stop and release; setState
     * captures it for the listener.
     */
    private KDCDevice<UsbDevice> connectedDevice;
    private KDCUsbSerialDriver usbSerialDriver;

    private int mState;
    private KDCConnectionObserver.ConnectionStateListenerEx stateListenerEx;
    private KDCConnectionObserver.HandleDataListener dataListener;
    private KDCConnectionObserver.ErrorListener errorListener;
    /**
     * Checked when the queued notification runs, not when it is queued; no method in this class
     * changes it.
     */
    private boolean isConnectionListenerEnabled = true;
    private WeakReference<Context> wrContext;

    /**
     * Only the write lock is used; it keeps whole writeCommand calls, or single paced bytes, from
     * interleaving on the driver.
     */
    private final ReentrantReadWriteLock mReadWriteLock = new ReentrantReadWriteLock();
    /**
     * One worker thread runs state callbacks one at a time, in the order setState queued them, off
     * the caller's thread.
     */
    private final ExecutorService stateExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, USB_STATE_THREAD_NAME);
        }
    });
    /**
     * Volatile because the read loop and isConnected() read it from other threads while setState
     * writes it under the monitor.
     */
    private volatile boolean mIsConnected;
    /**
     * Set by stop() and read, then reset, by ConnectionLost to choose NONE instead of LOST.
     */
    private boolean isDisconnectByUser;

    // -- KDC Devices for Android USB Host
    private static final int KDC_DEVICE_VENDOR_ID = 0x1c40;    // 7232
    private static final int KDC_DEVICE_PRODUCT_ID = 0x0439;   // 1081

    /**
     * Maps a vendor ID to the product IDs accepted for it; it holds one entry.
     */
    private static final Map<Integer, int[]> supportedDevices = new LinkedHashMap<Integer, int[]>();
    static {
        supportedDevices.put(KDC_DEVICE_VENDOR_ID,
                new int[] { KDC_DEVICE_PRODUCT_ID });
    }

    /**
     * Nothing is opened here. The CDC driver is created once and reused across connects until
     * release() nulls it. The state and data listeners are null-checked before each call, so
     * either may be null.
     */
    KDCUsbConnection(Context context, KDCConnectionObserver.ConnectionStateListenerEx connectionStateListener,
                     KDCConnectionObserver.HandleDataListener handleDataListener,
                     KDCConnectionObserver.ErrorListener errorListener) {
        this.wrContext = new WeakReference<>(context);
        this.usbSerialDriver = new KDCUsbCdcSerialDriver(context);
        this.stateListenerEx = connectionStateListener;
        this.dataListener = handleDataListener;
        this.errorListener = errorListener;

    }

    /** check if a given USB device is a supported device
     */
    static boolean isSupportedDevice(UsbDevice usbDevice) {
        boolean bRet = false;

        if (null == usbDevice) return bRet;

        final int[] supportedProducts = supportedDevices.get(usbDevice
                .getVendorId());
        if (null != supportedProducts) {
            final int productId = usbDevice.getProductId();
            for (int supportedProductId : supportedProducts) {
                if (productId == supportedProductId) {
                    bRet = true;
                    break;
                }
            }
        }
        return bRet;
    }

    /** check if a given USB device is a KDC device
     */
    static boolean isKDCDevice(UsbDevice usbDevice) {
        boolean bRet = false;

        if (null == usbDevice)
            bRet = false;
        else {
            if (usbDevice.getVendorId() == KDC_DEVICE_VENDOR_ID && usbDevice.getProductId() == KDC_DEVICE_PRODUCT_ID) {
                bRet = true;
            } else {
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Set the current state of the connection
     * @param state  An integer defining the current connection state
     */
    private synchronized void setState(int state) {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "setState() " + mState + " -> " + state);
        // States not listed, such as CONNECTING, leave mIsConnected as it was.
        switch (state) {
            case KDCConstants.CONNECTION_STATE_NONE:
            case KDCConstants.CONNECTION_STATE_LOST:
            case KDCConstants.CONNECTION_STATE_FAILED:
                mIsConnected = false;
                break;
            case KDCConstants.CONNECTION_STATE_CONNECTED:
                mIsConnected = true;
                break;
        }
        mState = state;

        // Notify the listener of the new state on the state thread, one change at a time and in
        // order. The device is taken now, since stop() clears it before the listener runs.
        final KDCDevice device = connectedDevice;
        // After release() shuts the executor down, the state is still updated but no listener is
        // called, and execute is never reached, so no rejection is raised.
        if (stateExecutor.isShutdown()) return;
        stateExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (stateListenerEx != null && isConnectionListenerEnabled)
                    stateListenerEx.onConnectionChangedEx(device, state);
            }
        });
    }

    /**
     * Return the current connection state.
     */
    private synchronized int getConnectionState() {
        return mState;
    }

    /**
     * Indicate that the connection attempt failed and notify the listener.
     */
    private void ConnectionFailed() {
        if (null != usbSerialDriver)
        {
            try
            {
                usbSerialDriver.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setState(KDCConstants.CONNECTION_STATE_FAILED);
    }

    /**
     * Indicate that the connection was lost and notify the listener.
     */
    private void ConnectionLost() {
        if (isDisconnectByUser) {
            setState(KDCConstants.CONNECTION_STATE_NONE);
        } else {
            setState(KDCConstants.CONNECTION_STATE_LOST);
        }

        isDisconnectByUser = false;
    }

    /**
     * The new thread sets CONNECTED itself once it runs, so connect() can return true while the
     * state is still CONNECTING.
     */
    private synchronized void startReadThread() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "connected");

        // Start the thread to manage the connection and perform transmissions
        usbReadThread = new ReadThread(usbSerialDriver);
        usbReadThread.start();
    }

    private synchronized void cancelReadThread() {
        if (null != usbReadThread)
        {
            if (usbReadThread.isAlive())
            {
                usbReadThread.interrupt();
            }
            usbReadThread.cancel();
        }
        usbReadThread = null;
    }

    @Override
    public void start() {

    }

    @Override
    public boolean connect(KDCDevice device) {
        boolean bRet = false;

        if (null != device && device.GetType().equals(KDCDevice.Type.USB))
        {
            UsbDevice usbDevice = (UsbDevice) device.GetDevice();

            if (usbDevice == null || !isSupportedDevice(usbDevice))
                return false;

            connectedDevice = device;

            setState(KDCConstants.CONNECTION_STATE_CONNECTING);
            try
            {
                // Any old read thread is cancelled before open, because its cancel closes the
                // shared driver and would otherwise close the newly opened one.
                cancelReadThread();

                // Attempt to connect to the device
                bRet = usbSerialDriver.open(usbDevice);
                if (bRet)
                {
                    usbSerialDriver.flush();
                    startReadThread();
                }
                else
                {
                    ConnectionFailed();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                bRet = false;
                ConnectionFailed();
            }
        }

        return bRet;
    }

    @Override
    public void stop(boolean isUserRequest) {
        isDisconnectByUser = isUserRequest;

        // Stop worker thread
        if (null != usbReadThread)
        {
            if (usbReadThread.isAlive()) {
                usbReadThread.interrupt();
            }
            usbReadThread.cancel();
        }
        usbReadThread = null;

        if (null != usbSerialDriver)
        {
            try
            {
                usbSerialDriver.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Cleared only after cancel, so the notification queued by ConnectionLost still carries
        // the device that was connected.
        connectedDevice = null;
    }

    @Override
    public boolean isConnected() {
        // True only from the read thread's CONNECTED until the next NONE, LOST or FAILED.
        return mIsConnected;
    }

    @Override
    public boolean isSecureSocket() {
        return false;
    }

    @Override
    public void enableSecureSocket(boolean enable) {

    }

    @Override
    public boolean isWakeupNeeded() {
        return false;
    }

    @Override
    public boolean writeCommand(byte[] writeData, long timeOutMilliseconds) throws IOException, InterruptedException {
        boolean bRet = false;
        int writtenNum;

        int index = 0;
        if (timeOutMilliseconds > 0)
        {
            // write one byte at a time, pausing between bytes
            byte temp[] = new byte[1];
            while (index < writeData.length)
            {
                try {
                    mReadWriteLock.writeLock().lock();

                    temp[0] = writeData[index];

                    if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_USB_WRITE)) {
                        Log.d(TAG, String.format(Locale.US, "Write: [%d][%d:0x%x]", index, Byte.valueOf(writeData[index]), Byte.valueOf(writeData[index])));
                    }

                    writtenNum = usbSerialDriver.write(temp, WRITE_WAIT_TIME);

                    if (writtenNum > 0) {
                        bRet = true;
                    }
                    // The sleep happens inside the lock, so another writer cannot slip bytes in
                    // during the pause.
                    Thread.sleep(timeOutMilliseconds);
                } catch (IOException | InterruptedException e) {
                    // Exceptions leave the loop; the finally block still releases the lock first.
                    throw e;
                } finally {
                    mReadWriteLock.writeLock().unlock();
                }
                // With a one-byte buffer the count is 0 or 1, and a count of 0 writes the same
                // byte again.
                index += writtenNum;
            }
        }
        else
        {
            if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_USB_WRITE))
            {
                for (int i = 0; i < writeData.length; i++)
                {
                    Log.d(TAG, String.format(Locale.US, "write: [%d][%d:0x%x]", i, Byte.valueOf(writeData[i]), Byte.valueOf(writeData[i])));
                }
            }

            try {
                mReadWriteLock.writeLock().lock();
                // Whole array in one call; a partial write is not retried, and any count above
                // zero returns true.
                writtenNum = usbSerialDriver.write(writeData, WRITE_WAIT_TIME);

                if (writtenNum > 0) {
                    bRet = true;
                }
            } finally {
                mReadWriteLock.writeLock().unlock();
            }
        }

        return bRet;
    }

    @Override
    public void enableConnectionStateListener(boolean isEnable) {

    }

    @Override
    public void enableHandleDataListener(boolean isEnable) {

    }

    @Override
    public KDCDevice getDevice() {
        // Null before connect and after stop or release.
        return connectedDevice;
    }

        @Override
        public void setService(String activity_tag, IBinder binder) { }

        @Override
        public void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) { }

        @Override
        public KDCDeviceInfo getCachedKDCDeviceInfo() {
            return null;
        }

        @Override
        public boolean startScan(KDCConnectionObserver.ScanListener listener, List<String> names) { return false;}

        @Override
        public void stopScan() { }


    @Override
    public void release() {

        dataListener = null;

        // Stop worker thread
        if (null != usbReadThread)
        {
            if (usbReadThread.isAlive()) {
                usbReadThread.interrupt();
            }
            usbReadThread.cancel();
        }

        usbReadThread = null;

        if (null != usbSerialDriver)
        {
            try
            {
                usbSerialDriver.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        usbSerialDriver = null;
        connectedDevice = null;
        stateExecutor.shutdown();
    }


    /**
     * Each instance owns a notify HandlerThread, started in the constructor and quit when run()
     * ends.
     */
    private class ReadThread extends Thread {
        private final KDCUsbSerialDriver usbSerialDriver;

        /**
         * Reused for every read, so each chunk is copied into a new array before it is posted, or
         * the next read would overwrite it.
         */
        private final byte[] buffer = new byte[2048];

        private int numBytes;
        private HandlerThread mUsbNotifyThread;
        private Handler mUsbNotifyHandler;

        ReadThread(KDCUsbSerialDriver usbSerialDriver) {
            setName(USB_READ_THREAD_NAME);
            this.usbSerialDriver = usbSerialDriver;

            // create the device data notify thread here
            mUsbNotifyThread = new HandlerThread(USB_NOTIFY_THREAD_NAME);
            mUsbNotifyThread.start();
            mUsbNotifyHandler = new Handler(mUsbNotifyThread.getLooper());
        }

        @Override
        public void run() {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "BEGIN UsbReadThread");

            // Must run before the loop, whose condition depends on isConnected().
            setState(KDCConstants.CONNECTION_STATE_CONNECTED);

            // Ends on interrupt, on a state that clears mIsConnected, or on any exception from the
            // driver or logging.
            while (isConnected() && !isInterrupted()) {
                try {
                    numBytes = usbSerialDriver.read(buffer, READ_WAIT_TIME);

                    if (LogUtils.isDebugCategoryExplicitEnabled(KDCConstants.DebugCategory.KDC_USB_READ)) {
                        for (int i = 0; i < numBytes; i++) {
                            Log.d(TAG, String.format(Locale.US, "read: [%d][%d:0x%x]", i, Byte.valueOf(buffer[i]), Byte.valueOf(buffer[i])));
                        }
                    }

                    if (numBytes > 0) {
                        final byte[] data = new byte[numBytes];
                        System.arraycopy(buffer, 0, data, 0, data.length);

                        if (USE_NOTIFY_THREAD) {
                            // use separated thread to handle data receiving
                            if (null != mUsbNotifyThread && mUsbNotifyThread.isAlive())
                            {
                                mUsbNotifyHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(dataListener != null) {
                                            dataListener.onHandleReceivedData(data, data.length);
                                        }
                                    }
                                });
                            }
                        } else {
                            if (dataListener != null) {
                                dataListener.onHandleReceivedData(data, data.length);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A failing read means the device is gone or was closed. cancel() closes the
                    // driver and reports the loss if the link was still connected.
                    ReadThread.this.cancel();
                    break;
                } catch (Exception e) {
                    ReadThread.this.cancel();
                    e.printStackTrace();
                    break;
                }
            }

            // Pending posts are removed before the looper quits, so no data is delivered after
            // reading ends.
            if (null != mUsbNotifyHandler) {
                mUsbNotifyHandler.removeCallbacksAndMessages(null);
            }

            if (null != mUsbNotifyThread) {
                mUsbNotifyThread.interrupt();
                mUsbNotifyThread.quit();
            }

            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_USB, TAG, "END UsbReadThread");
        }

        /**
         * Called from stop, release, cancelReadThread and the read loop. setState clears
         * mIsConnected, so once one cancel has reported the loss, a later cancel reports nothing.
         */
        void cancel() {
            try {
                if (null != usbSerialDriver) {
                    usbSerialDriver.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // disconnected by system
            if (KDCUsbConnection.this.mIsConnected) {
                ConnectionLost();
            }
        }
    }

}
