package pelvatia.kdc.sdk;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class that is used to describe KDC devices.
 */
public class KDCDevice<T extends Parcelable> implements Parcelable
{
    private static final String TAG = "KDCDevice";

    /**
     * Leaves type and subtype UNKNOWN and all other fields null until the package setters fill
     * them in.
     */
    KDCDevice()
    {
    }

    /**
     * Describes the interface type of the device.
     */
    public static class Type
    {
        /**
         * Indicates that the type could not be identified and this is not a valid device.
         */
        public static final String UNKNOWN = "UNKNOWN";

        /**
         * Indicates that the device is a Bluetooth or Bluetooth Smart connected device.
         */
        public static final String BLUETOOTH = "BLUETOOTH";

        /**
         * Indicates that the device is a USB connected device.
         */
        public static final String USB = "USB";

        /**
         * Indicates that the device will provide barcode scans from a source internal to the Android device.
         */
        public static final String SOFTWARE = "SOFTWARE";
    }

    /**
     * Describes the subtype of the device.
     */
    public static class Subtype
    {
        /**
         * Indicates that the type could not be identified and this is not a valid device.
         */
        public static final String UNKNOWN = "UNKNOWN";

        /**
         * Indicates that the device is a Bluetooth Classic connected device.
         */
        public static final String BLUETOOTH_CLASSIC = "CLASSIC";

        /**
         * Indicates that the device is a Bluetooth Smart connected device.
         */
        public static final String BLUETOOTH_SMART = "SMART";

        /**
         * Indicates that the device is a USB connected device.
         */
        public static final String USB_DEVICE = "USBDEVICE";

        /**
         * Indicates that the device will provide software decoding using an internal source.
         */
        public static final String SOFTWARE_DECODER = "SWDECODER";
    }

    private String type = Type.UNKNOWN;
    private String subtype = Subtype.UNKNOWN;
    private String deviceName;
    private String kdcName;
    private T device;

    /**
     * Bundle keys must match writeToParcel, including the capital T in "subType". This class's
     * loader is used to unmarshal the wrapped device.
     */
    protected KDCDevice(Parcel in)
    {
        final Bundle bundle = in.readBundle (getClass ().getClassLoader ());
        type = bundle.getString("type");
        subtype = bundle.getString("subType");
        deviceName = bundle.getString("deviceName");
        kdcName = bundle.getString("kdcName");
        device = bundle.getParcelable("device");
    }

