/*
 * Manages one Bluetooth LE link to a device that exposes a serial-style GATT service, covering
 * scanning, connecting, setup and chunked writes. connect opens a GATT client, and
 * onConnectionStateChange then schedules service discovery on a private handler thread.
 * onServicesDiscovered picks out the TX characteristic and calls enableNotification, which writes
 * the RX descriptor and re-posts itself until onDescriptorWrite confirms the write. Only that
 * confirmation publishes CONNECTED through setState, which queues listener calls on a single state
 * thread. writeCommand and the GATT write callback share a lock and condition, so each chunk waits
 * for its acknowledgement or for a disconnect.
 */
package pelvatia.kdc.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import pelvatia.kdc.sdk.KDCConnectionObserver.ConnectionStateListenerEx;
import pelvatia.kdc.sdk.KDCConnectionObserver.ErrorListener;
import pelvatia.kdc.sdk.KDCConnectionObserver.ScanListener;
import pelvatia.kdc.sdk.KDCConstants.DebugCategory;

import static pelvatia.kdc.sdk.LogUtils.LOGD;

/**
 * KDC Low Energy Smart connection.
 *
 * This class provides connecting and data transferring methods for Low Energy Smart device.
 */
@SuppressWarnings("deprecation")
class KDCLeSmartConnection implements KDCConnection
{
	private static final String  TAG = "KDCLeSmartConn";

	//--------------------------------------------------------------------------
	// UUIDs
	//--------------------------------------------------------------------------
	static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	/**
	 * Standard 16-bit assigned numbers written out in the Bluetooth base UUID form.
	 */
	static final UUID IMMEDIATE_ALERT_SERVICE_UUID = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");
	static final UUID DEVICE_INFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	static final UUID HID_SERVICE_UUID = UUID.fromString("00001812-0000-1000-8000-00805f9b34fb");

	/**
	 * The phone writes outgoing chunks to TX, and the device pushes incoming data through
	 * notifications on RX.
	 */
	private static final UUID TX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	private static final UUID RX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	/**
	 * Standard Client Characteristic Configuration descriptor; writing the enable-notification
	 * value to it on RX turns on onCharacteristicChanged delivery.
	 */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	//--------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------
	private static final int BLE_MAX_PACKET_SIZE = 20;
	/**
	 * writeCommand multiplies the caller's ioDelayInMs by this, so a delay of 5 waits 50 ms
	 * between chunks.
	 */
	private static final int DELAY_IO_MULTIPLY = 10;

	private static final String LE_NOTIFY_THREAD_NAME = "LeNotifyThread";
	private static final String LE_STATE_THREAD_NAME = "LeStateThread";

	/**
	 * Matched against the two-byte company ID at the start of a manufacturer-specific advertising
	 * field, stored low byte first.
	 */
	private static final int PELVATIA_COMPANY_IDENTIFIER = 0x0778;

	/**
	 * All four timings are in milliseconds.
	 */
	private static final int DISCOVER_SERVICE_DELAY_TIME = 1000;
	private static final int WRITE_DESCRIPTOR_CALLBACK_WAIT_TIME = 2000;
	/**
	 * With a 2000 ms wait per try, the descriptor write is re-attempted about 30 times, giving up
	 * roughly a minute after discovery.
	 */
	private static final int WRITE_DESCRIPTOR_CALLBACK_MAX_RETRY = 30;
	private static final int WRITE_TIMEOUT = 1000;

