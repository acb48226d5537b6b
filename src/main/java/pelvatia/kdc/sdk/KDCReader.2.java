package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class is for interacting with a KDCReader.
 */
public class KDCReader implements KDCConnectionObserver.ConnectionStateListenerEx, KDCConnectionObserver.HandleDataListener, KDCConnectionObserver.ScanListener, KDCConnectionObserver.ErrorListener, KDCConnectionAgentListener
{
	private final ReentrantLock connLock = new ReentrantLock();
	private final Condition     connCond = connLock.newCondition();
 	
 	// Scan Result Callback Handler handling
 	private KDCScanResultListener mScanResultListener;
 	private Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onDeviceScanned(final String type, final String subType, final String name, BluetoothDevice device, String manufacterData) {
		boolean bExist = false;
		
		// Only devices named with a KDC or SKX prefix are kept. Devices with a null name are
		// ignored.
		if( device.getName() != null && ( device.getName().startsWith("KDC") || device.getName().startsWith("SKX") ) )
		{
			// A null or empty filter accepts every device. Otherwise the scanned manufacturer data
			// must match exactly, and null scanned data is rejected.
			if( mManufacturerData == null 
					|| mManufacturerData.isEmpty()
					|| (manufacterData != null && mManufacturerData.contentEquals(manufacterData)))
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
 	
	private volatile boolean disconnectByUser;
	private KDCConnection connection;
	private WeakReference<Context> wrContext = new WeakReference<Context>(null);
	
	private KDCErrorListener kdcErrorListener;
	private ArrayList<KDCDevice<BluetoothDevice>> mAvailScannedDeviceList = new ArrayList<KDCDevice<BluetoothDevice>>();
	
 	private KDCDevice<?> currentDevice;
 	private UsbActionThread usbActionThread;
 	private String mManufacturerData;
 	
	public ArrayList<KDCDevice<?>> GetAvailableDeviceListEx(String deviceListType) 
	{
		ArrayList<KDCDevice<?>> retList = new ArrayList<KDCDevice<?>>();
		// An unrecognised list type gives an empty list, never null.
		switch(deviceListType)
		{
		case "BondedBluetooth":
			ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();
			for(BluetoothDevice device : devices)
			{
				KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<BluetoothDevice>(device);
				retList.add(kdcDevice);
			}
			break;
		case "ScannedBluetooth":
			retList.addAll(mAvailScannedDeviceList);
			break;
		case "AttachedUsbDevice":
			// The USB host API needs API level 12. Without a context or the USB host feature the
			// list stays empty.
			if( Build.VERSION.SDK_INT >= 12 ) {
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
		        		kdcDevice.setSubType("USBDEVICE");
		        		kdcDevice.setDeviceName( usbDevice.getDeviceName() );
		        		retList.add(kdcDevice);
		        	}
		        }
			}
			break;
		case "SoftwareDecoder":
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
		case "BondedBluetooth":
			ArrayList<BluetoothDevice> devices = GetAvailableDeviceList();
			for(BluetoothDevice device : devices)
				if( tClass.isInstance(device) )
				{
					KDCDevice<T> kdcDevice = new KDCDevice<T>(tClass.cast(device));
					retList.add(kdcDevice);
				}
			break;
		// The unchecked cast is guarded by testing the wrapped device, not the KDCDevice itself.
		case "ScannedBluetooth":
			for(KDCDevice<BluetoothDevice> device : mAvailScannedDeviceList )
			{
				if(tClass.isInstance(device.GetDevice()))
					retList.add((KDCDevice<T>)device);
			}
			break;
		case "AttachedUsbDevice":
			if( Build.VERSION.SDK_INT >= 12 ) {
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
		        			kdcDevice.setSubType("USBDEVICE");
		        			kdcDevice.setDeviceName( usbDevice.getDeviceName() );
		        			retList.add(kdcDevice);
		        		}                            
		        	}                      
		        }
			}
			break;
		case "SoftwareDecoder":
			if( isSwiftDecoderLoaded() ) {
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
				Log.i("KDCReader","connection is null");
				return bRet;
			}
			
			bRet = connection.connect(targetDevice);
			if( !bRet )
				return bRet;
		}

		// wait until the connection attempt has finished
		connLock.lock();
		try {
			// Waits outside synchronized(this), so other synchronized methods such as
			// setCurrentDevice are not held off during the attempt. The connect call above only
			// starts the attempt; this returns once connCond is signalled.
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
		ArrayList<KDCDevice<?>> devices = GetAvailableDeviceListEx("AttachedUsbDevice");
		for(KDCDevice<?> device : devices) {
			// The first USB device without permission aborts the search with error 62464, even if
			// Bluetooth devices are available.
			if( !hasUsbPermission(device) ) {
				if( kdcErrorListener != null )
					kdcErrorListener.ErrorReceived(device, 62464);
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
			ArrayList<KDCDevice<?>> bondedDevices = GetAvailableDeviceListEx("BondedBluetooth");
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
			ArrayList<KDCDevice<?>> softwareDevices = GetAvailableDeviceListEx("SoftwareDecoder");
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
		if( prevDevice != null &&  prevDevice.GetType().equals("BLUETOOTH") ) {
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
		
		if( targetDevice.GetSubType().equals("USBDEVICE") ) {
			if( !hasUsbPermission(targetDevice) ) {
				if( kdcErrorListener != null )
					kdcErrorListener.ErrorReceived(targetDevice, 62464);
				return false;
			}
		}
		else if( targetDevice.GetSubType().equals("SWDECODER")) { 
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
			boolean isLeDevice = (Build.VERSION.SDK_INT >= 18 && (targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE || targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL));
			setCurrentDevice(new KDCDevice<BluetoothDevice>("BLUETOOTH", ( isLeDevice ? "SMART" : "CLASSIC"), targetDevice));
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
		
		if( prevDevice != null &&  prevDevice.GetType().equals("BLUETOOTH") ) {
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
			boolean isLeDevice = (Build.VERSION.SDK_INT >= 18 && (targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE || targetDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL));
			synchronized(this) {
				disconnectByUser = false;
				
				KDCDevice<BluetoothDevice> kdcDevice = new KDCDevice<BluetoothDevice>("BLUETOOTH", ( isLeDevice ? "SMART" : "CLASSIC"), targetDevice); 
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
		if( Build.VERSION.SDK_INT >= 12 ) {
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
	
	private KDCReaderSettingManager settingManager = new KDCReaderSettingManager();
	private KDCConnectionAgent connectionAgent;
}
