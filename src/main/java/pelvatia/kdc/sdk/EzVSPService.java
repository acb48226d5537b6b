/*
 * Runs a Bluetooth connection inside an Android bound service and relays its events to remote
 * clients registered through the binder. State changes and received bytes arrive through the two
 * listener methods, which hand them to a dedicated handler thread. That thread broadcasts them to
 * every IEzVSPCallback in the RemoteCallbackList. Received data passes through one shared buffer,
 * so onHandleReceivedData blocks under the lock until the handler thread has delivered the chunk
 * and signalled availReadCond. The binder stub forwards client calls to the connection and answers
 * false or null when there is none, and onDestroy stops the connection, drops pending messages,
 * quits the thread and wakes any blocked reader.
 */
package pelvatia.kdc.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class EzVSPService extends Service     implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener
{
    private static final String TAG = "EzVSPService";
    /**
     * Size of the shared receive buffer; a chunk passed to onHandleReceivedData must not be longer
     * than this.
     */
    private static final int DEFAULT_BUFFER_SIZE = 3072;
    private KDCConnection connection = null;
    /**
     * Cached device info kept for clients; it is only set and read through the binder.
     */
    private KDCDeviceInfo deviceInfo;
    private HandlerThread cbHandlerThread = null;
    /**
     * Runs handleMessage on cbHandlerThread, so client callbacks run there rather than on the
     * thread that reported the event.
     */
    private Handler cbHandler = null;
    /**
     * Reused for every received chunk: the reading thread writes it and the handler thread reads
     * it, and the lock together with availReadCond keeps a chunk from being overwritten before
     * clients have it.
     */
    private byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled by the handler thread after a chunk has been delivered, and by onDestroy to
     * release a waiting reader.
     */
    private final Condition availReadCond = lock.newCondition();

    /**
     * Remote client callbacks; RemoteCallbackList drops callbacks whose process dies and hands out
     * a snapshot for each broadcast.
     */
    private final RemoteCallbackList<IEzVSPCallback> callbacks =  new RemoteCallbackList<IEzVSPCallback>();

    /**
     * Message codes for cbHandler; arg1 carries the state or byte count, and obj carries the
     * device or the buffer.
     */
    private static final int CODE_CONNECTION_CHANGE = 0;
    private static final int CODE_RECEIVE_DATA      = 1;



    public EzVSPService()
    {

    }


    public void onRebind(Intent intent)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onRebind.");
        super.onRebind(intent);
    }

    public IBinder onBind(Intent intent)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onBind.");
        IBinder ret = null;
        if(intent != null)
        {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "action: " + intent.getAction());
            // A null intent gets no binder, so that bind yields no service interface.
            ret = mBinder;
        }

        return ret;
    }

    public boolean onUnbind(Intent intent)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onUnbind.");
        return super.onUnbind(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "onStartCommand.");
        if(intent != null)
        {
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "action: " + intent.getAction());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void onCreate()
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "Service is onCreate.");
        // The connection and callback thread are created here and released in onDestroy, which
        // also nulls connection; this is why each binder method checks connection for null.
        connection = new KDCBluetoothConnection(this, this, false);

        cbHandlerThread = new HandlerThread("EZVSPCallback");
        cbHandlerThread.start();
        cbHandler = new Handler(cbHandlerThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Broadcast to all clients the new value.
                final int N = callbacks.beginBroadcast();
                // N is the snapshot size from beginBroadcast, and every code path through the
                // switch reaches the finishBroadcast below that must pair with it.
                switch (msg.what)
                {
                    case CODE_RECEIVE_DATA:
                    {
                        // Deliver the data to clients, then wake the thread waiting in onHandleReceivedData()
                        lock.lock();

                        // The lock can only be taken once the reading thread is inside await,
                        // because it holds the lock from the copy until await releases it; so the
                        // signal below cannot come before the reader waits.
                        try
                        {
                            byte[] buf = (byte[]) msg.obj;
                            int nSize = msg.arg1;

                            if(LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_EZVSP))
                            {
                                for(int i = 0; i < nSize; i++)
                                {
                                    Log.d(TAG, String.format(Locale.US,"HandlerReceiveData : [%d][%d:0x%x]", i, buf[i], buf[i]));
                                }
                            }

                            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "HandlerReceiveData clients count is " + N);

                            for (int i = 0; i < N; i++)
                            {
                                try
                                {
                                    // Clients get the shared buffer together with the valid byte
                                    // count; bytes past nSize may still hold data from earlier
                                    // chunks.
                                    callbacks.getBroadcastItem(i).onHandleReceivedData(buf, nSize);
                                }
                                catch (RemoteException e)
                                {
                                    e.printStackTrace();
                                    // A client whose call throws RemoteException is unregistered,
                                    // so later broadcasts skip it.
                                    callbacks.unregister(callbacks.getBroadcastItem(i));
                                }
                            }

                            // Reached after every client has been tried, including any that threw
                            // RemoteException.
                            availReadCond.signalAll();
                        }
                        finally
                        {
                            lock.unlock();
                        }

                        break;
                    }
                    // State changes are broadcast without the lock because they do not touch the
                    // shared buffer.
                    case CODE_CONNECTION_CHANGE:
                    {
                        KDCDevice kdcDevice = (KDCDevice) msg.obj;
                        int state = msg.arg1;

                        for (int i = 0; i < N; i++)
                        {
                            try
                            {
                                callbacks.getBroadcastItem(i).onConnectionChangedEx(kdcDevice, state);
                            }
                            catch (RemoteException e)
                            {
                                e.printStackTrace();
                                callbacks.unregister(callbacks.getBroadcastItem(i));
                            }
                        }

                        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "HandlerConnectionChange clients count is " + N);
                        break;
                    }

                    default:
                        break;
                }
                callbacks.finishBroadcast();
            }
        };
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "Service is onDestory.");
        if (connection != null)
        {
            connection.stop(false);
            connection = null;
        }

        if (cbHandler != null)
        {
            // This also drops any queued CODE_RECEIVE_DATA whose reader is still waiting, which is
            // why the signal below is needed.
            cbHandler.removeCallbacksAndMessages(null);
        }

        if (cbHandlerThread != null)
        {
            // quit ends the looper without handling any remaining messages.
            cbHandlerThread.interrupt();
            cbHandlerThread.quit();
        }

        lock.lock();

        try
        {
            // Releases a reader left waiting in onHandleReceivedData whose message was removed
            // above; without this it would block forever.
            availReadCond.signalAll();
        }
        finally
        {
            lock.unlock();
        }
        super.onDestroy();
    }

    @Override
    public void onConnectionChangedEx(KDCDevice kdcDevice, int state)
    {
        // The device goes in obj and the state in arg1, and the handler reads them back for
        // onConnectionChangedEx.
        Message msg = cbHandler.obtainMessage(CODE_CONNECTION_CHANGE, state, 0, kdcDevice);
        cbHandler.sendMessage(msg);
    }

    @Override
    public void onHandleReceivedData(byte[] buf, int length)
    {
        if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_EZVSP))
        {
            for (int i = 0; i < length; i++)
            {
                Log.d(TAG, String.format(Locale.US, "[BT] HandleReceivedData: [%d][%d:0x%x]", i, buf[i], buf[i]));
            }
        }

        if (length > 0)
        {

            lock.lock();

            try
            {
                // Copying and posting happen under the lock, so the handler thread cannot read
                // buffer until the copy is complete and this thread is waiting.
                System.arraycopy(buf, 0, buffer, 0, length);
                Message msg = cbHandler.obtainMessage(CODE_RECEIVE_DATA, length, 0, buffer);

                // If sendMessage fails, for example because the looper has quit, nothing would
                // signal, so the thread does not wait.
                if (cbHandler.sendMessage(msg))
                {
                    // await releases the lock while blocked and takes it back before returning,
                    // after signalAll from the handler thread or from onDestroy.
                    availReadCond.await();
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // Restores the flag so the reader thread sees that it should stop.
                Thread.currentThread().interrupt();
            }
            finally
            {
                lock.unlock();
            }
        }
    }
    /**
     * Binder interface handed to clients by onBind; each method delegates to connection and
     * answers false or null when connection is null.
     */
    private final IEzVSPService.Stub mBinder = new IEzVSPService.Stub()
    {
        @Override
        public KDCDevice getDevice() throws RemoteException
        {
            KDCDevice retDevice = null;
            if(connection != null)
            {
                retDevice = connection.getDevice();
            }

            return retDevice;
        }

        @Override
        public boolean registerCallback(String pkgName, IEzVSPCallback cb) throws RemoteException
        {
            boolean ret = false;
            if (cb != null)
            {
                // register returns false when the list has been killed or the callback's process
                // is gone.
                ret = callbacks.register(cb);
            }

            return ret;
        }

        @Override
        public boolean unregisterCallback(IEzVSPCallback cb) throws RemoteException
        {
            boolean ret = false;
            if (cb != null)
            {
                ret = callbacks.unregister(cb);
            }

            return ret;
        }

        @Override
        public void start() throws RemoteException
        {
            if(connection != null)
            {
                // start, stop and connect pass straight through to the connection and do nothing
                // without one.
                connection.start();
            }
        }

        @Override
        public void stop(boolean isUserRequest) throws RemoteException
        {
            if(connection != null)
            {
                connection.stop(isUserRequest);
            }
        }

        @Override
        public boolean connect(KDCDevice device) throws RemoteException
        {
            boolean bRet = false;
            if(connection != null)
            {
                bRet = connection.connect(device);
            }

            return bRet;
        }

        @Override
        public boolean isConnected() throws RemoteException
        {
            boolean bRet = false;
            if(connection != null)
            {
                bRet = connection.isConnected();
            }

            return bRet;
        }

        @Override
        public boolean writeCommand(byte[] buffer, long delay) throws RemoteException
        {
            boolean bRet = false;

            // I/O failures and interruption while writing are caught and reach the client only as
            // false.
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_EZVSP, TAG, "writeCommand withDelay:" + delay);
            try
            {
                if (connection != null)
                {
                    bRet = connection.writeCommand(buffer, delay);
                }
            } catch (IOException | InterruptedException e)
            {
                e.printStackTrace();
            }

            return bRet;
        }

        @Override
        public boolean isSecureSocket() throws RemoteException
        {
            boolean bRet = false;
            if(connection != null)
            {
                bRet = connection.isSecureSocket();
            }

            return bRet;

        }

        @Override
        public void enableSecureSocket(boolean enable) throws RemoteException
        {
            if(connection != null)
            {
                connection.enableSecureSocket(enable);
            }
        }

        @Override
        public boolean isWakeupNeeded() throws RemoteException
        {
            boolean bRet = false;
            if(connection != null)
            {
                bRet = connection.isWakeupNeeded();
            }

            return bRet;

        }

        @Override
        public synchronized void setCachedKDCDeviceInfo(KDCDeviceInfo deviceInfo) throws RemoteException
        {
            // Both accessors synchronize on the stub, so binder threads calling them see each
            // other's latest value.
            EzVSPService.this.deviceInfo = deviceInfo;
        }

        @Override
        public synchronized KDCDeviceInfo getCachedKDCDeviceInfo() throws RemoteException
        {
            return deviceInfo;
        }
    };


    private boolean isValidPackage(String pkgName, int uid)
    {
        boolean ret = false;
        if(pkgName != null)
        {
            PackageManager pm = getPackageManager();
            String[] packages = pm.getPackagesForUid(uid);

            for(int i = 0, N = packages.length; i < N; i++)
            {
                if (packages[i].equals(pkgName))
                {
                    ret = true;

                    break;
                }
            }
        }

        return ret;
    }
}