	// Maps GATT status codes to KDC error codes
	private static SparseIntArray mappingTable = new SparseIntArray();
	/**
	 * The table is filled once at class load, and only with constants the running API level
	 * defines. Below API 18 it stays empty, so every status translates to the unknown code.
	 */
	static
	{
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			mappingTable.put(BluetoothGatt.GATT_FAILURE, KDCConstants.RCODE_GATT_FAILURE);
			mappingTable.put(BluetoothGatt.GATT_READ_NOT_PERMITTED, KDCConstants.RCODE_GATT_READ_NOT_PERMITTED);
			mappingTable.put(BluetoothGatt.GATT_WRITE_NOT_PERMITTED, KDCConstants.RCODE_GATT_WRITE_NOT_PERMITTED);
			mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION, KDCConstants.RCODE_GATT_INSUFFICIENT_AUTHENTICATION);
			mappingTable.put(BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, KDCConstants.RCODE_GATT_REQUEST_NOT_SUPPORTED);
			mappingTable.put(BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION, KDCConstants.RCODE_GATT_INSUFFICIENT_ENCRYPTION);
			mappingTable.put(BluetoothGatt.GATT_INVALID_OFFSET, KDCConstants.RCODE_GATT_INVALID_OFFSET);
			mappingTable.put(BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH, KDCConstants.RCODE_GATT_INVALID_ATTRIBUTE_LENGTH);
		}
		
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
	    	mappingTable.put(BluetoothGatt.GATT_CONNECTION_CONGESTED, KDCConstants.RCODE_GATT_CONNECTION_CONGESTED);
	    }
	}

	//--------------------------------------------------------------------------
	// States
	//--------------------------------------------------------------------------
	private enum InnerState
	{
		DISCONNECTED,
		CONNECTING,
		CONNECTED
	}

	//--------------------------------------------------------------------------
	// Attributes
	//--------------------------------------------------------------------------
	private WeakReference<Context> mWrContext;
	/**
	 * Last public state passed to setState; read and written only inside synchronized methods.
	 */
	private int mState;
	/**
	 * Volatile because GATT binder callbacks, the handler thread and caller threads all read and
	 * write it.
	 */
	private volatile InnerState mInnerState;
	/**
	 * Retry budget for the descriptor write; reset on each discovery and decremented only by the
	 * retry runnable on the handler thread.
	 */
	private volatile int mDescriptorRetry;
	private ConnectionStateListenerEx mStateListenerEx;
	private KDCConnectionObserver.HandleDataListener mDataListener;
	private ScanListener mScanListener;
	private ErrorListener mErrorListener;
	
	/**
	 * Set by connect, or built from the GATT device on connect if absent; passed to every error
	 * and state callback.
	 */
	private KDCDevice<BluetoothDevice> connectedDevice;

	private BluetoothLeScanner mBluetoothLeScanner;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private HandlerThread mLeHandlerThread;
	private Handler mLeHandler;

	/**
	 * Non-null only between a successful discovery and the next stop or connect; writeCommand
	 * returns false straight away while it is null.
	 */
	private	BluetoothGattCharacteristic mTxCharacter;

	/**
	 * Held across each writeCharacteristic call and its await, so the write callback cannot signal
	 * before the writer starts waiting.
	 */
	private final ReentrantLock mWriteLock;
	private final Condition mWriteCond;

	/**
	 * Kept apart from the write lock so the inter-chunk delay can be woken by setState without
	 * touching the write condition.
	 */
	private final ReentrantLock mDelayLock;
	private final Condition mDelayCond;

	/**
	 * Runs the state listener for one change at a time, in the order setState made them.
	 */
	private final ExecutorService mStateExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			return new Thread(runnable, LE_STATE_THREAD_NAME);
		}
	});

	/**
	 * Legacy adapter scan callback used only on API 18 to 20; it parses manufacturer data by hand.
	 */
	private BluetoothAdapter.LeScanCallback mScanByAdapterCallback;

	//--------------------------------------------------------------------------
	// Interface as follows
	//--------------------------------------------------------------------------
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	KDCLeSmartConnection(Context context, ConnectionStateListenerEx stateListenerEx, KDCConnectionObserver.HandleDataListener dataListener, KDCConnectionObserver.ScanListener scanListener, KDCConnectionObserver.ErrorListener errorListener)
	{
		// A fresh instance reports nothing on stop or disconnect until connect moves it to
		// CONNECTING.
		mInnerState = InnerState.DISCONNECTED;

		mWriteLock = new ReentrantLock();
		mWriteCond = mWriteLock.newCondition();

		mDelayLock = new ReentrantLock();
		mDelayCond = mDelayLock.newCondition();

		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

		// Holds the context weakly; once it is collected, connect returns false without changing
		// state.
		mWrContext = new WeakReference<Context>(context);

		if(bluetoothManager != null)
		{
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}

		// The 2M PHY query exists only from API 26; on older devices the flag keeps its default
		// false and only 1M is requested.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && mBluetoothAdapter != null)
		{
			mIsPhy2MSupported = mBluetoothAdapter.isLe2MPhySupported();
		}
		LOGD(DebugCategory.KDC_LE_SMART, TAG, "Phy2MSupported:" + mIsPhy2MSupported);

		mStateListenerEx = stateListenerEx;
		mDataListener = dataListener;
		mScanListener = scanListener;
		mErrorListener = errorListener;

		// Service discovery, data delivery, descriptor retries and the final CONNECTED step all
		// run on this one looper, in posting order.
		mLeHandlerThread = new HandlerThread(LE_NOTIFY_THREAD_NAME);
		mLeHandlerThread.start();
		mLeHandler = new Handler(mLeHandlerThread.getLooper());

		mScanByAdapterCallback = new BluetoothAdapter.LeScanCallback()
		{
			@Override
			public void onLeScan(BluetoothDevice device, int rssi, byte[] advertisingData)
			{
				// Copied to a local because stopScan can null the field from another thread
				// between the check and the call.
				ScanListener scanListener = mScanListener;
				if( scanListener != null && device.getName() != null) 
				{
					String manufacturerData  = null;
					if(advertisingData != null)
					{
						// Walks advertising data as length-type-value fields, where each length
						// byte counts the type byte plus payload. A field of length 6, type 0xFF
						// and ID bytes 0x78 0x07 leaves 3 payload bytes, copied from fieldIndex +
						// 4.
						for(int fieldIndex = 0; fieldIndex< advertisingData.length;)
						{
							int packetLength = advertisingData[fieldIndex] & 0xFF;
							// A zero length marks the end of meaningful data, and a field running
							// past the array end stops the walk before any out-of-range read.
							if(packetLength ==  0x00 || fieldIndex + packetLength >= advertisingData.length)
							{
								break;
							}
							int usageData = advertisingData[fieldIndex+1] & 0xFF;
							if(usageData == 0xFF && packetLength >= 3)
							{
								if(( (advertisingData[fieldIndex + 3] << 8) | (advertisingData[fieldIndex + 2]&0xFF) ) == PELVATIA_COMPANY_IDENTIFIER)
								{
									// A matching field with exactly 3 bytes has no payload, so
									// scanning moves on and manufacturerData may stay null.
									if(packetLength > 3) //Has some field value. Get only.
									{
										byte[] hwID = new byte[packetLength - 3];
										System.arraycopy(advertisingData, fieldIndex + 2+2, hwID, 0, hwID.length);
										// Decoded with the platform default charset, as the
										// scanner path does.
										manufacturerData = new String(hwID);
										break;
									}
								}
							}
							fieldIndex += packetLength+1;
						}
					}

					// Reported even when no matching manufacturer field was found; devices without
					// a name are never reported.
					scanListener.onDeviceScanned(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_SMART, device.getName(), device, manufacturerData);
				}
			}
		};

		mGattCallback = new BluetoothGattCallback() 
		{
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) 
			{
				LOGD(DebugCategory.KDC_LE_SMART, TAG, "onConnectionStateChange status:"+status+" newState:"+newState);

				if (status == BluetoothGatt.GATT_SUCCESS) 
				{
					if (newState == BluetoothGatt.STATE_CONNECTED) 
					{
						// Reuses the wrapper passed to connect so listeners see the same object,
						// only refreshing its platform device.
						if(connectedDevice != null) {
							connectedDevice.setDevice(gatt.getDevice());
						} else {
							connectedDevice = new KDCDevice<BluetoothDevice>(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_SMART, gatt.getDevice());
						}

						// Marks the link connected without calling setState, so isConnected turns
						// true and writes are allowed. Listeners are not told CONNECTED until the
						// RX descriptor write succeeds.
						mInnerState = InnerState.CONNECTED;

						if(isLeHandlerAlive())
						{
							// Discovery is delayed by one second on the handler thread; a
							// disconnect in that window removes the pending runnable.
							mLeHandler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (mBluetoothGatt != null) 
									{
										mBluetoothGatt.discoverServices();  
									}
									else
									{
										Log.e(TAG, "BluetoothGatt is null.");
									}
								}
							}, DISCOVER_SERVICE_DELAY_TIME);
						}
					} 
					else if (newState == BluetoothGatt.STATE_DISCONNECTED) 
					{
						if(mBluetoothGatt != null){
							mBluetoothGatt.close();
						}
						
						if(isLeHandlerAlive()) 
						{
							// Drops pending discovery and any descriptor retry so they cannot run
							// against the closed client.
							mLeHandler.removeCallbacksAndMessages(null);
						}

						// A clean disconnect while still CONNECTING reports nothing here; only an
						// established link reports LOST.
						if (mInnerState == InnerState.CONNECTED)
						{
							setState(KDCConstants.CONNECTION_STATE_LOST);
						}						
					} 
				} 
				else 
				{
					// Any non-success status ends the attempt: CONNECTING becomes FAILED,
					// CONNECTED becomes LOST, and an already disconnected link reports nothing.
					Log.e(TAG, "status:"+status+" newState:"+newState);
					if(mBluetoothGatt != null) {
						mBluetoothGatt.close();
					}
					
					if(isLeHandlerAlive()) {
						mLeHandler.removeCallbacksAndMessages(null);
					}

					switch(mInnerState) 
					{
						case CONNECTING:
							setState(KDCConstants.CONNECTION_STATE_FAILED);
							break;
						case CONNECTED:
							setState(KDCConstants.CONNECTION_STATE_LOST);
							break;
						default :
							break;
					}
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) 
			{
				// Zero means no error; any other value is a result code reported once, followed by
				// stop(false).
				int error = 0;

				if (status == BluetoothGatt.GATT_SUCCESS) 
				{
					BluetoothGattService service = null;
					if (mBluetoothGatt != null)
					{
						service = mBluetoothGatt.getService(UART_SERVICE_UUID);
					}

					if (service != null) 
					{
						mTxCharacter = service.getCharacteristic(TX_CHAR_UUID);
						if (mTxCharacter != null) 
						{
							// writeCommand still waits for onCharacteristicWrite after each chunk
							// before sending the next.
							mTxCharacter.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

						} 
						else 
						{
							error = KDCConstants.RCODE_GATT_DISCOVER_CHARACTERISTIC;
							Log.e(TAG, "TX Characteristic is null.");
						}

						if (error == 0) 
						{
							// Gives each new discovery the full retry budget before
							// enableNotification schedules its first retry check.
							mDescriptorRetry = WRITE_DESCRIPTOR_CALLBACK_MAX_RETRY;
							
							if (enableNotification() == false) 
							{
								error = KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL;
							}
						}
					} 
					else 
					{
						error = KDCConstants.RCODE_GATT_DISCOVER_SERVICE;
						Log.e(TAG, "UART Service is null.");
					}
				} 
				else 
				{
					Log.e(TAG, "onServicesDiscovered get failed. " + status);

					// A status missing from the table falls back to the discovery-specific code,
					// so the listener always gets a result code more specific than unknown.
					error = translateErrorCode(status);
					if (error == KDCConstants.RCODE_UNKNOWN_FAILED) 
					{
						error = KDCConstants.RCODE_GATT_DISCOVER_SERVICE;
					}
				}

				if (error != 0) 
				{
					if(mErrorListener != null)
					{
						mErrorListener.onError(connectedDevice, error);
					}
					// The inner state is CONNECTED by now, so stop(false) reports LOST.
					stop(false);
				}
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
			{
				if (RX_CHAR_UUID.equals(characteristic.getUuid())) 
				{
					if (status == BluetoothGatt.GATT_SUCCESS) 
					{
						final byte[] buffer = characteristic.getValue();

						// Delivered on the handler thread, so the data listener never runs on the
						// binder callback thread and sees packets in arrival order.
						mLeHandler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								if (mDataListener != null) 
								{
									mDataListener.onHandleReceivedData(buffer, buffer.length);
								}
							}
						});
					} 
					else 
					{
						Log.e(TAG, "onCharacteristicRead get failed. "+ status);

						if(mErrorListener != null)
						{
							int error = translateErrorCode(status);
							if (error == KDCConstants.RCODE_UNKNOWN_FAILED) 
							{
								// Same fallback as discovery: an unmapped status becomes the
								// read-specific code.
								error = KDCConstants.RCODE_GATT_READ_VALUE;
							}
							mErrorListener.onError(connectedDevice, error);
						}
					}
				}
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) 
			{
				if (RX_CHAR_UUID.equals(characteristic.getUuid())) 
				{
					LOGD(DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicChanged." );

					final byte[] buffer = characteristic.getValue();
					mLeHandler.post(new Runnable() 
					{
						@Override
						public void run() 
						{
							if (mDataListener != null) 
							{
								// The buffer is captured when the notification arrives and passed
								// along with its full length.
								mDataListener.onHandleReceivedData(buffer, buffer.length);
							}
						}
					});
				}
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) 
			{
				LOGD(DebugCategory.KDC_LE_SMART, TAG, "onCharacteristicWrite. " + status);

				if (status == BluetoothGatt.GATT_SUCCESS) 
				{
					try 
					{
						mWriteLock.lock();
						// Wakes the writer waiting in writeCommand. A failed write sends no signal
						// here, so that writer waits out WRITE_TIMEOUT and returns false.
						mWriteCond.signalAll();
					} 
					finally 
					{
						mWriteLock.unlock();
					}
				} 
				else 
				{
					Log.e(TAG, "onCharacteristicWrite get failed. " + status);

					if(mErrorListener != null)
					{
						int error = translateErrorCode(status);
						if (error == KDCConstants.RCODE_UNKNOWN_FAILED) 
						{
							error = KDCConstants.RCODE_GATT_WRITE_VALUE;
						}
						mErrorListener.onError(connectedDevice, error);
					}

					// Only authentication and encryption failures end the link; other write
					// failures are reported and leave the connection up.
					if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION||status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION)
					{
						stop(false);
					}
				}
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) 
			{
				super.onDescriptorWrite(gatt, descriptor, status);

				LOGD(DebugCategory.KDC_LE_SMART, TAG, "onDescriptorWrite. " + status);
				if (CCCD.equals(descriptor.getUuid()))
				{
					if (isLeHandlerAlive()) 
					{
						// Cancels the pending retry runnable posted by enableNotification, which
						// is what ends the retry loop once the descriptor write answers.
						mLeHandler.removeCallbacksAndMessages(null);
					}

					if (status == BluetoothGatt.GATT_SUCCESS)
					{
						// Runs on the handler thread so the PHY request and the CONNECTED report
						// come after any work already queued there.
						mLeHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)  //Only for Oreo or later
								{
									int phyPrefer = BluetoothDevice.PHY_LE_1M_MASK;
									if(mIsPhy2MSupported)
									{
										phyPrefer = BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK;
									}

									// Asks for the same PHY mask in both directions, either 1M
									// alone or 1M and 2M when the adapter supports 2M.
									mBluetoothGatt.setPreferredPhy(phyPrefer, phyPrefer, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
								}
								// The only place CONNECTED reaches the listeners; reaching it
								// needs a successful connect, discovery of TX and RX, and a
								// confirmed descriptor write.
								setState(KDCConstants.CONNECTION_STATE_CONNECTED);
							}
						});
					} 
					else 
					{
						if(mErrorListener != null)
						{
							mErrorListener.onError(connectedDevice, KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL);
						}
						// The inner state is CONNECTED here, so a failed descriptor write surfaces
						// as an error followed by LOST.
						stop(false);						
					}
				}
			}

			@Override
			public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) 
			{
				super.onDescriptorRead(gatt, descriptor, status);
				LOGD(DebugCategory.KDC_LE_SMART, TAG, "onDescriptorRead. " + status);
			}

			@Override
			public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) 
			{
				super.onPhyUpdate(gatt, txPhy, rxPhy, status);
				LOGD(DebugCategory.KDC_LE_SMART, TAG, "onPhyUpdate. " + txPhy + " "+rxPhy + " " + status);
			}

			@Override
			public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) 
			{
				super.onMtuChanged(gatt, mtu, status);
				LOGD(DebugCategory.KDC_LE_SMART, TAG, "onMtuChanged. " + mtu + " " + status);
			}
		};
	}
	
	private static int translateErrorCode(int errCode)
	{
		// Returns the unknown-failure code for any status not in the table, which each caller then
		// swaps for its own context-specific code.
		return mappingTable.get(errCode, KDCConstants.RCODE_UNKNOWN_FAILED);
	}

	@Override
	public void setService(String packageName, IBinder binder) 
	{
		// Do not need to implement anything.
	}

	@Override
	public KDCDevice getDevice() 
	{
		return connectedDevice;    
	}
	
	@Override
	public void start() 
	{		
	}

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
    public boolean connect(KDCDevice device) 
    {
		boolean bRet = false;

		// With no context or a disabled or missing adapter, connect returns false and reports no
		// state.
		Context context = mWrContext.get();
		if(context != null) 
		{
			if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) 
			{
				try
				{
					// Stored before the cast, so a FAILED report after a ClassCastException still
					// carries this device.
					connectedDevice = device;
					BluetoothDevice btDevice = (BluetoothDevice) device.GetDevice();

					LOGD(DebugCategory.KDC_LE_SMART, TAG, "KDCDevice SubType: " + device.GetSubType() + " Device Type: " + btDevice.getType());
				
					// Classic-only devices are refused, leaving bRet false and reporting FAILED;
					// dual-mode and unknown types proceed.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2 && btDevice.getType() != BluetoothDevice.DEVICE_TYPE_CLASSIC) 
					{
						// Closes any earlier GATT client, so only one client is ever held. Its TX
						// characteristic goes with it, so writes fail until discovery finds the new one.
						if (mBluetoothGatt != null) 
						{
							mBluetoothGatt.disconnect();
							mBluetoothGatt.close();
						}
						mTxCharacter = null;

						// Set before connectGatt so a fast connection callback already sees
						// CONNECTING and maps a failure to FAILED.
						setState(KDCConstants.CONNECTION_STATE_CONNECTING);

						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) //Only for Oreo or later
						{
							int phyPrefer = BluetoothDevice.PHY_LE_1M_MASK;  //Init 1M
							if(mIsPhy2MSupported)
							{
								phyPrefer = BluetoothDevice.PHY_LE_1M_MASK | BluetoothDevice.PHY_LE_2M_MASK;
							}

							// A direct connection (autoConnect false) forced onto the LE transport
							// with the preferred PHY mask; before API 26 the transport is left to
							// the platform.
							mBluetoothGatt = btDevice.connectGatt(context, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, phyPrefer);
						}
						else
						{
							mBluetoothGatt =  btDevice.connectGatt(context, false, mGattCallback);
						}		
						bRet = true;

					}
				} 
				catch (ClassCastException e) 
				{
					e.printStackTrace();
				}
				
				// Also covers connectGatt returning null, which leaves bRet true but reports
				// FAILED.
				if(bRet == false || mBluetoothGatt == null) 
				{
					setState(KDCConstants.CONNECTION_STATE_FAILED);
				}
			}
		}
		return bRet;
    }

	@Override
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stop(boolean isUserRequest) 
	{
		LOGD(DebugCategory.KDC_LE_SMART, TAG, "stop");
		// Nulling the client makes later callbacks and queued runnables skip their mBluetoothGatt
		// work.
		if(mBluetoothGatt != null) 
		{
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();			
			mBluetoothGatt = null;
		}

		if(isLeHandlerAlive()) 
		{
			mLeHandler.removeCallbacksAndMessages(null);
		}

		// CONNECTING always reports FAILED, whoever asked; CONNECTED reports NONE for a user
		// request and LOST otherwise; DISCONNECTED reports nothing, so repeated stops are quiet.
		switch(mInnerState) 
		{
			case CONNECTING:
				setState(KDCConstants.CONNECTION_STATE_FAILED);
				break;
			case CONNECTED:
				if(isUserRequest) 
				{
					setState(KDCConstants.CONNECTION_STATE_NONE);
				}
				else 
				{
					setState(KDCConstants.CONNECTION_STATE_LOST);
				}
				break;
			default :
				break;
		}

		// Cleared last so writeCommand fails fast until a new discovery finds the characteristic
		// again.
		mTxCharacter = null;
	}

	@Override
	public boolean isConnected() 
	{			
		return mInnerState == InnerState.CONNECTED;
	}

	@Override
	public boolean isSecureSocket()
	{
		return false;
	}

	@Override
	public void enableSecureSocket(boolean isSecure)
	{
		
	}

	@Override
	public boolean isWakeupNeeded() 
	{
		return true;
	}

	@Override
	public void enableConnectionStateListener(boolean isEnable) 
	{
		// Do not need to implement anything.
	}

	@Override
	public void enableHandleDataListener(boolean isEnable) 
	{
		// Do not need to implement anything.		
	}

	@Override
	public void setCachedKDCDeviceInfo(KDCDeviceInfo newKdcDeviceInfo)
	{
	}
	
	@Override
	public KDCDeviceInfo getCachedKDCDeviceInfo()
	{
		return null;
	}
	
	@Override
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void release() 
	{
		LOGD(DebugCategory.KDC_LE_SMART, TAG, "released.");

		// Nulls the scan listener and stops any running scan before the client and threads are
		// torn down.
		stopScan();
		if(mBluetoothGatt != null)
		{
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}

		if(mLeHandler != null) 
		{
			mLeHandler.removeCallbacksAndMessages(null);
		}

		if(mLeHandlerThread != null)
		{
			// quit discards messages still queued on the handler thread, so no posted discovery,
			// retry or data delivery runs after release.
			mLeHandlerThread.interrupt();
			mLeHandlerThread.quit();
		}
		// Already queued state notifications still run, but setState skips new ones from here on.
		mStateExecutor.shutdown();
	}

	/**
	 * Sends data in chunks of BLE_MAX_PACKET_SIZE, waiting up to WRITE_TIMEOUT for each chunk's
	 * write callback. 45 bytes go as 20, 20 and 5. The io delay is applied between chunks only,
	 * never after the last. Empty data sends nothing and returns false. The result reflects the
	 * last chunk attempted, and is false when the link drops before every chunk is sent.
	 */
	@Override
	public boolean writeCommand(byte[] data, long ioDelayInMs) throws InterruptedException 
	{
		boolean bRet = false;
		// One 20-byte buffer is reused for every full chunk; only a shorter tail gets its own
		// array, so the value length always matches the chunk.
		final byte[] temp = new byte[BLE_MAX_PACKET_SIZE];

		if (mTxCharacter != null) 
		{
			int pendingDataLen = data.length;

			try 
			{
				mWriteLock.lock();

				while (pendingDataLen > 0 && isConnected()) 
				{
					byte[] pendingData;

					// A remainder of exactly 20 takes the full-chunk branch, so 40 bytes go as two
					// 20-byte chunks with no empty third one.
					if (pendingDataLen < temp.length) 
					{
						pendingData = new byte[pendingDataLen];
						System.arraycopy(data, data.length - pendingDataLen, pendingData, 0, pendingData.length);
						pendingDataLen = 0;
					} 
					else 
					{

						System.arraycopy(data, data.length - pendingDataLen, temp, 0, temp.length);

						pendingDataLen -= temp.length;
						pendingData = temp;
					}

					mTxCharacter.setValue(pendingData);
					if (mBluetoothGatt != null)
					{
						bRet = mBluetoothGatt.writeCharacteristic(mTxCharacter);

						if (bRet == true)
						{
							LOGD(DebugCategory.KDC_LE_SMART, TAG, "Write data to TX Characteristic is success.");
							// await releases mWriteLock while waiting, letting
							// onCharacteristicWrite or setState take it and signal. It returns
							// false only when 1000 ms pass without a signal.
							bRet = mWriteCond.await(WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
							if(bRet) {
								LOGD(DebugCategory.KDC_LE_SMART, TAG, "Write Signal Received true");
								// Skipped after the last chunk; waiting on a separate condition
								// lets a disconnect in setState cut the delay short.
								if(pendingDataLen > 0 && ioDelayInMs > 0) {
									try {
										mDelayLock.lock();
										mDelayCond.await(ioDelayInMs * DELAY_IO_MULTIPLY, TimeUnit.MILLISECONDS);
									} finally {
										mDelayLock.unlock();
									}
								}
								// Goes back to the loop test, which re-checks isConnected, so a
								// wake-up caused by a disconnect ends sending.
								continue;
							} else {
								LOGD(DebugCategory.KDC_LE_SMART, TAG, "Write Time Limit Reached");
								break;
							}
						}
					}

					// Reached when the client is null or writeCharacteristic refuses the chunk;
					// bRet then reflects that refusal.
					LOGD(DebugCategory.KDC_LE_SMART, TAG, "Write data to TX Characteristic is failed.");
					break;
				}
				// A disconnect also wakes the waits above, so chunks left over mean the link dropped.
				if (pendingDataLen > 0) bRet = false;
			} 
			catch (InterruptedException ie)
			{
				// Rethrown so the caller sees the interruption; the finally block still releases
				// the write lock.
				throw ie;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			finally
			{
				mWriteLock.unlock();
			}
		} 
		else 
		{
			Log.w(TAG, "TxCharacter is null.");
			bRet = false;
		}

		return  bRet;
	}
	
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean enableNotification() 
	{
		// Returns true when the descriptor write was issued or deferred during bonding, false when
		// the service, RX characteristic or write call fails. Each call that finds RX also
		// schedules the next retry check.
		BluetoothDevice device = null;
		boolean ret = false;
		BluetoothGattService uartService = null;

		if (mBluetoothGatt != null) 
		{
			uartService = mBluetoothGatt.getService(UART_SERVICE_UUID);
		}

		if (uartService == null) 
		{
			Log.w(TAG, "uart service is null");
		} 
		else 
		{
			BluetoothGattCharacteristic RxCharacter = uartService.getCharacteristic(RX_CHAR_UUID);
			if (RxCharacter == null) 
			{
				Log.w(TAG, "rx characteristic is null");
			} 
			else 
			{
				if(connectedDevice != null)
				{
					device = connectedDevice.GetDevice();
				}

				int bondState = BluetoothDevice.BOND_NONE;
				// While the device is bonding, the write is deferred and true returned so
				// discovery does not fail; the retry runnable tries again later.
				if(device != null && (bondState = device.getBondState()) != BluetoothDevice.BOND_BONDING) 
				{		
					boolean isEnabled = mBluetoothGatt.setCharacteristicNotification(RxCharacter, true);

					LOGD(DebugCategory.KDC_LE_SMART, TAG, "setCharacteristicNotification " + isEnabled);

					BluetoothGattDescriptor desc = RxCharacter.getDescriptor(CCCD);
					// Assumes RX carries a CCCD; the descriptor returned here is used without a
					// null check.
					desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					ret = mBluetoothGatt.writeDescriptor(desc);

					LOGD(DebugCategory.KDC_LE_SMART, TAG, "writeDescriptor " + ret);

				} 
				else 
				{
					ret = true;
					LOGD(DebugCategory.KDC_LE_SMART, TAG, "waiting more time while bonding.");
				}

				LOGD(DebugCategory.KDC_LE_SMART, TAG, "Bond state is " + bondState);

				if(isLeHandlerAlive()) 
				{
					// Re-arms on every call: after 2 s without a descriptor callback it retries.
					// Starting from 30, retries run until the count reaches 0, and the next check
					// reports the CCCD error and stops.
					mLeHandler.postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{
							int resultCode = 0;
							int retry = mDescriptorRetry;
							if(retry > 0 ) 
							{
								// A link that is no longer CONNECTED, or a retry whose write call
								// fails, ends the setup at once rather than waiting out the
								// budget.
								if (mInnerState == InnerState.CONNECTED && enableNotification()) 
								{
									resultCode = 0;
								}
								else 
								{
									resultCode = KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL;
								}
							}
							else
							{
								resultCode = KDCConstants.RCODE_GATT_WRITE_CCCD_FAIL;
							}

							// Decremented after the check whether or not the retry went through;
							// onDescriptorWrite cancels the next check on success.
							mDescriptorRetry--;

							if (resultCode != 0) 
							{
								if(mErrorListener != null) 
								{
									mErrorListener.onError(connectedDevice, resultCode);
								}
								stop(false);
							}
						}
					}, WRITE_DESCRIPTOR_CALLBACK_WAIT_TIME);
				}				
			}			
		}
		return  ret;
	}
	
	/**
	 * Synchronized, so inner state and mState change together. Every disconnected state wakes
	 * writers and delay waiters, so writeCommand sees isConnected false and ends. Changes are
	 * delivered one at a time on the state thread, in the order they were made.
	 */
	private synchronized void setState(int state) 
	{
		LOGD(DebugCategory.KDC_LE_SMART, TAG, "setState() " + mState + " -> " + state);

		switch(state) 
		{
			case KDCConstants.CONNECTION_STATE_NONE:
				//no break;
			case KDCConstants.CONNECTION_STATE_LOST:
				//no break;
			case KDCConstants.CONNECTION_STATE_FAILED:
				mInnerState = InnerState.DISCONNECTED;

				try
				{
					mWriteLock.lock();
					mWriteCond.signalAll();
				}
				finally
				{
					mWriteLock.unlock();
				}

				try
				{
					mDelayLock.lock();
					mDelayCond.signalAll();
				}
				finally
				{
					mDelayLock.unlock();
				}

				break;
			case KDCConstants.CONNECTION_STATE_CONNECTING:
				mInnerState = InnerState.CONNECTING;
				break;
			case KDCConstants.CONNECTION_STATE_CONNECTED:
				mInnerState = InnerState.CONNECTED;
				break;
		}

		// Stored even for a repeated state, so the listener can be told CONNECTING twice if
		// connect is called again while connecting.
		mState = state;

		// A shut-down executor rejects new tasks, so after release state changes still update
		// fields but are no longer delivered.
		if (mStateExecutor.isShutdown()) return;
		mStateExecutor.execute(new Runnable()
		{
			@Override
			public void run() 
			{
				if (mStateListenerEx != null)
				{
					// connectedDevice is read when the task runs, not when setState was called, so
					// a later connect can change which device a queued report carries.
					mStateListenerEx.onConnectionChangedEx(connectedDevice, state);
				}
			}
		});
	}

	/**
	 * Synchronized like setState, so it sees the value written by the latest completed setState.
	 */
	private synchronized int getConnectionState() 
	{
		return mState;
	}

	private boolean isLeHandlerAlive()
	{
		// Guards posts to the handler; after release the thread is no longer alive and nothing new
		// is scheduled.
		return mLeHandler != null && mLeHandlerThread!=null && mLeHandlerThread.isAlive();
	}

	@Override
	public boolean startScan(ScanListener scanListener, List<String> serviceUuids) 
	{
		boolean bRet = false;
		// Stored before the scan starts so the earliest results already reach the new listener.
		mScanListener = scanListener;

		// API 21 and later scans with service filters; API 18 to 20 uses the adapter scan, which
		// ignores serviceUuids; older versions return false.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 
		{
			bRet = startScanByScanner(serviceUuids);
		} 
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			bRet = startScanByAdapter();
		}
		return bRet;
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean startScanByAdapter() 
	{
		boolean bRet = false;
		if (mBluetoothAdapter != null) 
		{
			bRet = mBluetoothAdapter.startLeScan(mScanByAdapterCallback);
		}
		return bRet;
	}
    /**
     * Written once in the constructor and read when choosing the PHY mask in connect and after the
     * descriptor write.
     */
    private boolean mIsPhy2MSupported;
	/**
	 * One callback instance is shared by every connectGatt call this object makes.
	 */
	private BluetoothGattCallback mGattCallback;
	private ScanCallback mScanByScannerCallback;

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	private boolean startScanByScanner(List<String> serviceUuids) 
	{
		boolean result = false;
		if (mBluetoothAdapter == null)
			return false;
		// An earlier scan is stopped first, so its callback is not lost and left scanning.
		stopScanByScanner();
		// Fetched again on each start because the platform can return null, for example while
		// Bluetooth is off.
		mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
		
		if (mBluetoothLeScanner == null)
			return false;
			
		// A new callback per scan; stopScanByScanner needs this exact instance to stop it.
		mScanByScannerCallback = new ScanCallback() 
		{
			@Override
			public void onScanResult(int callbackType, ScanResult result) 
			{
				super.onScanResult(callbackType, result);
				ScanListener scanListener = mScanListener;
				if (scanListener != null && result.getDevice().getName() != null) 
				{
					String manufacturerData = null;
					
					if(result.getScanRecord() != null) 
					{
						// The scan record returns the payload after the two ID bytes, the same
						// bytes the legacy path copies from fieldIndex + 4.
						byte[] manufacturer = result.getScanRecord().getManufacturerSpecificData(PELVATIA_COMPANY_IDENTIFIER);
						if(manufacturer != null)
						{
							manufacturerData = new String(manufacturer);
						}
					}
					
					scanListener.onDeviceScanned(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_SMART, result.getDevice().getName(), result.getDevice(), manufacturerData);
				}
			}

			@Override
			public void onBatchScanResults(List<ScanResult> results) 
			{
				super.onBatchScanResults(results);
				for (ScanResult result: results) 
				{
					ScanListener scanListener = mScanListener;
					if (scanListener != null && result.getDevice().getName() != null) 
					{
						String manufacturerData = null;
						
						if(result.getScanRecord() != null) 
						{
							byte[] manufacturer = result.getScanRecord().getManufacturerSpecificData(PELVATIA_COMPANY_IDENTIFIER);
							if(manufacturer != null) 
							{
								manufacturerData = new String(manufacturer);
							}
						}

						scanListener.onDeviceScanned(KDCDevice.Type.BLUETOOTH, KDCDevice.Subtype.BLUETOOTH_SMART, result.getDevice().getName(), result.getDevice(), manufacturerData);
					}
				}
			}

			@Override
			public void onScanFailed(int errorCode) 
			{
				// Read before any other work, matching the local-copy pattern used against a
				// concurrent stopScan.
				ScanListener scanListener = mScanListener;
				super.onScanFailed(errorCode);
				if (scanListener != null) 
				{
					scanListener.onScanFailed(errorCode);
				}
			}
		};

		// An empty filter list, from an empty serviceUuids, lets every advertising device through.
		mBluetoothLeScanner.startScan(buildScanFilters(serviceUuids),buildScanSettings(), mScanByScannerCallback);
		// Returns true once the request is made; a scan that fails to start is reported later
		// through onScanFailed.
		result = true;

		return result;
	}
	
	@Override
	public void stopScan() 
	{
		// Nulled first, so results still arriving after this point are dropped by the listener
		// checks in the callbacks.
		mScanListener = null;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) 
		{
			stopScanByScanner();
		} 
		else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			stopScanByAdapter();
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
	private  void stopScanByAdapter() 
	{
		if (mBluetoothAdapter != null) 
		{
			mBluetoothAdapter.stopLeScan(mScanByAdapterCallback);
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	private void stopScanByScanner() 
	{
		if (mBluetoothLeScanner != null && mScanByScannerCallback != null) 
		{
			mBluetoothLeScanner.stopScan(mScanByScannerCallback);
		}
		// Cleared so a second stop or a later startScan does not try to stop the same scan twice.
		mScanByScannerCallback = null;
	}

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	private List<ScanFilter> buildScanFilters(List<String> serviceUuidList) 
	{
		List<ScanFilter> filters = new ArrayList<>();
		// One builder is reused; each build captures the UUID set just before it, so every filter
		// holds one service UUID.
		ScanFilter.Builder builder = new ScanFilter.Builder();
		for (String serviceUuid : serviceUuidList) 
		{
			// A malformed UUID string throws IllegalArgumentException out of startScan.
			builder.setServiceUuid(ParcelUuid.fromString(serviceUuid));
			// The platform reports a device that matches any of the filters, so ["A", "B"] admits
			// devices advertising either service.
			filters.add(builder.build());
		}
		return filters;
	}

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
	private ScanSettings buildScanSettings() 
	{
		ScanSettings.Builder builder = new ScanSettings.Builder();
		// Balanced mode trades scan latency against power use between the low-power and
		// low-latency modes.
		builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
		return builder.build();
	}
}
