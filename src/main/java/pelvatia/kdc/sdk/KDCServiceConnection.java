/*
 * Wraps a remote service binder so it can be driven through the KDCConnection interface,
 * forwarding each command to the service and delivering the service's callbacks to two listeners.
 * Connection-state callbacks are posted to one HandlerThread and return at once. Data callbacks
 * are posted to a second HandlerThread, and the binder thread blocks on a lock and condition until
 * that runnable has called the data listener. setService swaps which binder the shared callback is
 * registered with. release tears down both threads and wakes any blocked binder thread.
 */
package pelvatia.kdc.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * IEzVSPService를 wrapping하여 공통 interface로 다룰 수 있도록한다.
 *
 */
class KDCServiceConnection implements KDCConnection {
    private final static String TAG = "KDCServiceConn";
    private final static String VSP_STATE_THREAD_NAME = "VspStateThread";
    private final static String VSP_NOTIFY_THREAD_NAME = "VspNotifyThread";
    /**
     * Null until setService receives a binder. Each forwarding method checks it and, when it is
     * null, does nothing or returns false or null.
     */
    private IEzVSPService _service;
    private KDCConnectionObserver.ConnectionStateListenerEx _stateListenerEx;
    private KDCConnectionObserver.HandleDataListener _dataListener;
    /**
     * A single callback stub is created once and reused. It is unregistered from the old service
     * and registered with each new one in setService.
     */
    private IEzVSPCallback _callback;
    /**
     * The lock and condition pair a binder thread waiting in onHandleReceivedData with the data
     * runnable that signals it. setService(null) and release also signal, so a waiter whose
     * runnable was removed from the queue does not stay blocked.
     */
    private final ReentrantLock _lock = new ReentrantLock();
    private final Condition _handledCond = _lock.newCondition();
    private HandlerThread _connHandlerThread;
    private HandlerThread _dataHandlerThread;
    private Handler _connHandler;
    private Handler _dataHandler;
    /**
     * Both flags are read when a posted runnable runs, not when it is posted, so disabling a
     * listener also drops events already queued.
     */
    private boolean _isConnectionListenerEnabled = true;
    private boolean _isDataListenerEnabled = true;