    /**
     * KDCDevice class constructor based on the type of parameter.
     * @param d BluetoothDevice object
     *          UsbDevice object
     */
    public KDCDevice(T d)
    {
        // Type, subtype and names are derived from the runtime class of d. Any other class leaves
        // both type and subtype UNKNOWN and both names null.
        if(d instanceof BluetoothDevice){
            BluetoothDevice bluetoothDevice = (BluetoothDevice)d;
            type = Type.BLUETOOTH;
            this.device = d;
            this.deviceName = bluetoothDevice.getName();
            this.kdcName = bluetoothDevice.getName();
            // Classic is the default. It stays Classic below API 18, where
            // BluetoothDevice.getType() does not exist, and for DEVICE_TYPE_CLASSIC, which has no
            // case below.
            subtype = Subtype.BLUETOOTH_CLASSIC;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                int deviceType = bluetoothDevice.getType ();
                LogUtils.LOGD (KDCConstants.DebugCategory.KDC_DEVICE, TAG, "Bluetooth Type: " + deviceType);
                switch (bluetoothDevice.getType ())
                {
                case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
                    // When the radio reports an unknown type,
                    // KDCBluetoothConnection.isClassicDevice decides; only a false result switches
                    // to Smart.
                    if (KDCBluetoothConnection.isClassicDevice (bluetoothDevice) == false)
                        subtype = Subtype.BLUETOOTH_SMART;
                    break;
                case BluetoothDevice.DEVICE_TYPE_LE:
                // Dual-mode devices are treated as Bluetooth Smart.
                case BluetoothDevice.DEVICE_TYPE_DUAL:
                    subtype = Subtype.BLUETOOTH_SMART;
                    break;
                    }
            }
        }else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1
                && d instanceof android.hardware.usb.UsbDevice)
        {
            // UsbDevice exists from API 12 (HONEYCOMB_MR1). The version check is evaluated before
            // instanceof. kdcName stays null for USB devices, as GetKdcName documents.
            UsbDevice usbDevice = (UsbDevice)d;
            type = Type.USB;
            subtype = Subtype.USB_DEVICE;
            this.device = d;
            this.deviceName = usbDevice.getDeviceName();
        }else if(d instanceof SoftwareDevice){
            SoftwareDevice softwareDevice = (SoftwareDevice)d;
            type = Type.SOFTWARE;
            subtype = Subtype.SOFTWARE_DECODER;
            this.device = d;
            this.deviceName = softwareDevice.getDeviceName();
            this.kdcName = softwareDevice.getDeviceName();
        }
    }

    /**
     * KDCDevice class constructor based on the type of parameter.
     * @param type The type of device to be connected. Use the the values of the Type class.
     * @param subType USB_DEVICE, BLUETOOTH_CLASSIC, BLUETOOTH_SMART, SOFTWARE_DECODER
     * @param d BluetoothDevice object
     *          UsbDevice object
     */
    public KDCDevice(String type, String subType,T d)
    {
        // The given type and subtype are stored as-is and are not checked against d. Names are
        // filled only for Bluetooth and USB, so a SoftwareDevice leaves both names null here.
        this.type = type;
        this.subtype = subType;
        this.device = d;
        if(d instanceof BluetoothDevice){
            BluetoothDevice bluetoothDevice = (BluetoothDevice)d;
            this.deviceName = bluetoothDevice.getName();
            this.kdcName = bluetoothDevice.getName();
        }else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1
                && d instanceof android.hardware.usb.UsbDevice){
            UsbDevice usbDevice = (UsbDevice)d;
            this.deviceName = usbDevice.getDeviceName();
        }
    }

    // Public getter methods

    /**
     * Gets the type of device this is.
     * @return One of the values in Type.
     */
    public String GetType()
    {
        return type;
    }

    /**
     * Gets the subtype of device this is.
     * @return One of the values in Subtype.
     */
    public String GetSubType()
    {
        return subtype;
    }

    /**
     * Gets the name of the device.
     * @return The name of the device.
     */
    public String GetDeviceName()
    {
        return deviceName;
    }

    /**
     * Gets the friendly KDC name of the device. This is only applicable for Bluetooth and software devices.
     * @return The friendly name of the KDC device or null for USB devices.
     */
    public String GetKdcName()
    {
        return kdcName;
    }

    /**
     * Gets the BluetoothDevice object or UsbDevice.
     * @return BluetoothDevice object or UsbDevice.
     */
    public T GetDevice()
    {
        return device;
    }

    // Setter methods
    
    void setType(String type)
    {
        this.type = type;
    }
    
    void setSubType(String subtype)
    {
        this.subtype = subtype;
    }
    
    void setDeviceName(String name)
    {
        this.deviceName = name;
    }
    
    void setKdcName(String name)
    {
        this.kdcName = name;
    }
    
    void setDevice(T d)
    {
        // Only the names are refreshed, and only for Bluetooth or USB devices. Type and subtype
        // keep their old values, and other device classes keep the previous names.
        this.device = d;
        if(d instanceof BluetoothDevice){
            BluetoothDevice bluetoothDevice = (BluetoothDevice)d;
            this.deviceName = bluetoothDevice.getName();
            this.kdcName = bluetoothDevice.getName();
        }else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1
                && d instanceof android.hardware.usb.UsbDevice){
            UsbDevice usbDevice = (UsbDevice)d;
            this.deviceName = usbDevice.getDeviceName();
        }
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags)
    {
        // Keys must match the Parcel constructor.
        final Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("subType", subtype);
        bundle.putString("deviceName", deviceName);
        bundle.putString("kdcName", kdcName);
        bundle.putParcelable("device", device);
        dest.writeBundle (bundle);
    }

    /**
     * Raw type: T is not recorded in the parcel, so the device comes back as whatever Parcelable
     * the bundle held.
     */
    public static final Parcelable.Creator<KDCDevice> CREATOR = new Parcelable.Creator<KDCDevice>()
    {

        @Override
        public KDCDevice createFromParcel (Parcel in)
        {
            return new KDCDevice (in);
        }

        @Override
        public KDCDevice [] newArray (int size)
        {
            return new KDCDevice[size];
        }
    };
}