    KDCServiceConnection(KDCConnectionObserver.ConnectionStateListenerEx connectionStateListenerEx,
                         KDCConnectionObserver.HandleDataListener handleDataListener, boolean bSecureSocket) {
        _stateListenerEx = connectionStateListenerEx;
        _dataListener = handleDataListener;
        _connHandlerThread = new HandlerThread(VSP_STATE_THREAD_NAME);
        _dataHandlerThread = new HandlerThread(VSP_NOTIFY_THREAD_NAME);

        // The threads must be started before getLooper is called, because a HandlerThread that is
        // not running yields no looper to build the Handler on.
        _connHandlerThread.start();
        _dataHandlerThread.start();

        _connHandler = new Handler(_connHandlerThread.getLooper());
        _dataHandler = new Handler(_dataHandlerThread.getLooper());
        _callback = new IEzVSPCallback.Stub() {

            @Override
            public void onConnectionChangedEx(final KDCDevice device,
                                              final int state) throws RemoteException {
                // State changes are only queued on the state thread, so this binder call returns
                // without waiting for the listener.
                _connHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != _stateListenerEx && _isConnectionListenerEnabled) {
                            _stateListenerEx.onConnectionChangedEx(device, state);
                        }
                    }
                });
            }

            @Override
            public void onHandleReceivedData(final byte[] buf, final int length)
                    throws RemoteException {
                // Per-byte logging runs only when the service debug category is on. It walks the
                // reported length, not buf.length.
                if (LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_SERVICE)) {
                    for (int i = 0; i < length; ++i) {
                        Log.d(TAG, String.format(Locale.US, "onHandleReceivedData : [%d][%d:0x%x]",
                                i, buf[i], buf[i]));
                    }
                }
                // The lock is taken before posting so the runnable cannot signal before this
                // thread waits. await releases the lock, which lets the runnable take it, call the
                // listener and signalAll. The binder call therefore returns only after the
                // listener has run for this buffer.
                KDCServiceConnection.this._lock.lock();
                try {
                    boolean isPosted = _dataHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            KDCServiceConnection.this._lock.lock();
                            try {
                                if (_dataListener != null && _isDataListenerEnabled) {
                                    _dataListener.onHandleReceivedData(buf, length);
                                }
                                // Signals even when the listener is null or disabled; otherwise
                                // the posting thread would stay in await.
                                _handledCond.signalAll();
                            } finally {
                                KDCServiceConnection.this._lock.unlock();
                            }
                        }
                    });
                    // post returns false once the data looper has quit, for example after release.
                    // Waiting in that case would never be signalled.
                    if (isPosted) {
                        _handledCond.await();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    _lock.unlock();
                }
            }
        };
    }

    @Override
    public void setService(String pkgName, IBinder serviceBinder) {
        // Unregistering is attempted only while the old remote binder is alive; a failure is just
        // logged.
        if (_service != null) {
            if (_service.asBinder().isBinderAlive()) {
                try {
                    _service.unregisterCallback(_callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        // A failed registration is only logged, and _service still points at the new binder.
        if (serviceBinder != null) {
            _service = IEzVSPService.Stub.asInterface(serviceBinder);
            try {
                _service.registerCallback(pkgName, _callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // With no binder, queued state events are dropped. Removing queued data runnables
            // would leave a blocked binder thread unsignalled, so signalAll is sent under the
            // lock.
            LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "setService with null");
            _service = null;
            if (null != _connHandler) {
                _connHandler.removeCallbacksAndMessages(null);
            }
            try {
                _lock.lock();
                if (null != _dataHandler) {
                    _dataHandler.removeCallbacksAndMessages(null);
                }
                _handledCond.signalAll();
            } finally {
                _lock.unlock();
            }
        }

    }

    /**
     * @return Service 내부에서 현재 연결 중인 KDCDevice 반환
     */
    @Override
    public KDCDevice getDevice() {
        KDCDevice retDevice = null;
        if (null != _service) {
            try {
                retDevice = _service.getDevice();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return retDevice;
    }

    /**
     * Service에 start 명령 전달
     */
    @Override
    public void start() {
        if (null != _service) {
            try {
                _service.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * device에 해당하는 interface에 연결 요청
     *
     * @param device 연결 시도할 KDCDevice
     * @return Service에서의 결과 반환
     */
    @Override
    public boolean connect(KDCDevice device) {
        boolean bRet = false;
        if (null != _service) {
            try {
                bRet = _service.connect(device);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    @Override
    public void stop(boolean isUserRequest) {
        if (null != _service) {
            try {
                _service.stop(isUserRequest);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return 연결여부 반환
     */
    @Override
    public boolean isConnected() {
        boolean bRet = false;
        if (null != _service) {
            try {
                bRet = _service.isConnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    @Override
    public boolean isSecureSocket() {
        boolean bRet = false;
        if (null != _service) {
            try {
                bRet = _service.isSecureSocket();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    @Override
    public void enableSecureSocket(boolean bSecureSocket) {
        if (null != _service) {
            try {
                _service.enableSecureSocket(bSecureSocket);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isWakeupNeeded() {
        // Always true, whatever the service state.
        return true;
    }

    @Override
    public boolean writeCommand(byte[] writeData, long nTimeout) throws RemoteException {
        boolean bRet = false;
        if (null != _service) {
            try {

                // Unlike the other forwarding methods, this one rethrows RemoteException to the
                // caller instead of logging it and returning the default.
                bRet = _service.writeCommand(writeData, nTimeout);
            } catch (RemoteException e) {
                throw e;
            }
        }
        return bRet;
    }

    @Override
    public void enableConnectionStateListener(boolean isEnable) {
        _isConnectionListenerEnabled = isEnable;
    }

    @Override
    public void enableHandleDataListener(boolean isEnable) {
        _isDataListenerEnabled = isEnable;
    }

    /*
     * (non-Javadoc)
     * @see pelvatia.kdc.sdk.KDCConnection#setCachedKDCDeviceInfo(pelvatia.kdc.sdk.KDCDeviceInfo)
     */
    @Override
    public void setCachedKDCDeviceInfo(KDCDeviceInfo kdcDeviceInfo) {
        if (_service != null) {
            try {
                _service.setCachedKDCDeviceInfo(kdcDeviceInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see pelvatia.kdc.sdk.KDCConnection#getCachedKDCDeviceInfo()
     */
    @Override
    public KDCDeviceInfo getCachedKDCDeviceInfo() {
        KDCDeviceInfo kdcDeviceInfo = null;
        if (_service != null) {
            try {
                kdcDeviceInfo = _service.getCachedKDCDeviceInfo();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return kdcDeviceInfo;
    }

    @Override
    public boolean startScan(KDCConnectionObserver.ScanListener scanListener, final List<String> serviceUUIDs) {
        // not implemented
        return false;
    }

    @Override
    public void stopScan() {
        // not implemented
    }

    @Override
    public void release() {
        LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "release");
        // Detaching the service first unregisters the callback, so no new events are posted while
        // the threads are being torn down.
        setService(null, null);
        _dataListener = null;
        if (null != _connHandler) {
            _connHandler.removeCallbacksAndMessages(null);
        }
        if (null != _connHandlerThread && _connHandlerThread.isAlive()) {
            _connHandlerThread.interrupt();
            // After quit, later posts to this handler return false and are not run.
            _connHandlerThread.quit();
        }
        _lock.lock();
        try {
            if (null != _dataHandler) {
                _dataHandler.removeCallbacksAndMessages(null);
            }
            if (null != _dataHandlerThread && _dataHandlerThread.isAlive()) {
                _dataHandlerThread.interrupt();
                _dataHandlerThread.quit();
            }
            // A final signal under the lock wakes any binder thread still waiting for a data
            // runnable that was just cleared.
            _handledCond.signalAll();
        } finally {
            _lock.unlock();
        }
    }

}
